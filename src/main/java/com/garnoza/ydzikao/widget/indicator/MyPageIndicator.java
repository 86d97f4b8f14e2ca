package com.garnoza.ydzikao.widget.indicator;

/**
 * Holds the page-change callback that MainActivity implements.
 */
public class MyPageIndicator {

    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }
}
