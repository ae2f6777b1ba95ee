/*
 * Shows one capture session's thumbnail in a FrameLayout, with a centred spinner and a bottom-left
 * status icon drawn over it, both chosen from the session's status and result codes. setTakeshot
 * and setScale size the thumbnail view and the frame from the thumbnail bitmap and the scale, then
 * call updateView to redraw the overlays. A tap on the thumbnail reports the session to listener.
 * cleanup frees the icon bitmaps decoded in init.
 */
package jp.obmenix.apps.toripo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import jp.obmenix.interfair.Logger;

public class ThumbnailFrameLayout extends FrameLayout implements View.OnClickListener {
    protected CaptureSession takeshot;
    /**
     * The last factor passed to setScale; setTakeshot applies it again to a new session.
     */
    protected float scale;
    protected ImageView thumbnail;
    protected ProgressBar progressBar;
    protected ImageView statusIcon;
    /**
     * The icon bitmaps are decoded separately for each instance and freed only by cleanup.
     */
    protected Bitmap okBitmap;
    protected Bitmap ngBitmap;
    protected Bitmap waitBitmap;
    protected Bitmap saveBitmap;
    protected Bitmap dropboxBitmap;
    protected Bitmap tweetBitmap;

    protected ThumbnailClickListener listener;

    /**
     * init already stores takefirst, so the assignment after it sets the same value again.
     */
    public ThumbnailFrameLayout(Context context, CaptureSession takefirst) {
        super(context);
        init(context, takefirst);
        takeshot = takefirst;
    }

    private void init(Context context, CaptureSession takefirst) {
        scale = 1.0f;
        // Set before the views exist because setTakeshot calls setScale, which reads
        // takeshot.thumbnailBitmap; takefirst must be non-null and have a thumbnailBitmap.
        takeshot   = takefirst;
        okBitmap   = BitmapFactory.decodeResource(context.getResources(), R.drawable.toripo_status_ok);
        ngBitmap   = BitmapFactory.decodeResource(context.getResources(), R.drawable.toripo_status_ng);
        waitBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.toripo_status_wait);
        saveBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.toripo_progress_save);
        dropboxBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.toripo_progress_dropbox);
        tweetBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.toripo_progress_tweet);

        this.thumbnail = new ImageView(context);
        this.thumbnail.setOnClickListener(this);
        this.addView(this.thumbnail);

        this.progressBar = new ProgressBar(context);
        this.addView(progressBar);

        this.statusIcon  = new ImageView(context);
        this.addView(statusIcon);

        // Sizes the thumbnail at scale 1.0 for the first session and draws its initial state.
        setTakeshot(takeshot);
    }

    public void updateView() {
        if(takeshot != null) {
            // status: 0 idle, 1 waiting, 2 saving locally, 3 uploading to Dropbox, 4 tweeting
            switch(takeshot.status) {
                case 0:
                    this.progressBar.setVisibility(GONE);
                    break;

                case 1:
                    this.progressBar.setVisibility(GONE);
                    break;

                // Only the active phases show the spinner; a status outside 0 to 4 leaves its
                // visibility unchanged.
                case 2:
                case 3:
                case 4:
                    this.progressBar.setVisibility(VISIBLE);
                    break;
            }

            // statusIcon setup
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // The icon sits in the bottom-left corner, 5 px in from each edge.
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
            params.setMargins(5, 5, 5, 5);

            Bitmap bmp = null;

            Logger.log("takeResult=%d takeStat=%d", takeshot.result, takeshot.status);
            // result: 1 succeeded, 2 failed
            switch(takeshot.result) {
                case 1:
                    bmp = okBitmap;
                    break;
                case 2:
                    bmp = ngBitmap;
                    break;
            }

            // The status icon overrides the result icon, e.g. result 1 with status 2 shows
            // saveBitmap, not okBitmap. Result 0 with status 0 leaves bmp null, which hides the
            // icon.
            switch(takeshot.status) {
                case 1:
                    bmp = waitBitmap;
                    break;
                case 2:
                    bmp = saveBitmap;
                    break;
                case 3:
                    bmp = dropboxBitmap;
                    break;
                case 4:
                    bmp = tweetBitmap;
                    break;
            }

            this.statusIcon.setImageBitmap(bmp);
            this.statusIcon.setVisibility(bmp != null ? VISIBLE : GONE);
            this.statusIcon.setLayoutParams(params);
            // bringToFront keeps the icon, and below it the spinner, above the thumbnail, which
            // was added first.
            this.statusIcon.bringToFront();


            // progressBar setup
            FrameLayout.LayoutParams prms = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            prms.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(prms);
            progressBar.bringToFront();
        }
        else {
            // Without a session only the spinner is hidden; the icon keeps whatever it last
            // showed.
            progressBar.setVisibility(GONE);
        }
    }

    /**
     * Recycles the icon bitmaps this view decoded and drops its views; updateView and setScale
     * must not be called afterwards. takeshot.thumbnailBitmap is only detached, not recycled.
     */
    public void cleanup() {
        Logger.log("Cleanuping ThumbnailFrameLayout...");

        statusIcon.setImageBitmap(null);
        statusIcon = null;

        if(okBitmap != null)
            okBitmap.recycle();
        if(ngBitmap != null)
            ngBitmap.recycle();
        if(waitBitmap != null)
            waitBitmap.recycle();
        if(saveBitmap != null)
            saveBitmap.recycle();
        if(dropboxBitmap != null)
            dropboxBitmap.recycle();
        if(tweetBitmap != null)
            tweetBitmap.recycle();

        okBitmap = null;
        ngBitmap = null;
        waitBitmap = null;
        saveBitmap = null;
        dropboxBitmap = null;
        tweetBitmap = null;

        takeshot = null;

        thumbnail.setImageBitmap(null);
        thumbnail = null;

        progressBar = null;

        Logger.log("Cleaned ThumbnailFrameLayout.");
    }

    public CaptureSession getTakeshot() { return takeshot; }

    /**
     * Only the thumbnail image view is registered for this click listener; the spinner and icon
     * are not.
     */
    @Override
    public void onClick(View v) {
        if(listener != null) {
            listener.onTakeshotSelected(takeshot);
        }
    }

    public void setListener(ThumbnailClickListener listener) {
        this.listener = listener;
    }

    /**
     * A 320x180 thumbnail at scale 0.75 gives a 240x135 view, and the matrix draws the bitmap
     * scaled by the same factor. The frame itself gets LinearLayout params of that size, centred
     * vertically. Requires a non-null takeshot with a thumbnailBitmap.
     */
    public void setScale(float scale) {
        this.scale = scale;

        Matrix mtx = new Matrix();
        mtx.reset();
        mtx.setScale(scale, scale);

        int w = (int)(takeshot.thumbnailBitmap.getWidth() * scale + 0.5);
        int h = (int)(takeshot.thumbnailBitmap.getHeight() * scale + 0.5);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.gravity = Gravity.CENTER;

        this.thumbnail.setImageBitmap(takeshot.thumbnailBitmap);
        this.thumbnail.setLayoutParams(params);
        this.thumbnail.setScaleType(ImageView.ScaleType.MATRIX);
        this.thumbnail.setImageMatrix(mtx);
        this.thumbnail.setPadding(0, 0, 0, 0);
        this.thumbnail.setImageBitmap(takeshot.thumbnailBitmap);
        this.thumbnail.setLayoutParams(params);

        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(w, h);
        l.gravity = Gravity.CENTER_VERTICAL;
        this.setLayoutParams(l);

        updateView();
    }

    /**
     * setScale already calls updateView, so this refreshes the overlays twice.
     */
    public void setTakeshot(CaptureSession t) {
        takeshot = t;
        setScale(scale);
        updateView();
    }

}
