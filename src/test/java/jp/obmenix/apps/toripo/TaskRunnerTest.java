package jp.obmenix.apps.toripo;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.newProcess();
        AppState.settings = new UserSettings(app);
        AppState.settings.loadSettings();
    }

    private static CaptureSession shot() {
        CaptureSession shot = new CaptureSession();
        shot.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shot.thumbnailBitmap = shot.bitmap;
        return shot;
    }

    private static Bitmap icon(ThumbnailFrameLayout thumbnail) {
        thumbnail.updateView();
        return thumbnail.statusIcon.getVisibility() == View.VISIBLE
                ? ((BitmapDrawable) thumbnail.statusIcon.getDrawable()).getBitmap() : null;
    }

    @Test
    public void tasksRunOneAtATimeInQueueOrderAndThumbnailsShowTheirState() {
        CaptureSession first = shot();
        CaptureSession second = shot();
        ThumbnailFrameLayout thumbnail = new ThumbnailFrameLayout(app, second);
        List<String> events = new ArrayList<>();
        TaskRunner runner = new TaskRunner();
        runner.setListener(new TaskRunnerListener() {
            public void onIdle(TaskRunner r) { events.add("idle"); }
            public void onTaskStarted(TaskRunner r, ScreenshotTask task) { events.add("start " + (task.getTakeshot() == first ? 1 : 2)); }
            public void onTaskUpdated(TaskRunner r, ScreenshotTask task) { }
            public void onTaskRequest(TaskRunner r, ScreenshotTask task) { }
        });
        runner.enqueue(new ScreenshotTask(app, first, 1));
        runner.enqueue(new ScreenshotTask(app, second, 1));
        assertSame(thumbnail.waitBitmap, icon(thumbnail));

        runner.startNextTask();
        Host.waitFor(() -> events.size() == 4);
        assertEquals(Arrays.asList("start 1", "idle", "start 2", "idle"), events);
        assertSame(thumbnail.okBitmap, icon(thumbnail));
        assertEquals(View.GONE, thumbnail.progressBar.getVisibility());
        assertTrue(new File(UserSettings.getSaveDirPath(32), second.getFileName()).exists());
    }

    @Test
    public void saveIntoAFolderThatCannotBeWrittenLeavesNoFile() throws Exception {
        File blocked = new File(folder.newFile("plain"), "shots");
        AppState.settings.saveDir = 80;
        AppState.settings.customSaveDir = blocked.getPath();
        CaptureSession shot = shot();
        new ScreenshotTask(app, shot, 1).run();
        assertFalse(blocked.exists());
        assertNull(shot.getOutputPath());
    }
}
