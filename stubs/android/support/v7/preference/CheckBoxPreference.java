// Stand-in for the Android support library's CheckBoxPreference, which no registry here serves. It
// hands on to android.preference.CheckBoxPreference, whose onBindView binds title, summary and
// check box.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

@SuppressWarnings("deprecation")
public class CheckBoxPreference extends android.preference.CheckBoxPreference {
	public CheckBoxPreference(Context context) {
		super(context);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void onBindViewHolder(PreferenceViewHolder holder) {
		this.onBindView(holder.itemView);
	}
}
