/*
 * Holds process-wide static state shared across the app: the sound pool and its loaded sound ids,
 * service clients, the screen capture helper, settings and capture flags.
 */
package jp.obmenix.apps.toripo;

import android.media.SoundPool;

import com.dropbox.core.v2.DbxClientV2;

import twitter4j.Twitter;

public class AppState {
    public static SoundPool soundPool = null;
    public static int soundIdShutter;
    public static int soundIdStart;
    public static DbxClientV2 dropboxClient = null;
    public static boolean debugMode = false;

    public static Twitter twitter = null;
    public static ScreenCapture screenCapture = null;

    public static UserSettings settings = null;
    public static CaptureFlags captureFlags = null;
}
