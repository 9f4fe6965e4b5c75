/*
 * Shows a header and body message in a popup centered on the activity, with a close control that
 * dismisses it. The constructor builds the view and the PopupWindow once; show only displays it.
 * When Helper.isActivityVisible() returns false, show uses a long Toast with "header: body" in
 * place of the popup.
 */
package it.branotec.prowebmobilityexpress;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

public class PopIt {

	private View layout;
	private TextView headerTV;
	private TextView bodyTV;
	private ImageView closeButton;
	private PopupWindow pop;

	private Activity ac;
	private String header;
	private String body;

	public PopIt(Activity ac, String header, String body) {
		super();

		this.ac = ac;
		this.header = header;
		this.body = body;

		LayoutInflater layoutInflater = (LayoutInflater) ac
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent, so the popup's own constructor supplies the size.
		layout = layoutInflater.inflate(R.layout.pop_it, null);

		headerTV = layout.findViewById(R.id.pop_it_header_textview);
		headerTV.setText(header);

		bodyTV = layout.findViewById(R.id.pop_it_body_textview);
		bodyTV.setText(body);

		closeButton = layout.findViewById(R.id.pop_it_closebutton_textview);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dismiss();
			}
		});

		// The last argument false means the popup is not focusable.
		pop =new PopupWindow(layout, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, false);

	}

	@SuppressLint("NewApi")
	public void show() {

		// Example: header "Errore" and body "Timeout" produce the toast text "Errore: Timeout".
		if (!Helper.isActivityVisible()) {

			Toast toast = Toast.makeText(ac, this.header + ": " + this.body,
					Toast.LENGTH_LONG);
			toast.show();

		} else {

			pop.showAtLocation(ac.getWindow().getDecorView(), Gravity.CENTER,
					0, 0);
			// Called after showAtLocation, since it works on the popup once it is showing.
			Helper.dimBehind(pop);

		}
	}

	public void dismiss() {

		pop.dismiss();
	}
}
