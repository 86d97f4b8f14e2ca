/*
 * Custom view that splits its padded height into equal rows, one per entry of LETTERS, and
 * highlights the row being touched. onTouchEvent maps the finger's y to a row index, stores it in
 * choose and calls invalidate, so onDraw paints that row blue and bold. The listener hears a
 * letter only when the row changes, and hears onTouchUP on both lift and cancel.
 */
package com.garnoza.ydzikao.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Index bar of ☆, A-Z and #, drawn top to bottom in equal rows. Touching or sliding over it
 * reports each new letter under the finger, and lifting the finger reports onTouchUP.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);

        void onTouchUP();
    }

    /**
     * The order matters: the touch index maps straight into this array, and the height is split
     * into these 28 rows.
     */
    private static final String[] LETTERS = {"☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener listener;
    /**
     * Index of the letter under the finger, -1 when not touched.
     */
    private int choose = -1;
    /**
     * A single paint is reused for every letter; onDraw resets its colour and boldness for each
     * row.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Centre alignment makes the x given to drawText the middle of the letter.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float rowHeight = (float) height / LETTERS.length;
        float maxText = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        // The text is at most 12sp and shrinks to 80% of a row on short views, so the rows do not
        // overlap.
        paint.setTextSize(Math.min(maxText, rowHeight * 0.8f));
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#2D8CF0") : Color.parseColor("#666666"));
            paint.setFakeBoldText(i == choose);
            // The baseline puts the text's vertical middle on the row's middle.
            float y = getPaddingTop() + rowHeight * i + rowHeight / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // With a padded height of 560, no top padding and y at 100, this gives 100/560*28 = 5, the
        // letter "E". Math.max(1, height) prevents a division by zero when the view has no height
        // yet.
        int index = (int) ((event.getY() - getPaddingTop()) / Math.max(1, height) * LETTERS.length);
        // Clamped so a finger slid above or below the bar still selects ☆ or #.
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Only a change of row is reported, so moving within one row fires a single
                // callback.
                if (index != choose) {
                    choose = index;
                    invalidate();
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                }
                // Returning true on DOWN keeps the later MOVE and UP events coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Back to -1 so no row stays highlighted and the next touch reports again, even on
                // the same letter.
                choose = -1;
                invalidate();
                if (listener != null) {
                    listener.onTouchUP();
                }
                return true;
            default:
                return true;
        }
    }
}
