// Stand-in for the Dropbox SDK's write mode, kept under the obfuscated name that the app calls.
package com.dropbox.core.e.b;

public final class w {
    /** Adds the file; fails when the path is taken. */
    public static final w a_3 = new w(false);
    /** Overwrites the file at the path. */
    public static final w b_3 = new w(true);

    public final boolean overwrite;

    private w(boolean overwrite) {
        this.overwrite = overwrite;
    }
}
