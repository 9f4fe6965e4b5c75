/*
 * Holds one causale record as a mutable data object: an integer id, a code and a description, nine
 * integer event fields, three string fields and one further integer field. The single constructor
 * sets all sixteen fields, and each field has a plain getter and setter that store or return
 * values with no checks. No validation is done and no copies are made, so nulls and any int value
 * are kept as given. The class does not override equals or hashCode, so two instances with the
 * same values still compare as different objects.
 */
package it.branotec.prowebmobilityexpress;

public class CausaleExpress {
    /**
     * The name suggests a local-database id, but this class only stores the value and never reads
     * or checks it.
     */
    private int idCausaleInnerDb;
    private String cnCodCau;
    private String cnDesCau;
    /**
     * The nine event fields hold unrelated ints with no range limits; nothing in this class links
     * one event field to another.
     */
    private int cnEvento01;
    private int cnEvento02;
    private int cnEvento03;
    private int cnEvento04;
    private int cnEvento05;
    private int cnEvento06;
    private int cnEvento07;
    private int cnEvento08;
    private int cnEvento09;
    private String cnAggUtStato;
    private String cnScriviCm;
    private int cnMobExpressTent;
    private String cnScartaLe;

    /**
     * All sixteen parameters are positional, and many share the same type. Swapping two of them,
     * such as cnEvento03 and cnEvento04, still compiles and quietly stores the values in the wrong
     * fields, so callers must follow this exact order.
     */
    public CausaleExpress(int idCausaleInnerDb, String cnCodCau, String cnDesCau, int cnEvento01, int cnEvento02, int cnEvento03, int cnEvento04, int cnEvento05, int cnEvento06, int cnEvento07, int cnEvento08, int cnEvento09, String cnAggUtStato, String cnScriviCm, int cnMobExpressTent, String cnScartaLe) {
        this.idCausaleInnerDb = idCausaleInnerDb;
        this.cnCodCau = cnCodCau;
        this.cnDesCau = cnDesCau;
        this.cnEvento01 = cnEvento01;
        this.cnEvento02 = cnEvento02;
        this.cnEvento03 = cnEvento03;
        this.cnEvento04 = cnEvento04;
        this.cnEvento05 = cnEvento05;
        this.cnEvento06 = cnEvento06;
        this.cnEvento07 = cnEvento07;
        this.cnEvento08 = cnEvento08;
        this.cnEvento09 = cnEvento09;
        this.cnAggUtStato = cnAggUtStato;
        this.cnScriviCm = cnScriviCm;
        this.cnMobExpressTent = cnMobExpressTent;
        this.cnScartaLe = cnScartaLe;
    }

    public int getIdCausaleInnerDb() {
        return idCausaleInnerDb;
    }

    /**
     * This setter and the ones below change the instance in place, so any code that holds a
     * reference to the same object sees the new value at once.
     */
    public void setIdCausaleInnerDb(int idCausaleInnerDb) {
        this.idCausaleInnerDb = idCausaleInnerDb;
    }

    public String getCnCodCau() {
        return cnCodCau;
    }

    public void setCnCodCau(String cnCodCau) {
        this.cnCodCau = cnCodCau;
    }

    public String getCnDesCau() {
        return cnDesCau;
    }

    public void setCnDesCau(String cnDesCau) {
        this.cnDesCau = cnDesCau;
    }

    public int getCnEvento01() {
        return cnEvento01;
    }

    public void setCnEvento01(int cnEvento01) {
        this.cnEvento01 = cnEvento01;
    }

    public int getCnEvento02() {
        return cnEvento02;
    }

    public void setCnEvento02(int cnEvento02) {
        this.cnEvento02 = cnEvento02;
    }

    public int getCnEvento03() {
        return cnEvento03;
    }

    public void setCnEvento03(int cnEvento03) {
        this.cnEvento03 = cnEvento03;
    }

    public int getCnEvento04() {
        return cnEvento04;
    }

    public void setCnEvento04(int cnEvento04) {
        this.cnEvento04 = cnEvento04;
    }

    public int getCnEvento05() {
        return cnEvento05;
    }

    public void setCnEvento05(int cnEvento05) {
        this.cnEvento05 = cnEvento05;
    }

    public int getCnEvento06() {
        return cnEvento06;
    }

    public void setCnEvento06(int cnEvento06) {
        this.cnEvento06 = cnEvento06;
    }

    public int getCnEvento07() {
        return cnEvento07;
    }

    public void setCnEvento07(int cnEvento07) {
        this.cnEvento07 = cnEvento07;
    }

    public int getCnEvento08() {
        return cnEvento08;
    }

    public void setCnEvento08(int cnEvento08) {
        this.cnEvento08 = cnEvento08;
    }

    public int getCnEvento09() {
        return cnEvento09;
    }

    public void setCnEvento09(int cnEvento09) {
        this.cnEvento09 = cnEvento09;
    }

    public String getCnAggUtStato() {
        return cnAggUtStato;
    }

    public void setCnAggUtStato(String cnAggUtStato) {
        this.cnAggUtStato = cnAggUtStato;
    }

    public String getCnScriviCm() {
        return cnScriviCm;
    }

    public void setCnScriviCm(String cnScriviCm) {
        this.cnScriviCm = cnScriviCm;
    }

    public int getCnMobExpressTent() {
        return cnMobExpressTent;
    }

    public void setCnMobExpressTent(int cnMobExpressTent) {
        this.cnMobExpressTent = cnMobExpressTent;
    }

    public String getCnScartaLe() {
        return cnScartaLe;
    }

    public void setCnScartaLe(String cnScartaLe) {
        this.cnScartaLe = cnScartaLe;
    }
}
