/*
 * Custom ImageView that, on each draw, paints a filled dark-grey disc and a gradient ring sized
 * from the bitmap of its current drawable, using only that bitmap's width and height, not its
 * pixels. One Paint is reconfigured in turn for the fill and then the stroke, so the order of the
 * shader, style and color calls in onDraw matters. The foreground setters store a Drawable wired
 * to this view, then request a new layout and redraw.
 */
package com.qualaro.myvapors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaskedImageView extends ImageView {
    /**
     * Created by every constructor and reused on each onDraw, so settings from the previous draw,
     * such as stroke style or shader, stay until overwritten.
     */
    private Paint mPaint = null;
    private Bitmap srcBitmap;
    
    public MaskedImageView(Context context) {
        super(context);
        this.mPaint = new Paint();
    }
    
    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mPaint = new Paint();
    }
    
    public MaskedImageView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
        this.mPaint = new Paint();
    }
    
    float arc = 180;
    @Override
    protected void onDraw(Canvas canvas) {
    	// Requires the current drawable to be a BitmapDrawable; with none set or another type, the
    	// cast or getBitmap call throws before anything is drawn.
    	Bitmap srcBitmap = ((BitmapDrawable)this.getDrawable()).getBitmap();

        // Center uses integer halves, so a 201x201 bitmap gives center (100,100); the gradient
        // runs from grey at its start angle round to blue.
        Shader shader = new SweepGradient(srcBitmap.getWidth()/2, srcBitmap.getHeight()/2,
                Color.argb(255, 140, 140, 140),
                Color.argb(255, 21, 173, 228));
        Matrix matrix = new Matrix();
        shader.getLocalMatrix(matrix);
        // setRotate replaces the matrix read on the previous line; turning the sweep 90 degrees
        // about the center moves the gradient's start from 3 o'clock to 6 o'clock, where the arc
        // below also starts.
        matrix.setRotate(90, srcBitmap.getWidth()/2, srcBitmap.getHeight()/2);
        shader.setLocalMatrix(matrix);
        mPaint.setAntiAlias(true);
        
        // The shader must be cleared so the disc is filled with the flat color rather than the
        // gradient.
        mPaint.setShader(null);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.argb(255, 88, 88, 88));
        // Radius is half the width, so a 200x200 bitmap gives a disc of radius 100 around
        // (100,100).
        canvas.drawCircle(srcBitmap.getWidth()/2,
        		srcBitmap.getHeight()/2,
        		srcBitmap.getWidth()/2, mPaint);

        mPaint.setShader(shader);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(10);
        // The rect is inset by 5 because a 10-wide stroke is centered on its path; for 200x200 the
        // ring covers 0 to 10 pixels in from the edge, and the 360-degree sweep closes it into a
        // full ring.
        canvas.drawArc(new RectF(5, 5, srcBitmap.getWidth() - 5, srcBitmap.getHeight() - 5),
        		90, 360, true, mPaint);
    }
    
    private Drawable	foregroundDrawable;
    
    /**
     * Returns the drawable for the foreground.
     */
    private Drawable getForegroundDrawable() {
        return foregroundDrawable;
    }
    
    /* (non-Javadoc)
     * @see android.widget.ImageView#setImageBitmap(android.graphics.Bitmap)
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
    	super.setImageBitmap(bm);
    	srcBitmap = bm;
    	invalidate();
    }
    
    public void setForegroundResource(int resId) {
        setForegroundDrawable(getContext().getResources().getDrawable(resId));
    }
    
    /**
     * Sets the drawable used as the foreground of the view.
     *
     * @param d The drawable to be used as the foreground.
     */
    public void setForegroundDrawable(Drawable d) {
        // The callback lets the drawable request redraws of this view; a null argument throws
        // here.
        d.setCallback(this);

        // Visibility mirrors the view's, with restart false so a running animation is not
        // restarted.
        d.setVisible(getVisibility() == VISIBLE, false);
        foregroundDrawable = d;
        
        requestLayout();
        invalidate();
    }
}
