/*
 * An ImageView that sizes itself to match the aspect ratio of its drawable. The constructor reads
 * the adjust flags, an optional ancestor id and two ratios once. onMeasure first takes the space
 * the parent offers minus padding, and may shrink it to a fraction of a named ancestor's size. It
 * then builds exact measure specs scaled from the drawable's intrinsic size and passes them to
 * ImageView's onMeasure. When nothing applies, it falls back to the incoming specs.
 */
package com.mivorio.dev640835.app641925;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(final Context context, final AttributeSet attributes) {
		this(context, attributes, 0);
	}
	public AspectRatioImageView(final Context context, final AttributeSet attributes, final int defStyle) {
		super(context, attributes, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit field: bit 1 sets adjustWidth, bit 2 sets adjustHeight, and a value
		// of 3 sets both.
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0)) & 1) == 1;
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0)) & 2) == 2;
		// A value of -1 means no ancestor is named, and the ancestor search in onMeasure is
		// skipped.
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
		// The ratios default to 1. If both stay at 1, the ancestor limit is not applied even when
		// relativeToId is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}
	@Override protected void onMeasure(final int specWidth, final int specHeight) {
		final int specModeWidth = MeasureSpec.getMode(specWidth);
		final int specModeHeight = MeasureSpec.getMode(specHeight);
		final int specSizeWidth = MeasureSpec.getSize(specWidth);
		final int specSizeHeight = MeasureSpec.getSize(specHeight);
		final int paddingWidth = getPaddingLeft()+getPaddingRight();
		final int paddingHeight = getPaddingTop()+getPaddingBottom();
		double widthMax = MeasureSpec.getSize(specWidth)-(paddingWidth);
		double heightMax = MeasureSpec.getSize(specHeight)-(paddingHeight);
		if (relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
			// walk up the ancestors until the view with relativeToId is found
			for (ViewParent ancestor = getParent(); ancestor instanceof View; ancestor = ancestor.getParent()) {
				final View parent = (View)ancestor;
				if (relativeToId == parent.getId()) {
					final ViewGroup.LayoutParams relativeLayoutParams = parent.getLayoutParams();
					if (relativeLayoutParams != null) {
						// A positive layout width is used as it stands. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's measured width is used
						// instead. Example: ratio 0.5, width 600, padding 20 gives 0.5*600-20 =
						// 280.
						final double widthLimit = widthRatio*(relativeLayoutParams.width > 0 ? relativeLayoutParams.width : parent.getMeasuredWidth())-paddingWidth;
						final double heightLimit = heightRatio*(relativeLayoutParams.height > 0 ? relativeLayoutParams.height : parent.getMeasuredHeight())-paddingHeight;
						// Limits only tighten the space. A limit of zero or below, for instance
						// from an ancestor not yet measured, leaves the spec size in place.
						if (widthLimit > 0 && widthMax > widthLimit) widthMax = widthLimit;
						if (heightLimit > 0 && heightMax > heightLimit) heightMax = heightLimit;
					}
					break;
				}
			}
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				final double width = drawable.getIntrinsicWidth();
				final double height = drawable.getIntrinsicHeight();
				if (width > 0 && height > 0) {
					// The smaller scale makes the image fit both bounds. Example: 300x400
					// available and a 100x50 drawable give scales 3 and 8, so 3 is used. The
					// result is 300x150 plus padding, and the +0.5 rounds to the nearest pixel.
					final double ratioLimit = Math.min(Math.abs(widthMax/width),Math.abs(heightMax/height));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)((width*ratioLimit)+0.5)+(paddingWidth),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec((int)((height*ratioLimit)+0.5)+paddingHeight,MeasureSpec.EXACTLY));
				} else
					super.onMeasure(specWidth, specHeight);
			} else if (adjustWidth) {
				final double width = drawable.getIntrinsicWidth();
				final double height = drawable.getIntrinsicHeight();
				// The width spec is kept and the height is derived from it. Example: widthMax 300
				// and a 200x100 drawable give a height of 150 plus vertical padding.
				if (width > 0)
					super.onMeasure(specWidth, MeasureSpec.makeMeasureSpec((int)(((widthMax*height)/width)+0.5)+paddingHeight, MeasureSpec.EXACTLY));
				else
					super.onMeasure(specWidth, specHeight);
			} else if (adjustHeight) {
				final double width = drawable.getIntrinsicWidth();
				final double height = drawable.getIntrinsicHeight();
				// Mirrors the width case. The height spec is kept and the width is
				// heightMax*width/height, rounded, plus horizontal padding.
				if (height > 0)
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(((heightMax*width)/height)+0.5)+(paddingWidth), MeasureSpec.EXACTLY), specHeight);
				else
					super.onMeasure(specWidth, specHeight);
			} else
				super.onMeasure(specWidth, specHeight);
		} else
			super.onMeasure(specWidth, specHeight);
	}
}
