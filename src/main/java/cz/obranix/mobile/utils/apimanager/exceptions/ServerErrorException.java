package cz.obranix.mobile.utils.apimanager.exceptions;

/**
 * A server request that failed, with the cause when there is one.
 */
public class ServerErrorException extends Exception {

    public ServerErrorException() {
        super();
    }

    public ServerErrorException(Throwable cause) {
        super(cause);
    }

    protected ServerErrorException(String message) {
        super(message);
    }
}
