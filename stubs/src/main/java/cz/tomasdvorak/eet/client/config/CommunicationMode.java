/*
 * Stand-in for the communication mode of the EET client library, which can't be had here:
 * TEST sends the request with the verification flag set, REAL without it.
 */
package cz.tomasdvorak.eet.client.config;

public enum CommunicationMode {
    TEST,
    REAL
}
