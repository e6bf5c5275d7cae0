/*
 * Registers a content provider that reports whatever MIME type is written into a Uri's query, then
 * asks both print fragments whether each type is accepted. The check goes through reflection on
 * their isSupportedMimeType. Every SUPPORTED entry must pass. A short list of other types must all
 * fail, including an empty one that the provider turns into a null type.
 */
package cz.obranix.mobile.fragments;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The document types both print fragments (files from the drawer, shared files) accept. */
@RunWith(RobolectricTestRunner.class)
public class PrintDialogFragmentTest {

    /**
     * Includes a type with a charset parameter, so the check is also exercised with a
     * parameterised type, not just bare ones.
     */
    private static final String[] SUPPORTED = {"application/pdf", "application/msword", "application/vnd.ms-excel",
            "application/vnd.ms-powerpoint", "image/jpeg", "image/png", "text/plain", "text/plain; charset=utf-8",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.presentationml.slideshow"};

    @Test
    public void bothFragmentsAcceptOfficePdfJpegPngAndTextOnly() throws Exception {
        Robolectric.setupContentProvider(TypeProvider.class, "types");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        for (Fragment fragment : new Fragment[]{PrintDialogFragment.newInstance(), PrintDialogFragment2.newInstance()}) {
            // commitNow attaches the fragment synchronously, so it is added to the host before
            // isSupportedMimeType runs on it.
            host.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
            // getDeclaredMethod finds only methods declared on the fragment's own class.
            // setAccessible lets the test call the method even though it is not public.
            Method supported = fragment.getClass().getDeclaredMethod("isSupportedMimeType", Uri.class);
            supported.setAccessible(true);
            for (String type : SUPPORTED) {
                assertTrue(type, (Boolean) supported.invoke(fragment, typed(type)));
            }
            for (String type : new String[]{"image/gif", "text/html", "application/zip", "application/octet-stream", ""}) {
                assertFalse(type, (Boolean) supported.invoke(fragment, typed(type)));
            }
        }
    }

    private static Uri typed(String type) {
        // Uri.encode escapes the slash, semicolon and space, so getQueryParameter hands the whole
        // type back intact; the slash in image/png, for example, travels as %2F.
        return Uri.parse("content://types/doc?type=" + Uri.encode(type));
    }

    /** Serves the type named in a Uri, as a document picker's provider reports it. */
    public static class TypeProvider extends ContentProvider {
        public String getType(Uri uri) {
            String type = uri.getQueryParameter("type");
            // An empty type is reported as null, which is how the empty entry in the rejected list
            // stands for a document with no known type.
            return type.isEmpty() ? null : type;
        }

        public boolean onCreate() {
            return true;
        }

        /**
         * Only getType is used by these tests; query, insert, delete and update return nothing.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
