/*
 * Draws a video trim bar: a base strip, two draggable bound handles, a highlighted region between
 * them and a thumb that marks playback position. The layout rectangles are built lazily by reset()
 * on the first onDraw, from the view size, padding and bitmap sizes. After that, touches only
 * change those rectangles and invalidate. onTouch picks one drag target on ACTION_DOWN (the thumb
 * while playing, otherwise a bound handle), moves it on ACTION_MOVE and reports the result on
 * ACTION_UP through CutProgressChangeListener. Bounds and thumb share one 0-100 scale, measured as
 * a percentage of the base strip width.
 */
package com.bravatro.weibo.player;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bravatro.weibo.R;

/**
 * 该控件同时呈现了视频的编辑条和进度条。重写onTouch事件，分开处理两个动作。
 * 
 */
public class VideocutView extends ImageView implements View.OnTouchListener {

	int m_nMax = 100;

	/**
	 * Decoded once in the constructor and reused by every onDraw; each bitmap pairs with the
	 * rectangle of the same position on the next line.
	 */
	Bitmap mBmpLeftBound, mBmpRightBound, mBmpThumb, mBmpInnerBg, mBmpOriBg;
	/**
	 * mRectOriBg is the base strip that every percentage is measured against, and mRectInnerBg
	 * always spans from the left handle's right edge to the right handle's left edge.
	 */
	Rect mRectLeftBoutnd, mRectRightBoutnd, mRectThumb, mRectInnerBg, mRectOriBg;
	/**
	 * 编辑条的当前显示的进度。0-100。
	 */
	float mProgress;
	/**
	 * Thumb percentage from the latest thumb drag; ACTION_UP reports it to the listener as a user
	 * seek.
	 */
	float mSeekProgress;

	public interface CutProgressChangeListener {
		/**
		 * Receives the left and right bound percentages while a handle is dragged and again when
		 * it is released.
		 */
		public void onChangeRegion(float leftprogress, float rightprogress);
		public void onChangePlayProgress(float progress, boolean fromUser);
	}

	CutProgressChangeListener mListener;

	public void setProgressChangeListener(CutProgressChangeListener listener) {
		this.mListener = listener;
	}

	/**
	 * true正在播放，此时可以进度跳转。否则，可以选取片段。
	 */
	boolean mPlaying;

	public VideocutView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
		// 加载资源文件
		loadBmpResource();
	}

	private void loadBmpResource() {
		Resources res = getContext().getResources();
		mBmpLeftBound = BitmapFactory.decodeResource(res, R.drawable.cut_left);
		mBmpRightBound = BitmapFactory.decodeResource(res, R.drawable.cut_right);
		mBmpThumb = BitmapFactory.decodeResource(res, R.drawable.cut_thumb);
		mBmpInnerBg = BitmapFactory.decodeResource(res, R.drawable.cut_inner);
		mBmpOriBg = BitmapFactory.decodeResource(res, R.drawable.cut_ori_bg);
	}

	/**
	 * @param nProgress
	 *            有效值0-100，刷新进度条，不超过右边界。
	 */
	public void setProgress(float nProgress) {
		// Changes of 0.01 or less skip the redraw, and values past the right bound are clamped to
		// it: with the right bound at 80, setProgress(95) stores 80.
		if (Math.abs(mProgress - nProgress) > 0.01) {
			if(nProgress>getRightBoundProgress())
				mProgress = getRightBoundProgress();
			else
				mProgress = nProgress;
			invalidate();
		}
	}

	/**
	 * 复位为默认选取。
	 */
	public void reset() {
		// Records whether a layout existed before this call, so the first build from onDraw
		// neither invalidates nor notifies, while later calls redraw and report the full region 0
		// to 100.
		int hadRectOriBg = mRectOriBg == null ? 0 : 1;

		int nViewWidth = getWidth();
		int nViewHeight = getHeight();
		int nTop = (nViewHeight - mBmpOriBg.getHeight()) / 2;
		// The strip sits between the two handle widths, so after a reset the handles' inner edges
		// meet the strip ends: left bound 0, right bound 100.
		mRectOriBg = new Rect(getPaddingLeft() + mBmpLeftBound.getWidth(), nTop, nViewWidth - getPaddingRight()
				- mBmpRightBound.getWidth(), nTop + mBmpOriBg.getHeight());

		mRectLeftBoutnd = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + mBmpLeftBound.getWidth(),
				nViewHeight - getPaddingBottom());
		// The right handle copies the left handle's vertical extent and is then moved flush to the
		// right padding.
		mRectRightBoutnd = new Rect(mRectLeftBoutnd);
		mRectRightBoutnd.left = nViewWidth - getPaddingRight() - mBmpRightBound.getWidth();
		mRectRightBoutnd.right = mRectRightBoutnd.left + mBmpRightBound.getWidth();
		mRectInnerBg = new Rect(mRectRightBoutnd);
		mRectInnerBg.left = mRectLeftBoutnd.right;
		mRectInnerBg.right = mRectRightBoutnd.left;

		// The thumb only takes its vertical extent here; onDraw recomputes its horizontal position
		// on every frame.
		mRectThumb = new Rect(mRectInnerBg);

		if (hadRectOriBg != 0) {
			invalidate();
			if (mListener != null)
				mListener.onChangeRegion(0, 100);
		}
	}

	/**
	 * 设置播放状态，并清除当前拖动的对象。
	 */
	public void setPlaying(boolean value) {
		mPlaying = value;
		mMoveIndex = -1;
	}

	/**
	 * 
	 * @return 有效值0-100。0表示最左，100表示最右。
	 * 
	 */
	public int getLeftBoundProgress() {
		// Integer arithmetic truncates. With strip left 40, strip width 400 and inner left 140:
		// (140 - 40) * 100 / 400 = 25. Before layout this returns 0.
		return mRectOriBg == null ? 0 : (mRectInnerBg.left - mRectOriBg.left) * 100 / mRectOriBg.width();
	}

	public int getRightBoundProgress() {
		// Before layout this returns 100, so setProgress then caps values at 100.
		return mRectOriBg == null ? 100 : (mRectInnerBg.right - mRectOriBg.left) * 100 / mRectOriBg.width();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The layout needs the real view width and height, which are known by the time the view
		// draws.
		if (mRectOriBg == null) {
			reset();
		}
		// 绘制背景底条
		Rect rectSrc = new Rect(0, 0, mBmpOriBg.getWidth(), mBmpOriBg.getHeight());
		canvas.drawBitmap(mBmpOriBg, rectSrc, mRectOriBg, null);
		// 绘制左边界
		rectSrc.right = mBmpLeftBound.getWidth();
		rectSrc.bottom = mBmpLeftBound.getHeight();
		canvas.drawBitmap(mBmpLeftBound, rectSrc, mRectLeftBoutnd, null);
		// 绘制右边界
		canvas.drawBitmap(mBmpRightBound, rectSrc, mRectRightBoutnd, null);
		// 绘制中部
		rectSrc.right = mBmpInnerBg.getWidth();
		rectSrc.bottom = mBmpInnerBg.getHeight();
		canvas.drawBitmap(mBmpInnerBg, rectSrc, mRectInnerBg, null);

		// 绘制滑块
		rectSrc.right = mBmpThumb.getWidth();
		rectSrc.bottom = mBmpThumb.getHeight();

		// Centres the thumb on the progress point. With strip left 40, width 400, progress 50 and
		// a 20-pixel thumb: centre 240, left 230, right 250.
		mRectThumb.left = mRectOriBg.left + (int) (mRectOriBg.width() * mProgress / 100f) - mBmpThumb.getWidth() / 2;
		mRectThumb.right = mRectThumb.left + mBmpThumb.getWidth();
		canvas.drawBitmap(mBmpThumb, rectSrc, mRectThumb, null);
	}

	/**
	 * -1 means no drag target; setPlaying resets it to -1.
	 */
	int mMoveIndex = -1;// 0表示左边，1表示右边，2表示seekbar

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		if (action == MotionEvent.ACTION_DOWN) {
			// While playing, every touch drags the thumb. Otherwise a touch on a handle picks that
			// handle, and a touch between them picks the nearer one, with ties going to the left.
			// Example: left edge 100, right edge 300, x 220: 120 > 80, so the right handle.
			if(mPlaying)
				mMoveIndex = 2;
			else if (x < mRectLeftBoutnd.right)
				mMoveIndex = 0;
			else if (x > mRectRightBoutnd.left)
				mMoveIndex = 1;
			else if (x - mRectLeftBoutnd.right > mRectRightBoutnd.left - x)
				mMoveIndex = 1;
			else
				mMoveIndex = 0;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (mMoveIndex == 0) {
				// The left handle's right edge is kept between the strip start and the right
				// handle, so the handles cannot cross.
				if (x < mRectOriBg.left) {
					x = mRectOriBg.left;
				} else if (x > mRectRightBoutnd.left) {
					x = mRectRightBoutnd.left;
				}

				// Shifts the handle so that its right edge lands on x, then stretches the
				// highlighted region to match.
				mRectLeftBoutnd.offset((int) (x - mRectLeftBoutnd.right), 0);
				mRectInnerBg.left = mRectLeftBoutnd.right;
				mRectInnerBg.right = mRectRightBoutnd.left;
				if (mListener != null)
					mListener.onChangeRegion(getLeftBoundProgress(), getRightBoundProgress());
			} else if (mMoveIndex == 1) {
				// Mirrors the left case: the right handle's left edge stays between the left
				// handle and the strip end.
				if (x > mRectOriBg.right) {
					x = mRectOriBg.right;
				} else if (x < mRectLeftBoutnd.right) {
					x = mRectLeftBoutnd.right;
				}

				mRectRightBoutnd.offset((int) (x - mRectRightBoutnd.left), 0);
				mRectInnerBg.left = mRectLeftBoutnd.right;
				mRectInnerBg.right = mRectRightBoutnd.left;
				if (mListener != null)
					mListener.onChangeRegion(getLeftBoundProgress(), getRightBoundProgress());
			} else if (mMoveIndex == 2) {
				// The thumb cannot leave the selected region.
				if (x < mRectLeftBoutnd.right) {
					x = mRectLeftBoutnd.right;
				} else if (x > mRectRightBoutnd.left) {
					x = mRectRightBoutnd.left;
				}

				mRectThumb.left = (int) (x - mBmpThumb.getWidth() / 2);
				mRectThumb.right = mRectThumb.left + mBmpThumb.getWidth();
				// Converts the thumb centre back to a percentage. Centre 240, strip left 40, width
				// 400 gives 50.
				mSeekProgress = (mRectThumb.right - mRectThumb.width() / 2 - mRectOriBg.left) * 100 / mRectOriBg.width();
				mProgress = mSeekProgress;
			}

			invalidate();
		} else if (action == MotionEvent.ACTION_UP) {
			if (mListener == null) {
				// No listener to report to.
			} else if (mMoveIndex == 0) {
				mListener.onChangeRegion(getLeftBoundProgress(), getRightBoundProgress());
			} else if (mMoveIndex == 1) {
				mListener.onChangeRegion(getLeftBoundProgress(), getRightBoundProgress());
			}else if(mMoveIndex==2){
				mListener.onChangePlayProgress(mSeekProgress,true);
			}
		}
		// Consuming every event keeps the MOVE and UP events of a gesture coming to this listener.
		return true;
	}
}
