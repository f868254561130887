/*
 * Callback for taps and long presses on a list item, given the item's view and its position.
 */
package com.rallazo.flowcaster;

import android.view.View;

public interface RecyclerViewItemClickListener {
    void onClick(View view, int position);
    void onLongClick(View view, int position);
}
