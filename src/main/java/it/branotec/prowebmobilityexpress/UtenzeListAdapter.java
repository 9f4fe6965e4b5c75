/*
 * Binds each UtenzeListItem to an item_utenze_list row view, inflating views only when the list
 * has none to recycle and caching their lookups in a Holder tag. Each row shows the meter serial
 * with the search query highlighted, a state label coloured by its flag, user and app codes, name
 * and address. The item's byPosiz flag swaps which of two blues marks the serial match and the
 * user code.
 */
package it.branotec.prowebmobilityexpress;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class UtenzeListAdapter extends ArrayAdapter<UtenzeListItem>
{
	private Context context;
	private ArrayList<UtenzeListItem> utenzeList;
	private Pref pref;

	public UtenzeListAdapter(Context context, int resource, ArrayList<UtenzeListItem> utenzeList)
	{
		super(context, resource, utenzeList);

		this.context = context;
		this.utenzeList = utenzeList;
		// The cast requires context to be an Activity, otherwise the constructor throws
		// ClassCastException.
		pref = new Pref((Activity) context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		Holder holder;

		// Views are inflated only when no recycled view is offered. Recycled ones reuse the Holder
		// stored in their tag, which avoids repeated findViewById calls.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_utenze_list, parent, false);

			holder = new Holder();

			holder.misuratore = convertView.findViewById(R.id.item_utenze_list_misuratore_textview);
			holder.statoMisuratore = convertView.findViewById(R.id.item_utenze_list_statomisuratore_textview);
			holder.utposiz = convertView.findViewById(R.id.item_utenze_list_utposiz_textview);
			holder.iuteid = convertView.findViewById(R.id.item_utenze_list_iuteid_textview);
			holder.ututent = convertView.findViewById(R.id.item_utenze_list_ututent_textview);
			holder.address = convertView.findViewById(R.id.item_utenze_list_address_textview);

			convertView.setTag(holder);
		}
		else
			holder = (Holder) convertView.getTag();

		UtenzeListItem row = utenzeList.get(position);
		holder.misuratore.setText(getFormattedText(0, row.getMatricolamisuratore(), row.isByPosiz(), row.getQuery()));
		holder.statoMisuratore.setText(getStatoLabel(row.getStatoMisuratore()));
		holder.utposiz.setText(getFormattedText(1, row.getUtPosiz() + "", row.isByPosiz(), row.getQuery()));
		holder.iuteid.setText(getFormattedText(2, row.getIuteId() + "", row.isByPosiz(), row.getQuery()));
		holder.ututent.setText("Rag.Sociale: " + row.getUtutent());
		holder.address.setText("Indirizzo: " + row.getAddress());

		return convertView;
	}

	/**
	 * pos selects the field: 0 is the serial, 1 the user code and 2 the app code. Any other value
	 * returns null. A null query makes case 0 throw.
	 */
	private Spanned getFormattedText(int pos, String text, boolean isByPosiz, String query)
	{
		Spanned label = null;

		String form;

		switch (pos)
		{
		default:
			return label;
		case 0:
			// Every occurrence of query is wrapped in a font tag. For example, serial "AB123" with
			// query "12" becomes "AB<font color='…'>12</font>3" in bold.
			form = text.replace(query, "<font color='" + (isByPosiz ? "#336699" : "#00BFFF") + "'>" + query + "</font>");
			label = Html.fromHtml("Matricola misuratore: <b>" + form + "</b>");
			break;
		case 1:
			// The colour choice is the reverse of case 0, so the match and the user code never
			// share a blue.
			label = Html.fromHtml("Codice Utente: <font color='" + (isByPosiz ? "#00BFFF" : "#336699") + "'>" + text + "</font>");
			break;
		case 2:
			label = Html.fromHtml("Codice App: <font color='#336699'>" + text + "</font>");
			break;
		}

		return label;
	}

	/**
	 * "A" is green, "#" orange and "S" red. Any other flag returns null, and a null flag throws
	 * NullPointerException.
	 */
	private Spanned getStatoLabel(String flag)
	{
		Spanned label = null;

		if (flag.equals("A"))
			label = Html.fromHtml("Stato misuratore: <font color='green'>" + flag + "</font>");
		else if (flag.equals("#"))
			label = Html.fromHtml("Stato misuratore: <font color='#FFA500'>" + flag + "</font>");
		else if (flag.equals("S"))
			label = Html.fromHtml("Stato misuratore: <font color='red'>" + flag + "</font>");

		return label;
	}

	/**
	 * Caches the six text views of a row so recycled views skip lookups.
	 */
	private class Holder
	{
		TextView misuratore;
		TextView statoMisuratore;
		TextView utposiz;
		TextView iuteid;
		TextView ututent;
		TextView address;
	}
}
