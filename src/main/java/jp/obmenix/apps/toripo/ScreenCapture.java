/*
 * Takes one screenshot per request through the MediaProjection API. createCaptureIntent gives the
 * system permission request, and its result must be stored with setProjectionResult before
 * captureScreen runs. Each capture builds a projection, an ImageReader and a mirroring virtual
 * display, then waits off the UI thread for a frame and copies it into a bitmap. It then tears all
 * three down and reports to the callback. A non-null mediaProjection marks a capture in progress,
 * and any request made during it is dropped without a callback.
 */
package jp.obmenix.apps.toripo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;

import jp.obmenix.interfair.Logger;

public class ScreenCapture {
    public MediaProjectionManager projectionManager = null;
    public MediaProjection mediaProjection = null;
    public VirtualDisplay virtualDisplay = null;
    public ImageReader imageReader = null;

    /**
     * The size and density of the last capture, set from the arguments of captureScreen.
     */
    public int screenHeight = 0;
    public int screenWidth = 0;
    public float density = 0.0f;

    private int resultCode = 0;
    private Intent resultData = null;

    /**
     * Counts requests; each task copies the count as its captureId, which is used only in log
     * lines.
     */
    private int captureCount = 0;

    private CaptureCallback callback = null;

    public Intent createCaptureIntent(final Context context) {
        projectionManager = (MediaProjectionManager)context.
            getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return projectionManager.createScreenCaptureIntent();
    }

    public void setProjectionResult(int rCode, Intent data) {
        resultCode = rCode;
        resultData = data;
    }

    public void captureScreen(final DisplayMetrics displayMetrics, final Point size) {
        captureCount++;
        new AsyncTask<Void,Void,Void>() {
            private Bitmap capturedBitmap;
            private boolean cancelled = false;
            private int captureId;

            @Override
            protected void onPreExecute() {
                captureId = captureCount;
                Logger.log("getScreenShot(%d)::onPreExecute...", captureId);
                // This check and the reset in onPostExecute both run on the UI thread, so they
                // never overlap.
                if(mediaProjection != null) {
                    // すでにキャプチャを進行中
                    Logger.log("** onPreExecute: 他のタスクでキャプチャ中のため、無視。");
                    cancelled = true;
                    return;
                }

                capturedBitmap = null;
                if (callback != null) {
                    callback.onCaptureStarted();
                }

                mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);

                screenWidth = size.x;
                screenHeight = size.y;
                density = displayMetrics.density;
                int densityDPI = displayMetrics.densityDpi;
                // A queue of one image is enough, because only the latest frame is read.
                imageReader = ImageReader.newInstance(
                        screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
                // The virtual display mirrors the screen, at the given size and dpi, into the
                // reader's surface.
                virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display",
                        screenWidth, screenHeight, densityDPI, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                Logger.log("getScreenShot(%d)::doInBackground...", captureId);
                Image image;
                if (!cancelled) {
                    image = null;
                    // Polls up to 30 times, 100 ms apart, so about three seconds pass before the
                    // capture counts as failed.
                    for(int i = 0;i < 30;i++) {
                        image = imageReader.acquireLatestImage();
                        if(image != null)
                            break;
                        try {
                            Thread.sleep(100);
                            Logger.log("acquireLatestImage is null, Recapturing...");
                        } catch(Exception e) { ; }
                    }
                    if(image != null) {
                        final Image.Plane[] planes = image.getPlanes();
                        final ByteBuffer buf = planes[0].getBuffer();
                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();
                        // Rows can be longer than the visible width. Example: width 1080, pixel
                        // stride 4 and row stride 4352 give a rowPadding of 32 bytes, so width
                        // becomes 1080 + 8 = 1088.
                        int rowPadding = rowStride - (pixelStride * screenWidth);
                        int width = screenWidth + (rowPadding / pixelStride);
                        int height = screenHeight;

                        Logger.log("raw width=%d height=%d", width, height);
                        // The bitmap uses the padded width so that copyPixelsFromBuffer consumes
                        // each row, padding included, and the rows stay aligned; capturedBitmap
                        // keeps that wider size too.
                        Bitmap rawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        rawBitmap.copyPixelsFromBuffer(buf);
                        capturedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(capturedBitmap);
                        // Filling opaque black first makes any transparent pixels of the frame
                        // come out black.
                        canvas.drawARGB(255, 0, 0, 0);
                        canvas.drawBitmap(rawBitmap, 0, 0, null);

                        // Closing the image returns its buffer to the reader, and the raw copy is
                        // no longer needed.
                        image.close();
                        rawBitmap.recycle();
                    }
                } else {
                    Logger.log("** doInBackground: 他のタスクでキャプチャ中のため、無視。");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                Logger.log("getScreenShot(%d)::onPostExecute...", captureId);
                // A dropped request gets no callback at all.
                if(cancelled) {
                    Logger.log("** onPostExecute: 他のタスクでキャプチャ中のため、無視。");
                } else {
                    // Released on the UI thread after every capture, the image reader too; clearing
                    // mediaProjection lets the next request run.
                    virtualDisplay.release();
                    virtualDisplay = null;
                    imageReader.close();
                    imageReader = null;
                    mediaProjection.stop();
                    mediaProjection = null;
                    if (callback != null) {
                        // A null bitmap means no frame arrived in time, so it is reported as a
                        // failure.
                        if(capturedBitmap != null)
                            callback.onCaptured(capturedBitmap);
                        else
                            callback.onCaptureFailed();
                    }
                }
                return;
            }
        }.execute(null, null, null);
    }

    public void setCallback(CaptureCallback cb) {
        callback = cb;
    }
}
