package com.galtedor.adsdk;

import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

/**
 * The start, left out of the default test run: does the host app's part under Robolectric with
 * the stand-in ad server, from the first second to the end card, and prints what the screen
 * shows and the reports the server received.
 * mvn test -Dtest=AdExample -Dorientation=2 (1, portrait, is the default)
 */
public class AdExample extends AdTestBase {

    @Test
    public void run() throws Exception {
        int orientation = Integer.parseInt(System.getProperty("orientation", "1"));
        MHFullVideoActivity activity = show(orientation, 20000);
        // The surface must exist before the video plays and the countdown runs.
        surface(activity, true);
        // Prints at seconds 0, 5, 10, 15 and 20. The wait after the last print goes past the end
        // of the 20 s video.
        for (int second = 0; second <= 20; second += 5) {
            System.out.println("second " + second + ": " + screen(activity));
            seconds(5);
        }
        // The portrait and landscape end cards use different image views.
        int image = orientation == 1 ? R.id.sdk_reward_endcard_iv : R.id.sdk_reward_endcard_mid_iv;
        System.out.println("end card image loaded: " + until(() -> ((ImageView) activity.findViewById(image)).getDrawable() != null));
        // The result is unused; the call only waits, up to five seconds, for the complete report
        // so that paths lists it.
        server.count("/track/complete");
        System.out.println("reports received: " + server.paths());
    }

    /**
     * Lists only the visible parts, so an empty string means no bar, end card or close button is
     * shown.
     */
    private static String screen(MHFullVideoActivity activity) {
        StringBuilder screen = new StringBuilder();
        if (activity.findViewById(R.id.sdk_reward_bar).getVisibility() == View.VISIBLE) {
            screen.append("bar [").append(text(activity, R.id.sdk_reward_bar_2_title)).append(" / ")
                    .append(text(activity, R.id.sdk_reward_bar_2_desc)).append(" | ")
                    .append(text(activity, R.id.sdk_reward_bar_action)).append("], countdown ")
                    .append(text(activity, R.id.sdk_reward_countdown));
        }
        if (activity.findViewById(R.id.sdk_reward_endcard_rl).getVisibility() == View.VISIBLE) {
            screen.append("end card [").append(text(activity, R.id.sdk_reward_endcard_title)).append(" | ")
                    .append(text(activity, R.id.sdk_reward_endcard_action)).append("]");
        }
        if (activity.findViewById(R.id.sdk_reward_close).getVisibility() == View.VISIBLE) {
            screen.append(", close button");
        }
        return screen.toString();
    }
}
