/*
 * Spinner adapter for meter types, labelled by getDescrizione. The placeholder is null, so
 * position 0 shows its own description instead of a prompt.
 */
package it.branotec.prowebmobilityexpress;

import android.content.Context;

import java.util.ArrayList;

public class TipiMisuratoreAdapter extends DescrizioneAdapter<TipoMisuratore> {

    public TipiMisuratoreAdapter(Context context, int resource, ArrayList<TipoMisuratore> tipi) {
        super(context, resource, tipi, null);
    }

    @Override
    protected String getDescrizione(TipoMisuratore tipo) {
        return tipo.getDescrizione();
    }
}
