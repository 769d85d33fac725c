/*
 * Declares operations on items addressed by URL strings, plus a static helper in nested class a
 * that fills in default arguments before calling the three-argument a(String, int, boolean).
 */
package com.chartboost.sdk.impl;

import android.content.Context;

public interface cl {
    boolean b(String url);

    nk a(String url);

    void a(String url, int priority, boolean secondaryDownload);

    void a(String url, String fileName, boolean forceDownload, t0 listener);

    int a(nk item);

    void a(Context context);

    abstract class a {
        // Bits of defaultsMask mark the arguments that fall back to their default values.
        public static void a(
                cl downloader, String url, int priority, boolean secondaryDownload, int defaultsMask, Object defaultMarkerObject) {
            // A non-null marker object is rejected before any argument is changed or forwarded.
            if (defaultMarkerObject != null) {
                throw new UnsupportedOperationException(
                        "Super calls with default arguments not supported in this target, function: startDownloadIfPossible");
            }
            // Each bit is tested on its own, so bits combine; with mask 6 the url is kept,
            // priority becomes 0 and secondaryDownload becomes false.
            if ((defaultsMask & 1) != 0) {
                url = null;
            }
            if ((defaultsMask & 2) != 0) {
                priority = 0;
            }
            if ((defaultsMask & 4) != 0) {
                secondaryDownload = false;
            }

            downloader.a(url, priority, secondaryDownload);
        }
    }
}
