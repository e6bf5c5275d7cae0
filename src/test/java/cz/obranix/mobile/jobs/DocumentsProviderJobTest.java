/*
 * Registers FileShareUtils.LocalDocumentsProvider and uses it only through a ContentResolver and
 * DocumentsContract calls. It reads the root's document id, makes a directory under it with one
 * visible and one hidden file, then lists, reads, overwrites, creates and deletes documents.
 * Document ids here are plain file paths, so each Uri is built from File.getPath and the results
 * are compared against files on disk.
 */
package cz.obranix.mobile.jobs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import cz.obranix.mobile.utils.FileShareUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The local documents provider lists, opens, creates and deletes files of local storage. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsProviderJobTest {

    /**
     * This authority appears in every Uri built here, so the resolver routes the calls to the
     * registered provider.
     */
    private static final String AUTHORITY = "cz.mobilesoft.myqbase";

    @Test
    public void listsOpensCreatesAndDeletes() throws Exception {
        Robolectric.setupContentProvider(FileShareUtils.LocalDocumentsProvider.class);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        String root;
        try (Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, null, null)) {
            assertTrue(roots.moveToFirst());
            // The root's document id is used as a directory path, which the File calls that follow
            // rely on.
            root = roots.getString(roots.getColumnIndex(DocumentsContract.Root.COLUMN_DOCUMENT_ID));
        }
        File dir = new File(root, "td-docs");
        // mkdirs returns false when the directory already exists, so a directory left over from an
        // earlier run fails the test here.
        assertTrue(dir.mkdirs());
        File note = new File(dir, "note.txt");
        Files.write(note.toPath(), "scanned text".getBytes("UTF-8"));
        // A dot file is created so the listing below can show that hidden files are left out.
        new File(dir, ".hidden").createNewFile();

        assertEquals(Document.MIME_TYPE_DIR, children(resolver, root).get("td-docs"));
        Map<String, String> listed = children(resolver, dir.getPath());
        // One entry, not two: .hidden is not listed.
        assertEquals(1, listed.size());
        assertEquals("text/plain", listed.get("note.txt"));

        Uri noteUri = DocumentsContract.buildDocumentUri(AUTHORITY, note.getPath());
        try (InputStream in = resolver.openInputStream(noteUri)) {
            assertEquals("scanned text", new Scanner(in, "UTF-8").nextLine());
        }
        // Written over ("wt") with shorter text, the document holds just that text.
        try (OutputStream out = resolver.openOutputStream(noteUri, "wt")) {
            out.write("short".getBytes("UTF-8"));
        }
        assertEquals("short", new String(Files.readAllBytes(note.toPath()), "UTF-8"));
        // A file has no children to list.
        assertNull(resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, note.getPath()), null, null, null));

        Uri created = DocumentsContract.createDocument(resolver,
                DocumentsContract.buildDocumentUri(AUTHORITY, dir.getPath()), "application/pdf", "new.pdf");
        // The new document's id is the full path of the new file, made from the parent directory's
        // id and the display name.
        assertEquals(new File(dir, "new.pdf").getPath(), DocumentsContract.getDocumentId(created));
        assertTrue(new File(dir, "new.pdf").isFile());

        assertTrue(DocumentsContract.deleteDocument(resolver, noteUri));
        assertFalse(note.exists());
    }

    /** Display name to MIME type of a directory's listed children. */
    private static Map<String, String> children(ContentResolver resolver, String dirId) {
        // Keyed by display name, so two children with the same name would collapse into one entry.
        Map<String, String> names = new HashMap<>();
        // A null cursor, as returned for a file, would throw on moveToNext, so this helper is only
        // called with directory ids.
        try (Cursor c = resolver.query(DocumentsContract.buildChildDocumentsUri(AUTHORITY, dirId), null, null, null)) {
            while (c.moveToNext()) {
                names.put(c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)),
                        c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE)));
            }
        }
        return names;
    }
}
