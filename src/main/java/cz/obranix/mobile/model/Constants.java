/*
 * Shared string constants naming the app's database, its secure database and its preferences file,
 * each paired with a password.
 */
package cz.obranix.mobile.model;

public class Constants {

    public static final String db_name = "MyQ";
    public static final String dbs_name = "MyQSecure";
    public static final String dbs_pass = "DB_PASSWORD_PLACEHOLDER";

    public static final String pref_container = "myq_prefs.xml";
    public static final String pref_pass = "PREF_PASSWORD_PLACEHOLDER";

}
