/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio, using flags and
 * ratios read once from styled attributes in the constructor. onMeasure starts from the spec sizes
 * minus padding and may cap them by a fraction of a named ancestor's size. It then derives the
 * height from the width, the width from the height, or both by uniform scaling, and passes exact
 * specs to ImageView's own measure. With no drawable, no flag, or an unusable intrinsic size, the
 * incoming specs pass through unchanged.
 */
package com.mivorio.dev842139.app994730;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean widthFromHeight;
	private final boolean heightFromWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
	                   int defStyle) {
	    super(context, attrs, defStyle);
	    final TypedArray customAttributes 
	        = context.obtainStyledAttributes(
	              attrs, 
	              R.styleable.AspectRatioImageView, 
	              defStyle, 
	              0);
	    // Attribute 0 is read as a bit set: bit 1 turns on heightFromWidth and bit 2 turns on
	    // widthFromHeight, so a value of 3 sets both and selects the uniform-scale branch in
	    // onMeasure.
	    heightFromWidth = ((customAttributes.getInt(0, 0) & 1) == 1);
	    widthFromHeight = ((customAttributes.getInt(0, 0) & 2) == 2);
	    // -1 means no ancestor id was given, and onMeasure then skips the ancestor cap.
	    parentId = customAttributes.getResourceId(2, -1);
	    // Both ratios default to 1, and when both stay 1 the ancestor walk is skipped even if an
	    // id is set.
	    widthRatio = customAttributes.getFloat(3, 1);
	    heightRatio = customAttributes.getFloat(1, 1);
	    // Recycling follows the last read; the fields are final, so every value has to be taken
	    // here.
	    customAttributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int psw = getPaddingLeft() + getPaddingRight();
		int psh = getPaddingTop() + getPaddingBottom();
		double mw = MeasureSpec.getSize(widthMeasureSpec) - psw, mh = MeasureSpec.getSize(heightMeasureSpec) - psh;

		// Limit the available size to a fraction of the size of the ancestor with the configured id
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// Walks up from the direct parent and stops at the first ancestor with the id, whether
			// or not it has layout params, or at the window's root, which is no View.
			ViewParent vp = this.getParent();
			while (vp instanceof View) {
				View iv = (View) vp;
				if (iv.getId() == parentId) {
					ViewGroup.LayoutParams ivlp = iv.getLayoutParams();
					if (ivlp != null) {
						// A positive layout width is a fixed size; otherwise the ancestor's last
						// measured width is used. Example: layout width 400, widthRatio 0.5 and
						// padding 20 give tmpw = 180.
						double tmph, tmpw = (ivlp.width > 0 ? ivlp.width : iv.getMeasuredWidth()) * widthRatio - psw;
						if (ivlp.height > 0) {
							tmph = ivlp.height * heightRatio - psh;
						} else {
							tmph = iv.getMeasuredHeight() * heightRatio - psh;
						}

						// The cap only ever shrinks the available size, and a zero or negative
						// result is ignored.
						if (tmpw > 0 && mw > tmpw) {
							mw = tmpw;
						}

						if (tmph > 0 && mh > tmph) {
							mh = tmph;
						}
					}
					// Clearing vp ends the loop at the first ancestor whose id matches.
					vp = null;
				} else {
					vp = iv.getParent();
				}
			}
		}
		
		Drawable d = this.getDrawable();
		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				double dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					// The smaller factor fits the whole drawable in both directions. Example:
					// drawable 200x100, mw 300, mh 100 gives scale min(1.5, 1.0) = 1, so 200x100
					// plus padding; the +0.5 rounds to the nearest pixel.
					double scale = Math.min(Math.abs(mw / dw), Math.abs(mh / dh));
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (dw * scale + 0.5) + psw, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (dh * scale + 0.5) + psh, MeasureSpec.EXACTLY)
					);
				} else {
					// An intrinsic size of zero or less (for example -1 when the drawable has
					// none) can't give a ratio.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				double iw = d.getIntrinsicWidth();
				if (iw > 0) {
					// Height = intrinsicHeight * mw / intrinsicWidth; a 200x100 drawable with mw
					// 300 gets height 150 plus vertical padding, while the width spec passes
					// through untouched.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicHeight() * mw / iw + 0.5) + psh, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					// This mirrors the branch above: width = intrinsicWidth * mh / intrinsicHeight
					// plus horizontal padding, and the height spec is kept.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (d.getIntrinsicWidth() * mh / ih + 0.5) + psw, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
