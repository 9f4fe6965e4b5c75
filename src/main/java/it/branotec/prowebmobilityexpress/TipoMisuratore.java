/*
 * Holds an integer meter type code and its label, with no setters. TipiMisuratoreAdapter and the
 * tests read it.
 */
package it.branotec.prowebmobilityexpress;

/**
 * Meter type: code/description pair.
 */
public class TipoMisuratore {

    private int codice;
    private String descrizione;

    public TipoMisuratore(int codice, String descrizione) {
        this.codice = codice;
        this.descrizione = descrizione;
    }

    public int getCodice() {
        return codice;
    }

    public String getDescrizione() {
        return descrizione;
    }
}
