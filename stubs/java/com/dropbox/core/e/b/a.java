// Stand-in for the Dropbox SDK's files calls, kept under the obfuscated name that the app calls.
package com.dropbox.core.e.b;

import com.dropbox.core.e.c_2;

public class a {
    private final c_2 a;

    public a(c_2 client) {
        this.a = client;
    }

    /** Starts an upload to path. */
    public z a(String path) {
        return new z(a, path);
    }
}
