package com.mirono.arisha;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager with auto spanCount calculation for column-like (as opposed to row-like)
 * RecyclerView behavior.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * A weak reference, so the manager does not keep a detached RecyclerView alive. It is empty
   * until attach.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

  /**
   * Holds the last span count passed to setSpanCount and is the start of the next computation.
   * Each result is at least this value, so repeated computations never lower it.
   */
  protected int columns;

  /**
   * The number of columns given to the constructor. The target cell width is the screen width
   * divided by it, so it does not move with each computation.
   */
  private final int initialColumns;

  /**
   * Creates a vertical GridLayoutManager
   *
   * @param context Current context, will be used to access resources.
   * @param columns Number of columns in the grid.
   */
  public ColumnGridLayoutManager(Context context, int columns) {
    super(context, columns);
    initialColumns = columns;
  }

  /**
   * Picks the span count, from columns up to columns + 8, whose cell width comes closest to the
   * screen width divided by the columns given to the constructor. While the RecyclerView has no
   * width yet, the count is computed again after the next layout.
   *
   * @return adjusted spanCount
   */
  protected final int computeSpanCount(int columns) {
    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return columns;
    }
    if (recyclerView.getWidth() == 0) {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
      return columns;
    }
    Context context = recyclerView.getContext();
    if (ScreenUtils.isLargeScreen(context)) {
      int screenWidthPx;
      int containerWidth = recyclerView.getWidth();

      screenWidthPx = ScreenUtils.getScreenWidth(context);
      int columnWidthPx = screenWidthPx / initialColumns;
      int previousDifference = Integer.MAX_VALUE;
      int spanCount = columns;
      // Stop as soon as the cell width starts moving away from the target.
      for (int i = 0; i < 9; i++) {
        int newSpanCount = columns + i;
        // Example: screen 1080 px and 2 initial columns give a target of 540. With a 1000 px
        // container, span 2 differs by 40 and span 3 by 207, so the loop stops and keeps 2. On a
        // tie it keeps the smaller count.
        int difference = Math.abs(containerWidth / newSpanCount - columnWidthPx);
        if (difference < previousDifference) {
          spanCount = newSpanCount;
          previousDifference = difference;
        } else if (difference > previousDifference) {
          break;
        }
      }
      return spanCount;
    } else {
      return columns;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView) {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef = new WeakReference<>(recyclerView);
    // At attach time the width is often still 0. In that case the layout listener recomputes the
    // count later.
    setSpanCount(computeSpanCount(columns));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(recyclerView, recycler);
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.columns = spanCount;
  }

  protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public ColumnLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // Sets this manager's own count. Once it is replaced on the view, it is detached and keeps
      // its columns.
      setSpanCount(computeSpanCount(columns));
    }

  }

}
