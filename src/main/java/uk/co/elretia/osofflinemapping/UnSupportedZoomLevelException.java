/*
 * Checked exception whose message is built from the zoom level, so level 8 reads "Zoom level 8 is
 * not supported by the map data".
 */
package uk.co.elretia.osofflinemapping;

/*
 * Thrown when a tile is requested at a zoom level that the map data does not hold.
 */
public class UnSupportedZoomLevelException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnSupportedZoomLevelException(int zoomLevel) {
		super("Zoom level " + zoomLevel + " is not supported by the map data");
	}
}
