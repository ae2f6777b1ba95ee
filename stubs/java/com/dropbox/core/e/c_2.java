// Stand-in for the Dropbox SDK's raw client, kept under the obfuscated name that the app calls. The
// Dropbox service can't be had here: the account is a folder on this machine, set by the system
// property toripo.dropbox.dir (default: <java.io.tmpdir>/toripo-dropbox).
package com.dropbox.core.e;

import com.dropbox.core.e.b.w;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class c_2 {
    private final String accessToken;

    public c_2(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Stores the stream's bytes at path inside the account folder. */
    public File a(String path, w mode, InputStream in) throws IOException {
        if (accessToken == null || accessToken.isEmpty()) {
            throw new IOException("invalid_access_token");
        }
        File root = new File(System.getProperty("toripo.dropbox.dir",
                new File(System.getProperty("java.io.tmpdir"), "toripo-dropbox").getPath()));
        File target = new File(root, path);
        target.getParentFile().mkdirs();
        if (mode == w.b_3) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(in, target.toPath());
        }
        return target;
    }
}
