/*
 * Click listener that fires ACTION_DIAL with a tel: URI built from the stored number. The dialer
 * opens with the number filled in, and the user still places the call.
 */
package it.branotec.prowebmobilityexpress;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the dialer on the given number.
 */
public class PhoneClickListener implements View.OnClickListener {

    private String number;
    private Context context;

    public PhoneClickListener(String number, Context context) {
        this.number = number;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
