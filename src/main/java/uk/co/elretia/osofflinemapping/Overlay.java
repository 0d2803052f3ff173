/*
 * Holds one overlay name, set in the constructor and returned unchanged.
 */
package uk.co.elretia.osofflinemapping;

/*
 * An overlay held in the map data.
 */
public class Overlay {

	private String mName = null;

	public Overlay(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
