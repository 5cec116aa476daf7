/*
 * An ImageView that reads a tint color or color state list from the first attribute of a custom
 * styleable and applies it as a color filter with SRC_IN by default. drawableStateChanged applies
 * the tint again when the list is stateful, so pressed or focused states change the color.
 * setTintList replaces both list and mode at runtime, and null clears the filter.
 */
package com.mivorio.dev842139.app994730;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTint(context, attrs, defStyle);
    }

    private void applyTint() {
        if (this.tintList != null) {
            // The color is chosen for the view's current drawable state; 0 is used when the list
            // has no match.
            this.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

                // A color resource reference is resolved through AppCompat, otherwise the value is read directly
                int colorResId = a.getResourceId(0, 0);
                // A resource reference goes through AppCompatResources so selector files load on
                // older platforms too; a literal color is read straight from the attribute.
                if (colorResId != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, colorResId);
                } else {
                    this.tintList = a.getColorStateList(0);
                }

                a.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) { }
        }
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;
        if (this.tintList != null) {
            // invalidate redraws the view with the new filter; a null list removes any filter set
            // earlier.
            super.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);

            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Lists that are not stateful give the same color in every state, so they need not be
        // applied again.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
