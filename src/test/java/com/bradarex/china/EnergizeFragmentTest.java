package com.bradarex.china;

import android.Manifest;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnergizeFragmentTest {

    private FragmentActivity activity;

    @Before
    public void open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void launcherShowsTheFourVitals() {
        EnergizeFragment fragment = (EnergizeFragment) activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(fragment.hasPermissions);
        for (int id : new int[] { R.id.vital_chi, R.id.vital_beverage, R.id.vital_wine, R.id.vital_water }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }
}
