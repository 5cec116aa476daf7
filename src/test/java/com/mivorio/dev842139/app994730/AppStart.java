/*
 * Finds the manifest's launcher activity by asking the package manager for MAIN/LAUNCHER and
 * starts it. It then advances the main looper so the splash can hand over. Whatever screen the
 * splash asked for is started through AudioScreens, and the texts of every list row in its view
 * tree are printed.
 */
package com.mivorio.dev842139.app994730;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, run in Robolectric as Android would: the launcher activity from the manifest,
 * the main looper through the splash delay, then the screen it opens, printed.
 * Run alone: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; with no launcher activity, get(0) throws and the test fails.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup drives the activity through create, start and resume, as a real launch would.
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName());
        // Runs the main-looper tasks due within the next three seconds. A splash that waits longer
        // starts nothing in that time and takes the null branch below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash finished: " + splash.isFinishing());
        if (next == null) {
            System.out.println("No screen was started");
            return;
        }
        System.out.println("Opened " + next.getComponent().getClassName());
        Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // the screen starts as on a device: its services run and AudioService is bound
        Activity screen = AudioScreens.start(nextClass, next).activity;
        System.out.println("Title: " + screen.getTitle());
        print(screen.getWindow().getDecorView());
        AudioScreens.closeAll();
    }

    /**
     * Walks the view tree depth first but does not descend into lists. A list is measured and laid
     * out at 480 by 1600 pixels so that it creates its rows, and only the rows that fit that
     * height are printed.
     */
    private static void print(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + (i + 1) + ": " + AudioScreens.texts(list.getChildAt(i)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
