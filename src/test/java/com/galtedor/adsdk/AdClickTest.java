/*
 * Clicks a shown ad under Robolectric and checks where each click leads: the click report and the
 * SDK's WebViewActivity for a plain ad, a deep link only once an activity resolves it, an APK
 * download or the installed app for adType 1, the downloaded file's name, and which end-card views
 * take clicks for each clickMode. Each test gets a fresh server and ad from AdTestBase, edits
 * fields of ad before show loads and opens it, and reads results from Robolectric shadows and the
 * server's recorded paths.
 */
package com.galtedor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

public class AdClickTest extends AdTestBase {

    /**
     * Gives the newest request the shadowed system DownloadManager received, index
     * getRequestCount() - 1, so at least one download must have been enqueued.
     */
    private static ShadowDownloadManager.ShadowRequest lastDownload(Context context) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
    }

    @Test
    public void barClickReportsAndOpensTheClickUrlInTheSdkPage() throws Exception {
        // Orientation 1 is portrait and the video lasts 20 s; no surface is created, so clicks
        // happen before playback starts.
        MHFullVideoActivity activity = show(1, 20000);
        activity.findViewById(R.id.sdk_reward_bar).performClick();
        // count waits up to five seconds, since reports are sent from a background pool.
        assertEquals(1, server.count("/track/click"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        // WebViewActivity sets its WebView as the content view, so it is the first child of
        // android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ad.clickUrl, shadowOf(webView).getLastLoadedUrl());
        // A client must be set so that links clicked on the page open in the same WebView.
        assertNotNull(shadowOf(webView).getWebViewClient());
    }

    @Test
    public void opensADeepLinkOnlyWhenAnActivityHandlesIt() throws Exception {
        ad.deepLink = "tiles://level/1";
        MHFullVideoActivity activity = show(1, 20000);
        View bar = activity.findViewById(R.id.sdk_reward_bar);
        bar.performClick();
        // With no activity resolving the deep link, the click falls back to the click URL page.
        assertEquals(WebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.deepLink));
        // Registering a ResolveInfo for this exact ACTION_VIEW intent makes the deep link
        // resolvable, so the second click opens it instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        bar.performClick();
        assertEquals(ad.deepLink, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadsTheApkElseLaunchesTheInstalledApp() throws Exception {
        ad.adType = 1;
        ad.appPackage = "com.galtedor.tiles";
        ad.clickUrl = server.url("/ad/tiles");
        MHFullVideoActivity activity = show(1, 20000);
        View bar = activity.findViewById(R.id.sdk_reward_bar);
        bar.performClick();
        ShadowDownloadManager.ShadowRequest download = lastDownload(activity);
        assertEquals(ad.clickUrl, download.getUri().toString());
        assertEquals(ad.title, download.getTitle());
        assertEquals("application/vnd.android.package-archive", download.getMimeType());
        // With appPackage set, the file is named after the package plus .apk, in the app's
        // external files Download folder.
        assertTrue(download.getDestination().getPath().endsWith("/Download/com.galtedor.tiles.apk"));

        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = ad.appPackage;
        // Installing the package and giving it a launcher activity turns the next click into a
        // launch of the app.
        packages.installPackage(app);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = ad.appPackage;
        launcher.activityInfo.name = ad.appPackage + ".MainActivity";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ad.appPackage), launcher);
        bar.performClick();
        assertEquals(ad.appPackage, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // Still one request: the second click enqueued no new download.
        assertEquals(1, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void namesTheApkFromFsnameElseThePackageElseTheUrlElseDlApk() throws Exception {
        ad.adType = 1;
        MHFullVideoActivity activity = show(1, 20000);
        // Each row is the click URL's path, appPackage and expected file name: an fsname query
        // value gets .apk added unless it already ends in it; without fsname the package name is
        // used; without that, the URL's last segment (tiles); and an empty last segment, as in
        // /get/, gives dl.apk.
        String[][] cases = {
                {"/get?fsname=tiles_v2", "", "tiles_v2.apk"},
                {"/get?fsname=tiles.apk", "", "tiles.apk"},
                {"/get/file", "com.galtedor.tiles", "com.galtedor.tiles.apk"},
                {"/get/tiles", "", "tiles.apk"},
                {"/get/", "", "dl.apk"},
        };
        for (String[] c : cases) {
            ad.clickUrl = server.url(c[0]);
            ad.appPackage = c[1];
            // The same activity is clicked each time, relying on each click reading the ad's
            // current fields.
            activity.findViewById(R.id.sdk_reward_bar).performClick();
            // The path is the assertion message, so a failure names its case.
            assertEquals(c[0], c[2], lastDownload(activity).getDestination().getLastPathSegment());
        }
    }

    @Test
    public void clickModeZeroMakesTheEndCardInfoClickableElseTheImageArea() throws Exception {
        MHFullVideoActivity activity = show(1, 20000);
        // performClick runs the listener even while the skip button is hidden, so this goes
        // straight to the end card.
        activity.findViewById(R.id.sdk_reward_skip).performClick();
        // performClick returns true only when a click listener ran, so false means the image takes
        // no click in mode 0.
        assertFalse(activity.findViewById(R.id.sdk_reward_endcard_iv).performClick());
        for (int id : new int[]{R.id.sdk_reward_endcard_icon, R.id.sdk_reward_endcard_title, R.id.sdk_reward_endcard_desc, R.id.sdk_reward_endcard_action}) {
            assertTrue(activity.findViewById(id).performClick());
        }

        // Landscape with clickMode 1: the image container takes the click and the title does not.
        ad.clickMode = "1";
        activity = show(2, 20000);
        activity.findViewById(R.id.sdk_reward_skip).performClick();
        assertTrue(activity.findViewById(R.id.sdk_reward_endcard_iv_ll).performClick());
        assertFalse(activity.findViewById(R.id.sdk_reward_endcard_title).performClick());
    }
}
