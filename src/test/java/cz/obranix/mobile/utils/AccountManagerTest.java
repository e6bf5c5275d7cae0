/*
 * Checks AccountManager's stored session through its static methods, backed by Robolectric
 * preferences. A saved token is valid only while its expiry lies ahead, and the project list's
 * shape depends on the signed-in user. transferLegacyPreferences moves a server id and token out
 * of the default preferences, but only while preferences are marked unsecured.
 */
package cz.obranix.mobile.utils;

import android.preference.PreferenceManager;

import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.model.AccessToken;
import cz.obranix.mobile.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stored session's rules: token expiry, the project list, the move of legacy preferences. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    @Test
    public void tokenIsValidOnlyBeforeItsExpiry() {
        // The relative 3600 seconds is stored as an absolute epoch second, so subtracting the
        // current second below gives back roughly 3600.
        AccountManager.saveAccessToken(token("abc", 3600));
        assertTrue(AccountManager.isAccessTokenValid());
        long expires = AccountManager.getAccessToken().expiresIn - System.currentTimeMillis() / 1000;
        assertTrue(expires > 3590 && expires <= 3600);

        // An expiry of zero seconds lands on the current moment, and that already counts as
        // invalid.
        AccountManager.saveAccessToken(token("abc", 0));
        assertFalse(AccountManager.isAccessTokenValid());
        AccountManager.saveAccessToken(token("abc", -60));
        assertFalse(AccountManager.isAccessTokenValid());
        // Saving null clears the token, so later reads give null rather than the previous token.
        AccountManager.saveAccessToken(null);
        assertFalse(AccountManager.isAccessTokenValid());
        assertNull(AccountManager.getAccessToken());
    }

    @Test
    public void projectListPutsTheNoProjectEntryFirstWhenAllowed() {
        // For alice the list starts with a "No project" entry with a negative id, followed by her
        // two projects in order.
        TestSupport.signIn("alice", "alice123");
        User.Project[] projects = AccountManager.getUserProjects();
        assertEquals(3, projects.length);
        assertEquals("No project", projects[0].name);
        assertTrue(projects[0].id < 0);
        assertEquals("Marketing", projects[1].name);
        assertEquals(2, projects[2].id);

        TestSupport.signIn("bob", "bob123");
        projects = AccountManager.getUserProjects();
        // For bob there is no "No project" entry, only his single project.
        assertEquals(1, projects.length);
        assertEquals("Finance", projects[0].name);

        TestSupport.signIn("carol", "carol123");
        // A user without projects gets null, not an empty array.
        assertNull(AccountManager.getUserProjects());
    }

    @Test
    public void legacyServerWithoutAKnownPortIsDroppedAndOneOnTheSecurePortKept() {
        // The legacy expiry is an absolute epoch second one hour ahead, so a moved token counts as
        // valid.
        long future = System.currentTimeMillis() / 1000 + 3600;
        transfer("print.example.com443alice", future);
        // The id with port 443 is dropped even though its token has not expired: the last used
        // server becomes empty and no token is moved.
        assertEquals("", AccountManager.getLastUsedServerId());
        assertNull(AccountManager.getAccessToken());

        transfer("print.example.com8090bob", future);
        // The id with port 8090 is kept as it was, together with its token.
        assertEquals("print.example.com8090bob", AccountManager.getLastUsedServerId());
        assertEquals("legacy", AccountManager.getAccessToken().accessToken);
        assertTrue(AccountManager.isAccessTokenValid());

        // The next start moves nothing: what is written to the plain preferences since stays.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastUsedServer", "written-later").commit();
        AccountManager.transferLegacyPreferences();
        assertEquals("written-later", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("lastUsedServer", null));
        // The value from the first move is still the one AccountManager returns.
        assertEquals("print.example.com8090bob", AccountManager.getLastUsedServerId());
    }

    /**
     * Writes the legacy keys into the default preferences, then marks preferences unsecured so the
     * move runs again. The later call in the test skips that reset and moves nothing.
     */
    private static void transfer(String lastUsedServer, long expires) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lastUsedServer", lastUsedServer)
                .putString("accessToken", "legacy")
                .putLong("accessTokenExpires", expires)
                .commit();
        AccountManager.setPreferencesSecured(false);
        AccountManager.transferLegacyPreferences();
    }

    private static AccessToken token(String value, long expiresIn) {
        AccessToken token = new AccessToken();
        token.accessToken = value;
        token.expiresIn = expiresIn;
        return token;
    }
}
