package com.teltetix.doubleclick;

import android.view.View;

/**
 * Told by onDoubleClick whether a tap stayed single or was followed by a second one.
 */
public interface DoubleClickListener {
    void onSingleClick(View v);

    void onDoubleClick(View v);
}
