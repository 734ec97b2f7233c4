// Stand-in for the Android support library's GridLayoutManager, which no registry here serves: it
// keeps the span count and lays out nothing.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
	private int spanCount;

	public GridLayoutManager(Context context, int spanCount) {
		this.setSpanCount(spanCount);
	}

	/**
	 * Below 1 accepted; library throws.
	 */
	public void setSpanCount(int spanCount) {
		this.spanCount = spanCount;
	}

	public int getSpanCount() {
		return this.spanCount;
	}
}
