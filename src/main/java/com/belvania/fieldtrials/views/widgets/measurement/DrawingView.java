/*
 * Lets the user draw freehand strokes onto an offscreen bitmap, shown over a white background. A
 * touch gesture builds a Path while the finger moves, and onDraw draws it live. On release the
 * path is painted into the bitmap through canvas and then cleared. onSizeChanged creates or scales
 * the bitmap to the view size, loadBitmap can replace it, and getBitmap reads it back.
 * Instance-state saves do not write the bitmap to the Bundle; it goes into a static map shared by
 * every instance and is looked up by an integer key on restore.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class DrawingView extends View {
	private Bitmap bitmap;
	private Canvas canvas;
	private Path path;
	private Paint paint;
	private float lastX;
	private float lastY;
	/**
	 * Set by any finger movement and by clear, reset by loadBitmap, and carried through saved
	 * state.
	 */
	private boolean changed = false;


	private Runnable changeEndListener;

	/**
	 * Keys start at 1, so a Bundle without the entry, which reads as 0, finds nothing.
	 */
	private static final Map pendingBitmaps = new HashMap();
	private static int nextStateKey;
	/**
	 * The key this view last saved under. Its entry is dropped before each new save, so repeated
	 * saves of one view do not pile up bitmaps.
	 */
	private int savedStateKey;

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		path = new Path();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setColor(Color.BLACK);
	}

	/**
	 * Movements under 10 px on both axes only mark the view changed and leave lastX and lastY in
	 * place. Larger moves add a curve that uses the last kept point as control and ends at the
	 * midpoint to the new point, which smooths the line. Example: last point (0,0) and new point
	 * (20,4) add a curve to (10,2).
	 */
	private void continueStroke(float x, float y) {
		changed = true;
		float deltaX = Math.abs(x - lastX);
		float deltaY = Math.abs(y - lastY);
		if (deltaX >= 10 || deltaY >= 10) {
			path.quadTo(lastX, lastY, (x + lastX)/2, (y + lastY)/2);
			lastX = x;
			lastY = y;
		}
	}

	private void startStroke(float x, float y) {
		path.reset();
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
	}

	private void endStroke() {
		// Extends the path to the last kept point, since the smoothing stopped at a midpoint short
		// of it.
		path.lineTo(lastX, lastY);
		// commit the path to our offscreen
		canvas.drawPath(path,  paint);
		// kill this so we don't double draw
		path.reset();
		if (changeEndListener != null) {
			changeEndListener.run();
		}
		invalidate();
	}

	private void setBitmap(Bitmap newSignBitmap) {
		bitmap = newSignBitmap;
		canvas = new Canvas(bitmap);
	}

	public boolean isChanged() {
		return changed;
	}

	public void loadBitmap(Bitmap bitmap) {
		changed = false;
		// Copies into a mutable ARGB_8888 bitmap because a Canvas can only draw into a mutable
		// one; the caller's bitmap is not drawn on.
		setBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
		invalidate();
	}

	public void clear() {
		changed = true;
		if (canvas != null) {
			// There is no canvas before the first size change, so before then this only sets the
			// flag.
			canvas.drawColor(Color.WHITE);
			invalidate();
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);

		// draw the mutable bitmap to the screen
		canvas.drawBitmap(bitmap,  0,  0,  paint);
		// draw the current stroke
		canvas.drawPath(path, paint);
	}

	@Override
	public void onRestoreInstanceState(Parcelable stateV) {
		Parcelable viewState =  stateV;
		if (stateV instanceof Bundle) {
			Bundle state = (Bundle)stateV;
			// The map entry is removed as it is read, so one saved state restores its bitmap only
			// once.
			Bitmap signBitmap = (Bitmap)pendingBitmaps.remove(state.getInt("bitmap"));
			if (signBitmap != null) {
				setBitmap(signBitmap);
			}
			changed = state.getBoolean("didChange");

			viewState = state.getParcelable("viewState");
		}
		super.onRestoreInstanceState(viewState);
	}


	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("viewState", super.onSaveInstanceState());

		// the bitmap is kept in memory under a key stored in the bundle
		pendingBitmaps.remove(savedStateKey);
		savedStateKey = ++nextStateKey;
		bundle.putInt("bitmap", savedStateKey);
		pendingBitmaps.put(savedStateKey, bitmap);

		bundle.putBoolean("didChange", changed);
		return bundle;
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The first sizing creates a white bitmap the size of the view; later sizes rescale the
		// existing drawing.
		if (bitmap == null) {
			Bitmap newSign = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			setBitmap(newSign);

			canvas.drawColor(Color.WHITE);
		}

		if (w != bitmap.getWidth() || h != bitmap.getHeight()) {
			// Scaling stretches the drawing to fill the new size rather than keeping its aspect
			// ratio.
			Bitmap newSign = Bitmap.createScaledBitmap(bitmap, w, h, false);
			setBitmap(newSign);
		}
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		boolean isSuccessful = false;
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startStroke(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				continueStroke(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				endStroke();
				invalidate();
				break;
		}

		// Returning true for every event keeps the move and up events of the gesture coming to
		// this view.
		isSuccessful = true;
		return isSuccessful;
	}

	public void setOnChangeEnd(Runnable r) {
		changeEndListener = r;
	}
}
