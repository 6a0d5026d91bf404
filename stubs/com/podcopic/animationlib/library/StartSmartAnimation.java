/*
 * Stand-in for the animation library (not served by any registry): plays an AnimationType on a
 * view with the view's property animator.
 */
package com.podcopic.animationlib.library;

import android.view.View;
import android.view.ViewPropertyAnimator;

public class StartSmartAnimation {
    /**
     * Plays the animation for duration ms after delay ms; with makeVisible the view is shown
     * first.
     */
    public static void startAnimation(View view, AnimationType type, int duration, int delay, boolean makeVisible) {
        if (makeVisible) {
            view.setVisibility(View.VISIBLE);
        }
        ViewPropertyAnimator animator = view.animate().setDuration(duration).setStartDelay(delay);
        switch (type) {
            case SlideInDown:
                view.setTranslationY(-view.getHeight());
                view.setAlpha(0f);
                animator.translationY(0f).alpha(1f);
                break;
            case FlipInX:
                view.setRotationX(90f);
                animator.rotationX(0f);
                break;
            case FlipInY:
                view.setRotationY(90f);
                animator.rotationY(0f);
                break;
        }
        animator.start();
    }
}
