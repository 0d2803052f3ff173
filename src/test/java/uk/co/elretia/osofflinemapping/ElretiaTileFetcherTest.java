/*
 * Checks the fetcher's two entry points. The first is unZipMapData, which copies mapdata.ostiles
 * from a zip onto the card and refuses bad input with exact messages. The second is the fetcher's
 * queries for version, overlays and Base64 tiles. Fixtures are built fresh in a temporary folder:
 * a SQLite database with known contents and single-entry zips, with the card's free space set
 * through the StatFs shadow before each unzip. Only the first two tests touch the card; the rest
 * open the temporary database by path.
 */
package uk.co.elretia.osofflinemapping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import uk.co.ordnancesurvey.android.maps.TileFetcherDelegate;

/*
 * Runs under the SD card stand-in (stubs/sdcard.sh), which mounts the card at /storage/extSdCard.
 */
@RunWith(RobolectricTestRunner.class)
public class ElretiaTileFetcherTest {

	/**
	 * Ends with a slash so that plain string concatenation builds paths under the card.
	 */
	private static final String CARD = "/storage/extSdCard/";
	/**
	 * Where the unzipped map database lands; tests write and delete it directly to set up each
	 * case.
	 */
	private static final File CARD_MAP_DATA = new File(CARD + "elretia/mapping/mapdata.ostiles");

	/**
	 * JUnit deletes this folder after each test, and newFile throws on a name already used, so zip
	 * names within one test must differ.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unZipMapDataExtractsOntoTheCardAndOpensThere() throws Exception {
		byte[] mapData = Files.readAllBytes(makeMapData().toPath());
		CARD_MAP_DATA.getParentFile().mkdirs();
		// A three-byte file is already in place, so the byte comparison below proves that
		// extraction replaces it rather than leaving it.
		Files.write(CARD_MAP_DATA.toPath(), new byte[] { 1, 2, 3 });
		// 1000 blocks is far more than the small database needs, so the space check passes.
		ShadowStatFs.registerStats(CARD, 1000, 1000, 1000);

		ElretiaTileFetcher.unZipMapData(zip("data.zip", "mapdata.ostiles", mapData).getPath());

		assertArrayEquals(mapData, Files.readAllBytes(CARD_MAP_DATA.toPath()));
		// 3 is the user_version that makeMapData sets, read back through the fetcher built without
		// a path.
		assertEquals(3, new ElretiaTileFetcher(RuntimeEnvironment.getApplication(), new TileFetcherDelegate() {}).getMapDataVersion());
	}

	@Test
	public void unZipMapDataRefusals() throws Exception {
		// One block is exactly BLOCK_SIZE bytes free: a one-byte entry fits, but an entry of
		// BLOCK_SIZE bytes does not.
		ShadowStatFs.registerStats(CARD, 1, 1, 1);
		assertRefused(new File(tmp.getRoot(), "none.zip").getPath(), "Map Data ZIP file not found");
		// A directory is refused even though its name ends in .zip.
		assertRefused(tmp.newFolder("folder.zip").getPath(), "Supplied path is a directory");
		// An empty file; the message names the file without its folder.
		assertRefused(tmp.newFile("data.txt").getPath(), "File data.txt is NOT a zip file.");
		assertRefused(zip("other.zip", "readme.txt", new byte[1]).getPath(), "Sqlite file mapdata.ostiles not found in the zip");
		// The zip's other entry must not have been copied onto the card.
		assertFalse(new File(CARD + "elretia/mapping/readme.txt").exists());
		/* Free space equal to the size is refused. */
		assertRefused(zip("big.zip", "mapdata.ostiles", new byte[ShadowStatFs.BLOCK_SIZE]).getPath(), "Insufficient space on SD card to extract map database");
		/* A map database that cannot be written on the card is refused. */
		CARD_MAP_DATA.delete();
		// A directory with a child now sits at the database's path, so no file can be written
		// there.
		File inTheWay = new File(CARD_MAP_DATA, "folder");
		inTheWay.mkdirs();
		// One byte passes the space check, so this refusal comes from the write itself.
		assertRefused(zip("small.zip", "mapdata.ostiles", new byte[1]).getPath(), "Map database could not be extracted from the zip");
		// The child goes first because File.delete does not remove a non-empty directory; clearing
		// both leaves the card empty for the other tests.
		inTheWay.delete();
		CARD_MAP_DATA.delete();
	}

	@Test
	public void openByPathServesVersionAndOverlays() throws Exception {
		ElretiaTileFetcher fetcher = openByPath();
		assertEquals(3, fetcher.getMapDataVersion());
		List<String> names = new ArrayList<String>();
		for(Overlay overlay : fetcher.getAvailableOverlays()) {
			names.add(overlay.getName());
		}
		// The order follows insertion in makeMapData; List.equals compares element by element, so
		// order matters.
		assertEquals(List.of("Footpaths", "Campsites"), names);
	}

	@Test
	public void requestBase64ForTileByZoomLevel() throws Exception {
		ElretiaTileFetcher fetcher = openByPath();
		// Zoom 7 is served from layer GOOGLE07 and zoom 10 from GOOGLE10, since each tile's bytes
		// are its layer name.
		assertEquals(base64("GOOGLE07"), fetcher.requestBase64ForTile(3, 4, 7));
		assertEquals(base64("GOOGLE10"), fetcher.requestBase64ForTile(3, 4, 10));
		// Swapped coordinates name no stored tile, which gives null rather than an exception.
		assertNull(fetcher.requestBase64ForTile(4, 3, 7));
		try {
			// There is no GOOGLE08 layer, so zoom 8 must throw.
			fetcher.requestBase64ForTile(3, 4, 8);
			fail();
		} catch(UnSupportedZoomLevelException e) {
			assertEquals("Zoom level 8 is not supported by the map data", e.getMessage());
		}
	}

	@Test
	public void requestBase64ForTileByProductCode() throws Exception {
		ElretiaTileFetcher fetcher = openByPath();
		for(ProductCodesSupported code : ProductCodesSupported.values()) {
			// Each code's tile holds the code's own name, so OV1 gives the Base64 of "OV1".
			assertEquals(base64(code.name()), fetcher.requestBase64ForTile(3, 4, code));
		}
	}

	/**
	 * The constructor that takes a path is marked deprecated; this is its only use here.
	 */
	@SuppressWarnings("deprecation")
	private ElretiaTileFetcher openByPath() throws Exception {
		return new ElretiaTileFetcher(RuntimeEnvironment.getApplication(), new TileFetcherDelegate() {}, makeMapData().getPath());
	}

	/** A map database with one tile, its layer's name, at 3, 4 in each layer. */
	private File makeMapData() throws Exception {
		// Each test may call this only once: a second call reopens the same file, and CREATE TABLE
		// fails on the existing tables.
		File file = new File(tmp.getRoot(), "mapdata.ostiles");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE tiles(layer TEXT, x INTEGER, y INTEGER, image BLOB)");
		db.execSQL("CREATE TABLE overlays(name TEXT)");
		for(String layer : new String[] { "GOOGLE07", "GOOGLE10", "OV0", "OV1", "OV2" }) {
			// The image is the layer name's bytes, so each expected tile is just the Base64 of
			// that name.
			db.execSQL("INSERT INTO tiles VALUES(?, 3, 4, ?)", new Object[] { layer, layer.getBytes() });
		}
		db.execSQL("INSERT INTO overlays VALUES('Footpaths'), ('Campsites')");
		// Stored as SQLite's user_version, the value that the version assertions expect.
		db.setVersion(3);
		// Closed so the file is complete before it is read, copied or zipped.
		db.close();
		return file;
	}

	/** A zip holding one STORED entry, so that it records its size. */
	private File zip(String zipName, String entryName, byte[] data) throws Exception {
		File file = tmp.newFile(zipName);
		ZipEntry entry = new ZipEntry(entryName);
		CRC32 crc = new CRC32();
		crc.update(data);
		// For STORED entries, ZipOutputStream needs the size and CRC set before putNextEntry and
		// throws ZipException otherwise.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCrc(crc.getValue());
		try(ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			zos.putNextEntry(entry);
			zos.write(data);
		}
		return file;
	}

	/**
	 * fail throws AssertionError, which the catch does not take, so a path that is not refused
	 * fails the test and names the expected refusal.
	 */
	private static void assertRefused(String path, String message) {
		try {
			ElretiaTileFetcher.unZipMapData(path);
			fail(message);
		} catch(ElretiaMapException e) {
			assertEquals(message, e.getMessage());
		}
	}

	private static String base64(String tile) {
		// The basic encoder adds no line breaks, matching the single-line Base64 the fetcher
		// returns.
		return Base64.getEncoder().encodeToString(tile.getBytes());
	}
}
