/*
 * Keeps the app's local SQLite store of four tables: operatori, causaliexpress, tipimisuratore and
 * piombi. Operatori rows carry an islogged flag that loginOperatore and logoutOperatore rewrite
 * and the getters read back, and their passwords are stored as salted PBKDF2 strings. The three
 * other tables are emptied by their refresh methods (drop and recreate), filled one row at a time
 * by the add methods, and returned as lists that hold a single null element when the table is
 * empty. Every public method except the constructor opens a writable handle and closes it before
 * returning, and the add and read methods catch SQL errors and only log them.
 */
package it.branotec.prowebmobilityexpress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class InnerDb extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "prowebmobilityexpress";
    /**
     * Any rise in this number makes SQLiteOpenHelper run onUpgrade on the next open, which drops
     * all four tables, so stored operatori, their login flags and every list are lost.
     */
    private static final int DATABASE_VERSION = 4;
    private Context context;

    public InnerDb(Context context) {
        // No cursor factory is given, so queries return default cursors; SQLiteOpenHelper only
        // creates or opens the file at the first getWritableDatabase call, not here.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * SQLiteOpenHelper runs this only when the database file is new; onUpgrade and clearDb call it
     * again after dropping everything. The causaliexpress, tipimisuratore and piombi definitions
     * are repeated in the three refresh methods and must stay identical, or rows written after a
     * refresh would no longer fit the add and read methods.
     */
    @Override
    public void onCreate(SQLiteDatabase _db) {
        // create tables
        String CREATE_STORE_TABLE = "CREATE TABLE operatori ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "codice TEXT, "+
                "descrizione TEXT, "+
                "password TEXT, "+
                "islogged INTEGER)";
        _db.execSQL(CREATE_STORE_TABLE);
        CREATE_STORE_TABLE = "CREATE TABLE causaliexpress ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cncodcau TEXT, "+
                "cndescau TEXT, "+
                "cnevento01 INTEGER, "+
                "cnevento02 INTEGER, "+
                "cnevento03 INTEGER, "+
                "cnevento04 INTEGER, "+
                "cnevento05 INTEGER, "+
                "cnevento06 INTEGER, "+
                "cnevento07 INTEGER, "+
                "cnevento08 INTEGER, "+
                "cnevento09 INTEGER, "+
                "cnaggutstato TEXT, "+
                "cnscrivicm TEXT, "+
                "cnmobexpresstent TEXT, "+
                "cnscartale TEXT)";
        _db.execSQL(CREATE_STORE_TABLE);
        CREATE_STORE_TABLE = "CREATE TABLE tipimisuratore ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "codicetipo INTEGER, "+
                "descrizionetipo TEXT)";
        _db.execSQL(CREATE_STORE_TABLE);
        CREATE_STORE_TABLE = "CREATE TABLE piombi ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "codicepiombo INTEGER, "+
                "descrizionepiombo TEXT)";
        _db.execSQL(CREATE_STORE_TABLE);

    }

    /**
     * Nothing is migrated, whatever oldVersion is: the tables are dropped and rebuilt empty, so
     * after an upgrade no operatore is logged in and every list is empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
        _db.execSQL("DROP TABLE IF EXISTS operatori");
        _db.execSQL("DROP TABLE IF EXISTS causaliexpress");
        _db.execSQL("DROP TABLE IF EXISTS tipimisuratore");
        _db.execSQL("DROP TABLE IF EXISTS piombi");

        onCreate(_db);
    }

    /**
     * Performs on demand the same reset as onUpgrade, through the same drop-then-onCreate steps on
     * a fresh writable handle. Unlike the add and read methods it catches nothing, so an
     * SQLException from execSQL reaches the caller.
     */
    public void clearDb() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Drop table if exists
        db.execSQL("DROP TABLE IF EXISTS operatori");
        db.execSQL("DROP TABLE IF EXISTS piombi");
        db.execSQL("DROP TABLE IF EXISTS causaliexpress");
        db.execSQL("DROP TABLE IF EXISTS tipimisuratore");

        // create tables if dropped
        onCreate(db);
        db.close();
    }

    /**
     * The new operator starts logged out. Only a salted hash of the password is kept, since
     * nothing reads it back. An insert failure is only logged, so the caller gets no
     * signal that the row is missing.
     */
    public void addOperatore(String codice, String descrizione, String password) {
        // add one operatore
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("codice", codice);
        cv.put("descrizione", descrizione);
        // Each call draws a fresh salt, so adding the same password twice stores two different
        // strings; checking a password later means re-deriving with the salt found before the
        // colon.
        cv.put("password", hash(password));
        cv.put("islogged", 0);
        try {
            db.insertOrThrow("operatori", null, cv);
        } catch (SQLException _e) {
            log("InnerDb", "addOperatore() -> Error: " + _e.getMessage());
            db.close();
        }

        db.close();

        Log.d("InnerDb", "addOperatore() -> Success");
    }

    /**
     * Returns the row whose islogged flag is set, as left by loginOperatore, or null when none is
     * set or the query fails. The query has no ORDER BY, so if several rows were flagged the
     * result is whichever SQLite yields first.
     */
    public Operatore getActiveOperatore() {
        // get one operatore
        SQLiteDatabase db = this.getWritableDatabase();
        Operatore operatore = null;

        try {

            Cursor cursore = db.rawQuery("SELECT * FROM operatori WHERE islogged > 0", null);

            if (cursore.getCount() < 1) {
                log("InnerDb", "getActiveOperatore() -> no active operatore found");
            } else {
                cursore.moveToFirst();
                // The constructor takes codice, password, descrizione in that order, and the
                // password argument is the stored salt:hash string produced by hash, not the plain
                // text.
                operatore = new Operatore(   cursore.getString(cursore.getColumnIndex("codice")),
                        cursore.getString(cursore.getColumnIndex("password")),
                        cursore.getString(cursore.getColumnIndex("descrizione")),
                        (cursore.getInt(cursore.getColumnIndex("islogged")) > 0));
            }

            cursore.close();
        } catch (SQLiteException _e) {
            log("InnerDb", "getActiveOperatore() -> Error: " + _e.getMessage());
            db.close();
        }

        db.close();

        return operatore;
    }



    /**
     * True when at least one row has the given codice, so duplicate codes also count; a query
     * error gives false, the same answer as an unknown code.
     */
    public boolean existOperatore(String codiceOperatore) {
        boolean _result;
        SQLiteDatabase db = this.getWritableDatabase();

        // String.valueOf on a null String yields the text "null", so a null argument searches for
        // that literal code instead of matching rows with a NULL codice.
        try {
            // check if operatore exists
            Cursor cursore = db.rawQuery("SELECT * FROM operatori WHERE codice=?",
                    new String[]{String.valueOf(codiceOperatore)});

            if (cursore.getCount() < 1) {
                _result = false;
            } else {
                _result = true;
            }
            cursore.close();

        } catch (SQLiteException _e) {
            log("InnerDb operatoreExist()", "Error: " + _e.getMessage());
            db.close();
            _result = false;
        }

        db.close();

        return _result;
    }


    /**
     * Sets the flag on the given code first, then clears it on all other rows, leaving at most
     * that code logged in. An unknown code still runs the second update, so everyone else is
     * logged out anyway.
     */
    public void loginOperatore(String codiceOperatore) {

        SQLiteDatabase db = this.getWritableDatabase();

        // make the operatore login in
        ContentValues newValues = new ContentValues();
        newValues.put("islogged", 1);
        if (db.update("operatori", newValues, "codice=?", new String[]{String.valueOf(codiceOperatore)}) < 1) {
            log("InnerDb", "loginOperatore() -> Error: cannot activate operatore " + codiceOperatore);
        }

        // deactivate other operatore
        newValues = new ContentValues();
        newValues.put("islogged", 0);
        // Example: with A and B stored, loginOperatore("A") has set A to 1 and now sets B to 0;
        // with only A stored this update matches zero rows and only the warning is logged. Rows
        // whose codice is NULL match neither codice=? nor codice !=? in SQL, so their flag is left
        // as it was.
        if (db.update("operatori", newValues, "codice !=?", new String[]{String.valueOf(codiceOperatore)}) < 1) {
            log("InnerDb", "loginOperatore() -> Warning: cannot deactivate other operatori in database or only one operatore is present");
        }

        db.close();
    }

    /**
     * Both updates write 0, one for the given code and one for every other code, so every row with
     * a non-null codice ends up logged out, whichever code is passed.
     */
    public void logoutOperatore(String codiceOperatore) {
        SQLiteDatabase db = this.getWritableDatabase();

        // deactivate the current operatore
        ContentValues newValues = new ContentValues();
        newValues.put("islogged", 0);
        if (db.update("operatori", newValues, "codice=?", new String[]{String.valueOf(codiceOperatore)}) < 1) {
            log("InnerDb", "logoutOperatore() -> Error: cannot deactivate operatore " + codiceOperatore);
        }

        // deactivate other operatore
        newValues = new ContentValues();
        newValues.put("islogged", 0);
        if (db.update("operatori", newValues, "codice !=?", new String[]{String.valueOf(codiceOperatore)}) < 1) {
            log("InnerDb", "logoutOperatore() -> Warning: cannot deactivate other operatori in database or only one operatore is present");
        }
        db.close();
    }

    /**
     * Looks up by code regardless of login state and returns the first match, or null when there
     * is none or the query fails; a null argument behaves as in existOperatore.
     */
    public Operatore getOperatore(String codiceOperatore) {
        // get one operatore
        SQLiteDatabase db = this.getWritableDatabase();
        Operatore operatore = null;

        try {


            Cursor cursore = db.rawQuery("SELECT * FROM operatori WHERE codice=?",
                    new String[]{String.valueOf(codiceOperatore)});

            if (cursore.getCount() < 1) {
                log("InnerDb", "getOperatore() -> Operatore not found");
            } else {
                cursore.moveToFirst();
                operatore = new Operatore(   cursore.getString(cursore.getColumnIndex("codice")),
                        cursore.getString(cursore.getColumnIndex("password")),
                        cursore.getString(cursore.getColumnIndex("descrizione")),
                        (cursore.getInt(cursore.getColumnIndex("islogged")) > 0));
            }

            cursore.close();
        } catch (SQLiteException _e) {
            log("InnerDb", "getOperatore() -> Error: " + _e.getMessage());
            db.close();
        }

        db.close();

        return operatore;
    }

    /**
     * Drops and recreates the table instead of deleting rows. Dropping also removes its
     * AUTOINCREMENT counter, so the first causale added afterwards gets the smallest id, which is
     * the row getListaCausali places first. Unlike addCausale, this method does not catch errors.
     */
    public void refreshCausali() {
        // clear all causali data
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS causaliexpress");

        // recreate causali table
        String CREATE_STORE_TABLE = "CREATE TABLE causaliexpress ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cncodcau TEXT, "+
                "cndescau TEXT, "+
                "cnevento01 INTEGER, "+
                "cnevento02 INTEGER, "+
                "cnevento03 INTEGER, "+
                "cnevento04 INTEGER, "+
                "cnevento05 INTEGER, "+
                "cnevento06 INTEGER, "+
                "cnevento07 INTEGER, "+
                "cnevento08 INTEGER, "+
                "cnevento09 INTEGER, "+
                "cnaggutstato TEXT, "+
                "cnscrivicm TEXT, "+
                "cnmobexpresstent TEXT, "+
                "cnscartale TEXT)";
        db.execSQL(CREATE_STORE_TABLE);

        db.close();

    }


    public void addCausale(String cnCodCau, String cnDesCau, int cnEvento01, int cnEvento02, int cnEvento03,
                          int cnEvento04, int cnEvento05, int cnEvento06, int cnEvento07, int cnEvento08, int cnEvento09,
                          String cnAggUtStato, String cnScriviCm, int cnMobExpressTent, String cnScartaLe) {
        // add one causale
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("cncodcau", cnCodCau);
        cv.put("cndescau", cnDesCau);
        cv.put("cnevento01", cnEvento01);
        cv.put("cnevento02", cnEvento02);
        cv.put("cnevento03", cnEvento03);
        cv.put("cnevento04", cnEvento04);
        cv.put("cnevento05", cnEvento05);
        cv.put("cnevento06", cnEvento06);
        cv.put("cnevento07", cnEvento07);
        cv.put("cnevento08", cnEvento08);
        cv.put("cnevento09", cnEvento09);
        // SQLite column names are case-insensitive, so this mixed-case key still fills the
        // cnaggutstato column.
        cv.put("cnAggUtStato", cnAggUtStato);
        cv.put("cnscrivicm", cnScriviCm);
        cv.put("cnscartale", cnScartaLe);
        // An int written into the TEXT column cnmobexpresstent is stored as text by SQLite's
        // column affinity; getListaCausali reads it back with getInt, which converts it to a
        // number again.
        cv.put("cnmobexpresstent", cnMobExpressTent);
        try {
            db.insertOrThrow("causaliexpress", null, cv);
        } catch (SQLException _e) {
            log("InnerDb", "addCausale() -> Error: " + _e.getMessage());
            db.close();
        }

        db.close();

        Log.d("InnerDb", "addCausale() -> Success");
    }

    /**
     * The first inserted row (the placeholder) comes first, the rest ordered by cndescau. An empty
     * table yields a list holding one null element, not an empty list, so callers must check items
     * for null. After a query error, the list holds
     * whatever was read before it.
     */
    public ArrayList<CausaleExpress> getListaCausali() {
        CausaleExpress causale = null;
        ArrayList<CausaleExpress> output = new ArrayList<CausaleExpress>();
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // The first sort key is 0 only for the smallest id and 1 for every other row. Example:
            // ids 1 "Z", 2 "B", 3 "A" give keys 0, 1, 1, so the order is Z, then A and B sorted by
            // cndescau.
            String query = "SELECT * FROM causaliexpress ORDER BY id > (SELECT MIN(id) FROM causaliexpress), cndescau ASC";
            Cursor cursore = db.rawQuery(query, null);
            if (cursore.getCount() < 1) {
                log("InnerDb", "getListaCausali() -> no causali found");
                output.add(causale);
            } else {
                // retrieve all causali
                cursore.moveToFirst();

                do {
                    // The row id is carried into each CausaleExpress, unlike the tipimisuratore
                    // and piombi lists, which keep only code and description.
                    causale = new CausaleExpress(cursore.getInt(cursore.getColumnIndex("id")),
                                                 cursore.getString(cursore.getColumnIndex("cncodcau")),
                                                 cursore.getString(cursore.getColumnIndex("cndescau")),
                                                 cursore.getInt(cursore.getColumnIndex("cnevento01")), cursore.getInt(cursore.getColumnIndex("cnevento02")),
                                                 cursore.getInt(cursore.getColumnIndex("cnevento03")), cursore.getInt(cursore.getColumnIndex("cnevento04")),
                                                 cursore.getInt(cursore.getColumnIndex("cnevento05")), cursore.getInt(cursore.getColumnIndex("cnevento06")),
                                                 cursore.getInt(cursore.getColumnIndex("cnevento07")), cursore.getInt(cursore.getColumnIndex("cnevento08")),
                                                 cursore.getInt(cursore.getColumnIndex("cnevento09")), cursore.getString(cursore.getColumnIndex("cnaggutstato")),
                                                 cursore.getString(cursore.getColumnIndex("cnscrivicm")), cursore.getInt(cursore.getColumnIndex("cnmobexpresstent")),
                                                 cursore.getString(cursore.getColumnIndex("cnscartale")));
                    output.add(causale);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException _e) {
            log("InnerDb", "getListaCausali() -> Error: " + _e.getMessage());
            db.close();
        }
        db.close();
        // On an empty table this reports 1, since the null placeholder element is counted.
        log("InnerDb", "getListaCausali() -> Found: " + output.size());
        return output;
    }

    /**
     * PBKDF2 of the password with a random salt, stored as "salt:hash" in Base64.
     */
    private static String hash(String password) {
        // PBKDF2 with HMAC-SHA1 runs 10000 iterations over a 16-byte salt and yields a 256-bit,
        // 32-byte key. Base64 with NO_WRAP adds no line breaks, so the 16 bytes become 24
        // characters and the 32 bytes 44, giving a 69-character stored value with the colon. A
        // null password throws NullPointerException at toCharArray.
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Raised when the algorithm is unavailable or the key spec is rejected. Because it is
            // unchecked, addOperatore needs no throws clause, and addOperatore does not catch it
            // because it catches only SQLException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a debug log line; every caller carries on after reporting.
     */
    private void log(String from, String msg) {
        Log.d(from, msg);
    }

    /**
     * Appends one tipimisuratore row; duplicate codicetipo values are not checked and are stored
     * side by side.
     */
    public void addTipoMisuratore(int codiceTipo, String descrizioneTipo) {
        // add one tipo misuratore
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("codicetipo", codiceTipo);
        cv.put("descrizionetipo", descrizioneTipo);
        try {
            db.insertOrThrow("tipimisuratore", null, cv);
        } catch (SQLException _e) {
            log("InnerDb", "addTipoMisuratore() -> Error: " + _e.getMessage());
            db.close();
        }

        db.close();

        Log.d("InnerDb", "addTipoMisuratore() -> Success");
    }

    /**
     * Rows come back sorted by codicetipo, and an empty table yields a one-element list holding
     * null, as in getListaCausali. The id column is not read, so each TipoMisuratore carries only
     * code and description.
     */
    public ArrayList<TipoMisuratore> getListaTipiMisuratore() {
        TipoMisuratore tipo = null;
        ArrayList<TipoMisuratore> output = new ArrayList<TipoMisuratore>();
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            String query = "SELECT * FROM tipimisuratore ORDER BY codicetipo ASC";
            Cursor cursore = db.rawQuery(query, null);
            if (cursore.getCount() < 1) {
                log("InnerDb", "getListaTipiMisuratore() -> no tipomisuratore found");
                output.add(tipo);
            } else {
                // retrieve all tipi misuratore
                cursore.moveToFirst();
                do {
                    tipo = new TipoMisuratore(cursore.getInt(cursore.getColumnIndex("codicetipo")), cursore.getString(cursore.getColumnIndex("descrizionetipo")));
                    output.add(tipo);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException _e) {
            log("InnerDb", "getListaTipiMisuratore() -> Error: " + _e.getMessage());
            db.close();
        }
        db.close();
        log("InnerDb", "getListaTipiMisuratore() -> Found: " + output.size());
        return output;
    }

    /**
     * Empties tipimisuratore by dropping and recreating it; the definition must match onCreate's.
     * Unlike addTipoMisuratore, this method does not catch errors.
     */
    public void refreshTipiMisuratore() {
        // clear all tipi misuratore data
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS tipimisuratore");

        // recreate tipi misuratore table
        String CREATE_STORE_TABLE = "CREATE TABLE tipimisuratore ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "codicetipo INTEGER, "+
                "descrizionetipo TEXT)";
        db.execSQL(CREATE_STORE_TABLE);

        db.close();

    }

    /**
     * Appends one piombi row; duplicate codicepiombo values are stored without checks.
     */
    public void addPiombo(int codicePiombo, String descrizionePiombo) {
        // add one piombo
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("codicepiombo", codicePiombo);
        cv.put("descrizionepiombo", descrizionePiombo);
        try {
            db.insertOrThrow("piombi", null, cv);
        } catch (SQLException _e) {
            log("InnerDb", "addPiombo() -> Error: " + _e.getMessage());
            db.close();
        }

        db.close();

        Log.d("InnerDb", "addPiombo() -> Success");
    }

    /**
     * Sorted by codicepiombo ascending. An empty table yields a list holding one null element, and
     * a query error returns whatever rows were read before it.
     */
    public ArrayList<Piombo> getListaPiombi() {
        Piombo piombo = null;
        ArrayList<Piombo> output = new ArrayList<Piombo>();
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            String query = "SELECT * FROM piombi ORDER BY codicepiombo ASC";
            Cursor cursore = db.rawQuery(query, null);
            if (cursore.getCount() < 1) {
                log("InnerDb", "getListaPiombi() -> no piombi found");
                output.add(piombo);
            } else {
                // retrieve all piombi
                cursore.moveToFirst();
                do {
                    piombo = new Piombo(cursore.getInt(cursore.getColumnIndex("codicepiombo")), cursore.getString(cursore.getColumnIndex("descrizionepiombo")));
                    output.add(piombo);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException _e) {
            log("InnerDb", "getListaPiombi() -> Error: " + _e.getMessage());
            db.close();
        }
        db.close();
        log("InnerDb", "getListaPiombi() -> Found: " + output.size());
        return output;
    }

    /**
     * Empties piombi by dropping and recreating it; the column list must match onCreate's, and
     * this method does not catch errors.
     */
    public void refreshListaPiombi() {
        // clear all piombi data
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS piombi");

        // recreate piombi table
        String CREATE_STORE_TABLE = "CREATE TABLE piombi ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "codicepiombo INTEGER, "+
                "descrizionepiombo TEXT)";
        db.execSQL(CREATE_STORE_TABLE);

        db.close();

    }

}
