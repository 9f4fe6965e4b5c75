/*
 * Robolectric tests of the generic operation screen, reached from home through the meter
 * activities menu and a customer search. They cover the customer card and spinners, and taking and
 * saving photos, including write failures. They also cover each validation toast of save, a
 * successful send with its FTP upload, and web service and FTP failures. The rest cover assigning
 * round and sequence for a new connection, and the locate dialog that lists the round. Each case
 * is set up by changing ExpressStub.data() or stopping FtpStub.
 */
package it.branotec.prowebmobilityexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import expressstub.ExpressStub;
import expressstub.FtpStub;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AttivitaGenericaTest extends AppTest {

    /**
     * Set by open, so that save and the assertions can reach the activity's menu, fragments and
     * started intents.
     */
    private ActivityMain main;

    private View open(String query, boolean nuovoAllaccio) {
        main = loggedIn();
        // nuovoAllaccio chooses the new-connection entry over the generic activities entry. Either
        // way the screen counts as loaded once its new-seal spinner has an adapter.
        return open(main, nuovoAllaccio ? R.id.attivita_misuratore_nuovoallaccio_textview : R.id.attivita_misuratore_attivitageneriche_textview,
                query, R.id.operazioni_fragment_nuovopiombo_spinner);
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Chooses the causale, types the reading and presses salva; returns the toast. */
    private String save(View screen, String causale, String lettura) {
        Spinner causali = screen.findViewById(R.id.operazioni_fragment_causale_spinner);
        // Every row's code is compared, so the last match wins. An unknown code leaves the current
        // selection as it was.
        for (int i = 0; i < causali.getCount(); i++) {
            if (causale.equals(((CausaleExpress) causali.getItemAtPosition(i)).getCnCodCau())) causali.setSelection(i);
        }
        ((EditText) screen.findViewById(R.id.operazioni_fragment_nuovalettura_edittext)).setText(lettura);
        // The condition is true at once. The call is used only for waitFor's final looper idle, so
        // the selection and the typed text reach the fragment.
        waitFor("selection", () -> true);
        // Save is an item of the activity's options menu, not a button on the screen.
        shadowOf(main).clickMenuItem(R.id.salva);
        // Returns the latest toast, which can be left over from an earlier step if this save shows
        // none.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void openingACustomerFillsTheCardAndTheSpinners() {
        View screen = open("100104", false);
        assertEquals("Utente: 100104", text(screen, R.id.operazioni_fragment_utposiz_textview));
        assertEquals("Giro: 12", text(screen, R.id.operazioni_fragment_numerogiro_textview));
        // This customer has no landline in the stub data, so the text says it is missing and the
        // landline icon is gone.
        assertEquals("Telefono fisso: Non pervenuto", text(screen, R.id.operazioni_fragment_phone_textview));
        assertEquals(View.GONE, screen.findViewById(R.id.operazioni_fragment_phone_imageview).getVisibility());
        // The unit is the cubic metre sign, written as a unicode escape.
        assertEquals("Valore: 7410 m\u00B3", text(screen, R.id.operazioni_fragment_valoreultimalettura_textview));
        screen.findViewById(R.id.operazioni_fragment_mobile_imageview).performClick();
        // The mobile icon's dial intent is recorded by Robolectric, not run.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().startsWith("tel:"));
        Spinner causali = screen.findViewById(R.id.operazioni_fragment_causale_spinner);
        // Nothing is chosen yet, so position 0 shows the causali prompt.
        assertEquals("Selezionare una causale", ((TextView) causali.getSelectedView()).getText().toString());
        assertEquals("ACC002", ((CausaleExpress) causali.getItemAtPosition(1)).getCnCodCau());
        Spinner tipi = screen.findViewById(R.id.operazioni_fragment_tipomisuratore_spinner);
        assertEquals(3, ((TipoMisuratore) tipi.getSelectedItem()).getCodice());
        click(screen, R.id.operazioni_fragment_expandanagrafica_imageview);
        // Tapping the expand icon hides the personal data block.
        assertEquals(View.GONE, screen.findViewById(R.id.operazioni_fragment_anagrafica_linearlayout).getVisibility());
        // Pausing and resuming the last started activity must leave the portrait lock in place.
        started.get(started.size() - 1).pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
    }

    @Test
    public void photoIsShotStampedSavedAndShown() throws Exception {
        View screen = open("100101", false);
        click(screen, R.id.operazioni_fragment_scattafotobutton_textview);
        // Saving before any shot is refused with a toast.
        click(((ScattaPhotoDialog) main.getSupportFragmentManager().findFragmentByTag("TakePhoto")).getView(), R.id.scattaphoto_dialog_salvafoto_textview);
        assertEquals("Nessuna foto scattata", ShadowToast.getTextOfLatestToast());
        // The empty dialog is removed, so shoot later finds a fresh one under the same tag.
        main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().findFragmentByTag("TakePhoto")).commitNow();
        File old = File.createTempFile("100101_", ".png");
        // An old photo path is put in the session, and the new shot must delete that file.
        Helper.getSessioneAttivitaMisuratore().photoPath = old.getPath();
        String path = takePhoto(main, screen, R.id.operazioni_fragment_scattafotobutton_textview);
        assertFalse(old.exists());
        // The saved name is the customer code, then 8 digits of date and 4 of time, in the app's
        // files folder under Download.
        assertTrue(path, path.matches(".*/Download/Android/data/it\\.branotec\\.prowebmobilityexpress/Files/100101_\\d{8}_\\d{4}\\.png"));
        assertTrue(new File(path).length() > 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.operazioni_fragment_photopreviewdate_textview).getVisibility());

        // The photo and its folder are removed, and an empty file takes the folder's path.
        File folder = new File(path).getParentFile();
        new File(path).delete();
        folder.delete();
        Files.write(folder.toPath(), new byte[0]); // the PNG can't be written
        // shoot still asserts a preview, so the failure shows only when saving.
        ScattaPhotoDialog dialog = shoot(main, screen, R.id.operazioni_fragment_scattafotobutton_textview);
        waitForToast("Salvataggio foto non riuscito");
        folder.delete();
        folder.getParentFile().delete();
        Files.write(folder.getParentFile().toPath(), new byte[0]); // the folder can't be made
        // Reset so the wait below needs a new toast, not the one left from the first failure.
        ShadowToast.reset();
        click(dialog.getView(), R.id.scattaphoto_dialog_salvafoto_textview);
        waitForToast("Salvataggio foto non riuscito");
        // After a failed save the dialog stays open for another try.
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void saveRefusesEachGapWithItsToast() throws Exception {
        View screen = open("100101", false);
        // Each call fills one more gap. The order is causale, reading, photo, reading not below
        // the last one, and then the seal tool when a new seal is ticked.
        assertEquals("E' necessario selezionare una causale", save(screen, "000000", ""));
        assertEquals("E' necessario inserire un valore per la lettura", save(screen, "LET001", ""));
        assertEquals("E' necessaria una fotografia dell'operazione effettuata", save(screen, "ACC002", ""));
        // 1000 is below this customer's last reading, so it is refused.
        assertEquals("La lettura inserita non può essere inferiore all'ultima rilevata", save(screen, "LET001", "1000"));
        takePhoto(main, screen, R.id.operazioni_fragment_scattafotobutton_textview);
        ((CheckBox) screen.findViewById(R.id.operazioni_fragment_nuovopiombo_checkbox)).setChecked(true);
        assertEquals("E' necessario selezionare una piombatrice", save(screen, "LET001", "1600"));
        // No refused save reaches the web service.
        assertTrue(ExpressStub.data().getJSONArray("sessioni").length() == 0);
    }

    @Test
    public void saveSendsTheReadingUploadsThePhotoAndGoesBack() throws Exception {
        View screen = open("100101", false);
        String path = takePhoto(main, screen, R.id.operazioni_fragment_scattafotobutton_textview);
        save(screen, "LET001", "1600");
        // The screen goes back to the search only after the upload finishes.
        waitFor("upload", () -> content(main) instanceof FragmentSearchUtenza);
        assertTrue(ShadowToast.showedToast("Foto caricata con successo"));
        // The local photo is deleted once it has been uploaded.
        assertFalse(new File(path).exists());
        // The upload keeps the local file name under the FotoLetture2 folders of the stub's home.
        File uploaded = new File(FtpStub.home(), "FotoLetture2/2025/" + new File(path).getName());
        assertTrue(uploaded.length() > 0);
        JSONObject sent = ExpressStub.data().getJSONArray("sessioni").getJSONObject(0);
        assertEquals("1600", sent.getString("nuovalettura"));
        assertEquals("OP001", sent.getString("operatore"));
        // The stub records the sent reading as the customer's new last value.
        assertEquals(1600, ExpressStub.data().getJSONArray("utenze").getJSONObject(0).getInt("valoreultimalettura"));
    }

    @Test
    public void refusedSaveOrFailedUploadSaysSoAndStays() throws Exception {
        View screen = open("100101", false);
        String path = takePhoto(main, screen, R.id.operazioni_fragment_scattafotobutton_textview);
        // Removing the customer from the stub makes the save fail with notfound.
        Object utenza = ExpressStub.data().getJSONArray("utenze").remove(0);
        save(screen, "LET001", "1600");
        waitForPopIt("Errore");
        // The error popup names the operation constant and the server's reason.
        assertEquals("Errore: " + Act.SYNCHRO_OPERAZIONE_GENERICA + ": notfound", popIt());
        // After a refused save the photo is kept for a retry.
        assertTrue(new File(path).exists());
        ExpressStub.data().getJSONArray("utenze").put(utenza);
        // With the customer back but FTP stopped, the save gets through and the upload fails.
        FtpStub.stop();
        save(screen, "LET001", "1600");
        waitForToast("Caricamento foto non riuscito. Si prega di riprovare");
        assertTrue(content(main) instanceof FragmentAttivitaGenerica);
        // FTP is restarted so that later tests in the class find it running.
        startFtp();
    }

    @Test
    public void newConnectionAssignsRoundAndSequenceBeforeSaving() throws Exception {
        View screen = open("100105", true);
        takePhoto(main, screen, R.id.operazioni_fragment_scattafotobutton_textview);
        // A new connection is refused until round and sequence are assigned, even with a photo and
        // a reading.
        assertEquals("E' necessario assegnare giro e progressivo", save(screen, "LET001", "0"));
        click(screen, R.id.operazioni_fragment_assegnaprogressivo_textview);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming an empty input shows a toast and sets an error on the field.
        dialog.findViewById(R.id.dialog_edit_confirm).performClick();
        assertEquals("Inserisci la matricola del misuratore attivo pi\u00f9 vicino", ShadowToast.getTextOfLatestToast());
        assertEquals("matricola misuratore", ((EditText) dialog.findViewById(R.id.dialog_edit_input_edittext)).getError().toString());
        ((EditText) dialog.findViewById(R.id.dialog_edit_input_edittext)).setText("XX999");
        dialog.findViewById(R.id.dialog_edit_confirm).performClick();
        // A meter serial that is not found shows a Non trovato popup.
        waitForPopIt("Non trovato");
        click(screen, R.id.operazioni_fragment_assegnaprogressivo_textview);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_input_edittext)).setText("MT100102");
        dialog.findViewById(R.id.dialog_edit_confirm).performClick();
        // An existing meter's serial gives this customer round 12 and sequence 6, and the assign
        // button is then hidden.
        waitFor("giro", () -> text(screen, R.id.operazioni_fragment_numerogiro_textview).equals("Giro: 12"));
        assertEquals("Prog.: 6", text(screen, R.id.operazioni_fragment_progressivo_textview));
        assertEquals(View.GONE, screen.findViewById(R.id.operazioni_fragment_assegnaprogressivo_textview).getVisibility());
        save(screen, "LET001", "0");
        waitFor("upload", () -> content(main) instanceof FragmentSearchUtenza);
        // The session sent to the stub carries the assigned sequence.
        assertEquals("6", ExpressStub.data().getJSONArray("sessioni").getJSONObject(0).getString("progressivo"));
    }

    @Test
    public void locateListsTheRoundWithTheJobsRowGreen() {
        open("100102", false);
        // The locate menu item opens the dialog tagged locaDialog, which loads the round in the
        // background.
        shadowOf(main).clickMenuItem(R.id.localizzautenza);
        waitFor("idle", () -> true);
        LocalizzaUtenzaDialog dialog = (LocalizzaUtenzaDialog) main.getSupportFragmentManager().findFragmentByTag("locaDialog");
        ListView list = dialog.getView().findViewById(R.id.localizza_utenza_dialog_listview);
        waitFor("round", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The round of this customer lists 4 customers in the stub data.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 is drawn with the green background and shows no phone icon, while row 0 keeps the
        // plain background.
        assertEquals(R.drawable.back_giro_information_green,
                shadowOf(row.findViewById(R.id.locaute_item_main_relativeLayout).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, row.findViewById(R.id.locaute_item_phone_imageview).getVisibility());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(R.drawable.back_giro_information, shadowOf(first.findViewById(R.id.locaute_item_main_relativeLayout).getBackground()).getCreatedFromResId());
        // Expanding row 0 shows its details, and its phone icon starts a dial intent.
        first.findViewById(R.id.locaute_item_expand_imageview).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.locaute_item_expand_linearLayout).getVisibility());
        first.findViewById(R.id.locaute_item_phone_imageview).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
    }
}
