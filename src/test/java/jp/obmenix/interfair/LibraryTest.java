package jp.obmenix.interfair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obmenix.interfair.billing.util.IabResult;
import jp.obmenix.interfair.billing.util.Inventory;
import jp.obmenix.interfair.billing.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /** A touch event with one pointer per x, y pair. */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void longPressWithoutTapAndPinchWithinTheScaleLimit() {
        IFMotionImageView view = new IFMotionImageView(RuntimeEnvironment.getApplication());
        List<String> calls = new ArrayList<>();
        view.setOnClickListener(v -> calls.add("click"));
        view.setOnLongClickListener(v -> calls.add("long"));

        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 100));
        assertEquals(Arrays.asList("long"), calls);

        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
        assertEquals(2.0f, view.getScaleX(), 0.001f);
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
        assertEquals("doubling again passes limitScaleMax", 2.0f, view.getScaleX(), 0.001f);
        assertEquals("a pinch does not drag", 0.0f, view.getX(), 0.001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("long"), calls);
    }

    @Test
    public void twistRotatesByTheAngleBetweenTheFirstAndLastFingerLines() {
        IFMotionImageView view = new IFMotionImageView(RuntimeEnvironment.getApplication(), 4);
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 200, 300));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 200, 400));
        assertEquals(45.0 - Math.toDegrees(Math.atan(1.0 / 3.0)), view.getRotation(), 0.01);
    }

    @Test
    public void billingReportsSetupInventoryAndAFailedPurchase() {
        List<String> calls = new ArrayList<>();
        BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication(), "key", new BillingListener() {
            public void onSetupSuccess(IabResult result) { calls.add("setup"); }
            public void onSetupFailure(IabResult result) { calls.add("setup failed"); }
            public void onPurchaseSuccess(IabResult result, Purchase purchase) { calls.add("purchased"); }
            public void onPurchaseFailure(IabResult result, Purchase purchase) { calls.add("purchase failed " + result.isFailure()); }
            public void onInventorySuccess(IabResult result, Inventory inventory) { calls.add("inventory " + (inventory != null)); }
            public void onInventoryFailure(IabResult result, Inventory inventory) { calls.add("inventory failed"); }
        });
        manager.launchPurchase(null, "unlimited", 1, "payload");
        assertEquals(Arrays.asList("inventory true", "setup", "purchase failed true"), calls);
    }
}
