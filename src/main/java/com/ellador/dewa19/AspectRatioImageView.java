/*
 * Measures an image view so that its drawable keeps its aspect ratio. The constructor reads an
 * aspect-mode bit set, an optional ancestor id and two ratios from layout attributes. onMeasure
 * first narrows the available space, optionally to a fraction of that ancestor's size. It then
 * derives the height from the width, the width from the height, or both from a best fit, and hands
 * EXACTLY specs to the ImageView measure. When no drawable is set or its intrinsic size is
 * unusable, the incoming specs pass through unchanged.
 */
package com.ellador.dewa19;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Bit 0x01 of aspectMode sets heightFromWidth and bit 0x02 sets widthFromHeight. A value of 3
     * sets both and selects the fit-inside-the-box path.
     */
    private final boolean heightFromWidth, widthFromHeight;
    /**
     * -1 means no ancestor limit.
     */
    private final int relativeViewId;
    /**
     * Fractions of the ancestor's width and height, both 1.0 by default. While both stay 1.0 the
     * ancestor is never looked up.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        heightFromWidth= (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x01) == 0x01;
        widthFromHeight= (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x02) == 0x02;
        relativeViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioRelativeTo, -1);

        widthRatio= a.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1.0f);
        heightRatio= a.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight, 1.0f);

        // Every attribute has been copied into a final field before the TypedArray is handed back.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode= View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode= View.MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize= View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize= View.MeasureSpec.getSize(heightMeasureSpec);

        final int hPadding= getPaddingLeft() + getPaddingRight();
        final int vPadding= getPaddingTop() + getPaddingBottom();

        // Space left for the drawable itself; the spec size is used whatever its mode.
        double maxWidth= View.MeasureSpec.getSize(widthMeasureSpec) - hPadding,
                maxHeight= View.MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // limit the available size to a fraction of the size of the ancestor with the given id
        if (relativeViewId != -1) {
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                // Walks up from the parent until a view with relativeViewId turns up. Only the
                // first match counts, and if none is found the limits stay as they were.
                View v = (View) getParent();
                while (v != null) {
                    if (v.getId() == relativeViewId) {
                        final ViewGroup.LayoutParams lp = v.getLayoutParams();
                        if (lp != null) {
                            // A positive layout width is preferred over the measured width.
                            // Example: width 1000, widthRatio 0.5 and padding 20 give w = 480,
                            // which replaces a maxWidth of 780 but never raises a smaller one.
                            final double w =
                                    (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio
                                            - hPadding;
                            final double h =
                                    (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio
                                            - vPadding;
                            if (w > 0 && maxWidth > w) maxWidth = w;
                            if (h > 0 && maxHeight > h) maxHeight = h;
                        }
                        break;
                    } else {
                        v = (View) v.getParent();
                    }
                }
            }
        }

        final Drawable d= getDrawable();
        if (d != null) {
            if (this.heightFromWidth && this.widthFromHeight) {
                final double dWidth= d.getIntrinsicWidth(), dHeight= d.getIntrinsicHeight();
                if (dWidth > 0 && dHeight > 0) {
                    // Taking the smaller scale fits the drawable inside both limits, and Math.abs
                    // keeps the scale non-negative. Example: a 200x100 drawable with maxWidth 480
                    // and maxHeight 300 gives scales 2.4 and 3, so 2.4 wins and the content is
                    // 480x240.
                    final double hScale= Math.abs(maxWidth / dWidth);
                    final double vScale= Math.abs(maxHeight / dHeight);
                    final double scale= Math.min(hScale, vScale);

                    final double newWidth= dWidth * scale;
                    final double newHeight= dHeight * scale;

                    // Adding .5 before the int cast rounds to the nearest pixel. Padding is added
                    // back so the EXACTLY sizes cover the whole view.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) (.5 + newWidth)
                                    + hPadding, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec((int) (.5 + newHeight) + vPadding,
                                    View.MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report -1, which lands here.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.heightFromWidth) {
                final double dWidth= d.getIntrinsicWidth();
                if (dWidth > 0) {
                    final double displayWidth= maxWidth;
                    final double dHeight = d.getIntrinsicHeight();
                    // Example: maxWidth 480 and a 200x100 drawable give a height of 240 plus
                    // vertical padding; the width spec passes through unchanged.
                    final double displayHeight= displayWidth * dHeight / dWidth;
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                            (int) (0.5d + displayHeight) + vPadding, View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (this.widthFromHeight) {
                final double dHeight= d.getIntrinsicHeight();
                if (dHeight > 0) {
                    final double displayHeight= maxHeight;
                    final double dWidth = d.getIntrinsicWidth();
                    // Mirror of the height case: maxHeight 300 with a 200x100 drawable gives a
                    // width of 600 plus horizontal padding.
                    final double displayWidth= displayHeight * dWidth / dHeight;
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(
                            (int) (0.5d + displayWidth) + hPadding, View.MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
