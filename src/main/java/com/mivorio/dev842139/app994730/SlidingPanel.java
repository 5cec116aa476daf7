/*
 * A LinearLayout that takes an animation duration from a custom XML attribute, loads a fade
 * animation resource, and holds a listener that hides the panel when an animation it is attached
 * to ends. The nested saved-state type writes one visibility integer after the superclass state
 * and reads it back in the same order.
 */
package com.mivorio.dev842139.app994730;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ts = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable; when the layout omits it,
        // 300 is kept, the same as the field initializer.
        animationDuration = ts.getInt(0, 300);
        // The typed array is pooled, so it is recycled as soon as the one value has been read.
        ts.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Hides the panel once its animation has finished
    Animation.AnimationListener animationEndListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) { }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel also stops taking space in its parent's
            // layout.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) { }
    };

    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Reads in the same order writeToParcel writes: superclass state first, then the
            // visibility int.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Creator() {
            @Override
            public final SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
