package cz.obranix.mobile.data;

import cz.obranix.mobile.model.Constants;

/**
 * The app's one database, which holds the Servers and MobileMenuItem tables.
 */
public final class MyQDatabase {

    public static final String NAME = Constants.db_name;

    public static final int VERSION = 1;
}
