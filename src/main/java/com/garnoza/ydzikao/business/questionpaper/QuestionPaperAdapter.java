/*
 * Binds question papers from a caller-owned list to recycled item_exam rows, keeping each row's
 * views in a Holder stored in its tag. Each row gets an icon chosen by paper type, a title, a
 * course label and a click handler that opens QuestionPaperConActivity for that paper. The list is
 * shared rather than copied, so the owner changes it and then calls notifyDataSetChanged.
 */
package com.garnoza.ydzikao.business.questionpaper;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnoza.ydzikao.R;
import com.garnoza.ydzikao.model.home.QuestionPaper;

import java.util.ArrayList;

/**
 * ListView适配器
 */
public class QuestionPaperAdapter extends BaseAdapter {
    Activity activity;
    /**
     * The same instance the caller passes in; getCount and getView read it on every call.
     */
    ArrayList<QuestionPaper> listQuestionPaper;

    public QuestionPaperAdapter(Activity activity, ArrayList<QuestionPaper> listQuestionPaper) {
        this.activity = activity;
        this.listQuestionPaper = listQuestionPaper;
    }

    @Override
    public int getCount() {
        return listQuestionPaper.size();
    }

    @Override
    public Object getItem(int position) {
        return listQuestionPaper.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final QuestionPaper questionPaper = listQuestionPaper.get(position);
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_exam, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (Holder) convertView.getTag();
        }
        // Types 0 and 1 both get the text icon, 2 the movie icon and 3 the news icon.
        if(questionPaper.getType() == 0) {
            holder.iv.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_txt,null));
        }
        else if(questionPaper.getType() == 1) {
            holder.iv.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_txt,null));
        }
        else if(questionPaper.getType() == 2) {
            holder.iv.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_movie,null));
        }
        else if(questionPaper.getType() == 3) {
            holder.iv.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon_b_news,null));
        }

        holder.tvTitle.setText(questionPaper.getTitle());
        // The course label shows the value of getCourseNo.
        holder.tvCourseName.setText(questionPaper.getCourseNo());

        // The listener is set again on each bind, so a recycled row opens the paper it now shows
        // rather than the one it held before. The id is turned into a string for invoke.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionPaperConActivity.invoke(activity,questionPaper.getCourseNo(),questionPaper.getType(),""+questionPaper.getId(),questionPaper.getCourseName());
            }
        });
        return convertView;
    }

    public static class Holder {
        ImageView iv;
        TextView tvTitle,tvCourseName;

        public Holder(View v) {
            iv = v.findViewById(R.id.ivIcon);
            tvTitle = v.findViewById(R.id.tvTitle);
            tvCourseName = v.findViewById(R.id.tvCName);
        }
    }
}
