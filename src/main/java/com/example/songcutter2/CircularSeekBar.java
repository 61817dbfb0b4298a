/*
 * Draws a 300-degree ring with two draggable thumbs and turns their angles into a start and an end
 * position within the total length given to setFullProgress. onMeasure passes the view size to
 * init, which builds the paints, the radius and the arc bounds that onDraw and getTouchDegrees
 * read. onDraw also stores each thumb's centre, and onTouchEvent hit-tests those centres on
 * ACTION_DOWN. Later moves rewrite startAngle or endAngle, and calculateProgress maps them to
 * progress before the listener is told. Angles are canvas degrees, clockwise from three o'clock,
 * so the ring runs from 240 down to -60 with a gap at the top.
 */
package com.example.songcutter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pogerapp.songcutter.R;

public class CircularSeekBar extends ImageView {

	Handler h;
	private Paint paint;
	private int width, height;
	private float halfHeight, halfWidth, radius;
	private RectF rectf;
	private boolean enabled = true;

	/**
	 * Both thumbs start with the normal bitmap; a press swaps only the thumb that was hit to
	 * thumbPressed, and ACTION_UP swaps it back.
	 */
	private Bitmap thumbNormal = BitmapFactory.decodeResource(getResources(), R.drawable.scrubber_normal);
	private Bitmap thumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.scrubber_pressed);
	private Bitmap secondThumb = thumbNormal;
	private Bitmap thumb = thumbNormal;
	/**
	 * At 240 and -60 the thumbs sit at the two ends of the ring, so the selection starts out
	 * covering the whole length; the start angle is kept at or above the end angle.
	 */
	private double startAngle = 240, endAngle = -60;
	
	private double startProgress = 0, endProgress =0;
	
	/**
	 * Read once from the normal bitmap, it both centres each thumb bitmap on its point and sets
	 * the half-side of the square touch area around each thumb.
	 */
	private int thumbHalfWidth = thumb.getWidth() / 2;

	private SeekBarChangeListener scl;
	private float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
	/**
	 * 0 means no thumb is being dragged, 1 the start thumb and 2 the end thumb.
	 */
	private int selectedThumb = 0;
	private Paint textPaint;
	private Canvas canvas;
	private double fullProgress = 0;
	private String textInCircle = "";
	Context context = null;
	
	interface SeekBarChangeListener {
		public void seekBarUp();
		public void seekBarDown();
		public void SeekBarValueChanged(double startProgress, double endProgress);		
	}
	
	public CircularSeekBar(Context context) {
		super(context);		
	}

	public CircularSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		height = getDefaultSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

		if (height > 0) {
			init();
		}
	}
	public int dpToPx(int dp)
	{
	    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
	    // Scales by the ratio of xdpi to 160, so on a 320 xdpi screen dpToPx(2) returns 4.
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	public void init() {
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(dpToPx(2));
		
		// Before the first measure, width and height are 0, so the constructors' init call leaves
		// a zero-size ring until onMeasure calls init again.
		halfWidth = width / 2;
		halfHeight = height / 2;

		// Pulling the radius in by more than half a thumb width keeps the thumbs drawn on the ring
		// inside the view.
		radius = (float) (halfWidth - thumb.getWidth() / 1.7);

		rectf = new RectF(halfWidth - radius, halfHeight - radius, halfWidth
				+ radius, halfHeight + radius);
		
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		
		textPaint.setTextSize(dpToPx(40));
		// The typeface is applied only when init runs after setContext, as in the onMeasure calls
		// that follow the activity's setContext.
		if(context != null)
		{
		Typeface tFace = Typeface.createFromAsset (context.getAssets(), "segoeuil.ttf");
		textPaint.setTypeface(tFace);
		}	
		
	}
	
	public void setContext(Context context){
		this.context = context;		
	}
	
	public void setFullProgress(double progress){
		fullProgress = progress;
		endProgress = progress;
		calculateProgress();
	}
	
	public void setTextInCircle(String text){
		textInCircle = text;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.canvas = canvas;
		
		canvas.drawColor(Color.BLACK);
		paint.setColor(Color.WHITE);
		// The background track starts at -60 and sweeps 300 degrees clockwise to 240, which leaves
		// a 60-degree gap at the top.
		canvas.drawArc(rectf, -60, 300, false, paint);
		
		//start thumb calculation
		x1 = (float) (halfWidth + radius * Math.cos(Math.toRadians(startAngle)));
		y1 = (float) (halfHeight + radius * Math.sin(Math.toRadians(startAngle)));
		canvas.drawBitmap(thumb, x1 - thumbHalfWidth, y1 - thumbHalfWidth,
				paint);

		//end thumb calculation

		x2 = (float) (halfWidth + radius * Math.cos(Math.toRadians(endAngle)));
		y2 = (float) (halfHeight + radius * Math.sin(Math.toRadians(endAngle)));
		canvas.drawBitmap(secondThumb, x2 - thumbHalfWidth, y2 - thumbHalfWidth,
				paint);
			
		paint.setColor(Color.parseColor("#e2231a"));		
		// The selection arc is 2dp thicker, and the width is restored afterwards because the same
		// Paint draws the next frame's track.
		paint.setStrokeWidth(paint.getStrokeWidth() + dpToPx(2));
		// endAngle - startAngle is negative, so the arc runs counter-clockwise from the start
		// thumb to the end thumb; with 240 and -60 the sweep is -300, the full ring.
		canvas.drawArc(rectf, (float) startAngle, (float) ((endAngle - startAngle)),
				false, paint);
		
		paint.setStrokeWidth(paint.getStrokeWidth() - dpToPx(2));
		paint.setColor(Color.WHITE);
		
		if(!"".equals(textInCircle)){
			// The text is shifted left of the centre by its measured width divided by 1.7 and
			// dropped 15dp below the middle.
			this.canvas.drawText(textInCircle, (float)(halfWidth - textPaint.measureText(textInCircle) / 1.7), halfHeight + dpToPx(15), textPaint);						 
		}
	}
	
	public void setSeekBarChangeListener(SeekBarChangeListener scl){
		this.scl=scl;
	}
	
	/**
	 * Returns 0 at the top of the circle and 90 at the right; the callers subtract 90 to get back
	 * to canvas angles.
	 */
	private double getTouchDegrees(float xPos, float yPos) {
		float x = xPos - halfWidth;
		float y = yPos - halfHeight;
		// angle measured from the top of the circle, clockwise
		double angle = Math.toDegrees(Math.atan2(y, x)) + 90;
		if (angle < 0) {
			angle += 360;
		}
		if (angle > 360) {
			angle -= 360;
		}
		return angle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// When the view is disabled, touches are ignored but still consumed, because true is
		// returned either way.
		if (enabled) {
			int mx = (int) event.getX();
			int my = (int) event.getY();

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				scl.seekBarDown();
				// check start thumb
				if (mx >= x1 - thumbHalfWidth && mx <= x1 + thumbHalfWidth
						&& my >= y1 - thumbHalfWidth
						&& my <= y1 + thumbHalfWidth) {
					selectedThumb = 1;
					thumb = thumbPressed;
				}

				// check end thumb
				if (mx >= x2 - thumbHalfWidth && mx <= x2 + thumbHalfWidth
						&& my >= y2 - thumbHalfWidth
						&& my <= y2 + thumbHalfWidth) {
					selectedThumb = 2;
					secondThumb = thumbPressed;
				}

				break;
			case MotionEvent.ACTION_UP:
				thumb = thumbNormal;
				secondThumb = thumbNormal;
				selectedThumb = 0;
				scl.seekBarUp();
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// move the selected thumb
				if (selectedThumb == 1) {
					startAngle = getTouchDegrees(mx, my);
					// Touch degrees 330 and 30 become canvas angles 240 and -60, the ring's ends.
					// Dragging the start thumb below 30 hands the gesture over to the end thumb.
					if (startAngle > 330) {
						startAngle = 330;
					}
					if (startAngle < 30) {
						selectedThumb = 2;
						startAngle = 330;
					}
					startAngle -= 90;
					// Once the start thumb passes the end thumb, selectedThumb becomes 2, and the
					// separate end-thumb block below runs in this same event.
					if(startAngle < endAngle)
						selectedThumb = 2;
				}
				if (selectedThumb == 2) {
					endAngle = getTouchDegrees(mx, my);
					if (endAngle > 330) {
						// Dragging the end thumb past 330 hands the gesture over to the start
						// thumb, with the end parked at its limit.
						selectedThumb = 1;
						endAngle = 30;
					}
					if (endAngle < 30) {
						endAngle = 30;
					}
					endAngle -= 90;
					// On crossing, the start thumb takes over from the same touch point.
					if(startAngle < endAngle){
						selectedThumb = 1;
						startAngle = endAngle;
					}
				}
				invalidate();
				
				if(scl != null){
					//calculate new progress and call value changed callback
					calculateProgress();
					scl.SeekBarValueChanged(startProgress, endProgress);
				}
				break;
			}
		}
		return true;
	}

	private void calculateProgress() {
		// An angle of 240 gives 0 and -60 gives fullProgress. With fullProgress 180 and startAngle
		// 90, the start is 180 - 180*150/300 = 90.
		startProgress = fullProgress - (fullProgress * (startAngle + 60) / 300);
		endProgress = fullProgress - (fullProgress * (endAngle + 60) / 300);			
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Stored only for the check at the top of onTouchEvent; drawing is not affected.
		this.enabled = enabled;
	}

	/**
	 * Resets only the angles, not the progress values; setFullProgress recomputes those from the
	 * angles.
	 */
	public void refresh() {
		startAngle = 240;
		endAngle = -60;
		invalidate();
	}
	
	public double getFullProgress(){
		return fullProgress;
	}

}
