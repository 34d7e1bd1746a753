/*
 * Adds a set of mode images to ScaleButton and animates switching between them. A switch shrinks
 * and fades the view over the first half, swaps to the target image at the midpoint, then grows it
 * back. modeScale and modeAlpha multiply into the press scale and alpha through the overridden
 * getters, so both animations combine in applyAnim.
 */
package com.velrorix.toolkit.ui.ctls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;

public class ScaleModeButton extends ScaleButton {
    public ScaleModeButton(Context context) {
        super(context);
    }

    public ScaleModeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleModeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Mode images indexed by the animator's state number.
     */
    Drawable[] modes;
    float modeScale = 1;
    float modeAlpha = 1;

    @Override
    protected float getAnimScale() {
        // Both scales multiply, so a pressed view in mid-switch is smaller than either alone.
        return super.getAnimScale() * modeScale;
    }

    @Override
    protected float getAnimAlpha() {
        return super.getAnimAlpha() * modeAlpha;
    }

    public final void setModes(int...args) {
        modes = new Drawable[args.length];

        int index = 0;
        for(int imageRId: args) {
            modes[index] = CoreApp.getResDrawable(imageRId);
            index ++;
        }

        // anim's current state must be a valid index into the given ids.
        changeImage(modes[anim.getCur()]);
    }

    public final void setMode(int mode) {
        // StateAnimator turns this into an animate call from its current state.
        anim.toState(mode);
    }

    Anim.StateAnimator anim = new Anim.StateAnimator() {
        @Override
        public void animate(int from, int to) {
            // Switching to the same mode finishes without animating.
            if(from == to) {
                endOfAnim();
                return;
            }

            Anim.animate(0f, 1f, 200,
                    new Interfaces.FloatBoolResult() {
                        // Per-run flag, so the image is swapped only once per switch.
                        boolean changed = false;

                        @Override
                        public void rslt(float value, boolean stop) {
                            // Изменяем масштаб, после уменьшения идет одна часть
                            // В ней изменяется иконка, а потом её увеличение
                            if (value < 0.5f) {
                                // value * 2 maps the first half of the run onto 0 to 1; alpha
                                // follows the scale.
                                modeScale = Bench.lerpFloat(1, 0.5f, value * 2);
                                modeAlpha = modeScale;
                            } else {
                                if (!changed) {
                                    // Иконка изменилась
                                    changeImage(modes[to]);
                                    changed = true;
                                }

                                // (value - 0.5) * 2 maps the second half onto 0 to 1.
                                modeScale = Bench.lerpFloat(0.5f, 1f, (value - 0.5f) * 2);
                                modeAlpha = modeScale;
                            }

                            applyAnim();

                            if(stop) {
                                // The animator is told the run is over only on the final callback.
                                endOfAnim();
                            }
                        }
                    }
            );
        }
    };
}
