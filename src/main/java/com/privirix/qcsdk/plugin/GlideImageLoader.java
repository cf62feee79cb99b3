/*
 * Connects Glide to the chat library's UnicornImageLoader. Each request decodes the URI into a
 * bitmap at the requested size and reports either the bitmap or the failure to the listener, which
 * may be null.
 */
package com.privirix.qcsdk.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;

/**
 * Loads the customer-service chat's images with Glide, on the application context.
 */
public class GlideImageLoader implements UnicornImageLoader {
    private final Context mContext;

    public GlideImageLoader(Context context) {
        // Keeping the application context, not an activity, ties the Glide requests to the app's
        // lifetime, so the loader holds on to no screen.
        mContext = context.getApplicationContext();
    }

    @Override
    public void loadImage(String uri, int width, int height, final ImageLoaderListener listener) {
        Glide.with(mContext).load(uri).asBitmap().into(new SimpleTarget<Bitmap>(width, height) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (listener != null)
                    listener.onLoadComplete(resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (listener != null)
                    listener.onLoadFailed(e);
            }
        });
    }
}
