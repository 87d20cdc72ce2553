/*
 * Shows a short-lived pop-up, either a bitmap or a text string, at a point. Each update adds
 * elapsed time to age, and draw lifts the pop-up by an amount proportional to age over life. For
 * text, update also fades the caller's paint, the same object it passed in. Once age reaches life
 * the state becomes DEAD and draw renders nothing.
 */
package JalleZo.svpmaikopunchlwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public class Pop_Item {

	private float x;
	private float y;
	private Bitmap bitmap;
	private State state;
	private Paint paint = null;
	private int age = 0;
	private int life;
	private String text;
	private Point itemSize;
	private String type;
	private float textOffset;

	Pop_Item(Bitmap bmp, PointF pos, int life){
		this.x = pos.x;
		this.y = pos.y;
		this.bitmap = bmp;
		this.life = life;
		this.state = State.ALIVE;
		this.age = 0;
		this.itemSize = new Point(bmp.getWidth(), bmp.getHeight());
		this.type = "image";
	}

	Pop_Item(String txt, PointF pos, int life, Paint paint) {
		Rect bounds = new Rect(0,0,0,0);
		paint.getTextBounds(txt, 0, txt.length(), bounds);
		this.x = pos.x;
		this.y = pos.y;
		this.text = txt;
		this.paint = paint;
		this.life = life;
		state = State.ALIVE;
		this.age = 0;
		// Height spans the text bounds from top to bottom; width is the right edge of those
		// bounds.
		this.itemSize = new Point(bounds.right, Math.abs(bounds.bottom) + Math.abs(bounds.top));
		this.textOffset = this.paint.measureText(this.text) / 2;
		this.type = "text";
	}


	public void update(long elapsedTime) {
		this.age += elapsedTime;
		if (this.paint != null) {
			// Fade the text out over its lifetime
			this.paint.setAlpha((int) (255 * (1 - (float) this.age / this.life)));
		}
		if(this.age >= this.life) {
			this.state = State.DEAD;
		}
	}
	
	public void draw(Canvas c) {
		// Draw item only if alive
		if (this.state == State.ALIVE) {
			if (this.type.equals("text")) {
				// Integer arithmetic: height 20 at age 500 of life 1000 lifts the text 20*500/1000
				// = 10 px.
				c.drawText(this.text, this.x, this.y - this.itemSize.y*this.age/this.life, this.paint);
			} else if (this.type.equals("image")) {
				// Images rise 1.5 times their height over their life, faster than text.
				c.drawBitmap(this.bitmap, this.x, this.y - 1.5f*this.itemSize.y*this.age/this.life, null);
			}
		}
	}

	public void setPosition(float x, float y){
		this.x = x;
		this.y = y;
	}

	public PointF getPos() {
		return new PointF(x, y);
	}


	public void setAliveState() {
		this.state = State.ALIVE;
	}
	
	public void setDyingState() {
		this.state = State.DYING;
	}

	public boolean isAlive() {
		return this.state != State.DEAD;
	}

	private enum State {
		ALIVE,
		DYING,
		DEAD
	}
}
