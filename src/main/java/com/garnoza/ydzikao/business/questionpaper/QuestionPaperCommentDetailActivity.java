/*
 * Shows one comment with its replies and lets the user post a new reply. invoke passes the comment
 * as a serializable extra, and it fills a header above an XListView. requestCommentReplyList loads
 * reply pages in the background into the list that MAdapter draws. It uses page to track the last
 * merged page and firstId to track the first reply of the last refresh. Tapping tvReply opens a
 * dialog whose button calls commitReply, which appends the returned reply to the same list.
 */
package com.garnoza.ydzikao.business.questionpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garnoza.ydzikao.BaseActivity;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.model.home.Comment;
import com.garnoza.ydzikao.model.home.CommentReply;
import com.garnoza.ydzikao.model.home.CommentReplyResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.widget.DialogUtil;
import com.garnoza.ydzikao.widget.ToastUtil;
import com.garnoza.ydzikao.widget.xlist.XListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description 评论详情
 */
public class QuestionPaperCommentDetailActivity extends BaseActivity {

    public static void invoke(Activity activity, Comment comment) {
        Intent it = new Intent(activity, QuestionPaperCommentDetailActivity.class);
        it.putExtra("data", comment);
        activity.startActivityForResult(it, 0);
    }

    XListView listView;

    TextView tvReply;
    /**
     * Shared by the header avatar and every reply avatar; def_head shows while an image loads.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .showImageOnLoading(R.mipmap.def_head)
            .build();
    List<CommentReply> list = new ArrayList<>();
    Comment comment;
    MAdapter mAdapter;
    /**
     * Index of the last page merged with data; a refresh sets it back to 0 once replies arrive.
     */
    int page;
    /**
     * Id of the first reply from the last page-0 load, sent with every page request. It is 0 while
     * a refresh is in flight.
     */
    private int firstId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_paper_comment_detail);
        setTitle("评论详情");
        comment = (Comment) getIntent().getSerializableExtra("data");
        listView = findViewById(R.id.xListView);
        tvReply = findViewById(R.id.tvReply);

        mAdapter = new MAdapter();

        View view = View.inflate(this, R.layout.comment_detail_head, null);
        ImageView ivHead = view.findViewById(R.id.ivHead);
        TextView tvName = view.findViewById(R.id.tvName);
        TextView tvTime = view.findViewById(R.id.tvTime);
        TextView tvCon = view.findViewById(R.id.tvCon);
        TextView tvRp = view.findViewById(R.id.tvRp);

        ImageLoader.getInstance().displayImage(URL.getUrl(comment.getrUserHead(), URL.FOLDER_USER), ivHead, options);
        tvName.setText(comment.getrUserNickName());
        // The time is shown without its last two characters, so a 10-character value shows as 8. A
        // null time leaves the view as laid out.
        if (comment.getTime() != null) {
            tvTime.setText(comment.getTime().substring(0, comment.getTime().length() - 2));
        }
        tvCon.setText(comment.getContent());

        listView.addHeaderView(view);
        listView.setAdapter(mAdapter);
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh(XListView xListView) {
                requestCommentReplyList(0);
            }

            @Override
            public void onLoadMore(XListView xListView) {
                // page moves on only when the next page brings replies, so a failed or empty
                // load-more asks for the same page again.
                requestCommentReplyList(page + 1);
            }
        });
        // Load-more is enabled and page 0 is requested directly here; later refreshes and
        // load-mores come through the listener above.
        listView.setEnableLoadMore(true);
        listView.startLoading();
        requestCommentReplyList(0);

        tvReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentEdit();
            }
        });

    }

    private void showCommentEdit() {
        View view = View.inflate(this, R.layout.view_edit_comment, null);
        // The dialog is shown before its views are wired. The button sends the typed text as a
        // reply to this comment, and a tap on the dialog's root view cancels it.
        DialogUtil.instance().showDialog(this, view);
        final EditText et = view.findViewById(R.id.et);
        et.setHint("回复：");
        view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commitReply(comment.getId(), et.getText().toString());
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.instance().cancel();
            }
        });
    }

    /**
     * Posts con as a reply to comment cId. On code 0 the returned reply is appended to the end of
     * the list without a reload and without touching page or firstId; otherwise the server message
     * is shown as a toast. The dialog is cancelled in both cases.
     */
    public void commitReply(final int cId, final String con) {
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String m) {
                // Uses the signed-in user's id from BaseApplication.getCurrentUser, turned into a
                // string.
                return RequestAction.getInstance().commitCommentS("" + BaseApplication.getCurrentUser().getId(), "" + cId, con);
            }

            @Override
            public void onPostExecute(Serializable res, String m) {
                CommentReply.Result r = (CommentReply.Result) res;
                if (r.getCode() == 0) {
                    ToastUtil.show("评论成功");
                    list.add(r.data);
                    mAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.show(r.getMsg());
                }

                DialogUtil.instance().cancel();
            }
        });
    }

    public void requestCommentReplyList(final int pageNum) {
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String m) {
                // A refresh resets firstId before the request, so page 0 is always asked for with
                // firstId 0. This write runs on the background thread.
                if (pageNum == 0) {
                    firstId = 0;
                }
                return RequestAction.getInstance().getCommentReplyList("" + comment.getId(), pageNum, firstId);
            }

            @Override
            public void onPostExecute(Serializable res, String m) {
                CommentReplyResult r = (CommentReplyResult) res;
                if (r.getCode() == 0) {
                    // Page 0 clears the list even when it comes back empty, but only on a
                    // successful code; a failed response keeps the old replies.
                    if (pageNum == 0) {
                        list.clear();
                    }
                    if (r.getData() != null && r.getData().size() > 0) {
                        list.addAll(r.getData());
                        if (pageNum == 0) {
                            // firstId takes the id of the first reply in page 0, and later pages
                            // send it with their page number. For example, if a refresh returns
                            // reply 57 first, load-more then asks for page 1 with firstId 57.
                            firstId = list.get(0).getId();
                        }
                        // An empty page leaves page unchanged.
                        page = pageNum;
                    }
                }
                // Both indicators are stopped and the adapter is redrawn whatever the outcome.
                listView.stopLoading();
                listView.stopLoadMore();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Draws replies straight from the activity's list. getItem returns null and every id is 0, so
     * callers must read the list by position.
     */
    public class MAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentReply reply = list.get(position);
            Holder holder;
            if (convertView == null) {
                convertView = View.inflate(QuestionPaperCommentDetailActivity.this, R.layout.item_comment_s_d, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.tvName.setText(reply.getrUserNickName());
            if (reply.getTime() != null) {
                // Same two-character trim as the header time. A null time clears the text so a
                // recycled row does not keep an older reply's time.
                holder.tvTime.setText(reply.getTime().substring(0, reply.getTime().length() - 2));
            } else {
                holder.tvTime.setText("");
            }
            holder.tvCon.setText(reply.getContent());
            // Reply avatars go through URL.getUrl with the user folder, as the header avatar does.
            ImageLoader.getInstance().displayImage(URL.getUrl(reply.getrUserHead(), URL.FOLDER_USER), holder.ivHead, options);
            return convertView;
        }
    }

    /**
     * Caches one reply row's views in the row's tag so recycled rows skip findViewById.
     */
    public class Holder {
        ImageView ivHead;
        TextView tvName, tvTime, tvCon;

        Holder(View v) {
            ivHead = v.findViewById(R.id.ivHead);
            tvName = v.findViewById(R.id.tvName);
            tvTime = v.findViewById(R.id.tvTime);
            tvCon = v.findViewById(R.id.tvCon);
        }
    }

}
