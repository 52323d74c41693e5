package com.lanrofen.sortalsafat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static int laidOutSpanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Layout is posted to the main looper, so it must be idled before the span count is read;
        // otherwise the constructor's count would be returned.
        shadowOf(Looper.getMainLooper()).idle();
        int spanCount = layoutManager.getSpanCount();
        // attached again: the count comes from the base count once more
        activity.setContentView(new RecyclerView(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Asserts that a second layout does not scale an already adjusted count again.
        assertEquals(spanCount, layoutManager.getSpanCount());
        return spanCount;
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void landscapeTakesSpanCountNearestPortraitColumnWidth() {
        assertEquals(5, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void portraitKeepsSpanCount() {
        assertEquals(3, laidOutSpanCount());
    }

}
