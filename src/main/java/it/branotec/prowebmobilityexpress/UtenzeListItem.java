/*
 * Plain mutable record for one row of the user list, filled through the constructor and read by
 * UtenzeListAdapter. Besides the record fields, it carries the search context: byPosiz and query,
 * which the adapter uses to pick highlight colours and mark matches in the meter serial.
 */
package it.branotec.prowebmobilityexpress;

public class UtenzeListItem
{
	/**
	 * Rendered by the adapter as "Codice Utente" through string concatenation.
	 */
	private int utPosiz;
	/**
	 * Rendered by the adapter as "Codice App".
	 */
	private int iuteId;
	private String ututent;
	/**
	 * Searched by the adapter for query, with every match highlighted.
	 */
	private String matricolamisuratore;
	/**
	 * The adapter only labels the values "A", "#" and "S". Any other value yields an empty label.
	 */
	private String statoMisuratore;
	/**
	 * Stored and exposed here, but the adapter does not display it.
	 */
	private String previstaSostituzione;
	private String address;
	/**
	 * Swaps the two highlight colours between the serial match and the user code.
	 */
	private boolean byPosiz;
	/**
	 * Must be non-null, because the adapter calls replace with it on the serial.
	 */
	private String query;

	public UtenzeListItem(int utPosiz, int iuteId, String ututent, String matricolamisuratore, String statoMisuratore, String previstaSostituzione, String address, boolean byPosiz, String query)
	{
		super();
		this.utPosiz = utPosiz;
		this.iuteId = iuteId;
		this.ututent = ututent;
		this.matricolamisuratore = matricolamisuratore;
		this.statoMisuratore = statoMisuratore;
		this.previstaSostituzione = previstaSostituzione;
		this.address = address;
		this.byPosiz = byPosiz;
		this.query = query;
	}

	public int getUtPosiz()
	{
		return utPosiz;
	}

	public void setUtPosiz(int utPosiz)
	{
		this.utPosiz = utPosiz;
	}

	public int getIuteId()
	{
		return iuteId;
	}

	public void setIuteId(int iuteId)
	{
		this.iuteId = iuteId;
	}

	public String getUtutent()
	{
		return ututent;
	}

	public void setUtutent(String ututent)
	{
		this.ututent = ututent;
	}

	public String getMatricolamisuratore()
	{
		return matricolamisuratore;
	}

	public void setMatricolamisuratore(String matricolamisuratore)
	{
		this.matricolamisuratore = matricolamisuratore;
	}

	public String getStatoMisuratore()
	{
		return statoMisuratore;
	}

	public void setStatoMisuratore(String statoMisuratore)
	{
		this.statoMisuratore = statoMisuratore;
	}

	public String getPrevistaSostituzione()
	{
		return previstaSostituzione;
	}

	public void setPrevistaSostituzione(String previstaSostituzione)
	{
		this.previstaSostituzione = previstaSostituzione;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public boolean isByPosiz()
	{
		return byPosiz;
	}

	public void setByPosiz(boolean byPosiz)
	{
		this.byPosiz = byPosiz;
	}

	public String getQuery()
	{
		return query;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}
}
