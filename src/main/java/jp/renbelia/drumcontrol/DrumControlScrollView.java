/*
 * Scrolls one drum column by touch and snaps it so that a cell sits in the centre slot. Touches go
 * only to a GestureDetector: onScroll drags with scrollBy, a short fling scrolls to a snapped
 * target, and a finger lifted without a fling snaps to the nearest cell. onScrollChanged turns the
 * scroll offset into a cell index and notifies the listener when it changes, unless a setPosition
 * move is still pending.
 */
package jp.renbelia.drumcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;
import android.widget.Scroller;

public class DrumControlScrollView extends ScrollView {

	private OnPositionChangedListener mListener = null;

	private Scroller mScroller = null;
	private GestureDetector mDetector = null;
	
	/**
	 * Cell height in pixels; index i maps to scrollY = i * height + height / 4, which centres cell
	 * i below the two blank cells.
	 */
	private int mItemHeight = -1;
	private int mItemCount = 0;
	private int mScrollPos = -1;
	private int mItemPos = 0;
	/**
	 * Target of the last setPosition, or -1; while it is set, index changes are not reported.
	 */
	private int mTrgPos = -1;
	/**
	 * True once a fling has started a snap, so ACTION_UP does not snap again.
	 */
	private boolean mIsScroll = false;
	
	public DrumControlScrollView(Context context, int itemHeight, int itemCount) {
		super(context);

		mItemHeight = itemHeight;
		mItemCount = itemCount;

		mScroller = new Scroller(context, new DecelerateInterpolator(1));
		mDetector = new GestureDetector(getContext(), new DrumGestureListener());
		
		setWillNotDraw(false);
		
	}
	
	public void setOnPositionChangedListener(OnPositionChangedListener listener) {
		mListener = listener;
	}
	
	public int getItemPosition() {
		return mItemPos;
	}
	
	public int getPosition() {
		return mScroller.getCurrY();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		int pre_pos = mItemPos;
		mItemPos = calcItemPosition();

		if(pre_pos != mItemPos && mListener != null && mTrgPos < 0){
			mListener.onPositionChanged(mItemPos);
		}
		
		if(mTrgPos >= 0 && mScroller.isFinished()) {
			if(mTrgPos == mItemPos) {
				mTrgPos = -1;
			}
			mIsScroll = false;
		}
		
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// The detector runs first, so on ACTION_UP any fling has already set mIsScroll before the
		// check below.
		boolean ret = mDetector.onTouchEvent(ev);
		
		if(ev.getAction() == MotionEvent.ACTION_UP) {
			if(mIsScroll == false) {
				// 強制的にスクロール位置を調整する
				int targetY = calcTargetY(-mItemHeight * 0.5f);
	        	smoothScrollTo(0, targetY);
				invalidate();
			}
		}

		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			mTrgPos = -1;
			mIsScroll = false;
		}
		return ret;
	}

	/**
	 * スクロール終了後にスクロールインジケータの位置が itemHeight の高さでピッタリになるように値を調整 
	 * @param velocityY 速度
	 * @return 調整後のスクロール位置
	 */
	protected int calcTargetY(float velocityY) {
		int currentY = getScrollY();
		int offset = (int)(mItemHeight * 0.25f);
		
		// Floors (currentY - velocity) to an item's snap point, so a drag (velocity -H / 2) snaps to
		// the nearest item.
		int targetY = (int) ((-velocityY + currentY - offset) / mItemHeight) * mItemHeight + offset; 
		if (targetY < offset) {
			targetY = offset;
		}
		// Clamps to one pixel before the last snap point; e.g. with height 100 and 10 items, 925
		// becomes 924, which calcItemPosition still maps to 9.
		if (targetY >= mItemHeight * (mItemCount - 1) + offset) {
			targetY = mItemHeight * (mItemCount - 1) - 1 + offset;
		}
		return targetY;
	}
	
	public int calcItemPosition() {
		int offset = (int)(mItemHeight * 0.25f);
		// Rounds to the nearest cell, e.g. with height 100 and scrollY 180: (180 - 25 + 50) / 100
		// = 2.
		int i_pos = (getScrollY() - offset + mItemHeight/2) / mItemHeight;
		if(i_pos < 0) {
			i_pos = 0;
		}
		if(i_pos >= mItemCount) {
			i_pos = mItemCount -1;
		}
		return i_pos;
	}
	
	public void setPosition(int pos) {

		int offset = (int)(mItemHeight * 0.25f);
		
		int trg_pos = pos;
		if(trg_pos < 0) trg_pos = 0;
		if(trg_pos >= mItemCount) trg_pos = mItemCount-1;
		
		// Example: index 3 with height 100 scrolls to 325.
		pos = mItemHeight * trg_pos + offset;
		
		mTrgPos = trg_pos;
		mScrollPos  = pos;
		setSmoothScroll(mScrollPos);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(mScrollPos >= 0) {
			mScrollPos = -1;
		}
		super.onDraw(canvas);
	}
	
	protected void setSmoothScroll(final int scroll_pos) {
		// Posts the scroll to the message queue instead of running it inside the caller.
		this.post(new Runnable() {
			@Override
			public void run() {
				smoothScrollTo(0, scroll_pos);
				invalidate();
			}
		});
	}
	
    private class DrumGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (!mScroller.isFinished()){
                mScroller.forceFinished(true);
                mIsScroll = false;
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	
            int targetY;
	        // Gestures held over 250 ms count as drags and are snapped on ACTION_UP; shorter ones
	        // aim 30% of the velocity ahead, subtracted because a downward fling is positive and
	        // lowers scrollY.
	        if (e2.getEventTime() - e2.getDownTime() > 250){
	        	// ドラッグによる移動
	        	mIsScroll = false;
            } else {
            	// 指定した座標にスクロールする
            	float velY = velocityY * 0.3f;
	            targetY = calcTargetY(velY);	// スクロール位置を調節
	            setSmoothScroll(targetY);
	    		mIsScroll = true;
	    		invalidate();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	// distanceY is the previous y minus the current y, so the content follows the finger.
        	scrollBy(0, (int) distanceY);
            return true;
        }
    }

    
	interface OnPositionChangedListener {
		public void onPositionChanged(int position);
	}

}
