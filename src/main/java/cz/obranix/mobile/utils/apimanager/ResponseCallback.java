/*
 * Callback for server calls: a result, an HTTP 401 rejection, or any other failure.
 */
package cz.obranix.mobile.utils.apimanager;

import cz.obranix.mobile.utils.apimanager.exceptions.ServerErrorException;

public interface ResponseCallback<T> {

    void onSuccess(T response);

    void onUnauthorized();

    void onError(ServerErrorException error);

}
