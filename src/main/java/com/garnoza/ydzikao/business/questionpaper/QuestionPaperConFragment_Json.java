/*
 * Shows a question's content as a list of JSON items: free items loaded for the id argument, then
 * paid items appended after them on demand. requestData stores the response in ecr and fills list.
 * The row at the end of the free items calls requestDataCharge, whose result code leads to a login
 * prompt, the buy dialog, or the paid list. An OK result forwarded by the activity retries the
 * paid request. The bottom bar toggles the collect state through updateCollect, opens the comment
 * page, and hides or shows as the list is dragged.
 */
package com.garnoza.ydzikao.business.questionpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.garnoza.ydzikao.model.Result;
import com.garnoza.ydzikao.model.home.QP_ConItem;
import com.garnoza.ydzikao.model.home.QuestionPaperConResult;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.LoginBegin;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.net.URL;
import com.garnoza.ydzikao.utils.SharedPreferenceManager;
import com.garnoza.ydzikao.widget.DialogUtil;
import com.garnoza.ydzikao.widget.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 描述：JSON
 */
public class QuestionPaperConFragment_Json extends BaseFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exam_json_con, null);
    }

    private ListView listView;
    /**
     * The last loaded question response. The adapter, the buy dialog, the collect button and the
     * paid request all read its data, so they need requestData to have succeeded first.
     */
    QuestionPaperConResult ecr;
    String id;
    ArrayList<QP_ConItem> list = new ArrayList<>();
    /**
     * Paid items, shown after the free ones once the paid request succeeds.
     */
    ArrayList<QP_ConItem> listCharge = new ArrayList<>();

    private QuestionPaperConBottomLayout qpB;


    /**
     * Flashed only when the content's charge type is 1.
     */
    TextView tvAnbtn;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getBaseActivity().setTitle("考题内容");
        listView = view.findViewById(R.id.listView);
        mAdapter = new MAdapter();
        listView.setAdapter(mAdapter);

        qpB = view.findViewById(R.id.qpB);

        tvAnbtn = view.findViewById(R.id.tvAnbtn);


        // The id comes from the arguments the activity's adapter sets.
        id = getArguments().getString("id");
        requestData(id);
    }

    /**
     * Called only after data has loaded, because the collect handler reads ecr.
     */
    private void initClick() {
        qpB.ivCollect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginBegin.isLoginDialog(getActivity()))
                    updateCollect(ecr.getData().getId(), !ecr.getData().isCollect());
            }
        });
        qpB.tvComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QuestionPaperConActivity) getActivity()).setPage(1);
            }
        });
        // Returning false leaves the touch to the list so it still scrolls; the bar only watches
        // the moves.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                qpB.onTouch(v, event);
                return false;
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached when the activity forwards a result. RESULT_OK closes any open dialog and
        // retries the paid content.
        if (resultCode == Activity.RESULT_OK) {
            DialogUtil.instance().cancel();
            requestDataCharge(id);
        }
    }

    /**
     * 请求考题内容
     */
    public void requestData(final String tId) {
        getBaseActivity().showLoading("加载中...");
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String jobMark) {
                return RequestAction.getInstance().getQuestionPaperConText(tId);
            }

            @Override
            public void onPostExecute(Serializable temp, String jobMark) {
                ecr = (QuestionPaperConResult) temp;
                // Only code 0 with data fills the page; any other response just dismisses the
                // loading view and leaves the list empty.
                if (ecr.getCode() == 0) {
                    if (ecr.getData() != null) {
                        // Gson gives null when the content is missing, and getCount treats a null
                        // list as empty.
                        list = new Gson().fromJson(ecr.getData().getContent(), new TypeToken<ArrayList<QP_ConItem>>() {
                        }.getType());
                        getBaseActivity().setTitle(ecr.getData().getTitle());
                        qpB.ivCollect.setSelected(ecr.getData().isCollect());
                        initClick();
                        mAdapter.notifyDataSetChanged();
                        ((QuestionPaperConActivity) getActivity()).answerType = ecr.getData().getContentChargeType();
                        // Charge type 1 also makes the activity show the answer on the comment
                        // page, and it flashes the answer button.
                        if (ecr.getData().getContentChargeType() == 1) {
                            ((QuestionPaperConActivity) getActivity()).requestAnswerToCommentPage();
                            setFlickerAnimation(tvAnbtn);
                        }
                    }
                }
                getBaseActivity().dismissLoading();
            }
        });
    }


    private void setFlickerAnimation(View view) {
        // Plays only while the stored count is 2 or less. For example, a count of 2 plays and
        // becomes 3, after which every call returns early.
        int count = SharedPreferenceManager.getInt("aAnimation");
        if (count > 2) {
            return;
        } else {
            count++;
            SharedPreferenceManager.putInt("aAnimation", count);
        }
        Animation mAnimation = new AlphaAnimation(1, 0.3f);
        mAnimation.setDuration(1000);
        mAnimation.setInterpolator(new LinearInterpolator());
        // Six repeats in reverse mode give seven one-second runs fading between 1 and 0.3; the
        // last run ends at 0.3, and then the view is hidden.
        mAnimation.setRepeatCount(6);
        mAnimation.setRepeatMode(Animation.REVERSE);
        view.setAnimation(mAnimation);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 收费内容的请求
     */
    public void requestDataCharge(final String tId) {
        // Without login, only the login prompt is shown and no request is made.
        if (!BaseApplication.isLogin()) {
            LoginBegin.showLoginAlert(getActivity());
            return;
        }
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String jobMark) {
                // Uses the course number from the first response, so requestData must have loaded
                // data before this runs.
                return RequestAction.getInstance().getQuestionPaperConTextCharge(tId, ecr.getData().getCourseNo());
            }

            @Override
            public void onPostExecute(Serializable temp, String jobMark) {
                // This local ecr shadows the field, so the free content and the course number kept
                // in the field stay unchanged.
                QuestionPaperConResult ecr = (QuestionPaperConResult) temp;
                // 1000 asks for login, 1004 offers the purchase, and 0 fills the paid list; any
                // other code does nothing.
                if (ecr.getCode() == 1000) {//未登录
                    LoginBegin.showLoginAlert(getActivity());
                } else if (ecr.getCode() == 1004) {//未购买
                    showBuyDialog();
                } else if (ecr.getCode() == 0) {
                    // With data, the course is added to the current user's bought list in memory
                    // before the paid items are parsed.
                    if (ecr.getData() != null) {
                        //设置已购
                        BaseApplication.getCurrentUser().getBuyCourseNos().add(ecr.getData().getCourseNo());
                        ArrayList<QP_ConItem> tem = new Gson().fromJson(ecr.getData().getContentCharge(), new TypeToken<ArrayList<QP_ConItem>>() {
                        }.getType());
                        // A null parse keeps any paid items loaded earlier.
                        if (tem != null) {
                            listCharge.clear();
                            listCharge.addAll(tem);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    public void showBuyDialog() {
        View view = View.inflate(getContext(), R.layout.dialog_buy, null);
        DialogUtil.instance().showDialog(getContext(), view);

        final RadioButton tvC1 = view.findViewById(R.id.tvC1);
        final RadioButton tvC2 = view.findViewById(R.id.tvC2);
        final RadioButton tvC3 = view.findViewById(R.id.tvC3);

        ((TextView) view.findViewById(R.id.tvTitle)).setText(String.format(getString(R.string.vip_dialog1), ecr.getData().getCourseNo()));
        ((TextView) view.findViewById(R.id.tvDes)).setText(String.format(getString(R.string.vip_dialog2), ecr.getData().getCourseNo()));
        final RadioGroup group = view.findViewById(R.id.rg);
        final TextView tvConfirm = view.findViewById(R.id.tvConfirm);
        // Checking a button before the listener is attached fires nothing, so the first option's
        // tag is set by hand to match.
        tvC1.setChecked(true);
        tvConfirm.setTag(500);
        // Each option stores its value in the confirm button's tag, and that value is passed as
        // the second argument to PreBuyActivity.invoke.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == tvC1.getId()) {
                    tvConfirm.setTag(500);
                } else if (checkedId == tvC2.getId()) {
                    tvConfirm.setTag(1000);
                } else if (checkedId == tvC3.getId()) {
                    tvConfirm.setTag(2000);
                }
            }
        });

        tvConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.instance().cancel();
                PreBuyActivity.invoke(getActivity(), ecr.getData().getCourseNo(), (Integer) tvConfirm.getTag());
            }
        });
    }


    /**
     * 更新收藏
     */
    public void updateCollect(final int examId, final boolean isCollect) {
        getBaseActivity().showLoading("加载中...");
        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String jobMark) {
                return RequestAction.getInstance().updateCollect(examId, isCollect);
            }

            @Override
            public void onPostExecute(Serializable temp, String jobMark) {
                Result result = (Result) temp;
                // On success the cached flag and the icon both flip, so the next tap sends the
                // opposite value; on failure the server message is shown.
                if (result.getCode() == 0) {
                    QuestionPaperConFragment_Json.this.ecr.getData().setCollect(isCollect);
                    qpB.ivCollect.setSelected(isCollect);
                } else {
                    ToastUtil.show(result.getMsg());
                }
                getBaseActivity().dismissLoading();
            }
        });
    }


    MAdapter mAdapter;

    public class MAdapter extends BaseAdapter {

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();

        @Override
        public int getCount() {
            // Counts free plus paid items, or 0 while the free list is null.
            return list == null ? 0 : list.size() + listCharge.size();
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
            QP_ConItem item;
            // Positions past the free list map into the paid list. For example, 5 free and 3 paid
            // items put positions 5 to 7 at paid indices 0 to 2.
            if (position >= list.size() && listCharge.size() > 0) {
                item = listCharge.get(position - list.size());
            } else {
                item = list.get(position);
            }

            Holder h;
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_con_json, null);
                h = new Holder(convertView);
                convertView.setTag(h);
            } else {
                h = (Holder) convertView.getTag();
            }

            // Type 0 is rendered as HTML text. Type 1 shows an image loaded from a URL built from
            // the item's content, and a tap opens that same URL in the image browser.
            if (item.getType() == 0) {
                h.tvCon.setVisibility(View.VISIBLE);
                h.ivIcon.setVisibility(View.GONE);
                h.tvCon.setText(Html.fromHtml(item.getCon()));
            } else if (item.getType() == 1) {
                h.tvCon.setVisibility(View.GONE);
                h.ivIcon.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(URL.getUrl(item.getCon(), URL.FOLDER_QP), h.ivIcon, options);
                h.ivIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImgBrowserActivity.invoke(getActivity(), URL.getUrl(item.getCon(), URL.FOLDER_QP));
                    }
                });
            }

            // The see-more row shows only on the last free item, while the charge type is above 0
            // and no paid items are loaded. For example, 5 free items with charge type 2 show it
            // at position 4, and it disappears once paid items arrive.
            if (ecr.getData().getContentChargeType() > 0 && position == list.size() - 1 && listCharge.size() == 0) {
                switch (ecr.getData().getContentChargeType()) {
                case 1:
                    h.seeMore.setText("参考答案");
                    break;
                case 2:
                    h.seeMore.setText("查看更多");
                    break;
                }
                h.seeMore.setVisibility(View.VISIBLE);
            } else {
                // Hidden in every other case, because a recycled row may still show it.
                h.seeMore.setVisibility(View.GONE);
            }

            // Every row gets this listener, but only the row where it is visible can be tapped.
            h.seeMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestDataCharge(id);
                }
            });
            return convertView;
        }
    }

    /**
     * Caches a row's views in the row's tag, so recycled rows skip the lookups.
     */
    public static class Holder {
        ImageView ivIcon;
        TextView tvCon;
        TextView seeMore;

        Holder(View root) {
            ivIcon = root.findViewById(R.id.ivIcon);
            tvCon = root.findViewById(R.id.tvCon);
            seeMore = root.findViewById(R.id.seeMore);
        }
    }
}
