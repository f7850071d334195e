/*
 * Stand-in for Fresco's DraweeController: Fresco 1.3.0 is served but never completes an image
 * load here (its pipeline needs a native library built for devices), so SimpleDraweeView is
 * replaced by an ImageView fed by Picasso. getUri() is what the stand-in view reads.
 */
package com.facebook.drawee.interfaces;

import android.net.Uri;

public interface DraweeController {
    Uri getUri();
}
