/*
 * Volley network image view that crops each bitmap it receives into a circle before showing it.
 * setImageBitmap intercepts the decoded bitmap, getCircularBitmap paints it through a shader onto
 * a square transparent canvas sized to the shorter side, and the result is wrapped in a
 * BitmapDrawable using the stored context's resources.
 */
package com.mirivik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class CircularNetworkImageView extends NetworkImageView {

    Context mContext;

    public CircularNetworkImageView(Context context) {
        super(context);
        this.mContext = context;
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs) {
        // Delegates to the three-argument constructor with a default style of 0.
        this(context, attrs, 0);
        this.mContext = context;
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }


    @Override
    public void setImageBitmap(Bitmap bm) {

        // A null bitmap is ignored, so whatever drawable was already shown stays in place.
        if (bm == null) {
            return;
        }

        BitmapDrawable newImg = new BitmapDrawable(mContext.getResources(), getCircularBitmap(bm));
        setImageDrawable(newImg);

    }

    public Bitmap getCircularBitmap(Bitmap bitmap) {
        Bitmap output;

        // For a 200x120 source the output is 120x120.
        int squareSize = Math.min(bitmap.getWidth(), bitmap.getHeight());

        output = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The shader maps the source at the canvas origin without scaling, so a 200x120 source
        // contributes only its left 120x120 region.
        BitmapShader shader = new  BitmapShader(bitmap,  BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        RectF rect = new RectF(0.0f, 0.0f, squareSize, squareSize);
        // Integer division: a 121-pixel square gives a radius of 60.
        float roundPx = squareSize / 2;
        // A rounded rectangle whose corner radius is half its side is a circle, and the pixels
        // outside it stay transparent because ARGB_8888 bitmaps start cleared.
        canvas.drawRoundRect(rect, roundPx, roundPx, paint);

        return output;
    }

}
