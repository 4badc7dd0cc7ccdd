/*
 * A Picasso Transformation that first cuts the centred square of the image, then paints that
 * square through a clamped shader into a circle on a transparent ARGB_8888 bitmap.
 */
package com.almerex.secturapp.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops the image to the largest centred circle.
 */
public class CircleTransform implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        // The side is the shorter edge. For a 400×300 image, size is 300 and the crop starts at x
        // 50, y 0.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap cuadro = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        // createBitmap can return the source itself when the crop covers all of it, so the source
        // is recycled only when it is a different bitmap.
        if (cuadro != source) {
            source.recycle();
        }
        Bitmap circulo = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(cuadro, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size / 2f;
        new Canvas(circulo).drawCircle(r, r, r, paint);
        cuadro.recycle();
        return circulo;
    }

    @Override
    public String key() {
        // Picasso uses this key to tell cached transformed images from the plain ones.
        return "circle";
    }
}
