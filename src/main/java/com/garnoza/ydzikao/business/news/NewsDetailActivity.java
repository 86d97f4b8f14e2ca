/*
 * Shows one news article. The id comes from the intent extra "id" and defaults to 0. The article's
 * content is fetched on a background thread, and its HTML body is rendered into a single text
 * view.
 */
package com.garnoza.ydzikao.business.news;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.model.home.NewsConResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.RequestAction;

import java.io.Serializable;

public class NewsDetailActivity extends BaseActivity {

    TextView tvCon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        setTitle("资讯");

        tvCon = findViewById(R.id.tvCon);

        // Stored in the field and also passed as a parameter, so the background task uses the
        // value captured at call time.
        id = getIntent().getIntExtra("id", 0);
        requestData(id);
    }

    int id;

    public void requestData(final int id) {

        showLoading("加载中...");

        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String tag) {
                return RequestAction.getInstance().getNewsContent(id);
            }

            @Override
            public void onPostExecute(Serializable param, String tag) {
                NewsConResult result = (NewsConResult) param;
                // With a non-zero code or no data, the text view stays empty and nothing is shown
                // to the user.
                if (result.getCode() == 0&&result.getData()!=null) {
                    tvCon.setText(Html.fromHtml(result.getData().getContent()));
                }
                // Runs after the check, so the loading indicator clears on both success and
                // failure.
                dismissLoading();
            }
        });
    }
}
