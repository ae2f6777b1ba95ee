package com.dropbox.core.e.f;

import com.dropbox.core.e.c_2;

public class a {
    private final c_2 a;

    public a(c_2 client) {
        // Keeps the passed client for this object's life; the field is final.
        this.a = client;
    }
}
