/*
 * Measures an image view so its drawable keeps its proportions, optionally first shrinking the
 * space it may use to a fraction of a chosen ancestor's size. The constructor reads the XML
 * attributes once into final fields. onMeasure then subtracts padding from the incoming measure
 * specs, applies the ancestor cap, and scales the drawable's intrinsic size into the remaining box
 * on the chosen axes. It hands the resulting exact specs to ImageView.onMeasure, and where no size
 * can be derived it passes the original specs through unchanged.
 */
package com.garlevex.remixamo.djterbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that keeps the aspect ratio of its drawable, sizing itself on the axes chosen by
 * the 'adjustViewBounds' XML attribute; if the 'relativeToViewId' XML attribute names an
 * ancestor view, the available width and height are capped at 'widthRatio' and 'heightRatio'
 * times the width and height of that view
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int relativeToViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defaultStyle, 0);
        // adjustViewBounds is read as bit flags: bit 1 lets the width follow the drawable, bit 2
        // the height, so 3 sets both and 0 neither.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustViewBounds, 0) &
                1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustViewBounds, 0) &
                2) == 2;
        // -1 means no ancestor was named and switches the cap off.
        this.relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeToViewId,
                -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // With both ratios at 1.0 the ancestor walk is skipped even when an ID is set, so a ratio
        // must differ from 1.0 for any cap to apply.
        if (this.relativeToViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Cap the available size at a fraction of the ancestor with the given ID
            ViewParent parent = this.getParent();
            View view;
            // Climbs the parent chain until an ancestor's ID matches, or until getParent returns
            // null and the loop ends without capping.
            while ((view = (View) parent) != null) {
                if (view.getId() == this.relativeToViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        int relativeWidth;
                        // A fixed layout width is preferred, since MATCH_PARENT and WRAP_CONTENT
                        // are negative; otherwise the ancestor's last measured width is used,
                        // which is 0 before its first measure pass.
                        if (layoutParams.width > 0) {
                            relativeWidth = layoutParams.width;
                        } else {
                            relativeWidth = view.getMeasuredWidth();
                        }
                        double maxWidth = relativeWidth * this.widthRatio - horizontalPadding;
                        double maxHeight;
                        if (layoutParams.height > 0) {
                            maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
                        } else {
                            maxHeight = view.getMeasuredHeight() * this.heightRatio - verticalPadding;
                        }
                        // A non-positive cap is ignored, for example when padding exceeds the
                        // scaled size. Example: an ancestor 1000 px wide, widthRatio 0.5 and
                        // padding 20 give maxWidth 480, so an available 700 shrinks to 480.
                        if (maxWidth > 0.0 && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0 && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    break;
                }
                parent = view.getParent();
            }
        }
        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (this.adjustWidth && this.adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    // Both axes use the smaller scale so the drawable fits the box. Example: a
                    // 200x100 drawable in 480x300 gives scales 2.4 and 1.5… no: 480/200 = 2.4 and
                    // 300/100 = 3.0, so 2.4 wins and the result is 480x240 plus padding. abs keeps
                    // the scale non-negative when padding exceeds the spec size.
                    double scale = Math.min(Math.abs(availableWidth / intrinsicWidth),
                            Math.abs(availableHeight / intrinsicHeight));
                    // The + 0.5 rounds to the nearest pixel before padding is added back.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(
                                    (int) (intrinsicWidth * scale + 0.5) + horizontalPadding, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(
                                    (int) (intrinsicHeight * scale + 0.5) + verticalPadding, View.MeasureSpec.EXACTLY));
                } else {
                    // Drawables with no intrinsic size, such as plain colour drawables that report
                    // -1, fall back to the parent's specs.
                    super.onMeasure( widthMeasureSpec,  heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0) {
                    // Width keeps the incoming spec and height follows the drawable's proportions.
                    // Example: a 300 px available width and a 200x100 drawable give a height of
                    // 150 plus vertical padding.
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                            (int) (0.5 + availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth)
                                    + verticalPadding, View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure( widthMeasureSpec,  heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    // This mirrors the width-only case: a 300 px available height and a 200x100
                    // drawable give a width of 600 plus horizontal padding.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(
                            (int) (0.5 + availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight)
                                    + horizontalPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure( widthMeasureSpec,  heightMeasureSpec);
                }
            } else {
                super.onMeasure( widthMeasureSpec,  heightMeasureSpec);
            }
        } else {
            // Without a drawable there is nothing to keep in proportion, so ImageView measures
            // normally.
            super.onMeasure( widthMeasureSpec,  heightMeasureSpec);
        }
    }

}
