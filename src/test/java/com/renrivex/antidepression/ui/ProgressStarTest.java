/*
 * Checks that a ProgressStar at 40 percent LOADING keeps that look when view state is saved and
 * restored, and when it is removed and added again. The first drawing is the reference. A fresh
 * star must draw differently, so each sameAs would catch a lost state.
 */
package com.renrivex.antidepression.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.renrivex.antidepression.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressStarTest {

    @Test
    public void aStarKeepsItsProgressThroughRecreationAndDrawsWhenAttachedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        ProgressStar star = new ProgressStar(activity);
        // Hierarchy state is stored by view id, so the restored star needs the same id 7; a view
        // with no id is skipped.
        star.setId(7);
        screen.addView(star);
        star.setLoadingProgress(40);
        star.setState(ProgressStar.State.LOADING);
        Bitmap loading = Host.drawn(star);
        assertFalse(loading.sameAs(Host.drawn(new ProgressStar(activity))));

        SparseArray<Parcelable> saved = new SparseArray<>();
        screen.saveHierarchyState(saved);
        FrameLayout recreated = new FrameLayout(activity);
        ProgressStar restored = new ProgressStar(activity);
        restored.setId(7);
        recreated.addView(restored);
        recreated.restoreHierarchyState(saved);
        assertTrue(loading.sameAs(Host.drawn(restored)));

        // Removing detaches the star and adding attaches it again.
        screen.removeView(star);
        screen.addView(star);
        assertTrue(loading.sameAs(Host.drawn(star)));
    }
}
