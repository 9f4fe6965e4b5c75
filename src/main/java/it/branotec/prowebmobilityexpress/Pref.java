/*
 * Stores session values as strings in a single private SharedPreferences file named
 * "mobilityexpresssession". Each setter writes one key and commits at once; each getter returns
 * the text "not found" when its key is absent. lastOperatoreExist checks for the key itself
 * instead of comparing with that default.
 */
package it.branotec.prowebmobilityexpress;

import android.content.Context;
import android.content.SharedPreferences;

public class Pref {

	Context con;
	SharedPreferences sharedpreferences;

	public Pref(Context con) {
		
		this.con = con;
		
		// Every Pref instance opens the same file, so values written through one instance can be
		// read through another.
		sharedpreferences = con.getSharedPreferences(
				"mobilityexpresssession", Context.MODE_PRIVATE);
		
	}


	public void setLastOperatore(String codiceOperatore) {
		
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("lastoperatore", codiceOperatore);
		// commit writes to disk synchronously on the calling thread; its boolean result is not
		// checked, in this setter or the others.
		editor.commit();
	}

	public String getLastOperatore() {
		
		// Callers can tell a missing value only by comparing with "not found", because this
		// default comes back as an ordinary string.
		return sharedpreferences.getString("lastoperatore", "not found");
	}


	public void setDescrizioneLastOperatore(String descrizione) {
		
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("descrizionelastoperatore", descrizione);
		editor.commit();
	}
	public String getDescrizioneLastOperatore() {
		
		return sharedpreferences.getString("descrizionelastoperatore", "not found");
	}
	
	
	
	public boolean lastOperatoreExist() {
	
		// Tests key presence, so it is true even if the stored value happens to be "not found".
		return sharedpreferences.contains("lastoperatore");
	}


	public void storeLastOpIdGoogle(String opIdGoogle) {

		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("lastopidgoogle", opIdGoogle);
		editor.commit();
	}


	public String getLastOpIdGoogle() {
		
		return sharedpreferences.getString("lastopidgoogle", "not found");
	}


	public void setLastDataSource(String dataSource) {
		
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("lastdatasource", dataSource);
		editor.commit();
	}
	public String getLastDataSource() {
		
		return sharedpreferences.getString("lastdatasource", "not found");
	}


	/**
	 * The key is the giro value itself: giro "G1" with presa "5" stores "5" under key "G1". No
	 * getter for these keys is defined here.
	 */
	public void setLastPresaForGiro(String presa, String giro) {
		
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(giro, presa);
		editor.commit();
	}
	
	public void setSMSAzienda(String numeroSMS) {
		
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("smsazienda", numeroSMS);
		editor.commit();
	}
	
	public String getSMSAzienda() {
		
		return sharedpreferences.getString("smsazienda", "not found");
	}
	
	public void setEmailAzienda(String emailAzienda) {
		
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("emailazienda", emailAzienda);
		editor.commit();
	}
	
	public String getEmailAzienda() {
		
		return sharedpreferences.getString("emailazienda", "not found");
	}
	
	public void setFaxAzienda(String faxAzienda) {
		
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("faxazienda", faxAzienda);
		editor.commit();
	}
	
	public String getFaxAzienda() {
		
		return sharedpreferences.getString("faxazienda", "not found");
	}
	
	public void setSitoAzienda(String sitoAzienda) {
		
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("sitoazienda", sitoAzienda);
		editor.commit();
	}
	
	public String getSitoAzienda() {
		
		return sharedpreferences.getString("sitoazienda", "not found");
	}
	
	public void setRagioneAzienda(String ragioneAzienda) {
		
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("ragioneazienda", ragioneAzienda);
		editor.commit();
	}
	
	public String getRagioneAzienda() {
		
		return sharedpreferences.getString("ragioneazienda", "not found");
	}
	
	public void setFtpCSVAzienda(String ftpCSVAzienda) {
		
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("ftpcsvazienda", ftpCSVAzienda);
		editor.commit();
	}
	
	public String getFtpCSVAzienda() {
		
		return sharedpreferences.getString("ftpcsvazienda", "not found");
	}

}
