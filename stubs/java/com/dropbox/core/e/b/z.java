// Stand-in for the Dropbox SDK's upload builder, kept in the obfuscated package that the app calls.
package com.dropbox.core.e.b;

import com.dropbox.core.e.c_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class z {
    private final c_2 client;
    private final String path;
    private w mode;

    z(c_2 client, String path) {
        this.client = client;
        this.path = path;
    }

    /** Write mode; without one, an upload to a path that is taken fails. */
    public z a(w mode) {
        this.mode = mode;
        return this;
    }

    /** Uploads the stream's bytes; throws on failure. The caller closes the stream. */
    public File a(InputStream in) throws IOException {
        return client.a(path, mode, in);
    }
}
