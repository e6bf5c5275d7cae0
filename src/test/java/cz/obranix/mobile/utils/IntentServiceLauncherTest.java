/*
 * Checks that createMetadataJson turns the print options into a JSON object with string values
 * only. The print and upload services send this object.
 */
package cz.obranix.mobile.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The print options as the metadata JSON the print and upload services send (PrintMetadata). */
@RunWith(RobolectricTestRunner.class)
public class IntentServiceLauncherTest {

    @Test
    public void metadataJsonCarriesOptionsAsOneAndZeroWithDefaults() {
        IntentServiceLauncher launcher = new IntentServiceLauncher();
        // The arguments are copies, duplex, forceMono, forceEcoMode and project. Booleans become
        // "1" or "0", the copies text passes through as given, and the keys keep this fixed order.
        assertEquals("{\"duplex\":\"1\",\"copies\":\"3\",\"forceMono\":\"0\",\"forceEcoMode\":\"1\",\"project\":\"7\"}",
                launcher.createMetadataJson("3", true, false, true, "7"));
        // Empty copies falls back to "1", and an empty project leaves the key out.
        assertEquals("{\"duplex\":\"0\",\"copies\":\"1\",\"forceMono\":\"1\",\"forceEcoMode\":\"0\"}",
                launcher.createMetadataJson("", false, true, false, ""));
        // Null for copies or project behaves like the empty string.
        assertEquals("{\"duplex\":\"0\",\"copies\":\"1\",\"forceMono\":\"0\",\"forceEcoMode\":\"0\"}",
                launcher.createMetadataJson(null, false, false, false, null));
    }
}
