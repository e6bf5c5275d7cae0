/*
 * Converts pixel values to density-independent pixels by dividing by the context's display
 * density, and back by multiplying; the rounded variants round the float result to the nearest
 * integer.
 */
package cz.obranix.mobile.utils;

import android.content.Context;

public class DensityUtils {

    public static Float pxToDp(Float px, Context ctx) {
        // With density 2.0, 30 px gives 15.0 dp.
        return px / ctx.getResources().getDisplayMetrics().density;
    }

    public static Integer pxToDpRounded(Float px, Context ctx) {
        return Math.round(pxToDp(px, ctx));
    }

    public static Float dpToPx(Float dp, Context ctx) {
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    public static Integer dpToPxRounded(Float dp, Context ctx) {
        return Math.round(dpToPx(dp, ctx));
    }
}
