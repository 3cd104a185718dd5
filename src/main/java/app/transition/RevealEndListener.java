/*
 * When a circular reveal animation ends, sets the widget's reveal radius to Float.MAX_VALUE so the
 * view is left fully uncovered rather than clipped to the last animated circle. The transformation
 * behavior argument is accepted but not stored.
 */
package app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;

import com.google.android.material.transformation.FabTransformationBehavior;

public class RevealEndListener extends AnimatorListenerAdapter {
    public final CircularRevealWidget revealView;

    public RevealEndListener(FabTransformationBehavior fabTransformationBehavior, CircularRevealWidget revealWidget) {
        super();
        this.revealView = revealWidget;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        CircularRevealWidget.RevealInfo revealInfo = this.revealView.getRevealInfo();
        revealInfo.radius = Float.MAX_VALUE;
        this.revealView.setRevealInfo(revealInfo);
    }
}
