/*
 * Runs FileListTask on one Uri that resolves and one that does not. It waits through
 * TestSupport.idleUntil until the callback has stored the list, then checks that only the readable
 * file became an item.
 */
package cz.obranix.mobile.services;

import android.net.Uri;
import android.provider.DocumentsContract;

import cz.obranix.mobile.TestSupport;
import cz.obranix.mobile.model.FileListItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Shared Uris become file items; those that resolve to no file are left out. */
@RunWith(RobolectricTestRunner.class)
public class FileListTaskTest {

    @Test
    public void skipsUrisItCannotResolve() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        Files.write(file.toPath(), "notes".getBytes());
        Uri fileUri = Uri.fromFile(file);
        // The document Uri points at the file's path with ".deleted" appended, which was never
        // written, so it resolves to no file.
        Uri deleted = DocumentsContract.buildDocumentUri("cz.mobilesoft.myqbase", file.getPath() + ".deleted");
        AtomicReference<ArrayList<FileListItem>> items = new AtomicReference<>();

        // The unresolvable Uri comes first, which shows that a failed Uri does not stop the ones
        // after it.
        new FileListTask(items::set, new ArrayList<>(Arrays.asList(deleted, fileUri))).execute();
        TestSupport.idleUntil(() -> items.get() != null);

        assertEquals(1, items.get().size());
        assertEquals("notes.txt", items.get().get(0).getTitle());
        // The item keeps the Uri it was built from as its original Uri.
        assertEquals(fileUri, items.get().get(0).getOriginalUri());
    }
}
