/*
 * Full-screen dialog with no title that asks the server for a location list and shows it through
 * LocaUteListItemsAdapter. onCreateView reads the fragment arguments, makes an empty adapter
 * marked with the job's utposiz and starts the request. The reply comes back as a ConnectionEvent
 * on the default EventBus, and onConnectionEvent parses it into items that replace the adapter's
 * contents. The fragment is subscribed only between onStart and onStop.
 */
package it.branotec.prowebmobilityexpress;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalizzaUtenzaDialog extends DialogFragment {
	private Dialog dialog;
	private Bundle bndl;
	private LocaUteListItemsAdapter uteAdapter;
	private ListView mainListView;
	
	public LocalizzaUtenzaDialog() {
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.localizza_utenza_dialog, container, false);
		
		bndl = this.getArguments();
		mainListView = rootView.findViewById(R.id.localizza_utenza_dialog_listview);
		
		// Starts empty; rows arrive only once onConnectionEvent gets a successful reply.
		uteAdapter = new LocaUteListItemsAdapter(getActivity(), R.layout.locaute_listview_item, new ArrayList<LocaUteListItem>());
        
		// The arguments must contain "utposiz" as a decimal integer string; a missing bundle or
		// non-numeric text throws here.
		uteAdapter.setJobUtposiz(Integer.parseInt(bndl.getString("utposiz")));
		
		initialize();
		
		return rootView;
	}
	
	/**
	 * Sends the action together with the utposiz and iuteid arguments; the result is delivered
	 * later as an event, not returned.
	 */
	private void initialize() {
		
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("action", "localizzaUtenza"); 
		hm.put("utposiz", bndl.getString("utposiz")); 
		hm.put("iuteid", bndl.getString("iuteid"));
		
		Connection db = new Connection(hm, "ExpressControl.php", getActivity(), Act.LOCALIZZA_UTENZA, true);
		db.setProgressDescription(R.string.pd_localizzautenza);
		db.go();
	
	}// End initialize
	
	/**
	 * Replaces the whole list, then attaches the adapter to the ListView, so the list stays empty
	 * until the first successful reply.
	 */
	private void setUteList (ArrayList<LocaUteListItem> uteList) {
		
		uteAdapter.clear();
		uteAdapter.addAll(uteList);
		uteAdapter.notifyDataSetChanged();
		mainListView.setAdapter(uteAdapter);
		
	}
	
	/**
	 * Events for other actions, or any result other than "success", are ignored.
	 */
	@Subscribe
	public void onConnectionEvent(ConnectionEvent connectionEvent) {

		try {
			if (connectionEvent.action.equals(Act.LOCALIZZA_UTENZA) && connectionEvent.response.getString("result").equals("success")) {

				ArrayList<LocaUteListItem> uteList = new ArrayList<LocaUteListItem>();

				JSONArray fetch = connectionEvent.response.getJSONArray("utelist");
				int c = fetch.length();

				// A JSONException on any entry skips setUteList, so the list on screen stays as it
				// was and no partial list is shown.
				for (int i = 0; i < c; i++) {
					JSONObject tmp = fetch.getJSONObject(i);
					LocaUteListItem item = new LocaUteListItem(
							tmp.getDouble("progressivo"),
							tmp.getInt("utposiz"), 
							tmp.getString("ragsoc"), 
							tmp.getString("matricola"),
							tmp.getString("indirizzo"),
							tmp.getString("telfisso"),
							tmp.getString("telmobile"),
							tmp.getString("note"),
							tmp.getString("ubicazione"));					 									
					uteList.add(item);
				}
				
				setUteList(uteList);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		dialog = super.onCreateDialog(savedInstanceState);
		// A window feature has to be requested before the dialog's content is set, so this belongs
		// in onCreateDialog.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Paired with the unregister in onStop, so the fragment receives events only while
		// started.
		EventBus.getDefault().register(this);

		Dialog dialog = getDialog();
		if (dialog != null) {

			// Widens the dialog window to fill the screen in both directions.
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}
	}
	

	@Override
	public void onStop() {
		super.onStop();

		EventBus.getDefault().unregister(this);
	}
	
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }
    
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
}
