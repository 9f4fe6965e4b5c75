/*
 * Runs a meter-replacement form: it loads one customer record from the server and shows two
 * sections, one for the old meter's final reading and one for the new meter's initial reading,
 * each with its own reading field, causale spinner and photo. Control moves through EventBus.
 * initialize sends a GET_UTENZA request, and onConnectionEvent builds the shared
 * SessioneAttivitaMisuratore and starts a chain of three AsyncTasks that reload causali, meter
 * types and seals into InnerDb and bind them to the spinners. The save menu item validates the
 * form and sends SYNCHRO_OPERAZIONE_GENERICA. A successful reply starts SynchronizePhoto, whose
 * success deletes the local photos and pops this fragment. The session field stays null until the
 * first reply is handled, so every listener that writes into it depends on that order.
 */
package it.branotec.prowebmobilityexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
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
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance expects arguments holding "scope", "utposiz" and "iuteid". The scope value
 * "nuovoAllaccio" skips the last-reading keys of the reply and leaves the last-reading labels
 * unfilled.
 */
public class FragmentSostituzione extends Fragment {
	private AppCompatActivity activity;
	private Pref pref;
	/**
	 * Built from the GET_UTENZA reply and then published through Helper, so code outside this
	 * class reaches the same object; photo results, spinner choices and the absent-user flag are
	 * all written into it.
	 */
	private SessioneAttivitaMisuratore session;
	private InnerDb innerDb;
	/**
	 * The old and new meter type spinners each get their own list and adapter, filled by two
	 * separate InnerDb reads in RefreshTipiMisuratore.
	 */
	private ArrayList<TipoMisuratore> listaTipiMisuratore;
	private TipiMisuratoreAdapter tipiAdapter;
	private ArrayList<Piombo> listaPiombi;
	private PiombiAdapter piombiAdapter;
	private ArrayList<TipoMisuratore> listaTipiNuovoMisuratore;
	private TipiMisuratoreAdapter tipinuovoMisuratoreAdapter;
	/**
	 * As with the types, the two causali spinners use separate lists and adapters read from
	 * InnerDb one after the other.
	 */
	private ArrayList<CausaleExpress> listaCausali;
	private ArrayList<CausaleExpress> listaCausaliNuovoMisuratore;
	private CausaliExpressAdapter causaliAdapter;
	private CausaliExpressAdapter causalinuovoMisuratoreAdapter;
	private LocalizzaUtenzaDialog localizzaDialog;
	private ScattaPhotoDialog scattaDialog;
	/**
	 * Kept as fields between the GET_UTENZA reply and the task chain, because
	 * RefreshCausaliExpress and RefreshTipiMisuratore start the next task from their onPostExecute
	 * and pass these arrays along.
	 */
	private JSONArray tipiArray;
	private JSONArray piombiArray;
	/**
	 * The fragment arguments; every request and dialog in this class copies scope, utposiz or
	 * iuteid out of it, so they must be set before the fragment is shown.
	 */
	private Bundle bndl;
	private ScrollView mainScroll;
	private TextView utPosizView, iuteIdView, numeroGiroView, progressivoView, ragSocialeView, addressView, categoriaView, numeroComponenti;
	private RelativeLayout phoneRelative, cellRelative;
	private TextView phoneText, cellText;
	private ImageView phoneCallImage, cellCallImage;
	private LinearLayout anagraficaLinear;
	private ImageView expandAnagrafica, expandPhoto, expandPhotonuovoMisuratore;
	private TextView misuratoreView, sfereView, calibroView;
	private Spinner tipoSpinner;
	private TextView accessibilitaView;
	private Spinner accessibilitaSpinner;
	private CheckBox utenteAssente;
	private Spinner piombiSpinner;
	private CheckBox nuovoPiombo;
	private TextView noteView;
	private TextView ubicazioneView;
	private TextView datetimeLetturaView, valoreLetturaView;
	private Spinner causaliSpinner;
	private EditText letturaFinale;
	private TextView scattaPhotoView;
	private TextView photopreviewdate;
	private ImageView photopreview;
	private TextView save;
	private TextView nuovoMisuratoreView, sferenuovoMisuratoreView, calibronuovoMisuratoreView;
	private TextView accessibilitanuovoMisuratoreView;
	private Spinner accessibilitanuovoMisuratoreSpinner;
	private Spinner tiponuovoMisuratoreSpinner;
	private EditText letturaIniziale;
	private Spinner causalinuovoMisuratoreSpinner;
	private TextView scattaPhotonuovoMisuratoreView;
	private ImageView photopreviewnuovoMisuratore;
	private TextView photopreviewdatenuovoMisuratore;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Captured here, before onActivityCreated runs initialize, which reads them to build the
		// first request.
		bndl = getArguments();
		// Locks portrait while the form is on screen; onResume repeats the lock and onPause
		// returns to sensor orientation.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The options menu is switched on later in onActivityCreated, once the activity reference
		// and views are in place.
		setHasOptionsMenu(false);
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_sostituzione, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (AppCompatActivity) getActivity();
		pref = new Pref(activity);
		innerDb = new InnerDb(activity);
		setHasOptionsMenu(true);
		// Clears any session left by an earlier screen, so Helper reports null until this
		// fragment's GET_UTENZA reply installs the new one.
		Helper.setSessioneAttivitaMisuratore(null);
		mainScroll = getView().findViewById(R.id.sostituzione_fragment_mainscroll_scrollview);
		utPosizView = getView().findViewById(R.id.sostituzione_fragment_utposiz_textview);
		iuteIdView = getView().findViewById(R.id.sostituzione_fragment_iuteid_textview);
		numeroGiroView = getView().findViewById(R.id.sostituzione_fragment_numerogiro_textview);
		progressivoView = getView().findViewById(R.id.sostituzione_fragment_progressivo_textview);
		ragSocialeView = getView().findViewById(R.id.sostituzione_fragment_ututent_textview);
		addressView = getView().findViewById(R.id.sostituzione_fragment_address_textview);
		categoriaView = getView().findViewById(R.id.sostituzione_fragment_categoria_textview);
		numeroComponenti = getView().findViewById(R.id.sostituzione_fragment_numcomponenti_textview);
		phoneRelative = getView().findViewById(R.id.sostituzione_fragment_phone_relativelayout);
		phoneText = getView().findViewById(R.id.sostituzione_fragment_phone_textview);
		phoneCallImage = getView().findViewById(R.id.sostituzione_fragment_phone_imageview);
		cellRelative = getView().findViewById(R.id.sostituzione_fragment_mobile_relativelayout);
		cellText = getView().findViewById(R.id.sostituzione_fragment_mobile_textview);
		cellCallImage = getView().findViewById(R.id.sostituzione_fragment_mobile_imageview);
		anagraficaLinear = getView().findViewById(R.id.sostituzione_fragment_anagrafica_linearlayout);
		expandAnagrafica = getView().findViewById(R.id.sostituzione_fragment_expandanagrafica_imageview);
		expandAnagrafica.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles the customer detail block; the chevron is chosen after the toggle,
				// pointing up when the block is now expanded.
				anagraficaLinear.setVisibility(anagraficaLinear.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
				expandAnagrafica.setImageDrawable((anagraficaLinear.getVisibility() == View.VISIBLE ? activity.getResources().getDrawable(R.drawable.chevron_top_grey_6x) : activity.getResources().getDrawable(R.drawable.chevron_bottom_grey_6x)));
			}
		});
		misuratoreView = getView().findViewById(R.id.sostituzione_fragment_matricolamisuratore_textview);
		sfereView = getView().findViewById(R.id.sostituzione_fragment_sfere_textview);
		calibroView = getView().findViewById(R.id.sostituzione_fragment_calibro_textview);
		tipoSpinner = getView().findViewById(R.id.sostituzione_fragment_tipomisuratore_spinner);
		accessibilitaView = getView().findViewById(R.id.sostituzione_fragment_accessibilita_textview);
		accessibilitaSpinner = getView().findViewById(R.id.sostituzione_fragment_accessibilita_spinner);
		utenteAssente = getView().findViewById(R.id.sostituzione_fragment_utenteassente_checkbox);
		utenteAssente.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes into session, which exists only after the GET_UTENZA reply; the flag is
				// sent on save as utenteassente "1" or "0".
				session.utenteAssente = isChecked;
				Log.d("FragmentSostituzione", "Utente assente: " + isChecked);
			}
		});
		piombiSpinner = getView().findViewById(R.id.sostituzione_fragment_nuovopiombo_spinner);
		nuovoPiombo = getView().findViewById(R.id.sostituzione_fragment_nuovopiombo_checkbox);
		nuovoPiombo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// The seal spinner is shown only while the box is ticked; on save a seal is sent
				// only when the box is ticked and a real seal (position above 0) is selected.
				piombiSpinner.setVisibility(b ? View.VISIBLE : View.GONE);
			}
		});
		noteView = getView().findViewById(R.id.sostituzione_fragment_notebody_textview);
		ubicazioneView = getView().findViewById(R.id.sostituzione_fragment_ubicazionebody_textview);
		datetimeLetturaView = getView().findViewById(R.id.sostituzione_fragment_datetimeultimalettura_textview);
		valoreLetturaView = getView().findViewById(R.id.sostituzione_fragment_valoreultimalettura_textview);
		causaliSpinner = getView().findViewById(R.id.sostituzione_fragment_causale_spinner);
		letturaFinale = getView().findViewById(R.id.sostituzione_fragment_letturaconclusiva_edittext);
		scattaPhotoView = getView().findViewById(R.id.sostituzione_fragment_scattafotobutton_textview);
		photopreviewdate = getView().findViewById(R.id.sostituzione_fragment_photopreviewdate_textview);
		photopreview = getView().findViewById(R.id.sostituzione_fragment_photo_imageview);
		expandPhoto = getView().findViewById(R.id.sostituzione_fragment_expandphoto_imageview);
		expandPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleViewVisibility(photopreview);
				expandPhoto.setImageDrawable((photopreview.getVisibility() == View.VISIBLE ? activity.getResources().getDrawable(R.drawable.chevron_top_grey_6x) : activity.getResources().getDrawable(R.drawable.chevron_bottom_grey_6x)));
				// The scroll is posted 300 ms later so the layout pass after the visibility change
				// can run and the preview's height is known.
				mainScroll.postDelayed(new Runnable() {
					@Override
					public void run() {
						mainScroll.smoothScrollTo(0, photopreview.getHeight());
					}
				}, 300);
			}
		});
		scattaPhotoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scattaDialog = new ScattaPhotoDialog();
				Bundle tmpBndl = new Bundle();
				// The "whom" tag comes back in the PHOTO_TAKEN event, where onInternalEvent uses
				// it to choose which of the two photo slots to fill.
				tmpBndl.putString("scope", bndl.getString("scope"));
				tmpBndl.putString("whom", "fotoultimalettura");
				scattaDialog.setArguments(tmpBndl);
				scattaDialog.show(activity.getSupportFragmentManager(), "TakePhoto");
			}
		});
		nuovoMisuratoreView = getView().findViewById(R.id.sostituzione_fragment_matricolanuovomisuratore_textview);
		sferenuovoMisuratoreView = getView().findViewById(R.id.sostituzione_fragment_sferenuovomisuratore_textview);
		calibronuovoMisuratoreView = getView().findViewById(R.id.sostituzione_fragment_calibronuovomisuratore_textview);
		accessibilitanuovoMisuratoreView = getView().findViewById(R.id.sostituzione_fragment_accessibilitanuovomisuratore_textview);
		accessibilitanuovoMisuratoreSpinner = getView().findViewById(R.id.sostituzione_fragment_accessibilitanuovomisuratore_spinner);
		tiponuovoMisuratoreSpinner = getView().findViewById(R.id.sostituzione_fragment_tipomisuratorenuovomisuratore_spinner);
		letturaIniziale = getView().findViewById(R.id.sostituzione_fragment_letturanuovomisuratore_edittext);
		causalinuovoMisuratoreSpinner = getView().findViewById(R.id.sostituzione_fragment_causalenuovomisuratore_spinner);
		scattaPhotonuovoMisuratoreView = getView().findViewById(R.id.sostituzione_fragment_scattafotobuttonnuovomisuratore_textview);
		photopreviewnuovoMisuratore = getView().findViewById(R.id.sostituzione_fragment_photonuovomisuratore_imageview);
		expandPhotonuovoMisuratore = getView().findViewById(R.id.sostituzione_fragment_expandphotonuovomisuratore_imageview);
		expandPhotonuovoMisuratore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleViewVisibility(photopreviewnuovoMisuratore);
				expandPhotonuovoMisuratore.setImageDrawable((photopreviewnuovoMisuratore.getVisibility() == View.VISIBLE ? activity.getResources().getDrawable(R.drawable.chevron_top_grey_6x) : activity.getResources().getDrawable(R.drawable.chevron_bottom_grey_6x)));
				mainScroll.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Scrolls down by the scroll view's own height, taking the user toward the
						// new-meter section at the end of the form.
						mainScroll.smoothScrollTo(0, mainScroll.getHeight());
					}
				}, 300);
			}
		});
		photopreviewdatenuovoMisuratore = getView().findViewById(R.id.sostituzione_fragment_photopreviewdatenuovomisuratore_textview);
		scattaPhotonuovoMisuratoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scattaDialog = new ScattaPhotoDialog();
				Bundle tmpBndl = new Bundle();
				tmpBndl.putString("scope", bndl.getString("scope"));
				// Any "whom" other than "fotoultimalettura" is stored in the new-meter photo slot
				// by onInternalEvent.
				tmpBndl.putString("whom", "fotonuovalettura");
				scattaDialog.setArguments(tmpBndl);
				scattaDialog.show(activity.getSupportFragmentManager(), "TakePhoto");
			}
		});

		// Runs last, after every view reference and listener exists, because the reply handler
		// writes into these views.
		initialize();
	}

	/**
	 * Resets the seal controls and posts a getUtenza request to ExpressControl.php. The reply
	 * comes back as a ConnectionEvent with action GET_UTENZA, and only while this fragment is
	 * registered on EventBus.
	 */
	private void initialize() {
		// setChecked(false) does not fire the listener when the box is already unchecked, so the
		// spinner is also hidden explicitly on the next line.
		nuovoPiombo.setChecked(false);
		piombiSpinner.setVisibility(View.GONE);
		HashMap<String, String> hm = new HashMap<>();
		hm.put("action", "getUtenza");
		hm.put("scope", bndl.getString("scope"));
		hm.put("utposiz", bndl.getString("utposiz"));
		hm.put("iuteid", bndl.getString("iuteid"));
		Connection db = new Connection(hm, "ExpressControl.php", activity, Act.GET_UTENZA, true);
		db.setProgressDescription(R.string.pd_getutenza);
		db.go();
	}

	/**
	 * A view that is GONE becomes VISIBLE; a VISIBLE or INVISIBLE view becomes GONE.
	 */
	private void toggleViewVisibility(View view) {
		view.setVisibility(view.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Gives rotation back to the sensor when leaving, undoing the portrait lock set in
		// onCreateView and onResume.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Handles the replies to both requests this fragment sends. A GET_UTENZA result other than
	 * "success" is ignored without a message, while a failed save is shown in a popup. A missing
	 * or mistyped key in either reply lands in the catch, which shows the action name and the
	 * exception message.
	 */
	@Subscribe
	public void onConnectionEvent(ConnectionEvent connectionEvent) {
		try {
			if (connectionEvent.action.equals(Act.GET_UTENZA)) {
				if (connectionEvent.response.getString("result").equals("success")) {
					// org.json's getString returns the text "null" for a JSON null, so both notes
					// are compared against it and fall back to empty strings. For scope
					// "nuovoAllaccio" the two last-reading values become "nodata" without their
					// keys being read, so that reply need not carry them.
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
					// New-meter data come from separate keys set after construction; a missing one
					// throws JSONException and stops the handler, leaving the views below unfilled
					// and Helper without a session.
					session.matricolaNuovoMisuratore = connectionEvent.response.getString("matricolanuovomisuratore");
					session.accessibilitaNuovoMisuratore = connectionEvent.response.getInt("accessibilitanuovomisuratore");
					session.calibroNuovoMisuratore = connectionEvent.response.getInt("calibronuovomisuratore");
					session.sfereNuovoMisuratore = connectionEvent.response.getInt("sferenuovomisuratore");
					session.tipoNuovoMisuratore = connectionEvent.response.getInt("tiponuovomisuratore");
					session.utenteAssente = false;
					utPosizView.setText(Html.fromHtml("Utente: <font color='#336699'>" + session.utposiz + "</font>"));
					iuteIdView.setText(Html.fromHtml("Cod. App: <font color='#336699'>" + session.iuteid + "</font>"));
					numeroGiroView.setText(Html.fromHtml("Giro: <font color='#336699'>" + session.giro + "</font>"));
					progressivoView.setText(Html.fromHtml("Prog.: <font color='#336699'>" + session.progressivo + "</font>"));
					ragSocialeView.setText(Html.fromHtml("Rag. Sociale: <font color='#336699'>" + session.ututent + "</font>"));
					addressView.setText(Html.fromHtml("Indirizzo: <font color='#336699'>" + session.indirizzo + "</font>"));
					categoriaView.setText(Html.fromHtml("Categoria: <font color='#336699'>" + session.categoria + "</font>"));
					numeroComponenti.setText(Html.fromHtml("Numero Componenti: <font color='#336699'>" + session.numeroComponenti + "</font>"));
					// A number counts as present only when it is non-null, non-empty and not the
					// text "null"; otherwise "Non pervenuto" is shown and the call icon is hidden.
					phoneText.setText(Html.fromHtml("Telefono fisso: <font color='#336699'>" + (session.telefono != null && !session.telefono.matches("") && !session.telefono.matches("null") ? session.telefono : "Non pervenuto") + "</font>"));
					cellText.setText(Html.fromHtml("Cellulare: <font color='#336699'>" + (session.cellulare != null && !session.cellulare.matches("") && !session.cellulare.matches("null") ? session.cellulare : "Non pervenuto") + "</font>"));
					phoneCallImage.setVisibility(session.telefono != null && !session.telefono.matches("") && !session.telefono.matches("null") ? View.VISIBLE : View.GONE);
					phoneCallImage.setOnClickListener(new PhoneClickListener(session.telefono, activity));
					cellCallImage.setVisibility(session.cellulare != null && !session.cellulare.matches("") && !session.cellulare.matches("null") ? View.VISIBLE : View.GONE);
					cellCallImage.setOnClickListener(new PhoneClickListener(session.cellulare, activity));
					misuratoreView.setText(Html.fromHtml("Matricola Misuratore: <font color='#336699'>" + session.matricolaMisuratore + "</font>"));
					sfereView.setText(Html.fromHtml("Sfere: <font color='#336699'>" + session.sfere + "</font>"));
					calibroView.setText(Html.fromHtml("Calibro: <font color='#336699'>" + session.calibro + "</font>"));
					// Accessibility codes are 1-based and spinner positions 0-based, so code 1
					// selects position 0 and code 3 selects position 2; changesMade uses the same
					// +1 offset.
					accessibilitaSpinner.setSelection(session.accessibilita - 1);
					noteView.setText(session.noteLetturista);
					ubicazioneView.setText(session.noteUbicazione);
					// For "nuovoAllaccio" the last-reading labels are left alone, since the
					// session holds "nodata" for both.
					if (!bndl.getString("scope").equals("nuovoAllaccio")) {
						datetimeLetturaView.setText("Data: " + session.dateTimeUltimaLettura);
						valoreLetturaView.setText("Valore: " + session.getValoreUltimaLetturaOrZero() + " m\u00b3");
					}
					nuovoMisuratoreView.setText(Html.fromHtml("Matricola Misuratore: <font color='#336699'>" + session.matricolaNuovoMisuratore + "</font>"));
					sferenuovoMisuratoreView.setText(Html.fromHtml("Sfere: <font color='#336699'>" + session.sfereNuovoMisuratore + "</font>"));
					calibronuovoMisuratoreView.setText(Html.fromHtml("Calibro: <font color='#336699'>" + session.calibroNuovoMisuratore + "</font>"));
					accessibilitanuovoMisuratoreSpinner.setSelection(session.accessibilitaNuovoMisuratore - 1);
					// Published to Helper only after every field above is set, so code reading
					// through Helper sees a filled session.
					Helper.setSessioneAttivitaMisuratore(session);

					// Meter types and seals are stored in fields because later tasks in the chain
					// read them; causali go straight to the first task.
					tipiArray = connectionEvent.response.getJSONArray("tipimisuratore");
					piombiArray = connectionEvent.response.getJSONArray("piombi");
					JSONArray tmpCausali = connectionEvent.response.getJSONArray("causali");
					RefreshCausaliExpress refreshCausali = new RefreshCausaliExpress();
					// Starts the chain causali, then meter types, then seals; each task's
					// onPostExecute starts the next, so the spinners fill in that order.
					refreshCausali.execute(tmpCausali);
				}
			} else if (connectionEvent.action.equals(Act.SYNCHRO_OPERAZIONE_GENERICA)) {
				if (connectionEvent.response.getString("result").equals("success")) {
					SynchronizePhoto synchro = new SynchronizePhoto();
					// The paths go in a fixed order: index 0 is the final-reading photo and index
					// 1 the new-meter photo, and doInBackground reads them by position.
					synchro.execute(session.photoPath, session.photoPathNuovoMisuratore);
				} else {
					PopIt pop = new PopIt(activity, "Errore", connectionEvent.action + ": " + connectionEvent.response.getString("result"));
					pop.show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			PopIt pop = new PopIt(activity, "Errore", connectionEvent.action + ": " + e.getMessage());
			pop.show();
		}
	}

	@Subscribe
	public void onInternalEvent(InternalEvent internalEvent) {
		// Status 1 marks that a photo was taken; changesMade counts that as a change.
		if (internalEvent.action.equals(Act.PHOTO_TAKEN)) {
			session.status = 1;
			// Only "fotoultimalettura" fills the old-meter slot, and every other value fills the
			// new-meter slot; the path and time feed the preview and the save request.
			if (internalEvent.params.get("whom").equals("fotoultimalettura")) {
				session.photoPath = internalEvent.params.get("photopath");
				session.dateTimePhoto = internalEvent.params.get("datetimephoto");
				photopreview.setImageBitmap(Helper.getBitmapFromPath(session.photoPath));
				photopreviewdate.setText(session.dateTimePhoto);
				photopreviewdate.setVisibility(View.VISIBLE);
			} else {
				session.photoPathNuovoMisuratore = internalEvent.params.get("photopath");
				session.dateTimePhotoNuovoMisuratore = internalEvent.params.get("datetimephoto");
				photopreviewnuovoMisuratore.setImageBitmap(Helper.getBitmapFromPath(session.photoPathNuovoMisuratore));
				photopreviewdatenuovoMisuratore.setText(session.dateTimePhotoNuovoMisuratore);
				photopreviewdatenuovoMisuratore.setVisibility(View.VISIBLE);
			}
			// Log.d rejects null messages, so the values are turned into strings first
			Log.d("Photopath helper", String.valueOf(Helper.getSessioneAttivitaMisuratore().photoPath));
			Log.d("Photopath session", String.valueOf(session.photoPath));
			Log.d("PhotoDatetime helper", String.valueOf(Helper.getSessioneAttivitaMisuratore().dateTimePhoto));
			Log.d("PhotoDatetime session", String.valueOf(session.dateTimePhoto));
		}
	}

	@Subscribe
	public void onErrorEvent(ErrorEvent errorEvent) {
		// Any ErrorEvent delivered while this fragment is registered shows a popup, whichever
		// request caused it.
		PopIt pop = new PopIt(activity, "Errore", errorEvent.action + ": " + errorEvent.message);
		pop.show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// With registration in onStart and removal in onStop, replies that arrive while the
		// fragment is stopped do not reach these handlers.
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

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears whatever the menu already holds before inflating attivitagenerica.
		menu.clear();
		inflater.inflate(R.menu.attivitagenerica, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// localizzautenza opens a dialog for the customer identifiers and salva validates and
		// sends. Any other id returns false so the activity can handle it.
		switch (item.getItemId()) {
			case R.id.localizzautenza:
				localizzaDialog = new LocalizzaUtenzaDialog();
				Bundle tmpBndl = new Bundle();
				tmpBndl.putString("utposiz", bndl.getString("utposiz"));
				tmpBndl.putString("iuteid", bndl.getString("iuteid"));
				localizzaDialog.setArguments(tmpBndl);
				localizzaDialog.show(getActivity().getSupportFragmentManager(), "locaDialog");
				return true;
			case R.id.salva:
				Log.d("Save menu item", "Pressed");
				// Nothing is sent when validation fails; everythingReady has already shown the
				// reason.
				if (everythingReady()) {
					Log.d("Save operazione", "Tutto ok, lancio sincronizzazione database");
					HashMap<String, String> hm = new HashMap<>();
					hm.put("action", "synchronizeSessioneMisuratore");
					hm.put("scope", bndl.getString("scope"));
					hm.put("utposiz", session.utposiz);
					hm.put("iuteid", session.iuteid);
					// The operator code comes from the active operator stored in InnerDb.
					hm.put("operatore", innerDb.getActiveOperatore().getCodice());
					hm.put("matricolamisuratore", session.matricolaMisuratore);
					hm.put("matricolanuovomisuratore", session.matricolaNuovoMisuratore);
					hm.put("sfere", "" + session.sfere);
					hm.put("sferenuovomisuratore", "" + session.sfereNuovoMisuratore);
					hm.put("calibro", "" + session.calibro);
					hm.put("calibronuovomisuratore", "" + session.calibroNuovoMisuratore);
					hm.put("tipo", "" + session.tipo);
					hm.put("tiponuovomisuratore", "" + session.tipoNuovoMisuratore);
					hm.put("accessibilita", "" + session.accessibilita);
					hm.put("accessibilitanuovomisuratore", "" + session.accessibilitaNuovoMisuratore);
					hm.put("letturafinale", letturaFinale.getText().toString());
					hm.put("letturainiziale", letturaIniziale.getText().toString());
					// The reading timestamps sent are the photo times, not the moment of saving;
					// the "" + concatenation turns a null into the text "null".
					hm.put("datetimeletturafinale", "" + session.dateTimePhoto);
					hm.put("datetimeletturainiziale", "" + session.dateTimePhotoNuovoMisuratore);
					// session.causale is set by the causali spinner listener for any position
					// above 0, which everythingReady requires, so it is filled by this point.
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
					// The seal keys are added only when the box is ticked and a real seal is
					// chosen; otherwise they are absent from the request.
					if (nuovoPiombo.isChecked() && piombiSpinner.getSelectedItemPosition() > 0) {
						hm.put("nuovopiombo", "1");
						hm.put("codicepiombo", "" + session.piombo.codice);
					}
					// The reply arrives as SYNCHRO_OPERAZIONE_GENERICA, and on success
					// onConnectionEvent starts the photo upload.
					Connection db = new Connection(hm, "ExpressControl.php", activity, Act.SYNCHRO_OPERAZIONE_GENERICA, true);
					db.setProgressDescription(R.string.pd_saveoperazione);
					db.go();
				}
				return true;
		}
		return false;
	}


	/**
	 * Runs the checks in a fixed order and stops at the first failure, showing one toast. The
	 * order is: causale chosen, final reading present unless the causale's CnScartaLe is "S",
	 * final reading not below the last one, final photo, initial reading, new-meter photo, and a
	 * seal when the box is ticked.
	 */
	private boolean everythingReady() {
		boolean ready = true;
		if (causaliSpinner.getSelectedItemPosition() < 1) {
			Toast.makeText(activity, "E' necessario selezionare una causale per la lettura finale", Toast.LENGTH_LONG).show();
			ready = false;
		} else {
			// An empty final reading passes only when the chosen causale's CnScartaLe is "S"; an
			// empty reading then skips the comparison on the next branch.
			if (letturaFinale.getText().toString().matches("") && !(causaliAdapter.getItem(causaliSpinner.getSelectedItemPosition())).getCnScartaLe().matches("S")) {
				Toast.makeText(activity, "E' necessario inserire un valore per la lettura finale", Toast.LENGTH_LONG).show();
				letturaFinale.setError("Inserire la lettura finale");
				mainScroll.smoothScrollTo(0, letturaFinale.getHeight());
				ready = false;
			} else if (!letturaFinale.getText().toString().matches("") && Integer.valueOf(letturaFinale.getText().toString()) < Integer.valueOf(session.getValoreUltimaLetturaOrZero())) {
				Toast.makeText(activity, "La lettura inserita non può essere inferiore all'ultima rilevata", Toast.LENGTH_LONG).show();
				letturaFinale.setError("Lettura non coerente");
				mainScroll.smoothScrollTo(0, letturaFinale.getHeight());
				ready = false;
			} else {
				if (session.photoPath == null || session.photoPath.matches("")) {
					Toast.makeText(activity, "E' necessaria una fotografia per la lettura finale", Toast.LENGTH_LONG).show();
					mainScroll.smoothScrollTo(0, scattaPhotoView.getHeight());
					ready = false;
				} else {
					if (letturaIniziale.getText().toString().matches("")) {
						Toast.makeText(activity, "E' necessario inserire un valore per la lettura iniziale", Toast.LENGTH_LONG).show();
						letturaIniziale.setError("Inserire la lettura iniziale");
						mainScroll.smoothScrollTo(0, letturaIniziale.getHeight());
						ready = false;
					} else {
						if (session.photoPathNuovoMisuratore == null || session.photoPathNuovoMisuratore.matches("")) {
							Toast.makeText(activity, "E' necessaria una fotografia per la lettura iniziale", Toast.LENGTH_LONG).show();
							mainScroll.smoothScrollTo(0, mainScroll.getHeight());
							ready = false;
						} else {
							// The seal check comes last, so it runs only once both readings and
							// both photos are in place.
							if (nuovoPiombo.isChecked() && piombiSpinner.getSelectedItemPosition() < 1) {
								Toast.makeText(activity, "E' necessario selezionare una piombatrice", Toast.LENGTH_LONG).show();
								ready = false;
							}
						}
					}
				}
			}
		}
		return ready;
	}

	/**
	 * Reports whether the form differs from the loaded session: a type or accessibility spinner
	 * moved (position + 1 compared with the code), any final reading typed, another causale
	 * picked, a photo path set, or status set to 1. For example, session.tipo 3 with the spinner
	 * at position 2 counts as unchanged.
	 */
	private boolean changesMade() {
		boolean made = false;
		if (tipoSpinner.getSelectedItemPosition() + 1 != session.tipo)
			made = true;
		if (accessibilitaSpinner.getSelectedItemPosition() + 1 != session.accessibilita)
			made = true;
		if (!letturaFinale.getText().toString().equals(""))
			made = true;
		if (causaliSpinner.getSelectedItemPosition() > 0 && (causaliAdapter.getItem(causaliSpinner.getSelectedItemPosition())).getCnCodCau() != session.causale.getCnCodCau())
			made = true;
		if (session.photoPath != null)
			made = true;
		if (session.status == 1)
			made = true;
		return made;
	}

	// Returns the adapter position of the given code, or the item count if it is not present
	private int parseTipoMisuratore(int tipo) {
		// Linear scan by code. For example, with codes [1, 2, 5], tipo 5 gives position 2 and tipo
		// 7 gives 3.
		int position = 0;
		int c = tipiAdapter.getCount();
		for (; position < c && tipiAdapter.getItem(position).getCodice() != tipo; position++) {
		}
		return position;
	}

	/**
	 * Reached only after both uploads succeed; it removes the two local photo files, then pops the
	 * back stack at once to leave the form.
	 */
	private void finishOperazione() {
		Helper.deletePhoto(session.photoPath);
		Helper.deletePhoto(session.photoPathNuovoMisuratore);
		Toast.makeText(activity, "Operazione terminata con successo", Toast.LENGTH_LONG).show();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		fragmentManager.popBackStackImmediate();
	}



	/**
	 * Uploads the two photos in order and returns one Boolean for each storeFile call that
	 * completes. onPostExecute needs two true entries; a failed login or an exception in either
	 * step leaves the list shorter.
	 */
	private class SynchronizePhoto extends AsyncTask<String, Long[], ArrayList<Boolean>> {
		private Context con;
		private FTPClient fClient;
		private InnerDb innerDb;
		private Pref pref;
		private boolean result;
		private ProgressDialog progressDialog;
		/**
		 * Set by connectFtp and read by disconnectFtp to decide whether a logout is needed.
		 */
		private boolean logged;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("Caricamento foto in corso...");
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			progressDialog.setMax(100);
			progressDialog.show();
			result = false;
		}

		@Override
		protected ArrayList<Boolean> doInBackground(String... photoPaths) {
			fClient = new FTPClient();
			fClient.setCopyStreamListener(new CopyStreamListener() {
				@Override
				public void bytesTransferred(CopyStreamEvent copyStreamEvent) {
				}

				@Override
				public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
					// Reports total bytes and stream size for each block copied during storeFile.
					publishProgress(new Long[]{totalBytesTransferred, streamSize});
				}
			});
			// Connects and logs in before any file is opened; the logged flag then picks the
			// branch below.
			connectFtp();
			String photoPath = photoPaths[0];
			String photoPathNuovoMisuratore = photoPaths[1];
			FileInputStream in = null;
			File f = new File(photoPath);
			ArrayList<Boolean> results = new ArrayList<>();
			// On a failed login no upload is attempted, results stays empty and onPostExecute
			// shows the retry toast.
			if (!logged) {
				// Toasts must be shown from the UI thread
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Connessione al server interrotta. Si prega di riprovare", Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				try {
					in = new FileInputStream(f);
				} catch (FileNotFoundException e) {
					disconnectFtp();
					e.printStackTrace();
				}
				try {
					// Both files go to the same remote directory and keep their local file names.
					fClient.changeWorkingDirectory("./FotoLetture2/2023/");
					// storeFile returns false when the server refuses the transfer, and that false
					// is recorded as this file's result.
					results.add(fClient.storeFile(f.getName(), in));
					in.close();
					// The bar is set to half after the first file and to full after the second.
					progressDialog.setProgress(50);
				} catch (IOException e) {
					disconnectFtp();
					e.printStackTrace();
				}
				File fNuovoMisuratore = new File(photoPathNuovoMisuratore);
				FileInputStream inNuovoMisuratore = null;
				try {
					inNuovoMisuratore = new FileInputStream(fNuovoMisuratore);
				} catch (FileNotFoundException e) {
					disconnectFtp();
					e.printStackTrace();
				}
				try {
					results.add(fClient.storeFile(fNuovoMisuratore.getName(), inNuovoMisuratore));
					inNuovoMisuratore.close();
					progressDialog.setProgress(100);
				} catch (IOException e) {
					disconnectFtp();
					e.printStackTrace();
				}
			}
			// Runs on every path; disconnectFtp checks isConnected before disconnecting, and
			// IOExceptions during logout are caught and logged.
			disconnectFtp();
			return results;
		}

		@Override
		protected void onProgressUpdate(Long[]... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(ArrayList<Boolean> result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// Success needs both entries present and true. For example, [true, false] or [] shows
			// the retry toast and keeps the photos, so the user can save again.
			if (result.size() >= 2 && result.get(0) && result.get(1)) {
				Toast.makeText(activity, "Foto caricate con successo", Toast.LENGTH_SHORT).show();
				finishOperazione();
			}
			else
				Toast.makeText(activity, "Caricamento foto non riuscito. Si prega di riprovare", Toast.LENGTH_SHORT).show();
		}

		private void connectFtp() {
			// Reset before connecting so that a failed connect or login leaves it false.
			logged = false;
			try {
				fClient.connect("ftp.photoserver.example");
				logged = fClient.login("FTP_USER", "FTP_PASSWORD");
				// Binary type keeps the image bytes unchanged, where ASCII mode could alter line
				// endings.
				fClient.enterLocalPassiveMode();
				fClient.setFileType(FTP.BINARY_FILE_TYPE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private void disconnectFtp() {
			// A logout is attempted only after a successful login, and a disconnect whenever the
			// socket is still open.
			if (logged) {
				try {
					fClient.logout();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fClient.isConnected()) {
				try {
					fClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Last step of the chain: it rebuilds the seal table in InnerDb from the reply and binds it to
	 * the seal spinner.
	 */
	private class RefreshListaPiombi extends AsyncTask<JSONArray, Integer, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Called on the UI thread before any insert begins in doInBackground.
			innerDb.refreshListaPiombi();
		}

		@Override
		protected Void doInBackground(JSONArray... piombiarray) {
			// A placeholder row with code 0 goes in first, so real seals start at adapter position
			// 1. Position 0 then means none chosen, as the i > 0 listener and the < 1 tests
			// expect.
			innerDb.addPiombo(0, "Riga dummy per avanzare il contatore ad 1");
			JSONArray piombi = piombiarray[0];
			JSONObject tmpObj;
			int c = piombi.length();
			for (int i = 0; i < c; i++) {
				try {
					tmpObj = piombi.getJSONObject(i);
					// A malformed entry is logged and skipped, and the loop goes on with the next
					// one.
					innerDb.addPiombo(tmpObj.getInt("codice"), tmpObj.getString("descrizione"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Publishes no values, and onProgressUpdate is empty.
				publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The list is read back from InnerDb, so it includes the placeholder row at position
			// 0.
			listaPiombi = innerDb.getListaPiombi();
			piombiAdapter = new PiombiAdapter(activity, R.layout.spinner_piombi_item, listaPiombi);
			piombiSpinner.setAdapter(piombiAdapter);
			piombiSpinner.setSelection(0);
			piombiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					// Picking the placeholder leaves session.piombo unchanged; the save request
					// reads it only when the position is above 0.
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
	 * Middle step of the chain: it rebuilds meter types, positions both type spinners by code and
	 * then starts the seal refresh.
	 */
	private class RefreshTipiMisuratore extends AsyncTask<JSONArray, Integer, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			innerDb.refreshTipiMisuratore();
		}

		@Override
		protected Void doInBackground(JSONArray... tipiarray) {
			JSONArray tipi = tipiarray[0];
			JSONObject tmpObj;
			int c = tipi.length();
			for (int i = 0; i < c; i++) {
				try {
					tmpObj = tipi.getJSONObject(i);
					innerDb.addTipoMisuratore(tmpObj.getInt("codice"), tmpObj.getString("descrizione"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				publishProgress();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// No placeholder row is inserted here, so type positions map straight to the stored
			// list.
			listaTipiMisuratore = innerDb.getListaTipiMisuratore();
			listaTipiNuovoMisuratore = innerDb.getListaTipiMisuratore();
			tipiAdapter = new TipiMisuratoreAdapter(activity, R.layout.spinner_tipimisuratore_item, listaTipiMisuratore);
			tipinuovoMisuratoreAdapter = new TipiMisuratoreAdapter(activity, R.layout.spinner_tipimisuratore_item, listaTipiNuovoMisuratore);
			tipoSpinner.setAdapter(tipiAdapter);
			tipoSpinner.setSelection(parseTipoMisuratore(session.tipo));
			tiponuovoMisuratoreSpinner.setAdapter(tipinuovoMisuratoreAdapter);
			// The index for the new-meter spinner is computed from tipiAdapter; this matches
			// because both lists come from back-to-back reads of the same InnerDb table.
			tiponuovoMisuratoreSpinner.setSelection(parseTipoMisuratore(session.tipoNuovoMisuratore));
			Log.d("RefreshTipiMisuratore", "Done");
			RefreshListaPiombi refreshPiombi = new RefreshListaPiombi();
			// Uses piombiArray, stored by the GET_UTENZA handler before the chain began.
			refreshPiombi.execute(piombiArray);
		}
	}

	/**
	 * First step of the chain: it rebuilds the causali table and binds both causali spinners.
	 */
	private class RefreshCausaliExpress extends AsyncTask<JSONArray, Integer, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			innerDb.refreshCausali();
		}

		@Override
		protected Void doInBackground(JSONArray... causaliarray) {
			// A placeholder causale "000000" is inserted first, so position 0 means none chosen;
			// the listeners below map position 0 to null.
			innerDb.addCausale("000000", "Riga dummy per avanzare il contatore ad 1", 0, 0, 0, 0, 0, 0, 0, 0, 0, null, "N", 0, "N");
			JSONArray causali = causaliarray[0];
			JSONObject tmpObj;
			int c = causali.length();
			for (int i = 0; i < c; i++) {
				try {
					tmpObj = causali.getJSONObject(i);
					innerDb.addCausale(tmpObj.getString("codicecausale"),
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
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			listaCausali = innerDb.getListaCausali();
			listaCausaliNuovoMisuratore = innerDb.getListaCausali();
			causaliAdapter = new CausaliExpressAdapter(activity, R.layout.spinner_causali_item, listaCausali);
			causalinuovoMisuratoreAdapter = new CausaliExpressAdapter(activity, R.layout.spinner_causali_item, listaCausaliNuovoMisuratore);
			causaliSpinner.setAdapter(causaliAdapter);
			causaliSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					// Position 0 clears causale; everythingReady refuses to save in that state.
					if (i == 0)
						session.causale = null;
					else
						session.causale = causaliAdapter.getItem(causaliSpinner.getSelectedItemPosition());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
			causalinuovoMisuratoreSpinner.setAdapter(causalinuovoMisuratoreAdapter);
			causalinuovoMisuratoreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if (i == 0)
						session.causaleNuovoMisuratore = null;
					else
						session.causaleNuovoMisuratore = causalinuovoMisuratoreAdapter.getItem(causalinuovoMisuratoreSpinner.getSelectedItemPosition());
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
			// Starts the meter type step only after both causali spinners are bound, passing the
			// tipiArray field.
			RefreshTipiMisuratore refreshTipiMisuratore = new RefreshTipiMisuratore();
			refreshTipiMisuratore.execute(tipiArray);
			Log.d("RefreshCausaliExpress", "Done");
		}
	}
}
