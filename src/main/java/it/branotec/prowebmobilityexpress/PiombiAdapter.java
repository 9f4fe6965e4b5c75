/*
 * Spinner adapter for seal tools. It labels each Piombo with its description field and shows a
 * prompt to pick one at position 0.
 */
package it.branotec.prowebmobilityexpress;

import android.content.Context;

import java.util.ArrayList;

public class PiombiAdapter extends DescrizioneAdapter<Piombo> {

    public PiombiAdapter(Context context, int resource, ArrayList<Piombo> piombi) {
        super(context, resource, piombi, "Selezionare una piombatrice");
    }

    @Override
    protected String getDescrizione(Piombo piombo) {
        return piombo.description;
    }
}
