/*
 * Draws a horizontal dashed line across the view's width, in a color taken from resources. Each
 * size change stores the new width and height and sets the stroke width to the view height. Each
 * draw pass then lays dashes along the top edge, with a gap equal to the dash length between them.
 */
package com.garberia.infanette.fragment.airlink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garberia.infanette.R;

public class DotView extends View {
    private Paint paint;
    private int width;
    private int height;
    private int dash;

    public DotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public DotView(Context context) {
        super(context);
        this.init(context);
    }

    private void init(Context context) {
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(context.getResources().getColor(R.color.line_gray));
        // Dash length is 3 dp rounded to whole pixels; at density 2.0 that is 6 px, so a new dash
        // starts every 12 px.
        this.dash = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Width stays 0 until onSizeChanged runs, and a view 10 px wide or less draws no dashes at
        // all.
        if (this.width > 10) {
            int i = 0;

            while (i < this.width) {
                canvas.drawLine(i, 0.0F, i + this.dash, 0.0F, this.paint);
                // draw one dash, then leave a gap of the same length
                i += this.dash * 2;
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        this.paint.setStrokeWidth(this.height);
        this.postInvalidate();
    }
}
