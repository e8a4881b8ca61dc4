// Stand-in for the ad SDK's view helpers: display density, background and visibility.
package com.facebook.ads.internal;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class ld
{
  public static final float b = Resources.getSystem().getDisplayMetrics().density;
  
  public static void a(View view, int color)
  {
    view.setBackgroundColor(color);
  }
  
  public static void a(View view, Drawable drawable)
  {
    view.setBackground(drawable);
  }
  
  public static void d(View view)
  {
    view.setVisibility(View.VISIBLE);
  }
  
  public static void e(View view)
  {
    view.setVisibility(View.GONE);
  }
}
