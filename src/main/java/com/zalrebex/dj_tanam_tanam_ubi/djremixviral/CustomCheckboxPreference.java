/*
 * A CheckBoxPreference whose title view is made multi-line every time it is bound, so a long title
 * wraps rather than being held to one line; the constructors only pass their arguments to the
 * support-library superclass.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet set) {
        super(context, set);
    }

    public CustomCheckboxPreference(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        super(context, set, defStyleAttr, defStyleRes);
    }


    // allow the title to wrap over several lines
    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        // The superclass binds the holder's views first, and the title lookup can return null if
        // the layout has no title view.
        super.onBindViewHolder(holder);

        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }

}
