/*
 * Receives broadcasts but does nothing with them; onReceive has an empty body.
 */
package jp.obmenix.apps.toripo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ToripoReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent data) {
    }

}
