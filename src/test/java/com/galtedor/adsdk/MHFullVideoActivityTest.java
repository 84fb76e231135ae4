/*
 * Checks what MHFullVideoActivity does with a loaded ad under Robolectric: screen orientation and
 * video sizing, the bar's text and icon, playback tied to the surface, the countdown, quarter
 * reports, skip timing, mute, the end card and its image or HTML sources, closing, and the back
 * key. The video is a ShadowMediaPlayer media info of the length passed to show or load, and time
 * moves only when a test idles the main looper through seconds, so every countdown value follows
 * from those calls. The player is read out of AdManager by reflection, as AdManager has no getter
 * for it.
 */
package com.galtedor.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.galtedor.adsdk.video.AdManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class MHFullVideoActivityTest extends AdTestBase {

    /**
     * stopPlayer nulls this field, so a test that needs the player after the end takes it first,
     * as endsOnTheEndCard does.
     */
    private static MediaPlayer player() {
        return ReflectionHelpers.getField(AdManager.getInstance(), "player");
    }

    private static int visibility(MHFullVideoActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Waits through until, at most five seconds, for the image download to set a drawable.
     */
    private static boolean imageShown(MHFullVideoActivity activity, int id) throws InterruptedException {
        ImageView image = activity.findViewById(id);
        return until(() -> image.getDrawable() != null);
    }

    @Test
    public void showsTheAdInPortraitAndPlaysItOnTheSurface() throws Exception {
        MHFullVideoActivity activity = show(1, 20000);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, visibility(activity, R.id.sdk_reward_bar_2_ll));
        assertEquals("Galtedor Tiles", text(activity, R.id.sdk_reward_bar_2_title));
        assertEquals("Match three tiles", text(activity, R.id.sdk_reward_bar_2_desc));
        assertEquals("查看详情", text(activity, R.id.sdk_reward_bar_action));
        assertTrue(imageShown(activity, R.id.sdk_reward_bar_icon));
        // Nothing plays until the window's surface exists.
        assertFalse(player().isPlaying());

        surface(activity, true);
        assertTrue(player().isPlaying());
        // The countdown shows the remaining whole seconds: 20000 ms gives 20, and one idle second
        // later 19.
        assertEquals("20", text(activity, R.id.sdk_reward_countdown));
        seconds(1);
        assertEquals("19", text(activity, R.id.sdk_reward_countdown));
    }

    @Test
    public void widensAPortraitVideoInLandscapeAndFitsALandscapeVideoInPortrait() throws Exception {
        load(ad, 20000);
        // The video size is set on the shadow after load, as the media info load registers gives
        // no size; 720 by 1280 is a portrait video.
        ReflectionHelpers.setField(shadowOf(player()), "videoWidth", 720);
        ReflectionHelpers.setField(shadowOf(player()), "videoHeight", 1280);
        MHFullVideoActivity activity = open(2, false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotNull(activity.findViewById(R.id.sdk_reward_endcard_iv_ll));
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ViewGroup.LayoutParams lp = activity.findViewById(R.id.sdk_surface_view).getLayoutParams();
        // In landscape the portrait video fills the height and keeps its ratio: width is screen
        // height × 720 / 1280, so a 1280 px high screen gives 720 px.
        assertEquals(metrics.heightPixels * 720 / 1280, lp.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.height);

        load(ad, 20000);
        ReflectionHelpers.setField(shadowOf(player()), "videoWidth", 1280);
        ReflectionHelpers.setField(shadowOf(player()), "videoHeight", 720);
        lp = open(1, false).findViewById(R.id.sdk_surface_view).getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.width);
        // In portrait the landscape video fills the width: height is screen width × 720 / 1280, so
        // a 720 px wide screen gives 405 px.
        assertEquals(metrics.widthPixels * 720 / 1280, lp.height);
    }

    @Test
    public void reportsStartAndEachQuarterAtItsSecond() throws Exception {
        MHFullVideoActivity activity = show(1, 20000);
        surface(activity, true);
        assertEquals(1, server.count("/track/start"));
        String[] quarters = {"firstQuartile", "midpoint", "thirdQuartile"};
        for (int i = 0; i < quarters.length; i++) {
            // A 20 s video has 5 s quarters: each report is absent after 4 s and sent after 5,
            // when the countdown reads 15, 10 and 5 for i = 0, 1, 2.
            seconds(4);
            assertFalse(server.paths().contains("/track/" + quarters[i]));
            seconds(1);
            assertEquals(String.valueOf(15 - 5 * i), text(activity, R.id.sdk_reward_countdown));
            assertEquals(1, server.count("/track/" + quarters[i]));
        }
    }

    @Test
    public void showsSkipAfterTheSkipTimeAndSkipsToTheEndCard() throws Exception {
        // The skip button is gone at 4 s and appears at 5 s, matching the 5000 ms skip time.
        ad.skipMillis = 5000;
        MHFullVideoActivity activity = show(1, 20000);
        surface(activity, true);
        seconds(4);
        assertEquals(View.GONE, visibility(activity, R.id.sdk_reward_skip));
        seconds(1);
        assertEquals(View.VISIBLE, visibility(activity, R.id.sdk_reward_skip));
        activity.findViewById(R.id.sdk_reward_skip).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.sdk_reward_endcard_rl));
        // Skipping reports complete once, as if the video had ended.
        assertEquals(1, server.count("/track/complete"));
    }

    @Test
    public void noSkipTimeMeansNoSkipBeforeTheEndAndIsSkip30sCapsIt() throws Exception {
        // skipMillis stays 0 with a 40 s video: no skip button at 39 s, and the end card comes at
        // 40.
        MHFullVideoActivity activity = show(1, 40000);
        surface(activity, true);
        seconds(39);
        assertEquals(View.GONE, visibility(activity, R.id.sdk_reward_skip));
        seconds(1);
        assertEquals(View.VISIBLE, visibility(activity, R.id.sdk_reward_endcard_rl));

        // isSkip30s caps the wait at 30 s: hidden at 29, shown at 30, though the video runs 40 s.
        load(ad, 40000);
        activity = open(1, true);
        surface(activity, true);
        seconds(29);
        assertEquals(View.GONE, visibility(activity, R.id.sdk_reward_skip));
        seconds(1);
        assertEquals(View.VISIBLE, visibility(activity, R.id.sdk_reward_skip));
    }

    @Test
    public void muteTogglesTheSoundAndTheButton() throws Exception {
        MHFullVideoActivity activity = show(1, 20000);
        ShadowMediaPlayer player = shadowOf(player());
        View mute = activity.findViewById(R.id.sdk_reward_mute);
        // The first click sets volume 0 and clears selected, the second restores 1 and sets it, so
        // selected marks sound on.
        mute.performClick();
        assertEquals(0f, player.getLeftVolume(), 0f);
        assertFalse(mute.isSelected());
        mute.performClick();
        assertEquals(1f, player.getLeftVolume(), 0f);
        assertTrue(mute.isSelected());
    }

    @Test
    public void endsOnTheEndCard() throws Exception {
        MHFullVideoActivity activity = show(1, 20000);
        ShadowMediaPlayer player = shadowOf(player());
        surface(activity, true);
        // After the full 20 s the player is stopped and released (state END), complete is reported
        // once, and the playback controls give way to the close button and the end card.
        seconds(20);
        assertEquals(1, server.count("/track/complete"));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals(View.INVISIBLE, visibility(activity, R.id.sdk_reward_countdown));
        assertEquals(View.GONE, visibility(activity, R.id.sdk_reward_skip));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.sdk_reward_mute));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.sdk_reward_label_tv));
        assertEquals(View.GONE, visibility(activity, R.id.sdk_reward_bar));
        assertEquals(View.VISIBLE, visibility(activity, R.id.sdk_reward_close));
        assertEquals(View.VISIBLE, visibility(activity, R.id.sdk_reward_endcard_label_tv));
        assertEquals(View.VISIBLE, visibility(activity, R.id.sdk_reward_endcard_rl));
        assertTrue(imageShown(activity, R.id.sdk_reward_endcard_iv));
    }

    @Test
    public void endCardTakesTheImageElseTheHtmlElseTheFallbackImage() throws Exception {
        // Kept so it can serve as the fallback URL in the last case.
        String image = ad.endCardImageUrl;
        ad.endCardHtml = "<p style=\"color:#336699\">Galtedor Tiles, 100% free</p>";
        MHFullVideoActivity activity = show(2, 20000);
        activity.findViewById(R.id.sdk_reward_skip).performClick();
        // In landscape the end card shows its image in three views, left, mid and right.
        assertTrue(imageShown(activity, R.id.sdk_reward_endcard_left_iv));
        assertTrue(imageShown(activity, R.id.sdk_reward_endcard_mid_iv));
        assertTrue(imageShown(activity, R.id.sdk_reward_endcard_right_iv));

        // Without an image URL the HTML is loaded into the WebView with loadDataWithBaseURL, and
        // the image end card stays gone.
        ad.endCardImageUrl = "";
        activity = show(1, 20000);
        activity.findViewById(R.id.sdk_reward_skip).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.sdk_reward_endcard_wb));
        assertEquals(ad.endCardHtml, shadowOf((WebView) activity.findViewById(R.id.sdk_reward_endcard_wb)).getLastLoadDataWithBaseURL().data);
        assertEquals(View.GONE, visibility(activity, R.id.sdk_reward_endcard_rl));

        // With neither image nor HTML, the fallback URL fills the portrait image view.
        ad.endCardHtml = "";
        ad.endCardFallbackUrl = image;
        activity = show(1, 20000);
        activity.findViewById(R.id.sdk_reward_skip).performClick();
        assertTrue(imageShown(activity, R.id.sdk_reward_endcard_iv));
    }

    @Test
    public void closeFinishesAndReportsTheClose() throws Exception {
        MHFullVideoActivity activity = show(1, 20000);
        activity.findViewById(R.id.sdk_reward_skip).performClick();
        activity.findViewById(R.id.sdk_reward_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(1, server.count("/track/close"));
    }

    @Test
    public void backDoesNotDismissTheAd() throws Exception {
        MHFullVideoActivity activity = show(1, 20000);
        // The full down and up pair of the back key is sent, and the activity must keep running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pausesWithTheSurfaceAndGoesOnWhenItComesBack() throws Exception {
        MHFullVideoActivity activity = show(1, 20000);
        surface(activity, true);
        // Two played seconds leave 18; with the surface gone the player pauses and three more idle
        // seconds keep the countdown at 18, so the clock stops with the surface. When it returns,
        // playback resumes and the countdown reads 17.
        seconds(2);
        surface(activity, false);
        assertFalse(player().isPlaying());
        seconds(3);
        assertEquals("18", text(activity, R.id.sdk_reward_countdown));
        surface(activity, true);
        assertTrue(player().isPlaying());
        assertEquals("17", text(activity, R.id.sdk_reward_countdown));
    }

    @Test
    public void barShowsOneLineUnlessTitleAndDescAreBothSet() throws Exception {
        // With an empty title the one-line row shows the desc, and with an empty desc it shows the
        // title; the two-line row needs both.
        ad.title = "";
        MHFullVideoActivity activity = show(1, 20000);
        assertEquals(View.GONE, visibility(activity, R.id.sdk_reward_bar_2_ll));
        assertEquals("Match three tiles", text(activity, R.id.sdk_reward_bar_1_title));

        ad.title = "Galtedor Tiles";
        ad.desc = "";
        activity = show(1, 20000);
        assertEquals(View.VISIBLE, visibility(activity, R.id.sdk_reward_bar_1_title));
        assertEquals("Galtedor Tiles", text(activity, R.id.sdk_reward_bar_1_title));
    }

    @Test
    public void actionReadsDownloadForAdType1AndTheDefaultForOthers() throws Exception {
        // adType 1 puts the download label on both the bar and the end card; any other type keeps
        // the string resource sdk_reward_action.
        ad.adType = 1;
        MHFullVideoActivity activity = show(1, 20000);
        assertEquals("立即下载", text(activity, R.id.sdk_reward_bar_action));
        assertEquals("立即下载", text(activity, R.id.sdk_reward_endcard_action));

        ad.adType = 2;
        activity = show(1, 20000);
        assertEquals(activity.getString(R.string.sdk_reward_action), text(activity, R.id.sdk_reward_bar_action));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundsTheIcon() throws Exception {
        MHFullVideoActivity activity = show(1, 20000);
        assertTrue(imageShown(activity, R.id.sdk_reward_bar_icon));
        ImageView icon = activity.findViewById(R.id.sdk_reward_bar_icon);
        Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // The corner pixel is transparent and the centre opaque, which shows the icon was rounded;
        // reading (50, 50) needs a bitmap at least 51 px each way.
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
        assertEquals(255, Color.alpha(bitmap.getPixel(50, 50)));
    }
}
