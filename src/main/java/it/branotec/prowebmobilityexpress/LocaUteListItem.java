/*
 * Plain mutable record of nine values. The constructor sets all of them, and each has a getter and
 * setter that read or write the field directly, with no validation, defaults or copying. The seven
 * String fields may therefore hold null, while the two numeric ones are primitives holding
 * whatever the constructor or setters received.
 */
package it.branotec.prowebmobilityexpress;

public class LocaUteListItem {

    /**
     * Held as a double, so a whole number formats with a fraction, e.g. String.valueOf on 12 gives
     * "12.0".
     */
    private double progressivo;
    private int utposiz;
    private String ragioneSociale;
    private String matricola;
    private String indirizzo;
    private String telfisso;
    private String telmobile;
    private String note;
    private String ubicazione;

    /**
     * Arguments follow the field order; mixing up the adjacent String parameters compiles
     * silently, since all seven share one type.
     */
    public LocaUteListItem(double progressivo, int utposiz, String ragioneSociale, String matricola, String indirizzo, String telfisso, String telmobile, String note, String ubicazione) {
        this.progressivo = progressivo;
        this.utposiz = utposiz;
        this.ragioneSociale = ragioneSociale;
        this.matricola = matricola;
        this.indirizzo = indirizzo;
        this.telfisso = telfisso;
        this.telmobile = telmobile;
        this.note = note;
        this.ubicazione = ubicazione;
    }

    public double getProgressivo() {
        return progressivo;
    }

    public void setProgressivo(double progressivo) {
        this.progressivo = progressivo;
    }

    public int getUtposiz() {
        return utposiz;
    }

    public void setUtposiz(int utposiz) {
        this.utposiz = utposiz;
    }

    public String getRagioneSociale() {
        return ragioneSociale;
    }

    public void setRagioneSociale(String ragioneSociale) {
        this.ragioneSociale = ragioneSociale;
    }

    public String getMatricola() {
        return matricola;
    }

    public void setMatricola(String matricola) {
        this.matricola = matricola;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public String getTelfisso() {
        return telfisso;
    }

    public void setTelfisso(String telfisso) {
        this.telfisso = telfisso;
    }

    public String getTelmobile() {
        return telmobile;
    }

    public void setTelmobile(String telmobile) {
        this.telmobile = telmobile;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getUbicazione() {
        return ubicazione;
    }

    public void setUbicazione(String ubicazione) {
        this.ubicazione = ubicazione;
    }
}
