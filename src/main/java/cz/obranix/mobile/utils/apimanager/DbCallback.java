/*
 * Callback for local database work: a result or a DbErrorException.
 */
package cz.obranix.mobile.utils.apimanager;

import cz.obranix.mobile.utils.apimanager.exceptions.DbErrorException;

public interface DbCallback<T> {

    void onSuccess(T t);

    void onError(DbErrorException error);

}
