/*
 * Checks FileListItem through its two constructors: a file item takes its title from the file
 * name, and a link item takes its title from its subject or from "Not Found". Equality follows the
 * title, and the kind checks tell files, web pages and the two OneDrive link forms apart.
 */
package cz.obranix.mobile.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** What the print lists show and how they tell items and link kinds apart. */
@RunWith(RobolectricTestRunner.class)
public class FileListItemTest {

    @Test
    public void titleIsFileNameThenSubjectThenNotFound() {
        // Only the last path segment becomes the title; the folders are dropped.
        assertEquals("report.pdf", new FileListItem(new File("/sdcard/a/report.pdf")).getTitle());
        assertEquals("Daily news", new FileListItem("https://news.example.com/1", "Daily news").getTitle());
        assertEquals("Not Found", new FileListItem("https://news.example.com/1", null).getTitle());
    }

    @Test
    public void itemsWithTheSameTitleAreEqual() {
        FileListItem item = new FileListItem(new File("/sdcard/a/report.pdf"));
        // The folder differs and a content Uri is added, yet the items are equal because their
        // titles match.
        assertEquals(item, new FileListItem(new File("/sdcard/b/report.pdf"), "content://x/1"));
        assertNotEquals(item, new FileListItem(new File("/sdcard/a/report2.pdf")));
        assertFalse(item.equals(null));
        // A String holding the same name is not equal, so equals only matches other items.
        assertFalse(item.equals("report.pdf"));
    }

    @Test
    public void linkKinds() {
        FileListItem file = new FileListItem(new File("/sdcard/report.pdf"));
        assertTrue(file.isFile() && !file.isUrl() && !file.isWebLink() && !file.isOneDriveLink());

        FileListItem page = new FileListItem("https://news.example.com/1", "Daily news");
        assertTrue(page.isUrl() && page.isWebLink() && !page.isOneDriveLink());
        // The same address without a subject is not a web link, so here the missing subject alone
        // turns isWebLink false.
        assertFalse(new FileListItem("https://news.example.com/1", null).isWebLink());

        // A 1drv.ms short link counts as a personal OneDrive link.
        FileListItem personal = new FileListItem("https://1drv.ms/b/s!abc", null);
        assertTrue(personal.isOneDriveLink() && personal.isOneDrivePersonalLink() && !personal.isOneDriveBusinessLink());
        // A host ending in -my.sharepoint.com counts as a business link instead.
        FileListItem business = new FileListItem("https://firm-my.sharepoint.com/personal/x/doc", null);
        assertTrue(business.isOneDriveLink() && business.isOneDriveBusinessLink() && !business.isOneDrivePersonalLink());
    }
}
