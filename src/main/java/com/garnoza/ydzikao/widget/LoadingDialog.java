/*
 * A DialogFragment used through one static instance to show a progress spinner with a message.
 * Each show dismisses the fragment and then adds the shared instance again under the tag
 * "loading". The message and the back-key flag are stored in fields and applied in onCreateView.
 * The ft field serves as a showing marker: the show methods set it, and every dismiss path and
 * onCancel clear it.
 */
package com.garnoza.ydzikao.widget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.garnoza.ydzikao.R;

public class LoadingDialog extends DialogFragment {

    /**
     * Whether the back key may cancel the spinner; the two-argument show resets it to true.
     */
    private boolean isBack = true;

    public interface LoadingCancel {
        void onOnCancel();
    }

    private static LoadingDialog loading = null;

    public static LoadingDialog getInstance() {
        if (loading == null) {
            loading = new LoadingDialog();
        }
        return loading;
    }

    private String text;
    private FragmentTransaction ft;

    @Override
    public void show(FragmentManager manager, String msg) {
        // Unlike the three-argument overload, this one does not check ft, so it always dismisses
        // and re-adds.
        isBack = true;
        try {
            ft = null;
            if (loading != null)
                dismissAllowingStateLoss();
        } catch (Exception e) {

        }
        // The msg argument is used as the message text, and the fragment tag is always
        // "loading".
        text = msg;
        ft = manager.beginTransaction();
        ft.add(loading, "loading").commitAllowingStateLoss();
    }

    public void show(FragmentManager manager) {
        show(manager, "拼命加载中...");
    }

    public void show(FragmentManager manager, String msg, boolean isBack) {
        // ft stays non-null between a show and the next dismiss or cancel, so this overload
        // ignores calls while one is already showing.
        if (ft != null)    /*不为null的话，就阻止*/
        {
            return;
        }
        try {
            ft = null;
            if (loading != null)
                dismissAllowingStateLoss();
        } catch (Exception e) {
        }
        // Set on the shared instance, because that is the fragment added below.
        loading.isBack = isBack;
        text = msg;
        ft = manager.beginTransaction();
        ft.add(loading, "loading").commitAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Closed by the back key, which passes by dismissAllowingStateLoss.
        ft = null;
        super.onCancel(dialog);
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        try {
            ft = null;
            super.dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_PROGRESS);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 背景透明
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        getDialog().setCanceledOnTouchOutside(false);

        // Both the Dialog and the fragment get the flag, so back-key cancelling follows isBack,
        // while a touch outside never cancels.
        getDialog().setCancelable(isBack);
        setCancelable(isBack);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.progress_circle, viewGroup, false);
        // A null message keeps the layout's default text.
        if (text != null) {
            ((TextView) v.findViewById(R.id.tvLodingMsg)).setText(text);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
