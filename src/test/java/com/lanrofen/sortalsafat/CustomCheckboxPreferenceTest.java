package com.lanrofen.sortalsafat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleShowsOnMoreThanOneLine() {
        Application context = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        // The holder finds the title by this platform id, so any other id would leave the view
        // unbound.
        title.setId(android.R.id.title);
        // Starting single-line means a max-lines count above 1 afterwards can only come from
        // binding.
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download over mobile networks as well as over Wi-Fi");

        preference.onBindViewHolder(new PreferenceViewHolder(row));

        assertEquals("Download over mobile networks as well as over Wi-Fi", title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
    }

}
