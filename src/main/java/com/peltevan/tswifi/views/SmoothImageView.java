/*
 * Plays an exit animation on an image. transformOut scales the view to half size on both axes and
 * fades it to transparent together over 300 ms, then calls the listener with mode 2 once the set
 * ends. Only the listener set when the animation ends is told; with none, the animation still
 * plays but nobody is notified.
 */
package com.peltevan.tswifi.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView whose transformOut plays a short shrink-and-fade exit, then reports
 * onTransformComplete(2) to the listener.
 */
public class SmoothImageView extends ImageView {
    public interface TransformListener {
        void onTransformComplete(int mode);
    }

    private TransformListener mTransformListener;

    public SmoothImageView(Context context) {
        super(context);
    }

    public SmoothImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnTransformListener(TransformListener listener) {
        mTransformListener = listener;
    }

    public void transformOut() {
        AnimatorSet set = new AnimatorSet();
        // Each animator starts from the view's current scale and alpha, so calling this on an
        // already shrunk view animates only what is left.
        set.playTogether(ObjectAnimator.ofFloat(this, View.SCALE_X, 0.5f),
                ObjectAnimator.ofFloat(this, View.SCALE_Y, 0.5f),
                ObjectAnimator.ofFloat(this, View.ALPHA, 0f));
        set.setDuration(300);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mTransformListener != null) {
                    // This class only ever reports mode 2.
                    mTransformListener.onTransformComplete(2);
                }
            }
        });
        set.start();
    }
}
