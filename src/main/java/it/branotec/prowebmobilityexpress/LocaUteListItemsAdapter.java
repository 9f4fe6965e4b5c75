/*
 * Binds each location entry to a list row for a ListView, reusing recycled row views through a
 * Holder stored as the view tag. Each bind fills the title, company name, address, phones, note
 * and location, then resets the expandable detail section to closed. A row whose utposiz equals
 * the value given to setJobUtposiz gets a green background. Call icons are shown and wired only
 * for phone values that are present.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LocaUteListItemsAdapter extends ArrayAdapter<LocaUteListItem> {
	
	/**
	 * Kept for inflating rows, opening phone calls and loading drawables; it must be an Activity
	 * because the constructor casts it.
	 */
	private Context context;
	/**
	 * The same list handed to super, so clear and addAll done through the adapter change what
	 * getView reads here.
	 */
	private ArrayList<LocaUteListItem> utenzeList;
	private Pref pref;
	/**
	 * Stays 0 until setJobUtposiz is called, so before that only a row with utposiz 0 is
	 * highlighted.
	 */
	private int jobUtposiz;
	
	
	public LocaUteListItemsAdapter(Context context, int layoutResourceId,
			ArrayList<LocaUteListItem> utenzeList) {
		
		super(context, layoutResourceId, utenzeList);
		this.context = context;		
		this.utenzeList = utenzeList;
		// A non-Activity context makes this cast throw ClassCastException.
		pref = new Pref((Activity) context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final Holder holder;
			
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		// Inflation and findViewById run only for a new row; a recycled view already carries its
		// Holder in the tag.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.locaute_listview_item, parent, false);

			holder = new Holder();
			
			//Create Holder
			holder.itemMainLinear = convertView
					.findViewById(R.id.locaute_item_expand_linearLayout);
			holder.itemMainRelative = convertView
					.findViewById(R.id.locaute_item_main_relativeLayout);
			holder.expand = convertView
					.findViewById(R.id.locaute_item_expand_imageview);
			holder.title = convertView
					.findViewById(R.id.locaute_item_title_textview);
			holder.ragSociale = convertView
					.findViewById(R.id.locaute_item_ragsoc_textview);
			holder.indirizzo = convertView
					.findViewById(R.id.locaute_item_address_textview);
			holder.telfisso = convertView
					.findViewById(R.id.locaute_item_phone_textview);
			holder.telmobile = convertView
					.findViewById(R.id.locaute_item_mobile_textview);
			holder.note = convertView
					.findViewById(R.id.locaute_item_notebody_textview);
			holder.ubicazione = convertView
					.findViewById(R.id.locaute_item_ubicazionebody_textview);
			holder.callFisso = convertView
					.findViewById(R.id.locaute_item_phone_imageview);
			holder.callMobile = convertView
					.findViewById(R.id.locaute_item_mobile_imageview);
			
			// Stored so the else branch can get the same Holder back without looking the views up
			// again.
			convertView.setTag(holder);
			
		} else {
			
			holder = (Holder) convertView.getTag();
			
		}
		
		LocaUteListItem row = utenzeList.get(position);	
		

		// Both branches set a background, because a recycled view may still have the green one
		// from another row.
		if (row.getUtposiz() == jobUtposiz) {
			holder.itemMainRelative
					.setBackgroundResource(R.drawable.back_giro_information_green);
		} else {
			holder.itemMainRelative
					.setBackgroundResource(R.drawable.back_giro_information);
		}
		
		holder.title.setText(getFormattedText(row.getProgressivo(),row.getUtposiz(),row.getMatricola()));
		holder.ragSociale.setText("Rag.Soc: "+row.getRagioneSociale());
		holder.indirizzo.setText("Indirizzo: "+row.getIndirizzo());
		// A phone counts as missing when it is empty or the literal text "null"; the number line
		// and its call icon are then hidden together.
		if (!row.getTelfisso().equals(null) && !row.getTelfisso().equals("null") && !row.getTelfisso().equals("")) {
			holder.telfisso.setText("Tel.Fisso: "+row.getTelfisso());
			holder.telfisso.setVisibility(View.VISIBLE);
			// A new listener on each bind, so a recycled icon dials this row's number and not the
			// one it was last bound to.
			holder.callFisso.setOnClickListener(new PhoneClickListener(row.getTelfisso(), context));
			holder.callFisso.setVisibility(View.VISIBLE);
		} else {
			holder.telfisso.setVisibility(View.GONE);
			holder.callFisso.setVisibility(View.GONE);
		}
		if (!row.getTelmobile().equals(null) && !row.getTelmobile().equals("null") && !row.getTelmobile().equals("")) {
			holder.telmobile.setText("Tel.Mobile: "+row.getTelmobile());
			holder.telmobile.setVisibility(View.VISIBLE);
			holder.callMobile.setOnClickListener(new PhoneClickListener(row.getTelmobile(), context));
			holder.callMobile.setVisibility(View.VISIBLE);
		} else {
			holder.telmobile.setVisibility(View.GONE);
			holder.callMobile.setVisibility(View.GONE);
		}
		if (!row.getNote().equals(null) && !row.getNote().equals("null") && !row.getNote().equals("")) {
			holder.note.setText(row.getNote());
		} else {
			// Cleared rather than left alone, so a recycled view does not keep another row's note.
			holder.note.setText("");
		}
		if (!row.getUbicazione().equals(null) && !row.getUbicazione().equals("null") && !row.getUbicazione().equals("")) {
			holder.ubicazione.setText(row.getUbicazione());
		} else {
			holder.ubicazione.setText("");
		}
		
		// A recycled view may carry another row's open section, so each bind starts closed.
		holder.itemMainLinear.setVisibility(View.GONE);
		holder.expand.setImageDrawable(context.getResources().getDrawable(R.drawable.chevron_bottom_grey_6x));

		// The listener captures this bind's holder, so it toggles only the section of the row it
		// was attached to.
		holder.expand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				holder.itemMainLinear
						.setVisibility((holder.itemMainLinear.getVisibility() == View.GONE) ? View.VISIBLE
								: View.GONE);

				// Reads the visibility that was just set: an open section shows the upward chevron
				// and a closed one the downward chevron.
				holder.expand
						.setImageDrawable(context
								.getResources()
								.getDrawable(
										(holder.itemMainLinear
												.getVisibility() == View.VISIBLE) ? R.drawable.chevron_top_grey_6x
												: R.drawable.chevron_bottom_grey_6x));
			}
		});
		
		
		return convertView;
	}

	
	/**
	 * Caches the row's child views so each bind skips the findViewById lookups.
	 */
	private class Holder {
		
		RelativeLayout itemMainRelative;
		LinearLayout itemMainLinear;
		TextView title;
		TextView ragSociale;
		TextView indirizzo;
		TextView telfisso;
		TextView telmobile;
		TextView note;
		TextView ubicazione;
		ImageView expand;
		ImageView callFisso;
		ImageView callMobile;
	};
	
	
	/**
	 * No refresh is triggered, so rows already on screen keep their old highlight until they are
	 * bound again.
	 */
	public void setJobUtposiz (int job) {
		this.jobUtposiz = job;
	}
	/**
	 * Builds the bold-labelled title. Example: prog 3.0, utPosiz 12, matricola "AB1" gives "Prog.
	 * 3.0", ten spaces, "Cod.Ute. 12", then a line break and "Matr. AB1". prog is a double, so a
	 * whole number still prints with ".0". The spaces are &nbsp; because HTML collapses ordinary
	 * spaces.
	 */
	private Spanned getFormattedText(double prog, int utPosiz, String matricola) {
		
		Spanned label = Html
				.fromHtml("<b>Prog.</b> " + prog + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b>Cod.Ute.</b> " + utPosiz + "<br><b>Matr.</b> "
						+ matricola);
		return label;
	}
}
