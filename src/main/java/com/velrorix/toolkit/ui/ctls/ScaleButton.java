/*
 * Draws a drawable as the view's background, fitted to the view's width, shrunk to fit its height
 * and centered, and tints it with one color while the view is disabled. A press shrinks the view
 * and a release grows it back, and the click action is tied to the stages of that animation. All
 * state is kept in stateFlags: the low 8 bits count press stages, and the higher bits mark
 * internal listener setting, an undrawn background, a running shrink, a mutated drawable, a posted
 * update, and the last seen enabled and pressed states. A drawable that cannot be applied yet
 * waits in pendingImage until onSizeChanged or the next draw applies it.
 */
package com.velrorix.toolkit.ui.ctls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CallProxy;

/**
 * Рисует ноиное изображение, но в прежних размерах
 *
 * Всегда кликабельный
 */
public class ScaleButton extends View {

    /**
     * Current press-animation scale, set by the Anim callbacks and applied through getAnimScale in
     * applyAnim.
     */
    float animScale = 1;
    /**
     * Scale actually used for the image; changeImage lowers it below the requested one when the
     * image would be taller than the view.
     */
    float imageScale = 1;
    /**
     * Scale the caller asked for, kept so a resize refits with it rather than with a lowered
     * imageScale.
     */
    private float requestedScale = 1;

    /**
     * Drawable waiting for a nonzero size or for the previous background to be drawn; the last
     * request wins.
     */
    Drawable pendingImage;

    public ScaleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    public ScaleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public ScaleButton(Context context) {
        super(context);
        setClickable(true);
    }

    public void setDisabledColor(int color) {
        // Used with SRC_IN, so a disabled image becomes a solid shape of this color that keeps the
        // image's alpha.
        disabledColor = color;
    }

    public void circle(int color) {
        // Once set, draw paints a filled circle under the image, centered, with a radius of half
        // the height.
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(color);
    }

    private Paint circlePaint;



    private Runnable onClickAction = null;

    /**
     * Анимирует клавишу и конфигурирует ее
     */
    static public void setAction(ScaleButton b, Runnable onClickAction) {
        // A null button is ignored.
        if(b == null) {
            return;
        }
        b.onClickAction = onClickAction;

        // With F_INTERNAL_SET raised, the overridden setOnClickListener hands the listener to View
        // instead of wrapping it, which would call setAction again.
        b.stateFlags |= F_INTERNAL_SET;
        // Clicks go through upPressStage, so the action waits for the shrink animation to finish.
        b.setOnClickListener(v -> b.upPressStage());
        b.stateFlags &= ~F_INTERNAL_SET;
    }

    /**
     * Эмулируется фон обычной
     * Фон становится статичным и выровненным по центру
     */
    public final void changeImage(Drawable drawable) {
        changeImage(drawable, 1);
    }

    /**
     * Эмулируется фон обычной
     * Фон становится статичным и выровненным по центру
     */
    public final void changeImage(Drawable drawable, float scaleBy) {
        // Only repeats of a waiting request are dropped; once applied pendingImage is null, so the
        // same drawable is processed again.
        if(pendingImage == drawable && imageScale == scaleBy) {
            return;
        }

        // While an image is already waiting or a set background is not drawn yet, the new one just
        // replaces the waiting one.
        boolean waitForSize = pendingImage != null ||
                (stateFlags & F_INVALIDATING) != 0;

        pendingImage = drawable;
        imageScale = scaleBy;
        requestedScale = scaleBy;

        if(waitForSize) {
            return;
        }

        int w = getWidth();
        int h = getHeight();

        // With no size yet the drawable stays pending until onSizeChanged.
        if(w == 0 || h == 0) {
            return;
        }

        // Эмуляция фона
        stateFlags &= ~F_MUTATED;
        pendingImage = null;

        int ibw = drawable.getIntrinsicWidth();
        int ibh = drawable.getIntrinsicHeight();

        // A negative intrinsic size means the drawable has none, so the view size is used. A zero
        // width is treated the same.
        if(ibh < 0) {
            ibh = h;
        }

        if(ibw <= 0) {
            ibw = w;
        }

        // Height of the drawable when stretched to the full view width. Example: 100x50 view,
        // 40x40 drawable gives 100, so imageScale becomes 0.5, bounds are 50x50 at left 25, top 0.
        int visibleHeight = ibh * w / ibw;

        if(visibleHeight > h) {
            imageScale = scaleBy * h / visibleHeight;
        }

        // An exact fit at scale 1 is handed to View as a plain background.
        if(visibleHeight == h && imageScale == 1) {
            // Числа совпали, так изменение прозрачности на время нажатия не будет ранее происходить
            stateFlags |= F_PREVENABLED;

            // Tinting now and clearing F_PREVENABLED makes prepenablecol see the disabled state as
            // already handled.
            if(!isEnabled()) {
                // Местная копия. Растяжение ни к чему
                drawable = drawable.mutate();
                drawable.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                stateFlags |= F_MUTATED;
                stateFlags &= ~F_PREVENABLED;
            }
            else {
                drawable.clearColorFilter();
            }

            drawable.setBounds(0, 0, w, visibleHeight);

            // Stays set until draw, so calls made before then are queued in pendingImage.
            stateFlags |= F_INVALIDATING;
            // super is called to skip the overridden setBackground, which would enter changeImage
            // again.
            super.setBackground(drawable);
            invalidate();
            return;
        }

        // Размер другой, изображение масштабируется и выравнивается по центру
        int w1 = Math.round(imageScale * w);
        int h1 = Math.round(imageScale * visibleHeight);

        // Mutating keeps the color filter prepenablecol applies from reaching other users of the
        // drawable's shared state.
        drawable = drawable.mutate();

        // Integer division puts an odd leftover pixel on the right or bottom.
        int left = (w - w1) / 2;
        int top = (h - h1) / 2;

        drawable.setBounds(left, top, left + w1, top + h1);

        // F_MUTATED makes draw paint this drawable with these bounds itself, not through View.
        // F_PREVENABLED lets prepenablecol tint the new drawable when disabled.
        stateFlags |= F_MUTATED | F_INVALIDATING | F_PREVENABLED;

        super.setBackground(drawable);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // pendingImage is cleared first, so changeImage applies it now unless a redraw is still
        // outstanding.
        if(pendingImage != null) {
            Drawable drawable = pendingImage;
            pendingImage = null;
            changeImage(drawable, imageScale);
        }
        // A resize also refits the current image to the new size.
        else if(getBackground() != null) {
            // Passes requestedScale because imageScale may hold the reduced value from the last
            // fit.
            changeImage(getBackground(), requestedScale);
        }
    }

    /**
     * Дополнительные
     */
    protected float getAnimScale() {
        return animScale;
    }

    /**
     * Дополнительная
     */
    protected float getAnimAlpha()
    {
        // Subclasses multiply their own alpha into this.
        return 1;
    }

    protected void applyAnim() {
         // Calls made while an update is posted are skipped; the posted runnable reads the values
         // current when it runs.
         if((stateFlags & F_POST) != 0) {
             return;
         }

         stateFlags |= F_POST;
         CallProxy.post(() -> {
             setAlpha(getAnimAlpha());
             float scale = getAnimScale();
             setScaleX(scale);
             setScaleY(scale);
             stateFlags &= ~F_POST;
         });
    }

    /**
     * Flag bits sit above 0xFF because the low byte holds the press stage count.
     */
    static private int F_INTERNAL_SET = 1 << 12;
    static private int F_INVALIDATING = 1 << 13;
    static private int F_PRESSANIM = 1 << 14;

    static private int F_MUTATED = 1 << 10;
    static private int F_POST = 1 << 11;


    static private int F_PREVENABLED = 1 << 9;
    static private int F_PREVPRESSED = 1 << 8;
    private int disabledColor = 0xFFAAAAAA;

    /**
     * Starts as enabled, so prepenablecol acts only once the view is seen disabled.
     */
    private int stateFlags = F_PREVENABLED;

    /**
     * Вычисляет ширину по высоте.
     * Позволяет масштабировать изображения без лишних размеров.
     */
    public final int widthByHeight(int height) {
        // A waiting drawable is used before the current background. Example: height 48 with a
        // 32x16 drawable gives 96; without an intrinsic size the width equals the height.
        Drawable d = pendingImage;

        if(d == null) {
            d = getBackground();
        }

        int w = height;

        if(d != null) {
            int iw = d.getIntrinsicWidth();
            int ih = d.getIntrinsicHeight();

            if(iw > 0 && ih > 0) {
                w = height * iw / ih;
            }
        }

        return w;
    }

    @Override
    public void setBackground(Drawable background) {
        // Every background goes through fitting at scale 1.
        changeImage(background, 1);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Если внутри языка вызывается то задействуем родительскую
        if((stateFlags & F_INTERNAL_SET) != 0) {
            super.setOnClickListener(l);
            return;
        }

        // An outside listener becomes the action, so it also waits for the press stages.
        setAction(this, () -> l.onClick(this));
    }

    @Override
    public boolean callOnClick() {
        // Runs the action later through CallProxy without counting press stages, and always
        // reports that a listener ran.
        CallProxy.post(() -> onClickAction.run());
        return true;
    }

    private Drawable mutateDrawable()
    {
        Drawable res = getBackground();

        // The background is mutated only once; F_MUTATED also makes draw paint it directly.
        if(res != null && (stateFlags & F_MUTATED) == 0) {
            stateFlags |= F_MUTATED;
            res = res.mutate();
            super.setBackground(res);
        }

        return res;
    }

    private void upPressStage() {
        // Counts stages in the low byte. A tap: the shrink ends with F_PRESSANIM still set, so the
        // count becomes 1; the click makes it 2, runs the action and resets; either order works.
        int prs = (stateFlags & 0xFF) + 1;

        // The second stage fires the action and resets the count. A click with no shrink animation
        // running has no second stage to wait for, so it fires at once.
        if(prs >= 2 || (stateFlags & F_PRESSANIM) == 0) {
            if(onClickAction != null) {
                onClickAction.run();
            }
            prs = 0;
        }

        // Writes the count back while keeping every flag bit.
        stateFlags = prs | (stateFlags & ~0xFF);
    }

    @Override
    public void draw(Canvas canvas) {
        if(circlePaint != null) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getHeight() / 2, circlePaint);
        }

        // Tint is brought up to date before the image is drawn.
        prepenablecol();

        // View draws the background only when it is unmodified at scale 1; otherwise the drawable
        // is drawn with the bounds changeImage gave it.
        if((stateFlags & F_MUTATED) == 0 && imageScale == 1) {
            super.draw(canvas);
        }
        else {
            mutateDrawable().draw(canvas);
        }

        // This draw shows the last background, so a queued drawable can now be applied.
        stateFlags &= ~F_INVALIDATING;

        if(pendingImage != null) {
            Drawable drawable = pendingImage;
            pendingImage = null;
            changeImage(drawable, imageScale);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void setVisibility(int visibility) {
        if(visibility == GONE || visibility == INVISIBLE) {
            setAnimation(null);
        }

        super.setVisibility(visibility);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a change of the pressed state starts an animation.
        if(((stateFlags & F_PREVPRESSED) != 0) != isPressed()) {

            if(((stateFlags & F_PREVPRESSED) != 0)) {
                // Release: grows back, and at stop drops any stage count left by a press that gave
                // no click.
                Anim.animate(0.8f, 1f, 100, (value, stop) -> {
                    animScale = value;

                    if(stop) {
                        stateFlags &= ~0xFF;
                    }

                    applyAnim();
                });
            }
            else {
                // Press: shrinks, and F_PRESSANIM makes upPressStage wait for a second stage.
                stateFlags |= F_PRESSANIM;
                Anim.animate(1f, 0.8f, 100, (value, stop) -> {
                    animScale = value;
                    if(stop) {
                        upPressStage();
                        stateFlags &= ~F_PRESSANIM;
                    }
                    applyAnim();
                });
            }

            if(isPressed()) {
                stateFlags |= F_PREVPRESSED;
            }
            else {
                stateFlags &= ~F_PREVPRESSED;
            }
        }

        // Also runs on enabled changes, which update the drawable state.
        prepenablecol();
    }

    private void prepenablecol() {
        // F_PREVENABLED holds the last seen enabled state; when it was set and the view is now
        // disabled, the tint is applied, otherwise it is cleared.
        if(((stateFlags & F_PREVENABLED) != 0) != isEnabled()) {
            Drawable d = mutateDrawable();

            if(d != null) {
                if ((stateFlags & F_PREVENABLED) != 0) {
                    d.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN);
                }
                else {
                    d.clearColorFilter();
                }
            }

            if(isEnabled()) {
                stateFlags |= F_PREVENABLED;
            }
            else {
                stateFlags &= ~F_PREVENABLED;
            }
        }
    }
}
