package cz.obranix.mobile.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import cz.obranix.mobile.R;
import cz.obranix.mobile.utils.DensityUtils;

/**
 * Caps its measured height at a configured dimension, so the list can stay short and let its
 * parent scroll.
 */
public class FilesRecyclerView extends RecyclerView {

    private int fixedHeight;

    public FilesRecyclerView(Context context) {
        super(context);
    }

    public FilesRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readStyleAttributes(context, attrs);
    }

    public FilesRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readStyleAttributes(context, attrs);
    }

    private void readStyleAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FilesRecyclerView);

        // Reads fixedHeight as a layout dimension and falls back to 48dp when it is absent. A
        // match_parent or wrap_content value comes back negative and turns the cap
        // off.
        fixedHeight = a.getLayoutDimension(R.styleable.FilesRecyclerView_fixedHeight, DensityUtils.dpToPxRounded(48f, context));

        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        // A positive configured height caps the measured height
        int height = heightSpec;
        // Zero or negative values keep the parent's spec unchanged.
        if (fixedHeight > 0)
            height = MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.AT_MOST);

        super.onMeasure(widthSpec, height);
    }
}
