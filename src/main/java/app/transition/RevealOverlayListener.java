package app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;

import c.e.b.b.o.d_2;

import com.google.android.material.transformation.FabTransformationBehavior;

public class RevealOverlayListener extends AnimatorListenerAdapter {
    public final d_2 revealView;
    public final Drawable overlayDrawable;

    public RevealOverlayListener(FabTransformationBehavior fabTransformationBehavior, d_2 revealWidget, Drawable drawable) {
        super();
        this.revealView = revealWidget;
        this.overlayDrawable = drawable;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        d_2 view = this.revealView;
        view.setCircularRevealOverlayDrawable(null);
    }

    @Override
    public void onAnimationStart(Animator animator) {
        d_2 view = this.revealView;
        view.setCircularRevealOverlayDrawable(this.overlayDrawable);
    }
}
