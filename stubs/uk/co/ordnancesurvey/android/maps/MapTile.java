package uk.co.ordnancesurvey.android.maps;

/*
 * Stand-in for the OS offline mapping API's MapTile, which no registry serves: a tile's x and y
 * in a layer.
 */
public class MapTile {

	int x;
	int y;
	MapLayer layer;

	public void set(int x, int y, MapLayer layer) {
		this.x = x;
		this.y = y;
		this.layer = layer;
	}
}
