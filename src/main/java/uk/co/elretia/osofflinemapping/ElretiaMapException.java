/*
 * Checked exception carrying only a message, which callers print or compare to tell one refusal
 * from another.
 */
package uk.co.elretia.osofflinemapping;

/*
 * Thrown when the map data cannot be unzipped onto the removable SD card.
 */
public class ElretiaMapException extends Exception {

	private static final long serialVersionUID = 1L;

	public ElretiaMapException(String message) {
		super(message);
	}
}
