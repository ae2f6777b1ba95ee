/*
 * Shows a text box for a tweet and reports the outcome through a local broadcast that carries the
 * caller's tag id. Send broadcasts true with the text, and Cancel broadcasts false with no text.
 * Closing the screen in any other way counts as a cancel, and the finished flag keeps each
 * instance to one result.
 */
package jp.obmenix.apps.toripo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.obmenix.interfair.Logger;

public class SCTweetDialogActivity extends Activity {
    private int tagId;                  // 渡されてきたタグID
    private EditText tweetInput;        // Editboxインスタンス
    private Button executeButton;       // 送信ボタン
    private Button cancelButton;        // キャンセルボタン
    /**
     * Set once a button has sent the result, so that onStop does not send a second one.
     */
    private boolean finished;


    private void submitTweet() {
        // The text is sent as typed, even when it is empty.
        sendResult(true, tweetInput.getText().toString());
        finished = true;
        finish();
    }

    /**
     * Receivers match on the action string and read SCRESULT, SCTAGID and SCTWEET; SCTWEET is null
     * on cancel.
     */
    private void sendResult(boolean result, String message) {
        Logger.log("Sendng tweet result...");
        Intent intent = new Intent("jp.obmenix.apps.toripo.intent.action.TWEET_DIALOG");
        intent.putExtra("SCRESULT", result);
        intent.putExtra("SCTAGID", tagId);
        intent.putExtra("SCTWEET", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void cancelTweet() {
        sendResult(false, null);
        finished = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tweet_dialog);
        finished = false;

        // SCTAGID に int 値で指定してもらいます。
        Intent intent = getIntent();
        // This extra is required; -1 marks it as absent.
        tagId = intent.getIntExtra("SCTAGID", -1);
        if(tagId == -1) {
            // finish() does not end onCreate, so the buttons below are still set up.
            finish(); // 渡していない場合
        }

        tweetInput = (EditText)findViewById(R.id.editTextTweet);

        executeButton = (Button)findViewById(R.id.buttonTweetExecute);
        executeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitTweet();
            }
        });

        cancelButton = (Button)findViewById(R.id.buttonTweetCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelTweet();
            }
        });
    }

    @Override
    protected void onStop() {
        // Closing the screen without pressing either button counts as a cancel; a screen that is
        // only hidden (screen off) or recreated (rotation) stays open for its one result.
        if(!finished && isFinishing())
            sendResult(false, null);
        super.onStop();
    }
}
