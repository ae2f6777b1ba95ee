package jp.obmenix.apps.toripo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.media.projection.IMediaProjection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.DropboxServer;
import standin.TwitterServer;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The host's part of a run under Robolectric: the system's answer to the capture-permission
 * request, the screen that the virtual display mirrors, and waiting for the app's threads.
 */
final class Host {
    /** MediaProjection's callback requirement, which a device applies from target SDK 34 only. */
    private static final long REQUIRE_PROJECTION_CALLBACK = 269849258L;

    static ActivityController<SCMainActivity> main;
    static ServiceController<SCOverlayService> service;

    private Host() {
    }

    /**
     * A new process: AppState empty, platform compat applied for the app's target SDK, the
     * device's DCIM folder, and the legacy media store that such an app indexes files in by path
     * (inserts are recorded).
     */
    static void newProcess() {
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM).mkdirs();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        AppState.settings = null;
        AppState.screenCapture = null;
        AppState.twitter = null;
        AppState.dropboxClient = null;
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != REQUIRE_PROJECTION_CALLBACK;
            }
        });
    }

    /** The system dialog's answer when the user allows the capture: a granted projection. */
    static Intent grantedProjection() {
        final Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return binder;
                    if (method.getReturnType() == boolean.class) return true;
                    if (method.getReturnType() == int.class) return args != null && args[0] instanceof Integer ? args[0] : 0;
                    return null;
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    }

    /** Launches SCMainActivity as the launcher does and presses Start; the user allows the capture. */
    static SCOverlayService start() {
        newProcess();
        main = Robolectric.buildActivity(SCMainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        main.get().findViewById(R.id.buttonMainStart).performClick();
        ShadowActivity activity = shadowOf(main.get());
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        activity.receiveResult(request.intent, Activity.RESULT_OK, grantedProjection());
        Intent started = activity.getNextStartedService();
        service = Robolectric.buildService(SCOverlayService.class, started).create().startCommand(0, 1);
        idle();
        return service.get();
    }

    /** Runs the main looper, with what the app posts for the next 200 ms. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The overlay windows (TYPE_SYSTEM_ALERT) attached to the window manager. */
    static List<View> windows() {
        Context context = RuntimeEnvironment.getApplication();
        List<View> windows = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
                windows.add(view);
            }
        }
        return windows;
    }

    /** The app's settings file, as written before a start. */
    static SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_setting", Context.MODE_PRIVATE).edit();
    }

    private static File twitterFolder;

    /**
     * Starts the Twitter stand-in on a free loopback port and points twitter4j at it, once per
     * sandbox and before twitter4j reads its settings. Returns the folder where it keeps things.
     */
    static synchronized File twitter() throws IOException {
        if (twitterFolder == null) {
            twitterFolder = Files.createTempDirectory("twitter").toFile();
            String base = "http://127.0.0.1:" + TwitterServer.start(0, twitterFolder).getAddress().getPort() + "/";
            System.setProperty("twitter4j.restBaseURL", base + "1.1/");
            System.setProperty("twitter4j.uploadBaseURL", base + "1.1/");
            System.setProperty("twitter4j.configurationFactory", "standin.UploadURLConfigurationFactory");
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        }
        return twitterFolder;
    }

    private static File dropboxFolder;
    private static HttpServer dropboxServer;

    /**
     * Starts the Dropbox stand-in once per sandbox and puts a client that reaches it, with the same
     * token, in place of the one that the start made. Returns the folder that is the account.
     */
    static synchronized File dropbox() throws IOException {
        if (dropboxServer == null) {
            dropboxFolder = Files.createTempDirectory("dropbox").toFile();
            dropboxServer = DropboxServer.start(0, dropboxFolder);
        }
        assertNotNull("the start made no Dropbox client", AppState.dropboxClient);
        AppState.dropboxClient = DropboxServer.client(dropboxServer, AppState.settings.dropboxToken);
        return dropboxFolder;
    }

    /** Plays the user who presses Authorize on the page: the callback URI that it redirects to. */
    static Uri authorize(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return Uri.parse(location);
    }

    /** Links an account on the stand-in and stores its tokens in the settings, as a link does. */
    static void linkTwitter() throws Exception {
        twitter();
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        RequestToken request = twitter.getOAuthRequestToken("x-ciel-toripo-twitter://callback");
        Uri callback = authorize(request.getAuthorizationURL());
        AccessToken access = twitter.getOAuthAccessToken(request, callback.getQueryParameter("oauth_verifier"));
        prefs().putBoolean("IsUseTwitter", true).putString("TwitterATK", access.getToken())
                .putString("TwitterATS", access.getTokenSecret()).commit();
    }

    /** The view with this id in the overlay windows. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(int id) {
        for (View window : windows()) {
            View view = window.findViewById(id);
            if (view != null) return (T) view;
        }
        return null;
    }

    static ViewGroup strip() {
        return find(R.id.imageViewLayout);
    }

    /**
     * Taps the capture button; the screen that the virtual display mirrors shows a frame of this
     * colour by the time the capture's background work starts.
     */
    static void capture(int color) {
        int before = strip().getChildCount();
        ShadowPausedAsyncTask.overrideExecutor(work -> {
            Surface surface = AppState.screenCapture.imageReader.getSurface();
            Canvas canvas = surface.lockHardwareCanvas();
            canvas.drawColor(color);
            surface.unlockCanvasAndPost(canvas);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(work);
        });
        find(R.id.imageButtonTakeshot).performClick();
        idle();
        waitFor(() -> strip().getChildCount() > before);
        idle();
    }

    /** The capture session of the thumbnail at this position. */
    static CaptureSession shot(int position) {
        return ((ThumbnailFrameLayout) strip().getChildAt(position)).getTakeshot();
    }

    /** Taps the image of the thumbnail at this position. */
    static void tapThumbnail(int position) {
        ((ViewGroup) strip().getChildAt(position)).getChildAt(0).performClick();
        idle();
    }
}
