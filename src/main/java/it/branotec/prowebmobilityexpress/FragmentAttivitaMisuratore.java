/*
 * Shows a menu of three meter activities and, on a tap, opens the utility search screen with a
 * "scope" argument naming the chosen activity. Views are looked up once the host activity exists,
 * then click listeners send each entry to selectAttivita with index 0, 1 or 2. The fragment is
 * registered on EventBus from onStart to onStop. It does nothing with success replies and shows a
 * popup for each ErrorEvent posted while it is started.
 */
package it.branotec.prowebmobilityexpress;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentAttivitaMisuratore extends Fragment {

    private AppCompatActivity ac;
    private InnerDb innerDb;
    private Pref pref;
    private TextView attivitaGeneriche, sostituzione, allaccio;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_attivitamisuratore, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be an AppCompatActivity, because its support
        // FragmentManager is used for navigation in selectAttivita.
        ac = (AppCompatActivity) getActivity();
        pref = new Pref(ac);
        innerDb = new InnerDb(ac);
        //Imposto le voci di menu
        attivitaGeneriche = getView().findViewById(R.id.attivita_misuratore_attivitageneriche_textview);
        sostituzione = getView().findViewById(R.id.attivita_misuratore_sostituzione_textview);
        allaccio = getView().findViewById(R.id.attivita_misuratore_nuovoallaccio_textview);
        initialize();
    }

    private void initialize(){
        attivitaGeneriche.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAttivita(0);
            }
        });
        sostituzione.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAttivita(1);
            }
        });
        allaccio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAttivita(2);
            }
        });

    }

    /**
     * Maps the menu index to a scope: 0 gives attivitaGenerica, 1 gives sostituzione, 2 gives
     * nuovoAllaccio. All three open FragmentSearchUtenza under the tag SearchUtenza, and only the
     * scope string differs; that fragment reads it to choose the input type and the checks it
     * applies on selection.
     */
    private void selectAttivita(int i){
        Fragment frag = null;
        String tag = "";
        Bundle bndl = new Bundle();
        switch(i){
            case 0:
                frag = new FragmentSearchUtenza();
                bndl.putString("scope", "attivitaGenerica");
                tag = "SearchUtenza";
                break;
            case 1:
                frag = new FragmentSearchUtenza();
                bndl.putString("scope", "sostituzione");
                tag = "SearchUtenza";
                break;
            case 2:
                frag = new FragmentSearchUtenza();
                bndl.putString("scope", "nuovoAllaccio");
                tag = "SearchUtenza";
                break;
        }
        frag.setArguments(bndl);
        //Aggiunge il fragment alla backstack di navigazione
        FragmentManager fragmentManager = ac.getSupportFragmentManager();
        // replace swaps this menu out of content_frame, and addToBackStack lets Back return to it.
        // executePendingTransactions runs the commit at once instead of on a later main-loop pass.
        fragmentManager.beginTransaction().replace(R.id.content_frame, frag, tag).addToBackStack("OperazioniUtenza").commit();
        fragmentManager.executePendingTransactions();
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

    }

    //Listening agli eventi in caso di errore di connessione
    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent) {
        // Every ErrorEvent is shown as "action: message" with no filter on the action, so failures
        // from any request posted while this fragment is started appear here.
        PopIt pop = new PopIt(ac, "Errore", errorEvent.action+": "+errorEvent.message);
        pop.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events are delivered only while
        // the fragment is started; anything posted after onStop does not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
