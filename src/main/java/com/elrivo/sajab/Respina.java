/*
 * Custom LinearLayout that inflates R.layout.respina and loops three child animations: lin1 and
 * lin3 rotate in opposite directions and lin2 slides sideways, each leg lasting 800 ms. Each
 * animation's end listener starts the next leg in the opposite direction, and clearing context in
 * onDetachedFromWindow breaks the chain.
 */
package com.elrivo.sajab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class Respina extends LinearLayout {
    private Context context;

    /**
     * Only builds the base layout; inflation and animation happen in the attribute constructor.
     */
    public Respina(Context c) {
        super(c);
    }

    public Respina(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        inflate(getContext(), R.layout.respina, this);

        animLin(findViewById(R.id.lin1), true);
        animLin(findViewById(R.id.lin3), false);
        animMiddle(findViewById(R.id.lin2), true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        context = null;
    }

    private void animLin(final View v, final boolean direction) {
        // rotation() sets an absolute angle, so alternate legs swing between +180 and -180
        // degrees, 360 degrees per leg after the first.
        int amount = direction ? 180 : -180;
        v.animate().setDuration(800).rotation(amount).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Returning without starting another leg ends the loop once the view is detached.
                if (context == null) {
                    return;
                }
                v.clearAnimation();
                animLin(v, !direction);
            }
        });
    }

    private void animMiddle(final View v, final boolean direction) {
        // translationX is absolute too, so the view moves between +20 and -20 pixels.
        int amount = direction ? 20 : -20;
        v.animate().setDuration(800).translationX(amount).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (context == null) {
                    return;
                }
                v.clearAnimation();
                animMiddle(v, !direction);
            }
        });
    }
}
