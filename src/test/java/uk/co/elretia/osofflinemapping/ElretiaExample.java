/*
 * Runs the whole flow by hand against a real card. It records the card's free space with the
 * StatFs shadow, unzips the supplied map data, then builds a fetcher and prints what it serves.
 * Unzipping must succeed first; a refusal prints its message and ends the run without failing.
 */
package uk.co.elretia.osofflinemapping;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import uk.co.ordnancesurvey.android.maps.TileFetcherDelegate;

/*
 * The README's example, run under Robolectric as the host app: unzips the map data in -Dzip onto
 * the card, opens it and prints its version, its overlays and the tiles at -Dx, -Dy in -Dzoom and
 * -Dproduct.
 */
@RunWith(RobolectricTestRunner.class)
public class ElretiaExample {

	@Test
	public void run() throws Exception {
		/* The host's device state: the card's real free space. */
		long freeBlocks = new File("/storage/extSdCard/").getUsableSpace() / ShadowStatFs.BLOCK_SIZE;
		// Free bytes are divided into blocks because the shadow counts in BLOCK_SIZE units. A
		// missing card path gives 0 usable bytes, so 0 blocks are registered, and the int cast
		// truncates very large counts.
		ShadowStatFs.registerStats("/storage/extSdCard/", (int) freeBlocks, (int) freeBlocks, (int) freeBlocks);

		try {
			ElretiaTileFetcher.unZipMapData(System.getProperty("zip"));
		} catch(ElretiaMapException e) {
			System.out.println(e.getMessage());
			return;
		}

		ElretiaTileFetcher fetcher = new ElretiaTileFetcher(RuntimeEnvironment.getApplication(), new TileFetcherDelegate() {});
		// Integer.getInteger gives null when the property is unset or not a number, and unboxing
		// that null into int throws NullPointerException; the zoom property below is read the same
		// way.
		int x = Integer.getInteger("x");
		int y = Integer.getInteger("y");
		System.out.println("Map data version: " + fetcher.getMapDataVersion());
		for(Overlay overlay : fetcher.getAvailableOverlays()) {
			System.out.println("Overlay: " + overlay.getName());
		}
		System.out.println("Tile at zoom level " + System.getProperty("zoom") + ": " + fetcher.requestBase64ForTile(x, y, Integer.getInteger("zoom")));
		// The product property must be exactly OV0, OV1 or OV2, else valueOf throws.
		System.out.println("Tile in " + System.getProperty("product") + ": " + fetcher.requestBase64ForTile(x, y, ProductCodesSupported.valueOf(System.getProperty("product"))));
	}
}
