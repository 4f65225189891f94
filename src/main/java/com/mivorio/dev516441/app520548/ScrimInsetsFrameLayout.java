/*
 * Paints a scrim drawable over the edges of this layout that system window insets cover, on top of
 * the children. The constructors read the drawable from XML and turn drawing off. fitSystemWindows
 * stores the insets, turns drawing on if a scrim exists and schedules a redraw. draw then paints
 * the top, bottom, left and right strips.
 */
package com.mivorio.dev516441.app520548;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{


	/**
	 * Callback interface for inset changes.
	 */
	public interface InsetsCallback
	{

	}

	private Drawable scrim;

	private Rect insets;
	private Rect scrimBounds = new Rect();

	private InsetsCallback insetsCallback;


	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
	                              int defStyle)
	{
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs,
	                            int defStyle)
	{
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null)
		{
			return;
		}
		scrim = a.getDrawable(0);
		a.recycle();

		// Drawing stays off until fitSystemWindows supplies insets, since draw has nothing to
		// paint without them.
		setWillNotDraw(true);
	}


	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrim != null)
		{
			int saveCount = canvas.save();
			// Shifts by the scroll offset so the strips stay on the visible edges instead of
			// moving with scrolled content; restoreToCount undoes the shift.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// The side strips only span the space between the top and bottom strips, so the
			// corners are painted once. For example, 1080x1920 with top 63 and bottom 126 gives a
			// top strip of 0..63, a bottom strip of 1794..1920 and sides of 63..1794.
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// Right
			scrimBounds.set(width - insets.right, insets.top, width,
					height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// Stores a copy of the caller's rect. Returning true marks the insets as consumed.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (scrim != null)
		{
			// Routes the scrim's invalidations to this view; onDetachedFromWindow clears the link
			// again.
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (scrim != null)
		{
			scrim.setCallback(null);
		}
	}

	/**
	 * Stores a callback for inset changes.
	 */
	public void setOnInsetsCallback(InsetsCallback insetsCallback)
	{

		this.insetsCallback = insetsCallback;
	}

}
