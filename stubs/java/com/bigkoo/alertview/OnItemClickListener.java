// Stand-in for the listener of the bigkoo AlertView library.
package com.bigkoo.alertview;

/** position is the index in the "others" array, or -1 for the cancel button. */
public interface OnItemClickListener {
    void onItemClick(Object o, int position);
}
