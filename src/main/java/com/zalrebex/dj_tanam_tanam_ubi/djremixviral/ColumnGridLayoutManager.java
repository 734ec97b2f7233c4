package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that, on large screens, raises the column count so that column width comes
 * closest to screen width divided by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {


 protected WeakReference<RecyclerView> recyclerViewRef;
 /**
  * Holds the last span count that was set. calculateSpanCount treats it as the minimum number of
  * columns.
  */
 protected int spanCount;

 public ColumnGridLayoutManager(Context context, int spanCount) {
   super(context, spanCount);

   recyclerViewRef = new WeakReference<RecyclerView>(null);
 }

 protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
   private RecyclerView recyclerView;

   public GlobalLayoutListener(RecyclerView recyclerView) {
     this.recyclerView = recyclerView;
   }

   @SuppressWarnings("deprecation")
   @Override
   public final void onGlobalLayout() {
     if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
       // The listener is removed before the span is recomputed, so it runs once per registration.
       this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
     }
     else {
       this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
     }

     GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
     int columnCount = calculateSpanCount(spanCount);
     layoutManager.setSpanCount(columnCount);
   }
 }

 /**
  * Returns minSpans when the view is detached, not yet measured, or not on a large screen.
  * minSpans must be greater than 0.
  */
 protected final int calculateSpanCount(int minSpans) {
   RecyclerView recyclerView = recyclerViewRef.get();
   if (recyclerView == null) {
     // recyclerView has been detached from window, so stick to min column count
     return minSpans;
   }

   // if recyclerview's width is 0, the view hasn't been measured, so do it again after it is
   int width = recyclerView.getWidth();

   if (width == 0) {
     // The count is computed again once layout gives the view a real width.
     recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
     return minSpans;
   }

   final int MAX_UNMATCHING_GRID_WIDTH_RATIO = 9;

   Context context = recyclerView.getContext();
   if (ScreenUtils.isLargeScreen(context)) {
     int desiredItemWidth = ScreenUtils.getScreenWidth(context) / minSpans;

     int spanWidth;
     int unmatchingWidthRatio = 0;

     int minColumnDifference = Integer.MAX_VALUE;
     int oldColumnDifference = Integer.MAX_VALUE;
     int columnCount = minSpans; // we always start with the minimum number of columns
     int newSpanCount = columnCount;

     // get the column count with the spans resulting in the nearest width

     // increase column count until
     // 1) spans have nearest width to desired width or
     // 2) nine column counts have been tried
     while (unmatchingWidthRatio < MAX_UNMATCHING_GRID_WIDTH_RATIO) {
       // Example: with a width of 1200, a screen width of 1200 and minSpans 2, the desired width
       // is 600. Two columns give 600, a difference of 0. Three columns give 400, which is worse,
       // so the loop stops at 2.
       columnCount = minSpans + unmatchingWidthRatio;

       spanWidth = width / columnCount;
       int currentColumnDifference = Math.abs(spanWidth - desiredItemWidth);

       if (currentColumnDifference < minColumnDifference) {
         // found closer column count -> go up
         newSpanCount = columnCount;
         minColumnDifference = currentColumnDifference;
       }
       else if (currentColumnDifference > oldColumnDifference) {
         // column count is further then before -> stop
         break;
       }

       unmatchingWidthRatio++;
       oldColumnDifference = currentColumnDifference;
     }

     return newSpanCount;
   }

   return minSpans;
 }

 @Override
 public void onAttachedToWindow(RecyclerView view) {
   super.onAttachedToWindow(view);

   recyclerViewRef = new WeakReference<RecyclerView>(view);
   // setSpanCount updates spanCount, so the minimum becomes the last computed value.
   setSpanCount(calculateSpanCount(spanCount)); // recalculate the span count when the view is attached
 }

 @Override
 public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
   super.onDetachedFromWindow(view, recycler);

   recyclerViewRef = new WeakReference<RecyclerView>(null);
 }

 @Override
 public void setSpanCount(int spanCount) {
   super.setSpanCount(spanCount);
   // The field is kept in step because GridLayoutManager's own span count is not used as the
   // minimum here.
   this.spanCount = spanCount;
 }

}
