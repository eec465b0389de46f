/*
 * Plain holder that NewsMgr fills from one config entry.
 */
package com.prinotra.android.YouFace.libapi;

/** A news banner or promo popup of the app server's config; imagePath is the downloaded image. */
public class NewsItem {
    public String title, rate, packageName, imagePath, link;
}
