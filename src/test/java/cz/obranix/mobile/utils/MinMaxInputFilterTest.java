/*
 * Feeds edits into a SpannableStringBuilder carrying MinMaxInputFilter("0", "100"), as a text
 * field would. Each refused edit leaves the text exactly as it was.
 */
package cz.obranix.mobile.utils;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The copies field's filter: whole numbers from 0 to 100, or empty. */
@RunWith(RobolectricTestRunner.class)
public class MinMaxInputFilterTest {

    @Test
    public void keepsTheFieldAWholeNumberInRange() {
        SpannableStringBuilder copies = new SpannableStringBuilder();
        copies.setFilters(new InputFilter[]{new MinMaxInputFilter("0", "100")});
        copies.append("1").append("0").append("0");
        assertEquals("100", copies.toString());
        // "1000" would be over 100, so the extra digit is dropped.
        copies.append("0");
        assertEquals("100", copies.toString());
        // "-1" is below 0, and below "2x" is not a number; both replacements are refused.
        copies.replace(0, 3, "-1");
        assertEquals("100", copies.toString());
        copies.replace(0, 3, "2x");
        assertEquals("100", copies.toString());
        // Replacing "00" with "01" would give "101", over the maximum, so it is refused.
        copies.replace(1, 3, "01");
        assertEquals("100", copies.toString());
        // Clearing is accepted, and then the lower bound "0" itself is allowed.
        copies.clear();
        assertEquals("", copies.toString());
        copies.append("0");
        assertEquals("0", copies.toString());
    }
}
