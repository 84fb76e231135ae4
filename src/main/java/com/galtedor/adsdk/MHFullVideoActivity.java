/*
 * Plays a full-screen video ad through the AdManager singleton on a SurfaceView, counts the
 * playback down once a second on a main-thread Handler, then replaces the video with an end card.
 * onCreate reads the orientation and a skip flag from the launching Intent, picks the layout,
 * derives the second counters and then calls initViews, which binds views and registers for
 * surface callbacks. Playback and the timer start only when the surface is created, and they pause
 * or stop when it is destroyed. Clicks on the bar or end card go to onAdClick, which tries a deep
 * link first and otherwise falls back to startDownload. Images are fetched and decoded on
 * AsyncTask worker threads and shown on the main thread.
 */
package com.galtedor.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.galtedor.adsdk.download.DownloadRequest;
import com.galtedor.adsdk.video.AdManager;
import com.galtedor.adsdk.comm.AppUtils;
import com.galtedor.adsdk.comm.DownloadManager;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class MHFullVideoActivity extends Activity implements SurfaceHolder.Callback {

    private static String TAG = "MHFullVideoActivity";

    private TextView barTitle;

    /**
     * Two-line variant of the bottom bar, used only when both title and description are non-empty;
     * barTitle is used otherwise.
     */
    private LinearLayout barTwoLayout;
    private TextView barTwoTitle;
    private TextView barTwoDesc;

    private ImageView barIcon;
    private TextView barAction;
    private RelativeLayout endCardLayout;
    private ImageView endCardIcon;
    private TextView endCardTitle;
    private TextView endCardDesc;
    private TextView endCardAction;
    private WebView endCardWebView;
    private TextView labelText;
    private TextView endCardLabel;
    private ImageView muteButton;
    private TextView countdownText;
    private ImageView skipButton;
    private ImageView closeButton;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private RelativeLayout rewardBarLayout;
    /**
     * Starts false, matching muteButton being selected (sound on) in initViews; the click handler
     * flips it after each mute or unmute call.
     */
    private boolean muted = false;
    private int durationMillis = 0;
    /**
     * Whole seconds of playback left; the timer shows it and then decrements it on each tick, and
     * showEndCard forces it to 0 so a recreated surface does not restart the timer.
     */
    private int remainingSeconds = 0;
    /**
     * Seconds until the skip button appears; it keeps decrementing below zero, and the button
     * stays visible once shown.
     */
    private int skipCountdown = 0;
    /**
     * 0 sends clicks to a landing page in WebViewActivity; any other value takes the APK download
     * path. Only 0 and 1 get button labels.
     */
    private int adType = 0;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * When true, onCreate caps the skip wait at 30 seconds.
     */
    private boolean skipAfter30s = false;

    /**
     * Ignores url when adType is 0 and opens the ad's clickUrl in WebViewActivity instead;
     * otherwise it works out a package and an APK file name, then either launches the installed
     * app or hands a DownloadRequest to DownloadManager.
     */
    private void startDownload(String url) {
        if (adType == 0) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("click_url", AdManager.getInstance().getAdInfo().clickUrl);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // The "fsname" query parameter, when present, supplies both the file name and, through
            // its prefix, the package name.
            String fileName = Uri.parse(url).getQueryParameter("fsname");

            String pathFileName = getFileNameFromUrl(url);
            String packageName = AdManager.getInstance().getAdInfo().appPackage;
            String iconUrl = AdManager.getInstance().getAdInfo().iconUrl;
            String title = AdManager.getInstance().getAdInfo().title;

            // Package fallback is the part of fsname before the first underscore; for example
            // "com.demo.game_2.apk" gives "com.demo.game".
            if (TextUtils.isEmpty(packageName)) {
                if (!TextUtils.isEmpty(fileName)) {
                    packageName = fileName.split("_")[0];
                } else {
                    packageName = null;
                }
            }

            // File name fallback order: package name plus ".apk", then the last path segment of
            // the URL, then the fixed default below.
            if (TextUtils.isEmpty(fileName)) {
                if (!TextUtils.isEmpty(packageName)) {
                    fileName = packageName + ".apk";
                } else if (!TextUtils.isEmpty(pathFileName)) {
                    fileName = pathFileName;
                }
            }

            if (TextUtils.isEmpty(fileName)) {
                //没有取到fsname字段，也没有FileName，使用默认文件名
                fileName = "dl.apk";
            }

            // The check is case-sensitive, so "game" becomes "game.apk" but "game.APK" becomes
            // "game.APK.apk".
            if (!fileName.endsWith(".apk")) {
                fileName = fileName + ".apk";
            }

            Log.i(TAG, "fsname:" + packageName + ",fileName = " + fileName);
            DownloadRequest request = new DownloadRequest.DownloadRequestBuilder().setFileName(fileName)
                    .setIconUrl(iconUrl).setUrl(url).setTitle(title).build();

            // An installed package is launched instead of downloaded; if the package manager has
            // no launch intent for it, the click does nothing further.
            if (!TextUtils.isEmpty(packageName) && AppUtils.isAppInstalled(this, packageName)) {
                Intent startIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (startIntent != null) {
                    startActivity(startIntent);
                }
            } else {
                DownloadManager.getInstance().startDownload(this, request);
            }
        }
    }

    private String getFileNameFromUrl(String url) {
        String name = Uri.decode(url);
        if (name == null) {
            return null;
        }

        int pos = name.indexOf('?');
        // pos > 0 means a '?' at index 0 is not stripped.
        if (pos > 0) {
            name = name.substring(0, pos);
        }

        if (!name.endsWith("/")) {
            // lastIndexOf gives -1 when there is no slash, so pos becomes 0 and the method falls
            // through to null.
            pos = name.lastIndexOf('/') + 1;
            if (pos > 0) {
                return name.substring(pos);
            }
        }

        return null;
    }

    /**
     * Must run after setContentView and after orientation is set, both done in onCreate, because
     * every lookup here and the click-target choice depend on the inflated layout.
     */
    private void initViews() {
        adType = AdManager.getInstance().getAdInfo().adType;

        endCardLayout = findViewById(R.id.sdk_reward_endcard_rl);
        endCardIcon = findViewById(R.id.sdk_reward_endcard_icon);
        endCardTitle = findViewById(R.id.sdk_reward_endcard_title);
        endCardDesc = findViewById(R.id.sdk_reward_endcard_desc);
        endCardAction = findViewById(R.id.sdk_reward_endcard_action);

        // Pulses the end-card button from 100% to 130% around its centre, 720 ms each way,
        // reversing forever.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(720);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        endCardAction.startAnimation(scaleAnimation);

        barTitle = findViewById(R.id.sdk_reward_bar_1_title);
        barTwoLayout = findViewById(R.id.sdk_reward_bar_2_ll);
        barTwoTitle = findViewById(R.id.sdk_reward_bar_2_title);
        barTwoDesc = findViewById(R.id.sdk_reward_bar_2_desc);

        String title = AdManager.getInstance().getAdInfo().title;
        String desc = AdManager.getInstance().getAdInfo().desc;

        // Empty title shows the description on one line; empty description shows the title on one
        // line; both present use the two-line layout.
        if (title.length() <= 0) {
            barTitle.setVisibility(View.VISIBLE);
            barTitle.setText(desc);
        } else {
            if (desc.length() <= 0) {
                barTitle.setVisibility(View.VISIBLE);
                barTitle.setText(title);
            } else {
                barTwoLayout.setVisibility(View.VISIBLE);
                barTwoTitle.setText(title);
                barTwoDesc.setText(desc);
            }
        }

        endCardTitle.setText(title);
        endCardDesc.setText(desc);

        barIcon = findViewById(R.id.sdk_reward_bar_icon);
        String iconUrl = AdManager.getInstance().getAdInfo().iconUrl;
        // The icon is downloaded twice, once per view, and each copy is rounded with a 100 px
        // corner radius.
        if (iconUrl.length() > 0) {
            barIcon.setVisibility(View.VISIBLE);
            new RoundImageLoadTask(barIcon, 100).execute(new String[]{iconUrl});

            new RoundImageLoadTask(endCardIcon, 100).execute(new String[]{iconUrl});
        }

        rewardBarLayout = findViewById(R.id.sdk_reward_bar);
        barAction = findViewById(R.id.sdk_reward_bar_action);
        // Labels read "view details" for landing-page ads and "download now" for download ads.
        if (adType == 0) {
            barAction.setText("查看详情");
            endCardAction.setText("查看详情");
        } else if (adType == 1) {
            barAction.setText("立即下载");
            endCardAction.setText("立即下载");
        }
        rewardBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MHFullVideoActivity.this.onAdClick();
            }
        });

        // With clickMode "0" the end-card icon, title, description and button each trigger a
        // click; otherwise only the end-card image is clickable, as the single image in portrait
        // or the three-image row in landscape.
        if (AdManager.getInstance().getAdInfo().clickMode.equals("0")) {
            endCardIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MHFullVideoActivity.this.onAdClick();
                }
            });
            endCardTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MHFullVideoActivity.this.onAdClick();
                }
            });
            endCardDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MHFullVideoActivity.this.onAdClick();
                }
            });
            endCardAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MHFullVideoActivity.this.onAdClick();
                }
            });
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                findViewById(R.id.sdk_reward_endcard_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MHFullVideoActivity.this.onAdClick();
                    }
                });
            } else {
                findViewById(R.id.sdk_reward_endcard_iv_ll).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MHFullVideoActivity.this.onAdClick();
                    }
                });
            }
        }

        endCardWebView = findViewById(R.id.sdk_reward_endcard_wb);
        countdownText = findViewById(R.id.sdk_reward_countdown);
        countdownText.setVisibility(View.VISIBLE);
        skipButton = findViewById(R.id.sdk_reward_skip);
        // Skip does not wait for the countdown; it goes straight to the end card, which also
        // reports completion.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MHFullVideoActivity.this.showEndCard();
            }
        });

        labelText = findViewById(R.id.sdk_reward_label_tv);
        endCardLabel = findViewById(R.id.sdk_reward_endcard_label_tv);

        surfaceView = findViewById(R.id.sdk_surface_view);
        // Puts the video surface above the window so the player output is not hidden behind the
        // activity's views.
        surfaceView.setZOrderOnTop(true);
        surfaceView.setZOrderMediaOverlay(true);

        int width = AdManager.getInstance().getVideoWidth();
        int height = AdManager.getInstance().getVideoHeight();
        // Fits a portrait video into a landscape screen by full height and proportional width; for
        // example a 1080 px tall screen and a 720x1280 video give a width of 1080*720/1280 = 607.
        // Multiplying before dividing keeps integer precision.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && width < height) { // 要求横屏，素材是竖屏
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            int realHeight = outMetrics.heightPixels;
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            lp.width = realHeight * AdManager.getInstance().getVideoWidth()
                    / AdManager.getInstance().getVideoHeight();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            surfaceView.setLayoutParams(lp);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && width > height) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            int realWidth = outMetrics.widthPixels;
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = realWidth * height / width;
            surfaceView.setLayoutParams(lp);
        }

        closeButton = findViewById(R.id.sdk_reward_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MHFullVideoActivity.this.finish();
                // Closing is the only way out the activity offers, because onKeyDown swallows the
                // back key.
                AdManager.getInstance().close();
            }
        });

        surfaceHolder = surfaceView.getHolder();
        // Registering here is what eventually starts playback and the timer, through
        // surfaceCreated.
        surfaceHolder.addCallback(this);

        muteButton = findViewById(R.id.sdk_reward_mute);
        // Selected means sound on, so the first tap mutes and clears the selection.
        muteButton.setSelected(true);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (muted) {
                    AdManager.getInstance().unmute();
                    muteButton.setSelected(true);
                } else {
                    AdManager.getInstance().mute();
                    muteButton.setSelected(false);
                }
                muted = !muted;
            }
        });
    }

    /**
     * Cancels any pending tick first so the timer cannot call this again, and zeroes
     * remainingSeconds so a later surfaceCreated does not restart it. Completion is reported on
     * every call, including a skip. The end card uses the first non-empty of image URL, HTML and
     * fallback URL; if all three are empty, only the close button and label change.
     */
    private void showEndCard() {
        timerHandler.removeMessages(0);
        AdManager.getInstance().reportComplete();
        remainingSeconds = 0;
        countdownText.setVisibility(View.INVISIBLE);
        skipButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        muteButton.setVisibility(View.INVISIBLE);
        labelText.setVisibility(View.INVISIBLE);
        endCardLabel.setVisibility(View.VISIBLE);
        rewardBarLayout.setVisibility(View.GONE);
        AdManager.getInstance().stopPlayer();

        String fallbackUrl = AdManager.getInstance().getAdInfo().endCardFallbackUrl;
        String imageUrl = AdManager.getInstance().getAdInfo().endCardImageUrl;
        String htmlString = AdManager.getInstance().getAdInfo().endCardHtml;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape loads the same image into three side-by-side views, starting three
            // separate downloads.
            LinearLayout linearLayout = findViewById(R.id.sdk_reward_endcard_iv_ll);
            if (imageUrl.length() > 0) {
                linearLayout.setVisibility(View.VISIBLE);
                endCardLayout.setVisibility(View.VISIBLE);
                ImageView left = findViewById(R.id.sdk_reward_endcard_left_iv);
                ImageView center = findViewById(R.id.sdk_reward_endcard_mid_iv);
                ImageView right = findViewById(R.id.sdk_reward_endcard_right_iv);
                new ImageLoadTask(left).execute(new String[]{imageUrl});
                new ImageLoadTask(center).execute(new String[]{imageUrl});
                new ImageLoadTask(right).execute(new String[]{imageUrl});
            } else if (htmlString.length() > 0) {
                endCardWebView.setVisibility(View.VISIBLE);
                // A null base URL loads the HTML with no origin for relative links.
                endCardWebView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
            } else if (fallbackUrl.length() > 0) {
                linearLayout.setVisibility(View.VISIBLE);
                endCardLayout.setVisibility(View.VISIBLE);
                ImageView left = findViewById(R.id.sdk_reward_endcard_left_iv);
                ImageView center = findViewById(R.id.sdk_reward_endcard_mid_iv);
                ImageView right = findViewById(R.id.sdk_reward_endcard_right_iv);
                new ImageLoadTask(left).execute(new String[]{fallbackUrl});
                new ImageLoadTask(center).execute(new String[]{fallbackUrl});
                new ImageLoadTask(right).execute(new String[]{fallbackUrl});
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ImageView imageView = findViewById(R.id.sdk_reward_endcard_iv);
            if (imageUrl.length() > 0) {
                imageView.setVisibility(View.VISIBLE);
                endCardLayout.setVisibility(View.VISIBLE);
                new ImageLoadTask(imageView).execute(new String[]{imageUrl});
            } else if (htmlString.length() > 0) {
                endCardWebView.setVisibility(View.VISIBLE);
                endCardWebView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
            } else if (fallbackUrl.length() > 0) {
                imageView.setVisibility(View.VISIBLE);
                endCardLayout.setVisibility(View.VISIBLE);
                new ImageLoadTask(imageView).execute(new String[]{fallbackUrl});
            }
        }
    }

    /**
     * Records the click, then opens the deep link only if some activity resolves it. When there is
     * no deep link, nothing resolves it, or anything throws, it falls back to startDownload with
     * the ad's clickUrl.
     */
    private void onAdClick() {
        AdManager.getInstance().recordClick();

        String deeplink = AdManager.getInstance().getAdInfo().deepLink;
        if (deeplink != null && deeplink.length() > 0) {
            try {
                Uri uri = Uri.parse(deeplink);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // MATCH_DEFAULT_ONLY limits the check to activities that accept implicit VIEW
                // intents, which is what startActivity would use.
                List list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                boolean isInstall = list.size() > 0;
                Log.i(TAG, "isInstall: " + isInstall);
                if (isInstall) {
                    startActivity(intent);
                    return;
                }

            } catch (Throwable e) {
                Log.e(TAG, "e: " + e.toString());
            }
        }

        startDownload(AdManager.getInstance().getAdInfo().clickUrl);
    }

    /**
     * Raw AsyncTask: doInBackground downloads and decodes the first URL on a worker thread, and
     * onPostExecute sets the result on the main thread. A failed download yields null, which
     * clears the image.
     */
    private class ImageLoadTask extends AsyncTask {
        ImageView imageView;

        public ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        protected Bitmap decodeBitmap(String... urls) {
            String url = urls[0];
            Bitmap bitmap = null;
            // try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }

            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return decodeBitmap((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showBitmap((Bitmap) o);
        }
    }

    /**
     * Same download flow as ImageLoadTask, but it clips the decoded bitmap to rounded corners on
     * the main thread before showing it.
     */
    private class RoundImageLoadTask extends AsyncTask {
        ImageView imageView;

        int radius;

        public RoundImageLoadTask(ImageView imageView, int radius) {
            this.imageView = imageView;
            this.radius = radius;
        }

        /**
         * Draws an opaque rounded rectangle, then draws the source with SRC_IN so pixels survive
         * only where the rectangle was drawn, leaving transparent corners. Only the mask colour's
         * alpha matters, not its RGB value.
         */
        private Bitmap roundCorners(Bitmap bitmap, int radius) {
            Bitmap roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundedBitmap);

            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // Clears the new ARGB_8888 bitmap to fully transparent so the corners outside the
            // rectangle stay empty.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, radius, radius, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return roundedBitmap;
        }

        protected Bitmap decodeBitmap(String... urls) {
            String url = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }

            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            // a failed download yields no bitmap to round
            if (bitmap == null) {
                imageView.setImageBitmap(null);
                return;
            }
            imageView.setImageBitmap(roundCorners(bitmap, radius));
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return decodeBitmap((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showBitmap((Bitmap) o);
        }
    }

    /**
     * Orientation defaults to portrait when the extra is absent. Second counters are whole seconds
     * from integer division, so a duration of 15500 ms gives 15.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        orientation = getIntent().getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
        skipAfter30s = getIntent().getBooleanExtra("isSkip30s", false);

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.mh_activity_full_video_portrait);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) { // 要求横屏
            setContentView(R.layout.mh_activity_full_video_landscape);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        durationMillis = AdManager.getInstance().getDurationMillis();
        remainingSeconds = durationMillis / 1000;
        skipCountdown = AdManager.getInstance().getAdInfo().skipMillis / 1000;

        // A skip time under one second, including 0, means skip becomes available only when
        // playback ends.
        if (skipCountdown == 0) {
            skipCountdown = remainingSeconds;
        }

        // For example, a 45-second skip time with the flag set becomes 30; shorter skip times are
        // kept.
        if (skipAfter30s && skipCountdown > 30) {
            skipCountdown = 30;
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued tick so the handler does not touch views after the activity is gone.
        timerHandler.removeMessages(0);
        AdManager.getInstance().stopPlayer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming back means the user can only leave through the close button on the end card.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on the main looper with message what 0, one tick per second. For a 20000 ms video the
     * ticks at 20, 15, 10 and 5 remaining seconds fire start, first quarter, midpoint and third
     * quarter; these are exact integer matches, so a skipped second would skip its event.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (remainingSeconds == durationMillis / 1000) {
                    AdManager.getInstance().trackStart();
                } else if (remainingSeconds == 3 * durationMillis / 4000) {
                    AdManager.getInstance().trackFirstQuarter();
                } else if (remainingSeconds == 2 * durationMillis / 4000) {
                    AdManager.getInstance().trackMidpoint();
                } else if (remainingSeconds == 1 * durationMillis / 4000) {
                    AdManager.getInstance().trackThirdQuarter();
                }

                // Checked before the decrement, so the button appears on the tick after
                // skipCountdown counts down to 0.
                if (skipCountdown <= 0) {
                    skipButton.setVisibility(View.VISIBLE);
                }

                // The last tick shows no number and reschedules nothing, so the end card always
                // follows the tick that displayed 1.
                if (remainingSeconds <= 0) {
                    showEndCard();
                } else {
                    countdownText.setText(String.valueOf(remainingSeconds));
                    --skipCountdown;
                    --remainingSeconds;
                    timerHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Gives the new surface to the player and plays. The timer resumes only while seconds remain,
     * and since remainingSeconds survives surface loss, the countdown continues where it stopped.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        AdManager.getInstance().setDisplay(holder);
        AdManager.getInstance().play();
        if (remainingSeconds > 0) {
            timerHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        // Stops ticking while the video is paused, so the countdown stays in step with playback.
        timerHandler.removeMessages(0);
        AdManager.getInstance().pause();
    }
}
