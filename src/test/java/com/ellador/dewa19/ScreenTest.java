/*
 * Checks the first screen's shipped rows and empty player, and how AspectRatioImageView sizes
 * itself. measured builds attributes for an aspect mode, and optionally a width ratio relative to
 * an ancestor. It hangs the view under a 1000 by 1000 ancestor with the recycler id, gives it a
 * 200 by 100 drawable and measures it once. Each case then checks both sides against that 2:1
 * ratio.
 */
package com.ellador.dewa19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppHost host;

    @After
    public void kill() throws Exception {
        if (host != null) {
            host.kill();
        }
    }

    @Test
    public void launcherOpensTheScreenWithTheShippedTracks() throws Exception {
        host = new AppHost().launch(null);
        String screen = host.screen();
        // Passing the dump as the message shows the whole screen when a check fails.
        assertTrue(screen, screen.contains("action bar: Audio"));
        assertTrue(screen, screen.contains("#row_title: Morning Tone\n  #row_description: A short rising tone."));
        assertTrue(screen, screen.contains("#row_title: Evening Tone"));
        assertTrue(screen, screen.contains("#row_title: Example Radio"));
        assertTrue(screen, screen.contains("#track_title: No track selected\n  #time_current: 0:00\n  #time_total: 0:00"));
        assertTrue(screen, screen.contains("button: play, seek bar disabled"));
    }

    private AspectRatioImageView measured(String mode, String widthRatio, int width, int height, int widthMode) {
        // The mode is given by its value name, as in a layout file.
        var attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
        if (widthRatio != null) {
            attributes.addAttribute(R.attr.aspectRatioWidth, widthRatio)
                    .addAttribute(R.attr.aspectRatioRelativeTo, "@id/recycler");
        }
        AttributeSet set = attributes.build();
        var activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor's id must match the @id/recycler reference for the ratio to find it.
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured; its 1000 px exist only in these layout params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        ancestor.addView(view);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Height is always AT_MOST; only the width's mode varies by case.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesOneSideFromTheOther() {
        // Fit in 400 by 300: width 400 gives height 200, which is within 300.
        AspectRatioImageView fit = measured("fit", null, 400, 300, View.MeasureSpec.AT_MOST);
        assertEquals(400, fit.getMeasuredWidth());
        assertEquals(200, fit.getMeasuredHeight());

        // An exact width of 300 yields height 150; the 900 height limit goes unused.
        AspectRatioImageView heightFromWidth = measured("heightFromWidth", null, 300, 900, View.MeasureSpec.EXACTLY);
        assertEquals(300, heightFromWidth.getMeasuredWidth());
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        // Height 100 gives width 200, which is within the 900 limit.
        AspectRatioImageView widthFromHeight = measured("widthFromHeight", null, 900, 100, View.MeasureSpec.AT_MOST);
        assertEquals(200, widthFromHeight.getMeasuredWidth());
        assertEquals(100, widthFromHeight.getMeasuredHeight());

        // The ancestor's 1000 px at a 0.3 width ratio caps the 800 px box at 300.
        AspectRatioImageView capped = measured("fit", "0.3", 800, 800, View.MeasureSpec.AT_MOST);
        assertEquals(300, capped.getMeasuredWidth());
        assertEquals(150, capped.getMeasuredHeight());
    }
}
