/*
 * Lets the user search utilities by user code or meter serial number, lists the matches, and opens
 * the next screen for the one chosen. The "scope" argument set by the caller drives every step: it
 * picks the keyboard and hint, is sent to the server with the query, and decides which check and
 * which target fragment apply on selection. Submitting a query clears the list and starts a
 * Connection with action SEARCH_UTENZA. The reply comes back as a ConnectionEvent on EventBus and
 * is parsed into UtenzeListItem rows, but only while the fragment is registered between onStart
 * and onStop.
 */
package it.branotec.prowebmobilityexpress;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearchUtenza extends Fragment {

    private AppCompatActivity ac;
    private InnerDb innerDb;
    private SearchView searchView;
    private ListView listView;
    private UtenzeListAdapter utenzeListAdapter;
    private Pref pref;
    private TextView subHeader;
    private Bundle params;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        //Estraggo parametri passati al fragment
        params = getArguments();
        return inflater.inflate(R.layout.fragment_searchutenza, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ac = (AppCompatActivity) getActivity();
        pref = new Pref(ac);
        innerDb = new InnerDb(ac);

        searchView = getView().findViewById(R.id.ricercatutenza_fragment_searchview);
        subHeader = getView().findViewById(R.id.ricercatutenza_fragment_subheader_textview);
        listView = getView().findViewById(R.id.ricercatutenza_fragment_listview);
        utenzeListAdapter = new UtenzeListAdapter(ac, R.layout.item_utenze_list, new ArrayList<UtenzeListItem>());
        listView.setAdapter(utenzeListAdapter);
        initialize();
    }

    private void initialize(){
        // nuovoAllaccio searches by user code only, so a numeric keyboard is set; the other scopes
        // accept a user code or a meter serial, so they get text input.
        if(params.getString("scope").equals("nuovoAllaccio")){
            searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
            subHeader.setText("Inserire il codice utente");
        }else{
            searchView.setInputType(InputType.TYPE_CLASS_TEXT);
            subHeader.setText("Inserire il codice utente o la matricola del misuratore");
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.d("SearchButton", "Clicked");
                // An empty query only shows a toast, and no request is sent.
                if(searchView.getQuery().length()<1){
                    Toast.makeText(ac, "Inserire il codice utente o la matricola del misuratore", Toast.LENGTH_LONG).show();
                }else {
                    searchUtenza(searchView.getQuery().toString());
                }
                // Returning false lets the SearchView carry out its default submit action after
                // the search has started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectUtenza(i);
            }
        });
    }

    /**
     * Builds the arguments for the next screen from row i and checks that the row fits the scope
     * before navigating. For example, a row whose statoMisuratore is "#" is refused under
     * attivitaGenerica but is the only kind accepted under nuovoAllaccio, and under sostituzione a
     * row marked "nonprevista" is refused. attivitaGenerica and nuovoAllaccio both open
     * FragmentAttivitaGenerica; sostituzione opens FragmentSostituzione.
     */
    private void selectUtenza(int i){
        Bundle args = new Bundle();
        // The ids are turned into strings by joining them to "", so the next screen must read them
        // with getString.
        args.putString("utposiz", ""+utenzeListAdapter.getItem(i).getUtPosiz());

        args.putString("iuteid", ""+utenzeListAdapter.getItem(i).getIuteId());
        args.putString("scope", params.getString("scope"));
        Fragment frag = null;
        if(params.getString("scope").equals("attivitaGenerica")) {
            //Controlli di validtità
            if(utenzeListAdapter.getItem(i).getStatoMisuratore().equals("#")){
                PopIt pop = new PopIt(ac, "Attenzione",
                        "L'utenza selezionata è in attesa di nuovo allaccio.\n" +
                        "Per eseguire un nuovo allaccio, si prega di tornare al menù precedente e selezionare la voce \"Nuovo allaccio\"");
                pop.show();
                // Returning before any transaction keeps this screen and its list in place, so the
                // user can pick another row.
                return;
            }
            frag = new FragmentAttivitaGenerica();
        }else if(params.getString("scope").equals("sostituzione")){
            //Controlli di validtità
            if(utenzeListAdapter.getItem(i).getPrevistaSostituzione().equals("nonprevista")){
                PopIt pop = new PopIt(ac, "Attenzione", "Non è prevista sostituzione per l'utenza selezionata in quanto non risulta registrato un nuovo misuratore");
                pop.show();
                return;
            }
            frag = new FragmentSostituzione();
        }else if(params.getString("scope").equals("nuovoAllaccio")){
            //Controlli di validtità
            if(!utenzeListAdapter.getItem(i).getStatoMisuratore().equals("#")){
                PopIt pop = new PopIt(ac, "Attenzione", "Per l'utenza selezionata non è previsto nuovo allaccio");
                pop.show();
                return;
            }
            frag = new FragmentAttivitaGenerica();
        }
        frag.setArguments(args);
        //Aggiunge il fragment alla backstack di navigazione
        FragmentManager fragmentManager = ac.getSupportFragmentManager();
        // The destination is tagged OperazioniUtenza and pushed onto the back stack, so Back
        // returns to this search screen.
        fragmentManager.beginTransaction().replace(R.id.content_frame, frag, "OperazioniUtenza").addToBackStack("OperazioniUtenza").commit();
        fragmentManager.executePendingTransactions();
    }

    //metodo di chiamata al server per cercare l'utenza che rispetta i dati inseriti
    private void searchUtenza(String query){
        // The old results are cleared before the request, so stale rows never show while the new
        // search runs or after it fails.
        utenzeListAdapter.clear();
        utenzeListAdapter.notifyDataSetChanged();
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("action", "searchUtenza");
        hm.put("scope", params.getString("scope"));
        hm.put("query", query);
        // Connection adds language and datetime to these parameters and tags the reply with
        // Act.SEARCH_UTENZA. The final true asks for a progress dialog, and go() reads its text
        // from setProgressDescription, so that call must come before go().
        Connection db = new Connection(hm, "ExpressControl.php", ac, Act.SEARCH_UTENZA, true);
        db.setProgressDescription(R.string.pd_searchingutenza);
        db.go();
    }

    /**
     * Replaces the whole adapter content with the parsed rows and then refreshes the ListView.
     */
    private void setList(ArrayList<UtenzeListItem> h){
        utenzeListAdapter.clear();
        utenzeListAdapter.addAll(h);
        utenzeListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //Listening agli eventi di risposta del server
    @Subscribe
    public void onConnectionEvent(ConnectionEvent connectionEvent) {
        // A missing key or wrong type anywhere in the reply throws JSONException, which is only
        // printed; the list then stays empty, as searchUtenza left it, and no message is shown.
        try {
            // Every started subscriber receives every ConnectionEvent, so replies to other actions
            // are ignored here.
            if(connectionEvent.action.equals(Act.SEARCH_UTENZA)){
                // A result other than "success" produces neither a list nor a message.
                if(connectionEvent.response.getString("result").equals("success")){
                    Log.d("Search Utenza","Utenze trovate");
                    //Creo un array per contenere le UtenzeListItem
                    ArrayList<UtenzeListItem> utenzeListItems = new ArrayList<UtenzeListItem>();
                    // Two arrays are merged, matches by user position first and then matches by
                    // meter serial. Each count guards its own array, so when a count is 0 the
                    // array key is never read and may be absent.
                    if(connectionEvent.response.getInt("utenzebyposizcount") > 0){
                        JSONArray utenzeByPosizArray = connectionEvent.response.getJSONArray("utenzebyposiz");
                        int c = utenzeByPosizArray.length();
                        for(int i=0; i<c; i++){
                            JSONObject tmp = utenzeByPosizArray.getJSONObject(i);
                            // Every field is read with a strict getter, so one bad row aborts the
                            // whole parse and the rows already built are dropped.
                            utenzeListItems.add(new UtenzeListItem(tmp.getInt("utposiz"), tmp.getInt("iuteid"), tmp.getString("ututent"), tmp.getString("matricolamisuratore"), tmp.getString("statomisuratore"), tmp.getString("sostituzione"), tmp.getString("address"), tmp.getBoolean("byposiz"), tmp.getString("query")));
                        }
                    }
                    if(connectionEvent.response.getInt("utenzebymisuratorecount") > 0){
                        JSONArray utenzeByMisuratoreArray = connectionEvent.response.getJSONArray("utenzebymisuratore");
                        int c = utenzeByMisuratoreArray.length();
                        for(int i=0; i<c; i++){
                            JSONObject tmp = utenzeByMisuratoreArray.getJSONObject(i);
                            utenzeListItems.add(new UtenzeListItem(tmp.getInt("utposiz"), tmp.getInt("iuteid"), tmp.getString("ututent"), tmp.getString("matricolamisuratore"), tmp.getString("statomisuratore"), tmp.getString("sostituzione"), tmp.getString("address"), tmp.getBoolean("byposiz"), tmp.getString("query")));
                        }
                    }
                    // For example, when both counts are 0 the list stays empty and only a "no
                    // utility found" toast appears.
                    if(utenzeListItems.size() < 1){
                        Log.d("OperazioniMisuratore", "No utenze found");
                        Toast.makeText(ac, "Nessuna utenza trovata", Toast.LENGTH_SHORT).show();
                    }else {
                        setList(utenzeListItems);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Listening agli eventi in caso di errore di connessione
    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent) {
        // Every ErrorEvent is shown as "action: message", whatever the action, including failures
        // of the search started here.
        PopIt pop = new PopIt(ac, "Errore", errorEvent.action+": "+errorEvent.message);
        pop.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so a reply that arrives after onStop is not delivered and
        // the list is not filled.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
