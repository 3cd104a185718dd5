package app.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import c.e.b.b.o.d_2;

import com.google.android.material.transformation.FabTransformationBehavior;

public class RevealEndListener extends AnimatorListenerAdapter {
    public final d_2 revealView;

    public RevealEndListener(FabTransformationBehavior fabTransformationBehavior, d_2 revealWidget) {
        super();
        this.revealView = revealWidget;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        d_2.e_2 revealInfo = this.revealView.getRevealInfo();
        revealInfo.c = Float.MAX_VALUE;
        this.revealView.setRevealInfo(revealInfo);
    }
}
