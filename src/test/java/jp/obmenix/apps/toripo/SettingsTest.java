package jp.obmenix.apps.toripo;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static UserSettings saveAndReload(UserSettings settings) {
        settings.saveSettings();
        UserSettings loaded = new UserSettings(RuntimeEnvironment.getApplication());
        loaded.loadSettings();
        return loaded;
    }

    @Test
    public void firstLoadGivesDefaultsAndSaveKeepsValidValues() throws Exception {
        UserSettings settings = new UserSettings(RuntimeEnvironment.getApplication());
        settings.loadSettings();
        assertEquals(32, settings.saveDir);
        assertEquals(UserSettings.PREVIEWSIZE_NORMAL, settings.previewSize);
        assertEquals("#Toripo", settings.saveModeAutoTweetText);

        File custom = folder.newFolder("shots");
        settings.saveDir = 80;
        settings.customSaveDir = custom.getPath();
        settings.unlimited = true;
        settings.saveMode = UserSettings.SAVEMODE_ALWAYS;
        settings.useDropbox = true;
        settings.dropboxToken = "token";
        UserSettings loaded = saveAndReload(settings);
        assertEquals(80, loaded.saveDir);
        assertEquals(custom.getPath(), loaded.customSaveDir);
        assertEquals(UserSettings.SAVEMODE_ALWAYS, loaded.saveMode);
        assertTrue(loaded.useDropbox);
    }

    @Test
    public void sanitizeSwitchesOffEmptyTokensAndFallsBackFromBadValues() throws Exception {
        UserSettings settings = new UserSettings(RuntimeEnvironment.getApplication());
        settings.loadSettings();
        settings.useDropbox = true;
        settings.dropboxToken = "";
        settings.useTwitter = true;
        settings.twitterAccessToken = "atk";
        settings.twitterAccessSecret = "";
        settings.saveDir = 80;
        settings.customSaveDir = new File(folder.newFile("plain"), "sub").getPath();
        settings.saveMode = UserSettings.SAVEMODE_ALWAYS;
        settings.previewSize = 99;
        settings.buttonSize = 99;

        UserSettings loaded = saveAndReload(settings);
        assertFalse(loaded.useDropbox);
        assertFalse(loaded.useTwitter);
        assertEquals("", loaded.twitterAccessToken);
        assertEquals(0, loaded.saveDir);
        assertEquals(UserSettings.SAVEMODE_NEVER, loaded.saveMode);
        assertEquals(UserSettings.PREVIEWSIZE_NORMAL, loaded.previewSize);
        assertEquals(UserSettings.BUTTONSIZE_SMALL, loaded.buttonSize);
    }

    private static String next(DcimScanner scanner) {
        OutputTarget target = scanner.nextTarget();
        return new File(target.getDirectory()).getName() + "/" + target.getFileName();
    }

    @Test
    public void dcimScannerNumbersFoldersAndFiles() throws Exception {
        File dcim = folder.newFolder("DCIM");
        DcimScanner scanner = new DcimScanner(dcim.getPath());
        assertTrue(scanner.prepareAndCheck());
        assertEquals("101TRIPO/TRPO0001.png", next(scanner));
        assertEquals("101TRIPO/TRPO0002.png", next(scanner));

        File dcim2 = folder.newFolder("DCIM2");
        new File(dcim2, "100ANDRO").mkdir();
        File tripo = new File(dcim2, "105TRIPO");
        tripo.mkdir();
        Files.createFile(new File(tripo, "TRPO0041.png").toPath());
        scanner = new DcimScanner(dcim2.getPath());
        assertTrue(scanner.prepareAndCheck());
        assertEquals("105TRIPO/TRPO0042.png", next(scanner));

        Files.createFile(new File(tripo, "TRPO9999.png").toPath());
        assertTrue(scanner.prepareAndCheck());
        assertEquals("106TRIPO/TRPO0001.png", next(scanner));

        File dcim3 = folder.newFolder("DCIM3");
        Files.createFile(new File(dcim3, "101TRIPO").toPath());
        scanner = new DcimScanner(dcim3.getPath());
        assertTrue("a plain file named like a folder is passed over", scanner.prepareAndCheck());
        assertEquals("102TRIPO/TRPO0001.png", next(scanner));
    }
}
