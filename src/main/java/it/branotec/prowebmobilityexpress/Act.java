/*
 * Holds the action keys that label network requests and the replies that come back for them. A key
 * is passed to Connection with each request, and subscribers compare the returned
 * ConnectionEvent's action against these keys with equals to pick out their own replies.
 */
package it.branotec.prowebmobilityexpress;

public class Act
{
	public static String NO_CONNECTION = "it.branotec.prowebmobilityexpress.noconnection";
	/**
	 * Each value is distinct, so a subscriber's equals test never confuses one reply with another;
	 * these fields are not final, so reassigning one would break that pairing at runtime.
	 */
	public static String LOGIN_RESPONSE = "it.branotec.prowebmobilityexpress.login.response";
	public static String LOGOUT_RESPONSE = "it.branotec.prowebmobilityexpress.logout.response";
	public static String UPDATE_OPGOOGLEID = "it.branotec.prowebmobilityexpress.updateopgoogleid.response";
	public static String SEARCH_UTENZA = "it.branotec.prowebmobilityexpress.searchutenza.response";
	public static String GET_UTENZA = "it.branotec.prowebmobilityexpress.getutenza.response";
	public static String PHOTO_TAKEN = "it.branotec.prowebmobilityexpress.phototaken.response";
	public static String SYNCHRO_OPERAZIONE_GENERICA = "it.branotec.prowebmobilityexpress.synchrooperazionegenerica.response";
	public static String ASSEGNA_GIRO_E_PROGRESSIVO = "it.branotec.prowebmobilityexpress.assegnagiroprogressivo.response";
	public static String LOCALIZZA_UTENZA = "it.branotec.prowebmobilityexpress.localizzautenza.response";
}
