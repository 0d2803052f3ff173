package uk.co.ordnancesurvey.android.maps;

import java.util.List;

import uk.co.elretia.osofflinemapping.Overlay;

/*
 * Stand-in for the OS offline mapping API's OSTileSource, which no registry serves: a source of
 * tiles and map data that the TileFetcher reads.
 */
public abstract class OSTileSource {

	/** The stored bytes of the tile, or null where there is none. */
	abstract byte[] getTileBytes(MapTile tile);

	abstract int getVersion();

	abstract List<Overlay> getOverlays();

	/** The product codes of the layers that hold tiles. */
	abstract List<String> getLayers();
}
