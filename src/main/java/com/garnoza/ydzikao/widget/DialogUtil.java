/*
 * A process-wide singleton that tracks one full-screen Dialog at a time. Each showDialog cancels
 * the tracked dialog, wraps the caller's view in an inflated RelativeLayout root and stores the
 * new Dialog in the shared field. The confirm helpers build a two-button alert on top of
 * showDialog, tag the pressed button with its label, call the caller's listener, then close only
 * the dialog they opened.
 */
package com.garnoza.ydzikao.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnoza.ydzikao.R;

public class DialogUtil{

    private Dialog dialog;
    private static DialogUtil sInstance;

    public static DialogUtil instance() {
        // Created on the first call and reused after that, so every caller shares the one dialog
        // field.
        if (sInstance == null) {
            sInstance = new DialogUtil();
        }
        return sInstance;
    }

    public void showDialog(Context context, View child, final boolean isCancelable) {
        // Exceptions from cancelling the old dialog are swallowed, so a new dialog is still shown.
        if (dialog != null) {
            try {
                dialog.cancel();
            } catch (Exception e) {
            }
            dialog = null;
        }
        dialog = new Dialog(context, R.style.Dialog_Fullscreen);
        dialog.setCancelable(isCancelable);
        RelativeLayout rootLayout = (RelativeLayout) View.inflate(context, R.layout.dialog_root, null);

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This reads the dialog field when the tap happens, so it cancels whichever dialog
                // is tracked at that moment.
                if (isCancelable) {
                    dialog.cancel();
                }
            }
        });
        rootLayout.addView(child);

        dialog.setContentView(rootLayout);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation);
        dialog.show();
    }

    public void showDialog(Context context, View v) {
        showDialog(context, v, true);
    }

    public void cancel() {
        if (dialog != null) {
            try {
                dialog.cancel();
            } catch (Exception e) {
            }
            dialog = null;
        }
    }

    /**
     * If the button's dialog is still the tracked one, the field is cleared too; if another dialog
     * has replaced it, only the old one closes and the new one stays.
     */
    private void cancel(Dialog shown) {
        if (dialog == shown) {
            cancel();
        } else {
            shown.cancel();
        }
    }

    /**
     * onClick收到的View的tag为被点击按钮的文字
     */
    public void showDialogConfirm(final Activity activity, String title, String msg, final String left, final String right, final View.OnClickListener onClick) {
        showDialogConfirmS(activity, title, new SpannableString(msg), left, right, onClick);
    }

    public void showDialogConfirmS(final Activity activity, String title, Spannable msg, final String left, final String right, final View.OnClickListener onClick) {
        View child = View.inflate(activity, R.layout.view_alert_confirm, null);
        // Passing false means neither the back key nor a backdrop tap closes the alert; only its
        // two buttons do.
        showDialog(activity, child, false);
        // Captured right after showDialog, because the field may point at another dialog by the
        // time a button is pressed.
        final Dialog shown = dialog;
        TextView tvTitle = child.findViewById(R.id.tvTitle);
        TextView tvContent = child.findViewById(R.id.tvContent);
        TextView btnLeft = child.findViewById(R.id.tvLeft);
        TextView btnRight = child.findViewById(R.id.tvRight);

        // A null or empty title leaves the layout's own title text.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }

        // LinkMovementMethod lets ClickableSpans inside the Spannable message react to taps.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setText(msg);
        btnLeft.setText(left);
        btnRight.setText(right);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(left);
                onClick.onClick(v);
                // The callback runs before the dialog is cancelled, so it may still read the
                // dialog's views. A dialog that the callback opened stays.
                cancel(shown);
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v.setTag(right);
                onClick.onClick(v);
                cancel(shown);
            }
        });
    }

}
