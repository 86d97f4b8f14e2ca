/*
 * An AppCompatEditText that keeps a clear icon in its right compound-drawable slot and empties the
 * text when a finger is lifted over that icon. Construction installs the icon, and touch handling
 * reads the same slot back to decide whether a tap hit it.
 */
package com.garnoza.ydzikao.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garnoza.ydzikao.R;

public class ClearEditText extends AppCompatEditText implements View.OnFocusChangeListener {
    private Drawable mClearDrawable;
    private boolean hasFoucs;

    public void setIsuserContext(boolean isuserContext) {
        this.isuserContext = isuserContext;
    }

    private boolean isuserContext = false;

    public void setContext(Context context) {
        this.context = context;
    }

    private Context context;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
//获取EditText的DrawableRight,假如没有设置我们就使用默认的图片
        mClearDrawable = getCompoundDrawables()[2];
        // Index 2 of the left, top, right, bottom array is the right slot, so a drawableRight set
        // in XML is kept and the bundled icon is used only when there is none.
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(R.mipmap.clear_icon);


        }
        // setCompoundDrawables draws each drawable with its own bounds instead of measuring it, so
        // the bounds are set to the intrinsic size first.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
//默认显示清除图标
        setClearIconVisible(true);
//设置焦点改变的监听
        setOnFocusChangeListener(this);

    }

    /**
     * 因为我们不能直接给EditText设置点击事件，所以我们用记住我们按下的位置来模拟点击事件
     * 当我们按下的位置 在  EditText的宽度 - 图标到控件右边的间距 - 图标的宽度
     · 和
     · EditText的宽度-图标到控件右边的距离
     · 之间我们就算点击了图标。竖直方向就没有考虑
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {

                // getTotalPaddingRight includes the icon and its padding, so the hit band runs
                // from the icon's left edge to the plain right padding. Example: width 600,
                // paddingRight 20, total right padding 68 gives a band of x 532 to 580.
                boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight()) && (event.getX() < ((getWidth() - getPaddingRight())));

                if (touchable) {
                    this.setText("");
                }
            }
        }

        // The event is always passed on, so cursor placement and focus still happen after a clear.
        return super.onTouchEvent(event);
    }

    /**
     * 记录ClearEditText当前是否有焦点
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        this.hasFoucs = hasFocus;

    }

    /**
     * 调用setCompoundDrawables把清除图标绘制到EditText右侧，参数不影响结果
     */
    protected void setClearIconVisible(boolean visible) {
        Drawable rightDrawable = mClearDrawable;
        // Slots 0, 1 and 3 are read back so the left, top and bottom drawables stay; only the
        // right slot is replaced.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], rightDrawable, getCompoundDrawables()[3]);
    }
}
