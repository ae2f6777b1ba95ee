/*
 * Runs the Twitter OAuth sign-in through twitter4j and returns the access token to the caller as
 * an activity result. onCreate sets a failure result, then starts the request-token step, which
 * opens the browser on the authorization URL. The callback comes back through onNewIntent with a
 * verifier. fetchAccessToken then exchanges the verifier and the stored requestToken for the
 * access token, whose token and secret go into the ATK and ATS extras. Result code 1 means success
 * and 2 means failure; AppState.twitter holds the client across these steps.
 */
package jp.obmenix.apps.toripo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.obmenix.interfair.Logger;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterOAuthActivity extends Activity {
    private Handler handler;
    private Intent resultIntent;
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Set by startAuthorization and needed by fetchAccessToken, so the verifier step works only
     * after a successful request-token step.
     */
    private RequestToken requestToken = null;



    private void startAuthorization() {
        new AsyncTask<Void, Void, RequestToken>() {
            @Override
            protected void onPreExecute() {
                statusText.setText("リクエストしています...");
                progressBar.setVisibility(View.VISIBLE);

                // A new client is made for each attempt and kept in AppState.twitter for the token
                // steps below.
                AppState.twitter = new TwitterFactory().getInstance();
                AppState.twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY",
                        "YOUR_TWITTER_CONSUMER_SECRET");
            }

            @Override
            protected RequestToken doInBackground(Void... voids) {
                RequestToken result = null;
                try {
                    requestToken = AppState.twitter.
                            getOAuthRequestToken("x-ciel-toripo-twitter://callback");
                    result = requestToken;
                } catch (TwitterException e) { ; }
                return result;
            }

            @Override
            protected void onPostExecute(RequestToken result) {
                progressBar.setVisibility(View.INVISIBLE);
                if(result != null) {
                    String u = requestToken.getAuthorizationURL();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                    // The activity stays open while the browser handles the sign-in.
                    startActivity(intent);
                } else {
                    finishWithResult(2);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * The handler was made on the UI thread in onCreate, so posting to it lets background threads
     * call this method while setResult and finish() still run on the UI thread.
     */
    private void finishWithResult(final int result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusText.setText("完了しました");
                progressBar.setVisibility(View.INVISIBLE);
                setResult(result, resultIntent);
                finish();
            }
        });
    }

    private void fetchAccessToken(final String verifier) {
        new AsyncTask<Void, Void, Void>() {
            private AccessToken accessToken = null;
            @Override
            protected void onPreExecute() {
                statusText.setText("アクセストークンを取得しています...");
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    accessToken = AppState.twitter.
                            getOAuthAccessToken(requestToken, verifier);
                } catch (TwitterException e) {
                    e.printStackTrace();
                    // Clears the client on failure; accessToken stays null, so onPostExecute also
                    // reports code 2.
                    AppState.twitter = null;
                    finishWithResult(2);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                progressBar.setVisibility(View.INVISIBLE);
                if (accessToken != null) {
                    resultIntent.putExtra("ATK", accessToken.getToken());
                    resultIntent.putExtra("ATS", accessToken.getTokenSecret());
                    finishWithResult(1);
                } else {
                    finishWithResult(2);
                }
            }
        }.execute(null, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_oauth);
        Logger.log("*** Start to authenticate for Twitter.");

        handler = new Handler();

        resultIntent = new Intent();
        // Empty token extras and code 2 make any early exit, such as Back, report failure.
        resultIntent.putExtra("ATK", "");
        resultIntent.putExtra("ATS", "");
        setResult(2, resultIntent);

        progressBar = (ProgressBar)findViewById(R.id.progressBarTwitterProgress);
        statusText = (TextView)findViewById(R.id.textViewTwitterProgress);
        statusText.setText("");

        progressBar.setVisibility(View.INVISIBLE);

        // Posted so that authorization starts after onCreate has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startAuthorization();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.logMethod();
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        // The verifier arrives as the oauth_verifier query parameter; without it, the sign-in ends
        // with code 2.
        String verifier = uri.getQueryParameter("oauth_verifier");
        if(verifier != null) {
            Logger.log("verifier = %s", verifier);
            fetchAccessToken(verifier);
        } else {
            finishWithResult(2);
        }
    }

}
