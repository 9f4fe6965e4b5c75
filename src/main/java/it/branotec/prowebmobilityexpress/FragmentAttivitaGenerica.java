/*
 * A screen that loads one customer connection's meter data from the server, lets the operator
 * record a reading, a reason code (causale), an optional new seal (piombo) and a photo, then saves
 * everything and uploads the photo. onActivityCreated binds the views and calls initialize, which
 * sends a getUtenza request. onConnectionEvent receives the reply through EventBus, builds the
 * session object, fills the views and starts three chained AsyncTasks (causali, then meter types,
 * then seals), each reloading an inner-db table and its spinner. The save menu item checks the
 * input with everythingReady and sends the session. A successful reply starts SynchronizePhoto,
 * whose FTP upload ends in finishOperazione. The session field is shared by the event handlers,
 * the spinner and checkbox listeners and the save code.
 */
package it.branotec.prowebmobilityexpress;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAttivitaGenerica extends Fragment {

    /**
     * Host activity, set in onActivityCreated; used as the context for dialogs, toasts,
     * connections and the inner db.
     */
    private AppCompatActivity ac;
    private Pref pref;
    private InnerDb innerDb;

    private LocalizzaUtenzaDialog localizzaDialog;
    private ScattaPhotoDialog scattaDialog;

    /**
     * Fragment arguments; the code reads the keys scope, utposiz and iuteid, and a scope of
     * "nuovoAllaccio" switches several branches below.
     */
    private Bundle bndl;

    private ScrollView mainScroll;

    private TextView utPosizView, iuteIdView, numeroGiroView, progressivoView, assegnaGiroProgressivo, ragSocialeView, addressView, categoriaView, numeroComponenti, phoneText, cellText, misuratoreView, sfereView, calibroView, accessibilitaView, noteView, ubicazioneView, datetimeLetturaView, valoreLetturaView, scattaPhotoView, photopreviewdate;
    private RelativeLayout phoneRelative, cellRelative;
    private ImageView phoneCallImage, cellCallImage, expandAnagrafica, expandPhoto, photopreview;
    private Spinner tipoSpinner, accessibilitaSpinner, causaliSpinner, piombiSpinner;
    private EditText newValoreLetturaEdit;
    private CheckBox utenteAssente, nuovoPiombo;

    private CausaliExpressAdapter causaliAdapter;
    private ArrayList<CausaleExpress> listaCausali;

    private TipiMisuratoreAdapter tipiAdapter;
    private ArrayList<TipoMisuratore> listaTipiMisuratore;

    /**
     * Raw arrays kept from the GET_UTENZA reply so the chained refresh tasks can use them later,
     * after the causali task has finished.
     */
    private JSONArray tipiArray, piombiArray;

    private LinearLayout anagraficaLinear;

    /**
     * Null until a successful GET_UTENZA reply builds it; the listeners, the save code and the
     * photo handler all read and write this one object.
     */
    private SessioneAttivitaMisuratore session;

    private TextView save;

    /**
     * Kept as a field so the ASSEGNA_GIRO_E_PROGRESSIVO reply handler can close the dialog that
     * sent the request.
     */
    private Dialog giroProg;

    private PiombiAdapter piombiAdapter;
    private ArrayList<Piombo> listaPiombi;

    /**
     * Reads the arguments before onActivityCreated runs, because initialize needs them for the
     * first request. It also locks the screen to portrait and keeps the options menu off until
     * onActivityCreated turns it on.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        bndl = getArguments();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setHasOptionsMenu(false);

        return inflater.inflate(R.layout.fragment_attivitagenerica, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ac = (AppCompatActivity) getActivity();
        pref = new Pref(ac);
        innerDb = new InnerDb(ac);

        setHasOptionsMenu(true);

        // Clears the shared session; it is set again only once a successful GET_UTENZA reply has
        // been applied to the views.
        Helper.setSessioneAttivitaMisuratore(null);

        mainScroll = getView().findViewById(R.id.operazioni_fragment_mainscroll_scrollview);

        utPosizView = getView().findViewById(R.id.operazioni_fragment_utposiz_textview);
        iuteIdView = getView().findViewById(R.id.operazioni_fragment_iuteid_textview);
        numeroGiroView = getView().findViewById(R.id.operazioni_fragment_numerogiro_textview);
        progressivoView = getView().findViewById(R.id.operazioni_fragment_progressivo_textview);

        assegnaGiroProgressivo = getView().findViewById(R.id.operazioni_fragment_assegnaprogressivo_textview);
        // Opens a dialog that cannot be cancelled by tapping outside it, asking for the serial
        // number of the nearest active meter. The dialog stays open after OK; the reply handler
        // closes it.
        assegnaGiroProgressivo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                giroProg = new Dialog(ac);
                giroProg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                giroProg.setContentView(R.layout.editdialog);
                giroProg.setCancelable(false);

                final EditText input = giroProg.findViewById(R.id.dialog_edit_input_edittext);

                TextView ok = giroProg.findViewById(R.id.dialog_edit_confirm);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty serial gets a toast and a field error and sends nothing; any
                        // other text is sent as the matricola parameter.
                        if (input.getText().toString().equals(""))
                        {
                            Toast.makeText(ac, "Inserisci la matricola del misuratore attivo pi\u00f9 vicino", Toast.LENGTH_SHORT).show();
                            input.setError("matricola misuratore");
                        }
                        else {
                            assegnaGiroeProgressivo(input.getText().toString());
                        }
                    }
                });

                TextView cancel = giroProg.findViewById(R.id.dialog_edit_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        giroProg.dismiss();
                    }
                });

                giroProg.show();
            }
        });

        utenteAssente = getView().findViewById(R.id.operazioni_fragment_utenteassente_checkbox);
        // Stores the box state in the session; on save it is sent as utenteassente "1" or "0".
        utenteAssente.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                session.utenteAssente = b;
                Log.d("AttivitaGenerica", "Utente assente: " + b);
            }
        });

        ragSocialeView = getView().findViewById(R.id.operazioni_fragment_ututent_textview);
        addressView = getView().findViewById(R.id.operazioni_fragment_address_textview);
        categoriaView = getView().findViewById(R.id.operazioni_fragment_categoria_textview);
        numeroComponenti = getView().findViewById(R.id.operazioni_fragment_numcomponenti_textview);

        phoneRelative = getView().findViewById(R.id.operazioni_fragment_phone_relativelayout);
        phoneText = getView().findViewById(R.id.operazioni_fragment_phone_textview);
        phoneCallImage = getView().findViewById(R.id.operazioni_fragment_phone_imageview);
        cellRelative = getView().findViewById(R.id.operazioni_fragment_mobile_relativelayout);
        cellText = getView().findViewById(R.id.operazioni_fragment_mobile_textview);
        cellCallImage = getView().findViewById(R.id.operazioni_fragment_mobile_imageview);

        anagraficaLinear = getView().findViewById(R.id.operazioni_fragment_anagrafica_linearlayout);
        expandAnagrafica = getView().findViewById(R.id.operazioni_fragment_expandanagrafica_imageview);
        expandAnagrafica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the customer details block; the chevron points up while the block is
                // shown and down while it is hidden.
                anagraficaLinear.setVisibility(anagraficaLinear.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                expandAnagrafica.setImageDrawable(ac.getResources().getDrawable(anagraficaLinear.getVisibility() == View.VISIBLE ? R.drawable.chevron_top_grey_6x : R.drawable.chevron_bottom_grey_6x));
            }
        });

        misuratoreView = getView().findViewById(R.id.operazioni_fragment_matricolamisuratore_textview);
        sfereView = getView().findViewById(R.id.operazioni_fragment_sfere_textview);
        calibroView = getView().findViewById(R.id.operazioni_fragment_calibro_textview);
        tipoSpinner = getView().findViewById(R.id.operazioni_fragment_tipomisuratore_spinner);
        accessibilitaView = getView().findViewById(R.id.operazioni_fragment_accessibilita_textview);
        accessibilitaSpinner = getView().findViewById(R.id.operazioni_fragment_accessibilita_spinner);

        noteView = getView().findViewById(R.id.operazioni_fragment_notebody_textview);
        ubicazioneView = getView().findViewById(R.id.operazioni_fragment_ubicazionebody_textview);
        datetimeLetturaView = getView().findViewById(R.id.operazioni_fragment_datetimeultimalettura_textview);
        valoreLetturaView = getView().findViewById(R.id.operazioni_fragment_valoreultimalettura_textview);

        causaliSpinner = getView().findViewById(R.id.operazioni_fragment_causale_spinner);
        piombiSpinner = getView().findViewById(R.id.operazioni_fragment_nuovopiombo_spinner);
        nuovoPiombo = getView().findViewById(R.id.operazioni_fragment_nuovopiombo_checkbox);
        // The seal spinner is visible only while this box is checked. Save adds the seal keys only
        // when the box is checked and a position above 0 is selected.
        nuovoPiombo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                piombiSpinner.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });

        newValoreLetturaEdit = getView().findViewById(R.id.operazioni_fragment_nuovalettura_edittext);

        scattaPhotoView = getView().findViewById(R.id.operazioni_fragment_scattafotobutton_textview);
        photopreviewdate = getView().findViewById(R.id.operazioni_fragment_photopreviewdate_textview);
        photopreview = getView().findViewById(R.id.operazioni_fragment_photo_imageview);
        expandPhoto = getView().findViewById(R.id.operazioni_fragment_expandphoto_imageview);
        expandPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows or hides the photo preview, scrolls toward the bottom and then sets the
                // chevron to match the new state.
                toggleViewVisibility(photopreview);
                expandPhoto.setImageDrawable(ac.getResources().getDrawable(photopreview.getVisibility() == View.VISIBLE ? R.drawable.chevron_top_grey_6x : R.drawable.chevron_bottom_grey_6x));
            }
        });

        // The dialog gets an empty Bundle; the photo it produces comes back as an InternalEvent
        // with action PHOTO_TAKEN, handled in onInternalEvent.
        scattaPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scattaDialog = new ScattaPhotoDialog();
                Bundle tmpBndl = new Bundle();
                scattaDialog.setArguments(tmpBndl);
                scattaDialog.show(ac.getSupportFragmentManager(), "TakePhoto");
            }
        });

        // Runs after every view is bound, because the GET_UTENZA reply handler writes to all of
        // them.
        initialize();
    }

    /**
     * Resets the seal controls and asks the server for the connection's data, keyed by scope,
     * utposiz and iuteid; the reply is handled in onConnectionEvent under Act.GET_UTENZA.
     */
    private void initialize()
    {
        nuovoPiombo.setChecked(false);
        piombiSpinner.setVisibility(View.GONE);

        HashMap<String, String> hm = new HashMap<>();
        hm.put("action", "getUtenza");
        hm.put("scope", bndl.getString("scope"));
        hm.put("utposiz", bndl.getString("utposiz"));
        hm.put("iuteid", bndl.getString("iuteid"));
        Connection db = new Connection(hm, "ExpressControl.php", ac, Act.GET_UTENZA, true);
        db.setProgressDescription(R.string.pd_getutenza);
        db.go();
    }

    /**
     * Asks the server to assign route (giro) and sequence number (progressivo) from the serial
     * number the operator typed. The reply is handled under Act.ASSEGNA_GIRO_E_PROGRESSIVO.
     */
    private void assegnaGiroeProgressivo(String matricola)
    {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("action", "assegnaGiroProgressivo");
        hm.put("utposiz", bndl.getString("utposiz"));
        hm.put("iuteid", bndl.getString("iuteid"));
        hm.put("matricola", matricola);
        Connection db = new Connection(hm, "ExpressControl.php", ac, Act.ASSEGNA_GIRO_E_PROGRESSIVO, true);
        db.setProgressDescription(R.string.pd_assegnagiroprog);
        db.go();
    }

    /**
     * The new state is taken from photopreview's visibility, so with photopreview as the argument
     * this works as a toggle.
     */
    private void toggleViewVisibility(View view)
    {
        view.setVisibility(photopreview.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        // Delayed by 300 ms so the scroll happens after the layout has absorbed the visibility
        // change. smoothScrollTo clamps the target y (the scroll view's own height) to the
        // scrollable range.
        mainScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainScroll.smoothScrollTo(0, mainScroll.getHeight());
            }
        }, 300);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Portrait is locked while the fragment is resumed and released to sensor orientation in
        // onPause.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Handles server replies by action; every JSON access is inside the try, so any missing key or
     * wrong type ends in the error popup below.
     */
    @Subscribe
    public void onConnectionEvent(ConnectionEvent connectionEvent)
    {
        try {
            if (connectionEvent.action.equals(Act.GET_UTENZA)) {
                String result = connectionEvent.response.getString("result");
                if (result.equals("success")) {
                    // A literal "null" text in the two notes fields becomes an empty string. For
                    // the nuovoAllaccio scope, both last-reading fields are set to "nodata"
                    // without being read, so those keys need not be in the reply.
                    session = new SessioneAttivitaMisuratore(
                            connectionEvent.response.getString("utposiz"),
                            connectionEvent.response.getString("iuteid"),
                            connectionEvent.response.getString("numerogiro"),
                            connectionEvent.response.getString("progressivo"),
                            connectionEvent.response.getString("ragionesociale"),
                            connectionEvent.response.getString("indirizzo"),
                            connectionEvent.response.getString("categoria"),
                            connectionEvent.response.getString("numerocomponenti"),
                            connectionEvent.response.getString("telefonofisso"),
                            connectionEvent.response.getString("cellulare"),
                            connectionEvent.response.getString("matricolamisuratore"),
                            connectionEvent.response.getInt("sfere"),
                            connectionEvent.response.getInt("calibro"),
                            connectionEvent.response.getInt("tipo"),
                            connectionEvent.response.getInt("accessibilita"),
                            connectionEvent.response.getString("noteletturista").equals("null") ? "" : connectionEvent.response.getString("noteletturista"),
                            connectionEvent.response.getString("noteubicazione").equals("null") ? "" : connectionEvent.response.getString("noteubicazione"),
                            bndl.getString("scope").equals("nuovoAllaccio") ? "nodata" : connectionEvent.response.getString("datetimeultimalettura"),
                            bndl.getString("scope").equals("nuovoAllaccio") ? "nodata" : connectionEvent.response.getString("valoreultimalettura"),
                            0);

                    // Starts unchecked in the session, whatever state the checkbox widget is in.
                    session.utenteAssente = false;

                    // Html.fromHtml lets the label stay in the default colour while the value is
                    // drawn in the font colour.
                    utPosizView.setText(Html.fromHtml("Utente: <font color='#336699'>" + session.utposiz + "</font>"));
                    iuteIdView.setText(Html.fromHtml("Cod. App: <font color='#336699'>" + session.iuteid + "</font>"));
                    numeroGiroView.setText(Html.fromHtml("Giro: <font color='#336699'>" + session.giro + "</font>"));
                    progressivoView.setText(Html.fromHtml("Prog.: <font color='#336699'>" + session.progressivo + "</font>"));
                    ragSocialeView.setText(Html.fromHtml("Rag. Sociale: <font color='#336699'>" + session.ututent + "</font>"));
                    addressView.setText(Html.fromHtml("Indirizzo: <font color='#336699'>" + session.indirizzo + "</font>"));
                    categoriaView.setText(Html.fromHtml("Categoria: <font color='#336699'>" + session.categoria + "</font>"));
                    numeroComponenti.setText(Html.fromHtml("Numero Componenti: <font color='#336699'>" + session.numeroComponenti + "</font>"));
                    // A phone value counts as missing when it is null, empty or the text "null";
                    // matches("") is a whole-string regex match, so it is true only for the empty
                    // string.
                    phoneText.setText(Html.fromHtml("Telefono fisso: <font color='#336699'>" + ((session.telefono == null || session.telefono.matches("") || session.telefono.matches("null")) ? "Non pervenuto" : session.telefono) + "</font>"));
                    cellText.setText(Html.fromHtml("Cellulare: <font color='#336699'>" + ((session.cellulare == null || session.cellulare.matches("") || session.cellulare.matches("null")) ? "Non pervenuto" : session.cellulare) + "</font>"));

                    // The call icons use the same missing-value test, so an icon is shown only
                    // next to a number that can be dialled.
                    phoneCallImage.setVisibility((session.telefono == null || session.telefono.matches("") || session.telefono.matches("null")) ? View.GONE : View.VISIBLE);
                    cellCallImage.setVisibility((session.cellulare == null || session.cellulare.matches("") || session.cellulare.matches("null")) ? View.GONE : View.VISIBLE);
                    phoneCallImage.setOnClickListener(new PhoneClickListener(session.telefono, ac));
                    cellCallImage.setOnClickListener(new PhoneClickListener(session.cellulare, ac));

                    misuratoreView.setText(Html.fromHtml("Matricola Misuratore: <font color='#336699'>" + session.matricolaMisuratore + "</font>"));
                    sfereView.setText(Html.fromHtml("Sfere: <font color='#336699'>" + session.sfere + "</font>"));
                    calibroView.setText(Html.fromHtml("Calibro: <font color='#336699'>" + session.calibro + "</font>"));
                    // Server codes are 1-based and spinner positions 0-based; for example
                    // accessibilita 3 selects position 2. changesMade adds 1 back for the
                    // comparison.
                    accessibilitaSpinner.setSelection(session.accessibilita - 1);
                    Log.d("TEST ACCESSIBILITA", "" + session.accessibilita);

                    noteView.setText(session.noteLetturista);
                    ubicazioneView.setText(session.noteUbicazione);

                    // For a new connection, the last-reading views are not written and keep their
                    // layout text.
                    if (!bndl.getString("scope").equals("nuovoAllaccio"))
                    {
                        datetimeLetturaView.setText("Data: " + session.dateTimeUltimaLettura);
                        valoreLetturaView.setText("Valore: " + session.getValoreUltimaLetturaOrZero() + " m\u00B3");
                    }

                    // The assign button appears when giro or progressivo is the text "null" or
                    // empty.
                    if (session.giro.equals(null) || session.giro.equals("null") || session.giro.equals("") || session.progressivo.equals(null) || session.progressivo.equals("null") || session.progressivo.equals(""))
                        assegnaGiroProgressivo.setVisibility(View.VISIBLE);
                    else
                        assegnaGiroProgressivo.setVisibility(View.GONE);

                    // The session is handed to Helper only after every view has been filled from
                    // it.
                    Helper.setSessioneAttivitaMisuratore(session);
                }

                // These reads sit outside the success branch, so they run for any GET_UTENZA
                // reply; a missing key raises JSONException and the popup below.
                tipiArray = connectionEvent.response.getJSONArray("tipimisuratore");
                piombiArray = connectionEvent.response.getJSONArray("piombi");

                JSONArray tmpCausali = connectionEvent.response.getJSONArray("causali");
                // Starts the refresh chain. Each task's onPostExecute starts the next one
                // (causali, then meter types, then seals), so the three inner-db refreshes never
                // overlap.
                RefreshCausaliExpress refreshCausali = new RefreshCausaliExpress();
                refreshCausali.execute(tmpCausali);
            }

            else if (connectionEvent.action.equals(Act.SYNCHRO_OPERAZIONE_GENERICA))
            {
                // The photo is uploaded only after the server has accepted the data, and the
                // screen is closed only after the upload succeeds.
                if (connectionEvent.response.getString("result").equals("success"))
                {
                    SynchronizePhoto synchro = new SynchronizePhoto();
                    synchro.execute(session.photoPath);
                }
                else
                {
                    // Shows the action name and the server's result text as the error message.
                    PopIt pop = new PopIt(ac, "Errore", connectionEvent.action + ": " + connectionEvent.response.getString("result"));
                    pop.show();
                }
            }

            else if (connectionEvent.action.equals(Act.ASSEGNA_GIRO_E_PROGRESSIVO))
            {
                String result = connectionEvent.response.getString("result");

                // The input dialog is closed and dropped for either result; after a failure the
                // operator opens a fresh one from the assign button.
                if (giroProg != null)
                {
                    if (giroProg.isShowing())
                        giroProg.dismiss();
                    giroProg = null;
                }

                // On success the server's giro and progressivo replace the session values, which
                // are also sent on save. On failure the button stays visible.
                if (result.equals("success"))
                {
                    session.progressivo = connectionEvent.response.getString("progressivo");
                    session.giro = connectionEvent.response.getString("giro");
                    numeroGiroView.setText(Html.fromHtml("Giro: <font color='#336699'>" + session.giro + "</font>"));
                    progressivoView.setText(Html.fromHtml("Prog.: <font color='#336699'>" + session.progressivo + "</font>"));
                    assegnaGiroProgressivo.setVisibility(View.GONE);
                }
                else
                {
                    PopIt pop = new PopIt(ac, "Non trovato", "La matricola inserita non esiste");
                    pop.show();
                    assegnaGiroProgressivo.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            // Any JSONException from any branch is logged and shown with the action that caused
            // it.
            e.printStackTrace();
            PopIt pop = new PopIt(ac, "Errore", connectionEvent.action + ": " + e.getMessage());
            pop.show();
        }
    }

    /**
     * Records the photo from the capture dialog. Status 1 and the path are checked later:
     * everythingReady requires the path, SynchronizePhoto uploads it and finishOperazione deletes
     * it. The photo time is sent as the reading's date and time.
     */
    @Subscribe
    public void onInternalEvent(InternalEvent internalEvent)
    {
        if (internalEvent.action.equals(Act.PHOTO_TAKEN))
        {
            session.status = 1;
            session.photoPath = internalEvent.params.get("photopath");
            session.dateTimePhoto = internalEvent.params.get("datetimephoto");
            photopreview.setImageBitmap(Helper.getBitmapFromPath(session.photoPath));
            photopreviewdate.setText(session.dateTimePhoto);
            photopreviewdate.setVisibility(View.VISIBLE);

            // Logs the values read through Helper next to those held in the field.
            Log.d("Photopath helper", Helper.getSessioneAttivitaMisuratore().photoPath);
            Log.d("Photopath session", session.photoPath);
            Log.d("PhotoDatetime helper", Helper.getSessioneAttivitaMisuratore().dateTimePhoto);
            Log.d("PhotoDatetime session", session.dateTimePhoto);
        }
    }

    /**
     * Shows any ErrorEvent as a popup, with its action and message.
     */
    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent)
    {
        PopIt pop = new PopIt(ac, "Errore", errorEvent.action + ": " + errorEvent.message);
        pop.show();
    }

    /**
     * Subscribing from onStart to onStop means the handlers run only while the fragment is
     * started; replies posted outside that window are not delivered here.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clears the menu first, so only this fragment's items are shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.attivitagenerica, menu);
    }

    /**
     * Handles the two menu items this fragment adds and returns false for any other item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.localizzautenza:
                // The locate dialog gets the same utposiz and iuteid that identified this
                // connection in initialize.
                localizzaDialog = new LocalizzaUtenzaDialog();
                Bundle tmpBndl = new Bundle();
                tmpBndl.putString("utposiz", bndl.getString("utposiz"));
                tmpBndl.putString("iuteid", bndl.getString("iuteid"));
                localizzaDialog.setArguments(tmpBndl);
                localizzaDialog.show(getActivity().getSupportFragmentManager(), "locaDialog");
                return true;

            case R.id.salva:
                Log.d("Save menu item", "Pressed");
                // The item counts as handled (true) even when validation fails; everythingReady
                // has already shown the reason.
                if (everythingReady())
                {
                    Log.d("Save operazione", "Tutto ok, lancio sincronizzazione database");
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("action", "synchronizeSessioneMisuratore");
                    hm.put("scope", bndl.getString("scope"));
                    hm.put("utposiz", session.utposiz);
                    hm.put("iuteid", session.iuteid);
                    // The operator code comes from the active operator stored in the inner db.
                    hm.put("operatore", innerDb.getActiveOperatore().getCodice());
                    hm.put("matricolamisuratore", session.matricolaMisuratore);
                    hm.put("giro", session.giro);
                    hm.put("progressivo", session.progressivo);
                    hm.put("sfere", "" + session.sfere);
                    hm.put("calibro", "" + session.calibro);
                    hm.put("tipo", "" + session.tipo);
                    hm.put("accessibilita", "" + session.accessibilita);
                    hm.put("nuovalettura", newValoreLetturaEdit.getText().toString());
                    // The reading's timestamp is the photo's timestamp; string concatenation turns
                    // a null value into "null".
                    hm.put("datetimelettura", "" + session.dateTimePhoto);
                    // everythingReady requires a causale position of 1 or more, and the spinner
                    // listener stores that item in session.causale, so the causale fields come
                    // from the chosen reason code.
                    hm.put("codicecausale", session.causale.getCnCodCau());
                    hm.put("scartalettura", session.causale.getCnScartaLe());
                    hm.put("evento01", "" + session.causale.getCnEvento01());
                    hm.put("evento02", "" + session.causale.getCnEvento02());
                    hm.put("evento03", "" + session.causale.getCnEvento03());
                    hm.put("evento04", "" + session.causale.getCnEvento04());
                    hm.put("evento05", "" + session.causale.getCnEvento05());
                    hm.put("evento06", "" + session.causale.getCnEvento06());
                    hm.put("evento07", "" + session.causale.getCnEvento07());
                    hm.put("evento08", "" + session.causale.getCnEvento08());
                    hm.put("evento09", "" + session.causale.getCnEvento09());
                    hm.put("cnaggutstato", session.causale.getCnAggUtStato());
                    hm.put("utenteassente", session.utenteAssente ? "1" : "0");
                    hm.put("scrivicausalemisuratore", "" + session.causale.getCnScriviCm());
                    hm.put("mobexpresstent", "" + session.causale.getCnMobExpressTent());
                    // The seal keys are left out entirely, not sent as "0", when no new seal is
                    // chosen.
                    if (nuovoPiombo.isChecked() && piombiSpinner.getSelectedItemPosition() > 0)
                    {
                        hm.put("nuovopiombo", "1");
                        hm.put("codicepiombo", ""+session.piombo.codice);
                    }
                    // The reply is handled in onConnectionEvent under
                    // Act.SYNCHRO_OPERAZIONE_GENERICA, which starts the photo upload.
                    Connection db = new Connection(hm, "ExpressControl.php", ac, Act.SYNCHRO_OPERAZIONE_GENERICA, true);
                    db.setProgressDescription(R.string.pd_saveoperazione);
                    db.go();
                }
                return true;
        }
        return false;
    }

    /**
     * The nested checks stop at the first failure, in this order: causale, reading, photo, seal.
     * The scope check below runs on its own, so a second toast can follow the first.
     */
    private boolean everythingReady()
    {
        boolean ready = true;

        if (causaliSpinner.getSelectedItemPosition() < 1)
        {
            Toast.makeText(ac, "E' necessario selezionare una causale", Toast.LENGTH_LONG).show();
            ready = false;
        }
        else
        {
            // The reading may be left empty only when the selected causale's scartalettura flag is
            // "S".
            if (newValoreLetturaEdit.getText().toString().matches("") && !(causaliAdapter.getItem(causaliSpinner.getSelectedItemPosition()).getCnScartaLe().matches("S")))
            {
                Toast.makeText(ac, "E' necessario inserire un valore per la lettura", Toast.LENGTH_LONG).show();
                newValoreLetturaEdit.setError("Inserire la lettura");
                ready = false;
            }

            else
            {
                if (session.photoPath == null || session.photoPath.matches(""))
                {
                    Toast.makeText(ac, "E' necessaria una fotografia dell'operazione effettuata", Toast.LENGTH_LONG).show();
                    ready = false;
                }
                else
                {
                    if (nuovoPiombo.isChecked() && piombiSpinner.getSelectedItemPosition() < 1)
                    {
                        Toast.makeText(ac, "E' necessario selezionare una piombatrice", Toast.LENGTH_LONG).show();
                        ready = false;
                    }
                }
            }
        }

        // A new connection cannot be saved until giro and progressivo have been assigned.
        if (bndl.getString("scope").equals("nuovoAllaccio")) {
            if (session.giro.equals(null) || session.giro.equals("null") || session.giro.equals("") || session.progressivo.equals(null) || session.progressivo.equals("null") || session.progressivo.equals("")) {
                Toast.makeText(ac, "E' necessario assegnare giro e progressivo", Toast.LENGTH_LONG).show();
                ready = false;
            }
        }
        else
            if (!newValoreLetturaEdit.getText().toString().equals("") && Integer.parseInt(newValoreLetturaEdit.getText().toString()) < Integer.parseInt(session.getValoreUltimaLetturaOrZero()))
            {
                // For other scopes, a typed reading must not be lower than the last one, with zero
                // used when there is none. For example, a last reading of 1520 rejects 1500 and
                // accepts 1520.
                Toast.makeText(ac, "La lettura inserita non può essere inferiore all'ultima rilevata", Toast.LENGTH_LONG).show();
                newValoreLetturaEdit.setError("Lettura non coerente");
                ready = false;
            }

        return ready;
    }

    /**
     * Returns true if any single test finds a difference: meter type or accessibility changed
     * (positions compared 1-based), a reading typed, a causale chosen whose code differs from the
     * session's, a photo path present, or status 1.
     */
    private boolean changesMade()
    {
        boolean made = false;

        if ((tipoSpinner.getSelectedItemPosition() + 1) != session.tipo)
            made = true;

        if ((accessibilitaSpinner.getSelectedItemPosition() + 1) != session.accessibilita)
            made = true;

        if (!(newValoreLetturaEdit.getText().toString().equals("")))
            made = true;

        if (causaliSpinner.getSelectedItemPosition() > 0 && causaliAdapter.getItem(causaliSpinner.getSelectedItemPosition()).getCnCodCau() != session.causale.getCnCodCau())
            made = true;

        if (session.photoPath != null)
            made = true;

        if (session.status == 1)
            made = true;

        return made;
    }

    // Returns the spinner position of the given meter type code, or the item count if not found
    private int parseTipoMisuratore(int tipo)
    {
        // Linear scan of the adapter. With codes [1, 2, 4], tipo 4 returns 2 and tipo 3 runs
        // through to 3, the count.
        int c = tipiAdapter.getCount();
        int i=0;

        while (i<c)
        {
            if (tipiAdapter.getItem(i).getCodice() == tipo)
                break;
            i++;
        }

        return i;
    }

    /**
     * Runs after a successful upload. It deletes the local photo file, then pops the back stack at
     * once, removing this screen.
     */
    private void finishOperazione()
    {
        Helper.deletePhoto(session.photoPath);
        Toast.makeText(ac, "Operazione terminata con successo", Toast.LENGTH_LONG).show();
        FragmentManager fragmentManager = ac.getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();
    }

    /**
     * Uploads the session photo over FTP in the background, with a blocking progress dialog;
     * success leads to finishOperazione and failure to a retry toast.
     */
    private class SynchronizePhoto extends AsyncTask<String, Integer, Boolean>
    {
        private ProgressDialog progressDialog;
        private boolean logged;
        private FTPClient fClient;
        private boolean result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ac);
            progressDialog.setMessage("Caricamento foto in corso...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Reset before each run so every path that does not reach storeFile returns false.
            result = false;
        }

        @Override
        protected Boolean doInBackground(String... photoPaths) {

            // A new client for each run; connectFtp sets logged to whether login succeeded.
            fClient = new FTPClient();
            connectFtp();

            String photoPath = photoPaths[0];
            FileInputStream in = null;
            File f = new File(photoPath);

            // doInBackground runs off the main thread, so the toast is posted to the UI thread.
            if (!logged)
                ac.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ac, "Connessione al server interrotta. Si prega di riprovare", Toast.LENGTH_SHORT).show();
                    }
                });
            else
            {
                try {
                    in = new FileInputStream(f);
                } catch (FileNotFoundException e) {
                    disconnectFtp();
                    e.printStackTrace();
                }

                // storeFile returns true only when the server confirms the transfer, and that
                // value becomes the task result.
                try {
                    fClient.changeWorkingDirectory("./FotoLetture2/2025/");
                    result = fClient.storeFile(f.getName(), in);
                    in.close();
                } catch (IOException e) {
                    disconnectFtp();
                    e.printStackTrace();
                }
            }
            // Called again even when a catch block already disconnected; each step in
            // disconnectFtp is guarded and its IOException is only logged.
            disconnectFtp();
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Dismisses the progress dialog first, then finishes the operation or asks for a retry
         * according to the upload result.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null)
                if (progressDialog.isShowing()) progressDialog.dismiss();
            if (result)
            {
                Toast.makeText(ac, "Foto caricata con successo", Toast.LENGTH_SHORT).show();
                finishOperazione();
            }
            else
                Toast.makeText(ac, "Caricamento foto non riuscito. Si prega di riprovare", Toast.LENGTH_SHORT).show();
        }

        private void connectFtp()
        {
            // Starts false so a failed connect or login leaves the upload skipped.
            logged = false;
            try {
                fClient.connect("ftp.upload.example");
                logged = fClient.login("FTP_USER", "FTP_PASSWORD");
                // Passive mode has the client open the data connection, and binary type sends the
                // image bytes without line-ending translation.
                fClient.enterLocalPassiveMode();
                fClient.setFileType(FTP.BINARY_FILE_TYPE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Logs out only after a successful login and disconnects only if the socket is still
         * connected.
         */
        private void disconnectFtp()
        {
            if (logged)
                try {
                    fClient.logout();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            if (fClient.isConnected())
                try {
                    fClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Reloads the seal list into the inner db and the seal spinner; started by
     * RefreshTipiMisuratore and last in the chain.
     */
    private class RefreshListaPiombi extends AsyncTask<JSONArray, Integer, Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the background rows are added, so the
            // table refresh comes before any insert.
            innerDb.refreshListaPiombi();
        }

        @Override
        protected Void doInBackground(JSONArray... piombiarray) {
            // placeholder row at position 0, so real entries start at 1
            innerDb.addPiombo(0, "Riga dummy per avanzare il contatore ad 1");
            // Each element is inserted on its own; a malformed one is logged and skipped, and the
            // loop goes on.
            JSONArray piombi = piombiarray[0];
            int c = piombi.length();
            for (int i=0; i<c; i++)
            {
                try {
                    JSONObject tmpObj = piombi.getJSONObject(i);
                    innerDb.addPiombo(
                            tmpObj.getInt("codice"),
                            tmpObj.getString("descrizione"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Back on the UI thread, the list is read again from the inner db, so the spinner shows
         * exactly the stored rows, with the placeholder at position 0.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listaPiombi = innerDb.getListaPiombi();
            piombiAdapter = new PiombiAdapter(ac, R.layout.spinner_piombi_item, listaPiombi);
            piombiSpinner.setAdapter(piombiAdapter);
            piombiSpinner.setSelection(0);
            piombiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position 0 is the placeholder and leaves session.piombo as it was; save
                    // sends a seal only for a position above 0.
                    if (i > 0)
                        session.piombo = piombiAdapter.getItem(piombiSpinner.getSelectedItemPosition());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            Log.d("RefreshListaPiombi", "Done");
        }
    }

    /**
     * Reloads meter types into the inner db and the type spinner, then starts the seal refresh. It
     * adds no placeholder row, so positions map straight onto adapter items.
     */
    private class RefreshTipiMisuratore extends AsyncTask<JSONArray, Integer, Void>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            innerDb.refreshTipiMisuratore();
        }

        @Override
        protected Void doInBackground(JSONArray... tipiarray) {
            JSONArray tipi = tipiarray[0];
            int c = tipi.length();
            for (int i=0; i<c; i++)
            {
                try {
                    JSONObject tmpObj = tipi.getJSONObject(i);
                    innerDb.addTipoMisuratore(
                            tmpObj.getInt("codice"),
                            tmpObj.getString("descrizione"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            listaTipiMisuratore = innerDb.getListaTipiMisuratore();
            tipiAdapter = new TipiMisuratoreAdapter(ac, R.layout.spinner_tipimisuratore_item, listaTipiMisuratore);
            tipoSpinner.setAdapter(tipiAdapter);
            // Selects the position whose code equals session.tipo; if no code matches,
            // parseTipoMisuratore returns the item count.
            tipoSpinner.setSelection(parseTipoMisuratore(session.tipo));
            Log.d("RefreshTipiMisuratore", "Done");
            // Uses piombiArray stored from the GET_UTENZA reply.
            RefreshListaPiombi refreshPiombi = new RefreshListaPiombi();
            refreshPiombi.execute(piombiArray);
        }
    }

    /**
     * Reloads the reason codes into the inner db and the causali spinner, then starts the meter
     * type refresh; first in the chain.
     */
    private class RefreshCausaliExpress extends AsyncTask<JSONArray, Integer, Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            innerDb.refreshCausali();
        }

        @Override
        protected Void doInBackground(JSONArray... causaliarray) {

            // placeholder row at position 0, so real entries start at 1
            innerDb.addCausale("000000", "Riga dummy per avanzare il contatore ad 1", 0, 0, 0, 0, 0, 0, 0, 0, 0, null, "N", 0, "N");

            JSONArray causali = causaliarray[0];
            int c = causali.length();
            for (int i=0; i<c; i++)
            {
                try {
                    JSONObject tmpObj = causali.getJSONObject(i);
                    // tmpObj.get returns JSONObject.NULL for a JSON null, and NULL.equals(null) is
                    // true in org.json, so null event and tent values are stored as 0. A missing
                    // key throws and skips the row.
                    innerDb.addCausale(
                            tmpObj.getString("codicecausale"),
                            tmpObj.getString("descrizione"),
                            tmpObj.get("cnevento01").equals(null) ? 0 : tmpObj.getInt("cnevento01"),
                            tmpObj.get("cnevento02").equals(null) ? 0 : tmpObj.getInt("cnevento02"),
                            tmpObj.get("cnevento03").equals(null) ? 0 : tmpObj.getInt("cnevento03"),
                            tmpObj.get("cnevento04").equals(null) ? 0 : tmpObj.getInt("cnevento04"),
                            tmpObj.get("cnevento05").equals(null) ? 0 : tmpObj.getInt("cnevento05"),
                            tmpObj.get("cnevento06").equals(null) ? 0 : tmpObj.getInt("cnevento06"),
                            tmpObj.get("cnevento07").equals(null) ? 0 : tmpObj.getInt("cnevento07"),
                            tmpObj.get("cnevento08").equals(null) ? 0 : tmpObj.getInt("cnevento08"),
                            tmpObj.get("cnevento09").equals(null) ? 0 : tmpObj.getInt("cnevento09"),
                            tmpObj.getString("cnaggutstato"),
                            tmpObj.getString("scrivicausalemisuratore"),
                            tmpObj.get("cnmobexpresstent").equals(null) ? 0 : tmpObj.getInt("cnmobexpresstent"),
                            tmpObj.getString("scartalettura"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Read back from the inner db, so position 0 is the placeholder and everythingReady's
            // "position below 1" test means no reason has been chosen.
            listaCausali = innerDb.getListaCausali();
            causaliAdapter = new CausaliExpressAdapter(ac, R.layout.spinner_causali_item, listaCausali);
            causaliSpinner.setAdapter(causaliAdapter);
            causaliSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Choosing the placeholder clears session.causale; any other position stores
                    // the adapter item, which save then reads.
                    if (i == 0)
                        session.causale = null;
                    else
                        session.causale = causaliAdapter.getItem(causaliSpinner.getSelectedItemPosition());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Started only after the causali spinner is ready, which keeps the chain in order.
            RefreshTipiMisuratore refreshTipiMisuratore = new RefreshTipiMisuratore();
            refreshTipiMisuratore.execute(tipiArray);
            Log.d("RefreshCausaliExpress", "Done");
        }
    }
}
