/*
 * A RecyclerView that drops its adapter whenever it is detached from the window, so a detached
 * view holds no adapter.
 */
package com.mivorio.dev640835.app641925;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends android.support.v7.widget.RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true removes and recycles the current item views along with the adapter; this
        // runs after the base class has finished its own detach work.
        swapAdapter(null, true);
    }
}
