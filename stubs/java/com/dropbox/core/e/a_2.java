// Stand-in for the Dropbox SDK's client, kept under the obfuscated name that the app calls: made
// from an access token, it gives the files calls over the raw client (c_2).
package com.dropbox.core.e;

public class a_2 {
    private final c_2 client;
    private final com.dropbox.core.e.b.a files;

    public a_2(String accessToken) {
        client = new c_2(accessToken);
        files = new com.dropbox.core.e.b.a(client);
    }

    /** The files calls. */
    public com.dropbox.core.e.b.a a() {
        return files;
    }
}
