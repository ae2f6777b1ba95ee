/*
 * An ImageView that the user can drag, pinch-scale and rotate by touch. Touches go through onTouch
 * to up to three detectors chosen by a bit mask, and their listener classes move, scale and rotate
 * the view itself. Rotation and scale are kept in fields so that a drag step can use them: the
 * finger delta is rotated by the current angle and multiplied by the current scale. Taps and long
 * presses are passed on to the view's normal click and long-click handling.
 */
package jp.obmenix.interfair;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class IFMotionImageView extends ImageView implements View.OnTouchListener {

    private GestureDetector gestureDetector;
    private RotationDetector rotationDetector;
    private ScaleDetector scaleDetector;
    private float limitScaleMax = 3.0f;
    private float limitScaleMin = 0.5f;
    /**
     * Last total angle in degrees from the rotation detector; it stays 0 when rotation is not
     * enabled.
     */
    private float rotation;
    /**
     * Current scale, also applied to drag deltas in onDrag.
     */
    private float scale = 1.0f;

    public IFMotionImageView(Context context) {
        super(context);
        // Default mask 3 enables scaling and gestures, but not rotation.
        init(context, 3);
    }

    public IFMotionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, 3);
    }

    /**
     * Only constructor that lets the caller choose the detectors, for example 7 for all three.
     */
    public IFMotionImageView(Context context, int flags) {
        super(context);
        init(context, flags);
    }

    public IFMotionImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, 3);
    }

    // flags: 1=スケール, 2=ジェスチャー, 4=回転
    private void init(Context context, int flags) {
        // リスナーの登録
        this.setOnTouchListener(this);
        // タッチイベント関連の初期化
        if ((flags & 2) == 2) {
            // ドラッグとタップと長押しイベントが使えるようにする
            gestureDetector = new GestureDetector(new GestureListener(),
                    this.getResources().getDisplayMetrics().densityDpi);
        }
        if ((flags & 4) == 4) {
            // 回転処理
            rotationDetector = new RotationDetector(new RotationListener());
        }
        if ((flags & 1) == 1) {
            // スケール
            scaleDetector = new ScaleDetector(new ScaleListener());
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Every enabled detector sees every event, rotation first, then gestures, then scale.
        if (rotationDetector != null) {
            rotationDetector.onTouchEvent(event);
        }
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        // Returning true consumes each event, so the ImageView's own touch handling does not run
        // and clicks come only from GestureListener.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setLimitScaleMax(float limitScaleMax) {
        this.limitScaleMax = limitScaleMax;
    }

    public void setLimitScaleMin(float limitScaleMin) {
        this.limitScaleMin = limitScaleMin;
    }

    /**
     * Rotates point (tx, ty) about (x, y) by rotation degrees with the standard 2D rotation
     * matrix; for example (10, 0) about the origin by 90 gives about (0, 10).
     */
    private PointF rotatePoint(float x, float y, float rotation, float tx, float ty) {
        double rad = Math.toRadians(rotation);
        float px = (float) ((tx - x) * Math.cos(rad) - (ty - y) * Math.sin(rad) + x);
        float py = (float) ((tx - x) * Math.sin(rad) + (ty - y) * Math.cos(rad) + y);
        return new PointF(px, py);
    }

    private class GestureListener implements GestureDetector.Listener {

        public synchronized void onDrag(GestureDetector detector) {

            // Move
            float dx = detector.getDeltaX();
            float dy = detector.getDeltaY();
            // The delta is rotated by the view's current angle before moving; with rotation 90,
            // dx=10 and dy=0 become about dx=0 and dy=10.
            PointF p = rotatePoint(0.0f, 0.0f, rotation, dx, dy);
            dx = p.x;
            dy = p.y;

            Logger.log("x=%f y=%f", IFMotionImageView.this.getX(), IFMotionImageView.this.getY());
            // The rotated delta is multiplied by scale, so at scale 2 a delta of 5 moves the view
            // 10 pixels.
            IFMotionImageView.this.setX(IFMotionImageView.this.getX() + dx * scale);
            IFMotionImageView.this.setY(IFMotionImageView.this.getY() + dy * scale);
        }

        public synchronized void onSingleTap(GestureDetector detector) {
            Logger.log("Detected Click");
            // Routes the tap through performClick so that any OnClickListener set on the view
            // runs.
            IFMotionImageView.this.performClick();
        }

        @Override
        public synchronized void onLongPress(GestureDetector detector) {
            Logger.log("Detected LongClick");
            IFMotionImageView.this.performLongClick();
        }
    }

    /**
     * 回転ジェスチャーに応じてビューを回転させるクラス
     */
    private class RotationListener implements RotationDetector.Listener {
        public void onRotate(RotationDetector detector) {
            // The detector's rotation is the total since it was made, not a step.
            rotation = detector.getRotation();

            // Applied as an absolute angle in degrees, not added to the current one.
            IFMotionImageView.this.setRotation(rotation);
        }
    }

    private class ScaleListener implements ScaleDetector.Listener {
        public void onScale(ScaleDetector detector) {

            // The detector's span ratio is applied to the current scale: scale 1.5, span 120 and
            // previous span 100 give 1.8.
            float nextScale = detector.getSpan() / detector.getPrevSpan() * scale;
            // Out-of-range steps are dropped whole, not clamped: scale 2.8 with ratio 1.1 gives
            // 3.08, and the scale stays 2.8. The same test rejects the infinity or NaN that a
            // previous span of 0 produces.
            if (limitScaleMin <=  nextScale && nextScale <= limitScaleMax) {
                scale = nextScale;
                IFMotionImageView.this.setScaleX(scale);
                IFMotionImageView.this.setScaleY(scale);
            }
        }
    }
}
