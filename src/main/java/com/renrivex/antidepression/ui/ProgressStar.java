/*
 * Draws a star in one of three states: the empty star, the filled star, or, while loading, a ring
 * bitmap with a gradient arc for the percent loaded and the empty star drawn over it. The bitmaps
 * are decoded in init, released on detach and decoded again on the next attach, and the view's
 * size always comes from the filled star bitmap. The state and percent survive a save and restore
 * through a Bundle. setState and setLoadingProgress only store a value and ask for a redraw; the
 * arc is shown only while the state is LOADING.
 */
package com.renrivex.antidepression.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.renrivex.antidepression.R;

public class ProgressStar extends View {

	/**
	 * Written to the saved Bundle as a Serializable and cast back on restore.
	 */
	public enum State {
		NOT_LOADED,
		LOADING,
		LOADED
	}

	private Bitmap mStarChecked;
	private Bitmap mStarUnhecked;
	private Bitmap mStarCircle;
	private RectF mCircleSize;
	private Paint mCirclePaint;

	private State mState = State.NOT_LOADED;
	/**
	 * Kept between 0 and 100 by setLoadingProgress.
	 */
	private int mLoadedPercent = 0;

	public ProgressStar(Context context) {
		super(context);
		init(context);
	}

	public ProgressStar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProgressStar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mStarChecked = BitmapFactory.decodeResource(getResources(), R.drawable.star_100);
		mStarUnhecked = BitmapFactory.decodeResource(getResources(), R.drawable.star_0);
		mStarCircle = BitmapFactory.decodeResource(getResources(), R.drawable.star_loading_0);

		float circleSize = mStarCircle.getWidth();
		// The stroke is one twelfth of the ring bitmap's width, and the arc's rectangle is inset
		// by half a stroke so the stroke stays inside the bitmap. For a width of 120 the stroke is
		// 10 and the rectangle runs from 5,5 to 115,115.
		float strokeSize = circleSize / 12;
		mCircleSize = new RectF(
				strokeSize / 2,
				strokeSize / 2,
				circleSize - (strokeSize / 2),
				circleSize - (strokeSize / 2));
		// The gradient is centred on the ring bitmap with half its width as radius; CLAMP keeps
		// the outer colour beyond that radius.
		RadialGradient gradient = new RadialGradient(circleSize / 2, circleSize / 2, circleSize / 2,
				0xFFA0C410, 0xFFBFD23C, Shader.TileMode.CLAMP);

		mCirclePaint = new Paint();
		mCirclePaint.setStrokeWidth(strokeSize);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setShader(gradient);
		mCirclePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The bitmaps are released on detach, so a view attached again loads them anew.
		if (mStarChecked == null) {
			init(getContext());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// recycle frees the pixel memory at once, and the null fields tell onAttachedToWindow to
		// decode them again.
		mStarChecked.recycle();
		mStarChecked = null;
		mStarUnhecked.recycle();
		mStarUnhecked = null;
		mStarCircle.recycle();
		mStarCircle = null;

		super.onDetachedFromWindow();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle b = new Bundle();
		// The view saves a Bundle in place of its own state object, so the parent's state is
		// nested under "super" and unwrapped again on restore.
		b.putParcelable("super", super.onSaveInstanceState());
		b.putInt("mLoadedPercent", mLoadedPercent);
		b.putSerializable("mState", mState);
		return b;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the Parcelable is the Bundle built by onSaveInstanceState.
		super.onRestoreInstanceState(((Bundle) state).getParcelable("super"));
		mLoadedPercent = ((Bundle) state).getInt("mLoadedPercent");
		mState = (State) ((Bundle) state).getSerializable("mState");

		// Going through setState makes the restored state redraw.
		setState(mState);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, so layout constraints never change the size.
		setMeasuredDimension(mStarChecked.getWidth(), mStarChecked.getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		switch (mState) {
			case LOADED: onDrawLoaded(canvas); break;
			case LOADING: onDrawLoading(canvas); break;
			case NOT_LOADED: onDrawNotLoaded(canvas); break;
		}
	}

	private void onDrawLoaded(Canvas canvas) {
		canvas.drawBitmap(mStarChecked, 0, 0, null);
	}

	private void onDrawNotLoaded(Canvas canvas) {
		canvas.drawBitmap(mStarUnhecked, 0, 0, null);
	}

	private void onDrawLoading(Canvas canvas) {
		// The order gives the layering: ring bitmap at the bottom, arc over it, empty star on top.
		canvas.drawBitmap(mStarCircle, 0, 0, null);
		drawPercent(canvas);
		canvas.drawBitmap(mStarUnhecked, 0, 0, null);
	}

	private void drawPercent(Canvas canvas) {
		// 3.6 degrees per percent, so 25 gives 90 and 100 gives a full 360; starting at -90 puts
		// the arc's start at the top, and the positive sweep runs clockwise.
		int angle = (int)(3.6f * mLoadedPercent);
		canvas.drawArc(mCircleSize, -90, angle, false, mCirclePaint);
	}

	public void setState(State state) {
		mState = state;
		invalidate();
	}

	/**
	 * Out-of-range input is clamped: -5 becomes 0 and 150 becomes 100. The state is left as it is.
	 */
	public void setLoadingProgress(int loaded) {
		if (loaded <= 0) {
			mLoadedPercent = 0;
		} else if (loaded >= 100) {
			mLoadedPercent = 100;
		} else {
			mLoadedPercent = loaded;
		}
		invalidate();
	}

}
