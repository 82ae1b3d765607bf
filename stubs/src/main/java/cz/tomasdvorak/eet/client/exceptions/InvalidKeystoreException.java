/*
 * Stand-in for an exception of the EET client library, which can't be had here: a client key
 * store or a server certificate could not be read.
 */
package cz.tomasdvorak.eet.client.exceptions;

public class InvalidKeystoreException extends Exception {

    public InvalidKeystoreException(String message) {
        super(message);
    }

    public InvalidKeystoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
