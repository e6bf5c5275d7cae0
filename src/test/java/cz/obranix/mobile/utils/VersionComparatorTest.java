/*
 * Checks that isVersionAtLeast(version, minimum) compares dot-separated parts as numbers from the
 * left. It needs no Android classes, so it runs under plain JUnit.
 */
package cz.obranix.mobile.utils;

import org.junit.Test;

import static cz.obranix.mobile.utils.VersionComparator.isVersionAtLeast;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The version rule that lets shared links through to servers at 5.3 or newer. */
public class VersionComparatorTest {

    @Test
    public void comparesPartByPartAsNumbers() {
        assertTrue(isVersionAtLeast("5.3", "5.3"));
        // The first part decides, 8 against 5, so the extra third part does not matter.
        assertTrue(isVersionAtLeast("8.2.1", "5.3"));
        // As numbers 10 is above 3, although "5.10" sorts below "5.3" as text.
        assertTrue(isVersionAtLeast("5.10", "5.3"));
        assertTrue(isVersionAtLeast("6.0", "5.9"));
        // The second part decides, 2 against 3, so the trailing 9 cannot help.
        assertFalse(isVersionAtLeast("5.2.9", "5.3"));
        assertFalse(isVersionAtLeast("4.10", "5.3"));
        assertTrue(isVersionAtLeast("1.3.5.2", "1.3.5.2"));
        assertTrue(isVersionAtLeast("1.3.6.0", "1.3.5.2"));
        assertFalse(isVersionAtLeast("1.3.4.9", "1.3.5.2"));
        assertFalse(isVersionAtLeast("1.3.5.1", "1.3.5.2"));
        // In these cases a null version fails and a null minimum passes.
        assertFalse(isVersionAtLeast(null, "5.3"));
        assertTrue(isVersionAtLeast("5.3", null));
    }
}
