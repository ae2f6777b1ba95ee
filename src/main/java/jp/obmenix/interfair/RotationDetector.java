/*
 * Tracks a two-finger twist and adds it up as an angle in degrees. Each move compares the segment
 * between the two fingers' previous positions with the segment between their current positions,
 * subtracts the difference from the total and notifies the listener with the running total. The
 * previous positions are refreshed after every event, so each step measures only the latest
 * change.
 */
package jp.obmenix.interfair;

import android.view.MotionEvent;

/**
 * 回転ジェスチャーを検知するクラス
 */
public class RotationDetector {

	private float startX = 0.0f;
	private float startY = 0.0f;
	private float secondX = 0.0f;
	private float secondY = 0.0f;
	private float rotation;
	private boolean pendingReset = false;
	private Listener listener;

	public RotationDetector(final Listener listener) {
		this.listener = listener;
	}

	/**
	 * Takes dx/dy of each segment as its tangent and returns atan((t2-t1)/(1+t2*t1)) in radians,
	 * or 10000 when either segment has zero dx or dy. For example, (0,0)-(1,1) against (0,0)-(2,1)
	 * gives atan(1/3), about 0.32.
	 */
	private static float angleBetween(float startX1, float startY1, float endX1, float endY1, float startX2, float startY2, float endX2, float endY2) {
		float angle = 10000.0f;

		if ((endX1 - startX1) != 0.0f &&
				(endY1 - startY1) != 0.0f) {
			float tangent1 = (endX1 - startX1) / (endY1 - startY1);

			if ((endX2 - startX2) != 0.0f &&
					(endY2 - startY2) != 0.0f) {
				float tangent2 = (endX2 - startX2) / (endY2 - startY2);

				if (tangent1 * tangent2 == -1) {
					// Tangents are negative inverses (m1*m2=-1): the lines are perpendicular
					angle = (float) (Math.PI / 2);
				} else {
					angle = (float) Math.atan((tangent2 - tangent1) / (1 + (tangent2 * tangent1)));
				}
			}
		}

		return angle;
	}

	public float getRotation() {
		return rotation;
	}

	public synchronized boolean onTouchEvent(MotionEvent event) {
		final int pointCount = event.getPointerCount();
		final int actionMask = event.getAction() & MotionEvent.ACTION_MASK;
		final float x = event.getX();
		final float y = event.getY();

		switch (actionMask) {
			case MotionEvent.ACTION_DOWN:
				startX = x;
				startY = y;
				if (pointCount >= 2) {
					secondX = event.getX(1);
					secondY = event.getY(1);
				}

				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				secondX = event.getX(1);
				secondY = event.getY(1);
				break;

			case MotionEvent.ACTION_UP:
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// getAction equals ACTION_POINTER_UP itself only when the pointer at index 0
				// lifts; the remaining finger then becomes index 0, so the start point is taken
				// from its last position.
				switch (event.getAction()) {
					case MotionEvent.ACTION_POINTER_UP:
						pendingReset = true;
						break;
					default:
						break;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (pointCount >= 2) {
					float rotationRadians = angleBetween(startX, startY, secondX, secondY, x, y, event.getX(1), event.getY(1));

					if (rotationRadians != 10000) {
						// Radians are converted to degrees; a step of 0.32 rad lowers rotation by
						// about 18.4.
						rotation -= rotationRadians * 180.0 / Math.PI;
					}

					secondX = event.getX(1);
					secondY = event.getY(1);

					if (listener != null) {
						listener.onRotate(this);
					}
				}

				break;
			default:
				break;
		}

		// Runs after every event, so the next move compares against where the primary finger just
		// was.
		if (pendingReset) {
			startX = secondX;
			startY = secondY;
			pendingReset = false;
		} else {
			startX = x;
			startY = y;
		}

		return true;
	}

	/**
	 * RotationListenerの実装者が必要とするメソッドを定義する
	 */
	public interface Listener {
		void onRotate(final RotationDetector detector);
	}
}
