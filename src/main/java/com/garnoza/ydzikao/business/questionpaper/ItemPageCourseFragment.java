/*
 * Lists the question papers of one course in an XListView, and both its refresh and load-more
 * callbacks go to requestData. getInstance stores the course number and name as arguments, and
 * onViewCreated reads them back. requestData sends the course number and a page index to
 * RequestAction on a background task. It then merges the result into listQuestionPaper, which
 * QuestionPaperAdapter shares and redraws. A header row holds shortcut views; one of them opens
 * the course emphasis screen when the server reports one.
 */
package com.garnoza.ydzikao.business.questionpaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnoza.ydzikao.BaseFragment;
import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.business.questionpaper.emphasis.CourseEmphasisActivity;
import com.garnoza.ydzikao.model.home.QuestionPaper;
import com.garnoza.ydzikao.model.home.QuestionPaperList;
import com.garnoza.ydzikao.net.BaseAsyncTask;
import com.garnoza.ydzikao.net.RequestAction;
import com.garnoza.ydzikao.widget.xlist.XListView;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemPageCourseFragment extends BaseFragment implements XListView.XListViewListener {
    XListView lv;
    QuestionPaperAdapter eaAdapter;
    /**
     * Index of the last page merged into the list. Load-more asks for page + 1, so the index only
     * advances after a successful, non-empty response.
     */
    int page;
    /**
     * Handed to the adapter by reference, so it must be changed in place and never replaced.
     */
    ArrayList<QuestionPaper> listQuestionPaper = new ArrayList<>();

    TextView tvEmphasis;
    String cNo = null;
    String cName = null;

    public static ItemPageCourseFragment getInstance(String cNo,String cName) {
        ItemPageCourseFragment fragment = new ItemPageCourseFragment();
        Bundle bundle = new Bundle();
        bundle.putString("cNo", cNo);
        bundle.putString("cName", cName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_page_course, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        eaAdapter = new QuestionPaperAdapter(getActivity(),listQuestionPaper);

        View v = View.inflate(getActivity(), R.layout.list_header,null);
        initHeader(v);
        lv = view.findViewById(R.id.lv);
        lv.setXListViewListener(this);
        lv.addHeaderView(v);
        lv.setAdapter(eaAdapter);
        // The arguments are read before startLoading, so any request made from the list carries
        // the course number.
        cNo = getArguments().getString("cNo");
        cName = getArguments().getString("cName");
        lv.startLoading();
    }

    private void initHeader(View v) {
        tvEmphasis = v.findViewById(R.id.tvEmphasis);
        // Stays hidden until a page-0 response reports course emphasis, so the link appears only
        // when there is something to open.
        tvEmphasis.setVisibility(View.GONE);
        tvEmphasis.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CourseEmphasisActivity.invoke(getActivity(),cNo,cName);
            }
        });
        v.findViewById(R.id.tvZhongdian).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        v.findViewById(R.id.tvVideo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        v.findViewById(R.id.tvMoni).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

    }

    @Override
    public void onRefresh(XListView xListView) {
        requestData(0);
    }

    @Override
    public void onLoadMore(XListView xListView) {
        requestData(page+1);
    }

    private void requestData(final int pageNum) {
        // A refresh turns load-more back on, since an earlier empty page may have switched it off.
        if(pageNum == 0)
            lv.setEnableLoadMore(true);

        putAsyncTask(new BaseAsyncTask.Listenner() {
            @Override
            public Serializable doInBackground(String m) {
                return RequestAction.getInstance().getExamByCourseNo(cNo,pageNum);
            }
            @Override
            public void onPostExecute(Serializable res, String m) {
                QuestionPaperList qpl = (QuestionPaperList) res;
                // A nonzero code or null data leaves the list and page untouched; only the loading
                // indicators are stopped.
                if(qpl.getCode() == 0 && qpl.getData() != null) {
                    if(pageNum == 0) {
                        listQuestionPaper.clear();
                        if(qpl.isHasCourseEmphasis()) {
                            tvEmphasis.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        // An empty later page marks the end: load-more is disabled and the method
                        // returns before page changes.
                        if(qpl.getData().size() == 0) {
                            lv.setEnableLoadMore(false);
                            return;
                        }
                    }
                    listQuestionPaper.addAll(qpl.getData());
                    eaAdapter.notifyDataSetChanged();
                    // Set only after merging, so page 0 replaces the list and later pages append.
                    // For example, after pages 0 and 1 load, page is 1 and the next load-more asks
                    // for 2.
                    page = pageNum;
                }
                lv.stopLoading();
                lv.stopLoadMore();
            }
        });
    }
}
