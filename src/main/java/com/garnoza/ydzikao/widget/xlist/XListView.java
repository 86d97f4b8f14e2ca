/*
 * Extends ListView with a pull-down refresh indicator and automatic load-more. The refresh
 * indicator is not a header row. draw paints a loading bitmap over the list at bitMoveY, and
 * onTouchEvent moves it while the list is at its top. On release, BackUpAnimation slides it to
 * refreshY or back above the top edge, and onAnimationEnd then fires XListViewListener.onRefresh
 * and starts the endless LoadingRotateAnimation until stopLoading sends it back up. Load-more
 * starts when onScroll reaches the last row and ends with stopLoadMore, while scroll callbacks are
 * proxied to the listener given to setOnScrollListener.
 */
package com.garnoza.ydzikao.widget.xlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.utils.DensityUtil;
import com.garnoza.ydzikao.utils.Logger;

/**
 * 下拉刷新、上拉加载更多的ListView
 */
public class XListView extends ListView implements AbsListView.OnScrollListener, Animation.AnimationListener {


    /**
     * When true, onInterceptTouchEvent claims every touch event before child rows see it; only
     * setIntercept changes it.
     */
    private boolean isIntercept = false;

    /**
     * -1 means no gesture is tracked; onTouchEvent then seeds it from the current event so the
     * first delta is 0.
     */
    private float mLastY = -1; // save event y

    private Scroller mScroller; // used for scroll back

    private OnScrollListener mScrollListener; // user's scroll listener

    // the interface to trigger refresh and load more.
    private XListViewListener mListViewListener;

    // -- header view
    private TextView mHeaderTimeView;
    private static final int MIN_TIME=5000;
    private long lastRefreshTime;
    private boolean mEnablePullRefresh = true;
    /**
     * Starts true, so a release at refreshY cannot call onRefresh from onAnimationEnd until
     * stopLoading has set it false.
     */
    public boolean mPullRefreshing = true;


    // -- footer view
    public XListViewFooter mFooterView;
    /**
     * Lets setAdapter add mFooterView to the list on its first call only.
     */
    private boolean mIsFooterReady = false;
    private boolean enableLoadMore;

    private int mTotalItemCount;


    // for mScroller, scroll back from header or footer.
    private int mScrollBack;
    private final static int SCROLLBACK_HEADER = 0;
    private final static int SCROLLBACK_FOOTER = 1;

    private final static int SCROLL_DURATION = 400; // scroll back duration
    private final static int PULL_LOAD_MORE_DELTA = 50;
    private final static float OFFSET_RADIO = 1.8f;

    /**
     * True from startLoadMore until stopLoadMore; while set, onScroll requests no further
     * load-more.
     */
    private boolean mPullLoading;
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;

    private final String TAG = "XExpandableListView";

    public XListView(Context context) {
        super(context);
        initWithContext(context);
        mContext = context;
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
        mContext = context;
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
        mContext = context;
    }

    private void initWithContext(Context context) {
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Runs only for resetFooterHeight's scroll-back; computeScroll polls it every frame.
        mScroller = new Scroller(context, new DecelerateInterpolator());
        // XListView need the scroll event, and it will dispatch the event to
        // user's listener (as a proxy).
        super.setOnScrollListener(this);
        // init footer view
        mFooterView = new XListViewFooter(context);
        mFooterView.setClickable(false);
        // pullMaxHeight is declared in dp and converted once here; refreshY is never converted, so
        // it stays in raw pixels.
        pullMaxHeight= DensityUtil.dp2px(context, pullMaxHeight);
        loadingBitmap = BitmapFactory.decodeResource(getResources(),
                R.mipmap.loading);
        // Parks the icon exactly one bitmap height above the top edge, so draw paints it out of
        // view.
        bitMoveY = -loadingBitmap.getHeight();

        backUpAnimation = new BackUpAnimation();

        lRAnimatio = new LoadingRotateAnimation();

        mFooterView.hide();
        // 添加两个空白的footer view
        TextView textView = new TextView(getContext());
        // These two 1-pixel footers are added before any adapter, so they sit above mFooterView,
        // which setAdapter appends later; they count in the totalItemCount that onScroll sees.
        textView.setHeight(1);
        this.addFooterView(textView);

        View view = new View(context);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, 1);
        view.setLayoutParams(params);
        addFooterView(view);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // make sure XListViewFooter is only added once.
        super.setAdapter(adapter);
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            addFooterView(mFooterView);
        }
    }

    /**
     * enable or disable pull down refresh feature.
     *
     * @param enable
     */
    public void setEnablePullRefresh(boolean enable) {
        mEnablePullRefresh = enable;
    }

    /**
     * enable or disable pull up load more feature.
     *
     * @param enable
     */
    public void setEnableLoadMore(boolean enable) {
        enableLoadMore = enable;
        // hide and show only toggle the footer's content; the footer row itself stays in the list.
        if (!enableLoadMore) { // disable, hide the content
            mFooterView.hide();

        } else {
            mFooterView.show();
        }
    }

    /**
     * stop load more, reset footer view.
     */
    public void stopLoadMore() {
        // Clearing the flag lets the next arrival of onScroll at the last row call startLoadMore
        // again.
        mPullLoading = false;
        mFooterView.setShowState(XListViewFooter.STATE_NORMAL);
        mFooterView.hide();
    }

    public boolean isEnableLoadMore() {
        return enableLoadMore;
    }

    public void setXListViewListener(XListViewListener l) {
        mListViewListener = l;
    }



    /**
     * set last refresh time
     *
     * @param time
     */
    public void setRefreshTime(String time) {
        if (mHeaderTimeView != null) {
            mHeaderTimeView.setText(time);
        }
    }

    private void invokeOnScrolling() {
        if (mScrollListener instanceof OnXScrollListener) {
            OnXScrollListener l = (OnXScrollListener) mScrollListener;
            l.onXScrolling(this);
        }
    }

    private void resetFooterHeight() {
        // The content view's bottom coordinate is used as the footer's current extension; 0 or
        // less means there is nothing to scroll back.
        int bottomMargin = mFooterView.getBottomMargin();

        // loading
        if (bottomMargin > 0) {
            mScrollBack = SCROLLBACK_FOOTER;
            // Scrolls from bottomMargin to 0 in 400 ms; for example, bottomMargin 60 gives startY
            // 60 and dy -60.
            mScroller.startScroll(0, bottomMargin, 0, -bottomMargin,
                    SCROLL_DURATION);
            invalidate();
        }
    }

    private void startLoadMore() {
        if (enableLoadMore) {
            mFooterView.show();
            mPullLoading = true;
            mFooterView.setShowState(XListViewFooter.STATE_LOADING);
            if (mListViewListener != null) {
                mListViewListener.onLoadMore(this);
            }
        }
    }

    /**
     * 刷新数据
     */
    public void startLoading() {
        // Jumps to the first row and notifies OnXScrollListener before the icon is placed at
        // refreshY.
        setSelection(0);
        invokeOnScrolling();
        // Set before the spinner starts, so a release during the refresh snaps back to refreshY
        // and onAnimationEnd does not call onRefresh a second time.
        mPullRefreshing = true;
        startLoadingAnimation();

        if (mListViewListener != null) {
            mListViewListener.onRefresh(this);
        }
    }

    public void stopLoading() {
        // The spinner stops first so its frames no longer add to degrees, then the icon slides
        // from its current position to one bitmap height above the top; because it ends away from
        // refreshY, onAnimationEnd starts nothing.
        closeRoutateAnimation();
        mPullRefreshing = false;
        mScrollBack = SCROLLBACK_HEADER;
        backUpAnimation.resetAnimation(bitMoveY, -loadingBitmap.getHeight());
        startAnimation(backUpAnimation);
        Logger.e(this,"stopLoading");
    }

    /**
     * 停住刷新旋转动画
     */
    public void closeRoutateAnimation() {
        if (lRAnimatio != null) {
            // The spinner is discarded rather than reused; startLoadingAnimation builds a new one
            // when lRAnimatio is null.
            lRAnimatio.cancel();
            lRAnimatio = null;
            // Removes whatever animation is attached to the list, a running BackUpAnimation
            // included.
            clearAnimation();
        }
    }

    /**
     * Counts the icon-moving ACTION_MOVE events in the current gesture; ACTION_DOWN resets it.
     */
    private int stopTag = 0;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Covers gestures whose ACTION_DOWN never reached this method, so the first move gives a
        // zero delta instead of a jump measured from -1.
        if (mLastY <= -1) {
            mLastY = ev.getRawY();
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stopTag = 0;
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaY = ev.getRawY() - mLastY;

                if (mEnablePullRefresh && isTop) {
                    // Updates stop once the icon's top passes pullMaxHeight. Example: with
                    // pullMaxHeight 240 px, a deltaY of 24 adds (240-24)/240*24 = 21.6, truncated
                    // together with bitMoveY; an upward deltaY of -24 moves it by -26.4.
                    if (bitMoveY <= pullMaxHeight) {
                        // the further the icon is pulled, the less it moves
                        bitMoveY = (int) (bitMoveY + (pullMaxHeight - deltaY) / pullMaxHeight * deltaY);
                        // On the second icon-moving event of a gesture, a running spinner is
                        // stopped so the drag sets the rotation directly.
                        if (stopTag == 1) {
                            closeRoutateAnimation();
                        }
                        stopTag++;
                    }
                    // Each pixel of drag turns the icon one degree; the remainder keeps the value
                    // between -360 and 360.
                    degrees += deltaY;
                    degrees %= 360;
                    postInvalidate();
                }

                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1; // reset
                // On release the icon snaps to refreshY if it was pulled past it or a refresh is
                // running, and back above the top edge otherwise. onAnimationEnd then decides
                // whether a refresh starts.
                if (bitMoveY > refreshY || mPullRefreshing) {
                    backUpAnimation.resetAnimation(bitMoveY, refreshY);
                } else {
                    backUpAnimation.resetAnimation(bitMoveY,
                            -loadingBitmap.getHeight());
                }
                startAnimation(backUpAnimation);
                break;
            default:
                break;

        }

        // The event still reaches ListView, so the rows scroll during the pull as well.
        return super.onTouchEvent(ev);
    }

    /**
     * Serves only as a frame clock: the Transformation stays identity, so the list itself never
     * moves, and each frame shifts bitMoveY linearly toward the target.
     */
    class BackUpAnimation extends Animation {
        int moHeight;
        int cY = 0;
        float degressFormer = 0;

        public void resetAnimation(int y1, int y2) {
            reset();
            // Callers pass the current bitMoveY as y1, so at interpolatedTime 1 bitMoveY = cY -
            // (y1 - y2) = y2 exactly. Example: 80 to refreshY 23 gives moHeight 57, and the last
            // frame sets 80 - 57 = 23, which the equality test in onAnimationEnd depends on.
            moHeight = y1 - y2;
            cY = bitMoveY;
            degressFormer = degrees;
            setDuration(200);
            setInterpolator(new DecelerateInterpolator());
            // Makes the list receive onAnimationEnd, where it decides whether a refresh starts.
            setAnimationListener(XListView.this);
            setFillAfter(true);
        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                                           Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            bitMoveY = (int) (cY - moHeight * interpolatedTime);
            // Example: with degressFormer 10 and bitMoveY 60, degrees becomes 50, so the icon
            // turns as it slides.
            degrees = Math.abs(degressFormer - bitMoveY) % 360;
            postInvalidate();
        }
    }

    /**
     * Repeats its 600 ms cycle forever and turns the icon 2 degrees per frame, so its speed
     * follows the frame rate rather than the duration; only closeRoutateAnimation or another
     * startAnimation stops it.
     */
    class LoadingRotateAnimation extends Animation {

        public void resetAnimation() {
            this.reset();
            setDuration(600);
            setRepeatCount(INFINITE);

        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                                           Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            degrees += 2;
            postInvalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Painted after super.draw, so the icon lies above the rows; the rotation about the bitmap
        // centre comes before the translation, so the icon spins in place, centred horizontally
        // with its top at bitMoveY.
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees, loadingBitmap.getWidth() / 2,
                loadingBitmap.getHeight() / 2);
        matrix.postTranslate(getWidth() / 2 - (loadingBitmap.getWidth() / 2),
                bitMoveY);
        canvas.drawBitmap(loadingBitmap, matrix, null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isIntercept) {
            return isIntercept;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setIntercept(boolean isIntercept) {
        this.isIntercept = isIntercept;
    }


    @Override
    public void computeScroll() {
        // Stays true while the footer scroll-back runs; each pass requests another frame and
        // notifies OnXScrollListener.
        if (mScroller.computeScrollOffset()) {
            postInvalidate();
            invokeOnScrolling();
        }
        super.computeScroll();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stores the caller's listener instead of registering it, because the list stays
        // ListView's own listener and forwards every callback.
        mScrollListener = l;
    }

    /**
     * Maintained by onScroll; onTouchEvent moves the icon only while this is true.
     */
    private boolean isTop = true;
// ***** 以下是 OnScrollListener 接口中的回调函数

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            view.getLastVisiblePosition();
            view.getCount();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // send to user's listener
        mTotalItemCount = totalItemCount;
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
        // The list counts as at the top only when the first row's top edge is exactly at 0, or
        // no row is laid out yet. An empty or missing adapter also counts as top, so a pull
        // refresh still works with no rows.
        if (firstVisibleItem == 0 && getAdapter() != null && !getAdapter().isEmpty()) {
            View topView = getChildAt(firstVisibleItem);
            int top = topView == null ? 0 : topView.getTop();
            if (top == 0) {
                isTop = true;
            } else {
                isTop = false;
            }
        } else {
            if (getAdapter() == null || getAdapter().isEmpty()) {
                isTop = true;
            } else {
                // totalItemCount includes the three footer rows: for example, 20 rows plus 3
                // footers is 23, and firstVisibleItem 15 with 8 visible reaches it. This branch
                // runs only when the first visible item is not 0.
                if (firstVisibleItem+visibleItemCount == totalItemCount) {// 已经到底部了
                    if (enableLoadMore && !mPullLoading) {
                        // 开始加载更多
                        startLoadMore();
                        resetFooterHeight();
                    }
                }
                isTop = false;
            }
        }

        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    /**
     * you can listen ListView.OnScrollListener or this one. it will invoke
     * onXScrolling while the list scrolls back.
     */
    public interface OnXScrollListener extends OnScrollListener {
        /**
         * Called from computeScroll on every frame while the footer scroll-back runs, and from
         * startLoading.
         */
        public void onXScrolling(View view);
    }

    /**
     * implements this interface to get refresh/load more event.
     */
    public interface XListViewListener {
        /**
         * Called from startLoading, and from onAnimationEnd when a slide ends at refreshY while no
         * refresh is running.
         */
        public void onRefresh(XListView listView);

        /**
         * Called from startLoadMore once onScroll reaches the last row with load-more enabled and
         * no load pending.
         */
        public void onLoadMore(XListView listView);
    }

    Bitmap loadingBitmap = null;

    /**
     * Rotation that draw applies; touch moves and both animations all write it.
     */
    private float degrees = 0;

    /**
     * Top of the icon in pixels: minus the bitmap height hides it, and refreshY is where it rests
     * during a refresh.
     */
    int bitMoveY = 0;
    int refreshY = 23;
    /**
     * Holds dp until initWithContext converts it to pixels.
     */
    int pullMaxHeight = 120;

    Canvas canvasLoading = null;
    BackUpAnimation backUpAnimation;
    LoadingRotateAnimation lRAnimatio = null;

    private void startLoadingAnimation() {
        // Places the icon at refreshY at once, without sliding, before the spinner starts.
        bitMoveY = refreshY;
        if (lRAnimatio == null) {
            lRAnimatio = new LoadingRotateAnimation();
        }
        lRAnimatio.resetAnimation();
        startAnimation(lRAnimatio);
    }

    /**
     * 当组件停止移动时的监听
     *
     * @param animation
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // Only BackUpAnimation has this listener, so only a slide ending exactly at refreshY with
        // no refresh running calls onRefresh; the flag is set first.
        if (mListViewListener != null && !mPullRefreshing && refreshY == bitMoveY) {
            mPullRefreshing = true;
            mListViewListener.onRefresh(this);
        }
        // Any slide that ends at refreshY restarts the spinner, a release during a running refresh
        // included.
        if (refreshY == bitMoveY) {
            startLoadingAnimation();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    private Context mContext;

}
