/*
 * Drives the replacement screen for customer 100102: it shows both the old and the new meter,
 * refuses incomplete saves in a fixed order, replaces only the new-meter photo when that one is
 * retaken, and on a complete save uploads both photos and sends the session. save sets cause,
 * final reading and the new meter's initial reading, taps the save menu item and returns the
 * latest toast, which carries the refusal text. main is set by each test before save uses it.
 */
package it.branotec.prowebmobilityexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import expressstub.ExpressStub;
import expressstub.FtpStub;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SostituzioneTest extends AppTest {

    /**
     * Set at the start of each test, because save clicks the menu on it.
     */
    private ActivityMain main;

    private String save(View screen, int causale, String finale, String iniziale) {
        ((Spinner) screen.findViewById(R.id.sostituzione_fragment_causale_spinner)).setSelection(causale);
        ((EditText) screen.findViewById(R.id.sostituzione_fragment_letturaconclusiva_edittext)).setText(finale);
        ((EditText) screen.findViewById(R.id.sostituzione_fragment_letturanuovomisuratore_edittext)).setText(iniziale);
        // The always-true condition makes this wait only about letting the spinner selection
        // settle before the save is clicked.
        waitFor("selection", () -> true);
        shadowOf(main).clickMenuItem(R.id.salva);
        // The returned text is the newest toast, so a save that shows no toast returns the
        // previous one.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void replacementShowsBothMetersRefusesGapsInOrderThenSavesAndUploads() throws Exception {
        main = loggedIn();
        View screen = open(main, R.id.attivita_misuratore_sostituzione_textview, "100102", R.id.sostituzione_fragment_nuovopiombo_spinner);
        assertEquals("Matricola Misuratore: MT100102", ((TextView) screen.findViewById(R.id.sostituzione_fragment_matricolamisuratore_textview)).getText().toString());
        assertEquals("Matricola Misuratore: MN900102", ((TextView) screen.findViewById(R.id.sostituzione_fragment_matricolanuovomisuratore_textview)).getText().toString());
        // The new meter's fields start preset: accessibility at position 0, meter type with code
        // 4, and six entries in its cause spinner.
        assertEquals(0, ((Spinner) screen.findViewById(R.id.sostituzione_fragment_accessibilitanuovomisuratore_spinner)).getSelectedItemPosition());
        assertEquals(4, ((TipoMisuratore) ((Spinner) screen.findViewById(R.id.sostituzione_fragment_tipomisuratorenuovomisuratore_spinner)).getSelectedItem()).getCodice());
        assertEquals(6, ((Spinner) screen.findViewById(R.id.sostituzione_fragment_causalenuovomisuratore_spinner)).getCount());

        // Refusals come in this order: cause, final value, final value not below the last reading,
        // final photo, initial value, initial photo, and with a new seal the sealer.
        assertEquals("E' necessario selezionare una causale per la lettura finale", save(screen, 0, "", ""));
        int regolare = 2; // placeholder, Accesso negato, Lettura regolare, ...
        assertEquals("LET001", ((CausaleExpress) ((Spinner) screen.findViewById(R.id.sostituzione_fragment_causale_spinner)).getItemAtPosition(regolare)).getCnCodCau());
        assertEquals("E' necessario inserire un valore per la lettura finale", save(screen, regolare, "", ""));
        // 800 is refused and 900 accepted, so the last reading of 100102 lies above 800 and at
        // most 900.
        assertEquals("La lettura inserita non può essere inferiore all'ultima rilevata", save(screen, regolare, "800", ""));
        assertEquals("E' necessaria una fotografia per la lettura finale", save(screen, regolare, "900", ""));
        String finale = takePhoto(main, screen, R.id.sostituzione_fragment_scattafotobutton_textview);
        assertEquals("E' necessario inserire un valore per la lettura iniziale", save(screen, regolare, "900", ""));
        assertEquals("E' necessaria una fotografia per la lettura iniziale", save(screen, regolare, "900", "3"));

        // Both photo paths are pointed at temporary files first, to see which file taking the
        // new-meter photo removes.
        File other = File.createTempFile("100102_", ".png");
        Helper.getSessioneAttivitaMisuratore().photoPath = other.getPath();
        File previous = File.createTempFile("100102_", ".png");
        Helper.getSessioneAttivitaMisuratore().photoPathNuovoMisuratore = previous.getPath();
        takePhoto(main, screen, R.id.sostituzione_fragment_scattafotobuttonnuovomisuratore_textview);
        // Retaking the new-meter photo deletes the file it replaces but leaves the final-reading
        // photo path and file alone.
        assertFalse(previous.exists());
        assertTrue(other.exists());
        assertEquals(other.getPath(), Helper.getSessioneAttivitaMisuratore().photoPath);
        // The real final-reading photo is put back so the save uploads it.
        Helper.getSessioneAttivitaMisuratore().photoPath = finale;
        String iniziale = Helper.getSessioneAttivitaMisuratore().photoPathNuovoMisuratore;
        // Once the new-meter photo exists its date preview is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sostituzione_fragment_photopreviewdatenuovomisuratore_textview).getVisibility());

        ((CheckBox) screen.findViewById(R.id.sostituzione_fragment_nuovopiombo_checkbox)).setChecked(true);
        // Ticking the new seal makes the sealer choice required.
        assertEquals("E' necessario selezionare una piombatrice", save(screen, regolare, "900", "3"));
        ((Spinner) screen.findViewById(R.id.sostituzione_fragment_nuovopiombo_spinner)).setSelection(2);
        save(screen, regolare, "900", "3");
        // A successful save and upload returns to the search screen.
        waitFor("upload", () -> content(main) instanceof FragmentSearchUtenza);
        assertTrue(ShadowToast.showedToast("Foto caricate con successo"));
        // Both local photos are deleted after the upload.
        assertFalse(new File(finale).exists() || new File(iniziale).exists());
        // The uploaded new-meter photo keeps its file name inside the FTP home folder.
        assertTrue(new File(FtpStub.home(), "FotoLetture2/2023/" + new File(iniziale).getName()).exists());
        // ExpressStub appends each received synchronizeSessioneMisuratore request to sessioni, so
        // entry 0 is this save.
        JSONObject sent = ExpressStub.data().getJSONArray("sessioni").getJSONObject(0);
        assertEquals("900", sent.getString("letturafinale"));
        assertEquals("2", sent.getString("codicepiombo"));
        // For a replacement ExpressStub copies matricolanuovomisuratore into the customer's own
        // serial, so the record now has the new meter's serial.
        assertEquals("MN900102", ExpressStub.data().getJSONArray("utenze").getJSONObject(1).getString("matricolamisuratore"));
    }

    @Test
    public void replacementWithoutLastReadingCountsItAsZero() throws Exception {
        // A null last reading for the customer at index 1 (100102 in these tests) is shown and
        // checked as 0.
        ExpressStub.data().getJSONArray("utenze").getJSONObject(1).put("valoreultimalettura", JSONObject.NULL);
        main = loggedIn();
        View screen = open(main, R.id.attivita_misuratore_sostituzione_textview, "100102", R.id.sostituzione_fragment_nuovopiombo_spinner);
        assertEquals("Valore: 0 m\u00b3", ((TextView) screen.findViewById(R.id.sostituzione_fragment_valoreultimalettura_textview)).getText().toString());
        // With a last reading of 0 a final reading of 10 passes the lower-bound check, so the next
        // refusal is the missing photo.
        assertEquals("E' necessaria una fotografia per la lettura finale", save(screen, 2, "10", ""));
    }

    @Test
    public void refusedSaveSaysSoKeepsThePhotosAndStays() throws Exception {
        main = loggedIn();
        View screen = open(main, R.id.attivita_misuratore_sostituzione_textview, "100102", R.id.sostituzione_fragment_nuovopiombo_spinner);
        // Pausing and resuming the activity must keep the screen in portrait orientation.
        started.get(started.size() - 1).pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        String finale = takePhoto(main, screen, R.id.sostituzione_fragment_scattafotobutton_textview);
        takePhoto(main, screen, R.id.sostituzione_fragment_scattafotobuttonnuovomisuratore_textview);
        // Removing the customer from the service makes synchronizeSessioneMisuratore answer
        // notfound.
        ExpressStub.data().getJSONArray("utenze").remove(1);
        save(screen, 2, "900", "3");
        waitForPopIt("Errore");
        // The notfound result is shown after the header and the SYNCHRO_OPERAZIONE_GENERICA
        // action.
        assertEquals("Errore: " + Act.SYNCHRO_OPERAZIONE_GENERICA + ": notfound", popIt());
        // A refused save keeps the local photos and the replacement screen.
        assertTrue(new File(finale).exists() && content(main) instanceof FragmentSostituzione);
    }
}
