/*
 * Draws a link span without underline, colored by the color given to the constructor or, if none
 * was given, by the paint's own link color.
 */
package com.ixrenix.jiyansdk.ui;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class PrivacySpan extends URLSpan {
    int linkColor = Integer.MAX_VALUE;


    public PrivacySpan(String url) {
        super(url);

    }

    public PrivacySpan(String url, int color) {
        super(url);
        linkColor = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(linkColor != Integer.MAX_VALUE ? linkColor : tp.linkColor);
        tp.setUnderlineText(false);
    }
}
