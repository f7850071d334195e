/*
 * Stand-in for LRecyclerView (com.github.jdsjlzx, 1.2.x API): served only by JitPack, not by Maven
 * Central.
 */
package com.github.jdsjlzx.interfaces;

public interface OnLoadMoreListener {
    void onLoadMore();
}
