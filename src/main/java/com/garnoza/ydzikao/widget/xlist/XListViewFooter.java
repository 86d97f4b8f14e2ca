/*
 * Footer row for load-more: it inflates the xlistview_footer layout into itself and keeps two
 * views from it. hide and show toggle the content view, and the progress bar is visible only in
 * the loading state. XListView drives it through setShowState, hide, show and getBottomMargin, all
 * of which rely on initView having found both views.
 */
package com.garnoza.ydzikao.widget.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garnoza.ydzikao.R;

public class XListViewFooter extends RelativeLayout {
    /**
     * State codes for setShowState: NORMAL and READY look alike, and only LOADING shows the
     * progress bar.
     */
    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_LOADING = 2;

    private Context mContext;

    private View mContentView;
    private View mProgressBar;


    public XListViewFooter(Context context) {
        super(context);
        initView(context);
    }

    public XListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setShowState(int state) {
        // Hidden first, so any state but STATE_LOADING, unknown codes included, leaves the bar
        // invisible.
        mProgressBar.setVisibility(View.INVISIBLE);
        switch (state) {
            case STATE_NORMAL:
                break;
            case STATE_READY:
                break;
            case STATE_LOADING:
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
    public void hide() {
        // GONE rather than INVISIBLE, so the content takes no space while the footer row stays in
        // the list.
        mContentView.setVisibility(View.GONE);
    }
    /**
     * 获取内容视图的底部位置
     *
     * @return
     */
    public int getBottomMargin() {
        // Bottom edge of the content view within its parent, in pixels, as of the last layout
        // pass.
        return mContentView.getBottom();
    }
    public void show() {
        mContentView.setVisibility(View.VISIBLE);
    }

    private void initView(Context context) {
        try {
            mContext = context;

            LinearLayout moreView = (LinearLayout) LayoutInflater.from(mContext)
                    .inflate(R.layout.xlistview_footer, null);
            // The inflated layout fills the footer's width and wraps its own height.
            addView(moreView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            mContentView = moreView.findViewById(R.id.xlistview_footer_content);
            mProgressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
        } catch (Exception e) {
        }

    }

}
