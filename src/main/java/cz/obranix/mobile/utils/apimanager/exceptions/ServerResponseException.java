package cz.obranix.mobile.utils.apimanager.exceptions;

/**
 * A failing HTTP status from the server, with its code and message.
 */
public class ServerResponseException extends ServerErrorException {

    private final int code;

    public ServerResponseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
