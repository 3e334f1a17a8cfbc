/*
 * A GridLayoutManager that may raise its column count to suit the attached RecyclerView's width.
 * setSpanCount records the requested count, and computeSpanCount derives the actual count from it,
 * calling the superclass setter directly so the requested value is never overwritten. Computation
 * runs on attach, or is deferred to a one-shot global layout listener when the view has no width
 * yet.
 */
package com.weldania.lguipankterbaruofln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * The requested column count; adjusted counts are passed only to the superclass, so
	 * recomputation always starts from this base.
	 */
	protected int spanCount;
	/**
	 * Weak, and cleared on detach, so the manager never keeps the RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> recyclerView;
	
	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
		recyclerView = new WeakReference<RecyclerView>(null);
	}

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// Removes itself first so it fires only once; the older method name is used below API
			// 16.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);
			}
			
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

	protected final int computeSpanCount(int spanCount) {
		final RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null) {
			return spanCount;
		}
		
		// A zero width means the view has not been laid out yet, so the requested count is used
		// until the listener recomputes.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return spanCount;
		}
		
		final Context context = recyclerView.getContext();
		if (DisplayUtils.shouldAdjustColumns(context)) {
			final int width = recyclerView.getWidth();

			final int availableWidth = DisplayUtils.getReferenceWidth(context);

			int bestColumns = spanCount;
			int bestDelta = Integer.MAX_VALUE;
			int lastDelta = Integer.MAX_VALUE;

			// Target column width is the reference width split over the requested columns. For
			// example, with 2 requested, a reference width of 600 (target 300) and a width of
			// 1000, 2 columns give 500 (delta 200), 3 give 333 (delta 33) and 4 give 250 (delta
			// 50). The loop stops there and returns 3.
			int avgWidth = availableWidth / spanCount;
			for (int adjusting = 0; adjusting < 9; ++adjusting) {
				final int currentColumns = spanCount + adjusting;
				final int currentWidth = width / currentColumns;
				final int delta = Math.abs(currentWidth - avgWidth);
				if (delta < bestDelta) {
					bestDelta = delta;
					bestColumns = currentColumns;
				} else if (delta > lastDelta) {
					break;
				}
				lastDelta = delta;
			}

			return bestColumns;
		}

		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		this.recyclerView = new WeakReference<RecyclerView>(recyclerView);

		// Applies the adjusted count now that a RecyclerView is available to measure.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		this.recyclerView = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		// Calls from outside update the requested base that later recomputations start from.
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
