/*
 * Keeps the data of one SessioneAttivitaMisuratore as plain mutable state: every field is public
 * and also has a getter and setter, and none of them checks or converts values. The constructor
 * fills the twenty fields from utposiz through status. The others, nuovaLettura through piombo,
 * stay at Java defaults (null, 0 or false) until a setter or direct assignment changes them.
 * ScattaPhotoDialog reaches the active instance through Helper.getSessioneAttivitaMisuratore(). It
 * puts utposiz into photo file names and deletes the file at photoPath or photoPathNuovoMisuratore
 * before a replacement photo is written.
 */
package it.branotec.prowebmobilityexpress;

public class SessioneAttivitaMisuratore {

    /**
     * ScattaPhotoDialog uses this as the first part of every photo file name; string concatenation
     * turns a null value into the text "null".
     */
    public String utposiz;
    public String iuteid;
    public String giro;
    public String progressivo;
    public String ututent;
    public String indirizzo;
    public String categoria;
    public String numeroComponenti;
    public String telefono;
    public String cellulare;
    public String matricolaMisuratore;
    public int sfere;
    public int calibro;
    public int tipo;
    public int accessibilita;
    public String noteLetturista;
    public String noteUbicazione;
    /**
     * Kept as text exactly as given; no date parsing happens in this class.
     */
    public String dateTimeUltimaLettura;
    /**
     * Text as well; getValoreUltimaLetturaOrZero maps a missing value to "0".
     */
    public String valoreUltimaLettura;

    /**
     * Set only through the constructor or setStatus; any int is accepted.
     */
    public int status;
    /**
     * Stays 0 until set. It is an int while valoreUltimaLettura is text, so comparing the two
     * needs the text parsed first.
     */
    public int nuovaLettura;
    /**
     * Remains null until setCausale or direct assignment gives it a value.
     */
    public CausaleExpress causale;
    /**
     * When set, ScattaPhotoDialog deletes this file before saving a new photo, either for whom
     * fotoultimalettura or when no sostituzione scope is given. Replacing the path here leaves the
     * old file alone.
     */
    public String photoPath;
    public String dateTimePhoto;
    /**
     * This field and those down to dateTimePhotoNuovoMisuratore are not set by the constructor.
     */
    public String matricolaNuovoMisuratore;
    public int sfereNuovoMisuratore;
    public int calibroNuovoMisuratore;
    public int tipoNuovoMisuratore;
    public int accessibilitaNuovoMisuratore;
    /**
     * An int, like nuovaLettura, so it holds 0 when never set.
     */
    public int letturaNuovoMisuratore;
    public CausaleExpress causaleNuovoMisuratore;
    /**
     * ScattaPhotoDialog deletes this file only for scope sostituzione with whom fotonuovalettura.
     */
    public String photoPathNuovoMisuratore;
    public String dateTimePhotoNuovoMisuratore;
    /**
     * Remains false until setUtenteAssente changes it.
     */
    public boolean utenteAssente;
    public Piombo piombo;

    /**
     * Stores its twenty arguments in the matching fields as given, nulls included.
     */
    public SessioneAttivitaMisuratore(String utposiz, String iuteid, String giro, String progressivo, String ututent,
                               String indirizzo, String categoria,String numeroComponenti,
                               String telefono,String cellulare,String matricolaMisuratore,int sfere,
                               int calibro,int tipo,int accessibilita,String noteLetturista,String noteUbicazione,
                               String dateTimeUltimaLettura,String valoreUltimaLettura,int status) {
        this.utposiz = utposiz;
        this.iuteid = iuteid;
        this.giro = giro;
        this.progressivo = progressivo;
        this.ututent = ututent;
        this.indirizzo = indirizzo;
        this.categoria = categoria;
        this.numeroComponenti = numeroComponenti;
        this.telefono = telefono;
        this.cellulare = cellulare;
        this.matricolaMisuratore = matricolaMisuratore;
        this.sfere = sfere;
        this.calibro = calibro;
        this.tipo = tipo;
        this.accessibilita = accessibilita;
        this.noteLetturista = noteLetturista;
        this.noteUbicazione = noteUbicazione;
        this.dateTimeUltimaLettura = dateTimeUltimaLettura;
        this.valoreUltimaLettura = valoreUltimaLettura;
        this.status = status;
    }

    public String getUtposiz() {
        return utposiz;
    }

    public void setUtposiz(String utposiz) {
        this.utposiz = utposiz;
    }

    public String getIuteid() {
        return iuteid;
    }

    public void setIuteid(String iuteid) {
        this.iuteid = iuteid;
    }

    public String getGiro() {
        return giro;
    }

    public void setGiro(String giro) {
        this.giro = giro;
    }

    public String getProgressivo() {
        return progressivo;
    }

    public void setProgressivo(String progressivo) {
        this.progressivo = progressivo;
    }

    public String getUtutent() {
        return ututent;
    }

    public void setUtutent(String ututent) {
        this.ututent = ututent;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public String getNumeroComponenti() {
        return numeroComponenti;
    }

    public void setNumeroComponenti(String numeroComponenti) {
        this.numeroComponenti = numeroComponenti;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getCellulare() {
        return cellulare;
    }

    public void setCellulare(String cellulare) {
        this.cellulare = cellulare;
    }

    public String getMatricolaMisuratore() {
        return matricolaMisuratore;
    }

    public void setMatricolaMisuratore(String matricolaMisuratore) {
        this.matricolaMisuratore = matricolaMisuratore;
    }

    public int getSfere() {
        return sfere;
    }

    public void setSfere(int sfere) {
        this.sfere = sfere;
    }

    public int getCalibro() {
        return calibro;
    }

    public void setCalibro(int calibro) {
        this.calibro = calibro;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public int getAccessibilita() {
        return accessibilita;
    }

    public void setAccessibilita(int accessibilita) {
        this.accessibilita = accessibilita;
    }

    public String getNoteLetturista() {
        return noteLetturista;
    }

    public void setNoteLetturista(String noteLetturista) {
        this.noteLetturista = noteLetturista;
    }

    public String getNoteUbicazione() {
        return noteUbicazione;
    }

    public void setNoteUbicazione(String noteUbicazione) {
        this.noteUbicazione = noteUbicazione;
    }

    public String getDateTimeUltimaLettura() {
        return dateTimeUltimaLettura;
    }

    public void setDateTimeUltimaLettura(String dateTimeUltimaLettura) {
        this.dateTimeUltimaLettura = dateTimeUltimaLettura;
    }

    public String getValoreUltimaLettura() {
        return valoreUltimaLettura;
    }

    /**
     * Passing null or the text "null" makes getValoreUltimaLetturaOrZero return "0".
     */
    public void setValoreUltimaLettura(String valoreUltimaLettura) {
        this.valoreUltimaLettura = valoreUltimaLettura;
    }

    /**
     * The last reading as shown and checked against: a missing one ("null") counts as 0.
     */
    public String getValoreUltimaLetturaOrZero() {
        // Examples: null gives "0", the text "null" gives "0", and "1234" is returned unchanged.
        // The comparison is case-sensitive, so "NULL" is returned as it is.
        return valoreUltimaLettura != null && !valoreUltimaLettura.equals("null") ? valoreUltimaLettura : "0";
    }

    public int getNuovaLettura() {
        return nuovaLettura;
    }

    /**
     * No range check is made, so negative values are stored as given.
     */
    public void setNuovaLettura(int nuovaLettura) {
        this.nuovaLettura = nuovaLettura;
    }

    public CausaleExpress getCausale() {
        return causale;
    }

    public void setCausale(CausaleExpress causale) {
        this.causale = causale;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    /**
     * Only the reference changes; the previous file is deleted by the photo dialog, not here.
     */
    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getDateTimePhoto() {
        return dateTimePhoto;
    }

    public void setDateTimePhoto(String dateTimePhoto) {
        this.dateTimePhoto = dateTimePhoto;
    }

    public String getMatricolaNuovoMisuratore() {
        return matricolaNuovoMisuratore;
    }

    public void setMatricolaNuovoMisuratore(String matricolaNuovoMisuratore) {
        this.matricolaNuovoMisuratore = matricolaNuovoMisuratore;
    }

    public int getSfereNuovoMisuratore() {
        return sfereNuovoMisuratore;
    }

    public void setSfereNuovoMisuratore(int sfereNuovoMisuratore) {
        this.sfereNuovoMisuratore = sfereNuovoMisuratore;
    }

    public int getCalibroNuovoMisuratore() {
        return calibroNuovoMisuratore;
    }

    public void setCalibroNuovoMisuratore(int calibroNuovoMisuratore) {
        this.calibroNuovoMisuratore = calibroNuovoMisuratore;
    }

    public int getTipoNuovoMisuratore() {
        return tipoNuovoMisuratore;
    }

    public void setTipoNuovoMisuratore(int tipoNuovoMisuratore) {
        this.tipoNuovoMisuratore = tipoNuovoMisuratore;
    }

    public int getAccessibilitaNuovoMisuratore() {
        return accessibilitaNuovoMisuratore;
    }

    public void setAccessibilitaNuovoMisuratore(int accessibilitaNuovoMisuratore) {
        this.accessibilitaNuovoMisuratore = accessibilitaNuovoMisuratore;
    }

    public int getLetturaNuovoMisuratore() {
        return letturaNuovoMisuratore;
    }

    public void setLetturaNuovoMisuratore(int letturaNuovoMisuratore) {
        this.letturaNuovoMisuratore = letturaNuovoMisuratore;
    }

    public CausaleExpress getCausaleNuovoMisuratore() {
        return causaleNuovoMisuratore;
    }

    public void setCausaleNuovoMisuratore(CausaleExpress causaleNuovoMisuratore) {
        this.causaleNuovoMisuratore = causaleNuovoMisuratore;
    }

    public String getPhotoPathNuovoMisuratore() {
        return photoPathNuovoMisuratore;
    }

    public void setPhotoPathNuovoMisuratore(String photoPathNuovoMisuratore) {
        this.photoPathNuovoMisuratore = photoPathNuovoMisuratore;
    }

    public String getDateTimePhotoNuovoMisuratore() {
        return dateTimePhotoNuovoMisuratore;
    }

    public void setDateTimePhotoNuovoMisuratore(String dateTimePhotoNuovoMisuratore) {
        this.dateTimePhotoNuovoMisuratore = dateTimePhotoNuovoMisuratore;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any int is stored; the class defines no allowed states.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isUtenteAssente() {
        return utenteAssente;
    }

    public void setUtenteAssente(boolean utenteAssente) {
        this.utenteAssente = utenteAssente;
    }

    public Piombo getPiombo() {
        return piombo;
    }

    /**
     * null is accepted and leaves piombo unset, as it is after construction.
     */
    public void setPiombo(Piombo piombo) {
        this.piombo = piombo;
    }
}
