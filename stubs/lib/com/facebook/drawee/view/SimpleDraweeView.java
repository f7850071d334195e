/*
 * Stand-in for Fresco's SimpleDraweeView: Fresco 1.3.0 is served but never completes an image
 * load here (its pipeline needs a native library built for devices). An ImageView: http(s) URIs
 * load through Picasso, Fresco's res://<anything>/<id> URIs show that resource id.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.interfaces.DraweeController;
import com.squareup.picasso.Picasso;

public class SimpleDraweeView extends ImageView {

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            Picasso.with(getContext()).load(uri).into(this);
            return;
        }
        Picasso.with(getContext()).cancelRequest(this);
        if ("res".equals(scheme)) {
            setImageResource(Integer.parseInt(uri.getLastPathSegment()));
        } else {
            super.setImageURI(uri);
        }
    }

    public void setController(DraweeController controller) {
        setImageURI(controller.getUri());
    }
}
