/*
 * Runs a foreground service that floats three overlay windows above other apps: a control window
 * with a capture button and a move button, a scrolling strip of screenshot thumbnails, and a
 * preview window for one selected screenshot. A capture click hides all overlays and asks
 * AppState.screenCapture for a screenshot. The result comes back through onCaptured, which
 * restores the overlays, crops and shrinks the bitmap, adds a ThumbnailFrameLayout to the strip,
 * checks free heap and may queue auto-save tasks. Preview buttons carry the selected
 * CaptureSession as their tag and queue ScreenshotTask objects on a TaskRunner, whose callbacks
 * refresh the thumbnails and preview controls. onCreate must inflate every view before the first
 * relayout, because relayout and its layout helpers read all three windows.
 */
package jp.obmenix.apps.toripo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import jp.obmenix.interfair.IFMotionImageView;
import jp.obmenix.interfair.Logger;
import jp.obmenix.interfair.MemoryStats;

/**
 * Overlay service with overlay window.
 *  <ul>
 *  <li>Initial layout</li>
 *  <li>Click shot button to capture screen</li>
 *  <li>After shot, thumbnail is added to the takeshots layout</li>
 *  </ul>
 */
public class SCOverlayService extends Service 
        implements View.OnClickListener, View.OnLongClickListener, TaskRunnerListener, ThumbnailClickListener, CaptureCallback {

    /**
     * Layout gravities for the overlay windows.
     */
    static final int[] gravities = { Gravity.TOP, Gravity.BOTTOM };
    
    /**
     * Current index for gravities
     */
    private int layoutIndex;
    
    /**
     * Receiver to handle broadcast intent
     */
    private ToripoReceiver statusReceiver;

    /**
     * Task runner for this capture cycle.
     */
    private TaskRunner taskRunner;

    /**
     * Saved control button layout status visibility for
     * hiding in shotting.
     */
    private int savedControlVisibility;
    
    /**
     * Saved Takeshots layout status visibility for
     * hiding in shotting.
     */
    private int savedTakeshotsVisibility;

    /**
     * Saved preview window status visibility for
     * hiding in shotting.
     */
    private int savedPreviewVisibility;
    
    /**
     * Control button layout.
     */
    private View controlView;

    /**
     * Takeshots layout.
     */
    private View takeshotsView;

    /**
     * Preview window layout.
     */
    private View previewView;
    
    /**
     * Button to capture screenshot.
     */
    private ImageButton takeshotButton;

    /**
     * Button to modify button layout.
     */
    private ImageButton relayoutButton;

    /**
     * Layout includes screenshot views.
     */
    private LinearLayout takeshotLayout;

    /**
     * Screenshot view scroll area.
     */
    private HorizontalScrollView scrollView;
    
    /**
     * Preview image view of selected screenshot.
     */
    private IFMotionImageView previewImage;

    /**
     * Bitmap for button
     */
    private Bitmap takeshotBitmap;
    /**
     * Bitmap for button(on heap warning)
     */
    private Bitmap warningBitmap;
    /**
     * Bitmap for button(on heap unavailable)
     */
    private Bitmap unavailableBitmap;
    /**
     * Bitmap for button
     */
    private Bitmap downBitmap;
    /**
     * Bitmap for button
     */
    private Bitmap upBitmap;

    /**
     * Added views
     */
    private HashSet<View> addedViews;

    /**
     * Base instance of window manager
     */
    private WindowManager windowManager;

    /**
     * Base instance of message handler
     */
    private Handler handler;

    /**
     * Monitor timer for memory
     */
    private Timer memoryTimer;
    
    /**
     * Preview window status layout.
     */
    private LinearLayout statusLayout;

    /**
     * Preview window result layout.
     */
    private LinearLayout resultLayout;
    
    /**
     * Preview window status text.
     */
    private TextView statusText;

    /**
     * Preview window result text.
     */
    private TextView resultText;
    
    /**
     * Preview window status progress bar.
     */
    private ProgressBar progressBar;

    /**
     * Preview window button to save SD.
     */
    private Button saveButton;

    /**
     * Preview window button to save Dropbox
     */
    private Button dropboxButton;

    /**
     * Preview window button to tweet.
     */
    private Button tweetButton;

    /**
     * Preview window button to remove screenshot.
     */
    private Button removeButton;

    /**
     * Convert dp to px in current metrics.
     * 
     * @param dp    dp to convert.
     * @return      pixels.
     */
    private int dpToPx(float dp)
    {
        // Uses densityDpi over the 160 dpi baseline and truncates the result. For example, 60 dp
        // at 480 dpi gives 60*480/160 = 180 px, and 4 dp at 480 dpi gives 12 px.
        return  (int)((dp*getResources().getDisplayMetrics().densityDpi)/160f);
    }

    /**
     * Build and show notification.
     * 
     * @param appTitle          Notification title.
     * @param notifyTitle       Notification message.
     * @param notifyMessage     Notification message.
     * @return                  Notification
     */
    @SuppressWarnings("deprecation")
    private Notification  buildNotification(String appTitle, String notifyTitle, String notifyMessage)
    {
        // Builds one content intent and two action intents, all aimed at SCMainActivity and told
        // apart only by their action strings.
        Logger.logMethod();
        @SuppressWarnings("deprecation")
        NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
    
        Intent             notificationIntent;
        PendingIntent      pendingContentIntent;
        PendingIntent      pendingStartIntent;
        PendingIntent      pendingStopIntent;
        
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing SCMainActivity to the front instead of
        // stacking a new copy above it.
        notificationIntent = new Intent(this, SCMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction("jp.obmenix.toripo.intent.MAIN");
        // All three PendingIntents use request code 0 with the same component. The differing
        // action strings are what keep them separate, so FLAG_UPDATE_CURRENT does not merge them
        // into one.
        pendingContentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationIntent = new Intent(this, SCMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction("jp.obmenix.toripo.intent.START");
        pendingStartIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        notificationIntent = new Intent(this, SCMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction("jp.obmenix.toripo.intent.STOP");
        pendingStopIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Resources resources = getResources();
    
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(appTitle)
            .setTicker(notifyTitle)
            .setColor(0xFF105B63)
            .setStyle(
                new NotificationCompat.BigTextStyle()
                    .bigText(notifyMessage))
            .setContentText(notifyMessage)
            .addAction(R.drawable.toripo_start, resources.getString(R.string.actMainStart),  pendingStartIntent)
            .addAction(R.drawable.toripo_stop,  resources.getString(R.string.actMainStop),   pendingStopIntent);

        builder.setContentIntent(pendingContentIntent);
        // Posts under id 8193, the same id that onCreate passes to startForeground, so both calls
        // refer to one notification slot.
        manager.notify(8193, builder.build());
    
        // Builds a second Notification from the same builder, and that instance is the one handed
        // to startForeground.
        return builder.build();
    }
    
    /**
     * Get real display size with check for platform version.
     *  
     * @param display   Display
     * @return          Point 
     */
    private Point getRealDisplaySize(Display display) {
        // The point starts at (0, 0) and is returned that way when no branch can fill it.
        Point  point = new Point();

        // API 17 and later expose getRealSize, which includes system decoration areas that getSize
        // leaves out.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(point);
        } else if (Build.VERSION.SDK_INT >= 13) {
            // On API 13 to 16 the raw size is read through reflection on getRawWidth and
            // getRawHeight. Any failure is only printed, and the method then returns (0, 0).
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");

                point.set(
                        (Integer) mGetRawW.invoke(display), 
                        (Integer) mGetRawH.invoke(display)
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Below API 13 no branch runs, so callers get (0, 0). onCaptured crops to this size, so it
        // depends on a non-zero result.
        return point;
    }

    /**
     * Switch capture button state by free heap ratio.
     * 
     * @param state Button state(0: available, 1: warning, 2: unavailable)
     */
    private void updateTakeshotButton(int state) {
        // States 1 and 2 come from the heap checks in onCaptured and in the memory monitor. Any
        // other value leaves the button unchanged.
        switch (state) {
            case 0:
                takeshotButton.setImageBitmap(takeshotBitmap);
                takeshotButton.setOnClickListener(this);
                takeshotButton.setOnLongClickListener(this);
                break;

            case 1:
                takeshotButton.setImageBitmap(warningBitmap);
                takeshotButton.setOnClickListener(this);
                takeshotButton.setOnLongClickListener(this);
                break;

            case 2:
                takeshotButton.setImageBitmap(unavailableBitmap);
                // In state 2 a tap does nothing, but the long-press listener stays attached. The
                // user can therefore still clear every thumbnail to free memory while capture is
                // disabled.
                takeshotButton.setOnClickListener(null);
                takeshotButton.setOnLongClickListener(this);
                break;
        }
    }
    
    /**
     * Enqueue tweet task.
     * 
     * @param instanceId    instanceId in CaptureSession
     * @param message       Tweet message
     */
    private void enqueueTweet(int instanceId, String message) {
        // The session is looked up by instanceId among the current thumbnails. If it was removed
        // while the tweet dialog was open, nothing is queued.
        CaptureSession takeshot = findTakeshot(instanceId);
        if (takeshot != null) {
            // The message is stored on the session before the task is built, so the task can read
            // it from the session it receives.
            takeshot.label = message;
            // Enqueue tweet message task
            ScreenshotTask task =
                    new ScreenshotTask(this, takeshot, 2);
            // Enqueues first and then calls startNextTask, which lets the runner begin work at
            // once if it is idle.
            taskRunner.enqueue(task);
            taskRunner.startNextTask();
        }
    }

    /**
     * Move the layout position by the given step and bind overlay views.
     * 
     * @param index Step to advance the layout position
     */
    private void relayout(int index) {
        Logger.log("relayout");

        // The step wraps around the two gravities. From 0, a step of 1 gives (0+1)%2 = 1 (BOTTOM),
        // and the next step gives (1+1)%2 = 0 (TOP). A step of 0 re-applies the current position.
        layoutIndex = (layoutIndex+index) % gravities.length;
        float buttonScaling = AppState.settings.getButtonScale();
        // The base button size is 60 dp times the user scale. With a scale of 1.5 at 480 dpi that
        // is 90 dp, which is 270 px.
        int buttonSizePx = dpToPx(60*buttonScaling);
        
        Logger.log("buttonScaling = %f : %dpx", buttonScaling, buttonSizePx);
        // At the top edge, the capture button comes first and the move button sits below it with
        // the down arrow. At the bottom edge the order is reversed and the up arrow is shown.
        if ((gravities[layoutIndex] & Gravity.TOP) == Gravity.TOP) {
            relayoutButton.setImageBitmap(downBitmap);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)relayoutButton.getLayoutParams();
            // Both vertical rules are removed before one is added. Otherwise rules left from the
            // other position would build up and pin the two buttons against each other.
            lp.removeRule(RelativeLayout.ABOVE);
            lp.removeRule(RelativeLayout.BELOW);
            lp.addRule(RelativeLayout.BELOW, R.id.imageButtonTakeshot);
            lp.height = buttonSizePx;
            lp.width = buttonSizePx;
            relayoutButton.setLayoutParams(lp);

            lp = (RelativeLayout.LayoutParams)takeshotButton.getLayoutParams();
            lp.removeRule(RelativeLayout.ABOVE);
            lp.removeRule(RelativeLayout.BELOW);
            lp.height = buttonSizePx;
            lp.width  = buttonSizePx;
            takeshotButton.setLayoutParams(lp);
        } else {
            // At the bottom edge only the capture button gets a BELOW rule, so the move button
            // stays first.
            relayoutButton.setImageBitmap(upBitmap);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)relayoutButton.getLayoutParams();
            lp.removeRule(RelativeLayout.ABOVE);
            lp.removeRule(RelativeLayout.BELOW);
            lp.height = buttonSizePx;
            lp.width  = buttonSizePx;
            relayoutButton.setLayoutParams(lp);

            lp = (RelativeLayout.LayoutParams)takeshotButton.getLayoutParams();
            lp.removeRule(RelativeLayout.ABOVE);
            lp.removeRule(RelativeLayout.BELOW);
            lp.addRule(RelativeLayout.BELOW, R.id.imageButtonRelayout);
            lp.height = buttonSizePx;
            lp.width  = buttonSizePx;
            takeshotButton.setLayoutParams(lp);
        }
        
        // Caches the window manager in the field. onDestroy and showPreview later use this field
        // to remove views.
        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        LayoutParams params;
        
        // Bind control view
        params = this.createOverlayParams();
        // The control window hugs its buttons and sticks to the end edge of the chosen top or
        // bottom side.
        params.width  = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        params.gravity = gravities[layoutIndex] | Gravity.END;

        // Bind takeshots view
        LayoutParams paramsShots = this.createOverlayParams();
        // This x offset is temporary. updateTakeshotsLayout, called at the end of this method,
        // replaces it with the measured width of the control window.
        paramsShots.x = 85;
        paramsShots.width  = LayoutParams.WRAP_CONTENT;
        paramsShots.height = LayoutParams.WRAP_CONTENT;
        paramsShots.gravity = gravities[layoutIndex] | Gravity.END;

        // Bind preview view
        LayoutParams backgroundParams = this.createPreviewParams();
        backgroundParams.width  = LayoutParams.WRAP_CONTENT;
        backgroundParams.height = LayoutParams.WRAP_CONTENT;
        // The preview window gets only a vertical gravity here. updatePreviewLayout then
        // re-centres it horizontally and sets its real size.
        backgroundParams.gravity = gravities[layoutIndex];

        // Holds view and params pairs side by side. The loop below reads two entries per step.
        Object[] objects = {
                controlView,    params,
                takeshotsView,  paramsShots,
                previewView,    backgroundParams,
        };
        
        for (int i = 0; i < objects.length;) {
            View view = (View) objects[i++];
            LayoutParams viewParams = (LayoutParams) objects[i++];
            // addedViews records which views are already attached to the window manager. Adding an
            // attached view again fails, so repeat calls switch to updateViewLayout.
            if (!addedViews.contains(view)) {
                windowManager.addView(view, viewParams);
                addedViews.add(view);
            }
            else {
                windowManager.updateViewLayout(view, viewParams);
            }
        }

        // Both helpers read the measured sizes of views attached above, so they must run after the
        // add and update loop.
        updateTakeshotsLayout();
        updatePreviewLayout();
    }

    /**
     * Bind preview controls with takeshot.
     * 
     * @param takeshot  CaptureSession data.
     */
    private void bindPreview(CaptureSession takeshot) {
        // The preview image's tag marks which session is on show. onTakeshotSelected compares
        // against it to toggle the preview, and updatePreviewControls reads it to show status.
        previewImage.setTag(takeshot);
        previewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        previewImage.setImageBitmap(takeshot.bitmap);
        previewImage.setOnClickListener(this);

        // Each action button carries the same session in its tag. onClick takes the target from
        // the tag and ignores a click when the tag is null.
        saveButton.setTag(takeshot);
        dropboxButton.setTag(takeshot);
        removeButton.setTag(takeshot);
        tweetButton.setTag(takeshot);
    }
    
    /**
     * Retrieve ThumbnailFrameLayout filtered by tagged CaptureSession.
     * 
     * @param instanceId instanceId of the tagged CaptureSession.
     * 
     * @return root screenshot layout in tagged CaptureSession.
     */
    private ThumbnailFrameLayout findTakeshotView(int instanceId)
    {
        // A linear search over the strip's children that returns the first match, or null if no
        // thumbnail holds a session with that instanceId.
        ThumbnailFrameLayout result = null;
        for (ThumbnailFrameLayout layoutView : getTakeshotViews()) {
            CaptureSession takeshotInfo = layoutView.getTakeshot();
            // Thumbnails with no session are skipped, so they never match an id.
            if (layoutView.getTakeshot() != null
                    && takeshotInfo.instanceId == instanceId)
            {
                result = layoutView;
                break;
            }
        }
        return result;
    }

    /**
     * 
     * Show preview background and bind image to preview window.
     * 
     * @param takeshot  CaptureSession
     */
    private void showPreview(CaptureSession takeshot) {
        // Replaces the preview window with a freshly inflated one before binding the new session.
        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        //  Remove preview images
        clearPreview();

        //  Remove current preview window
        windowManager.removeView(previewView);
        // Dropping the view from addedViews makes the relayout below treat the new preview view as
        // unattached and add it with addView.
        addedViews.remove(previewView);
        previewView = null;

        Logger.log("Inflating...");
        //  Inflate new layout
        inflatePreviewView();
        //  Setup layout
        Logger.log("Relayouting...");
        // Inflation must come before this call because relayout and updatePreviewLayout read
        // previewView and previewImage. A step of 0 keeps the current top or bottom position.
        relayout(0);

        Logger.log("updatePreviewImage");

        //  Show preview background
        showPreviewWindow();
        
        //  Bind image
        bindPreview(takeshot);
        // Runs after bindPreview so the status and result rows reflect the session that was just
        // tagged.
        updatePreviewControls();
    }

    /**
     * Find a CaptureSession view.
     * 
     * @param instanceId    instanceId to find.
     * 
     * @return  CaptureSession if found.
     */
    private CaptureSession findTakeshot(int instanceId) {
        // Returns null when no thumbnail carries this instanceId.
        CaptureSession result = null;
        ThumbnailFrameLayout layoutView = findTakeshotView(instanceId);

        if (layoutView != null) {
            result = layoutView.getTakeshot();
        }
        return result;
    }

    /**
     * Remove takeshot view to remove CaptureSession information
     * 
     * @param takeshot  Target takeshot
     */
    private void removeTakeshot(CaptureSession takeshot) {
        // cleanup runs before the view leaves the strip, while the layout still holds the
        // session's bitmaps.
        ThumbnailFrameLayout layoutView = findTakeshotView(takeshot.instanceId);
        
        // Clear images and remove view.
        if (layoutView != null) {
            // When no matching view is found, only the delayed refresh below runs.
            layoutView.cleanup();
            takeshotLayout.removeView(layoutView);
        }
        // After action, update layout and hide preview window.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // The short delay lets a layout pass run first, so updateTakeshotsLayout
                        // reads the strip's width and child count after the removal.
                        updateTakeshotsLayout();
                        hidePreview();
                    }
                },
                20L
        );
    }

    /**
     * Enqueue screenshot file save task.
     * 
     * @param takeshot Target takeshot object.
     */
    private void enqueueSave(CaptureSession takeshot) {
        // Type 1 is the kind of task this method queues for saving. enqueueDropbox uses 3 and
        // enqueueTweet uses 2.
        ScreenshotTask task =
                new ScreenshotTask(this, takeshot, 1);
        taskRunner.enqueue(task);
        taskRunner.startNextTask();
    }

    /**
     * Inflate control view.
     */
    private void inflateControlView() {
        controlView = LayoutInflater.from(this).inflate(R.layout.layout_capture, null);
        takeshotButton = (ImageButton) controlView.findViewById(R.id.imageButtonTakeshot);
        // The button bitmaps must already be decoded. onCreate therefore loads them before calling
        // this method.
        updateTakeshotButton(0);
        relayoutButton = (ImageButton) controlView.findViewById(R.id.imageButtonRelayout);
        // The capture button's listeners are set through updateTakeshotButton, so only the move
        // button's listener is set here.
        relayoutButton.setOnClickListener(this);
    }

    /**
     * Enqueue screenshot file update to Dropbox task.
     * 
     * @param takeshot Target takeshot object.
     */
    private void enqueueDropbox(CaptureSession takeshot) {
        ScreenshotTask task =
                new ScreenshotTask(this, takeshot, 3);
        taskRunner.enqueue(task);
        taskRunner.startNextTask();
    }
    
    /**
     * Inflate takeshot view.
     */
    private void inflateTakeshotsView() {
        // takeshotLayout holds the ThumbnailFrameLayout children that every lookup and the capture
        // limit count, and scrollView wraps it for horizontal scrolling.
        takeshotsView = LayoutInflater.from(this).inflate(R.layout.layout_takeshots, null);
        takeshotLayout = (LinearLayout) takeshotsView.findViewById(R.id.imageViewLayout);
        scrollView = (HorizontalScrollView) takeshotsView.findViewById(R.id.imageScrollView);
    }

    /**
     * Open Tweet dialog for target CaptureSession.
     * 
     * @param takeshot target CaptureSession.
     */
    private void openTweetDialog(CaptureSession takeshot) {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        Intent intent = new Intent(this, SCTweetDialogActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        // Only the instanceId is sent. The dialog's answer comes back through localReceiver with
        // the same SCTAGID key and is matched again with findTakeshot.
        intent.putExtra("SCTAGID", takeshot.instanceId);
        startActivity(intent);
        //  Close preview.
        hidePreview();
    }

    /**
     * Inflate preview layout.
     */
    private void inflatePreviewView() {
        // Each call replaces every preview widget field. Listeners and hidden states are set again
        // because showPreview throws away the old view.
        previewView = LayoutInflater.from(this).inflate(R.layout.layout_preview, null);
        removeButton = (Button) previewView.findViewById(R.id.previewButtonRemove);
        removeButton.setOnClickListener(this);
        dropboxButton = (Button) previewView.findViewById(R.id.previewButtonSaveToDropbox);
        dropboxButton.setOnClickListener(this);
        tweetButton = (Button) previewView.findViewById(R.id.previewButtonTweet);
        tweetButton.setOnClickListener(this);
        saveButton = (Button) previewView.findViewById(R.id.previewButtonSave);
        saveButton.setOnClickListener(this);
        
        statusLayout = (LinearLayout) previewView.findViewById(R.id.previewStatusLayout);
        // The status row, result row and progress bar start hidden. updatePreviewControls shows
        // them only for a bound session.
        statusLayout.setVisibility(View.GONE);
        statusText = (TextView) previewView.findViewById(R.id.textViewStatus);
        resultLayout = (LinearLayout) previewView.findViewById(R.id.previewResultLayout);
        resultLayout.setVisibility(View.GONE);
        resultText = (TextView) previewView.findViewById(R.id.textViewResult);
        
        progressBar = (ProgressBar) previewView.findViewById(R.id.progressBarStatus);
        progressBar.setVisibility(View.GONE);
        previewImage = (IFMotionImageView) previewView.findViewById(R.id.previewImageView);
    }

    /**
     * Request to update all takeshot views.
     */
    private void updateAllTakeshots() {
        // Asks every thumbnail to refresh itself. This runs after each click and each task runner
        // event.
        for (ThumbnailFrameLayout layoutView : getTakeshotViews()) {
            layoutView.updateView();
        }
    }

    /**
     * Start memory monitor for free ratio. The takeshot button
     * state follows the free heap ratio until enough memory is free again.
     */
    private synchronized void startMemoryMonitor() {
        
        // Only one timer runs at a time. A second heap warning while the monitor is running does
        // not schedule another task.
        if (memoryTimer == null) {
            // The timer runs as a daemon thread, so it does not keep the process alive.
            memoryTimer = new Timer(true);

            memoryTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // The check runs on the timer thread, so every button change is posted to
                        // the handler, which belongs to the thread that ran onCreate.
                        Runtime rt = Runtime.getRuntime();
                        rt.gc();
                        MemoryStats.update();
                        MemoryStats.log();
                        // At 40% or more free heap the monitor stops and the button returns to
                        // normal. Below 20% the button is disabled, and between the two it shows
                        // the warning.
                        if (MemoryStats.getFreeRatio() >= 0.4F) {
                            // Cancelling from inside the running task makes this run the last one.
                            // This method and startMemoryMonitor are synchronized because the
                            // timer thread and the main thread both touch memoryTimer.
                            stopMemoryMonitor();
                            handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTakeshotButton(0);
                                    }
                                }
                            );
                        }
                        else {
                            // For example, a free ratio of 0.15 gives state 2 and 0.3 gives state
                            // 1.
                            final int status =
                                MemoryStats.getFreeRatio() < 0.2F ?
                                            2 :
                                            1;
                            handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTakeshotButton(status);
                                    }
                                }
                            );
                        }
                    }
                }, 500L, 2000L
            );
        }
    }

    /**
     * Stop memory monitor if available.
     */
    private synchronized void stopMemoryMonitor() {
        // Safe to call repeatedly; later calls find the field null and do nothing.
        if (memoryTimer != null) {
            memoryTimer.cancel();
            memoryTimer = null;
        }
    }

    /**
     * Update View. Should call in expanding new image or removing it.
     */
    private void updateTakeshotsLayout() {

        //  Update takeshots visibility
        takeshotsView.setVisibility(
                        (takeshotLayout.getChildCount() > 0) ? View.VISIBLE : View.GONE
        );

        // The strip's window width is capped by the space left beside the control window.
        Point screenSize = new Point();
        WindowManager windowManager;
        int takeshotWidth;
        
        windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);

        // For example, a 1080 px wide screen with a 180 px control window leaves 900 px.
        takeshotWidth = screenSize.x - controlView.getWidth();

        // Constrain layout width.
        int contentWidth = takeshotLayout.getWidth() + dpToPx(4);
        // The strip shrinks to its content plus a 4 dp margin when that fits. A 500 px strip at
        // 480 dpi needs 512 px, which is at most 900, so 512 is used; wider content keeps 900 and
        // scrolls.
        if (contentWidth <= takeshotWidth) {
            takeshotWidth = contentWidth;
        }

        // Bind takeshot area view.
        LayoutParams paramsShots   = createOverlayParams();
        // Starting at the control window's width places the strip right beside it on the same
        // edge.
        paramsShots.x = controlView.getWidth();
    
        paramsShots.width  = takeshotWidth;
        paramsShots.height = LayoutParams.WRAP_CONTENT;
        paramsShots.gravity = gravities[layoutIndex] | Gravity.END;

        // This requires takeshotsView to be attached already, which relayout ensures on first use.
        windowManager.updateViewLayout(takeshotsView, paramsShots);
    }

    /**
     * Start screen capture and do associated works.
     */
    private void startCapture() {
        // Check capture limit
        if (!AppState.settings.unlimited) {
            // Check captured views, if over maximum, show toast.
            if (takeshotLayout.getChildCount() >= 3) {
                Logger.log("LIMITED");
                // Without the unlimited setting, at most 3 thumbnails can be held. Further
                // captures only show a toast until one is removed.
                Toast.makeText(this,
                               getResources().getString(R.string.overlayLimited),
                               Toast.LENGTH_SHORT)
                     .show();
            } else {
                // Prepare screen capture
                Logger.log("CAPTURE START PREPARING");
                // Close all windows
                hideControlsForCapture();
                // Posting defers the capture until the current click handling has returned, after
                // the overlays were set invisible.
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                DisplayMetrics metrics = new DisplayMetrics();

                                // The capture intent is requested before the display is measured
                                // and captureScreen is called.
                                AppState.screenCapture.createCaptureIntent(SCOverlayService.this);
                                WindowManager windowManager =
                                        (WindowManager)SCOverlayService.this.getSystemService(WINDOW_SERVICE);
                                Display display = windowManager.getDefaultDisplay();

                                // Both the real hardware size and the metrics-reported size are
                                // passed, since the two can differ by areas that getMetrics
                                // excludes.
                                Point hardwareSize = getRealDisplaySize(display);
                                display.getMetrics(metrics);

                                Logger.log("** hw=%dx%d met=%dx%d xdpi=%f ydpi=%f scaled=%f ",
                                        hardwareSize.x, hardwareSize.y,     // Real Hardware Size
                                        metrics.widthPixels, metrics.heightPixels,
                                        metrics.xdpi, metrics.ydpi, metrics.scaledDensity
                                );
                                
                                // The result arrives later through onCaptured, onCaptureStarted or
                                // onCaptureFailed, because the service registered itself as the
                                // callback in onCreate.
                                AppState.screenCapture.captureScreen(metrics, hardwareSize);
                            }
                        }
                );
                Logger.log("CAPTURE END PREPARING");
            }
        }
        else {
            // Same steps as the limited branch, without the 3-thumbnail check.
            Logger.log("CAPTURE START PREPARING");
            // Close all windows
            hideControlsForCapture();
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {

                            DisplayMetrics metrics = new DisplayMetrics();

                            AppState.screenCapture.createCaptureIntent(SCOverlayService.this);
                            WindowManager windowManager =
                                    (WindowManager)SCOverlayService.this.getSystemService(WINDOW_SERVICE);
                            Display display = windowManager.getDefaultDisplay();

                            Point hardwareSize = getRealDisplaySize(display);
                            display.getMetrics(metrics);

                            Logger.log("** hw=%dx%d met=%dx%d xdpi=%f ydpi=%f scaled=%f ",
                                    hardwareSize.x, hardwareSize.y,     // Real Hardware Size
                                    metrics.widthPixels, metrics.heightPixels,
                                    metrics.xdpi, metrics.ydpi, metrics.scaledDensity
                            );
                            
                            AppState.screenCapture.captureScreen(metrics, hardwareSize); 
                        }
                    }
            );
            Logger.log("CAPTURE END PREPARING");
        }
    }

    /**
     * Show lower layer of preview, after executing and finishing captured.
     */
    private void showPreviewWindow() {
        // The window is made visible before its size is recalculated.
        previewView.setVisibility(View.VISIBLE);
        updatePreviewLayout();
    }

    /**
     * Update preview layout and request updating on layer, after executing and also finishing captured.
     */
    private void updatePreviewLayout() {
        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        // Height is measured from below the thumbnail strip.
        Point screenSize = getScreenSize();
        
        //  Update layout
        LayoutParams backgroundParams = createOverlayParams();
        // For example, a 1080 by 1920 screen with a 300 px strip leaves 1620 px. The window then
        // gets (int)(1080*0.95) = 1026 by (int)(1620*0.95) = 1539 and is offset 300 px down.
        screenSize.y -= takeshotsView.getHeight();
        Logger.log("screenSize.x=%d screenSize.y=%d",
                screenSize.x, screenSize.y
                );
        backgroundParams.y = takeshotsView.getHeight();
        backgroundParams.width  = (int) (screenSize.x * 0.95F);
        backgroundParams.height = (int) (screenSize.y * 0.95F);
        backgroundParams.gravity = gravities[layoutIndex] | Gravity.CENTER_HORIZONTAL;

        // Marks the image for re-measure so it fits the new window size on the next layout pass.
        previewImage.forceLayout();
        windowManager.updateViewLayout(previewView, backgroundParams);
    }

    /**
     * Update button layouts(Dropbox/Twitter) on preview window.
     */
    private void updatePreviewControls() {

        // The Dropbox and tweet buttons follow the settings every time this runs, even without a
        // bound session.
        dropboxButton.setVisibility(AppState.settings.useDropbox ? View.VISIBLE : View.GONE);
        tweetButton.setVisibility(AppState.settings.useTwitter ? View.VISIBLE : View.GONE);

        // A null tag means no session is previewed, for example after clearPreview, and the else
        // branch hides the status row.
        CaptureSession takeshot = (CaptureSession) previewImage.getTag(); 

        // Check results.
        if (takeshot != null) {
            // Result 1 shows the saved output path. Any other value hides the result row.
            if (takeshot.result == 1) {
                resultLayout.setVisibility(View.VISIBLE);
                resultText.setText(getResources().getString(R.string.overlayAleadySaved) + takeshot.getOutputPath());
            }
            else {
                resultLayout.setVisibility(View.GONE);
                resultText.setText(null);
            }

            // Check Task is executing as current takeshot.
            switch (takeshot.status) {
                // Status 0 hides the whole status area.
                case 0:
                    statusLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    statusText.setText(null);
                    statusText.setVisibility(View.GONE);
                    break;

                // Status 1 shows the fixed waiting string with the progress bar.
                case 1:
                    statusLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    statusText.setText(getResources().getString(R.string.taskWaiting));
                    statusText.setVisibility(View.VISIBLE);
                    break;
                    
                // Statuses 2 to 4 show the session's own note text with the progress bar.
                case 2:
                case 3:
                case 4:
                    statusLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    statusText.setText(takeshot.note);
                    statusText.setVisibility(View.VISIBLE);
                    break;

                // Any other status leaves the status widgets exactly as they were.
                default:
                    break;
            }
        }
        // No takeshot bound, hide status.
        else {
            statusLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            statusText.setText(null);
            statusText.setVisibility(View.GONE);
        }
    }

    /**
     * Clear Bitmap on preview window.
     */
    private void clearPreview() {
        // Clearing the tag also makes the next onTakeshotSelected count any session as a new
        // selection.
        previewImage.setTag(null);

        // Both the bitmap and the drawable are cleared so the view keeps no reference to the
        // previous screenshot.
        previewImage.setImageBitmap(null);
        previewImage.setImageDrawable(null);
        
        saveButton.setTag(null);
        dropboxButton.setTag(null);
        removeButton.setTag(null);
        tweetButton.setTag(null);
    }

    /**
     * Close preview window and clear Bitmap on dialog(show preview).
     */
    private void hidePreview() {
        // Close preview window.
        previewView.setVisibility(View.GONE);

        // Clearing tags after hiding means later clicks on the hidden buttons find a null tag and
        // do nothing.
        clearPreview();    
    }

    /**
     * Clear all takeshot views and preview status.
     */
    private void clearAllTakeshots() {
        // Each thumbnail is cleaned up before all children are removed, so every one releases its
        // content first.
        for (ThumbnailFrameLayout layoutView : getTakeshotViews()) {
            layoutView.cleanup();
        }
        // An empty strip makes the next updateTakeshotsLayout hide the strip and resets the
        // 3-capture count.
        takeshotLayout.removeAllViews();

        hidePreview();
        // Memory is collected after the views and bitmaps are released.
        MemoryStats.collectGarbage();
    }

    /**
     * Get takeshot views.
     * 
     * @return  ThumbnailFrameLayout list.
     */
    private ThumbnailFrameLayout[] getTakeshotViews() {
        ArrayList<ThumbnailFrameLayout> layoutViews = new ArrayList<>();
        // Only ThumbnailFrameLayout children are returned, and other kinds of children are
        // skipped. The array is a snapshot, so later child changes do not affect a loop already
        // running over it.
        for (int i = 0; i < takeshotLayout.getChildCount(); i++) {
            if (takeshotLayout.getChildAt(i) instanceof ThumbnailFrameLayout) {
                layoutViews.add((ThumbnailFrameLayout)takeshotLayout.getChildAt(i));
            }
        }
        // Returns an empty array when the strip has no thumbnails.
        return layoutViews.toArray(new ThumbnailFrameLayout[0]);        
    }

    /**
     * Save current view visibility and hide all windows for capture.
     */
    private void hideControlsForCapture() {
        Logger.log("+++ startForCature start....");

        // The click listener is removed so a second tap cannot start another capture while one is
        // running.
        takeshotButton.setOnClickListener(null);
        // The current visibilities are saved so a GONE strip or preview does not come back as
        // visible after the capture.
        savedControlVisibility = controlView.getVisibility();
        savedTakeshotsVisibility = takeshotsView.getVisibility();
        savedPreviewVisibility = previewView.getVisibility();
        
        // INVISIBLE keeps each window's size while it draws nothing, so the overlays do not appear
        // in the screenshot.
        controlView.setVisibility(View.INVISIBLE);
        takeshotsView.setVisibility(View.INVISIBLE);
        previewView.setVisibility(View.INVISIBLE);

        Logger.log("--- startForCature end.");
    }

    /**
     * Restore saved view visibility before capturing.
     */
    private void restoreControlsAfterCapture() {

        Logger.log("+++ endForCature start....");
        // The listener is attached again whatever the heap state is. onCaptured then re-applies
        // the heap-based button state after a capture.
        takeshotButton.setOnClickListener(this);
        // Must only follow hideControlsForCapture, because the saved fields keep their previous
        // values otherwise.
        controlView.setVisibility(savedControlVisibility);
        takeshotsView.setVisibility(savedTakeshotsVisibility);
        previewView.setVisibility(savedPreviewVisibility);
        Logger.log("--- endForCature end.");
    }

    /**
     * Get screen size.
     * 
     * @return  Point
     */
    private Point getScreenSize() {
        // Unlike getRealDisplaySize, this is the usable area reported by getSize.
        Point screenSize = new Point();
        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        display.getSize(screenSize);
        return screenSize;
    }

    /**
     * Create a cleared {@link LayoutParams} for current service capture state.
     *  
     * @return  {@link LayoutParams}
     */
    WindowManager.LayoutParams createOverlayParams() {
        // Each call returns new parameters for a system-alert window that never takes focus and
        // lets touches outside it pass to the app below.
        return new LayoutParams(
                LayoutParams.WRAP_CONTENT, 
                LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * Bind listener after capturing finished.
     * 
     *  <ul>
     *  <li>Processing end of capturing.</li>
     *  <li>Scale and register Bitmap</li>
     *  <li>Bind control area onclick event with scaled Bitmap.</li>
     *  <li>Checking available heap size on Android runtime. 
     *      If it becomes &lt; 40%, show warning and start monitoring;
     *      when it becomes &lt; 20%, disable takeshot button. 
     *  </li>
     *  <li>If in auto save mode, enqueue task object into task runner.
     *  </li>
     *  </ul>
     * 
     * @see CaptureCallback#onCaptured(Bitmap)
     */
    @Override
    public void onCaptured(Bitmap capturedBitmap) {

        // End Capturing.
        restoreControlsAfterCapture();
        
        // Thumbnail size.
        Matrix  matrix;
        // The thumbnail box is 120 dp per side, scaled by the capture density.
        float   thumbnailWidth = 120.0f * AppState.screenCapture.density;
        float   thumbnailHeight = 120.0f * AppState.screenCapture.density;
        float   imageWidth;
        float   imageHeight;
        boolean isWidth;

        imageWidth      = capturedBitmap.getWidth();
        imageHeight     = capturedBitmap.getHeight();
        // The longer side decides the scale so the whole image fits the box. For example, with
        // density 2 the box is 240 px; a 1080 by 1920 capture is taller than wide, so the scale is
        // 240/1920 = 0.125 and the thumbnail is 135 by 240.
        isWidth         = imageWidth > imageHeight;

        // Calculate scaling ratio.
        float scale = isWidth ?
                        thumbnailWidth / imageWidth
                        :
                        thumbnailHeight / imageHeight;
        
        Logger.log("tw=%f th=%f bw=%f bh=%f scale=%f",
                thumbnailWidth, thumbnailHeight,
                imageWidth,
                imageHeight,
                scale
        );
        // The same factor on both axes keeps the aspect ratio.
        matrix = new Matrix();
        matrix.reset();
        matrix.postScale(scale, scale);

        Point  screenSize;
        // The crop uses the real display size from getRealDisplaySize. The captured bitmap must be
        // at least that large, since Bitmap.createBitmap rejects a region that runs past its
        // source.
        screenSize =
                getRealDisplaySize(
                    ((WindowManager)this.getSystemService(WINDOW_SERVICE))
                        .getDefaultDisplay());
        Logger.log("sw=%d sh=%d", screenSize.x, screenSize.y);
        // Crop the capture to the real screen size.
        final Bitmap actualCapturedBitmap =
                    Bitmap.createBitmap(capturedBitmap, 0, 0, screenSize.x, screenSize.y);
        // Filtering is off, so the downscale uses nearest-neighbour sampling.
        final Bitmap scaledBitmap =
                Bitmap.createBitmap(actualCapturedBitmap, 0, 0, actualCapturedBitmap.getWidth(), actualCapturedBitmap.getHeight(), matrix, false);

        imageWidth  = scaledBitmap.getWidth();
        imageHeight = scaledBitmap.getHeight();

        // Create views.
        LinearLayout.LayoutParams layoutParams;

        // The thumbnail's slot is the scaled bitmap size times the preview scale, rounded to the
        // nearest pixel. A 135 by 240 thumbnail at scale 2 gets (int)(270.5) = 270 by (int)(480.5)
        // = 480.
        layoutParams = new LinearLayout.LayoutParams(
                        (int) (imageWidth   * (AppState.settings.getPreviewScale()) + 0.5f),
                        (int) (imageHeight  * (AppState.settings.getPreviewScale()) + 0.5f)
        );
        layoutParams.setMargins(0, 0, 0, 0);

        // Every capture gets a new session. Its instanceId is what findTakeshotView, the tweet
        // dialog and the task runner use to find it later.
        final CaptureSession takeshot = new CaptureSession();
        // bitmap holds the full-size crop used by the preview, and thumbnailBitmap holds the
        // downscaled copy.
        takeshot.bitmap = actualCapturedBitmap;
        takeshot.thumbnailBitmap = scaledBitmap;

        // The session is passed to the constructor and also set through setTakeshot, and the
        // service listens so onTakeshotSelected receives taps.
        ThumbnailFrameLayout layoutView = new ThumbnailFrameLayout(this, takeshot);

        // Default scaling.
        layoutView.setScale(AppState.settings.getPreviewScale());
        layoutView.setTakeshot(takeshot);
        layoutView.setListener(this);

        //  Place layoutView in layout.
        takeshotLayout.addView(layoutView, layoutParams);
        // Scroll to the end of layout and redraw.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_RIGHT);
                        updateTakeshotsLayout();
                    }
                },
                100L
        );

        Logger.log("CAPTURE SUCCESS and Checking Heap memory");
        MemoryStats.update();
        MemoryStats.log();
        // The lower threshold is checked first, so below 20% the button is disabled even though it
        // is also below 40%.
        if (MemoryStats.getFreeRatio() < 0.2F) {
            updateTakeshotButton(2);
            startMemoryMonitor();
        }
        else if (MemoryStats.getFreeRatio() < 0.4F) {
            updateTakeshotButton(1);
            startMemoryMonitor();
        }

        // Auto save to SD card if auto-save mode.
        switch (AppState.settings.saveMode) {
            case UserSettings.SAVEMODE_ALWAYS:
                ScreenshotTask task;
                // Each bit of the auto flags adds a task: 2 with Dropbox enabled adds type 3, 4
                // with tweeting enabled adds type 2 with the auto tweet text, and 1 adds type 4.
                int  saveFlags = AppState.settings.saveModeAutoFlags;

                // In this mode a type 1 task is always queued first, whatever the flags are.
                task = new ScreenshotTask(this, takeshot, 1);
                taskRunner.enqueue(task);
                // The Dropbox bit is honoured only while the Dropbox setting is on, so a stale
                // flag queues nothing.
                if ( (saveFlags&2) != 0 &&
                            AppState.settings.useDropbox)
                {
                    task = new ScreenshotTask(this, takeshot, 3);
                    taskRunner.enqueue(task);
                }
                // The auto text is stored as the session label before the tweet task is built,
                // just as enqueueTweet does.
                if ( (saveFlags&4) != 0 &&
                            AppState.settings.useTwitter)
                {
                    takeshot.label = AppState.settings.saveModeAutoTweetText;
                    task = new ScreenshotTask(this, takeshot, 2);
                    taskRunner.enqueue(task);
                }
                // This bit needs no setting to be on. It is checked last, so its type 4 task is
                // queued after the others.
                if ((saveFlags&1) != 0) {
                    task = new ScreenshotTask(this, takeshot, 4);
                    taskRunner.enqueue(task);
                }
                // The runner is started once after all tasks are queued. Any other save mode
                // queues nothing.
                taskRunner.startNextTask();
                break;
        }
    }

    @Override
    public void onTakeshotSelected(CaptureSession takeshot) {
        
        // Show view and bind new image.
        if (previewImage.getTag() != takeshot) {
            // The comparison is by reference, so tapping the thumbnail already on show closes the
            // preview instead of rebuilding it.
            showPreview(takeshot);
            updateTakeshotsLayout();
        }
        else {
            // Close preview if current image was same one.
            hidePreview();
        }
    }

    @Override
    public void onIdle(TaskRunner runner) {
        // Each task runner event refreshes the thumbnails and preview controls the same way.
        updateAllTakeshots();
        updatePreviewControls();
    }

    @Override
    public void onTaskStarted(TaskRunner runner, ScreenshotTask task) {
        updateAllTakeshots();
        updatePreviewControls();
    }

    /**
     * Create a cleared {@link LayoutParams} for current service capture state
     * for {@link #previewView}.
     *  
     * @return  {@link LayoutParams}
     */
    WindowManager.LayoutParams createPreviewParams() {
        // The preview window uses the same overlay parameters; this method is where they could be
        // made separate.
        return createOverlayParams();
    }
    
    @Override
    public void onTaskUpdated(TaskRunner runner, ScreenshotTask task) {
        //  Update takeshot view
        updateAllTakeshots();
        //  Update preview window
        updatePreviewControls();
    }

    @Override
    public void onCaptureStarted() {
        Logger.log("CAPTURE START");
        // The shutter sound plays only while the sound setting is on.
        if (AppState.settings.sound) {
            AppState.soundPool.play(AppState.soundIdShutter, 1.0f, 1.0f, 1, 0, 1.0f); 
        }
    }

    /**
     * The runner asks here for a task's session to be removed. removeTakeshot removes its
     * thumbnail at once and hides the preview after a short delay.
     */
    @Override
    public void onTaskRequest(TaskRunner runner, ScreenshotTask task) {
        //  Remove the takeshot of the task
        removeTakeshot(task.getTakeshot());
        // Update takeshot view
        updateAllTakeshots();
        updatePreviewControls();
    }

    @Override
    public void onCaptureFailed() {
        // On failure the overlays and the capture listener are restored, and no thumbnail is
        // added.
        restoreControlsAfterCapture();
        Logger.log("CAPTURE FAILURE");
    }

    /**
     * Update all ThumbnailFrameLayout view with scaling.
     */
    public void rescaleTakeshots() {
        // Thumbnails with no session are skipped.
        for (ThumbnailFrameLayout layoutView : getTakeshotViews()) {
            if (layoutView.getTakeshot() != null) {
                layoutView.setScale(AppState.settings.getPreviewScale());
            }
        }
        // The delay lets the rescaled thumbnails be laid out before the strip width is recomputed.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        updateTakeshotsLayout();
                    }
                },
                100L
        );
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logMethod();
        // Returning null means the service cannot be bound and is only started.
        return null;
    }

    @Override
    public void onClick(View v) {

        // Each branch matches one widget. Preview buttons act only while their tag holds a
        // session, and every click then falls through to the refresh below.
        if (v == takeshotButton) {
            startCapture();
        }
        else if (v == relayoutButton) {
            relayout(1);
        }
        else if (v == removeButton && v.getTag() != null) {
            // The session is read from the clicked button's tag, set by bindPreview.
            removeTakeshot((CaptureSession)v.getTag());
        }
        else if (v == saveButton && v.getTag() != null) {
            enqueueSave((CaptureSession)v.getTag());
        }
        else if (v == dropboxButton && v.getTag() != null) {
            enqueueDropbox((CaptureSession)v.getTag());
        }
        else if (v == tweetButton && v.getTag() != null) {
            openTweetDialog((CaptureSession) v.getTag());
        }
        else if (v == previewImage && v.getTag() != null) {
            // Tapping the preview image closes it, and the strip layout is refreshed first.
            updateTakeshotsLayout();
            hidePreview();
        }
        // Runs after every click, including ones that matched no branch, so the thumbnails and
        // status follow any queued task.
        updateAllTakeshots();
        updatePreviewControls();
    }

    @Override
    public void onCreate() {
        Logger.logMethod();
        super.onCreate();
        
        // The handler is created here so it belongs to the thread that runs onCreate. Every later
        // post and postDelayed targets it.
        handler = new Handler();
        taskRunner = new TaskRunner();
        taskRunner.setListener(this);
        // Registers this service for onCaptured, onCaptureStarted and onCaptureFailed.
        AppState.screenCapture.setCallback(this);

        // Starts empty, so the first relayout adds all three windows.
        addedViews = new HashSet<>();

        // Load images for buttons.
        downBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.toripo_down);
        upBitmap   = BitmapFactory.decodeResource(getResources(), R.drawable.toripo_up);
        // The capture button bitmaps are decoded before inflateControlView, because it sets the
        // first button image at once.
        takeshotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.toripo_takeshot);
        warningBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.toripo_takeshot_warning);
        unavailableBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.toripo_takeshot_unavaliable);
        
        layoutIndex = 0;

        // All three views must exist before relayout. The control view is inflated first because
        // the other layout steps read its width.
        inflateControlView();
        inflatePreviewView();
        inflateTakeshotsView();

        
        // At start only the control window shows. The strip and preview stay hidden until there is
        // a capture or a selection.
        controlView.setVisibility(View.VISIBLE);
        takeshotsView.setVisibility(View.GONE);
        previewView.setVisibility(View.GONE);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // A configuration change re-applies the current position so the windows are re-laid out
        // for the new screen size.
        statusReceiver =
                new ToripoReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        super.onReceive(context, intent);
                        // Re-layout on configuration change.
                        relayout(0);
                    }
                };
        registerReceiver(statusReceiver, filter);
        
        filter = new IntentFilter();
        filter.addAction("jp.obmenix.apps.toripo.intent.action.CHANGE_PREVIEW_SCALE");
        filter.addAction("jp.obmenix.apps.toripo.intent.action.TWEET_DIALOG");
        // In-app broadcasts carry preview scale changes and tweet dialog results. They are handled
        // by localReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, filter);
        
        memoryTimer = null;
        
        Resources  resources;
        resources          = getResources();
        final Notification notification;
        // The notification carries content, start and stop intents back to SCMainActivity.
        notification =
                buildNotification(resources.getString(R.string.mainStartCapturingServiceNotificationAppTitle),
                                  resources.getString(R.string.mainStartCapturingServiceNotificationTitle),
                                  resources.getString(R.string.mainStartCapturingServiceNotificationMessage));
        // Running in the foreground with id 8193 keeps the overlay service from being treated as a
        // background service.
        startForeground(8193, notification);

        // The first call adds all three windows with the control window at the top.
        relayout(0);
        
    }

    @Override
    public void onDestroy() {
        Logger.logMethod();

        // Pending delayed runnables would otherwise run against views that are removed below.
        handler.removeCallbacksAndMessages(null);
        stopMemoryMonitor();

        // Remove receivers.
        unregisterReceiver(statusReceiver);
        // Each receiver registered in onCreate is unregistered here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
        
        // Remove views
        windowManager.removeView(controlView);
        // All three windows are removed through the field relayout set. This relies on relayout
        // having added them in onCreate.
        windowManager.removeView(takeshotsView);
        windowManager.removeView(previewView);

        controlView = null;
        takeshotsView = null;
        previewView = null;

        super.onDestroy();
    }

    /**
     * Handles the two local broadcast actions registered in onCreate.
     */
    private BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.log("local broadcast received, %s", intent.getAction());

            // A preview scale change first resizes every thumbnail and then re-applies the window
            // layout.
            if (intent.getAction().equals("jp.obmenix.apps.toripo.intent.action.CHANGE_PREVIEW_SCALE")) {
                SCOverlayService.this.rescaleTakeshots();
                SCOverlayService.this.relayout(0);
            }
            else if (intent.getAction().equals("jp.obmenix.apps.toripo.intent.action.TWEET_DIALOG")) {
                final boolean result  =
                                     intent.getBooleanExtra("SCRESULT", false);
                // -1 is the default when SCTAGID is missing, so a reply without an id is ignored.
                final int     tagId   =
                                     intent.getIntExtra("SCTAGID", -1);
                final String  message =
                                     intent.getStringExtra("SCTWEET");

                // A tweet is queued only for a positive result that has both an id and a message.
                // A cancelled dialog therefore changes nothing.
                if (result && tagId != -1 && message != null) {
                    SCOverlayService.this.enqueueTweet(tagId, message);
                }
            }
        }
    };
    
    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        // A long press on the capture button clears every thumbnail. This stays available in every
        // button state.
        if (v == takeshotButton) {
            clearAllTakeshots();
            updateTakeshotsLayout();
            result = true;
        }
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logMethod();
        super.onStartCommand(intent, flags, startId);
        
        // The start sound plays on every start command while the sound setting is on.
        if (AppState.settings.sound) {
            AppState.soundPool.play(AppState.soundIdStart, 1.0f, 1.0f, 1, 0, 1.0f); 
        }
        // START_NOT_STICKY stops the system from recreating the service after it is killed unless
        // a new start request arrives.
        return Service.START_NOT_STICKY;
    }
}
