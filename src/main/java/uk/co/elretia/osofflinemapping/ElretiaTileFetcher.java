package uk.co.elretia.osofflinemapping;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import uk.co.ordnancesurvey.android.maps.DBTileSource;
import uk.co.ordnancesurvey.android.maps.MapLayer;
import uk.co.ordnancesurvey.android.maps.MapTile;
import uk.co.ordnancesurvey.android.maps.OSTileSource;
import uk.co.ordnancesurvey.android.maps.TileFetcher;
import uk.co.ordnancesurvey.android.maps.TileFetcherDelegate;

/*
 * This is a (thin) wrapper class around the {@link TileFetcher} class - part of the OS offline mapping API.
 */
public class ElretiaTileFetcher {

	private Context mContext = null;
	private TileFetcherDelegate mDelegate = null;
	private DBTileSource dbTileSource = null;
	private List<OSTileSource> osTileSource = null;
	private TileFetcher tileFetcher = null;
	private static final String TAG = ElretiaTileFetcher.class.getSimpleName(); 
	private static final String GOOGLE_PREFIX = "GOOGLE";
	private static List<Integer> availableZoomLevels = null; 
	
	/**
	 * Before unzipping calculate the uncompressed size and verify that there is space on the SD card.
	 * If there is space, extract the resulting sqlite database.
	 *  
	 * @param zippedDbFileName the path of the zip file
	 * @throws ElretiaMapException 
	 */
	public static void unZipMapData(String zippedDbFileName) throws ElretiaMapException {

		// This path must stay under the /storage/extSdCard/ root used by the mount and free space
		// checks, and must match the folder read by the two-argument constructor.
		final String SDCARD_LOCATION = "/storage/extSdCard/elretia/mapping";

		Log.d(TAG, "unZipMapData(). start : zippedDbFileName = " + zippedDbFileName);
		File file = new File(zippedDbFileName);

		/* Check that the file exists and is indeed a file and not a directory. */
		if(file.exists()) {
			if(file.isFile()) {
				String fileName = file.getName();
				/* Check that the filename has the zip extension. */
				if(fileName.endsWith(".zip")) {
					Log.d(TAG, "File " + fileName + " is a zip file."); 

					/* Check if removable SD card is mounted. */
					boolean isCardMounted = isRemovableSdCardMounted();
					// The mount test runs before getFreeSpaceOnSdCard so that StatFs is only built
					// for the card path once it appears in /proc/mounts.
					if(isCardMounted) {

						/* Check if there is enough space on the removable SD card. */
						long availSpace = getFreeSpaceOnSdCard();
						long uncompressedZippedMapDataSize = calculateUncompressedZipSize(zippedDbFileName);
						// Strictly greater, so free space exactly equal to the uncompressed size
						// is refused.
						if(availSpace > uncompressedZippedMapDataSize) {

							/* There is space on the removable SD card. So extract the map data there. */
							unZipIt(zippedDbFileName, SDCARD_LOCATION);
							Log.d(TAG, "unZipMapData(). end"); 
						}
						else {
							String errMsg = "Insufficient space on SD card to extract map database";
							throw new ElretiaMapException(errMsg);
						}
					}
					else {
						/* Removable SD card NOT mounted. */
						String errMsg = "No SD card present in the device";
						throw new ElretiaMapException(errMsg);
					}
				}
				else {
					String errMsg = "File " + fileName + " is NOT a zip file.";
					throw new ElretiaMapException(errMsg);
				}
			}
			else {
				String errMsg = "Supplied path is a directory";
				throw new ElretiaMapException(errMsg);
			}
		}
		else {
			String errMsg = "Map Data ZIP file not found";
			throw new ElretiaMapException(errMsg);
		}

	}

	/**
	 * Check whether the removable SD card is mounted in the device. 
	 *
	 * @return true if the removable SD card appears in /proc/mounts
	 */
	private static boolean isRemovableSdCardMounted() {

		boolean isMounted = false;

		FileInputStream fis = null;
		DataInputStream in = null;
		BufferedReader br = null;

		try {
			fis = new FileInputStream("/proc/mounts");
			in = new DataInputStream(fis);
			br = new BufferedReader(new InputStreamReader(in));
			String strLine;
			StringBuilder sb = new StringBuilder();
			while ((strLine = br.readLine()) != null)   {
				sb.append(strLine);
				Log.d(TAG, "testUnZipMapDataNoteII : strLine = " + strLine);
			} 

			// The space that follows a mount point in /proc/mounts makes this match the card's own
			// mount point. The result stays false if /proc/mounts cannot be read.
			int index = sb.indexOf("/storage/extSdCard ");
			Log.d(TAG, "testUnZipMapDataNoteII : index = " + index);
			if(index > -1) {
				isMounted = true;
				Log.d(TAG, "testUnZipMapDataNoteII : Removable SD card is mounted");
			}
			else {
				Log.d(TAG, "testUnZipMapDataNoteII : Removable SD card is NOTTTT mounted");
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(br != null) br.close();
				if(in != null) in.close();
				if(fis != null) fis.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}		

		return isMounted;
	}

	/**
	 * Calculate the size of the uncompressed zip file.
	 * Get the uncompressed size of the sqlite database file in the zip file.
	 * 
	 * @param fileZip the path of the zip file
	 * @return long the uncompressed size of the sqlite file
	 * @throws ElretiaMapException
	 */
	private static long calculateUncompressedZipSize(String fileZip) throws ElretiaMapException {

		ZipInputStream zis = null;
		long totalZipSize = 0L;
		try{

			zis = new ZipInputStream(new FileInputStream(fileZip));
			ZipEntry ze = zis.getNextEntry();

			while(ze!=null){

				long size = ze.getSize();
				String fileName = ze.getName();
				Log.d(TAG, "calculateZipSize() => size of " + fileName + " is " + size + " bytes");
				/* We're only interested in the SQLite DB file in the zip. */
				if(fileName.equalsIgnoreCase("mapdata.ostiles")) {
					// Entries of unknown size add nothing, so the total can be 0 and the space
					// check in unZipMapData then passes on any non-empty card.
					if(size != -1) {
						/*
						 * A size of -1 means the size is unknown, so it is not included in the total.
						 */
						totalZipSize += size;
					}
				}
				else {
					// Every entry must be named mapdata.ostiles (case ignored), so a zip holding
					// any other file is rejected before anything is extracted.
					throw new ElretiaMapException("Sqlite file mapdata.ostiles not found in the zip");
				}

				ze = zis.getNextEntry();
			}		

			zis.closeEntry();
			zis.close();
			// The division is done on longs, so this logs whole gigabytes only.
			double totalZipSizeInGB = totalZipSize/(1L * 1024 * 1024 * 1024);
			Log.d(TAG, "calculateZipSize() => uncompressed size of "+ fileZip + " is " + totalZipSize + " bytes or " + totalZipSizeInGB + " GB");

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new ElretiaMapException("Map Data ZIP file could not be read");
		} catch (IOException ex){
			ex.printStackTrace();
			throw new ElretiaMapException("Map Data ZIP file could not be read");
		}
		finally {
			try {
				// Closes the stream on paths where the close above was never reached.
				if(zis != null) zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return totalZipSize;

	}

	/**
	 * Unzip the zip file into the output folder.
	 * 
	 * @param zipFile
	 * @param outputFolder
	 * @throws ElretiaMapException
	 */
	private static void unZipIt(String zipFile, String outputFolder) throws ElretiaMapException {

		Log.d(TAG, "unZipIt(). start : zipFile = " + zipFile + "\t outputFolder = " + outputFolder);
		
		byte buffer[] = new byte[1024];
		ZipInputStream zis = null;
		FileOutputStream fos = null;

		try{
			/* Create the output (i.e. Elretia mapping) folder if it doesn't already exist. */
			File folder = new File(outputFolder);
			if(!folder.exists()){
				Log.d(TAG, " output folder does NOT exist, hence manking.");
				// mkdir creates only the last directory, so it needs its parent to exist. The
				// mkdirs call per entry below creates any missing levels.
				folder.mkdir();
			} else {
				Log.d(TAG, " output folder exists");
				/*
				 * If the mapdata.ostiles file already exists, then delete it before extracting from the zip.
				 */
				File sqliteFile = new File(outputFolder + File.separator + "mapdata.ostiles");
				if(sqliteFile.exists()) {
					Log.d(TAG, " deleting existing sqlite file");
					sqliteFile.delete();
				}
				else {
					Log.d(TAG, sqliteFile + " not found.");
				}
			}

			zis =new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry ze = zis.getNextEntry();
			String canonicalOutputFolder = folder.getCanonicalPath() + File.separator;

			while(ze!=null){

				String fileName = ze.getName();
				File newFile = new File(outputFolder + File.separator + fileName);
				// The separator appended to the canonical folder makes this reject entries that
				// resolve to a sibling such as "mapping2" as well as ones that climb out with
				// "..". Any IOException in this method, this one included, is caught below and
				// thrown on as an ElretiaMapException.
				if(!newFile.getCanonicalPath().startsWith(canonicalOutputFolder)) {
					zis.close();
					throw new IOException("Zip entry " + fileName + " is outside of the output folder");
				}

				Log.d(TAG, " file unzip : "+ newFile.getAbsoluteFile());
				new File(newFile.getParent()).mkdirs();
				fos = new FileOutputStream(newFile);             

				int len;
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
					Log.d(TAG, "unZipIt(). writing 1024 bytes");
				}

				fos.close();   
				ze = zis.getNextEntry();
			}

			zis.closeEntry();
			zis.close();
			Log.d(TAG, "unZipIt(). end"); 
		} catch(IOException ex){
			ex.printStackTrace(); 
			throw new ElretiaMapException("Map database could not be extracted from the zip");
		}
		finally {
			try {
				// Closes the streams on paths where the closes above were never reached.
				if(fos != null) fos.close();
				if(zis != null) zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}    

	/**
	 * Get the free space on the SD card in bytes.
	 *
	 * @return free space in bytes
	 */
	private static long getFreeSpaceOnSdCard() {

		/* Get the Free Space available on the SD card. */
		StatFs stat = new StatFs("/storage/extSdCard/");
		// Both factors are long, so the product does not overflow on large cards.
		long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		long megAvailable = bytesAvailable / (1024 * 1024);
		// Long division, so this holds whole gigabytes only and is used only in the log line.
		double gigAvailable = megAvailable / 1024;

		Log.d(TAG, "getFreeSpaceOnSdCard(), Total free space on removable SD card  = " + gigAvailable + " GB or " + bytesAvailable + " bytes");

		return bytesAvailable;
	}

	/**
	 * A private no-arg constructor.
	 */
	private ElretiaTileFetcher() {

	}

	/**
	 * Class constructor
	 * @param context
	 * @param delegate
	 * @param sqliteFileName - the complete path of the DB file.
	 */
	@Deprecated
	public ElretiaTileFetcher(Context context, TileFetcherDelegate delegate, String sqliteFileName) {

		mContext = context;
		mDelegate = delegate;

		// This constructor takes any full path, whereas the one below always reads mapdata.ostiles
		// from the card folder that unZipMapData extracts into.
		dbTileSource = new DBTileSource(context, sqliteFileName);

		osTileSource = new ArrayList<OSTileSource>();
		osTileSource.add(dbTileSource);

		/* Create a new TileFetcher with the specified delegate and context */
		tileFetcher = new TileFetcher(context, delegate);
		/* Set the tile sources for this TileFetcher */
		tileFetcher.setTileSources(osTileSource);
	}

	/**
	 * Class constructor
	 * @param context
	 * @param delegate
	 */
	public ElretiaTileFetcher(Context context, TileFetcherDelegate delegate) {

		mContext = context;
		mDelegate = delegate;

		// The trailing separator matters because the file name is appended directly.
		final String SDCARD_LOCATION = "/storage/extSdCard/elretia/mapping/";

		/*
		 * Pass in the full pathname of the mapdata.ostiles file.
		 */
		dbTileSource = new DBTileSource(context, SDCARD_LOCATION + "mapdata.ostiles");

		osTileSource = new ArrayList<OSTileSource>();
		osTileSource.add(dbTileSource);

		/* Create a new TileFetcher with the specified delegate and context */
		tileFetcher = new TileFetcher(context, delegate);
		/* Set the tile sources for this TileFetcher */
		tileFetcher.setTileSources(osTileSource);
	}	

	public int getMapDataVersion() {
		return tileFetcher.getMapDataVersion();
	}

	public List<Overlay> getAvailableOverlays() {
		return tileFetcher.getAvailableOverlays();
	}

	/**
	 * xx, yy and zoomLevel refer to Google XYZ numbers.
	 * This is a synchronous call.
	 * @param xx - Google XYZ number effectively
	 * @param yy - Google XYZ number effectively
	 * @param zoomLevel - the zoom level, which must be one of the available zoom levels.
	 * @return the Base64 string
	 * @throws UnSupportedZoomLevelException
	 */
	public String requestBase64ForTile(int xx, int yy, int zoomLevel) throws UnSupportedZoomLevelException {
		Log.d(TAG, "requestBase64ForTile(x,y,z). start");

		String base64 = null;

		/*
		 * Has the list of available zoom levels already been fetched, by an earlier request?
		 * If not, fetch the list.
		 */		
		if(availableZoomLevels == null) {
			Log.d(TAG, "requestBase64ForTile(x,y,z) - looking up available zoom levels.");
			tileFetcher.lock();
			availableZoomLevels = tileFetcher.getAvailableZoomLevels();
			tileFetcher.unlock();
		}

		/*
		 * Check whether the supplied zoom level is supported or not.
		 */
		if(!availableZoomLevels.contains(zoomLevel)) {
			throw new UnSupportedZoomLevelException(zoomLevel);
		}
		
		/*
		 * Create a GoogleXYZ equivalent MapTile object from the zoom level.
		 */
		MapTile mapTile = new MapTile();
		MapLayer mapLayer = null;

		/*
		 * Get the zoom level as two digits, adding a leading zero if necessary.
		 * The layer id is the Google prefix followed by these two digits.
		 */
		String zoomLevelStr = String.format("%02d", zoomLevel);
		mapLayer = new MapLayer(GOOGLE_PREFIX + zoomLevelStr, zoomLevelStr, 256, 256);
		
		/** Set the zoom and tile x and y coordinates. */
		mapTile.set(xx, yy, mapLayer);

		// Each fetcher call is bracketed by lock and unlock, matching the zoom level lookup above.
		tileFetcher.lock();
		base64 = tileFetcher.requestBase64ForTile(mapTile, false);
		tileFetcher.unlock();

		return base64;
	}

	/**
	 * This is a synchronous call.
	 * @param xx
	 * @param yy
	 * @param prodCode
	 * @return the Base64 string
	 */
	public String requestBase64ForTile(int xx, int yy, ProductCodesSupported prodCode) {

		MapTile mapTile = new MapTile();
		MapLayer mapLayer = null;

		// Any other product code leaves mapLayer null, and that null is passed to mapTile.set.
		switch(prodCode) {

		case OV0 :
			mapLayer = new MapLayer("OV0", "2500", 200, 500000);
			break;

		case OV1 :
			mapLayer = new MapLayer("OV1", "1000", 200, 200000);
			break;

		case OV2 :
			mapLayer = new MapLayer("OV2", "500", 200, 100000);
			break;

		default :
			break;
		}

		mapTile.set(xx, yy, mapLayer);

		tileFetcher.lock();
		String base64 = tileFetcher.requestBase64ForTile(mapTile, false);
		tileFetcher.unlock();

		return base64;
	}

	/**
	 * This is a synchronous call.
	 * @param xx
	 * @param yy
	 * @param prodCode
	 * @return the Bitmap.
	 */
	private Bitmap requestBitmapForTile(int xx, int yy, String prodCode) {

		MapTile mapTile = new MapTile();
		MapLayer mapLayer = null;

		// Unlike the enum overload, codes are matched ignoring case. An unmatched code leaves
		// mapLayer null.
		if(prodCode.equalsIgnoreCase("OV0")) {
			mapLayer = new MapLayer("OV0", "2500", 200, 500000);
		}
		else if(prodCode.equalsIgnoreCase("OV1")) {
			mapLayer = new MapLayer("OV1", "1000", 200, 200000);
		}
		else if(prodCode.equalsIgnoreCase("OV2")) {
			mapLayer = new MapLayer("OV2", "500", 200, 100000);
		}

		mapTile.set(xx, yy, mapLayer);

		tileFetcher.lock();
		/**
		 * Get the tile bitmap directly.
		 */
		Bitmap bp = tileFetcher.requestBitmapForTile(mapTile, false);
		tileFetcher.unlock();

		return bp;

	}

}
