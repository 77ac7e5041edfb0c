/*
 * Draws a text button on a canvas and turns touches into taps. Its size follows the paint's text
 * size and text width, and its position comes from the base class's setLocate. A tap is reported
 * to the listener with the button's id only when a press that began inside the button also ends
 * inside it.
 */
package jp.belsatec.android.game.nikakudori.component;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * キャンバスに描画する文字付きボタン
 */
public class ButtonComponent extends ComponentBase {
	private static final int COLOR_NORMAL = 0xffe0e0e0;
	private static final int COLOR_PRESSED = 0xffffb300;
	private static final int COLOR_FRAME = 0xff424242;
	private static final int COLOR_TEXT = 0xff000000;

	private String mText;
	private Paint mPaint = new Paint();
	private boolean mPressed = false;

	public ButtonComponent(int id, String text, int textSize) {
		super(id);
		mText = text;
		mPaint.setAntiAlias(true);
		setTextSize(textSize);
	}

	public void setTextSize(int textSize) {
		mPaint.setTextSize(textSize);
	}

	/**
	 * ボタンの大きさ(左上が0,0)。文字とその大きさに従う。
	 */
	public RectF getRect() {
		// Half the text size pads each side: with size 20 and text 60 wide, the button is 80 by
		// 40.
		float margin = mPaint.getTextSize() / 2;
		return new RectF(0, 0, mPaint.measureText(mText) + margin * 2, mPaint.getTextSize() + margin * 2);
	}

	public void draw(Canvas canvas) {
		RectF rect = getRect();
		rect.offset(mX, mY);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mPressed ? COLOR_PRESSED : COLOR_NORMAL);
		canvas.drawRect(rect, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(COLOR_FRAME);
		canvas.drawRect(rect, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(COLOR_TEXT);
		float margin = mPaint.getTextSize() / 2;
		// The baseline sits one margin above the bottom, raised by the descent so that letters
		// with tails stay inside the frame.
		canvas.drawText(mText, rect.left + margin, rect.bottom - margin - mPaint.descent(), mPaint);
	}

	/**
	 * ボタン上で押されたタッチは離すまでこのボタンが受け取り、ボタン上で離したときにタップを通知する。
	 * @return このボタンが受け取ったらtrue
	 */
	public boolean onTouch(MotionEvent event) {
		RectF rect = getRect();
		rect.offset(mX, mY);
		boolean inside = rect.contains(event.getX(), event.getY());
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPressed = inside;
			return inside;
		case MotionEvent.ACTION_UP:
			if(!mPressed)
				return false;
			mPressed = false;
			// Releasing outside after a press that began inside still consumes the event but
			// reports no tap.
			if(inside && mOnTapListner != null)
				mOnTapListner.onTap(mId);
			return true;
		case MotionEvent.ACTION_CANCEL:
			boolean pressed = mPressed;
			mPressed = false;
			return pressed;
		default:
			// Moves during a held press stay with this button.
			return mPressed;
		}
	}
}
