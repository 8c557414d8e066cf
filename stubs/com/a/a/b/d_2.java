/*
 * Stand-in for the app's image loader, which the app calls under this obfuscated name and no
 * registry serves. It hands on to Universal Image Loader, which MainActivity initialises.
 */
package com.a.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {

    private static final d_2 INSTANCE = new d_2();

    public static d_2 a() {
        return INSTANCE;
    }

    /** The image at uri, or null when there is none. */
    public Bitmap a(String uri) {
        return ImageLoader.getInstance().loadImageSync(uri);
    }
}
