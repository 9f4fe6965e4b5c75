/*
 * Checks the splash start: with permissions granted it opens the login when nobody is active or
 * the main screen when an operator is, and with a permission refused or the request interrupted it
 * toasts and closes.
 */
package it.branotec.prowebmobilityexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    @Test
    public void withPermissionsOpensLoginWhenNobodyIsLoggedIn() {
        // The application object must be a ConnectionController.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ConnectionController);
        follow(launch(true), ActivityLogin.class);
    }

    @Test
    public void withPermissionsOpensMainWhenAnOperatorIsLoggedIn() {
        ActivityMain main = loggedIn();
        // A completed login also keeps the operator's code as the last one in Pref.
        assertEquals("OP001", new Pref(main).getLastOperatore());
    }

    @Test
    public void refusedPermissionsToastAndClose() {
        ActivitySplashScreen splash = launch(false);
        // Permissions are requested with code 2003, the code the splash expects back in
        // onRequestPermissionsResult.
        assertEquals(2003, shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onRequestPermissionsResult(2003, shadowOf(splash).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(splash.getString(R.string.splash_nopermission), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        ActivitySplashScreen interrupted = launch(false);
        // Empty arrays, as when the request is interrupted, close the splash as well.
        interrupted.onRequestPermissionsResult(2003, new String[0], new int[0]);
        assertTrue(interrupted.isFinishing());
    }
}
