/*
 * Supplies the choice lists for a property search form and the fixed enum vocabularies behind
 * them. getOptionList turns a field name into a PropertyField and returns the list already held in
 * the static optionCache for that field. If none is held, it picks a build method, stores the
 * result and returns it, so each field's builder runs once until clearCache empties the map.
 * Status and type lists come from AppConfig when it has them and fall back to hard-coded values,
 * while the numeric ranges are fixed. The Numbered enums share getNumber so that findByNumber can
 * scan an array of any of them for an integer code.
 */
package com.aldevex.search;

import com.aldevex.config.AppConfig;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class HomeOptions {

	// cache of built option lists, keyed by field
	protected static Map<PropertyField, OptionList> optionCache = new EnumMap<PropertyField, OptionList>(
			PropertyField.class);

	// --------------------------------------------------

	public static interface Numbered {
		/**
		 * Gives constants of different enums one integer code, so findByNumber can search any of
		 * them without knowing the concrete type.
		 */
		public int getNumber();
	};

	public static enum PropertyType {
		SINGLE_FAMILY("SingleFamily"), MULTI_FAMILY("MultiFamily"), RENTAL(
				"Rental"), LOT_OR_LAND("Land"), FARM("Farm"), COMMERCIAL(
				"Commercial"), GENERIC_CLUSTER("GenericCluster"), OTHER("Other");

		/**
		 * Filled once in the static block from each constant's display name, so lookups use
		 * "SingleFamily" rather than "SINGLE_FAMILY" and are case-sensitive.
		 */
		private static final Map<String, PropertyType> nameMap = new HashMap<String, PropertyType>();
		static {
			PropertyType[] ds = PropertyType.values();
			for (PropertyType d : ds) {
				nameMap.put(d.name, d);
			}
		}

		private final String name;

		private PropertyType(String s) {
			name = s;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return name;
		}

		/**
		 * Compares the display name with the item's key, not its value or label, and gives false
		 * for a null item.
		 */
		public boolean equalsOptionItem(OptionItem item) {
			return item != null && name.equals(item.getKey());
		}

		/**
		 * Unknown names fall back to OTHER, and so does null, since HashMap accepts a null lookup.
		 * For example, "Land" gives LOT_OR_LAND, but "land" and "Condo" both give OTHER.
		 */
		public static PropertyType fromString(String s) {
			return (nameMap.containsKey(s) ? nameMap.get(s) : OTHER);
		}
	};

	public static enum PropertyStatus {
		ACTIVE("Active"), FORECLOSURE("Foreclosure"), SOLD("Sold"), CONTINGENT(
				"Contingent"), LEASED("Leased"), RENTAL("Rental"), RENTED(
				"Rented"), PENDING("Pending"), OTHER("Other");

		/**
		 * Same construction as the PropertyType map: keyed by display name, so "Pending" finds
		 * PENDING.
		 */
		private static final Map<String, PropertyStatus> nameMap = new HashMap<String, PropertyStatus>();
		static {
			PropertyStatus[] ds = PropertyStatus.values();
			for (PropertyStatus d : ds) {
				nameMap.put(d.name, d);
			}
		}

		private final String name;

		private PropertyStatus(String s) {
			name = s;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return name;
		}

		/**
		 * Any name missing from nameMap, including lower-case "active" or null, gives OTHER rather
		 * than an exception.
		 */
		public static PropertyStatus fromString(String s) {
			return (nameMap.containsKey(s) ? nameMap.get(s) : OTHER);
		}
	};

	public static enum OpenHouseType {
		BOTH("Both"), PUBLIC("Public"), BROKER("Broker");

		private static final Map<String, OpenHouseType> nameMap = new HashMap<String, OpenHouseType>();
		static {
			OpenHouseType[] ds = OpenHouseType.values();
			for (OpenHouseType d : ds) {
				nameMap.put(d.name, d);
			}
		}

		private final String name;

		private OpenHouseType(String s) {
			name = s;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return name;
		}

		/**
		 * Unknown or null names default to BOTH rather than failing.
		 */
		public static OpenHouseType fromString(String s) {
			return (nameMap.containsKey(s) ? nameMap.get(s) : BOTH);
		}
	};

	public static enum Any implements Numbered {
		/**
		 * The number -1 lies outside the 0 to 4 range used by SearchItem and SearchType, so it
		 * never collides with their codes in findByNumber.
		 */
		ANY("Any", -1);

		private final String mFullName;
		private final int mNumber;

		private Any(String fullName, int number) {
			mFullName = fullName;
			mNumber = number;
		}

		public final String getFullName() {
			return mFullName;
		}

		public final String toString() {
			return mFullName;
		}

		public final int getNumber() {
			return mNumber;
		}
	};

	public static enum SearchItem implements Numbered {
		/**
		 * Each constant carries a display name for UI text and a JSON name spelled like the
		 * constant itself. Its number equals its declaration position, 0 through 4.
		 */
		LISTING("Listing", "LISTING", 0), CENTER_AT("Center At", "CENTER_AT", 1), FILTER(
				"All With", "FILTER", 2), BOUNDED_SEARCH("Search",
				"BOUNDED_SEARCH", 3), CURRENT_LOCATION("Current Location",
				"CURRENT_LOCATION", 4);

		private final String _fullName;
		private final String _jsonName;
		private final int _number;

		private SearchItem(String fullName, String jsonName, int number) {
			_fullName = fullName;
			_jsonName = jsonName;
			_number = number;
		}

		public final String getFullName() {
			return _fullName;
		}

		public final String getJsonName() {
			return _jsonName;
		}

		public final String toString() {
			return _fullName;
		}

		public final int getNumber() {
			return _number;
		}

		/**
		 * create from name, defaults to CENTER_AT
		 */
		public static SearchItem fromString(String name) {
			// Case-insensitive. "center_at" is not matched here and falls through to the default.
			if (name != null) {
				if ("listing".equalsIgnoreCase(name))
					return LISTING;
				else if ("filter".equalsIgnoreCase(name))
					return FILTER;
				else if ("bounded_search".equalsIgnoreCase(name))
					return BOUNDED_SEARCH;
				else if ("current_location".equalsIgnoreCase(name))
					return CURRENT_LOCATION;
			}
			// Null and any unmatched name, such as "center_at" or "map", arrive here.
			return CENTER_AT;
		}

	};

	public static enum SearchType implements Numbered {
		// map search
		GPS("My Current Location (GPS)", 0), REGION_MAP(
				"Enter Address, City Name, or Zip", 1), LAST_MAP(
				"My Last Map View", 2),

		// list search
		LIST("Include All Cities", 3), REGION_LIST(
				"Enter Address, City Name, or Zip Code", 4);

		/**
		 * These arrays are subsets to pass to findByNumber. Searching SEARCH_LIST for 1 returns
		 * null because REGION_MAP is not in it, while SEARCH_MAP and SEARCH_MAP_BY_REGION both
		 * find it.
		 */
		public final static SearchType[] SEARCH_MAP_BY_REGION = new SearchType[] {
				GPS, REGION_MAP };
		public final static SearchType[] SEARCH_MAP = new SearchType[] { GPS,
				REGION_MAP, LAST_MAP };
		public final static SearchType[] SEARCH_LIST = new SearchType[] { LIST,
				REGION_LIST };

		private final String _fullName;
		private final int _number;

		private SearchType(String fullName, int number) {
			_fullName = fullName;
			_number = number;
		}

		public final String getFullName() {
			return _fullName;
		}

		public final String toString() {
			return _fullName;
		}

		public final int getNumber() {
			return _number;
		}

	};

	// --------------------------------------------------
	public static OptionList getOptionList(String fieldName) {
		OptionList list = null;

		// attempt to retrieve from cache
		PropertyField field = PropertyField.fromString(fieldName);
		// EnumMap.get returns null for a null key instead of throwing, so a name that fromString
		// cannot resolve just reaches the null check below.
		list = optionCache.get(field);

		// A null field leaves list null and caches nothing. A known field is built only on its
		// first request after startup or after clearCache.
		if (list == null && field != null) {
			// build option list for specified field
			switch (field) {
			case PROPERTY_STATUS:
				list = buildPropertyStatusOptions();
				break;
			case PROPERTY_TYPE:
				list = buildPropertyTypeOptions();
				break;
			case PRICE:
				list = buildPriceOptions();
				break;
			case RENT:
				list = buildRentOptions();
				break;
			case SQR_FOOTAGE:
				list = buildSquareFootageOptions();
				break;
			case YEAR_BUILT:
				list = buildYearBuiltOptions();
				break;
			case BEDROOMS:
				list = buildBedroomOptions();
				break;
			case BATHROOMS:
				list = buildBathroomOptions();
				break;
			case LISTING_DATE:
				list = buildListingDateOptions();
				break;
			case OPEN_HOUSE_TYPE:
				list = buildOpenHouseTypeOptions();
				break;
			// Fields without a case of their own get the single "Any" list.
			default:
				list = buildDefaultOptions();
				break;
			}

			// store in cache
			optionCache.put(field, list);
		}

		// The same OptionList instance is returned on every later call for that field, so changes
		// a caller makes to it persist in the cache until clearCache.
		return list;
	}

	/**
	 * Clear the local cache.
	 */
	public static void clearCache() {
		// The next getOptionList call for each field rebuilds its list, which also re-reads
		// AppConfig for the status and type lists.
		optionCache.clear();
	}

	protected static OptionList buildPropertyStatusOptions() {
		// attempt to retrieve PropertyStatusList from AppConfig
		OptionList list = AppConfig.getInstance().getOptionList(
				"mraFilterPropertyStatusList");

		// Fallback when AppConfig has no entry: each PropertyStatus in declaration order, with the
		// name passed as both of the first two arguments. Positions count up from 0, so ACTIVE
		// gets 0 and OTHER gets 8.
		if (list == null) {
			// use hard-coded property status values instead of AppConfig
			list = new OptionList();
			int pos = 0;

			// add all valid property status to a new OptionList
			for (PropertyStatus status : PropertyStatus.values()) {
				list.addItem(status.getName(), status.getName(), pos++);
			}
		}

		return list;
	}

	protected static OptionList buildPropertyTypeOptions() {
		// attempt to retrieve PropertyTypeList from AppConfig
		OptionList list = AppConfig.getInstance().getOptionList(
				"mraPropertyTypeList");

		// Falls back to the single "Any" list, not to the PropertyType constants.
		if (list == null) {
			// use default list
			list = buildDefaultOptions();
		}

		return list;
	}

	protected static OptionList buildPriceOptions() {
		// The first argument is formatted with a dollar sign and separators, the second is bare
		// digits, and the third is the same amount as an int. Steps are 25,000 up to 500,000, then
		// 50,000 up to 1,000,000, then 250,000 up to 5,000,000, then 1,000,000 up to 10,000,000,
		// and 10,000,000 up to 50,000,000.
		OptionList list = new OptionList();

		list.addItem("$50,000", "50000", 50000);
		list.addItem("$75,000", "75000", 75000);
		list.addItem("$100,000", "100000", 100000);
		list.addItem("$125,000", "125000", 125000);
		list.addItem("$150,000", "150000", 150000);
		list.addItem("$175,000", "175000", 175000);
		list.addItem("$200,000", "200000", 200000);
		list.addItem("$225,000", "225000", 225000);
		list.addItem("$250,000", "250000", 250000);
		list.addItem("$275,000", "275000", 275000);
		list.addItem("$300,000", "300000", 300000);
		list.addItem("$325,000", "325000", 325000);
		list.addItem("$350,000", "350000", 350000);
		list.addItem("$375,000", "375000", 375000);
		list.addItem("$400,000", "400000", 400000);
		list.addItem("$425,000", "425000", 425000);
		list.addItem("$450,000", "450000", 450000);
		list.addItem("$475,000", "475000", 475000);
		list.addItem("$500,000", "500000", 500000);
		list.addItem("$550,000", "550000", 550000);
		list.addItem("$600,000", "600000", 600000);
		list.addItem("$650,000", "650000", 650000);
		list.addItem("$700,000", "700000", 700000);
		list.addItem("$750,000", "750000", 750000);
		list.addItem("$800,000", "800000", 800000);
		list.addItem("$850,000", "850000", 850000);
		list.addItem("$900,000", "900000", 900000);
		list.addItem("$950,000", "950000", 950000);
		list.addItem("$1,000,000", "1000000", 1000000);
		list.addItem("$1,250,000", "1250000", 1250000);
		list.addItem("$1,500,000", "1500000", 1500000);
		list.addItem("$1,750,000", "1750000", 1750000);
		list.addItem("$2,000,000", "2000000", 2000000);
		list.addItem("$2,250,000", "2250000", 2250000);
		list.addItem("$2,500,000", "2500000", 2500000);
		list.addItem("$2,750,000", "2750000", 2750000);
		list.addItem("$3,000,000", "3000000", 3000000);
		list.addItem("$3,250,000", "3250000", 3250000);
		list.addItem("$3,500,000", "3500000", 3500000);
		list.addItem("$3,750,000", "3750000", 3750000);
		list.addItem("$4,000,000", "4000000", 4000000);
		list.addItem("$4,250,000", "4250000", 4250000);
		list.addItem("$4,500,000", "4500000", 4500000);
		list.addItem("$4,750,000", "4750000", 4750000);
		list.addItem("$5,000,000", "5000000", 5000000);
		list.addItem("$6,000,000", "6000000", 6000000);
		list.addItem("$7,000,000", "7000000", 7000000);
		list.addItem("$8,000,000", "8000000", 8000000);
		list.addItem("$9,000,000", "9000000", 9000000);
		list.addItem("$10,000,000", "10000000", 10000000);
		list.addItem("$20,000,000", "20000000", 20000000);
		list.addItem("$30,000,000", "30000000", 30000000);
		list.addItem("$40,000,000", "40000000", 40000000);
		list.addItem("$50,000,000", "50000000", 50000000);

		return list;
	}

	protected static OptionList buildRentOptions() {
		// Same argument pattern as the price list. Steps are 100 up to 1,000, then 250 up to
		// 2,000, then 500 up to 5,000, then 1,000 up to 10,000.
		OptionList list = new OptionList();

		list.addItem("$500", "500", 500);
		list.addItem("$600", "600", 600);
		list.addItem("$700", "700", 700);
		list.addItem("$800", "800", 800);
		list.addItem("$900", "900", 900);
		list.addItem("$1,000", "1000", 1000);
		list.addItem("$1,250", "1250", 1250);
		list.addItem("$1,500", "1500", 1500);
		list.addItem("$1,750", "1750", 1750);
		list.addItem("$2,000", "2000", 2000);
		list.addItem("$2,500", "2500", 2500);
		list.addItem("$3,000", "3000", 3000);
		list.addItem("$3,500", "3500", 3500);
		list.addItem("$4,000", "4000", 4000);
		list.addItem("$4,500", "4500", 4500);
		list.addItem("$5,000", "5000", 5000);
		list.addItem("$6,000", "6000", 6000);
		list.addItem("$7,000", "7000", 7000);
		list.addItem("$8,000", "8000", 8000);
		list.addItem("$9,000", "9000", 9000);
		list.addItem("$10,000", "10000", 10000);

		return list;
	}

	protected static OptionList buildYearBuiltOptions() {
		// Decades from 1900 to 1990, then 1995, then every year from 2000 to 2017. Each year
		// appears as text, as a digit string and as an int.
		OptionList list = new OptionList();

		list.addItem("1900", "1900", 1900);
		list.addItem("1910", "1910", 1910);
		list.addItem("1920", "1920", 1920);
		list.addItem("1930", "1930", 1930);
		list.addItem("1940", "1940", 1940);
		list.addItem("1950", "1950", 1950);
		list.addItem("1960", "1960", 1960);
		list.addItem("1970", "1970", 1970);
		list.addItem("1980", "1980", 1980);
		list.addItem("1990", "1990", 1990);
		list.addItem("1995", "1995", 1995);
		list.addItem("2000", "2000", 2000);
		list.addItem("2005", "2005", 2005);
		list.addItem("2006", "2006", 2006);
		list.addItem("2007", "2007", 2007);
		list.addItem("2008", "2008", 2008);
		list.addItem("2009", "2009", 2009);
		list.addItem("2010", "2010", 2010);
		list.addItem("2011", "2011", 2011);
		list.addItem("2012", "2012", 2012);
		list.addItem("2013", "2013", 2013);
		list.addItem("2014", "2014", 2014);
		list.addItem("2015", "2015", 2015);
		list.addItem("2016", "2016", 2016);
		list.addItem("2017", "2017", 2017);

		return list;
	}

	protected static OptionList buildSquareFootageOptions() {
		// The first argument carries thousands separators and the second is bare digits, such as
		// "1,000" and "1000". Steps widen from 250 to 500, 1,000 and 2,500 at the top end.
		OptionList list = new OptionList();

		list.addItem("500", "500", 500);
		list.addItem("750", "750", 750);
		list.addItem("1,000", "1000", 1000);
		list.addItem("1,250", "1250", 1250);
		list.addItem("1,500", "1500", 1500);
		list.addItem("1,750", "1750", 1750);
		list.addItem("2,000", "2000", 2000);
		list.addItem("2,250", "2250", 2250);
		list.addItem("2,500", "2500", 2500);
		list.addItem("2,750", "2750", 2750);
		list.addItem("3,000", "3000", 3000);
		list.addItem("3,500", "3500", 3500);
		list.addItem("4,000", "4000", 4000);
		list.addItem("5,000", "5000", 5000);
		list.addItem("7,500", "7500", 7500);

		return list;
	}

	protected static OptionList buildBedroomOptions() {
		// Uses "N+" text with bare N as the other two arguments, for 1 through 10.
		OptionList list = new OptionList();

		list.addItem("1+", "1", 1);
		list.addItem("2+", "2", 2);
		list.addItem("3+", "3", 3);
		list.addItem("4+", "4", 4);
		list.addItem("5+", "5", 5);
		list.addItem("6+", "6", 6);
		list.addItem("7+", "7", 7);
		list.addItem("8+", "8", 8);
		list.addItem("9+", "9", 9);
		list.addItem("10+", "10", 10);

		return list;
	}

	protected static OptionList buildBathroomOptions() {
		// Same "N+" pattern as bedrooms, for 1 through 6.
		OptionList list = new OptionList();

		list.addItem("1+", "1", 1);
		list.addItem("2+", "2", 2);
		list.addItem("3+", "3", 3);
		list.addItem("4+", "4", 4);
		list.addItem("5+", "5", 5);
		list.addItem("6+", "6", 6);

		return list;
	}

	protected static OptionList buildListingDateOptions() {
		OptionList list = new OptionList();

		// The second and third arguments are a day count for each label; for example, "Last 3
		// Months" is 92 and "Today" is 0. "All" uses 3660 and is added first, so the list is not
		// in numeric order.
		list.addItem("All", "3660", 3660);
		list.addItem("Today", "0", 0);
		list.addItem("Last 3 Days", "3", 3);
		list.addItem("Last 7 Days", "7", 7);
		list.addItem("Last Month", "31", 31);
		list.addItem("Last 2 Months", "61", 61);
		list.addItem("Last 3 Months", "92", 92);
		list.addItem("Last 6 Months", "183", 183);
		list.addItem("Last Year", "366", 366);

		list.setItemEnabled(0, true);
		return list;
	}

	protected static OptionList buildOpenHouseTypeOptions() {
		OptionList list = new OptionList();

		// Added in the order PUBLIC, BROKER, BOTH, which differs from the enum's declaration
		// order. Each call passes -1 as the third argument and repeats the name as the fourth.
		list.addItem(OpenHouseType.PUBLIC.getName(),
				OpenHouseType.PUBLIC.getName(), -1, OpenHouseType.PUBLIC
						.getName());
		list.addItem(OpenHouseType.BROKER.getName(),
				OpenHouseType.BROKER.getName(), -1, OpenHouseType.BROKER
						.getName());
		list.addItem(OpenHouseType.BOTH.getName(), OpenHouseType.BOTH.getName(),
				-1, OpenHouseType.BOTH.getName());

		return list;
	}

	protected static OptionList buildDefaultOptions() {
		OptionList list = new OptionList();
		// Uses the two-argument form. This list serves unrecognized fields and the property type
		// fallback.
		list.addItem("Any", "");
		return list;
	}

	/**
	 * Linear scan in array order that returns the first match, or null when no element has the
	 * number. An empty array gives null, and a null array throws NullPointerException in the loop.
	 * For example, findByNumber(SearchItem.values(), 3) returns BOUNDED_SEARCH.
	 */
	public static Numbered findByNumber(Numbered[] numbers, int number) {
		// search enum for given number
		for (Numbered n : numbers) {
			if (n.getNumber() == number) {
				return n;
			}
		}

		return null;
	}
}
