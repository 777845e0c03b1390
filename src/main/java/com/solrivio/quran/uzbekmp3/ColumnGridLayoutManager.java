/*
 * Chooses a GridLayoutManager's column count from the attached RecyclerView's width and the
 * theme's ideal column width, recomputing on attach and, when the view is not measured yet, once
 * more after its next global layout through SpanCountUpdater. The view is held weakly and dropped
 * on detach, and setSpanCount records each chosen count so the next search starts from it.
 */
package com.solrivio.quran.uzbekmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} which uses its attached {@link RecyclerView} to compute the
 * number of columns to display based on the ideal column width dimension.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * One-shot listener: it unregisters itself before recomputing, so it acts on a single layout
	 * pass only.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			RecyclerView recyclerView = this.recyclerView;
			// The removal method was renamed at API 16; the older name is used below that level.
			if (Build.VERSION.SDK_INT < 16) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			GridLayoutManager layoutManager =
					(GridLayoutManager)this.recyclerView.getLayoutManager();
			layoutManager.setSpanCount(computeSpanCount(spanCount));
		}
	}
    
    /**
     * Weak so the manager does not keep a detached RecyclerView alive; reset to an empty reference
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;
    
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    
    /**
     * Without an attached view, or with no ideal width in the theme, the given count comes back
     * unchanged; a zero width means the view is not laid out yet, so a listener retries after
     * layout.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
			ViewTreeObserver observer = recyclerView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ThemeUtils.hasIdealColumnWidth(context)) {
			// The ideal width is the target width for each column.
			int desiredWidth = ThemeUtils.getIdealColumnWidth(context);
			int minSpanCount = spanCount;
			int minDifference = Integer.MAX_VALUE;
			int oldDifference = Integer.MAX_VALUE;
			// Pick the span count whose column width comes closest to the desired width.
			for(int i = 0; i < 9; i++) {
				int testSpanCount = spanCount + i;
				int spanWidth = recyclerView.getWidth() / testSpanCount;
				int difference = Math.abs(spanWidth - desiredWidth);
				if(difference < minDifference) {
					minDifference = difference;
					minSpanCount = testSpanCount;
				}
				else if(difference > oldDifference) {
					break;
				}
				oldDifference = difference;
			}
			return minSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
