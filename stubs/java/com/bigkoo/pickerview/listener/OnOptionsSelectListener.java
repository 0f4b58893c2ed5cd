// Stand-in for Android-PickerView's selection listener.
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Gets the chosen index of each level; v is the confirm button. */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
