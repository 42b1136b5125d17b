/*
 * Unchecked base exception carrying a message, a cause, or both.
 */
package fr.solmedex.common;

/**
 * Base unchecked failure of the common libraries.
 */
public class DbxCommonException extends RuntimeException {

    public DbxCommonException(String message) {
        super(message);
    }

    public DbxCommonException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbxCommonException(Throwable cause) {
        super(cause);
    }

}
