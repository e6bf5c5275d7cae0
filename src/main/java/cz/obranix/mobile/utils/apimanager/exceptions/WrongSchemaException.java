package cz.obranix.mobile.utils.apimanager.exceptions;

/**
 * A code whose scheme is not "myq".
 */
public class WrongSchemaException extends DbErrorException {

    public WrongSchemaException() {
        super(null);
    }
}
