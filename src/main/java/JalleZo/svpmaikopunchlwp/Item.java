package JalleZo.svpmaikopunchlwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * An item drawn at its top-left position, moving down by its speed, and growing briefly while
 * dying.
 */
public class Item {
	
	/** Variables **/
	//Position
	private float x;
	private float y;
	private float speed;
	//Size
	PointF size;
	//Static constants
	private static final float GROW_TO = 0.5f;
	//Images
	private Bitmap image;
	//State of the item
	private State state;
	//Paint
	private Paint paint;
	//Counters for the timers
	private static final long TIMER_DYING_STATE = 100;
	private long mElapsedTimeInDyingState = 0;
	
	/** Methods **/
	// Constructor
	public Item(PointF position, float speed, Bitmap bitmap) {
		this.x = position.x;
		this.y = position.y;
		this.speed = speed;
		size = new PointF(bitmap.getWidth(), bitmap.getHeight());
		this.image = bitmap;
		state = State.ALIVE;
		
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}
	
	// Public methods
	public void update(long elapsedTime) {
		// Recalculate values with elapsed time since last physics cycle	
		// Move the item by its speed	
		y += speed;
		// Update values while item is in the DYING state	
		if (state == State.DYING) {
			mElapsedTimeInDyingState += elapsedTime;
		}
		
		// If an item has spent enough time in the DYING state then change its state to DEAD	
		if (mElapsedTimeInDyingState >= TIMER_DYING_STATE) {
			state = State.DEAD;
			mElapsedTimeInDyingState = 0;
		}
	}
	
	public void draw (Canvas c) {
		if (state == State.ALIVE) {
			c.drawBitmap(image, x, y, null);
		} else if (state == State.DYING) {
			// Scale grows linearly from 1.0 to 1.5 over the dying time, e.g. 50 of 100 ms gives
			// 1.25.
			RectF dest = getScaledRect(1.0f + GROW_TO * (mElapsedTimeInDyingState / (float)TIMER_DYING_STATE));
			c.drawBitmap(image, null, dest , paint);
		}
	}
	
	public void setPosition(PointF position) {
		this.x = position.x;
		this.y = position.y;
	}
	
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	
	public void setImage(Bitmap bmp){
		image = bmp;
		this.size.x = bmp.getWidth();
		this.size.y = bmp.getHeight();
	}
	public PointF getPos() {
		return new PointF(x, y);
	}

	public void setAliveState() {
		state = State.ALIVE;
	}
	
	public void setDyingState() {
		state = State.DYING;
	}
	
	public boolean isAlive() {
		// DYING still counts as alive so it keeps being updated and drawn until DEAD.
		return state != State.DEAD;
	}
	
	public State getState(){
		return this.state;
	}
	
	private RectF getScaledRect(float factor) {
		// Offsets keep the scaled rectangle centred on the original one, e.g. width 40 at factor
		// 1.5 shifts left by 10 and draws 60 wide.
		float xOffset = (size.x / 2.0f) * (factor - 1.0f);
		float yOffset = (size.y / 2.0f) * (factor - 1.0f);
		return new RectF(x - xOffset, y - yOffset, x - xOffset + size.x * factor , y - yOffset + size.y * factor);
	}
	
	public float getWidth(){
		return size.x;
	}
	
	public float getHeight(){
		return size.y;
	}
	
	public Bitmap getBitmap(){
		return this.image;
	}
}
