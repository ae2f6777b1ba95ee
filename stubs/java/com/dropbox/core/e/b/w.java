// Stand-in for the Dropbox SDK's write mode, kept under the obfuscated name that the app calls.
package com.dropbox.core.e.b;

public final class w {
    /** Overwrites the file at the path. */
    public static final w b_3 = new w();

    private w() {
    }
}
