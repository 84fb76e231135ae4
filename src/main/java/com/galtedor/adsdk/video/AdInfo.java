package com.galtedor.adsdk.video;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad that MHFullVideoActivity shows. The host app fills it from the ad network's answer and
 * hands it to AdManager.load. Every String starts empty, as the activity reads them without a
 * null check.
 */
public class AdInfo {
    // 0 opens clickUrl in WebViewActivity, 1 downloads the app
    public int adType = 0;
    // 0 means the ad cannot be skipped before it ends
    public int skipMillis = 0;
    public String title = "";
    public String desc = "";
    public String iconUrl = "";
    public String clickUrl = "";
    // "0" makes the end card's icon, title, desc and action clickable, else its image area
    public String clickMode = "";
    /**
     * Opened on a click only when some activity handles it, else clickUrl is used.
     */
    public String deepLink = "";
    /**
     * For adType 1, if this package is installed a click launches it instead of downloading. It
     * also names the APK when the URL has no fsname.
     */
    public String appPackage = "";
    public String endCardImageUrl = "";
    /**
     * Shown only when endCardImageUrl and endCardHtml are both empty.
     */
    public String endCardFallbackUrl = "";
    public String endCardHtml = "";
    public String videoUrl = "";
    // event name (start, firstQuartile, midpoint, thirdQuartile, complete, click, close) to the
    // URLs that report it
    public Map<String, List<String>> trackers = new HashMap<>();
}
