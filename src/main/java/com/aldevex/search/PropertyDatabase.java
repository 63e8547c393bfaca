/*
 * Holds a compact binary index of property listings in memory and persists it to the app-private
 * file mradb, falling back to a gzip-compressed bundled resource when that file is missing,
 * unreadable or older than the bundled version. Each listing id maps through slotIndex to a
 * 14-byte record slot in a 14000-byte data page. Each record's slot is also listed in a block
 * keyed by a packed geographic key, made from cellKey plus the 1/32-degree window inside that
 * cell. Blocks are kept sorted by key so findBlock can binary-search them, and getCandidateIds
 * turns a map region into the keys of existing blocks. Freed slots go onto a byte stack for reuse,
 * and annotation calls need open() first, because only loadDetailCache creates detailCache.
 */
package com.aldevex.search;

import android.content.Context;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.util.DetailCache;
import com.aldevex.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class PropertyDatabase {

	private static final String TAG = PropertyDatabase.class.getSimpleName();
	
	/**
	 * Half-open interval [min, max); findRange returns the array position rather than index, and
	 * the two are equal in every table below.
	 */
	public static class Range { 
		int index;
		int min;
		int max;
		
		public Range(int index, int min, int max) {
			this.index = index;
			this.min = min;
			this.max = max;
		}
	}
	
	public static class RangeTable { 
		Range[] ranges;
		public RangeTable(Range[] ranges) { 
			this.ranges = ranges;
		}
		
		/**
		 * Linear scan that returns the first range with min <= value < max; negative values and
		 * Integer.MAX_VALUE itself match no range and give -1.
		 */
		public int findRange(int value) { 
			for (int i = 0; i < this.ranges.length; i++) { 
				if (value >= this.ranges[i].min && value < this.ranges[i].max) { 
					return i;
				}
			}
			
			return -1;
		}
	}

	/**
	 * Buckets 0–1, 2, 3 and 4 or more, so findRange(3) is 2 and findRange(7) is 3.
	 */
	public static final RangeTable bathRanges = new RangeTable(new Range[] {
			new Range(0, 0, 2),
			new Range(1, 2, 3),
			new Range(2, 3, 4),
			new Range(3, 4, Integer.MAX_VALUE)
		});
	/**
	 * Same buckets as bathRanges.
	 */
	public static final RangeTable garageRanges = new RangeTable(new Range[] {
			new Range(0, 0, 2),
			new Range(1, 2, 3),
			new Range(2, 3, 4),
			new Range(3, 4, Integer.MAX_VALUE)
		});
	/**
	 * Same buckets as bathRanges.
	 */
	public static final RangeTable bedroomRanges = new RangeTable(new Range[] {
			new Range(0, 0, 2),
			new Range(1, 2, 3),
			new Range(2, 3, 4),
			new Range(3, 4, Integer.MAX_VALUE)
		});
	/**
	 * Example: 180000 falls in [175000, 250000) at position 2; 1000000 and above is position 7.
	 */
	public static final RangeTable priceRanges = new RangeTable(new Range[] {
			new Range(0, 0, 100000),
			new Range(1, 100000, 175000),
			new Range(2, 175000, 250000),
			new Range(3, 250000, 375000),
			new Range(4, 375000, 500000),
			new Range(5, 500000, 750000),
			new Range(6, 750000, 1000000),
			new Range(7, 1000000, Integer.MAX_VALUE)
		});
	/**
	 * Steps of 500, so 1499 gives 3 while 1500 gives 4... no: 1499 gives 2 and 1500 gives 3; 3500
	 * and above is 7.
	 */
	public static final RangeTable sqftRanges = new RangeTable(new Range[] {
			new Range(0, 0, 500),
			new Range(1, 500, 1000),
			new Range(2, 1000, 1500),
			new Range(3, 1500, 2000),
			new Range(4, 2000, 2500),
			new Range(5, 2500, 3000),
			new Range(6, 3000, 3500),
			new Range(7, 3500, Integer.MAX_VALUE)
		});
	/**
	 * Example: 1965 falls in [1960, 1970) at position 2; 2005 and later is position 7.
	 */
	public static final RangeTable yearBuiltRanges = new RangeTable(new Range[] {
			new Range(0, 0, 1940),
			new Range(1, 1940, 1960),
			new Range(2, 1960, 1970),
			new Range(3, 1970, 1980),
			new Range(4, 1980, 1990),
			new Range(5, 1990, 2000),
			new Range(6, 2000, 2005),
			new Range(7, 2005, Integer.MAX_VALUE)
		});

	//one cell per whole degree of latitude and longitude
	public static int cellKey(double lat, double lon) {
		// Example: lat 37.5, lon -122.3 gives (37 + 90) * 360 = 45720 plus (-123 + 180) = 57, key
		// 45777. For latitudes -90..90 and longitudes from -180 up to below 180 the key stays
		// below 65536, so it fits the low 16 bits that packId leaves free.
		return (((int)Math.floor(lat)) + 90) * 360 + ((int)Math.floor(lon)+180);
	}

	//fractional part of a coordinate as a 16-bit fixed-point value
	public static int toFraction16(double d) {
		// Rounds to the nearest unit: 37.25 gives 0.25 * 65536 = 16384. A fraction within half a
		// unit of 1 rounds to 65536, which becomes window 32 after the >> 11 used by callers.
		return (int)Math.floor(65536*(d - Math.floor(d)) + .5);
	}

	/**
	 * Inverse of toFraction16 when d is the floored degree: fromFraction(37, 16384) is 37.25, and
	 * for -122.3 the parts are -123 and 45875.
	 */
	public static double fromFraction(int d, int f) { 
		return d + (((double)f)/65536.0);
	}

	/**
	 * lat and lon are 16-bit fractions from toFraction16; dropping their low 11 bits leaves the
	 * 0..31 window index. The row goes to bits 21–25 and the column to bits 16–20. Example:
	 * cellKey 45777, lat fraction 32768 (row 16) and lon fraction 45875 (column 22) give 45777 |
	 * 16<<21 | 22<<16 = 35042001.
	 */
	public static int packId(int cellKey, int lat, int lon) { 
		int latPart = ((lat & 0xfffff800) >> 11) << 21;
		int lonPart = ((lon & 0xfffff800) >> 11) << 16;
		
		return (cellKey | latPart | lonPart);
	}

	/**
	 * open() deletes this file from the app's database directory if present; nothing here reads or
	 * writes it.
	 */
	private static String cacheFileName = "geocodecache.sqlite";
	
	/**
	 * slotIndex holds 3 bytes per id, the 24-bit slot of that listing's record, or 0xffffff when
	 * it has none. freeSlots is a stack of 24-bit slot numbers whose top ends at byte blockFill.
	 */
	private byte[] slotIndex, freeSlots;
	/**
	 * Each block starts with its int key at offset 0 and a short entry count at offset 4, followed
	 * by 24-bit slot numbers from offset 6; only the first blockCount blocks are in use. Each data
	 * page holds 1000 records of 14 bytes, so slot s lives in page s / 1000.
	 */
	private byte[][] blocks, dataPages;
	
	private DetailCache detailCache;

	/**
	 * blockFill is the number of bytes in use in freeSlots, always a multiple of 3, not a count of
	 * blocks. serialNumber is stored in the file and compared with the bundled version.
	 */
	private int serialNumber, blockCount, blockFill;

	/**
	 * loaded is true after an open() that took its data from the bundled resource, which is what
	 * makes ensureReady store it.
	 */
	private boolean dirty, detailDirty, resetOnOpen = false, loaded = false, open = false;
	/**
	 * -1 means the bundled version has not been parsed yet.
	 */
	private int geocodeVersion = -1;
	private int idBits, rangesEncodedBits, activeOrSoldBits;
	//number of id slots (1 << idBits)
	private int idCount;
	private boolean openHouseOption, hasFeatured;
	
	//on the next open(), start from an empty database instead of reading the stored one
	public void setResetOnOpen(boolean v) { this.resetOnOpen = v; }
	
	private Context context;
	
	public PropertyDatabase(BaseApplication app) {
		context = app.getApplicationContext();
		
		loadConfig(AppConfig.getInstance());
	}
	
	/**
	 * slotIndex is sized from idBits, and load() reads exactly that many bytes, so the config must
	 * match the stored file. Example: idBits 20 gives 1048576 ids and a 3145728-byte slotIndex.
	 * Calling this discards loaded data through reset().
	 */
	public synchronized void loadConfig(AppConfig ac) { 
		this.idBits = ac.getInt("mraIdBits");
		this.openHouseOption = ac.getBoolean("mraSearchCriteriaOpenHouseOption");
		this.rangesEncodedBits = ac.getInt("mraRangesEncodedBits");
		this.activeOrSoldBits = ac.getInt("mraActiveOrSoldBits");
		this.hasFeatured = ac.getBoolean("mraHasFeatured");
		this.idCount = 1 << this.idBits;
		this.slotIndex = new byte[this.idCount * 3];
		// Starts empty; reset() sets blockFill to 0, so no stale entries are read.
		this.freeSlots = new byte[0];
		this.reset();
	}
	
	//wipe it out from memory (does NOT save the reset state to disk)
	public synchronized void reset() { 

		Logger.debug(TAG, "blankSlate() was called");
		
		this.serialNumber = 0;
		
		// Every byte -1 makes every 24-bit entry 0xffffff, the no-record marker checked by
		// removeRecord and getCountAndChecksum.
		Arrays.fill(this.slotIndex, (byte)-1);
		
		this.blockCount = 0;
		// Spare capacity; insertBlock grows the array by 100 when all entries are used.
		this.blocks = new byte[1000][];
		
		this.blockFill = 0;
		// No pages yet; the first nextFreeSlot call creates page 0.
		this.dataPages = new byte[0][];
		
		this.dirty = false;
	}

	public boolean isOpen() { return this.open; }
	
	/**
	 * Exceptions are logged, not thrown, and false is returned. load() may already have replaced
	 * part of the state, which is why open() calls reset() after a false result.
	 */
	public synchronized boolean loadBundledCache() throws IOException { 
		boolean loaded = false;
		InputStream in = this.context.getResources().openRawResource(R.raw.geocodecache_db);
		if (in != null) { 
			try { 
				//read in primary cache
				DataReader dr = new FileDataReader(new GZIPInputStream(in));
				
				//note: serialNumber will be set via load()
				
				this.load(dr);
				
				loaded = true;
			} catch(Exception ex) { 
				Logger.reportError(TAG, "Exception loading primary geocodecache", ex);
			}
		}
		
		return loaded;
	}
	
	//read the cache from disk, falling back to the bundled version
	public synchronized void open() throws IOException {
		
		boolean loadBundledCache = false;
		
		Logger.debug(TAG, "Starting database open(): " + this.open + " " + this.dataPages.length);
		
		// Repeated calls do nothing until close() clears the flag.
		if (!this.open) { 

			//remove the old sqlite cache file
			File cacheFile = context.getDatabasePath(cacheFileName);
			if (cacheFile != null && cacheFile.exists()) { 
				cacheFile.delete();
			}
			
			if (this.resetOnOpen) { 
				this.reset();
			} else {
				DataReader dr = null;
				try { 
					dr = new FileDataReader(context.openFileInput("mradb"));
					try { 
						this.load(dr);
						// A stored serial older than the bundled version switches to the bundled
						// data; if the version string cannot be parsed, the version stays -1 and
						// the stored file is kept.
						if (this.getGeocodeVersion() > this.getSerialNumber()) { 
							loadBundledCache = true;
						}
					} catch (Exception xcp) { 
						// A partly read file is replaced by the bundled data.
						Logger.error(TAG, "Error loading property data");
						loadBundledCache = true;
					} finally { 
						if (dr != null) { 
							try { 
								dr.close();
							} catch (Exception unused) { }
						}
					}
				} catch (FileNotFoundException xcp) { 
					loadBundledCache = true;
				}
			}

			// After this block, open() also runs loadDetailCache on every path, so detailCache is
			// non-null once open is set.
			if (loadBundledCache) { 
				if (!this.loadBundledCache()) { 
					this.reset();
				} else { 
					this.loaded = true;
				}
			} else { 
				// Data came from the stored file or from reset-on-open, so there is nothing to
				// write back.
				this.loaded = false;
			}
			
			//load up the detailCache
			this.loadDetailCache();
			
			this.open = true;

			Logger.debug(TAG, "Finished database open(): " + this.loaded + " " + this.dataPages.length);
		}
	}
	
	/**
	 * Opens the database if it is not open yet: the stored mradb file, or the bundled
	 * geocodecache_db resource when that file is missing, unreadable or older than the bundled
	 * version. Data that came from the bundled resource is then stored as mradb, so the update
	 * service and later opens start from it.
	 */
	public synchronized void ensureReady() throws IOException {
		if (!this.open) {
			this.open();
			// Only data taken from the bundled resource is written back; in every other case mradb
			// already matches memory.
			if (this.loaded && !this.save()) {
				throw new IOException("Could not store the property database");
			}
		}
	}
	
	/**
	 * Replaces mradb with the full index; open and write failures are logged and reported as false
	 * rather than thrown.
	 */
	public synchronized boolean save() {
		Logger.debug(TAG, "Starting database save(): " + this.dataPages.length);
		
		DataWriter dw = null;
		boolean success = false;
		
		try { 
			try { 
				dw = new FileDataWriter(context.openFileOutput("mradb", Context.MODE_PRIVATE));
				this.save(dw);
				success = true;
			} catch (FileNotFoundException xcp) { 
				Logger.reportError(TAG, "Could not open property database file", xcp);
			} catch (IOException xcp) { 
				Logger.reportError(TAG, "Error writing property database file", xcp);
			}
		} finally { 
			
			if (dw != null) { 
				try {
					dw.close();
				} catch (IOException xcp) {
					Logger.reportError(TAG, "Error closing property database file", xcp);
				}
			}
		}
		
		Logger.debug(TAG, "Finished database save(): " + this.dataPages.length + " " + success);
		
		return success;
	}
	
	public synchronized void deleteDatabase() throws IOException { 
		Logger.debug(TAG, "Removing property database");
		
		boolean didDelete = context.deleteFile("mradb");
		
		Logger.debug(TAG, "Deleted? " + didDelete);
	}
	
	/**
	 * Writes back only what is marked dirty; clearing open makes the next open() reload from disk.
	 */
	public synchronized void close() throws IOException { 
		if (this.open) { 
			if (this.isDirty()) { 
				this.save();
				this.setDirty(false);
			}
			if (this.isDetailDirty()) { 
				this.saveDetailCache();
			}
			
			this.open = false;	
		}
	}
	
	final public int getSerialNumber() { return this.serialNumber; }
	public final void setSerialNumber(int sn) { 
		this.serialNumber = sn;
		Logger.debug(TAG, "setCurrentSerialNumber(): " + this.serialNumber);
	}
	
	/**
	 * pageId is slotId / 1000, and the record starts at (slotId % 1000) * 14 within the page.
	 */
	public final byte[] getDataPage(int pageId) { return this.dataPages[pageId]; }
	
	/**
	 * Requires open(), because detailCache is only created by loadDetailCache.
	 */
	public final synchronized HomeAnnotation getAnnotation(int listingId) { return this.detailCache.get(listingId); }
	
	public final boolean isOpenHouseOption() { return this.openHouseOption; }
	public final boolean hasFeatured() { return this.hasFeatured; }
	
	public final int getIdBits() { return this.idBits; }
	public final int getRangesEncodedBits() { return this.rangesEncodedBits; }
	public final int getActiveOrSoldBits() { return this.activeOrSoldBits; }
	
	public boolean isDetailDirty() { return this.detailDirty; }
	public boolean isDirty() { return this.dirty; }
	public boolean isLoaded() { return this.loaded; }
	
	public void setDirty(boolean v) { this.dirty = v; }
	public synchronized void addAnnotation(HomeAnnotation ha) { 
		this.detailDirty = true;
		this.detailCache.put(ha.getListingId(), ha);
	}
		
	/**
	 * Reads the layout that save(DataWriter) produces: an optional sentinel with a short format
	 * version, then the serial number. After those come the slotIndex at its configured size, and
	 * the block count (a short in version 1, an int otherwise). Then each block follows its int
	 * length, then the free-slot byte count and bytes, then a short page count and 14000 bytes per
	 * page. A file whose first int is not the sentinel is version 1 and that int is the serial.
	 */
	protected synchronized void load(DataReader dr) throws IOException {
		Logger.debug(TAG, "Starting database load(): " + dr.toString());
		
		byte[] b4 = new byte[4];
		byte[] sb4 = new byte[2];
		
		int serial;
		int readVersion = 1;
		
		dr.readFully(b4);
		serial = ByteCodec.readInt(b4, 0);
		//a sentinel value is followed by the format version and then the serial number
		if (serial == 0xFFFFFFFF) {
			dr.readFully(sb4);
			readVersion = ByteCodec.readShort(sb4, 0);
			
			dr.readFully(b4);
			serial = ByteCodec.readInt(b4, 0);
		}
		this.serialNumber = serial;
		Logger.debug(TAG, "load() - Current serial number: " + this.serialNumber);
		
		//slot index
		dr.readFully(this.slotIndex);

		//blocks
		if (readVersion == 1) { 
			dr.readFully(sb4);
			this.blockCount = ByteCodec.readShort(sb4, 0);
		} else { 
			dr.readFully(b4);
			this.blockCount = ByteCodec.readInt(b4, 0);			
		}
		
		// 100 spare entries let insertBlock add blocks before the array must grow.
		this.blocks = new byte[this.blockCount + 100][];
		for (int i = 0; i < this.blockCount; i++) {
			
			int l = dr.readInt();
			// Blocks come back at their stored size, which save() limits to the used part, so the
			// next record added to a loaded block makes addRecord double it.
			this.blocks[i] = new byte[l];
			dr.readFully(this.blocks[i]);
		}
		
		//free slots
		this.blockFill = dr.readInt();
		// freeSlots is exactly full after load; removeRecord grows it when a slot is freed.
		this.freeSlots = new byte[this.blockFill];
		dr.readFully(this.freeSlots);
		
		//and finally data pages
		dr.readFully(sb4);
		
		int dpl = ByteCodec.readShort(sb4, 0);
		
		this.dataPages = new byte[dpl][];
		for (int dp = 0; dp < this.dataPages.length; dp++) {
			this.dataPages[dp] = new byte[14000];
			dr.readFully(this.dataPages[dp]);
		}
		
		this.dirty = false;
		
		Logger.debug(TAG, "Finished database load(): " + dpl + " " + this.dataPages.length);
	}
	
	/**
	 * Always writes format version 2 behind the sentinel, in the same order that load() reads.
	 */
	protected synchronized void save(DataWriter dw) throws IOException { 
		
		//write sentinel value
		dw.write(ByteCodec.writeInt(0xFFFFFFFF, null, 0));
		
		//write format version (2: block count stored as an int)
		dw.write(ByteCodec.writeShort(2, null, 0));
		
		//write serial number
		dw.write(ByteCodec.writeInt(this.serialNumber, null, 0));
		
		//write slot index
		dw.write(this.slotIndex);

		//write blocks
		dw.write(ByteCodec.writeInt(this.blockCount, null, 0));
		
		for (int b = 0; b < this.blockCount; b++) {
			//only the used part of each block is written
			int blockFill = ByteCodec.readShort(this.blocks[b], 4);

			// Used part only: 6 header bytes plus 3 per entry, so a block with 5 entries writes 21
			// bytes.
			dw.write(this.blocks[b], 0, blockFill * 3 + 6);
		}

		//write freeSlots
		dw.write(this.freeSlots, 0, this.blockFill);
		
		//write dataPageCount, dataPages
		dw.write(ByteCodec.writeShort(this.dataPages.length, null, 0));
		
		for (int p = 0; p < this.dataPages.length; p++) {
			dw.write(this.dataPages[p]);
		}
		
		this.dirty = false;
	}
	
	/**
	 * A missing file, an unreadable stream or an object of another class all leave an empty
	 * DetailCache; nothing is thrown.
	 */
	protected synchronized boolean loadDetailCache() { 
		boolean loaded = false;
		File cacheFile = new File(this.context.getCacheDir(), "mradbdetail");
		
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(cacheFile)));
			try { 
				this.detailCache = (DetailCache)ois.readObject();
				loaded = true;
			} catch (Exception unused) { } finally { 
				try { ois.close(); } catch (IOException unused) { }
			}
			
		} catch (Exception unused) { }

		if (!loaded) { 
			this.detailCache = new DetailCache();
		}
		
		return loaded;
	}
	
	/**
	 * Returns true when there was nothing to write. On failure the in-memory cache is replaced by
	 * an empty one, and detailDirty is cleared either way.
	 */
	protected synchronized boolean saveDetailCache() { 
		boolean saved = true;
		
		if (this.detailDirty) { 
			File cacheFile = new File(this.context.getCacheDir(), "mradbdetail");

			ObjectOutputStream oos = null;
			try { 
				//clobber as needed
				cacheFile.delete();
				cacheFile.createNewFile();
				
				oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)));
				
				try { 
					oos.writeObject(this.detailCache);
				} catch (Exception unused) { 
					saved = false;
				} finally { 
					try { oos.close(); } catch (IOException unused) { }
				}
			} catch (Exception unused) { 
				saved = false;
			}
			
			if (!saved) { 
				//dump it
				this.detailCache = new DetailCache();
			}

			this.detailDirty = false;
		}
		
		return saved;
	}
	
	//version of the bundled geocode cache, compared against the stored serial number
	protected int getGeocodeVersion() {
		// Parsed once and cached; a failed parse leaves -1, so the next call tries again.
		if (this.geocodeVersion == -1) { 
			try {
				Logger.debug(TAG, "geocodecache_version: " + Integer.parseInt(this.context.getString(R.string.geocodecache_version)));
				this.geocodeVersion = Integer.parseInt(this.context.getString(R.string.geocodecache_version));
			} catch(Exception ex) { }
		}
		return this.geocodeVersion;
	}

	//binary search over the blocks, which are sorted by key
	protected int findBlock(int key) { 
		// Returns the block position, or -(insertion point + 1) when absent, as
		// Arrays.binarySearch does. Example: keys 10, 20, 30 and key 25 end with low 2 and return
		// -3, which insertBlock turns back into 2. With no blocks the result is -1.
		int guess, low = 0, high = this.blockCount - 1;

		while (low <= high) {
		    // The unsigned shift keeps the midpoint correct even if low + high overflows.
		    guess = (low + high) >>> 1;
		    if (ByteCodec.readInt(this.blocks[guess], 0) < key) {
		        low = guess + 1;
			} else if (ByteCodec.readInt(this.blocks[guess], 0) > key) {
		        high = guess - 1;
			} else { 
		    	return guess;
			}
		}
		
		return -(low + 1);  // not found
	}

	protected boolean hasBlock(int key) { 
		return this.findBlock(key) >= 0;
	}

	/**
	 * The list holds keys of existing blocks whose windows overlap the region, not listing ids;
	 * regions with no blocks give an empty list.
	 */
	protected List<Integer> getCandidateIds(MarketRegion r) { 
		List<Integer> ids = new ArrayList<Integer>();
		
		double minLat = r.getMinLatitude();
		double minLon = r.getMinLongitude();
		double maxLat = r.getMaxLatitude();
		double maxLon = r.getMaxLongitude();
		
		// floor, not a cast alone, so negative coordinates land in the right cell: -122.3 gives
		// -123.
		int fromLat = (int)Math.floor(minLat);
		int fromLon = (int)Math.floor(minLon);
		int toLat = (int)Math.floor(maxLat);
		int toLon = (int)Math.floor(maxLon);

		//outer loops over the whole-degree cells, inner loops over the 32x32 windows within a cell
		for (int y = fromLat; y <= toLat; y++) { 
			for (int x = fromLon; x <= toLon; x++) {
				
				//building the integer for the unified search key
				int cellKey = cellKey(y, x);
				
				int windowRowFrom, windowRowTo, windowColFrom, windowColTo;
				
				if (y == fromLat) { 
					// Example: minLat 37.25 has fraction 16384, and 16384 >> 11 = 8, so rows 8..31
					// are scanned in the first row of cells.
					windowRowFrom = ((toFraction16(minLat) & 0xFFFFF800) >> 11);
					windowRowTo = 31;
				} else if (y == toLat) { 
					windowRowFrom = 0;
					windowRowTo = ((toFraction16(maxLat) & 0xFFFFF800) >> 11);
				} else { 
					windowRowFrom = 0;
					windowRowTo = 31;
				}
				
				if (x == fromLon) { 
					windowColFrom = ((toFraction16(minLon) & 0xFFFFF800) >> 11);
					windowColTo = 31;
				} else if (x == toLon) { 
					windowColFrom = 0;
					windowColTo = ((toFraction16(maxLon) & 0xFFFFF800) >> 11);
				} else { 
					windowColFrom = 0;
					windowColTo = 31;
				}
				
				//find blocks within supplied region
				for (int winRow = windowRowFrom; winRow <= windowRowTo; winRow++) { 
					//skip window indexes outside 0..31
					if ((winRow & 0x1f) == winRow) { 
						for (int winCol = windowColFrom; winCol <= windowColTo; winCol++) { 
							if ((winCol & 0x1f) == winCol) { 
								int winRowCol = (winRow << 21);
								int uniqueKey = cellKey | winRowCol | winCol << 16;

								if (this.hasBlock(uniqueKey)) { 
									ids.add(uniqueKey);
								}
							}
						}
					}
				}
			}
		}
		
		return ids;
	}
	
	protected int insertBlock(int key) { 
		
		// A negative result carries the insertion point that keeps blocks sorted.
		int pos = this.findBlock(key);
		
		if (pos < 0) { 
			pos = -pos - 1;

			// The array is full, so it is copied into one with 100 more entries.
			if (this.blockCount == this.blocks.length) { 
				synchronized(this) { 
					byte[][] ba = new byte[this.blocks.length + 100][];
					System.arraycopy(this.blocks, 0, ba, 0, this.blockCount);
					this.blocks = ba;
				}
			}
			
			synchronized(this) {
				// 6 header bytes plus room for (30 - 6) / 3 = 8 entries, with the count starting
				// at 0.
				byte[] newBlock = new byte[30];
				ByteCodec.writeInt(key, newBlock, 0);
				ByteCodec.writeShort(0, newBlock, 4);
				// Moves later blocks up one position so that sorted order holds.
				System.arraycopy(this.blocks, pos, this.blocks, pos+1, this.blockCount-pos);
				this.blocks[pos] = newBlock;
				this.blockCount++;
				
			}
			
			this.dirty = true;
		} else { 
			pos = -1; //signal that previous block already existed
		}

		return pos;
	}
	
	//returns the block for the key, creating it if it does not exist yet
	public byte[] getBlock(int key) { 
		// insertBlock returns -1 only for a key that exists, which findBlock has just ruled out,
		// so pos is a valid position.
		int pos = this.findBlock(key);
		
		if (pos < 0) { 
			pos = this.insertBlock(key);
		}
		
		return this.blocks[pos];
	}
	
	/**
	 * Pops the top of the free-slot stack, so the most recently freed slot is reused first. When
	 * the stack is empty it appends a page, pushes that page's 1000 slots and pops one.
	 */
	public int nextFreeSlot() {
		int nextFreeSlot;
		
		if (this.blockFill >= 3) { 
			this.blockFill -= 3;
			nextFreeSlot = ByteCodec.readInt24(this.freeSlots, this.blockFill);
		} else { 
			synchronized (this) {
				// New page l covers slots l*1000 to l*1000+999. They are pushed in ascending
				// order, so the first pop returns the highest: on an empty database the first slot
				// handed out is 999.
				byte[] newGuyPage = new byte[14000];
				int l = this.dataPages.length;
				byte[][] newGuyDataPages = new byte[l+1][];
				
				System.arraycopy(this.dataPages, 0, newGuyDataPages, 0, l);
				newGuyDataPages[l] = newGuyPage;
				
				this.dataPages = newGuyDataPages;
				
				// blockFill is 0 here, so 3000 bytes hold exactly the 1000 new entries.
				if (this.freeSlots.length < 3000) { 
					this.freeSlots = new byte[3000];
				}
				
				int fs = l*1000;
				for (int i = 0; i < 1000; i++) {
					ByteCodec.writeInt24(((i+fs)), this.freeSlots, this.blockFill);
					this.blockFill += 3;
				}
				this.dirty = true;
			}

			//free slots of the new page are available now; take one
			nextFreeSlot = this.nextFreeSlot();
		}
		
		return nextFreeSlot;
	}
	
	/**
	 * Returns {count, checksum} over ids with a record. Example: ids 3 and 5 give {2, 6}, since 3
	 * xor 5 is 6.
	 */
	public int[] getCountAndChecksum() {
		
		//checksum = xor of all listingIds that have slots
		int count = this.slotIndex.length/3;
		int checksum = 0, totalEntries = 0;
		for (int i = 0; i < count; i++) { 
			int slotId = ByteCodec.readInt24(this.slotIndex, i*3);
			if (slotId != 0xffffff) { 
				
				totalEntries++;
				
				checksum ^= i;
			}
		}

		return new int[]{totalEntries, (checksum & ((1 << this.idBits) - 1))};
	}

	/**
	 * Returns the slot used. Record layout: 24-bit id at 0, int blockKey at 3, short listPrice at
	 * 7, short categoryId at 9, 24-bit openHouseId at 11, 14 bytes in all. id must be below
	 * idCount because slotIndex is indexed by id * 3.
	 */
	public synchronized int addRecord(int id, int blockKey, int listPrice, int categoryId, int openHouseId) {
		int slotId = this.nextFreeSlot();
		// Example: slot 1234 is at byte 17276, which is page 1, offset 3276.
		int slotOffset = slotId * 14;
		int endDataPage = slotOffset / 14000;
		int offsetWithinPage = slotOffset % 14000;
		byte[] endPage = this.dataPages[endDataPage];
		
		//fill slot with referenced data
		ByteCodec.writeInt24(id, endPage, offsetWithinPage + 0);
		ByteCodec.writeInt(blockKey, endPage, offsetWithinPage + 3);
		ByteCodec.writeShort(listPrice, endPage, offsetWithinPage + 7);
		ByteCodec.writeShort(categoryId, endPage, offsetWithinPage + 9);
		ByteCodec.writeInt24(openHouseId, endPage, offsetWithinPage + 11);
		
		//update the entry in the idIndex
		//point it back to the dataSlot for data details (price etc)
		ByteCodec.writeInt24(slotId, this.slotIndex, id * 3);

		//add to block index
		byte[] block = this.getBlock(blockKey);
		
		//current number of entries in the block
		int blockLen = ByteCodec.readShort(block, 4);

		//grow the block by doubling until there is room for one more entry
		int maxBlockLen = (block.length - 6) / 3;
		// Capacity is (length - 6) / 3, so doubling goes 30 → 60 → 120 bytes, or 8 → 18 → 38
		// entries.
		while (blockLen >= maxBlockLen) { 
			// getBlock returned the array itself, so findBlock is needed to find the position that
			// holds it.
			int blocksPos = this.findBlock(blockKey);
			if (blocksPos < 0) { 
				blocksPos = this.insertBlock(blockKey);
			}
			byte[] oldBlock = this.blocks[blocksPos];
			block = new byte[oldBlock.length * 2];
			System.arraycopy(oldBlock, 0, block, 0, oldBlock.length);
			this.blocks[blocksPos] = block;
			this.dirty = true;
			maxBlockLen = (block.length - 6) / 3;
		}
		
		//store slotId in block
		ByteCodec.writeInt24(slotId, block, (6 + blockLen * 3));
		
		//set new total block length
		ByteCodec.writeShort(blockLen + 1, block, 4);
		
		this.dirty = true;
		
		return slotId;
	}

	public synchronized void removeRecord(int id) {
		// 0xffffff means the id has no record, and the call does nothing.
		int slotId = ByteCodec.readInt24(this.slotIndex, id * 3);
		
		if (slotId != 0xffffff) {
			
			//load slot ... remove referenced id from block ...
			int slotOffset = slotId * 14;
			int dataPlace = slotOffset / 14000;
			int offsetWithinPage = slotOffset % 14000;
			byte[] theBlob = this.dataPages[dataPlace];

			// The record's stored blockKey leads back to the block that lists this slot.
			int blockKey = ByteCodec.readInt(theBlob, offsetWithinPage + 3);
			byte[] block = this.getBlock(blockKey);
			
			//current number of entries in the block
			int blockLen = ByteCodec.readShort(block, 4);
			
			for (int i = 0; i < blockLen; i++) {
				int blockPos = (6 + 3 * i);
				if (ByteCodec.readInt24(block, blockPos) == slotId) { 
					//shift values back by one slot
					System.arraycopy(block, blockPos+3, block, blockPos, (block.length - blockPos - 3));
					// The preceding copy moved the rest of the block down 3 bytes over the removed
					// entry; the count then drops by one.
					blockLen--;
					ByteCodec.writeShort(blockLen, block, 4);
				}
			}
			
			//clear out the slot reference
			ByteCodec.writeInt24(0xffffff, this.slotIndex, (id * 3));
			
			//add to freeslots ... expand as needed
			if (this.freeSlots.length <= this.blockFill + 3) { 
				// The stack is full, so it grows by 1200 bytes (400 entries), copying only the
				// used bytes. The record bytes in the page are left as they are until nextFreeSlot
				// hands the slot out again.
				byte[] newGuy = new byte[this.freeSlots.length + 1200];
				System.arraycopy(this.freeSlots, 0, newGuy, 0, this.blockFill);
				this.freeSlots = newGuy;
			}
			ByteCodec.writeInt24(slotId, this.freeSlots, this.blockFill);
			this.blockFill += 3;

			this.dirty = true;
		}
	}
	
	public synchronized void removeAnnotation(int listingId) throws IOException {
		// detailDirty becomes true when remove returns a previous entry, and otherwise keeps its
		// value.
		this.detailDirty = this.detailCache.remove(listingId) != null | this.detailDirty;
	}

	public synchronized void clearDetailCache() {
		// Does nothing before open(), while detailCache is still null; detailDirty is not changed.
		if (this.detailCache != null) { 
			this.detailCache.removeCache();
			
			Logger.debug(TAG, "Detail cache removed successfully");
		}
	}

	
}
