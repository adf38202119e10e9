// Stand-in for makeramen's RoundedTransformationBuilder (com.makeramen), building the Picasso fork's
// com.squareup.picasso2.Transformation: rounds the corners (or makes an oval) and draws a border.
package com.makeramen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso2.Transformation;

/**
 * Takes the border width and corner radius in dp and multiplies them by the system display
 * density, then build() copies all four settings into a Transformation. That Transformation masks
 * the source with a rounded rectangle or an oval, strokes any border and recycles the source.
 */
public class RoundedTransformationBuilder {

    private final float density = Resources.getSystem().getDisplayMetrics().density;
    private int borderColor;
    private float borderWidth;
    private float cornerRadius;
    private boolean oval;

    public RoundedTransformationBuilder borderColor(int color) {
        borderColor = color;
        return this;
    }

    public RoundedTransformationBuilder borderWidthDp(float width) {
        borderWidth = width * density;
        return this;
    }

    public RoundedTransformationBuilder cornerRadiusDp(float radius) {
        cornerRadius = radius * density;
        return this;
    }

    public RoundedTransformationBuilder oval(boolean oval) {
        this.oval = oval;
        return this;
    }

    public Transformation build() {
        final int borderColor = this.borderColor;
        final float borderWidth = this.borderWidth;
        final float cornerRadius = this.cornerRadius;
        final boolean oval = this.oval;
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                // The border is drawn centred on an edge inset by half its width, so it stays inside.
                float inset = borderWidth / 2;
                RectF rect = new RectF(inset, inset, source.getWidth() - inset, source.getHeight() - inset);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                if (oval) {
                    canvas.drawOval(rect, paint);
                } else {
                    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                }
                if (borderWidth > 0) {
                    Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
                    border.setStyle(Paint.Style.STROKE);
                    border.setStrokeWidth(borderWidth);
                    border.setColor(borderColor);
                    if (oval) {
                        canvas.drawOval(rect, border);
                    } else {
                        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, border);
                    }
                }
                source.recycle();
                return output;
            }

            @Override
            public String key() {
                return "rounded(r=" + cornerRadius + ", b=" + borderWidth + ", c=" + borderColor + ", oval=" + oval + ")";
            }
        };
    }
}
