package jp.obmenix.apps.toripo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TwitterLinkTest {
    private SCMainActivity main;
    private Intent request;

    @Before
    public void setUp() throws Exception {
        Host.twitter();
        Host.newProcess();
        main = Robolectric.buildActivity(SCMainActivity.class).setup().get();
        main.findViewById(R.id.buttonMainTwitter).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Runs TwitterOAuthActivity up to the authorization page; returns the page's URL. */
    private static String authorizationPage(TwitterOAuthActivity activity) {
        Intent[] page = new Intent[1];
        Host.waitFor(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) page[0] = started;
            return page[0] != null;
        });
        return page[0].getDataString();
    }

    @Test
    public void linkReturnsTheIssuedTokensAndTheMainScreenStoresThem() throws Exception {
        ActivityController<TwitterOAuthActivity> controller =
                Robolectric.buildActivity(TwitterOAuthActivity.class, request).setup();
        TwitterOAuthActivity activity = controller.get();
        Uri callback = Host.authorize(authorizationPage(activity));
        assertEquals("x-ciel-toripo-twitter", callback.getScheme());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, callback));
        Host.waitFor(activity::isFinishing);

        ShadowActivity result = shadowOf(activity);
        assertEquals(1, result.getResultCode());
        String token = result.getResultIntent().getStringExtra("ATK");
        assertTrue(token, token.matches("\\d+-[0-9a-f]+"));

        shadowOf(main).receiveResult(request, 1, result.getResultIntent());
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("user_setting", Context.MODE_PRIVATE);
        assertTrue(stored.getBoolean("IsUseTwitter", false));
        assertEquals(token, stored.getString("TwitterATK", ""));
        assertEquals(result.getResultIntent().getStringExtra("ATS"), stored.getString("TwitterATS", ""));
    }

    @Test
    public void callbackWithoutVerifierOrAWrongOneEndsWithCode2() throws Exception {
        ActivityController<TwitterOAuthActivity> controller =
                Robolectric.buildActivity(TwitterOAuthActivity.class, request).setup();
        authorizationPage(controller.get());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("x-ciel-toripo-twitter://callback?denied=1")));
        Host.waitFor(controller.get()::isFinishing);
        assertEquals(2, shadowOf(controller.get()).getResultCode());

        controller = Robolectric.buildActivity(TwitterOAuthActivity.class, request).setup();
        Uri callback = Host.authorize(authorizationPage(controller.get()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "x-ciel-toripo-twitter://callback?oauth_token=" + callback.getQueryParameter("oauth_token") + "&oauth_verifier=wrong")));
        Host.waitFor(controller.get()::isFinishing);
        assertEquals(2, shadowOf(controller.get()).getResultCode());
        assertEquals("", shadowOf(controller.get()).getResultIntent().getStringExtra("ATK"));
    }
}
