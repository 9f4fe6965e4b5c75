/*
 * Robolectric base class for the app's end-to-end tests. The FTP stub runs for the whole class and
 * the web service stub restarts before each test; both stop after the class. Each activity started
 * through start is recorded and torn down after the test, and the shared Volley queue is stopped.
 * The helpers drive the UI as a user would: launch, follow the next activity, click views and
 * rows, search, open a screen and shoot a photo. waitFor turns the main looper until a condition
 * holds, because Volley answers from background threads and delivers on the main looper.
 */
package it.branotec.prowebmobilityexpress;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import expressstub.ExpressStub;
import expressstub.FtpStub;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the tests: the stand-ins of stubs/ (restarted with fresh data for each test), the
 * activities started as the app starts them, and a bounded wait for answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Filled by start and emptied only by a new test instance; closeActivities walks it in start
     * order.
     */
    protected final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void startFtp() throws Exception {
        // Serves target/ftp-home on port 21 for the whole class. A test that stops it calls
        // startFtp again so that later tests find it running.
        FtpStub.start(21, new File("target/ftp-home"));
    }

    @AfterClass
    public static void stopStubs() {
        FtpStub.stop();
        ExpressStub.stop();
    }

    @Before
    public void startWebService() throws Exception {
        ExpressStub.start(ExpressStub.PORT);
        // Helper's statics survive between tests in the same process, so the Google id flag is put
        // back to its starting value here.
        Helper.setNeedGoogleIdUpdate(true);
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> c : started) {
            try {
                // Takes each controller through pause, stop and destroy. An activity the app
                // already finished throws, and that is ignored so the others still close.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        // Stops the one shared Volley queue so that its threads do not keep delivering answers
        // into the next test.
        ConnectionController.getInstance().getRequestQueue().stop();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the activity returned is on
        // screen and its fragments are attached.
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        started.add(c);
        return c.setup().get();
    }

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    protected ActivitySplashScreen launch(boolean grantPermissions) {
        // The grant covers the camera and phone state permissions. A caller that passes false
        // leaves them ungranted to test that path.
        if (grantPermissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        }
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the presence of a launcher intent is asserted. The activity built is always
        // ActivitySplashScreen, given this intent.
        assertNotNull(launcher);
        return start(ActivitySplashScreen.class, launcher);
    }

    /** Follows the activity that the given one started. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        // Robolectric records startActivity calls instead of running them. Taking the next one
        // uses it up, and its class must be type or the test fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        if (!next.getComponent().getClassName().equals(type.getName())) fail("started " + next.getComponent());
        return start(type, next);
    }

    /** The app started with operator OP001 already logged in: splash, then the main screen. */
    protected ActivityMain loggedIn() {
        InnerDb innerDb = new InnerDb(RuntimeEnvironment.getApplication());
        // The operator is written and logged in before launch, so follow expects the splash screen
        // to go straight on to ActivityMain.
        innerDb.addOperatore("OP001", "Mario Verdi", "alfa123");
        innerDb.loginOperatore("OP001");
        return follow(launch(true), ActivityMain.class);
    }

    protected static void waitFor(String what, BooleanSupplier done) {
        // The wait is bounded at 20 seconds. Each turn runs the main looper's pending work, then
        // sleeps 20 ms so that background threads can answer.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle after the condition holds runs any work posted with the awaited change
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Header and body of the PopIt last shown. */
    protected static String popIt() {
        // Joins the header and body TextViews as "header: body", for example "Errore: <operation>:
        // notfound".
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return ((TextView) pop.findViewById(R.id.pop_it_header_textview)).getText() + ": "
                + ((TextView) pop.findViewById(R.id.pop_it_body_textview)).getText();
    }

    protected static void waitForPopIt(String header) {
        // Checked in order: a popup exists, it has the PopIt header view, and its text starts with
        // the header and a colon. A popup without that header does not end the wait.
        waitFor("PopIt " + header, () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_it_header_textview) != null
                && popIt().startsWith(header + ": "));
    }

    protected static void waitForToast(String text) {
        // Only the latest toast counts, so a toast already showing the same text ends the wait at
        // once. Callers reset ShadowToast before waiting for a repeat.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idling after the click runs the fragment transactions and posts that it queued before
        // the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void clickItem(AdapterView<?> list, int position) {
        // Builds a fresh row view from the adapter and passes the position as the id, as a tap on
        // that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the home grid through the meter activities menu entry to a search for the query. */
    protected static ListView search(ActivityMain main, int entry, String query) {
        // Cell 0 of the home grid opens the meter activities menu. entry is the view id of the
        // menu item to open next.
        clickItem((AdapterView<?>) content(main).getView().findViewById(R.id.home_gridview), 0);
        click(content(main).getView(), entry);
        ((SearchView) content(main).getView().findViewById(R.id.ricercatutenza_fragment_searchview)).setQuery(query, true);
        ListView list = content(main).getView().findViewById(R.id.ricercatutenza_fragment_listview);
        // A search ends either with rows or with a toast, for example for no match, so the caller
        // decides which one happened.
        waitFor("search", () -> ShadowToast.getTextOfLatestToast() != null || list.getAdapter().getCount() > 0);
        return list;
    }

    /** Opens the operation screen of the search's first row and waits until its last spinner, the seals', is filled. */
    protected static View open(ActivityMain main, int entry, String query, int piombiSpinner) {
        clickItem(search(main, entry, query), 0);
        // The screen is read after the row click, because the click replaces the content fragment.
        View screen = content(main).getView();
        waitFor("customer", () -> ((Spinner) screen.findViewById(piombiSpinner)).getAdapter() != null);
        return screen;
    }

    /** Opens "scatta foto", plays the camera (surface ready, focus done), shoots and presses save; returns the dialog. */
    protected static ScattaPhotoDialog shoot(ActivityMain main, View screen, int button) throws Exception {
        click(screen, button);
        ScattaPhotoDialog dialog = (ScattaPhotoDialog) main.getSupportFragmentManager().findFragmentByTag("TakePhoto");
        SurfaceView surface = dialog.getView().findViewById(R.id.scattaphoto_dialog_fotosurface_surfaceview);
        // Robolectric has no real surface, so each registered callback is told by hand that the
        // surface exists, which lets the dialog start the camera.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        click(dialog.getView(), R.id.scattaphoto_dialog_scatta_button);
        // The dialog's private camera field is read by reflection to reach its shadow camera.
        Field field = ScattaPhotoDialog.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(dialog);
        // Reporting a successful autofocus completes the shot. The preview image must then be set,
        // or the assertion fails.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertNotNull(((ImageView) dialog.getView().findViewById(R.id.scattaphoto_dialog_anteprima_imageview)).getDrawable());
        click(dialog.getView(), R.id.scattaphoto_dialog_salvafoto_textview);
        return dialog;
    }

    /** Takes a photo with shoot and waits until it is saved; returns the saved path. */
    protected static String takePhoto(ActivityMain main, View screen, int button) throws Exception {
        ScattaPhotoDialog dialog = shoot(main, screen, button);
        // getDialog returns null once the dialog has been dismissed after a successful save.
        waitFor("photo saved", () -> dialog.getDialog() == null);
        // The saved path is read back from the meter session, where the save stored it.
        return Helper.getSessioneAttivitaMisuratore().photoPath;
    }

    protected static void back(Activity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment content(ActivityMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static JSONObject operatore(String codice) throws Exception {
        // Scans the stub's operatori array for the code and returns null when no entry matches.
        for (int i = 0; i < ExpressStub.data().getJSONArray("operatori").length(); i++) {
            JSONObject op = ExpressStub.data().getJSONArray("operatori").getJSONObject(i);
            if (op.getString("codice").equals(codice)) return op;
        }
        return null;
    }
}
