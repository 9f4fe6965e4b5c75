/*
 * Walks from the home grid into the meter activities menu and its customer search, checking that
 * each of the three menu entries opens the search with its own scope, input type and hint, that
 * queries match by user code or by meter serial, and that choosing a customer either opens that
 * scope's screen or is refused with an "Attenzione" PopIt. The base class helpers back and content
 * drive and read the fragment shown in the main activity.
 */
package it.branotec.prowebmobilityexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {

    @Test
    public void homeCellOpensTheMenuAndBackReturnsHome() {
        ActivityMain main = loggedIn();
        // Cell 0 of the home grid is the meter activities menu.
        clickItem((AdapterView<?>) content(main).getView().findViewById(R.id.home_gridview), 0);
        assertTrue(content(main) instanceof FragmentAttivitaMisuratore);
        back(main);
        assertTrue(content(main) instanceof FragmentHome);
    }

    @Test
    public void menuEntriesOpenTheSearchWithTheirScope() {
        ActivityMain main = loggedIn();
        // Parallel arrays indexed by i: menu entry, expected scope argument and search input type;
        // only the third, nuovoAllaccio, takes numbers only and has the shorter subheader.
        int[] entries = {R.id.attivita_misuratore_attivitageneriche_textview, R.id.attivita_misuratore_sostituzione_textview, R.id.attivita_misuratore_nuovoallaccio_textview};
        String[] scopes = {"attivitaGenerica", "sostituzione", "nuovoAllaccio"};
        int[] inputs = {InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_NUMBER};
        clickItem((AdapterView<?>) content(main).getView().findViewById(R.id.home_gridview), 0);
        for (int i = 0; i < 3; i++) {
            click(content(main).getView(), entries[i]);
            Fragment search = content(main);
            assertEquals(scopes[i], search.getArguments().getString("scope"));
            assertEquals(inputs[i], ((SearchView) search.getView().findViewById(R.id.ricercatutenza_fragment_searchview)).getInputType());
            assertEquals(i == 2 ? "Inserire il codice utente" : "Inserire il codice utente o la matricola del misuratore",
                    ((TextView) search.getView().findViewById(R.id.ricercatutenza_fragment_subheader_textview)).getText().toString());
            // Back from the search returns to the menu, so the next entry can be clicked there.
            back(main);
        }
    }

    @Test
    public void searchListsUserCodeAndSerialMatches() {
        // ExpressStub returns customers whose user code equals the query and, separately, those
        // whose meter serial contains it ignoring case; "MT1001" can only match serials.
        ListView list = search(loggedIn(), R.id.attivita_misuratore_attivitageneriche_textview, "MT1001");
        assertEquals(4, list.getAdapter().getCount());
        TextView serial = list.getAdapter().getView(0, null, list).findViewById(R.id.item_utenze_list_misuratore_textview);
        assertEquals("Matricola misuratore: MT100101", serial.getText().toString());
        // "100101" matches by user code and is also contained in the serial MT100101, and the list
        // count covers both kinds of match.
        list = search(loggedIn(), R.id.attivita_misuratore_attivitageneriche_textview, "100101");
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void searchWithNoMatchSaysSoAndEmptyQuerySendsNothing() {
        ActivityMain main = loggedIn();
        search(main, R.id.attivita_misuratore_attivitageneriche_textview, "ZZZ");
        assertEquals("Nessuna utenza trovata", ShadowToast.getTextOfLatestToast());
        // Dialogs are reset so any dialog found afterwards could only come from the empty query.
        ShadowDialog.reset();
        ((SearchView) content(main).getView().findViewById(R.id.ricercatutenza_fragment_searchview)).setQuery("", true);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Searches in the given scope, picks the first result and expects an "Attenzione" PopIt
     * containing the given text while the search screen stays shown.
     */
    private void refused(int entry, String query, String body) {
        ActivityMain main = loggedIn();
        clickItem(search(main, entry, query), 0);
        waitForPopIt("Attenzione");
        assertTrue(popIt(), popIt().contains(body));
        assertTrue(content(main) instanceof FragmentSearchUtenza);
    }

    @Test
    public void readingRefusesAMeterAwaitingANewConnection() {
        refused(R.id.attivita_misuratore_attivitageneriche_textview, "100105", "in attesa di nuovo allaccio");
    }

    @Test
    public void replacementRefusesACustomerWithNoNewMeter() {
        refused(R.id.attivita_misuratore_sostituzione_textview, "100101", "Non è prevista sostituzione");
    }

    @Test
    public void newConnectionRefusesAConnectedMeter() {
        refused(R.id.attivita_misuratore_nuovoallaccio_textview, "100101", "non è previsto nuovo allaccio");
    }

    @Test
    public void eachScopeOpensItsScreenAndBackAsksFirst() {
        ActivityMain main = loggedIn();
        // Customer 100105 is accepted for a new connection and opens FragmentAttivitaGenerica, the
        // same screen as generic activities.
        open(main, R.id.attivita_misuratore_nuovoallaccio_textview, "100105", R.id.operazioni_fragment_nuovopiombo_spinner);
        assertTrue(content(main) instanceof FragmentAttivitaGenerica);
        back(main);
        // Back from an activity screen asks first; cancelling keeps the screen shown.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_confirm_cancel).performClick();
        assertTrue(content(main) instanceof FragmentAttivitaGenerica);
        back(main);
        // Confirming the dialog leaves the activity and returns to the search.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_confirm).performClick();
        assertTrue(content(main) instanceof FragmentSearchUtenza);
        // Two backs go from the search to the menu and from the menu to home before the next scope
        // is opened.
        back(main);
        back(main);
        open(main, R.id.attivita_misuratore_sostituzione_textview, "100102", R.id.sostituzione_fragment_nuovopiombo_spinner);
        assertTrue(content(main) instanceof FragmentSostituzione);
        back(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_confirm).performClick();
        back(main);
        back(main);
        // The generic activity scope opens the same fragment type, so the scope argument is what
        // tells it apart.
        open(main, R.id.attivita_misuratore_attivitageneriche_textview, "100101", R.id.operazioni_fragment_nuovopiombo_spinner);
        assertEquals("attivitaGenerica", content(main).getArguments().getString("scope"));
    }
}
