/*
 * Measures the distance between two fingers and reports pinch steps to its listener, which reads
 * the current and previous spans. The listener is called before prevSpan is overwritten, so the
 * pair it reads describes the latest step. Lifting any finger clears both spans and the internal
 * factor.
 */
package jp.obmenix.interfair;

import android.view.MotionEvent;

/**
 * ピンチによる拡大縮小ジェスチャーを検知するクラス
 */
public class ScaleDetector {

	private float scaleFactor = 1.0f;
	private float span;
	private float prevSpan;
	private Listener listener;

	public ScaleDetector(final Listener listener) {
		this.listener = listener;
	}

	private float distance(float x1, float y1, float x2, float y2) {
		float dx = x1 - x2;
		float dy = y1 - y2;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public float getSpan() {
		return span;
	}

	/**
	 * イベントハンドラ
	 * @param event イベントオブジェクト
	 */
	public synchronized boolean onTouchEvent(MotionEvent event) {
		// Coordinates are multiplied by scaleFactor, the product of the span ratios reported since
		// the last lift; ratios of 1.2 and then 1.1 leave it at 1.32.
		final float x = event.getX() * scaleFactor;
		final float y = event.getY() * scaleFactor;

		final int pointCount = event.getPointerCount();
		final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
		// Index of the pointer this action refers to, read from the action's pointer bits.
		final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
				>> MotionEvent.ACTION_POINTER_ID_SHIFT;

		switch (actionCode) {
			case MotionEvent.ACTION_POINTER_DOWN:
				if (pointCount == 2) {
					span = distance(x, y, event.getX(pointerIndex) * scaleFactor,
							event.getY(pointerIndex) * scaleFactor);
					// When no earlier span is kept, prevSpan is 0 at this call, so the listener
					// sees a ratio with a zero divisor.
					listener.onScale(this);
					prevSpan = span;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (pointCount == 2) {
					float x1 = event.getX(0) * scaleFactor;
					float y1 = event.getY(0) * scaleFactor;
					float x2 = event.getX(1) * scaleFactor;
					float y2 = event.getY(1) * scaleFactor;

					span = distance(x1, y1, x2, y2);
					// After a third finger lifts, the first move only records the span.
					if (prevSpan > 0.0f) {
						listener.onScale(this);
						scaleFactor *= span / prevSpan;
					}
					prevSpan = span;
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				span = 0.0f;
				prevSpan = 0.0f;
				scaleFactor = 1.0f;
				break;
			default:
				break;
		}

		// Always false; IFMotionImageView ignores the returned value.
		return false;
	}

	public float getPrevSpan() {
		return prevSpan;
	}

	/**
	 * ScaleListenerの実装者が必要とするメソッドを定義する
	 */
	public interface Listener {
		void onScale(final ScaleDetector detector);
	}
}
