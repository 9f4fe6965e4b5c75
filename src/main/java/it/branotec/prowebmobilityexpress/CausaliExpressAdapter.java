/*
 * Spinner adapter for causali that labels each CausaleExpress with getCnDesCau and shows a prompt
 * to pick one at position 0.
 */
package it.branotec.prowebmobilityexpress;

import android.content.Context;

import java.util.ArrayList;

public class CausaliExpressAdapter extends DescrizioneAdapter<CausaleExpress> {

    public CausaliExpressAdapter(Context context, int resource, ArrayList<CausaleExpress> causali) {
        super(context, resource, causali, "Selezionare una causale");
    }

    @Override
    protected String getDescrizione(CausaleExpress causale) {
        return causale.getCnDesCau();
    }
}
