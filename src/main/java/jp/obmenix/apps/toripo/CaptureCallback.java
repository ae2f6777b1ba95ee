/*
 * Lets ScreenCapture report a capture's start, and then either its bitmap or its failure.
 */
package jp.obmenix.apps.toripo;

import android.graphics.Bitmap;

/**
 * キャプチャの開始時と終了後に来るコールバック。
 */
public interface CaptureCallback {
    void onCaptured(Bitmap capturedImage);
    void onCaptureStarted();
    void onCaptureFailed();
}
