package jp.obmenix.apps.toripo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (not in the default test run):
 * mvn -q test -Dtest=StartApp. It launches SCMainActivity as the launcher does, presses Start,
 * allows the capture as the system dialog would, and prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() {
        SCOverlayService service = Host.start();

        System.out.println("== Main screen");
        ViewGroup screen = (ViewGroup) Host.main.get().findViewById(android.R.id.content);
        print(screen, "  ");

        System.out.println("== Overlay windows attached by SCOverlayService: " + Host.windows().size());
        for (View window : Host.windows()) {
            print(window, "  ");
        }

        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("== Notification");
        System.out.println("  title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("  text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) {
            System.out.println("  action: " + action.title);
        }
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        if (!(view instanceof Button) && view instanceof TextView && text.isEmpty()) return;
        System.out.println(indent + view.getClass().getSimpleName() + id + text + shown);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
