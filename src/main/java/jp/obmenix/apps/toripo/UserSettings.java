/*
 * Holds the app's options as public fields and loads and stores them in the private "user_setting"
 * SharedPreferences. It also maps a save-directory code to a folder and an OutputTarget.
 * loadSettings and saveSettings both run sanitizeSettings, which resets out-of-range sizes and
 * save modes, disables a service whose credentials are empty, and falls back to another directory
 * when the chosen one can't be used. createSaveTarget gives ScreenshotTask the place to write each
 * capture and asks the DcimScanner for the DCIM case.
 */
package jp.obmenix.apps.toripo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import jp.obmenix.interfair.Logger;

public class UserSettings {
    public boolean unlimited;
    public boolean sound;
    public boolean useTwitter, useDropbox;

    public String twitterAccessToken, twitterAccessSecret;
    public String dropboxToken;

    public int previewSize;
    public int buttonSize;
    public int saveDir;
    public String customSaveDir;
    public int saveMode;
    public String saveModeAutoTweetText;
    public int saveModeAutoFlags;

    public DcimScanner scanner;
    private Context context;

    public UserSettings(Context c) {
        context = c;
        // The scanner is always built on the DCIM path (code 16), whatever saveDir later holds.
        scanner = new DcimScanner(getSaveDirPath(16));
    }

    // saveDir: 0/16 DCIM, 32 Pictures/Screenshots, 48 Downloads, 64 Pictures, 80 custom directory
    static public String getSaveDirPath(int saveDir) {
        String f = null;
        switch(saveDir) {
            case 16:
                f = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM;
                break;
            case 32:
                f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Screenshots";
                break;
            case 64:
                f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                break;
            case 0:
                f = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM;
                break;
            case 48:
                f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                break;
            default:
                break;
        }
        return f;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("user_setting", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    /**
     * The token fields must be non-null when their flag is set, because equals is called on them;
     * loadSettings ensures this with empty-string defaults.
     */
    private void sanitizeSettings() {
        // Range check
        if(previewSize != UserSettings.PREVIEWSIZE_SMALL
                && previewSize != UserSettings.PREVIEWSIZE_NORMAL
                && previewSize != UserSettings.PREVIEWSIZE_LARGE)
            previewSize = UserSettings.PREVIEWSIZE_NORMAL;

        if(buttonSize != UserSettings.BUTTONSIZE_LARGE
                && buttonSize != UserSettings.BUTTONSIZE_NORMAL
                && buttonSize != UserSettings.BUTTONSIZE_SMALL)
            buttonSize = UserSettings.BUTTONSIZE_SMALL;

        // A disabled service loses its credentials. An enabled service with an empty token, or an
        // empty Twitter secret, is switched off and cleared.
        if(useDropbox == false) {
            dropboxToken = "";
        }
        else {
            if(dropboxToken.equals("") == true) {
                useDropbox = false;
                dropboxToken = "";
            }
        }

        if(useTwitter == false) {
          this.twitterAccessToken = "";
          this.twitterAccessSecret = "";
        }
        else {
            if(twitterAccessToken.equals("") == true || twitterAccessSecret.equals("") == true) {
                useTwitter = false;
                this.twitterAccessToken = "";
                this.twitterAccessSecret = "";
            }
        }

        // The DCIM check must come first, because falling back to 32 here lets the next block
        // check that folder too. E.g. 16 with the scanner unavailable becomes 32, and if
        // Pictures/Screenshots isn't writable it then becomes 0. Code 0 is checked as well, but it
        // has no further fallback.
        if(saveDir == 16) {
            if (scanner.prepareAndCheck() == false) {
                Logger.log("*** DCIM Scanner unavailable. ***");
                saveDir = 32;
            }
        }

        if(saveDir != 16) {
            String path = null;

            if(saveDir != 80) {
                path = UserSettings.getSaveDirPath(saveDir);
            }
            else {
                path = customSaveDir;
            }

            OutputTarget o = new OutputTarget();
            o.setDirectory(path);
            if(o.isDirectoryWritable() == false) {
                saveDir = 0;
            }
        }

        // Without unlimited, only SAVEMODE_NEVER is kept. With it, any value other than 0 or 10 is
        // reset to 0, e.g. 5 becomes 0.
        if(unlimited == false && saveMode != SAVEMODE_NEVER) {
            saveMode = SAVEMODE_NEVER;
        }

        if(saveMode != SAVEMODE_NEVER && saveMode != SAVEMODE_ALWAYS) {
            saveMode = SAVEMODE_NEVER;
        }
    }

    /**
     * Fields are set directly, and an unknown saveDir returns null. In every case except DCIM, the
     * file name is takeshot.getFileName().
     */
    public OutputTarget createSaveTarget(CaptureSession takeshot) {
        OutputTarget t = null;
        switch(saveDir) {
            case 16:
                t = scanner.nextTarget();
                break;

            case 32:
            case 64:
            case 0:
            case 48:
                t = new OutputTarget();
                t.directory = UserSettings.getSaveDirPath(saveDir);
                t.fileName = takeshot.getFileName();
                break;

            case 80:
                t = new OutputTarget();
                t.directory = customSaveDir;
                t.fileName = takeshot.getFileName();
                break;

            default:
                break;
        }
        return t;
    }

    /**
     * Sanitizes first, so only corrected values are stored. commit writes synchronously, and these
     * keys must match the ones read in loadSettings.
     */
    public void saveSettings() {
        sanitizeSettings();

        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean    ("Unlimited", unlimited);
        editor.putBoolean    ("Sound", sound);
        editor.putInt        ("PreviewSize", previewSize);
        editor.putInt        ("ButtonSize", buttonSize);
        editor.putBoolean    ("IsUseDropbox", useDropbox);
        editor.putString     ("DropboxAT", dropboxToken);
        editor.putBoolean    ("IsUseTwitter", useTwitter);
        editor.putString     ("TwitterATK", twitterAccessToken);
        editor.putString     ("TwitterATS", twitterAccessSecret);
        editor.putInt        ("SaveDir", saveDir);
        editor.putString     ("SaveDirCustom", customSaveDir);
        editor.putInt        ("SaveMode", saveMode);
        editor.putInt        ("SaveModeAutoFlags", saveModeAutoFlags);
        editor.putString     ("SaveModeAutoTweetText", saveModeAutoTweetText);
        editor.commit();
        Logger.log("* Saved to user-preference, done.");
    }

    public void loadSettings() {
        Logger.log("* Loading user-preferences.");
        SharedPreferences pref = getPreferences();
        boolean isfb = false;
        // A missing "Unlimited" key marks the first boot, which changes only the saveDir default:
        // 32 on first boot, 0 on later boots when the key is absent.
        if(pref.contains("Unlimited") == false) {
            isfb = true;
        }

        if(isfb == true) {
            Logger.log("* FirstBoot!");
        }

        unlimited           = pref.getBoolean   ("Unlimited", false);
        sound               = pref.getBoolean   ("Sound", true);
        previewSize         = pref.getInt       ("PreviewSize", UserSettings.PREVIEWSIZE_NORMAL);
        buttonSize          = pref.getInt       ("ButtonSize", UserSettings.BUTTONSIZE_SMALL);
        useDropbox          = pref.getBoolean   ("IsUseDropbox", false);
        dropboxToken        = pref.getString    ("DropboxAT", "");
        useTwitter          = pref.getBoolean   ("IsUseTwitter", false);
        twitterAccessToken  = pref.getString    ("TwitterATK", "");
        twitterAccessSecret = pref.getString    ("TwitterATS", "");

        if(isfb == false) {
            saveDir = pref.getInt("SaveDir", 0);
        }
        else {
            saveDir = pref.getInt("SaveDir", 32);
        }

        customSaveDir       = pref.getString    ("SaveDirCustom", "");
        saveMode            = pref.getInt       ("SaveMode", UserSettings.SAVEMODE_NEVER);
        saveModeAutoFlags   = pref.getInt       ("SaveModeAutoFlags", 0);
        saveModeAutoTweetText = pref.getString  ("SaveModeAutoTweetText", "#" + context.getString(R.string.app_name));

        // Sanitizing here can probe the DCIM scanner and the save folder and may change saveDir;
        // the change is not stored until saveSettings runs.
        sanitizeSettings();

        Logger.log("* Loaded user-preferences.");
    }

    public static final int PREVIEWSIZE_SMALL   = 10;
    public static final int PREVIEWSIZE_NORMAL  = 20;
    public static final int PREVIEWSIZE_LARGE   = 30;

    /**
     * The preview and button codes both use 10, 20 and 30, but in opposite order:
     * PREVIEWSIZE_SMALL and BUTTONSIZE_LARGE are both 10.
     */
    static public final int BUTTONSIZE_LARGE   = 10;
    static public final int BUTTONSIZE_NORMAL  = 20;
    static public final int BUTTONSIZE_SMALL   = 30;

    static public final int SAVEMODE_NEVER      = 0;
    static public final int SAVEMODE_ALWAYS     = 10;

    /**
     * Any value outside the three codes returns 1.0; sanitizeSettings resets such values to
     * PREVIEWSIZE_NORMAL, which gives 0.75.
     */
    public float getPreviewScale() {
        float factor = 1.0f;
        switch(previewSize) {
            case PREVIEWSIZE_SMALL:
                factor = 1.0f;
                break;
            case PREVIEWSIZE_NORMAL:
                factor = 0.75f;
                break;
            case PREVIEWSIZE_LARGE:
                factor = 0.5f;
        }
        return factor;
    }

    /**
     * An unknown buttonSize returns 0.5, the same as BUTTONSIZE_SMALL, which is also the fallback
     * in sanitizeSettings.
     */
    public float getButtonScale() {
        float factor = 0.5f;
        switch(buttonSize) {
            case BUTTONSIZE_LARGE:
                factor = 2.0f; break;
            case BUTTONSIZE_NORMAL:
                factor = 1.0f; break;
            case BUTTONSIZE_SMALL:
                factor = 0.5f; break;
        }
        return factor;
    }
}
