/*
 * Loads one question paper's text by the "id" argument, shows it as HTML in a scrollable TextView,
 * and drives the bottom bar's collect and comment controls. requestData chooses the logged-in or
 * anonymous request by whether the user has a session id. Its result is kept in conResult, which
 * the click handlers and updateCollect later read and change. The listeners are attached only
 * after a successful load, so the bottom bar does nothing until content has arrived.
 */
package com.garnoza.ydzikao.business.questionpaper;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garnoza.ydzikao.BaseFragment;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.model.Result;
import com.garnoza.ydzikao.model.home.QuestionPaperConResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;

public class QuestionPaperConFragment_Text extends BaseFragment {
    ScrollView scrollView;
    TextView textView;
    QuestionPaperConBottomLayout qpB;
    QuestionPaperConResult conResult;
    String id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exam_text_con, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getBaseActivity().setTitle("考题内容");
        scrollView = view.findViewById(R.id.scrollView);
        qpB = view.findViewById(R.id.qpB);
        textView = view.findViewById(R.id.tvCon);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The fragment must be created with an arguments Bundle holding "id", since getArguments()
        // is read here without a check.
        id = getArguments().getString("id");
        requestData(id);
    }

    /**
     * Called only from requestData after code 0 with non-null data, so the handlers can rely on
     * conResult.getData() being set.
     */
    private void initClick() {
        qpB.ivCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request sends the negation of the current state, so a collected paper (true)
                // is sent false. Nothing is sent unless LoginBegin.isLoginDialog returns true.
                if (LoginBegin.isLoginDialog(getActivity())) {
                    updateCollect(conResult.getData().getId(), !conResult.getData().isCollect());
                }
            }
        });
        // Casts the host, so this fragment must live inside QuestionPaperConActivity, where page 1
        // is the comment page.
        qpB.tvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QuestionPaperConActivity) getActivity()).setPage(1);
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the ScrollView still scrolls
                // while the bottom layout also sees every touch.
                qpB.onTouch(v,event);
                return false;
            }
        });
    }

    public void requestData(final String id) {
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String where) {
                if (BaseApplication.getCurrentUser().getSessionId() != null) {
                    return RequestAction.getInstance().getQuestionPaperConTextByLoginUser(id);
                } else {
                    return RequestAction.getInstance().getQuestionPaperConText(id);
                }
            }

            @Override
            public void onPostExecute(Serializable o, String where) {
                conResult = (QuestionPaperConResult) o;
                // Any code other than 0, or missing data, leaves the view empty and shows no
                // message.
                if (conResult.getCode() == 0) {
                    if (conResult.getData() != null) {
                        textView.setText(Html.fromHtml(conResult.getData().getContent()));
                        qpB.ivCollect.setSelected(conResult.getData().isCollect());
                        initClick();
                    }
                }

            }
        });

    }

    public void updateCollect(final int id, final boolean isCollcet) {
        // The loading indicator is dismissed in onPostExecute on both success and failure.
        getBaseActivity().showLoading("加载中...");
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String where) {
                return RequestAction.getInstance().updateCollect(id, isCollcet);
            }

            @Override
            public void onPostExecute(Serializable o, String where) {
                Result result = (Result) o;
                if (result.getCode() == 0) {
                    // Local state changes only on success, so the next tap negates the state the
                    // server accepted.
                    conResult.getData().setCollect(isCollcet);
                    qpB.ivCollect.setSelected(isCollcet);
                } else {
                    ToastUtil.show(result.getMsg());
                }
                getBaseActivity().dismissLoading();
            }
        });

    }
}
