// Stand-in for the Android support library's RecyclerView, which no registry here serves. It only
// holds its LayoutManager and tells it when the view is attached to and detached from the window;
// it has no adapter and lays out no children.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class RecyclerView extends View {
	private final Recycler recycler = new Recycler();
	private LayoutManager layout;

	public RecyclerView(Context context) {
		super(context);
	}

	public LayoutManager getLayoutManager() {
		return this.layout;
	}

	/**
	 * Setting the same manager again detaches and reattaches it, while the library returns early.
	 */
	public void setLayoutManager(LayoutManager layout) {
		if (this.layout != null && this.isAttachedToWindow()) {
			this.layout.onDetachedFromWindow(this, this.recycler);
		}
		this.layout = layout;
		if (layout != null && this.isAttachedToWindow()) {
			layout.onAttachedToWindow(this);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.layout != null) {
			this.layout.onAttachedToWindow(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.layout != null) {
			this.layout.onDetachedFromWindow(this, this.recycler);
		}
	}

	public static final class Recycler {
	}

	public abstract static class LayoutManager {
		public void onAttachedToWindow(RecyclerView view) {
		}

		public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
		}
	}
}
