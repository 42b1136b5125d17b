/*
 * Security-specific exception type whose constructors pass message and cause straight to the
 * DbxCommonException constructors.
 */
package fr.solmedex.common.security;

import fr.solmedex.common.DbxCommonException;

public class DbxSecurityException extends DbxCommonException {
    
    public DbxSecurityException(String message) {
        super(message);
    }
    
    public DbxSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public DbxSecurityException(Throwable cause) {
        super(cause);
    }
    
}
