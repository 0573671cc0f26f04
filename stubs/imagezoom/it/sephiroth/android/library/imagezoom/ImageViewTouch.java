package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Stand-in for the zoomable image view of the imagezoom library, whose served build lacks the
 * members the app calls. It has only those: taps and double taps passed to a listener, pinch zoom
 * up to a maximum, and fitting the image to the view.
 */
public class ImageViewTouch extends ImageView {

	public interface OnImageViewTouchListener {
		boolean onImageSingleTapUp(MotionEvent e);

		void onImageScaling(boolean isScaling);

		boolean onImageSingleTapUpConfirm(MotionEvent e);

		boolean onImageDoubleTap(MotionEvent e);
	}

	private OnImageViewTouchListener mListener = null;
	private final Matrix mBaseMatrix = new Matrix();
	private float mScale = 1f;
	private float mMaxZoom = 1f;
	private boolean mFitToScreen = false;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	public ImageViewTouch(Context context) {
		this(context, null);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return mListener != null && mListener.onImageSingleTapUp(e);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return mListener != null && mListener.onImageSingleTapUpConfirm(e);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return mListener != null && mListener.onImageDoubleTap(e);
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				if (mListener != null) {
					mListener.onImageScaling(true);
				}
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				mScale = Math.max(1f, Math.min(mMaxZoom, mScale * detector.getScaleFactor()));
				updateMatrix(detector.getFocusX(), detector.getFocusY());
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (mListener != null) {
					mListener.onImageScaling(false);
				}
			}
		});
	}

	public void setTapListener(OnImageViewTouchListener listener) {
		mListener = listener;
	}

	/**
	 * Shows bitmap starting from matrix (the fitted view when null), zoomable up to maxZoom times.
	 */
	public void setImageBitmap2(Matrix matrix, Bitmap bitmap, float maxZoom) {
		super.setImageBitmap(bitmap);
		mMaxZoom = Math.max(1f, maxZoom);
		mScale = 1f;
		mBaseMatrix.reset();
		if (matrix != null) {
			mBaseMatrix.set(matrix);
		}
		updateMatrix(0, 0);
	}

	public void setFitToScreen(boolean fit) {
		mFitToScreen = fit;
		updateMatrix(0, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix(0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * The base matrix, or the image fitted and centred in the view, then the zoom around the
	 * focus point.
	 */
	private void updateMatrix(float focusX, float focusY) {
		Drawable d = getDrawable();
		Matrix m = new Matrix(mBaseMatrix);
		if (mFitToScreen && d != null && getWidth() > 0 && getHeight() > 0) {
			m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		m.postScale(mScale, mScale, focusX, focusY);
		setImageMatrix(m);
	}
}
