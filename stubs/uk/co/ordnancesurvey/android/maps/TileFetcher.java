package uk.co.ordnancesurvey.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import uk.co.elretia.osofflinemapping.Overlay;

/*
 * Stand-in for the OS offline mapping API's TileFetcher, which no registry serves: serves tiles
 * and map data from its tile sources. Every request is answered synchronously.
 */
public class TileFetcher {

	private static final String GOOGLE_PREFIX = "GOOGLE";
	private final ReentrantLock mLock = new ReentrantLock();
	private List<OSTileSource> mSources = new ArrayList<OSTileSource>();

	public TileFetcher(Context context, TileFetcherDelegate delegate) {

	}

	public void setTileSources(List<OSTileSource> sources) {
		mSources = sources;
	}

	public void lock() {
		mLock.lock();
	}

	public void unlock() {
		mLock.unlock();
	}

	public int getMapDataVersion() {
		return mSources.get(0).getVersion();
	}

	public List<Overlay> getAvailableOverlays() {
		List<Overlay> overlays = new ArrayList<Overlay>();
		for(OSTileSource source : mSources) {
			overlays.addAll(source.getOverlays());
		}
		return overlays;
	}

	/** The NN of each GOOGLENN layer that holds tiles. */
	public List<Integer> getAvailableZoomLevels() {
		List<Integer> zoomLevels = new ArrayList<Integer>();
		for(OSTileSource source : mSources) {
			for(String layer : source.getLayers()) {
				if(layer.startsWith(GOOGLE_PREFIX)) {
					Integer zoomLevel = Integer.valueOf(layer.substring(GOOGLE_PREFIX.length()));
					if(!zoomLevels.contains(zoomLevel)) {
						zoomLevels.add(zoomLevel);
					}
				}
			}
		}
		return zoomLevels;
	}

	/** The Base64 of the stored tile, or null where there is no such tile. */
	public String requestBase64ForTile(MapTile tile, boolean async) {
		byte[] bytes = getTileBytes(tile);
		return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/** The stored tile decoded, or null where there is no such tile. */
	public Bitmap requestBitmapForTile(MapTile tile, boolean async) {
		byte[] bytes = getTileBytes(tile);
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private byte[] getTileBytes(MapTile tile) {
		for(OSTileSource source : mSources) {
			byte[] bytes = source.getTileBytes(tile);
			if(bytes != null) {
				return bytes;
			}
		}
		return null;
	}
}
