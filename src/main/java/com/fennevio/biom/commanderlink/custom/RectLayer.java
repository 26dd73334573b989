/*
 * Draws a scanning frame over an ImageView's own content: a dimmed border, then a white rectangle
 * with a red line across its middle and thicker opaque corner marks. The rectangle is recomputed
 * from the view's size on every draw, so it follows resizes.
 */
package com.fennevio.biom.commanderlink.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RectLayer extends ImageView {
    private Rect rect;
    public RectLayer(Context context) {
        this(context,null);
    }

    public RectLayer(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public RectLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width=getWidth();
        int height=getHeight();
        // For a 1200×1000 view the rectangle is (100, 200, 1100, 700): one twelfth inset on each
        // side, from 20% to 70% of the height.
        rect=new Rect(width/12,height/5,width*11/12,height*7/10);
        Paint paint=new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(76);
        // The four translucent strips (alpha 76 of 255) tile the area outside the rectangle
        // without overlapping: the top and bottom strips span the full width, and the side strips
        // only fill the band between them.
        canvas.drawRect(0,0,width,rect.top,paint);
        canvas.drawRect(0,rect.bottom,width,height,paint);
        canvas.drawRect(0,rect.top,rect.left,rect.bottom,paint);
        canvas.drawRect(rect.right,rect.top,width,rect.bottom,paint);

        paint.setColor(Color.RED);
        paint.setAlpha(0xFF);
        paint.setStrokeWidth(3);
        // The red line sits at the vertical middle, top plus half the height (450 in the example),
        // and is inset 10 px from each side.
        canvas.drawLine(rect.left+10,rect.top+(rect.height()>>1),rect.right-10,rect.top+(rect.height()>>1),paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        // drawLines reads the array as pairs of points, giving the rectangle's four edges.
        canvas.drawLines(new float[]{rect.left,rect.top,rect.right,rect.top,
                rect.right,rect.top,rect.right,rect.bottom,
                rect.right,rect.bottom,rect.left,rect.bottom,
                rect.left,rect.top,rect.left,rect.bottom}
                ,paint);
        paint.setARGB(0xFF,0xFF,0x8D,0x16);
        paint.setStrokeWidth(5);
        // Each corner gets two 40 px strokes along its edges, eight lines in total.
        canvas.drawLine(rect.left,rect.top,rect.left+40,rect.top,paint);
        canvas.drawLine(rect.right-40,rect.top,rect.right,rect.top,paint);
        canvas.drawLine(rect.right,rect.top,rect.right,rect.top+40,paint);
        canvas.drawLine(rect.right,rect.bottom-40,rect.right,rect.bottom,paint);
        canvas.drawLine(rect.right-40,rect.bottom,rect.right,rect.bottom,paint);
        canvas.drawLine(rect.left,rect.bottom,rect.left+40,rect.bottom,paint);
        canvas.drawLine(rect.left,rect.bottom-40,rect.left,rect.bottom,paint);
        canvas.drawLine(rect.left,rect.top,rect.left,rect.top+40,paint);
    }
}
