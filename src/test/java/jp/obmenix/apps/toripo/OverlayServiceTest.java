package jp.obmenix.apps.toripo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obmenix.interfair.IFMotionImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayServiceTest {
    private static View preview() {
        return Host.find(R.id.previewImageView).getRootView();
    }

    private static void press(int id) {
        Host.find(id).performClick();
        Host.idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void startAttachesOverlaysNotificationAndSoundAndStopStopsIt() {
        SCOverlayService service = Host.start();

        assertNotNull(AppState.settings);
        assertEquals(3, Host.windows().size());
        assertTrue(shadowOf(AppState.soundPool).wasResourcePlayed(R.raw.toripo_start));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Toripo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Start", notification.actions[0].title.toString());
        assertEquals("Stop", notification.actions[1].title.toString());

        Intent stop = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        Host.main.newIntent(stop);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(new ComponentName(service, SCOverlayService.class), stopped.getComponent());
        Host.service.destroy();
        assertEquals(0, Host.windows().size());
    }

    @Test
    public void captureAddsThumbnailsUpToTheFreeLimit() {
        Host.start();
        Host.capture(Color.RED);

        assertEquals(1, Host.strip().getChildCount());
        assertTrue(shadowOf(AppState.soundPool).wasResourcePlayed(R.raw.toripo_shutter));
        assertEquals(View.VISIBLE, Host.find(R.id.imageButtonTakeshot).getRootView().getVisibility());
        assertEquals(View.VISIBLE, Host.strip().getRootView().getVisibility());

        Host.capture(Color.GREEN);
        Host.capture(Color.BLUE);
        press(R.id.imageButtonTakeshot);
        assertEquals(3, Host.strip().getChildCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.overlayLimited),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relayoutMovesTheOverlayBetweenTopAndBottom() {
        Host.start();
        View control = Host.find(R.id.imageButtonTakeshot).getRootView();
        press(R.id.imageButtonRelayout);
        assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) control.getLayoutParams()).gravity & Gravity.BOTTOM);
        press(R.id.imageButtonRelayout);
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) control.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Test
    public void thumbnailOpensPreviewThatDragsAndClosesOnTap() {
        Host.start();
        Host.capture(Color.RED);
        Host.tapThumbnail(0);
        assertEquals(View.VISIBLE, preview().getVisibility());
        assertNotNull(((ImageView) Host.find(R.id.previewImageView)).getDrawable());

        Host.tapThumbnail(0);
        assertEquals(View.GONE, preview().getVisibility());

        Host.tapThumbnail(0);
        IFMotionImageView image = Host.find(R.id.previewImageView);
        float x = image.getX();
        touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        touch(image, MotionEvent.ACTION_MOVE, 60, 10);
        touch(image, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(x + 50, image.getX(), 0.01);
        assertEquals(View.VISIBLE, preview().getVisibility());

        touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        touch(image, MotionEvent.ACTION_UP, 10, 10);
        Host.idle();
        assertEquals(View.GONE, preview().getVisibility());
    }

    @Test
    public void saveWritesThePngIntoTheChosenFolderAndIndexesIt() throws Exception {
        Host.start();
        Host.capture(Color.RED);
        Host.tapThumbnail(0);
        press(R.id.previewButtonSave);
        CaptureSession shot = Host.shot(0);
        File saved = new File(UserSettings.getSaveDirPath(32), shot.getFileName());
        Host.waitFor(() -> shot.result == 1 && shot.status == 0);
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(Files.readAllBytes(saved.toPath()), 0, (int) saved.length()).getPixel(0, 0));
        assertEquals(saved.getAbsolutePath(), shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getInsertStatements().get(0).getContentValues().getAsString("_data"));

        AppState.settings.saveDir = 16;
        AppState.settings.saveSettings();
        Host.capture(Color.GREEN);
        Host.tapThumbnail(1);
        press(R.id.previewButtonSave);
        File dcf = new File(UserSettings.getSaveDirPath(16), "101TRIPO/TRPO0001.png");
        Host.waitFor(dcf::exists);
    }

    @Test
    public void dropboxUploadsTheSavedPng() throws Exception {
        Host.prefs().putBoolean("IsUseDropbox", true).putString("DropboxAT", "token").commit();
        Host.start();
        File dropbox = Host.dropbox();
        Host.capture(Color.RED);
        Host.tapThumbnail(0);
        assertEquals(View.VISIBLE, Host.find(R.id.previewButtonSaveToDropbox).getVisibility());
        press(R.id.previewButtonSaveToDropbox);
        CaptureSession shot = Host.shot(0);
        File uploaded = new File(dropbox, shot.getFileName());
        Host.waitFor(uploaded::exists);
        Host.waitFor(() -> shot.result == 1);
        File saved = new File(UserSettings.getSaveDirPath(32), shot.getFileName());
        assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-xxxhdpi")
    public void tweetFromPreviewPostsTheTextWithAScaledImage() throws Exception {
        Host.linkTwitter();
        File statuses = new File(Host.twitter(), "statuses");
        int before = statuses.exists() ? statuses.list().length : 0;
        Host.start();
        Host.capture(Color.RED);
        Host.tapThumbnail(0);
        press(R.id.previewButtonTweet);
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        List<Boolean> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { results.add(intent.getBooleanExtra("SCRESULT", false)); }
        }, new IntentFilter("jp.obmenix.apps.toripo.intent.action.TWEET_DIALOG"));
        ActivityController<SCTweetDialogActivity> controller = Robolectric.buildActivity(SCTweetDialogActivity.class, dialog).setup();
        // The screen turns off and on again while the dialog is shown.
        controller.pause().stop().restart().start().resume();
        SCTweetDialogActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.editTextTweet)).setText("hello");
        ((Button) activity.findViewById(R.id.buttonTweetExecute)).performClick();
        Host.waitFor(() -> statuses.exists() && statuses.list().length == before + 1);
        assertEquals("one result, the tweet", Arrays.asList(true), results);

        File[] posted = statuses.listFiles();
        Arrays.sort(posted);
        String status = new String(Files.readAllBytes(posted[posted.length - 1].toPath()), "UTF-8");
        assertTrue(status, status.contains("\"text\":\"hello\""));
        String mediaId = status.replaceAll(".*\"media_ids\":\"(\\d+)\".*", "$1");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        byte[] media = Files.readAllBytes(new File(Host.twitter(), "media/" + mediaId + ".png").toPath());
        BitmapFactory.decodeByteArray(media, 0, media.length, size);
        // The 1920x3200 capture is scaled to a long side of 1280, keeping its ratio.
        assertEquals(768, size.outWidth);
        assertEquals(1280, size.outHeight);
    }

    @Test
    public void tweetDialogCancelOrLeavingPostsNothing() throws Exception {
        Host.linkTwitter();
        Host.start();
        Host.capture(Color.RED);
        CaptureSession shot = Host.shot(0);
        for (int leave = 0; leave < 2; leave++) {
            Host.tapThumbnail(0);
            press(R.id.previewButtonTweet);
            Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityController<SCTweetDialogActivity> controller =
                    Robolectric.buildActivity(SCTweetDialogActivity.class, dialog).setup();
            ((EditText) controller.get().findViewById(R.id.editTextTweet)).setText("not sent");
            if (leave == 0) {
                controller.get().findViewById(R.id.buttonTweetCancel).performClick();
            }
            controller.pause().stop();
            Host.idle();
            assertEquals("", shot.label);
            assertEquals(0, shot.status);
        }
    }

    @Test
    public void removeDropsOneShotAndLongPressClearsAll() {
        Host.start();
        Host.capture(Color.RED);
        Host.capture(Color.GREEN);
        Host.tapThumbnail(0);
        press(R.id.previewButtonRemove);
        assertEquals(1, Host.strip().getChildCount());
        assertEquals(View.GONE, preview().getVisibility());

        Host.find(R.id.imageButtonTakeshot).performLongClick();
        Host.idle();
        assertEquals(0, Host.strip().getChildCount());
    }

    @Test
    public void autoSaveSavesUploadsTweetsAndRemovesTheShot() throws Exception {
        Host.linkTwitter();
        Host.prefs().putBoolean("Unlimited", true).putInt("SaveDir", 32).putInt("SaveMode", UserSettings.SAVEMODE_ALWAYS)
                .putInt("SaveModeAutoFlags", 1 | 2 | 4).putString("SaveModeAutoTweetText", "#auto")
                .putBoolean("IsUseDropbox", true).putString("DropboxAT", "token").commit();
        File statuses = new File(Host.twitter(), "statuses");
        int before = statuses.exists() ? statuses.list().length : 0;
        Host.start();
        File dropbox = Host.dropbox();
        Host.capture(Color.RED);
        CaptureSession shot = Host.shot(0);
        String name = shot.getFileName();

        Host.waitFor(() -> Host.strip().getChildCount() == 0);
        assertTrue(new File(UserSettings.getSaveDirPath(32), name).exists());
        assertTrue(new File(dropbox, name).exists());
        assertEquals(before + 1, statuses.list().length);
    }

    @Test
    public void previewScaleBroadcastRescalesAndConfigurationChangeRelayouts() {
        Host.start();
        Host.capture(Color.RED);
        View thumbnail = Host.strip().getChildAt(0);
        int width = thumbnail.getLayoutParams().width;

        AppState.settings.previewSize = UserSettings.PREVIEWSIZE_LARGE;
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("jp.obmenix.apps.toripo.intent.action.CHANGE_PREVIEW_SCALE"));
        Host.idle();
        assertEquals(Math.round(width * 0.5f / 0.75f), thumbnail.getLayoutParams().width, 1);

        AppState.settings.buttonSize = UserSettings.BUTTONSIZE_LARGE;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        Host.idle();
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi / 160f;
        assertEquals((int) (120 * density), Host.find(R.id.imageButtonTakeshot).getLayoutParams().width);
    }
}
