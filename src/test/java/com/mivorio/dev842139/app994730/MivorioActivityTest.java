/*
 * Checks that MivorioActivity hands the toolbar colours to onToolbarSwatchReady only after the
 * subclass's own onCreate has added its views. ControlsPage installs its root FrameLayout through
 * the setContentView hook, adds a controls layout in onCreate after super, and looks that layout
 * up in the colour callback. If the callback ran earlier, the lookup would return null and the
 * page would crash. The test then checks the background and foreground values the page received.
 */
package com.mivorio.dev842139.app994730;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** A page made as the audio pages are: its own onCreate adds the controls the colours are for. */
    public static class ControlsPage extends MivorioActivity {
        /**
         * root is set inside the setContentView hook, which must run during super.onCreate, before
         * onCreate uses it.
         */
        FrameLayout root;
        int[] swatch;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout controls = new LinearLayout(this);
            controls.setId(R.id.contentAdLayout);
            root.addView(controls);
        }

        @Override
        protected void setContentView() {
            root = new FrameLayout(this);
            setContentView(root);
        }

        @Override
        protected void onToolbarSwatchReady(int bgColor, int fgColor) {
            // If this ran before onCreate had added the controls, findViewById would return null,
            // setBackgroundColor would throw, and the test would fail.
            findViewById(R.id.contentAdLayout).setBackgroundColor(bgColor);
            swatch = new int[]{bgColor, fgColor};
        }

        /**
         * The remaining overrides fill in the abstract members with fixed answers: no parent
         * screens, the toolbar enabled, not a detail page, and empty analytics names.
         */
        @Override public String[] getParentClassNamesArray() { return new String[0]; }
        @Override protected boolean isParentReachable() { return false; }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected String getActivityTypeForAnalytics() { return ""; }
    }

    @Test
    public void toolbarColoursReachThePageAfterItsOwnOnCreate() {
        // setup() takes the activity through create, start and resume, so any colour callback has
        // already happened when get() returns.
        ControlsPage page = Robolectric.buildActivity(ControlsPage.class).setup().get();
        assertEquals(Color.parseColor("#3F51B5"), page.swatch[0]);
        assertEquals(Color.WHITE, page.swatch[1]);
    }
}
