/*
 * A SeekBar that draws its own track and thumb plus a value label bitmap above the thumb, growing
 * its measured height by the label's height to make room. The label text depends on mMode: 0 shows
 * the progress, 1 shows progress+1, and any other value shows a sleep duration in minutes, hours,
 * days or never. Each draw also fills mParams with margins that centre a second label drawable
 * over the thumb in content coordinates, which ControlPanelActivity reads when a drag starts.
 */
package com.qualaro.myvapors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class CustSeekBar extends SeekBar {
	
	/**
	 * Context kept from the constructor to look up the label's unit strings.
	 */
	Context mConetxt;

	Bitmap labelBackground = null;
	Rect mRect, barBounds = null;
	Point labelPos = null;
	Paint labelTextPaint = null;
	Rect labelTextRect = null;
	int thumbX;
	String labelText;
	float progressPosX;
	View mView = null;
	/**
	 * Floating label margins, rewritten on every onDraw; getParams returns this same object.
	 */
	RelativeLayout.LayoutParams mParams;
	/**
	 * Subtracted from the global top so the margins are relative to the content area; 0 until
	 * setStatusBarHeight is called.
	 */
	int mStatusBarHeight;
	int viewWidth, barHeight;
	
	int mMode = 0;
	
	public CustSeekBar(Context context) {
		super(context);
		this.mConetxt = context;
		init(context);
	}

	public CustSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mConetxt = context;
		init(context);
	}

	public CustSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mConetxt = context;
		init(context);
	}

	void init(Context context) {
		mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mRect = new Rect();
		// Loaded once; onMeasure and onDraw use plain SeekBar behaviour only when this is null.
		labelBackground = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.thumb_label)).getBitmap();
		barBounds = new Rect();
		labelPos = new Point();
		labelTextRect = new Rect();
		
		labelTextPaint = new Paint();
		labelTextPaint.setTextSize(context.getResources().getDimension(R.dimen.setting_label_txt_size));

		labelTextPaint.setColor(Color.WHITE);
	} 

	public void setMode(int mode) {
		mMode = mode;
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Keeps the measured width and height in viewWidth and barHeight for onDraw, then adds the
		// label's height so the label fits above the bar.
		if(labelBackground != null) {
			viewWidth = getMeasuredWidth();
			barHeight = getMeasuredHeight(); 
			setMeasuredDimension(viewWidth, barHeight+labelBackground.getHeight());
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if(labelBackground != null) {
			Drawable progressDrawable = getProgressDrawable();
			Drawable thumbDrawable = getThumb();

			// The track starts below the label, and its right end is pulled in by half the label
			// width plus the padding.
			barBounds.left = getPaddingLeft();
			barBounds.top = labelBackground.getHeight()+getPaddingTop();
			barBounds.right = barBounds.left + viewWidth - labelBackground.getWidth()/2 - getPaddingRight() - getPaddingLeft();
			barBounds.bottom = barBounds.top + barHeight - getPaddingBottom() - getPaddingTop();

			//Calculate the position of the top left corner of the label
			progressPosX = barBounds.left + (getProgress() * barBounds.width() / getMax());
			// Progress becomes x using integer math before widening: on a 300 px track with max
			// 100, progress 50 gives left+150. The label is then centred on that point, shifted
			// right by half the thumb width.
			labelPos.x = ((int)progressPosX) - labelBackground.getWidth()/2 + thumbDrawable.getIntrinsicWidth()/2;
			labelPos.y = getPaddingTop();

			//Draw the seek bar progress drawable
			progressDrawable.setBounds(barBounds.left,
					barBounds.top + (barHeight - getMinimumHeight())/2,
					barBounds.right + thumbDrawable.getIntrinsicWidth(),
					barBounds.top + (barHeight + getMinimumHeight())/2);
			progressDrawable.draw(canvas);

if(mMode == 0)
	labelText = String.format("%d", getProgress());
else if(mMode == 1)
	labelText = String.format("%d", getProgress()+1);
else {
	// Same bands as ControlPanelActivity.setLabel, so the bar's label and the floating label read
	// alike.
	if(getProgress()>=0 && getProgress()<=58)
		labelText = String.format("%d", getProgress()+1)+mConetxt.getResources().getString(R.string.min);
	else if(getProgress()>=59 && getProgress()<=117)
		labelText = String.format("%d", ((getProgress()-58)*23+58)/59)+mConetxt.getResources().getString(R.string.hr);
	else if(getProgress()>=118 && getProgress()<=176)
		labelText = String.format("%d", ((getProgress()-117)*10+58)/59)+mConetxt.getResources().getString(R.string.day);
	else labelText = mConetxt.getResources().getString(R.string.never);
}
			
			labelTextPaint.getTextBounds(labelText, 0, labelText.length(), labelTextRect);

			canvas.drawBitmap(labelBackground, labelPos.x, labelPos.y, null);
			// Centres the text in the bitmap from its measured bounds; adding half the text height
			// to the middle sets the baseline so the glyphs sit centred vertically.
			canvas.drawText(labelText, labelPos.x + (labelBackground.getWidth()/2) - labelTextRect.width()/2, labelPos.y + (labelBackground.getHeight()/2) + labelTextRect.height()/2, labelTextPaint);
			
			//Draw the thumb nail
			thumbX = ((int)progressPosX) - getThumbOffset();
			// The thumb starts at the progress x minus the thumb offset and is top-aligned with
			// the track.
			thumbDrawable.setBounds(thumbX,
					barBounds.top, thumbX + thumbDrawable.getIntrinsicWidth(),
					barBounds.top + thumbDrawable.getIntrinsicHeight());
			thumbDrawable.draw(canvas);
			// The bar's rectangle in window coordinates, which the floating label margins below
			// are worked out from.
			getGlobalVisibleRect(mRect);
			
			Drawable drawable = this.getResources().getDrawable(R.drawable.thumb_label2);
			// The top margin lines the second drawable's bottom up with the label bitmap's bottom
			// edge, and the left margin centres it on the label.
			mParams.topMargin = mRect.top - mStatusBarHeight - drawable.getIntrinsicHeight() + labelBackground.getHeight();
			mParams.leftMargin = mRect.left + labelPos.x + labelBackground.getWidth()/2 - drawable.getIntrinsicWidth()/2;
		}
		else {
			super.onDraw(canvas);
		}
	}
	
	void setView(View v) {
		this.mView = v;
	}

	void setStatusBarHeight(int v) {
		this.mStatusBarHeight = v;
	}
	
	/**
	 * Same margins as the end of onDraw but with the given status bar height, using mRect and
	 * labelPos from the last draw; it returns the shared mParams object.
	 */
	RelativeLayout.LayoutParams getParams(int statusBarHeight) {
		Drawable drawable = this.getResources().getDrawable(R.drawable.thumb_label2);
		mParams.topMargin = mRect.top - statusBarHeight - drawable.getIntrinsicHeight() + labelBackground.getHeight();
		mParams.leftMargin = mRect.left + labelPos.x + labelBackground.getWidth()/2 - drawable.getIntrinsicWidth()/2;
		return mParams;
	}
}
