/**
 * Stand-in for the customer-service chat's pluggable image loader, supplied by the app.
 */
package com.qiyukf.unicorn.api;

public interface UnicornImageLoader {
    void loadImage(String uri, int width, int height, ImageLoaderListener listener);
}
