/*
 * Checks the splash screen: the image view and its 320 px bitmap, a hidden tinted icon, the
 * loading circle placed from the laid-out image, and the timed start of the first screen.
 */
package com.mivorio.dev842139.app994730;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void showsImageAndPlacedCircleThenOpensTheFirstScreen() {
        // setup runs create, start and resume; visible attaches the window so layout and posted
        // work can take place.
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup().visible();
        SplashScreenActivity splash = controller.get();
        ImageView image = splash.findViewById(R.id.splash_view);
        assertTrue(image instanceof AspectRatioImageView);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        ImageView icon = splash.findViewById(R.id.splash_icon_holder);
        assertEquals(View.GONE, icon.getVisibility());
        assertNotNull("TintableImageView tints its icon", icon.getColorFilter());

        // Robolectric's screen is 320 px wide, so the image is shown at scale 1
        View root = splash.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 640);
        // With the width fixed at 320, the expected 480 height is the width times 1.5.
        assertEquals(480, image.getHeight());
        // Idling runs the work posted after layout that places the circle.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressBar circle = splash.findViewById(R.id.splash_loading_circle);
        // 136 is (320 - 48) / 2, which centres a 48 px circle across the width; 360 is three
        // quarters of the 480 px image height.
        assertEquals(136f, circle.getX(), 0.5f);
        assertEquals(360f, circle.getY(), 0.5f);
        // placed after the colour is parsed and set on the circle
        assertEquals(48, circle.getLayoutParams().width);

        assertFalse(splash.isFinishing());
        // The hand-off is delayed: the splash is still open after setup and is finishing once 2100
        // ms of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(splash.isFinishing());
        assertEquals(Audio552227.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
