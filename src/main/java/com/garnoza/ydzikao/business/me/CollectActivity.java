/*
 * Shows the user's collected question papers in a paged XListView that supports pull-to-refresh
 * and load-more. Both gestures call requestData: refresh asks for page 0 and replaces the list,
 * and load-more asks for the page after the last one that loaded. The page field and the shared
 * list only change once a response comes back with code 0 and non-null data.
 */
package com.garnoza.ydzikao.business.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.business.questionpaper.QuestionPaperAdapter;
import com.garnoza.ydzikao.model.home.QuestionPaper;
import com.garnoza.ydzikao.model.home.QuestionPaperList;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.widget.ToastUtil;
import com.garnoza.ydzikao.widget.xlist.XListView;

import java.io.Serializable;
import java.util.ArrayList;

public class CollectActivity extends BaseActivity implements XListView.XListViewListener
{
    XListView lv = null;
    QuestionPaperAdapter eaAdapter = null;
    ArrayList<QuestionPaper> listQuestionPaper = new ArrayList<>();
    /**
     * Index of the last page that loaded data, starting at 0.
     */
    int page = 0;

    /**
     * The screen opens only after the login check passes, and it is started for a result with
     * request code 0.
     */
    public static void invoke(Activity activity)
    {
        if (LoginBegin.isLoginDialog(activity))
        {
            activity.startActivityForResult(new Intent(activity, CollectActivity.class), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect);
        setTitle("我的收藏");
        lv = findViewById(R.id.lv);
        eaAdapter = new QuestionPaperAdapter(this, listQuestionPaper);
        lv.setXListViewListener(this);
        lv.setAdapter(eaAdapter);
        lv.setEnableLoadMore(true);
        lv.startLoading();
    }

    @Override
    public void onRefresh(XListView listView)
    {
        requestData(0);
    }

    @Override
    public void onLoadMore(XListView listView)
    {
        // page moves forward only after a successful load, so a failed attempt retries the same
        // page. For example, with page 2 loaded this asks for 3, and if that fails the next try
        // asks for 3 again.
        requestData(page + 1);
    }

    private void requestData(final int pageN)
    {
        putAsyncTask(new BaseAsyncTask.Listenner()
        {
            @Override
            public void onPostExecute(Serializable result, String mark)
            {
                QuestionPaperList rs = (QuestionPaperList) result;
                if (rs.getCode() == 0)
                {
                    // A code of 0 with null data leaves both the list and the page index
                    // untouched.
                    if (rs.getData() != null)
                    {
                        // Clearing only for page 0 lets a refresh replace the list while load-more
                        // appends to it.
                        if (pageN == 0)
                            listQuestionPaper.clear();
                        listQuestionPaper.addAll(rs.getData());
                        eaAdapter.notifyDataSetChanged();
                        page = pageN;
                    }
                } else ToastUtil.show(rs.getMsg());
                // Both indicators are stopped on every outcome, because either gesture could have
                // started this request.
                lv.stopLoading();
                lv.stopLoadMore();
            }

            @Override
            public Serializable doInBackground(String mark)
            {
                return RequestAction.getInstance().getExamCollect(pageN);
            }
        });
    }
}
