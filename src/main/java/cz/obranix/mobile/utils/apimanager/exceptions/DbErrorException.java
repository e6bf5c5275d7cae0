package cz.obranix.mobile.utils.apimanager.exceptions;

/**
 * A local database operation that failed.
 */
public class DbErrorException extends Exception {

    public DbErrorException(Exception cause) {
        super(cause);
    }
}
