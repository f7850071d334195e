/*
 * Stand-in for LRecyclerView (com.github.jdsjlzx, 1.2.x API): served only by JitPack, not by Maven
 * Central. Positions are positions in the inner adapter's data.
 */
package com.github.jdsjlzx.interfaces;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
