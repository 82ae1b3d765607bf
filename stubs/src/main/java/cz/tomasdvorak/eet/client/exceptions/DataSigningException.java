/*
 * Stand-in for an exception of the EET client library, which can't be had here: the sale data
 * could not be signed (missing field or signing failure).
 */
package cz.tomasdvorak.eet.client.exceptions;

public class DataSigningException extends Exception {

    public DataSigningException(String message) {
        super(message);
    }

    public DataSigningException(String message, Throwable cause) {
        super(message, cause);
    }
}
