/*
 * Follows one touch gesture at a time through onTouchEvent. ACTION_DOWN records the start Y only
 * when the list is at the top, each ACTION_MOVE sets the header height to the distance pulled, and
 * ACTION_UP chooses between refreshing and collapsing. While mRefreshing is set, gestures leave
 * the header alone and it stays at the threshold height until completeRefreshing. The header is a
 * TextView inside a FrameLayout, added as the list's first row and not selectable.
 */
package com.renrivex.antidepression.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renrivex.antidepression.R;

/**
 * A ListView with pull to refresh. Dragging down from the top of the list shows a header; released
 * past the threshold, the list is refreshing and the listener is called once. completeRefreshing
 * hides the header again.
 */
public class RefreshableListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh(RefreshableListView listView);
    }

    private TextView mHeader;
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    /**
     * -1 means no pull is being tracked, either because none has started or because it started
     * away from the top.
     */
    private float mStartY = -1;
    private int mThreshold;

    public RefreshableListView(Context context) {
        super(context);
        init(context);
    }

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // 60 dp in pixels; on a screen with density 2.0 this is 120 px.
        mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
        // ListView measures a header of height 0 as wrap-content; inside a frame it keeps 0.
        FrameLayout holder = new FrameLayout(context);
        holder.addView(mHeader);
        // Not selectable, so taps on the header row are not treated as item clicks.
        addHeaderView(holder, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void completeRefreshing() {
        mRefreshing = false;
        // The listener's owner has to call this when its work ends; until then, touches do not
        // move the header.
        setHeaderHeight(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mRefreshing) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = isAtTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mStartY >= 0) {
                    // Clamped at 0, so dragging back above the start point collapses the header
                    // instead of giving it a negative height.
                    int pulled = (int) Math.max(0, ev.getY() - mStartY);
                    // With a 120 px threshold, a 90 px pull shows the pull text and a 130 px pull
                    // shows the release text.
                    mHeader.setText(pulled >= mThreshold ? R.string.refresh_release : R.string.refresh_pull);
                    setHeaderHeight(pulled);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real ACTION_UP at or past the threshold starts a refresh; ACTION_CANCEL
                // always collapses the header.
                if (mStartY >= 0 && ev.getAction() == MotionEvent.ACTION_UP
                        && ev.getY() - mStartY >= mThreshold) {
                    mRefreshing = true;
                    mHeader.setText(R.string.loading);
                    // The header stays at exactly the threshold height while loading.
                    setHeaderHeight(mThreshold);
                    if (mListener != null) {
                        mListener.onRefresh(this);
                    }
                } else {
                    setHeaderHeight(0);
                }
                mStartY = -1;
                break;
            }
        }
        // Every event still reaches ListView, so scrolling and clicks keep working during a pull.
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        // The pull header at position 0 has no height while idle, so the list may begin at row 1.
        return getFirstVisiblePosition() <= 1 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
    }

    private void setHeaderHeight(int height) {
        // Changes the header's existing layout params in place; requestLayout applies the new
        // height.
        mHeader.getLayoutParams().height = height;
        mHeader.requestLayout();
    }
}
