/*
 * Shows a full-screen splash image loaded from assets and places a loading circle over it at a
 * fixed point in the image's own pixel coordinates, scaled by the ImageView's image matrix. After
 * a random delay between a minimum and maximum display time, launchRunnable asks AdLoader to run
 * the next step, which starts an activity found by class name and then finishes the splash. A
 * static reference to the live instance lets scheduleLaunch replace the pending launch with a new
 * delay that counts time already shown.
 */
package com.mivorio.dev842139.app994730;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

public class SplashScreenActivity extends Activity {

    /**
     * Set in onCreate and cleared in onStop and onDestroy, so scheduleLaunch acts only while a
     * splash is created and not stopped.
     */
    private static SplashScreenActivity instance = null;

    private final String tag = "SplashScreenActivity";

    final String splashImage = "splash.png";
    /**
     * Position and size of the loading circle in unscaled splash-image pixels; they are multiplied
     * by the image's scale before use.
     */
    final int loadingCircleX = 136;
    final int loadingCircleY = 360;
    final int loadingCircleSize = 48;
    final int splashWidth = 0;
    final int splashHeight = 0;
    final int loadingCircleMargin = 0;
    final String loadingCircleColor = "#FFFFFF";
    /**
     * Milliseconds; the first launch is delayed by a random value in this inclusive range.
     */
    final long minDisplayTime = 1000L;
    final long maxDisplayTime = 2000L;
    /**
     * Resolved as package name + "." + this simple name, so the target class must live directly in
     * the application's package.
     */
    final String nextActivityName = "Audio552227";

    private long startTime;
    /**
     * Because instance and handler are set before AdLoader.onCreate, a scheduleLaunch made during
     * that call sets this flag and onCreate then skips posting its own default launch.
     */
    private boolean delayScheduled = false;

    private Handler handler;

    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            AdLoader.runAfterAd(SplashScreenActivity.this, new Runnable() {
                @Override
                public void run() {
                    try {
                        // If the class cannot be found or the start fails, the exception is
                        // ignored and the splash still finishes below.
                        Intent intent = new Intent(SplashScreenActivity.this, Class.forName(SplashScreenActivity.this.getPackageName() + "." + nextActivityName));
                        startActivity(intent);
                    } catch(final Exception e) { }

                    // finish is posted to the handler, so it runs as a later message on the main
                    // thread instead of inside the ad callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            });
        }
    };

    // Offsets a position by the scaled amount and keeps it within [0, size]
    public static int clampToRange(float scale, int padding, int offset, int size) {
        // With scale 0.5, padding 20 and offset 136 the result is 20 + 68 = 88; if size were 80,
        // it would be clamped to 80.
        int clampedPosition = padding + Math.round(scale * offset);
        if (clampedPosition < 0) {
            clampedPosition = 0;
        } else if (clampedPosition > size) {
            clampedPosition = size;
        }
        return clampedPosition;
    }

    public static Object[] computeImageBounds(ImageView splash) {
        // Slots: 0 left, 1 top, 2 scaled width, 3 scaled height, 4 intrinsic width, 5 intrinsic
        // height, 6 scale x (Float), 7 scale y, 8 view width, 9 view height. Null is returned when
        // there is no view or drawable.
        Object[] imageBounds = new Object[10];

        if (splash != null && splash.getDrawable() != null) {
            float[] values = new float[9];
            splash.getImageMatrix().getValues(values);

            float scaleWidth = values[Matrix.MSCALE_X];
            float scaleHeight = values[Matrix.MSCALE_Y];

            imageBounds[6] = scaleWidth;
            imageBounds[7] = scaleHeight;

            Drawable d = splash.getDrawable();

            int origW = d.getIntrinsicWidth();
            int origH = d.getIntrinsicHeight();

            imageBounds[4] = origW;
            imageBounds[5] = origH;

            int actW = Math.round(origW * scaleWidth);
            int actH = Math.round(origH * scaleHeight);

            imageBounds[2] = actW;
            imageBounds[3] = actH;

            int imgViewW = splash.getWidth();
            int imgViewH = splash.getHeight();

            // This assumes the image is centered in the view. A 720 px wide view with a 600 px
            // scaled image gives left 60; the offset is negative when the image is larger than the
            // view.
            int top = (imgViewH - actH) / 2;
            int left = (imgViewW - actW) / 2;

            imageBounds[0] = left;
            imageBounds[1] = top;

            imageBounds[8] = imgViewW;
            imageBounds[9] = imgViewH;

            return imageBounds;
        }

        return null;
    }

    public static void scheduleLaunch(long minDelay, long maxDelay) {
        if(instance != null) {
            SplashScreenActivity self = instance;

            long now = System.currentTimeMillis();
            // With a random target of 1500 ms and 400 ms already shown, the launch is posted after
            // 1100 ms; after 1800 ms shown it is posted at once.
            long timeElapsed = now - self.startTime;

            // The minimum time we should delay, before the splash screen goes away
            long timeToWait = randomDelay(minDelay, maxDelay);

            long adjustedDelay = Math.max(0, timeToWait - timeElapsed);
            // Removing the pending runnable first leaves at most one launch queued.
            self.handler.removeCallbacks(self.launchRunnable);
            self.handler.postDelayed(self.launchRunnable, adjustedDelay);
            self.delayScheduled = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        handler = new Handler();

        AdLoader.onCreate(this);

        View decorView = getWindow().getDecorView();
        // Hides the status and navigation bars and lays content out beneath them for an
        // edge-to-edge splash.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE);

        setContentView(R.layout.splash);

        final ImageView splash = findViewById(R.id.splash_view);
        final ImageView defaultIcon = findViewById(R.id.splash_icon_holder);

        try
        {
            // On success the placeholder icon is hidden; on any failure it stays visible and the
            // splash view keeps its layout default.
            AssetManager assetManager = getAssets();
            InputStream istr = assetManager.open(splashImage);
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
            splash.setImageBitmap(bitmap);
            defaultIcon.setVisibility(View.GONE);
        }
        catch (Exception e) { }

        final ProgressBar loadingCircle = findViewById(R.id.splash_loading_circle);

        // Posted so the view's size and image matrix are read after layout rather than during
        // onCreate, when they are not yet set.
        loadingCircle.post(new Runnable() {
            @Override
            public void run() {
                // MULTIPLY with white leaves the spinner's colors unchanged; other colors tint it.
                loadingCircle.getIndeterminateDrawable().setColorFilter(Color.parseColor(loadingCircleColor), PorterDuff.Mode.MULTIPLY);
                // Without an image (its asset did not load) the circle keeps its place in the layout.
                if (splash.getDrawable() == null) {
                    return;
                }
                Object[] imageBounds = computeImageBounds(splash);
                int clampedX = clampToRange((float)imageBounds[6], (int)imageBounds[0], loadingCircleX, (int)imageBounds[8]);
                int clampedY = clampToRange((float)imageBounds[7], (int)imageBounds[1], loadingCircleY, (int)imageBounds[9]);

                // The side length uses only the horizontal scale, so a scale of 1.5 gives 1.5 × 48
                // = 72 px.
                int loadingSize = (Math.round((float)imageBounds[6] * loadingCircleSize));

                // setX and setY are relative to the parent, so this placement assumes the splash
                // view starts at the parent's origin.
                loadingCircle.setX(clampedX);
                loadingCircle.setY(clampedY);

                ViewGroup.LayoutParams lp = loadingCircle.getLayoutParams();
                lp.height = lp.width = loadingSize;

                loadingCircle.setLayoutParams(lp);
            }
        });

        // Read by scheduleLaunch to subtract the time the splash has already been shown.
        startTime = System.currentTimeMillis();

        if (!delayScheduled) {
            delayScheduled = true;

            handler.postDelayed(launchRunnable, randomDelay(minDisplayTime, maxDisplayTime));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        instance = null;

        AdLoader.onDestroy(SplashScreenActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdLoader.onStart(SplashScreenActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        instance = null;

        View decorView = getWindow().getDecorView();
        // Keeps the stable full-screen layout flags but drops the hide flags, so the system bars
        // can show again after the splash leaves.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private static long randomDelay(long min, long max) {
        Random rand = new Random();

        // Inclusive on both ends: for 1000 and 2000, nextInt(1001) yields 0 to 1000, giving 1000
        // to 2000 ms. max must not be below min, or nextInt throws.
        int delay = rand.nextInt((int)(max - min) + 1) + (int)min;

        return delay;
    }
}
