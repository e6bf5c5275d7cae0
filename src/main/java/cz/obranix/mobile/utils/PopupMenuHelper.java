package cz.obranix.mobile.utils;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.View;

/**
 * The support library's popup menu, anchored to a view.
 */
public class PopupMenuHelper extends PopupMenu {

    public PopupMenuHelper(Context context, View anchor) {
        super(context, anchor);
    }
}
