/*
 * Tests how the Energize screen reacts to Dexter's permission flow. open() builds MainActivity,
 * takes the DexterActivity intent it started and builds that activity. answer() then acts as the
 * system dialog by granting only the named permissions, and showRationale() makes the package
 * manager ask for rationales. Each test reads the outcome from the fragment's hasPermissions field
 * and from the alert dialogs the screen shows.
 */
package com.bradarex.china;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.karumi.dexter.DexterActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /**
     * The three permissions the screen asks for, the same ones EnergizeFragmentTest grants up
     * front.
     */
    private static final String[] ALL = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE };

    private FragmentActivity activity;
    private Activity dexter;

    /** Opens the screen and the activity that Dexter starts to ask for the permissions. */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dexter asks through an activity of its own, and its intent is read from the
        // application's shadow, not the screen's activity.
        Intent dexterIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        dexter = Robolectric.buildActivity(DexterActivity.class, dexterIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the system request, granting only the permissions named. */
    private void answer(String... granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // A requested permission is granted only if it is named; every other one is denied.
            results[i] = Arrays.asList(granted).contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the system say that a rationale should be shown for these permissions. */
    private static void showRationale(String... permissions) {
        for (String permission : permissions) {
            // Set on the application's shared package manager, so the flag stays in force for
            // later open() calls in the same test.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
    }

    private boolean hasPermissions() {
        return ((EnergizeFragment) activity.getSupportFragmentManager().getFragments().get(0)).hasPermissions;
    }

    @Test
    public void answersSetHasPermissions() {
        open();
        answer(ALL);
        assertTrue(hasPermissions());

        // An ordinary denial: the system would still show the rationale next time.
        open();
        showRationale(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(Manifest.permission.CAMERA);
        assertFalse(hasPermissions());
        // No alert follows an ordinary denial, unlike the permanent one in the next test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void permanentDenialOffersTheAppsSettings() {
        open();
        // WRITE_EXTERNAL_STORAGE is denied with no rationale flagged, which the screen treats as a
        // permanent denial.
        answer(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(hasPermissions());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App permissions required", shadowOf(dialog).getTitle());
        EnergizeFragmentTest.clickOk(dialog);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen opens on this app's own package.
        assertEquals("package:com.bradarex.china", settings.getDataString());
    }

    @Test
    public void rationaleOkContinuesTheRequestAndCancelEndsIt() {
        showRationale(ALL);
        open();
        // While the rationale dialog is open, Dexter hasn't yet asked the system.
        assertNull(shadowOf(dexter).getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Camera and storage permissions required", shadowOf(rationale).getTitle());
        EnergizeFragmentTest.clickOk(rationale);
        answer(ALL);
        assertTrue(hasPermissions());

        // The rationale flags set at the start still hold, so this second open shows the rationale
        // again.
        open();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(dexter).getLastRequestedPermission());
        // Cancel ends the request without asking the system and finishes Dexter's activity.
        assertTrue(dexter.isFinishing());
    }
}
