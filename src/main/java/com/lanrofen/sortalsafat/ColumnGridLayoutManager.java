/*
 * Picks the column count for a RecyclerView grid: portrait keeps the requested span count, while
 * landscape raises it so each column's width comes closest to a portrait column's width. The
 * requested count is kept in spanCount through setSpanCount, and computed counts go straight to
 * the superclass so that base is not overwritten. Attaching recomputes, deferring the work to the
 * first global layout while the view still has zero width.
 */
package com.lanrofen.sortalsafat;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {    
    
    /**
     * Held weakly and reset to empty on detach, which makes computeSpanCount return its argument
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;
    
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    
    /**
     * Tries up to nine counts from spanCount upward and stops once the width gap starts growing.
     * Example: view width 1920, getPortraitWidth 1080 and spanCount 2 give ideal 540; column
     * widths 960, 640, 480 and 384 give gaps 420, 100, 60 and 156, so it returns 4.
     */
    protected final int computeSpanCount(int spanCount) {
        
        RecyclerView recycler = recyclerRef.get();
        
        if (recycler == null) {
            return spanCount;
        }
        
        // Zero width means the view is not yet laid out, so the base count is kept for now and
        // recomputed after layout.
        if (recycler.getWidth() == 0) {
            recycler.getViewTreeObserver()
            .addOnGlobalLayoutListener(new SpanCountUpdater(recycler));
            return spanCount;
        }
                      
        final Context context = recycler.getContext();
       
        if (DisplayUtils.isLandscape(context)) {
            final int viewWidth = recycler.getWidth();
            final int ideal = DisplayUtils.getPortraitWidth(context) / spanCount;
         
            int minDelta = Integer.MAX_VALUE, prevDelta = Integer.MAX_VALUE, bestSpanCount = spanCount;
            
            for (int spans = spanCount; spans < spanCount + 9; spans++) {
                int delta = Math.abs(viewWidth / spans - ideal);
                
                if (delta < minDelta) {
                    minDelta = delta;
                    bestSpanCount = spans;
                } else if (delta > prevDelta) {
                    // Delta is increasing, so we can quit early
                    return bestSpanCount;
                }
                
                prevDelta = delta;   
            }
            
            return bestSpanCount;
        } else {
            return spanCount;
        }
    }
    
    

    @SuppressWarnings("deprecation")
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Recomputes from the stored base count once the view has a width; the listener has
            // already removed itself, so this runs once per registration.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
         
        }
    }
    
    
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }
    
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }
    
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
