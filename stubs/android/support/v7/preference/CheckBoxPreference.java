/*
 * Stand-in for preference-v7's CheckBoxPreference (com.android.support:preference-v7 is not served
 * by the registry): the constructors that this code calls, handing the work on to Android's own
 * android.preference.CheckBoxPreference, and onBindViewHolder binding the holder's view through it.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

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
        onBindView(holder.itemView);
    }

}
