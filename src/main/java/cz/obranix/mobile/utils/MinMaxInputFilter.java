package cz.obranix.mobile.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a text field at a whole number from min to max. An empty field is allowed; any edit that
 * would leave another value is refused.
 */
public class MinMaxInputFilter implements InputFilter {

    private final int min;
    private final int max;

    public MinMaxInputFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a whole number, refused below
        }
        // Keeps the replaced part of dest, so the field stays as it was.
        return dest.subSequence(dstart, dend);
    }
}
