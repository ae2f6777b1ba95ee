/*
 * run picks one path by taskMode. The save, tweet and Dropbox paths each start with saveImageFile,
 * which puts the full-size PNG at the target that AppState.settings builds. Each path stops at its
 * first failing step and records the outcome in reporter. The tweet path also writes a smaller
 * upload copy through saveScaledTemp. Around the chosen path, run sets takeshot.status before the
 * first listener.onUpdate; afterwards it resets status to 0, sets result to 1, calls onUpdate
 * again and ends with onFinished, which lets TaskRunner start its next task.
 */
package jp.obmenix.apps.toripo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import jp.obmenix.interfair.Logger;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.UploadedMedia;

/**
 * Runs one capture job on a worker thread: saves it locally, optionally tweets it or sends it to
 * Dropbox, then reports back through listener. takeshot.status and takeshot.result hold the codes
 * that ThumbnailFrameLayout shows.
 */
public class ScreenshotTask implements Runnable {
    private CaptureSession takeshot;
    private LinkedBlockingQueue<CaptureSession> taskQueue;
    private Context context;
    private final Resources resources;
    /**
     * The default reporter only writes messages to the log. markDone and setMessage keep their
     * state inside this object and never touch takeshot.result.
     */
    private TaskReporter reporter = new TaskReporter() {
        @Override
        public void showMessage(String message) {
            Logger.log("taskMessage is %s", message);
        }
    };
    private TaskCallback listener;
    private int taskMode;

    /**
     * Clears status and result on the session it is handed, so a reused session starts idle with
     * no icon; TaskRunner.enqueue later sets status 1.
     */
    public ScreenshotTask(Context c, CaptureSession t, int m) {
        context = c;
        resources = context.getResources();
        taskQueue = new LinkedBlockingQueue<CaptureSession>();
        taskMode = m;
        t.status = 0;
        t.result = 0;
        takeshot = t;
    }

    /**
     * Returns the file when a new PNG is written, or when a file already sits at the target name,
     * which is then left as it is. Returns null when the file can't be created or an I/O error
     * occurs. Only a fresh write adds a MediaStore entry and records the file name on the session.
     */
    private File saveImageFile(OutputTarget target, CaptureSession takeshot) {
        FileOutputStream outstream;
        try {
            target.ensureDirectory();
            if (target.isNewFileWritable()) {
                File outpath = new File(target.getDirectory(), target.getFileName());

                Logger.log("Saving %s", outpath.getAbsoluteFile());
                Logger.log("Creating compressed file...");
                outstream = new FileOutputStream(outpath);
                // PNG is lossless, so the quality argument of 100 does not change the output.
                takeshot.bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
                outstream.close();
                Logger.log("Creating Gallery index...");

                ContentValues values = new ContentValues();
                ContentResolver cr = context.getContentResolver();

                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.TITLE, takeshot.getFileName());
                values.put(MediaStore.Images.Media.DATA, outpath.getAbsolutePath());
                // The gallery entry points at the file by its absolute path in the DATA column,
                // with the session's file name as its title.
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                // Only the bare file name is stored on the session, not the directory.
                takeshot.setOutputPath(target.getFileName());
                return outpath;
            }
            else if(target.fileExists()) {
                File outpath = new File(target.getDirectory(), target.getFileName());
                Logger.log("...File already exists, so ignored saving.");
                return outpath;
            }
            else {
                Logger.log("...Can't create file.");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes a copy whose longer side is at most maxSize pixels into the external cache dir. With
     * 1280, 2560x1440 gives scale 0.5 and 1280x720; 1080x1920 gives 0.667 and 720x1280. Returns
     * null for a zero-size bitmap or a failed write.
     */
    private File saveScaledTemp(CaptureSession takeshot, int maxSize) {
        FileOutputStream outstream;

        if(takeshot.bitmap.getWidth() == 0 || takeshot.bitmap.getHeight() == 0)
            return null;

        float scale = 1.0f;
        // The longer side sets the scale; a square image takes the height branch, e.g. 2000x2000
        // gives 0.64 and 1280x1280.
        if(takeshot.bitmap.getWidth() > takeshot.bitmap.getHeight()) {
            scale = maxSize / (float)takeshot.bitmap.getWidth();
        }
        else {
            scale = maxSize / (float)takeshot.bitmap.getHeight();
        }

        Logger.log("TweetScale = %f", scale);

        Bitmap tweetbitmap = null;
        // An image already within maxSize is copied at full size, e.g. 800x600 gives scale 1.6 and
        // stays 800x600. Adding 0.5 before the int cast rounds to the nearest pixel.
        if(scale < 1.0) {
            tweetbitmap = Bitmap.createScaledBitmap(takeshot.bitmap,
                    (int)((takeshot.bitmap.getWidth() * scale) + 0.5),
                    (int)((takeshot.bitmap.getHeight() * scale) + 0.5),
                    false);
        }
        else {
            tweetbitmap = Bitmap.createBitmap(takeshot.bitmap);
        }

        try {
            File p = new File(context.getExternalCacheDir(), takeshot.getTempFileName());
            Logger.log("Saving %s as temporary", p.getAbsoluteFile());

            // A temp file left under the same name is reused without being rewritten.
            if(p.exists() == false) {
                outstream = new FileOutputStream(p);
                tweetbitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
                outstream.close();
            }
            else {
                Logger.log("...File already exists, so ignored saving.");
            }
            // createBitmap may hand back the capture itself, which stays in use.
            if(tweetbitmap != takeshot.bitmap) tweetbitmap.recycle();

            return p;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after an I/O failure; the copy is freed here just as on the success path.
        if(tweetbitmap != takeshot.bitmap) tweetbitmap.recycle();

        return null;
    }



    /**
     * Mode 1, a local save only. Success marks the reporter done; failure stores the failure
     * message.
     */
    private void runSaveLocal() {
        reporter.showMessage(resources.getString(R.string.taskSavingIntoLocalStorage));

        File savedfile = saveImageFile(AppState.settings.createSaveTarget(takeshot), takeshot);
        if(savedfile != null) {
            reporter.showMessage(resources.getString(R.string.overlaySaved));
            reporter.markDone();
        }
        else {
            reporter.setMessage(resources.getString(R.string.taskSavingIntoLocalStorageFailure));
        }
    }

    /**
     * Mode 2. The full image is saved locally first, and only a copy at most 1280 pixels on its
     * longer side is uploaded. The session label becomes the tweet text, with that single media id
     * attached. Any failure stops the chain and stores its own message in the reporter.
     */
    private void runTweet() {
        UploadedMedia uploadedMedia;

        reporter.showMessage(resources.getString(R.string.taskSavingIntoLocalStorage));

        File savedfile = saveImageFile(AppState.settings.createSaveTarget(takeshot), takeshot);
        if(savedfile == null) {
            reporter.setMessage(resources.getString(R.string.taskSavingIntoLocalStorageFailure));
            return;
        }

        File scaledfile = saveScaledTemp(takeshot, 1280);
        if(scaledfile == null) {
            reporter.setMessage(resources.getString(R.string.taskSavingIntoLocalStorageFailure));
            return;
        }

        reporter.showMessage(resources.getString(R.string.taskTweetMediaUpload));
        try {
            uploadedMedia = AppState.twitter.uploadMedia(scaledfile);
        } catch (TwitterException e) {
            reporter.setMessage(resources.getString(R.string.taskTweetMediaUploadFailure));
            // The temp file is removed as soon as the upload is over, whatever its outcome.
            scaledfile.delete();
            return;
        }
        scaledfile.delete();

        reporter.showMessage(resources.getString(R.string.taskTweeting));
        // The upload's media id is what ties the image to the status update.
        long[] mediaids = new long[1];
        mediaids[0] = uploadedMedia.getMediaId();
        StatusUpdate status = new StatusUpdate(takeshot.label);
        status.setMediaIds(mediaids);
        try {
            AppState.twitter.updateStatus(status);
        } catch (TwitterException e) {
            reporter.setMessage(resources.getString(R.string.taskTweetingFailure));
            return;
        }

        reporter.showMessage(null);
        reporter.markDone();
    }

    /**
     * Mode 3. Uploads the locally saved file, new or already present, to the Dropbox root under
     * takeshot.getFileName(), replacing any file of that name there.
     */
    private void runDropbox() {
        reporter.showMessage(resources.getString(R.string.taskSavingIntoLocalStorage));

        File savedfile = saveImageFile(AppState.settings.createSaveTarget(takeshot), takeshot);
        if(savedfile == null) {
            reporter.setMessage(resources.getString(R.string.taskSavingIntoLocalStorageFailure));
            return;
        }

        reporter.showMessage(resources.getString(R.string.taskSavingIntoDropbox));

        FileInputStream instream;
        try {
            instream = new FileInputStream(savedfile);
        } catch (FileNotFoundException e) {
            reporter.setMessage(resources.getString(R.string.taskSavingIntoDropboxFailure));
            return;
        }

        // Any exception from the upload, runtime ones included, becomes the Dropbox failure
        // message. The finally block closes the input stream on both outcomes.
        try {
            Logger.log("Upload filename is %s", takeshot.getFileName());
            AppState.dropboxClient.files().uploadBuilder("/" + takeshot.getFileName())
                    .withMode(WriteMode.OVERWRITE).uploadAndFinish(instream);
        } catch (Exception e) {
            reporter.setMessage(resources.getString(R.string.taskSavingIntoDropboxFailure));
            return;
        } finally {
            try { instream.close(); } catch (IOException e) { e.printStackTrace(); }
        }

        reporter.showMessage(null);
        reporter.markDone();
    }

    public CaptureSession getTakeshot()
    {
        return takeshot;
    }

    public void setStatus(int stat) {
        takeshot.status = stat;
    }

    public void setListener(TaskCallback l) {
        listener = l;
    }

    public void setResult(int rslt) {
        takeshot.result = rslt;
    }

    /**
     * Worked path for taskMode 3: status 3 and onUpdate, then runDropbox, then status 0 and result
     * 1 with another onUpdate, then onFinished. ThumbnailFrameLayout.updateView maps these codes
     * first to the Dropbox icon with the spinner, then to the OK icon. Mode 4 does no work here
     * and only asks the listener to save through onSave.
     */
    @Override
    public void run() {
        Logger.log("***** Started the task now in progress, taskMode=%d *****", taskMode);
        setResult(0);

        // status: 0 idle, 2 saving locally, 3 uploading to Dropbox, 4 tweeting; result: 1 done
        switch(taskMode) {
            case 1:
                // Status is set before onUpdate, so the update sees the new phase.
                setStatus(2);
                if(listener != null) listener.onUpdate();
                runSaveLocal();
                break;

            case 2:
                setStatus(4);
                if(listener != null) listener.onUpdate();
                runTweet();
                break;

            case 3:
                setStatus(3);
                if(listener != null) listener.onUpdate();
                runDropbox();
                break;

            case 4:
                setStatus(0);
                if(listener != null) listener.onUpdate();
                listener.onSave();
                break;

            default:
                // Unknown modes still go through the finishing steps below.
                Logger.log("** Invalid taskMode = %04x", taskMode);
                break;
        }

        Logger.log("** Finishing task...");
        setStatus(0);
        setResult(1);
        if(listener != null) listener.onUpdate();

        Logger.log("** Finished");
        setStatus(0);
        if(listener != null) listener.onFinished();
    }
}
