/*
 * Shows a drawable over a circular reveal widget only while an animation runs. onAnimationStart
 * sets the stored drawable as the widget's reveal overlay, and onAnimationEnd clears it with null,
 * so the overlay does not outlive the animation.
 */
package app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;

import com.google.android.material.circularreveal.CircularRevealWidget;

import com.google.android.material.transformation.FabTransformationBehavior;

public class RevealOverlayListener extends AnimatorListenerAdapter {
    public final CircularRevealWidget revealView;
    public final Drawable overlayDrawable;

    /**
     * The transformation behavior argument is not kept; only the widget and the drawable are used.
     */
    public RevealOverlayListener(FabTransformationBehavior fabTransformationBehavior, CircularRevealWidget revealWidget, Drawable drawable) {
        super();
        this.revealView = revealWidget;
        this.overlayDrawable = drawable;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        CircularRevealWidget view = this.revealView;
        view.setCircularRevealOverlayDrawable(null);
    }

    @Override
    public void onAnimationStart(Animator animator) {
        CircularRevealWidget view = this.revealView;
        view.setCircularRevealOverlayDrawable(this.overlayDrawable);
    }
}
