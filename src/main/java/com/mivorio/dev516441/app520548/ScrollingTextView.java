/*
 * Keeps marquee text scrolling by always claiming focus and passing only focus gains on to
 * TextView. Losing view focus or window focus is ignored, so TextView never sees the view as
 * unfocused.
 */
package com.mivorio.dev516441.app520548;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView that always reports itself as focused, so that marquee text keeps scrolling.
 */
public class ScrollingTextView extends TextView {

  public ScrollingTextView(final Context context) {
    super(context);
  }

  public ScrollingTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean isFocused() {
    return true;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    // Focus losses are swallowed; gains are passed on.
    if (focused) super.onFocusChanged(true, direction, previouslyFocusedRect);
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    // Window focus losses are likewise dropped here.
    if (focused) super.onWindowFocusChanged(true);
  }
}
