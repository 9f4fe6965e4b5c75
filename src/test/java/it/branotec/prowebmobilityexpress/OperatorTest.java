/*
 * Drives login, main screen, logout, push id, update and error handling through the UI against the
 * ExpressStub service, then reads both the app's local state (InnerDb, Pref) and the service's
 * operator record to see what was sent. The login helper fills code and password on a freshly
 * reached login screen and taps the login button. Missing input and no network give toasts,
 * service answers give PopIt messages, and a PopIt on a hidden activity falls back to a toast.
 */
package it.branotec.prowebmobilityexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import expressstub.ExpressStub;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OperatorTest extends AppTest {

    /**
     * Each call launches the splash again and follows it to a new ActivityLogin, so a test can log
     * in several times with different values.
     */
    private ActivityLogin login(String codice, String password) {
        ActivityLogin login = follow(launch(true), ActivityLogin.class);
        ((EditText) login.findViewById(R.id.login_activity_codop_edittext)).setText(codice);
        ((EditText) login.findViewById(R.id.login_activity_password_edittext)).setText(password);
        click(login.getWindow().getDecorView(), R.id.login_activity_loginbutton_textview);
        return login;
    }

    @Test
    public void loginRefusesEmptyCodeThenEmptyPasswordAndSendsNothing() {
        // The empty code is checked first, then the empty password; each refusal is a toast.
        login("", "alfa123");
        assertEquals("Inserire il codice operatore", ShadowToast.getTextOfLatestToast());
        login("OP001", "");
        assertEquals("Inserire la password", ShadowToast.getTextOfLatestToast());
        // No dialog was ever shown, which the test takes as proof that neither refused attempt
        // started a request.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginStoresTheOperatorAndOpensTheMainScreen() {
        ActivityLogin login = login("OP001", "alfa123");
        // The login answer is asynchronous, so the test waits until the login activity has started
        // the next one.
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityMain main = follow(login, ActivityMain.class);
        assertEquals("OP001", new InnerDb(main).getActiveOperatore().getCodice());
        assertEquals("Mario Verdi", new Pref(main).getDescrizioneLastOperatore());
        assertEquals("Operatore: Mario Verdi", ((TextView) main.findViewById(R.id.draw_text_top_opname)).getText().toString());
        assertEquals("Codice Operatore: OP001", ((TextView) main.findViewById(R.id.draw_text_top_opcode)).getText().toString());
        // Reads the stored password straight from the operatori table.
        Cursor stored = new InnerDb(main).getReadableDatabase().rawQuery("SELECT password FROM operatori", null);
        stored.moveToFirst();
        // The column must not hold the typed password as plain text.
        assertFalse(stored.getString(0).contains("alfa123"));
        stored.close();
    }

    @Test
    public void loginOfUnknownCodeOrWrongPasswordShowsPopIt() {
        // OP999 is not among the service's operators, so the answer is notfound and the app shows
        // "Operatore Inesistente"; a wrong password gives wrongpassword and "Password Errata".
        login("OP999", "alfa123");
        waitForPopIt("Operatore Inesistente");
        login("OP001", "sbagliata");
        waitForPopIt("Password Errata");
        // Neither refused login may leave an active operator in the local database.
        assertNull(new InnerDb(RuntimeEnvironment.getApplication()).getActiveOperatore());
    }

    @Test
    public void mainScreenShowsHomeVersionAndBackCloses() {
        ActivityMain main = loggedIn();
        assertTrue(content(main) instanceof FragmentHome);
        click(main.getWindow().getDecorView(), R.id.photo_left_drawer);
        // Tapping the drawer photo toasts the app's version code, 1, which the update tests
        // compare with the service's version.
        assertEquals("Codice di versione: 1", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutReturnsToTheLogin() throws Exception {
        ActivityMain main = loggedIn();
        shadowOf(main).clickMenuItem(R.id.logout);
        waitFor("splash", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertNull(new InnerDb(main).getActiveOperatore());
        // operatore reads the service's record for the code; logoutOperatore sets its logged flag
        // to false.
        assertFalse(operatore("OP001").optBoolean("logged"));
        // After logout the main screen starts the splash, which goes on to the login because
        // nobody is active.
        follow(follow(main, ActivitySplashScreen.class), ActivityLogin.class);
    }

    @Test
    public void pushIdIsSentUntilTheServiceAcceptsIt() throws Exception {
        // Stored before login so a push id is already waiting to be sent when the main screen
        // comes up.
        new Pref(RuntimeEnvironment.getApplication()).storeLastOpIdGoogle("push-42");
        loggedIn();
        // needGoogleIdUpdate turns false once the service has accepted the id.
        waitFor("push id accepted", () -> !Helper.needGoogleIdUpdate());
        assertEquals("push-42", operatore("OP001").getString("opidgoogle"));
        // The id is removed from the service record, so any second send would show up as the field
        // coming back.
        operatore("OP001").remove("opidgoogle");
        started.get(started.size() - 1).pause().resume();
        // The pause gives a resend, if one were made after pause and resume, time to reach the
        // service before the record is checked.
        Thread.sleep(500);
        waitFor("idle", () -> true);
        assertFalse(operatore("OP001").has("opidgoogle"));
    }

    @Test
    public void updateDownloadsANewerVersionAndStartsTheInstaller() throws Exception {
        ActivityMain main = loggedIn();
        shadowOf(main).clickMenuItem(R.id.update);
        // The service's version in the data (2 in ConnectionTest) is above the app's version code
        // 1, so the update menu asks for confirmation.
        waitFor("confirm dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Nuova versione disponibile", ((TextView) confirm.findViewById(R.id.dialog_confirm_header_textview)).getText().toString());
        confirm.findViewById(R.id.dialog_confirm_confirm).performClick();
        // The download runs before the installer starts, so the test waits for the activity
        // started for result.
        waitFor("installer", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent install = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("it.branotec.prowebmobilityexpress.it.branotec.prowebmobilityexpress.provider", install.getData().getAuthority());
        File apk = new File(main.getCacheDir(), "express_update.apk");
        // The downloaded file in the cache must have the same content as the express.apk beside
        // the data file that the service sends.
        assertTrue(Files.readString(apk.toPath()).equals(Files.readString(new File("stubs/express.apk").toPath())));
    }

    @Test
    public void failedUpdateDownloadSaysSoAndStays() {
        ActivityMain main = loggedIn();
        shadowOf(main).clickMenuItem(R.id.update);
        waitFor("confirm dialog", () -> ShadowDialog.getLatestDialog() != null);
        // Stopping the service after the confirm dialog appears makes the download itself fail.
        ExpressStub.stop();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_confirm).performClick();
        waitForToast("Download dell'aggiornamento non riuscito. Si prega di riprovare");
        assertFalse(main.isFinishing());
    }

    @Test
    public void updateWithNoNewerVersionSaysSo() throws Exception {
        // Setting the service's version equal to the app's version code 1 means there is nothing
        // newer to offer.
        ExpressStub.data().put("version", 1);
        ActivityMain main = loggedIn();
        shadowOf(main).clickMenuItem(R.id.update);
        waitForToast("Non ci sono aggiornamenti disponibili");
    }

    @Test
    public void serverErrorAndFailedRequestShowErrorPopIt() throws Exception {
        // Without operatori the service's lookup throws; its catch answers servererror with method
        // loginOperatore and the exception text as message.
        ExpressStub.data().remove("operatori");
        login("OP001", "alfa123");
        waitForPopIt("Errore");
        // The PopIt text is the header, the LOGIN_RESPONSE action and the server error message
        // joined by ": ".
        assertTrue(popIt(), popIt().startsWith("Errore: " + Act.LOGIN_RESPONSE + ": Server Error: loginOperatore - "));
        // The first popup is kept so the next wait can tell when a different one has appeared.
        PopupWindow serverError = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // With the service stopped the request itself fails, so only the prefix of the message is
        // fixed.
        ExpressStub.stop();
        login("OP001", "alfa123");
        waitFor("failed request", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != serverError);
        assertTrue(popIt(), popIt().startsWith("Errore: " + Act.LOGIN_RESPONSE + ": "));
    }

    @Test
    public void popItOnAHiddenActivityBecomesAToast() {
        ActivityLogin login = follow(launch(true), ActivityLogin.class);
        // Marks the app as hidden, so PopIt cannot use a popup window and shows "header: body" as
        // a toast instead.
        Helper.pauseActivity();
        new PopIt(login, "Errore", "azione: messaggio").show();
        assertEquals("Errore: azione: messaggio", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateOfflineToasts() {
        ActivityMain main = loggedIn();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.update);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("offline"));
    }

    @Test
    public void noConnectionToastsAndSendsNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        login("OP001", "alfa123");
        // The missing connection is caught before any request: a toast, no dialog, and the
        // service's operator stays logged out.
        assertEquals("Connessione internet assente", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(operatore("OP001").optBoolean("logged"));
    }
}
