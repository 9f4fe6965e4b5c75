/*
 * Plain holder for an operator's code, password, description and logged-in flag as built by its
 * caller. Only the code and the description can be read back.
 */
package it.branotec.prowebmobilityexpress;

/**
 * An operator as stored in InnerDb.
 */
public class Operatore {

    private String codice;
    private String password;
    private String descrizione;
    private boolean islogged;

    public Operatore(String codice, String password, String descrizione, boolean islogged) {
        this.codice = codice;
        this.password = password;
        this.descrizione = descrizione;
        this.islogged = islogged;
    }

    public String getCodice() {
        return codice;
    }

    public String getDescrizione() {
        return descrizione;
    }
}
