package com.galtedor.adsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.galtedor.adsdk.stub.AdServer;
import com.galtedor.adsdk.video.AdInfo;
import com.galtedor.adsdk.video.AdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Does the host app's part: loads the stand-in server's ad and opens MHFullVideoActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {

    protected AdServer server;
    protected AdInfo ad;

    @Before
    public void startServer() throws IOException {
        server = new AdServer();
        // Each test gets a new server and ad, so tests may change ad fields freely.
        ad = server.ad();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Loads the ad with a video of the given length, Robolectric's MediaPlayer playing the decoder. */
    static void load(AdInfo ad, int videoMillis) throws IOException {
        // ShadowMediaPlayer prepares a source only once media info is registered for it, so this
        // must come before load. The 0 is the prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ad.videoUrl), new ShadowMediaPlayer.MediaInfo(videoMillis, 0));
        // AdManager is shared by the process, so each load replaces the previous test's ad and
        // player.
        AdManager.getInstance().load(ad);
    }

    static MHFullVideoActivity open(int orientation, boolean skip30s) {
        // Orientation 1 is portrait and 2 landscape. isSkip30s true allows a skip from second 30.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MHFullVideoActivity.class)
                .putExtra("orientation", orientation).putExtra("isSkip30s", skip30s);
        // setup runs create, start and resume and makes the activity visible.
        return Robolectric.buildActivity(MHFullVideoActivity.class, intent).setup().get();
    }

    protected MHFullVideoActivity show(int orientation, int videoMillis) throws IOException {
        load(ad, videoMillis);
        // Never opens with isSkip30s; tests that need it call load and open themselves.
        return open(orientation, false);
    }

    /** Creates (or, with false, destroys) the video's surface, as the window does. */
    static void surface(MHFullVideoActivity activity, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.sdk_surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        // Runs what the callbacks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MHFullVideoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the clock run a second at a time, so that each second's tick runs. */
    static void seconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // For example, seconds(5) moves the clock 5 s in five separate steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Runs the main looper until the condition holds (an image task's download done), five seconds at most. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms make the five-second limit. The sleep leaves time for a download on
        // another thread.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
