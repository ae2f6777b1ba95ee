/*
 * Carries one capture's bitmaps, status fields and output path, and derives its file names from a
 * timestamp that is fixed when the session is built. The timestamp joins the construction time
 * with a per-process sequence number, so two sessions made within the same second still get
 * different names.
 */
package jp.obmenix.apps.toripo;

import android.graphics.Bitmap;

import java.util.Calendar;
import java.util.Locale;

/**
 * １つのキャプチャデータに関する画像・ファイル名等を持つクラス。
 */
public class CaptureSession {
    private Calendar calendar;
    public Bitmap bitmap;
    public Bitmap thumbnailBitmap;
    /**
     * Shared counter: each constructor takes the current value as its instanceId and then
     * increments it, so ids start at 0.
     */
    static int instanceCount = 0;
    public int instanceId;

    public int rotation;
    public int status;
    public int result;
    public String label;
    public String note;

    private String timestamp;
    private String outputPath;
    private String lastPath;

    public CaptureSession() {
        calendar = Calendar.getInstance();
        bitmap = null;
        thumbnailBitmap = null;
        instanceId = instanceCount++;
        rotation = 0;
        status = 0;
        result = 0;
        label = "";
        note = null;

        timestamp = buildTimestamp();
        outputPath = null;
        lastPath = null;
    }


    private String buildTimestamp() {
        // Calendar months are zero-based, hence the +1; the trailing instanceId keeps apart
        // sessions built in the same second.
        return String.format(Locale.getDefault(), "%04d%02d%02d_%02d%02d%02d_%d",
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                instanceId);
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    public String getFileName() {
        return String.format(Locale.getDefault(), "Toripo_%s.png", getTimestamp());
    }

    public String getTempFileName() {
        return String.format(Locale.getDefault(), "Toripo_%s_temp.png", getTimestamp());
    }

    /**
     * Stays null until setOutputPath is called.
     */
    public String getOutputPath() {
        return outputPath;
    }

}
