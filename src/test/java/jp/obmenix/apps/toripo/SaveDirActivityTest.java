package jp.obmenix.apps.toripo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveDirActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private SCConfigSaveDirBasicActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        Host.newProcess();
        AppState.settings = new UserSettings(RuntimeEnvironment.getApplication());
        AppState.settings.loadSettings();
        activity = Robolectric.buildActivity(SCConfigSaveDirBasicActivity.class).setup().get();
        list = activity.findViewById(R.id.listViewBasicDir);
    }

    private void pickCustom(String path) {
        list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
        ((EditText) activity.findViewById(R.id.editTextPath)).setText(path);
        activity.findViewById(R.id.buttonApply).performClick();
    }

    private static String errorShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void applyCreatesTheCustomFolderAndSavesIt() throws Exception {
        assertEquals(2, list.getCheckedItemPosition());
        File custom = new File(folder.getRoot(), "new/shots");
        pickCustom(custom.getPath());

        assertTrue(custom.isDirectory());
        assertTrue(activity.isFinishing());
        UserSettings stored = new UserSettings(activity);
        stored.loadSettings();
        assertEquals(80, stored.saveDir);
        assertEquals(custom.getPath(), stored.customSaveDir);
    }

    @Test
    public void nothingPickedOrAnUnusableFolderShowsAnErrorAndKeepsTheSettings() throws Exception {
        list.clearChoices();
        activity.findViewById(R.id.buttonApply).performClick();
        assertEquals(activity.getString(R.string.dirError1), errorShown());

        pickCustom(new File(folder.newFile("plain"), "shots").getPath());
        assertEquals(activity.getString(R.string.dirError2), errorShown());
        assertFalse(activity.isFinishing());
        assertFalse(activity.getSharedPreferences("user_setting", Context.MODE_PRIVATE).contains("SaveDir"));
    }
}
