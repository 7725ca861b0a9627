/*
 * Static helpers that read the context's current resources: a screen size class test and the
 * display width in pixels.
 */
package com.mirono.arisha;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that the layout managers need.
 */
public final class ScreenUtils {

  private ScreenUtils() {
  }

  /**
   * @return true when the screen layout size is large or more
   */
  public static boolean isLargeScreen(Context context) {
    // The mask keeps only the size bits; the size constants rise from small to xlarge, so >= LARGE
    // also accepts xlarge, while undefined (0) fails.
    int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * @return the display width in pixels
   */
  public static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }

}
