/*
 * Plain value holder pairing an integer code with a text description.
 */
package it.branotec.prowebmobilityexpress;

public class Piombo {
	
	public int codice;
	public String description;
	
	public Piombo(int codice, String description) {
		this.codice = codice;
		this.description = description;
	}

}
