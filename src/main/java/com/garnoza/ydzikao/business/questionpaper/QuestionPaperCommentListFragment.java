/*
 * Shows a question paper's comment thread in a paged list, and puts the paid answer content above
 * the comments once the user may see it. The adapter's rows are the answer items in listCharge
 * followed by the comments in list, so each position is mapped to one of those two lists.
 * requestCommentList fills list page by page, and requestDataCharge fills listCharge. Posting a
 * comment or reply goes through showCommentEdit and then commitComment or commitReply, which
 * update the lists and refresh the adapter. The fragment must be created with "id" and "courseNo"
 * arguments and hosted by QuestionPaperConActivity.
 */
package com.garnoza.ydzikao.business.questionpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garnoza.ydzikao.BaseFragment;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.PreBuyActivity;
import com.garnoza.ydzikao.model.home.Comment;
import com.garnoza.ydzikao.model.home.CommentReply;
import com.garnoza.ydzikao.model.home.CommentResult;
import com.garnoza.ydzikao.model.home.QP_ConItem;
import com.garnoza.ydzikao.model.home.QuestionPaperConResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.widget.DialogUtil;
import com.garnoza.ydzikao.widget.ToastUtil;
import com.garnoza.ydzikao.widget.xlist.XListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionPaperCommentListFragment extends BaseFragment {

    /**
     * Holder for one item_comment row, which contains both an answer section and a comment
     * section. getView shows only one of them per row.
     */
    public class Holder {

        TextView tvAnserCon;
        ImageView ivIcon;

        TextView tvName;
        TextView tvCon;

        LinearLayout llReply;

        TextView tvLookAll;

        TextView tvTime;

        LinearLayout llComment;
        LinearLayout llAnswer;

        ImageView ivHead;

        List<HolderC> views = new ArrayList<>();

        /**
         * Three reply views are inflated once per row view, matching the three-reply limit in
         * getView, so binding a recycled row never inflates.
         */
        Holder(View view) {

            llAnswer = view.findViewById(R.id.llAnswer);
            llComment = view.findViewById(R.id.llComment);

            ivHead = view.findViewById(R.id.ivHead);
            tvName = view.findViewById(R.id.tvName);
            tvTime = view.findViewById(R.id.tvTime);
            tvCon = view.findViewById(R.id.tvCon);

            tvRp = view.findViewById(R.id.tvRp);
            tvLookAll = view.findViewById(R.id.tvLookAll);
            llReply = view.findViewById(R.id.llReply);

            for (int i = 0; i < 3; i++) {
                View view_s = View.inflate(getActivity(), R.layout.item_comment_s, null);
                HolderC holderC = new HolderC(view_s);
                views.add(holderC);
            }

            ivIcon = view.findViewById(R.id.ivIcon);
            tvAnserCon = view.findViewById(R.id.tvAnserCon);
        }

        TextView tvRp;
    }

    /**
     * One inline reply view. It keeps its root view so getView can add it to a row's llReply
     * container.
     */
    public static class HolderC {
        TextView tvName;
        TextView tvCon;
        View view;

        HolderC(View view) {
            this.view = view;
            tvName = view.findViewById(R.id.tvName);
            tvCon = view.findViewById(R.id.tvCon);
        }
    }

    public class MAdapter extends BaseAdapter {

        /**
         * Avatar options show the default head image while loading, on failure and for an empty
         * URI. optionsA, for answer images, sets no placeholder.
         */
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true)
                .cacheInMemory(true).showImageOnFail(R.mipmap.def_head)
                .showImageForEmptyUri(R.mipmap.def_head)
                .showImageOnLoading(R.mipmap.def_head).build();

        DisplayImageOptions optionsA = new DisplayImageOptions.Builder().cacheOnDisk(true)
                .cacheInMemory(true).build();

        @Override
        public int getCount() {
            // Answer items come first, then comments. For example, 2 answer items and 5 comments
            // give 7 rows: positions 0–1 are answers and 2–6 are comments.
            return listCharge.size() + list.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Holder holder = null;
            if (view == null) {
                view = View.inflate(getActivity(), R.layout.item_comment, null);
                holder = new Holder(view);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            // Both sections are hidden first, because a recycled row may still show the section of
            // the other row type.
            holder.llAnswer.setVisibility(View.GONE);
            holder.llComment.setVisibility(View.GONE);
            // A position at or past the answer count is a comment, so the answer count is
            // subtracted to index list. For example, with 2 answer items, position 4 reads
            // list.get(2).
            if (i >= listCharge.size()) {
                holder.llComment.setVisibility(View.VISIBLE);
                final Comment comment = list.get(i - listCharge.size());
                holder.tvName.setText(comment.getrUserNickName());
                // The stored time has its last two characters trimmed before display. A null time
                // shows none.
                if (comment.getTime() != null)
                    holder.tvTime.setText(comment.getTime().substring(0, comment.getTime().length() - 2));
                else
                    holder.tvTime.setText("");
                holder.tvCon.setText(comment.getContent());
                ImageLoader.getInstance().displayImage(URL.getUrl(comment.getrUserHead(), URL.FOLDER_USER), holder.ivHead,
                        options);
                // A recycled row may still hold the previous comment's replies and look-all state.
                // Clearing llReply also detaches the pooled reply views before they are added
                // again below.
                holder.tvLookAll.setVisibility(View.GONE);
                holder.llReply.removeAllViews();
                // show at most three replies inline, the rest via the detail page
                int n = 0;
                for (final CommentReply commentReply : comment.getCommentList()) {
                    if (n < 3) {
                        n++;
                        HolderC holderC = holder.views.get(n - 1);
                        holderC.tvName.setText(commentReply.getrUserNickName());
                        holderC.tvCon.setText(commentReply.getContent());
                        holder.llReply.addView(holderC.view);
                    } else {
                        holder.tvLookAll.setVisibility(View.VISIBLE);
                        holder.tvLookAll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                QuestionPaperCommentDetailActivity.invoke(getActivity(),comment);
                            }
                        });
                        break;
                    }
                }
                // The reply button opens the editor bound to this comment, so its submit goes to
                // commitReply rather than commitComment.
                holder.tvRp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCommentEdit(comment);
                    }
                });
            } else {
                holder.llAnswer.setVisibility(View.VISIBLE);
                final QP_ConItem item = listCharge.get(i);
                // Type 0 renders the content as HTML text, and type 1 loads it as an image path
                // from the paper folder. Any other type leaves both views hidden, so the answer
                // section shows nothing.
                holder.tvAnserCon.setVisibility(View.GONE);
                holder.ivIcon.setVisibility(View.GONE);
                if (item.getType() == 0) {
                    holder.tvAnserCon.setVisibility(View.VISIBLE);
                    holder.tvAnserCon.setText(Html.fromHtml(item.getCon()));
                } else if (item.getType() == 1) {
                    holder.ivIcon.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(URL.getUrl(item.getCon(), URL.FOLDER_QP), holder.ivIcon,
                            optionsA);
                    // Tapping the image opens the image browser with the same resolved URL.
                    holder.ivIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ImgBrowserActivity.invoke(getActivity(),URL.getUrl(item.getCon(), URL.FOLDER_QP));
                        }
                    });
                }
            }
            return view;
        }
    }

    /**
     * list holds the comments in display order, and listCharge the answer items parsed from the
     * paid content. The adapter reads both.
     */
    List<Comment> list = new ArrayList<>();
    MAdapter mAdapter;
    TextView tvComment;
    XListView xListView;
    String pId;
    /**
     * page is the last page number that returned data. firstId is the id of the first comment on
     * page 0 and is sent with every page request.
     */
    int page;

    int firstId;

    ArrayList<QP_ConItem> listCharge = new ArrayList<>();

    View viewHead;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_question_paper_comment, container, false);
    }

    String courseNo;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        xListView = view.findViewById(R.id.xListView);
        // The header starts hidden. showAnswer reveals it when the answer is locked, and it then
        // serves as the tap target to unlock the answer.
        viewHead = View.inflate(getContext(), R.layout.head_comment, null);
        xListView.addHeaderView(viewHead);
        viewHead.setVisibility(View.GONE);
        tvComment = view.findViewById(R.id.tvComment);
        mAdapter = new MAdapter();
        xListView.setAdapter(mAdapter);

        // pId is used by every request in this fragment. Both argument values must be supplied by
        // whoever creates the fragment.
        pId = getArguments().getString("id");
        courseNo = getArguments().getString("courseNo");

        tvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentEdit(null);
            }
        });


        // Pull-to-refresh reloads page 0, replacing the list. Load-more asks for page + 1, and
        // page only advances when that request returns data.
        xListView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh(XListView view) {
                requestCommentList(0);
            }

            @Override
            public void onLoadMore(XListView view) {
                requestCommentList(page + 1);
            }
        });
        xListView.startLoading();
        xListView.setEnableLoadMore(true);

        requestCommentList(0);
    }

    /**
     * A null comment starts a new top-level comment, and a non-null one starts a reply with a
     * reply hint. Tapping the dialog's root view dismisses it. The submit path closes the dialog
     * only after the server responds, on success or failure.
     */
    private void showCommentEdit(final Comment comment) {
        View dialogView = View.inflate(getActivity(), R.layout.view_edit_comment, null);
        DialogUtil.instance().showDialog(getActivity(), dialogView);
        final EditText et = dialogView.findViewById(R.id.et);
        if (comment != null)
            et.setHint("回复：");
        dialogView.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (comment != null)
                    commitReply(comment, et.getText().toString());
                else commitComment(et.getText().toString());
            }
        });
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.instance().cancel();
            }
        });
    }

    /**
     * If the user is logged in and has bought this course, the answer loads without alerts.
     * Otherwise the header is shown, and tapping it requests with alerts enabled, so the server's
     * code decides between the login prompt and the buy dialog.
     */
    public void showAnswer() {
        if (BaseApplication.isLogin() &&
                BaseApplication.getCurrentUser().getBuyCourseNos().contains(courseNo))
            requestDataCharge(pId, false);
        else {
            viewHead.setVisibility(View.VISIBLE);
            viewHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestDataCharge(pId, true);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After any child activity returns RESULT_OK, the answer is reloaded when the host's
        // answerType is 1. The cast requires the host to be QuestionPaperConActivity.
        if (resultCode == Activity.RESULT_OK)
            if (((QuestionPaperConActivity) getActivity()).answerType == 1)
                requestDataCharge(pId, false);
    }

    /**
     * Without a login, only the login alert is shown and no request is made.
     */
    public void requestDataCharge(final String titleId, final boolean isShowAlert) {
        if (!BaseApplication.isLogin()) {
            LoginBegin.showLoginAlert(getActivity());
            return;
        }
        putAsyncTask(new BaseAsyncTask.Listenner() {

            @Override
            public void onPostExecute(Serializable serializable, String module) {
                QuestionPaperConResult result = (QuestionPaperConResult) serializable;
                // Only in alert mode do codes 1000 and 1004 open the login alert or the buy dialog
                // and stop. In silent mode those codes fall through to the toast of the server
                // message below.
                if (isShowAlert) {
                    if (result.getCode() == 1000) {//未登录
                        LoginBegin.showLoginAlert(getActivity());
                        return;
                    } else if (result.getCode() == 1004) {//未购买
                        showBuyDialog();
                        return;
                    }
                }

                // On success, the course number is recorded as bought, so later showAnswer calls
                // load directly. The JSON content is then parsed into answer items. Only a
                // non-null parse replaces listCharge and hides the header; otherwise the old items
                // stay.
                if (result.getCode() == 0 && result.getData() != null) {
                    BaseApplication.getCurrentUser().getBuyCourseNos().add(result.getData().getCourseNo());
                    Gson gson = new Gson();
                    ArrayList<QP_ConItem> list = gson.fromJson(result.getData().getContentCharge(), new TypeToken<ArrayList<QP_ConItem>>() {
                    }.getType());
                    if (list != null) {
                        listCharge.clear();
                        listCharge.addAll(list);
                        viewHead.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                } else
                    ToastUtil.show(result.getMsg());
            }

            @Override
            public Serializable doInBackground(String module) {
                return RequestAction.getInstance().getQuestionPaperConTextCharge(titleId, courseNo);
            }
        });
    }

    /**
     * The buy dialog offers three choices, each of which stores an integer tag on the confirm
     * button. The first choice is preselected with a matching tag of 500, so confirming without a
     * change still passes a value. Confirm closes the dialog and opens PreBuyActivity with the
     * course number and that tag.
     */
    public void showBuyDialog() {
        View view = View.inflate(getContext(), R.layout.dialog_buy, null);
        DialogUtil.instance().showDialog(getContext(), view);

        final RadioButton tvC1 = view.findViewById(R.id.tvC1);
        final RadioButton tvC2 = view.findViewById(R.id.tvC2);
        final RadioButton tvC3 = view.findViewById(R.id.tvC3);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        // Both the title and description format strings take the course number.
        tvTitle.setText(String.format(getString(R.string.vip_dialog1), courseNo));
        TextView tvDes = view.findViewById(R.id.tvDes);
        tvDes.setText(String.format(getString(R.string.vip_dialog2), courseNo));

        RadioGroup rg = view.findViewById(R.id.rg);
        final TextView tvConfirm = view.findViewById(R.id.tvConfirm);

        tvC1.setChecked(true);
        tvConfirm.setTag(500);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == tvC1.getId())
                    tvConfirm.setTag(500);
                else if (i == tvC2.getId())
                    tvConfirm.setTag(1000);
                else if (i == tvC3.getId())
                    tvConfirm.setTag(2000);
            }
        });

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtil.instance().cancel();
                PreBuyActivity.invoke(getActivity(), courseNo, (Integer) tvConfirm.getTag());
            }
        });
    }

    /**
     * Sends the current user's id, the paper id and the text. On success the returned comment is
     * inserted at index 0, so it appears directly after any answer rows. The dialog is closed
     * whatever the result.
     */
    public void commitComment(final String con) {
        getBaseActivity().putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String s) {
                return RequestAction.getInstance().commentCommit(BaseApplication.getCurrentUser().getId() + "", pId, con);
            }

            @Override
            public void onPostExecute(Serializable serializable, String s) {
                Comment.Result result = (Comment.Result) serializable;
                if (result.getCode() == 0) {
                    ToastUtil.show("评论成功");
                    if (result.data != null)
                        list.add(0, result.data);
                    mAdapter.notifyDataSetChanged();
                } else
                    ToastUtil.show(result.getMsg());
                DialogUtil.instance().cancel();
            }
        });
    }

    /**
     * On success the returned reply is appended to the comment's reply list. If it lands beyond
     * the first three, the next bind shows look-all instead of the reply itself.
     */
    public void commitReply(final Comment comment, final String con) {
        getBaseActivity().putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String s) {
                return RequestAction.getInstance().commitCommentS(BaseApplication.getCurrentUser().getId() + "", comment.getId() + "", con);
            }

            @Override
            public void onPostExecute(Serializable serializable, String s) {
                CommentReply.Result result = (CommentReply.Result) serializable;
                if (result.getCode() == 0) {
                    ToastUtil.show("评论成功");
                    if (result.data != null) {
                        comment.getCommentList().add(result.data);
                    }
                    mAdapter.notifyDataSetChanged();
                } else
                    ToastUtil.show(result.getMsg());
                DialogUtil.instance().cancel();
            }
        });
    }

    /**
     * Page 0 resets firstId to 0 before the request. After a successful page 0, firstId becomes
     * the first comment's id and is sent with later pages. For example, if refresh returns a first
     * comment with id 90, load-more then requests page 1 with 90.
     */
    public void requestCommentList(final int pageNum) {
        getBaseActivity().putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String s) {
                if (pageNum == 0)
                    firstId = 0;
                return RequestAction.getInstance().getCommentList(pId, pageNum, firstId);
            }

            @Override
            public void onPostExecute(Serializable serializable, String s) {
                CommentResult result = (CommentResult) serializable;
                if (result.getCode() == 0) {
                    // The list is cleared only when page 0 succeeds, so a failed refresh keeps the
                    // old comments. A load-more that returns nothing leaves page unchanged, so the
                    // next load-more asks for the same page again.
                    if (pageNum == 0)
                        list.clear();
                    if (result.getData() != null && result.getData().size() > 0) {
                        list.addAll(result.getData());
                        if (pageNum == 0)
                            firstId = list.get(0).getId();
                        page = pageNum;
                    }
                }
                // Both loading indicators are stopped and the adapter refreshed whatever the
                // result code.
                xListView.stopLoading();
                xListView.stopLoadMore();
                mAdapter.notifyDataSetChanged();
            }
        });
    }
}
