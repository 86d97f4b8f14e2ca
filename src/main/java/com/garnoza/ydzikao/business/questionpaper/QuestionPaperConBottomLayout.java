/*
 * A bottom bar holding a comment label and a collect icon; the host wires both public views
 * itself. It slides out of view or back as the host forwards list touch moves to onTouch.
 */
package com.garnoza.ydzikao.business.questionpaper;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnoza.ydzikao.R;

public class QuestionPaperConBottomLayout extends LinearLayout {

    public TextView tvComment;
    public ImageView ivCollect;

    public QuestionPaperConBottomLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuestionPaperConBottomLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    public void init(Context context) {
        inflate(context, R.layout.question_paper_con_bottom_layout, this);
        tvComment = findViewById(R.id.tvComment);
        ivCollect = findViewById(R.id.ivCollect);
    }

    /**
     * Y of the previous move event; it starts at 0, so the first move is compared with the top
     * edge.
     */
    float pY = 0;


    public void onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A finger moving down (larger Y) shows the bar, and any other move hides it.
            if (pY < event.getY()) {
                setVisible(true);
            } else {
                setVisible(false);
            }
            pY = event.getY();
        }
    }

    private void setVisible(boolean isVisi) {
        // Hiding shifts the bar down by its own height and showing returns it to 0, each over 200
        // ms; new animators are built on every call.
        ObjectAnimator animatorHide = ObjectAnimator.ofFloat(this, "TranslationY", getHeight()).setDuration(200);
        ObjectAnimator animatorShow = ObjectAnimator.ofFloat(this, "TranslationY", 0).setDuration(200);
        if (!isVisi) {
            animatorHide.start();
        } else {
            animatorShow.start();
        }
    }

}
