/*
 * Checks ColumnGridLayoutManager's column count against screen size and view width, and that
 * CustomCheckboxPreference lets its title wrap.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	private FrameLayout root;

	/**
	 * Each call builds a new activity and root, then adds a RecyclerView of the given width and
	 * 100 px high, starting at 2 columns.
	 */
	private ColumnGridLayoutManager attach(int width) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		this.root = new FrameLayout(activity);
		activity.setContentView(this.root);
		TestSupport.idle();
		RecyclerView view = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		view.setLayoutManager(manager);
		this.root.addView(view, new FrameLayout.LayoutParams(width, 100));
		return manager;
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-mdpi")
	public void largeScreenCountsTheColumnsAfterLayout() {
		ColumnGridLayoutManager screenWide = this.attach(ViewGroup.LayoutParams.MATCH_PARENT);
		ColumnGridLayoutManager twiceAsWide = this.attach(2 * ScreenUtils.getScreenWidth(this.root.getContext()));
		// Before layout the count is still the 2 given to the constructor.
		assertEquals(2, twiceAsWide.getSpanCount());
		TestSupport.idle();
		// After layout on an xlarge screen, a view as wide as the screen keeps 2 columns and one
		// twice as wide gets 4.
		assertEquals(2, screenWide.getSpanCount());
		assertEquals(4, twiceAsWide.getSpanCount());
		this.root.removeAllViews();
		// With the views removed, calculateSpanCount(3) gives back 3.
		assertEquals(3, twiceAsWide.calculateSpanCount(3));
	}

	@Test
	public void normalScreenKeepsTheMinimum() {
		// Default qualifiers are not large, so even twice the screen width stays at the minimum of
		// 2.
		ColumnGridLayoutManager manager = this.attach(2 * ScreenUtils.getScreenWidth(Robolectric.buildActivity(Activity.class).get()));
		TestSupport.idle();
		assertEquals(2, manager.getSpanCount());
	}

	@Test
	public void checkboxTitleWraps() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		LinearLayout view = new LinearLayout(activity);
		TextView title = new TextView(activity);
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		view.addView(title);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
		preference.setTitle("A title long enough to need a second line");
		// The title starts single-line; binding must clear that.
		preference.onBindViewHolder(new PreferenceViewHolder(view));
		assertFalse(title.isSingleLine());
	}
}
