/*
 * Shows one full-screen PopupWindow at a time over an activity, with four entry styles: bottom,
 * right, centre and top. Each show method dismisses the current popup, builds a new one around the
 * caller's content and anchors it on the activity's decor view. The bottom, right and top variants
 * make the view with id closeBtn dismiss the popup. The bottom, right and centre variants report
 * every dismissal to the shared CancelListener. A Context that is not an Activity makes the cast
 * throw, and that exception, like any other here, is only printed.
 */
package com.garnoza.ydzikao.widget;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.garnoza.ydzikao.R;

public class PopupwindowUtil {

    public interface ClickListener {
        public void onClick(String res);
    }


    public interface CancelListener {
        public void onCancel();
    }


    /**
     * The most recent popup; the reference is kept after dismissal, and dismissing a PopupWindow
     * that is not showing has no effect.
     */
    PopupWindow mPopupWindow = null;
    /**
     * Kept across popups, so one registration applies to every later popup that installs a dismiss
     * listener.
     */
    CancelListener cl = null;
    int itemIndex = 0;

    public void setOnCancel(CancelListener l) {
        cl = l;
    }


    public void cancel() {
        // Exceptions are printed rather than thrown, so this can be called at any time, even
        // before any popup exists.
        try {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showPopupWindowAnimationFronBottom(final Context con, View content, int closeBtn, int conidx) {
        try {
            // Dismissing the old popup fires its dismiss listener, so the CancelListener runs
            // before the new popup appears.
            cancel();

            mPopupWindow = new PopupWindow(content);
            mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // Focusable with INPUT_METHOD_NEEDED lets text fields in the content bring up the soft
            // keyboard; ADJUST_RESIZE makes the keyboard resize the window.
            mPopupWindow.setFocusable(true);
            mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The activity's window is the anchor; only its window token is used for placement.
            mPopupWindow.showAtLocation(((Activity) con).getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // Only the conidx child slides in; the rest of the content appears at once.
            content.findViewById(conidx).startAnimation(AnimationUtils.loadAnimation(con, R.anim.slid_in_bottom));
            content.findViewById(closeBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
            mPopupWindow.setOutsideTouchable(true);
            // The listener fires on any dismissal: the close button, cancel(), or the next show
            // call.
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (cl != null) {
                        cl.onCancel();
                    }
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same setup as the bottom variant, but no entry animation is started and conidx is not used.
     */
    public void showPopupWindowAnimationFromRight(final Context con, View content, int closeBtn, int conidx) {
        try {
            cancel();


            mPopupWindow = new PopupWindow(content);
            mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mPopupWindow.showAtLocation(((Activity) con).getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            content.findViewById(closeBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (cl != null) {
                        cl.onCancel();
                    }
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showPopupWindowAnimationFromCenter(final Context con, View content, int closeBtn, int conidx) {
        try {
            cancel();
            mPopupWindow = new PopupWindow(content);
            mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            // An ARGB colour, mostly opaque black, so the activity behind shows through dimmed.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
            mPopupWindow.showAtLocation(((Activity) con).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // Here closeBtn only fades in and gets no click listener, so this popup closes through
            // the touch handler below or cancel().
            content.findViewById(closeBtn).startAnimation(AnimationUtils.loadAnimation(con, android.R.anim.fade_in));
            content.findViewById(conidx).startAnimation(AnimationUtils.loadAnimation(con, android.R.anim.fade_in));
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (cl != null) {
                        cl.onCancel();
                    }
                }

            });
            // Lifting a finger above the top or below the bottom of the conidx child cancels.
            // Example: a child spanning y 400 to 900 closes on release at 300 or 950 and stays at
            // 600. getTop and getBottom are relative to the child's parent, so they match content
            // coordinates when the child sits directly in content. Returning true consumes every
            // event.
            content.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int top = content.findViewById(conidx).getTop();
                    int bottom = content.findViewById(conidx).getBottom();
                    int y = (int) event.getY();
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (y < top || y > bottom) {
                            cancel();
                        }
                    }
                    return true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * transY is the final Y position of the conidx child, in pixels.
     */
    public void showPopupWindowAnimationFromTop(final Context con, int transY, View content, int closeBtn, int conidx) {
        try {
            cancel();

            mPopupWindow = new PopupWindow(content);
            mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mPopupWindow.showAtLocation(((Activity) con).getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL, 0, 0);
            content.findViewById(closeBtn).startAnimation(AnimationUtils.loadAnimation(con, android.R.anim.fade_in));
            View slidTop = content.findViewById(conidx);
            // Animates the child's Y from its own height above the top edge to transY over 300 ms.
            // Example: height 200, transY 100 runs from -200 to 100. If the child has not been
            // laid out yet, getHeight() returns 0 and the slide starts at 0.
            ObjectAnimator anim = ObjectAnimator.ofFloat(content.findViewById(conidx), "Y", -slidTop.getHeight(), transY);
            anim.setDuration(300);
            anim.start();
            content.findViewById(closeBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
            // No dismiss listener is set here, so the CancelListener is not called when this popup
            // closes.
            mPopupWindow.setOutsideTouchable(true);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
