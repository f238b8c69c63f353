/*
 * Image view that measures itself square, taking the side from its normally measured width.
 */
package com.pm.pixelart.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Base measuring runs first so that getMeasuredWidth is set; the height it picks is then
        // replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height always follows the measured width
        int width = getMeasuredWidth();
        // The height spec is ignored, so a width of 300 px gives 300 by 300 even inside a shorter
        // parent.
        setMeasuredDimension(width, width);
    }
}
