/*
 * Loops animations by remembering the last one started on this view and starting it again each
 * time an animation ends.
 */
package com.zalvadex.stresslocator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Extends {@link ImageView} to provide a means to continuously loop an animation
 */
public class AnimationImageView extends ImageView {
 
    /**
     * The most recent animation passed to startAnimation; nothing here clears it, so once it is
     * set every animation end restarts it.
     */
    private Animation lastAnimation = null;

    public AnimationImageView(Context context) {
        super(context);
    }

    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void startAnimation(Animation animation) {
        super.startAnimation(animation);
        lastAnimation = animation;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();

        // Null only until the first startAnimation call.
        if (lastAnimation != null) {
            startAnimation(lastAnimation);
        }
    }
}
