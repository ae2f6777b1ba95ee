/*
 * Wraps a save-location code for the directory list and turns it into a display name taken from
 * string resources.
 */
package jp.obmenix.apps.toripo;

import android.content.Context;
import android.content.res.Resources;

public class SaveDirectoryItem {
    private int saveDirType;
    private Resources resources;

    public SaveDirectoryItem(Context context, int dirType) {
        saveDirType = dirType;
        // The Resources are taken at construction and reused by each getDirectoryName call.
        resources = context.getResources();
    }

    public String getDirectoryName() {
        String name = null;
        // Each of the six listed codes maps to one string resource; any other code falls through
        // and returns null.
        switch(saveDirType) {
            case 0:
                name = resources.getString(R.string.saveDirDCIMRoot);
                break;
            case 16:
                name = resources.getString(R.string.saveDirDCIMCamera);
                break;
            case 64:
                name = resources.getString(R.string.saveDirPicture);
                break;
            case 32:
                name = resources.getString(R.string.saveDirAndroid);
                break;
            case 48:
                name = resources.getString(R.string.saveDirDownload);
                break;
            case 80:
                name = resources.getString(R.string.saveDirCustom);
                break;
        }

        return name;
    }

    public int getSaveDirType() {
        return saveDirType;
    }

    public boolean isCustom() {
        // Only code 80 counts as custom.
        return (saveDirType == 80);
    }
}
