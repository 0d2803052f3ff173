package uk.co.ordnancesurvey.android.maps;

/*
 * Stand-in for the OS offline mapping API's MapLayer, which no registry serves: tiles are looked
 * up by its product code (OV1, GOOGLE07, ...).
 */
public class MapLayer {

	final String productCode;

	public MapLayer(String productCode, String layerCode, int tileSizeInPixels, int tileSizeInMetres) {
		this.productCode = productCode;
	}
}
