/*
 * Stand-in for Fresco (com.facebook.drawee.backends.pipeline.Fresco): Fresco 1.3.0 is served but
 * never completes an image load here (its pipeline needs a native library built for devices).
 * Only the controller builder the app calls.
 */
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.interfaces.DraweeController;

public class Fresco {

    public static ControllerBuilder newDraweeControllerBuilder() {
        return new ControllerBuilder();
    }

    public static class ControllerBuilder {
        private Uri mUri;

        /** 只接受调用: 这里的图片都按静态图显示 */
        public ControllerBuilder setAutoPlayAnimations(boolean autoPlay) {
            return this;
        }

        public ControllerBuilder setUri(Uri uri) {
            mUri = uri;
            return this;
        }

        public DraweeController build() {
            final Uri uri = mUri;
            return new DraweeController() {
                @Override
                public Uri getUri() {
                    return uri;
                }
            };
        }
    }
}
