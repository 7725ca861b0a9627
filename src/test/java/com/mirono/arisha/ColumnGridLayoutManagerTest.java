/*
 * Checks how ColumnGridLayoutManager sets its span count from the width of its RecyclerView.
 * spanCount places a RecyclerView of a given pixel width in a FrameLayout of a fresh activity,
 * lets the layout run, detaches and reattaches the view, and reads the count. With mdpi one dp is
 * one pixel, so the qualifiers give a 1080 pixel wide screen. On a large screen a 1000 pixel
 * container keeps 2 columns and an 1800 pixel one gets 3; on a normal screen the starting count of
 * 2 stays.
 */
package com.mirono.arisha;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** The span count that a grid starting at 2 columns gets in a container of the given width. */
    private static int spanCount(int containerWidth) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(containerWidth, 500));
        activity.setContentView(frame);
        // Runs the layout passes posted to the main looper, which must happen before the count is
        // read.
        shadowOf(getMainLooper()).idle();
        // Attached again, as a view in a pager is: the count must come out the same.
        frame.removeView(recyclerView);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(containerWidth, 500));
        shadowOf(getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-large-mdpi")
    public void largeScreenPicksTheCountWhoseCellsComeClosestToTheScreenColumns() {
        assertEquals(2, spanCount(1000));
        assertEquals(3, spanCount(1800));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp-normal-mdpi")
    public void otherScreenKeepsTheCount() {
        assertEquals(2, spanCount(1800));
    }
}
