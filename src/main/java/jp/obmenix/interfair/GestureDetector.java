package jp.obmenix.interfair;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 一本指のドラッグ・タップ・長押しを検知するクラス
 */
public class GestureDetector {

	private static final float TOUCH_SLOP_DP = 8.0f;

	private final float touchSlop;
	private final MutablePoint downPoint = new MutablePoint(0.0f, 0.0f);
	private float deltaX;
	private float deltaY;
	private boolean tracking = false;
	private boolean dragging = false;
	private boolean longPressed = false;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Listener listener;

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			longPressed = true;
			if (listener != null) {
				listener.onLongPress(GestureDetector.this);
			}
		}
	};

	public GestureDetector(final Listener listener, int densityDpi) {
		this.listener = listener;
		// dp をピクセルに変換する
		touchSlop = TOUCH_SLOP_DP * densityDpi / 160.0f;
	}

	public float getDeltaX() {
		return deltaX;
	}

	public float getDeltaY() {
		return deltaY;
	}

	private void endGesture() {
		tracking = false;
		handler.removeCallbacks(longPress);
	}

	/**
	 * イベントハンドラ
	 * 座標はビュー自身のもの。ドラッグのたびにビューが指に付いて動くので、押した点からの距離が
	 * 前のイベントからの指の移動量になる。
	 * @param event イベントオブジェクト
	 */
	public synchronized boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				downPoint.set(x, y);
				deltaX = 0.0f;
				deltaY = 0.0f;
				tracking = true;
				dragging = false;
				longPressed = false;
				handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
				break;

			case MotionEvent.ACTION_MOVE:
				if (!tracking || longPressed) {
					break;
				}
				deltaX = x - downPoint.x;
				deltaY = y - downPoint.y;
				if (!dragging && deltaX * deltaX + deltaY * deltaY > touchSlop * touchSlop) {
					// スロップを超えたらドラッグ開始、長押しは取り消す
					dragging = true;
					handler.removeCallbacks(longPress);
				}
				if (dragging && listener != null) {
					listener.onDrag(this);
				}
				break;

			case MotionEvent.ACTION_UP:
				if (tracking && !dragging && !longPressed && listener != null) {
					listener.onSingleTap(this);
				}
				endGesture();
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_CANCEL:
				// 二本目の指はスケールと回転に任せる
				endGesture();
				break;

			default:
				break;
		}

		return true;
	}

	/**
	 * GestureListenerの実装者が必要とするメソッドを定義する
	 */
	public interface Listener {
		void onDrag(final GestureDetector detector);
		void onSingleTap(final GestureDetector detector);
		void onLongPress(final GestureDetector detector);
	}
}
