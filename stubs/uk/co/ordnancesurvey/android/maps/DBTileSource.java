package uk.co.ordnancesurvey.android.maps;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import uk.co.elretia.osofflinemapping.Overlay;

/*
 * Stand-in for the OS offline mapping API's DBTileSource, which no registry serves: reads the
 * SQLite map database (mapdata.ostiles) at a path, read-only. Its tables are
 * tiles(layer TEXT, x INTEGER, y INTEGER, image BLOB) and overlays(name TEXT); the map data
 * version is the database's PRAGMA user_version.
 */
public class DBTileSource extends OSTileSource {

	private SQLiteDatabase mDatabase = null;

	public DBTileSource(Context context, String path) {
		mDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
	}

	@Override
	byte[] getTileBytes(MapTile tile) {
		String[] args = { tile.layer.productCode, String.valueOf(tile.x), String.valueOf(tile.y) };
		try (Cursor c = mDatabase.rawQuery("SELECT image FROM tiles WHERE layer = ? AND x = ? AND y = ?", args)) {
			return c.moveToFirst() ? c.getBlob(0) : null;
		}
	}

	@Override
	int getVersion() {
		return mDatabase.getVersion();
	}

	@Override
	List<Overlay> getOverlays() {
		List<Overlay> overlays = new ArrayList<Overlay>();
		for(String name : column("SELECT name FROM overlays ORDER BY rowid")) {
			overlays.add(new Overlay(name));
		}
		return overlays;
	}

	@Override
	List<String> getLayers() {
		return column("SELECT DISTINCT layer FROM tiles ORDER BY layer");
	}

	private List<String> column(String sql) {
		List<String> values = new ArrayList<String>();
		try (Cursor c = mDatabase.rawQuery(sql, null)) {
			while(c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		return values;
	}
}
