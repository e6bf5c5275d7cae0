/*
 * Checks that isWebUrl accepts host names in any case, a full URL with scheme, port and path, and
 * an IPv4 address. It must refuse spaces, a single word and the empty string.
 */
package cz.obranix.mobile.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static cz.obranix.mobile.utils.StringUtils.isWebUrl;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The address check of the add-server form. */
@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void isWebUrlTakesHostsAndAddressesButNotSpacesOrWords() {
        assertTrue(isWebUrl("print.example.com"));
        assertTrue(isWebUrl("PRINT.Example.COM"));
        assertTrue(isWebUrl("https://print.example.com:8090/path"));
        assertTrue(isWebUrl("192.168.1.10"));
        assertFalse(isWebUrl("print example.com"));
        // A trailing space alone is enough to refuse, so the input is not trimmed first.
        assertFalse(isWebUrl("print.example.com "));
        // A single word with no dot does not count as a host.
        assertFalse(isWebUrl("printserver"));
        assertFalse(isWebUrl(""));
    }
}
