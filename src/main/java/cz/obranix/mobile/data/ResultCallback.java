package cz.obranix.mobile.data;

/**
 * Callback for an asynchronous lookup: one result or one error.
 */
public interface ResultCallback<T> {

    void onResult(T result);

    void onError(Throwable error);

}
