/*
 * Compound view that inflates the badge_view layout into itself and lets callers set its image and
 * a badge label, hiding the label when the text is empty.
 */
package com.pm.pixelart.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.pm.pixelart.R;

public class BadgeImgView extends ConstraintLayout {

    private String mBadgeText;

    public BadgeImgView(@NonNull Context context) {
        super(context);

        initView();
    }

    public BadgeImgView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public BadgeImgView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    /**
     * Every constructor runs this, so the badge_text and badge_img children exist before either
     * setter is called.
     */
    private void initView() {
        inflate(getContext(), R.layout.badge_view, this);
    }

    public void setBadgeText(String text) {
        // Empty text hides the label but keeps its space, since it uses INVISIBLE rather than
        // GONE; a null text throws here.
        if (text.isEmpty()) {
            findViewById(R.id.badge_text).setVisibility(INVISIBLE);
        } else {
            findViewById(R.id.badge_text).setVisibility(VISIBLE);
            ((TextView) findViewById(R.id.badge_text)).setText(text);
        }
    }

    public void setImageResource(int resId) {
        ((ImageView) findViewById(R.id.badge_img)).setImageResource(resId);
    }
}
