/*
 * Holds one real-estate listing, or a map cluster of listings, and turns it into display text,
 * marker colors, image URLs and share-email content. An instance is filled from a search-result
 * JSON object, from a Parcel, or by copying another instance. For JSON, short keys are translated
 * through a lazily built key map and each value is passed to applyField. Most outputs read the
 * AppConfig singleton and the app SharedPreferences, so results depend on configuration flags,
 * theme lists and option lists. Price text, colors, labels and equality all branch on isCluster:
 * the generic cluster property type with more than one member.
 */
package com.aldevex.search;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.config.AppConfig;
import com.aldevex.util.ValueConverter;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable model: JSON parsing, parceling and copying all fill the same private fields, and for
 * single listings equality and hashing depend only on propertyUrl.
 */
public class HomeAnnotation implements Parcelable {

	/**
	 * Pixel widths paired index by index with imageSizeSuffixes; both arrays must stay the same
	 * length and sorted ascending, because the two size-suffix searches walk them by position.
	 */
	private static final int imageSizes[] = { 133, 266, 480, 960, 1024, 2048 };

	/**
	 * Listing image size suffixes.
	 */
	private static final String[] imageSizeSuffixes = { "s", "s2x", "m", "m2x", "l", "l2x" };

	/**
	 * Lazy cache from JSON key to field name, filled on the first getFieldNameMap call and then
	 * shared by every instance.
	 */
	private static Map<String, String> fieldNameMap = null;

	/**
	 * Open house date strings copied as-is from the JSON arrays, filled only when the open-house
	 * search option is enabled; a non-empty list in either field makes hasOpenHouse true.
	 */
	private ArrayList<String> openHouseDates = new ArrayList<String>();
	private ArrayList<String> brokerOpenHouseDates = new ArrayList<String>();

	/**
	 * Members of a map cluster, appended through addClusterMember; isCluster needs more than one
	 * entry. annotationSet is a separate collection, filled only by addAnnotation.
	 */
	private ArrayList<HomeAnnotation> clusterMembers = new ArrayList<HomeAnnotation>();
	private Set<HomeAnnotation> annotationSet = new HashSet<HomeAnnotation>();

	private Coordinate coordinate;
	private String coordinateText;
	private String propertyUrl;
	private String detailsJsonUrl;
	private String showingUrl;
	private String emailFriendUrl;
	private String address;
	private String city;
	private String state;
	private String zipcode;
	private String mls;
	/**
	 * Numeric MLS id; it becomes the first path segment of URLs built by buildImageUrl.
	 */
	private int mlsId;
	/**
	 * Integer list price from ValueConverter.toInt; drives the full and short price texts and the
	 * cluster price range.
	 */
	protected int price;
	private String imageUrl;
	private int imageWidth;
	private int imageHeight;
	private int imageCount;
	private String propertyUid;
	private String alternateUid;
	private int bedrooms;
	private double bathrooms;
	private double acres;
	private int sqrFootage;
	private int yearBuilt;
	private String statusCode;
	private String listingAgentId;
	private String broker;
	private boolean featured;
	private String foreclosureStatus;
	private String propertyStatus;
	/**
	 * Resolved from a numeric id against the configured property type list. Its extra value or key
	 * decides rental handling, and the generic cluster type marks clusters. It is parceled as that
	 * id, with 0 when null.
	 */
	protected OptionItem propertyType;
	private Date listingDate;
	protected boolean favorite;
	private boolean contingency;
	private double propertyTax;
	private double associationDues;
	private boolean availableForPurchase;
	private boolean newListing;
	private String soldDate;
	private boolean prominentCourtesyOf;
	private boolean addressHidden;

	private int listingId;
	private Date dateField;
	private String customerShortCode;
	private String customField;
	/**
	 * Values for config-defined extra search fields, keyed by the field name from the config field
	 * list; applyField stores each value in the map that matches the field's configured type.
	 */
	private Map<String, Boolean> checkboxValues;
	private Map<String, Double> rangeValues;
	private Map<String, Date> dateValues;
	private Map<String, List<String>> optionListValues;

	/**
	 * Empty listing at coordinate (0,0) with empty extra-field maps, so the has/get accessors work
	 * before any data is applied; coordinateText stays null.
	 */
	public HomeAnnotation() {
		super();

		coordinate = new Coordinate(0, 0);
		checkboxValues = new HashMap<String, Boolean>();
		rangeValues = new HashMap<String, Double>();
		dateValues = new HashMap<String, Date>();
		optionListValues = new HashMap<String, List<String>>();
	}

	// -------------------------- Parcelable --------------------------------
	public static final Parcelable.Creator<HomeAnnotation> CREATOR = new Parcelable.Creator<HomeAnnotation>() {

		@Override
		public HomeAnnotation createFromParcel(Parcel source) {
			// Delegates to the Parcel constructor, which reads back what writeToParcel wrote.
			return new HomeAnnotation(source);
		}

		@Override
		public HomeAnnotation[] newArray(int size) {
			return new HomeAnnotation[size];
		}

	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them: strings, coordinate and
	 * doubles, dates, ints, flags, tax and dues, date lists, then the four maps. A change on one
	 * side must be mirrored on the other, or every later value is read into the wrong field.
	 * favorite, clusterMembers and annotationSet are not in the parcel and come back at their
	 * defaults.
	 */
	public HomeAnnotation(Parcel source) {
		propertyUrl = source.readString();
		detailsJsonUrl = source.readString();
		showingUrl = source.readString();
		emailFriendUrl = source.readString();
		address = source.readString();
		city = source.readString();
		state = source.readString();
		zipcode = source.readString();
		mls = source.readString();
		imageUrl = source.readString();
		propertyUid = source.readString();
		alternateUid = source.readString();
		statusCode = source.readString();
		listingAgentId = source.readString();
		broker = source.readString();
		foreclosureStatus = source.readString();
		propertyStatus = source.readString();
		soldDate = source.readString();

		// Latitude and longitude are kept in locals and only turned into a Coordinate after all
		// reads are done.
		Double lat = source.readDouble();
		Double lng = source.readDouble();
		coordinateText = source.readString();
		bathrooms = source.readDouble();
		acres = source.readDouble();

		// A stored 0 stands for a null Date; the value is converted back at the end of the
		// constructor.
		Long dateMillis = source.readLong();
		Long listingDateMillis = source.readLong();

		mlsId = source.readInt();
		price = source.readInt();
		imageWidth = source.readInt();
		imageHeight = source.readInt();
		imageCount = source.readInt();
		bedrooms = source.readInt();
		sqrFootage = source.readInt();
		yearBuilt = source.readInt();
		listingId = source.readInt();
		// Only the id is parceled, so the item is looked up again through setPropertyTypeFromList;
		// with no configured list, propertyType stays null.
		setPropertyTypeFromList(source.readInt());

		// Flags travel as single bytes: 1 means true and any other value false.
		featured = source.readByte() == 1 ? true : false;
		newListing = source.readByte() == 1 ? true : false;
		contingency = source.readByte() == 1 ? true : false;
		prominentCourtesyOf = source.readByte() == 1 ? true : false;
		addressHidden = source.readByte() == 1 ? true : false;

		propertyTax = source.readDouble();
		associationDues = source.readDouble();
		availableForPurchase = source.readByte() == 1 ? true : false;

		// The lists were created at declaration, so readStringList fills those existing instances.
		source.readStringList(openHouseDates);
		source.readStringList(brokerOpenHouseDates);

		customerShortCode = source.readString();
		customField = source.readString();

		// Each map is created fresh before readMap fills it; the class loader argument is used to
		// rebuild the values read back from the parcel.
		checkboxValues = new HashMap<String, Boolean>();
		source.readMap(checkboxValues, Boolean.class.getClassLoader());

		rangeValues = new HashMap<String, Double>();
		source.readMap(rangeValues, Double.class.getClassLoader());

		dateValues = new HashMap<String, Date>();
		source.readMap(dateValues, Date.class.getClassLoader());

		optionListValues = new HashMap<String, List<String>>();
		source.readMap(optionListValues, String.class.getClassLoader());

		coordinate = new Coordinate(lat, lng);
		// A 0 timestamp maps back to null, matching the 0 written for a null Date.
		dateField = dateMillis == 0 ? null : new Date(dateMillis);
		listingDate = listingDateMillis == 0 ? null : new Date(listingDateMillis);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the mirror image of the Parcel constructor; the order of these calls is the parcel
	 * format.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(propertyUrl);
		dest.writeString(detailsJsonUrl);
		dest.writeString(showingUrl);
		dest.writeString(emailFriendUrl);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(state);
		dest.writeString(zipcode);
		dest.writeString(mls);
		dest.writeString(imageUrl);
		dest.writeString(propertyUid);
		dest.writeString(alternateUid);
		dest.writeString(statusCode);
		dest.writeString(listingAgentId);
		dest.writeString(broker);
		dest.writeString(foreclosureStatus);
		dest.writeString(propertyStatus);
		dest.writeString(soldDate);
		dest.writeDouble(coordinate.getLatitude());
		dest.writeDouble(coordinate.getLongitude());
		dest.writeString(coordinateText);
		dest.writeDouble(bathrooms);
		dest.writeDouble(acres);
		// Null dates are written as 0 so the reader can restore null.
		dest.writeLong(dateField == null ? 0 : dateField.getTime());
		dest.writeLong(listingDate == null ? 0 : listingDate.getTime());

		dest.writeInt(mlsId);
		dest.writeInt(price);
		dest.writeInt(imageWidth);
		dest.writeInt(imageHeight);
		dest.writeInt(imageCount);
		dest.writeInt(bedrooms);
		dest.writeInt(sqrFootage);
		dest.writeInt(yearBuilt);
		dest.writeInt(listingId);
		// The property type is reduced to its int id, with 0 when unset.
		dest.writeInt(propertyType == null ? 0 : propertyType.getIntValue());

		dest.writeByte((byte) (featured ? 1 : 0));
		dest.writeByte((byte) (newListing ? 1 : 0));
		dest.writeByte((byte) (contingency ? 1 : 0));
		dest.writeByte((byte) (prominentCourtesyOf ? 1 : 0));
		dest.writeByte((byte) (addressHidden ? 1 : 0));

		dest.writeDouble(propertyTax);
		dest.writeDouble(associationDues);
		dest.writeByte((byte) (availableForPurchase ? 1 : 0));

		dest.writeStringList(openHouseDates);
		dest.writeStringList(brokerOpenHouseDates);

		dest.writeString(customerShortCode);
		dest.writeString(customField);
		dest.writeMap(checkboxValues);
		dest.writeMap(rangeValues);
		dest.writeMap(dateValues);
		dest.writeMap(optionListValues);
	}

	// ------------------------------------------------------------------------------------------

	public HomeAnnotation(HomeAnnotation other) {
		// Copies every field of other. The date lists, cluster members, annotation set and
		// extra-field maps get new containers, so adding or removing entries on the copy leaves
		// other untouched. The Coordinate, the Dates, the OptionItem and the list elements are the
		// same objects in both. Unlike the parcel path, favorite is carried over.
		coordinate = other.getCoordinate();
		coordinateText = other.getCoordinateText();
		propertyUrl = other.propertyUrl;
		detailsJsonUrl = other.getDetailsJsonUrl();
		showingUrl = other.getShowingUrl();
		emailFriendUrl = other.getEmailFriendUrl();
		address = other.getAddress();
		city = other.getCity();
		state = other.getState();
		zipcode = other.getZipcode();
		mls = other.mls;
		mlsId = other.getMlsId();
		price = other.getPrice();
		imageUrl = other.getImageUrl();
		imageCount = other.getImageCount();
		imageWidth = other.getImageWidth();
		imageHeight = other.getImageHeight();
		propertyUid = other.getPropertyUid();
		alternateUid = other.getAlternateUid();
		bedrooms = other.getBedrooms();
		bathrooms = other.getBathrooms();
		acres = other.getAcres();
		sqrFootage = other.getSqrFootage();
		yearBuilt = other.getYearBuilt();
		statusCode = other.getStatusCode();
		// These two go through getters: an agent id of "0" becomes "", and a null broker becomes
		// "" in the copy.
		listingAgentId = other.getListingAgentId();
		broker = other.getBroker();
		featured = other.featured;
		foreclosureStatus = other.getForeclosureStatus();
		propertyStatus = other.getPropertyStatus();
		propertyType = other.getPropertyType();
		newListing = other.newListing;
		soldDate = other.getSoldDate();
		favorite = other.favorite;
		contingency = other.contingency;
		prominentCourtesyOf = other.prominentCourtesyOf;
		addressHidden = other.addressHidden;
		propertyTax = other.propertyTax;
		associationDues = other.associationDues;
		availableForPurchase = other.availableForPurchase;

		listingDate = other.getListingDate();

		openHouseDates = new ArrayList<String>(other.getOpenHouseDates());
		brokerOpenHouseDates = new ArrayList<String>(other.getBrokerOpenHouseDates());

		clusterMembers = new ArrayList<HomeAnnotation>(other.getClusterMembers());
		annotationSet = new HashSet<HomeAnnotation>(other.getAnnotationSet());
		dateField = other.getDateField();
		listingId = other.getListingId();

		customerShortCode = other.customerShortCode;
		customField = other.customField;

		checkboxValues = new HashMap<>();
		checkboxValues.putAll(other.checkboxValues);

		rangeValues = new HashMap<>();
		rangeValues.putAll(other.rangeValues);

		dateValues = new HashMap<>();
		dateValues.putAll(other.dateValues);

		optionListValues = new HashMap<>();
		optionListValues.putAll(other.optionListValues);
	}

	/**
	 * Builds a listing from one search-result object. "lt" and "ln" are read first with get, which
	 * throws JSONException if either is missing. Every key is then looked up in getFieldNameMap
	 * and skipped when unmapped. The open-house arrays are handled here and the rest go to
	 * applyField.
	 */
	public HomeAnnotation(JSONObject obj, String virtualUrl) throws JSONException {
		AppConfig cfg = AppConfig.getInstance();

		checkboxValues = new HashMap<String, Boolean>();
		rangeValues = new HashMap<String, Double>();
		dateValues = new HashMap<String, Date>();
		optionListValues = new HashMap<String, List<String>>();

		// listingId stays 0 and dateField null unless the "id" or "d" keys supply them.
		listingId = 0;
		dateField = null;

		coordinate = new Coordinate(ValueConverter.toDouble(obj.get("lt")), ValueConverter.toDouble(obj.get("ln")));
		// coordinateText is computed only here; the copy and parcel paths carry the stored text
		// over.
		updateCoordinateText(coordinate);

		final Map<String, String> mappings = getFieldNameMap();

		// JSONObject key order is not fixed. The DATE case copes with this: a non-null "ld"
		// listing date wins over "d" whichever key is processed first.
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			String fieldName = mappings.get(key);
			if (fieldName == null) {
				continue;
			}

			Object val = obj.get(key);
			if (val == null) {
				continue;
			}

			PropertyField field = PropertyField.fromString(fieldName);
			switch (field) {
			case LATITUDE:
			case LONGITUDE:
				// already handled
				break;

			case OPEN_HOUSE_DATES:
				// With the option off, both lists stay empty and hasOpenHouse is false. A missing
				// or non-array value makes optJSONArray return null, which leaves the list
				// cleared.
				if (cfg.isEnabled("mraSearchCriteriaOpenHouseOption")) {
					openHouseDates.clear();
					JSONArray arr = obj.optJSONArray(key);
					for (int i = 0; i < (arr == null ? 0 : arr.length()); ++i) {
						openHouseDates.add(arr.getString(i));
					}
				}
				break;

			case BROKER_OPEN_HOUSE_DATES:
				if (cfg.isEnabled("mraSearchCriteriaOpenHouseOption")) {
					brokerOpenHouseDates.clear();
					JSONArray arr = obj.optJSONArray(key);
					for (int i = 0; i < (arr == null ? 0 : arr.length()); ++i) {
						brokerOpenHouseDates.add(arr.getString(i));
					}
				}
				break;

			default:
				applyField(field, fieldName, val);
				break;
			}
		}
	}

	/**
	 * Builds the JSON-key-to-field-name map once and returns the same instance afterwards, so
	 * later changes to the configured field list are not seen. Custom entries are put after the
	 * built-in ones, so a custom listingJsonName equal to a built-in key replaces that mapping.
	 */
	public static Map<String, String> getFieldNameMap() {
		if (fieldNameMap == null) {
			fieldNameMap = new HashMap<String, String>();

			// built-in core fields
			fieldNameMap.put("mlsId", PropertyField.MLS_ID.getName());
			fieldNameMap.put("mls", PropertyField.MLS.getName());
			fieldNameMap.put("a", PropertyField.ADDRESS.getName());
			fieldNameMap.put("ah", PropertyField.ADDRESS_HIDDEN.getName());
			fieldNameMap.put("c", PropertyField.CITY.getName());
			fieldNameMap.put("s", PropertyField.STATE.getName());
			fieldNameMap.put("z", PropertyField.ZIPCODE.getName());
			fieldNameMap.put("b", PropertyField.BROKER.getName());
			fieldNameMap.put("aid", PropertyField.LISTING_AGENT_ID.getName());
			fieldNameMap.put("lt", PropertyField.LATITUDE.getName());
			fieldNameMap.put("ln", PropertyField.LONGITUDE.getName());
			fieldNameMap.put("f", PropertyField.FEATURED.getName());
			fieldNameMap.put("fc", PropertyField.FORECLOSURE_STATUS.getName());
			fieldNameMap.put("fo", PropertyField.FORECLOSED.getName());
			fieldNameMap.put("so", PropertyField.SOLD_DATE.getName());
			fieldNameMap.put("n", PropertyField.NEW_LISTING.getName());
			fieldNameMap.put("d", PropertyField.DATE.getName());

			fieldNameMap.put("i", PropertyField.IMAGE_URL.getName());
			fieldNameMap.put("iu", PropertyField.PROPERTY_UID.getName());
			fieldNameMap.put("au", PropertyField.ALTERNATE_UID.getName());
			fieldNameMap.put("ic", PropertyField.IMAGE_COUNT.getName());
			fieldNameMap.put("iw", PropertyField.IMAGE_WIDTH.getName());
			fieldNameMap.put("ih", PropertyField.IMAGE_HEIGHT.getName());
			fieldNameMap.put("u", PropertyField.PROPERTY_URL.getName());
			fieldNameMap.put("su", PropertyField.REQUEST_SHOWING_URL.getName());
			fieldNameMap.put("eu", PropertyField.EMAIL_FRIEND_URL.getName());
			fieldNameMap.put("id", PropertyField.ID18.getName());
			fieldNameMap.put("fv", PropertyField.FAVORITE.getName());
			fieldNameMap.put("oh", PropertyField.OPEN_HOUSE_DATES.getName());
			fieldNameMap.put("boh", PropertyField.BROKER_OPEN_HOUSE_DATES.getName());
			fieldNameMap.put("co", PropertyField.CONTINGENCY.getName());

			fieldNameMap.put("promco", PropertyField.PROMINENT_COURTESY_OF.getName());
			fieldNameMap.put("ldp", PropertyField.DETAILS_JSON_URL.getName());
			fieldNameMap.put("ptyr", PropertyField.PROPERTY_TAX.getName());
			fieldNameMap.put("mthdue", PropertyField.ASSOCIATION_DUES.getName());
			fieldNameMap.put("avalpur", PropertyField.AVAILABLE_FOR_PURCHASE.getName());

			fieldNameMap.put("br", PropertyField.BEDROOMS.getName());
			fieldNameMap.put("ba", PropertyField.BATHROOMS.getName());
			fieldNameMap.put("fsf", PropertyField.SQR_FOOTAGE.getName());
			fieldNameMap.put("ld", PropertyField.LISTING_DATE.getName());
			fieldNameMap.put("lp", PropertyField.PRICE.getName());
			fieldNameMap.put("pt", PropertyField.PROPERTY_TYPE.getName());
			fieldNameMap.put("st", PropertyField.PROPERTY_STATUS.getName());
			fieldNameMap.put("yb", PropertyField.YEAR_BUILT.getName());
			fieldNameMap.put("ac", PropertyField.ACRES.getName());

			// listings might have some additional custom fields
			ArrayList<Bundle> customFields = AppConfig.getInstance().getBundleList("mraSearchFieldList");
			if (customFields != null) {
				for (Bundle field : customFields) {
					String key = field.getString("fieldName");
					String jsonName = field.getString("listingJsonName");
					// Config entries missing either name are skipped.
					if (key != null && jsonName != null) {
						fieldNameMap.put(jsonName, key);
					}
				}
			}
		}

		return fieldNameMap;
	}

	/**
	 * Converts a raw JSON value with ValueConverter and stores it in the field matching the
	 * PropertyField. Fields with no case here, such as FORECLOSED (mapped from "fo"), fall to
	 * default and are dropped.
	 */
	public void applyField(PropertyField field, String fieldName, Object jsonValue) {
		switch (field) {
		case ADDRESS:
			address = ValueConverter.toNonEmptyString(jsonValue);
			break;
		case ADDRESS_HIDDEN:
			addressHidden = ValueConverter.toBoolean(jsonValue);
			break;
		case CITY:
			city = ValueConverter.toNonEmptyString(jsonValue);
			break;
		case STATE:
			state = ValueConverter.toNonEmptyString(jsonValue);
			break;
		case ZIPCODE:
			zipcode = ValueConverter.toNonEmptyString(jsonValue);
			break;

		case MLS:
			mls = ValueConverter.toNonEmptyString(jsonValue);
			break;
		case PROPERTY_URL:
			propertyUrl = ValueConverter.toNonEmptyString(jsonValue);
			break;
		case DETAILS_JSON_URL:
			detailsJsonUrl = ValueConverter.toNonEmptyString(jsonValue);
			break;
		case REQUEST_SHOWING_URL:
			showingUrl = ValueConverter.toNonEmptyString(jsonValue);
			break;
		case EMAIL_FRIEND_URL:
			emailFriendUrl = ValueConverter.toNonEmptyString(jsonValue);
			break;

		case LISTING_AGENT_ID:
			listingAgentId = ValueConverter.toNonEmptyString(jsonValue);
			break;
		case BROKER:
			broker = ValueConverter.toNonEmptyString(jsonValue);
			break;

		case PROPERTY_STATUS:
			propertyStatus = ValueConverter.toNonEmptyString(jsonValue);
			break;
		case FORECLOSURE_STATUS:
			foreclosureStatus = ValueConverter.toNonEmptyString(jsonValue);
			break;

		case MLS_ID:
			mlsId = ValueConverter.toInt(jsonValue);
			break;
		case ID18:
			listingId = ValueConverter.toInt(jsonValue);
			break;

		case PROPERTY_UID:
			propertyUid = ValueConverter.toNonEmptyString(jsonValue);
			break;
		case ALTERNATE_UID:
			alternateUid = ValueConverter.toNonEmptyString(jsonValue);
			break;
		case IMAGE_URL:
			imageUrl = ValueConverter.toNonEmptyString(jsonValue);
			break;
		case IMAGE_COUNT:
			imageCount = ValueConverter.toInt(jsonValue);
			break;
		case IMAGE_WIDTH:
			imageWidth = ValueConverter.toInt(jsonValue);
			break;
		case IMAGE_HEIGHT:
			imageHeight = ValueConverter.toInt(jsonValue);
			break;

		case SQR_FOOTAGE:
			sqrFootage = ValueConverter.toInt(jsonValue);
			break;
		case YEAR_BUILT:
			yearBuilt = ValueConverter.toInt(jsonValue);
			break;
		case PRICE:
			price = ValueConverter.toInt(jsonValue);
			break;
		case BEDROOMS:
			bedrooms = ValueConverter.toInt(jsonValue);
			break;
		case PROPERTY_TYPE:
			setPropertyTypeFromList(ValueConverter.toInt(jsonValue));
			break;

		case BATHROOMS:
			bathrooms = ValueConverter.toDouble(jsonValue);
			break;

		// Lot size and acres both feed the acres field.
		case LOT_SIZE:
		case ACRES:
			acres = ValueConverter.toDouble(jsonValue);
			break;

		// dateField also seeds listingDate while it is still null; a later LISTING_DATE overwrites
		// it.
		case DATE:
			dateField = ValueConverter.toDate(jsonValue);
			if (listingDate == null) {
				listingDate = dateField;
			}
			break;
		case LISTING_DATE:
			listingDate = ValueConverter.toDate(jsonValue);
			break;

		case NEW_LISTING:
			newListing = ValueConverter.toBoolean(jsonValue);
			break;

		case FAVORITE:
			favorite = ValueConverter.toBoolean(jsonValue);
			break;
		case FEATURED:
			featured = ValueConverter.toBoolean(jsonValue);
			break;
		case CONTINGENCY:
			contingency = ValueConverter.toBoolean(jsonValue);
			break;
		case PROMINENT_COURTESY_OF:
			prominentCourtesyOf = ValueConverter.toBoolean(jsonValue);
			break;

		case PROPERTY_TAX:
			propertyTax = ValueConverter.toDouble(jsonValue);
			break;
		case ASSOCIATION_DUES:
			associationDues = ValueConverter.toDouble(jsonValue);
			break;
		case AVAILABLE_FOR_PURCHASE:
			availableForPurchase = ValueConverter.toBoolean(jsonValue);
			break;

		// Extra fields are routed by their configured SearchFieldType into one of the four maps; a
		// type without a case is not stored. Checkbox and range values are stored whatever the
		// conversion yields.
		case EXTRA_FIELD:
			final AppConfig cfg = AppConfig.getInstance();
			SearchFieldType type = cfg.getFieldType(fieldName);
			switch (type) {
				case CHECKBOX:
					checkboxValues.put(fieldName, ValueConverter.toBoolean(jsonValue));
					break;

				case DATE:
					// A date that fails to convert is not stored, so hasDate stays false for that
					// field.
					Date date = ValueConverter.toDate(jsonValue);
					if (date != null) {
						dateValues.put(fieldName, date);
					}
					break;

				case MIN_RANGE:
				case MAX_RANGE:
				case MIN_MAX_RANGE:
					rangeValues.put(fieldName, ValueConverter.toDouble(jsonValue));
					break;

				case OPTION_LIST:
					String listString = ValueConverter.toNonEmptyString(jsonValue);
					if (listString != null) {
						// multiple values are delimited by the field's configured separator
						List<String> valueList;
						String separator = null;
						final Bundle bundle = cfg.getFieldBundle(fieldName);
						if (bundle != null) {
							separator = bundle.getString("fieldSeparator");
						}

						// The separator is used as a regular expression with any following
						// whitespace absorbed. With separator "," the value "Pool, Spa,Garage"
						// becomes [Pool, Spa, Garage]. Arrays.asList returns a fixed-size list.
						// Without a separator the whole string is one entry.
						if (separator != null) {
							// split into individual values, dropping whitespace after each separator
							valueList = Arrays.asList(listString.split(separator + "\\s*"));
						} else {
							valueList = new ArrayList<>(1);
							valueList.add(listString);
						}

						optionListValues.put(fieldName, valueList);
					}
					break;

				default:
					break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Appends without checking for duplicates; members feed the price range, the shared color and
	 * the summary count.
	 */
	public void addClusterMember(HomeAnnotation ha) {
		clusterMembers.add(ha);
	}

	/**
	 * Returns the live list, so changes made by callers change this cluster.
	 */
	public List<HomeAnnotation> getClusterMembers() {
		return clusterMembers;
	}

	public int getClusterSize() {
		return clusterMembers.size();
	}

	/**
	 * Adds ha to annotationSet unless it equals this listing under equals.
	 */
	public void addAnnotation(HomeAnnotation ha) {
		if (!this.equals(ha)) {
			annotationSet.add(ha);

			for (HomeAnnotation a : annotationSet) {
				if (a != null && !annotationSet.contains(a)) {
					annotationSet.add(a);
				}
			}
		}
	}

	/**
	 * Returns a new list in the set's hash order; changing it does not touch the set.
	 */
	public List<HomeAnnotation> getAnnotationSet() {
		return new ArrayList<HomeAnnotation>(annotationSet);
	}

	public Coordinate getCoordinate() {
		return coordinate;
	}

	public String getCoordinateText() {
		return coordinateText;
	}

	/**
	 * Does not refresh coordinateText; call updateCoordinateText when the text must follow the new
	 * coordinate.
	 */
	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	/**
	 * Formats latitude and longitude to five decimals joined by a comma. For example, 45.123456
	 * and -93.5 give "45.12346,-93.50000" in an English locale; the default locale decides the
	 * decimal separator.
	 */
	public void updateCoordinateText(Coordinate coordinate) {
		this.coordinateText =
				String.format(Locale.getDefault(), "%.5f,%.5f", coordinate.getLatitude(),
						coordinate.getLongitude());
	}

	/**
	 * Returns "" when no URL is set. For a logged-in agent, appends an agentusername parameter to
	 * the returned URL. The contains check keeps a URL that already has it from getting it again.
	 */
	public String getPropertyUrl() {
		if (propertyUrl == null) {
			return "";
		}

		final SharedPreferences prefs = BaseApplication.getAppPreferences();

		String userId = "";
		// The username comes from CredentialStore, then the "username" preference, then
		// "mraAgentId", and the first non-empty one is used. When no agent is logged in it stays
		// empty and the stored URL is returned unchanged.
		if (prefs.getBoolean("agentLoggedIn", false)) {
			userId = CredentialStore.getUsername();
			if (TextUtils.isEmpty(userId)) {
				userId = prefs.getString("username", "");
			}
			if (TextUtils.isEmpty(userId)) {
				userId = prefs.getString("mraAgentId", "");
			}
		}

		String url = propertyUrl;
		if (!TextUtils.isEmpty(userId) &&
				!url.contains("agentusername=")) {
			if (url.contains("?")) {
				url += "&agentusername=";
			} else {
				url += "?agentusername=";
			}

			// URLEncoder form-encodes the name, so "jo smith" becomes "jo+smith". The edit-support
			// and chat parameters are added only together with agentusername.
			try {
				url += URLEncoder.encode(userId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (AppConfig.getInstance().isEnabled("mraHasEditSupport")) {
				url += "&editsupport=1";
			}

			if (AppConfig.getInstance().isEnabled("mraEnableChat")) {
				url += "&chat=2";
			}
		}

		return url;
	}

	public String getDetailsJsonUrl() {
		return detailsJsonUrl;
	}

	public String getShowingUrl() {
		return showingUrl;
	}

	public String getEmailFriendUrl() {
		return emailFriendUrl;
	}

	/**
	 * Produces "address city, state zip"; for example "1 Main", "Town", "ST", "12345" gives "1
	 * Main Town, ST 12345". A missing city, state or zip becomes empty, and a hidden address
	 * leaves a leading space.
	 */
	public String getAddressLine() {
		String address = (addressHidden ? "" : this.address);
		String city = (this.city == null ? "" : this.city);
		String state = (this.state == null ? "" : this.state);
		String zip = (zipcode == null ? "" : zipcode);

		String s =
				String.format(Locale.getDefault(), "%s %s, %s %s", address, city, state, zip);
		return s;
	}

	public String getInterestMessage() {
		String at_address = (addressHidden ? "" : (" at " + address));
		String city = (this.city == null ? "" : this.city);
		String state = (this.state == null ? "" : ", " + this.state);
		String zip = (zipcode == null ? "" : ", " + zipcode);
		String label = (hasOptionList("ShortMlsNumber")) ? getOptionList("ShortMlsNumber").get(0) :
				(mls == null ? "" : mls);

		String s =
				String.format(Locale.getDefault(), "I am interested in MLS# %s%s in %s%s%s.",
						label, at_address, city, state, zip);
		return s;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String value) {
		this.address = value;
	}

	/**
	 * True only when both the city and the street address are non-empty; addressHidden is not
	 * considered.
	 */
	public boolean hasAddress() {
		return !TextUtils.isEmpty(city) && !TextUtils.isEmpty(address);
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getMls() {
		return mls;
	}

	public int getMlsId() {
		return mlsId;
	}

	public String getPropertyUid() {
		return propertyUid;
	}

	public String getAlternateUid() {
		return alternateUid;
	}

	public int getPrice() {
		return price;
	}

	/**
	 * For a cluster, formats the lowest and highest member prices with "$###,###": members at
	 * 250000 and 410000 give "$250,000 - $410,000". A single listing uses
	 * ValueConverter.formatCurrency.
	 */
	public String getPriceText() {
		String s;

		if (isCluster()) {
			if (clusterMembers.size() > 0) {
				double minPrice = Double.MAX_VALUE;
				double maxPrice = Double.MIN_VALUE;

				for (HomeAnnotation ha : clusterMembers) {
					int currPrice = ha.getPrice();
					minPrice = (currPrice < minPrice) ? currPrice : minPrice;
					maxPrice = (currPrice > maxPrice) ? currPrice : maxPrice;
				}

				DecimalFormat df = new DecimalFormat("$###,###");
				s = String.format("%s - %s", df.format(minPrice), df.format(maxPrice));
			} else {
				s = "";
			}
		} else {
			s = ValueConverter.formatCurrency(price);
		}

		return s;
	}

	/**
	 * Compact marker text; clusters get "". With round-down enabled each band truncates, otherwise
	 * it rounds. The rounding thresholds sit just under each band edge (99,950,000, 9,995,000,
	 * 999,500, 9,950), so a price that would round up to the next unit moves into the next band.
	 * Prices under 1,000, including 0 and negatives, fall through to the plain number.
	 */
	public String getShortPriceText() {
		if (isCluster()) {
			return "";
		}

		String s;

		final AppConfig cfg = AppConfig.getInstance();
		// For example, 45,600 gives "45k" in this branch and "46k" in the rounding branch, while
		// 1,234,567 gives "1.23m" in both.
		if (cfg.isEnabled("mraMapMarkerRoundDownPrice")) {
			if (price >= 100000000) {
				return ((int) Math.floor(price / 1000000f)) + "m";
			} else if (price >= 10000000) {
				// between 10m & 100m
				DecimalFormat decimalFormat = new DecimalFormat("#.#");
				// RoundingMode.DOWN stops the single decimal from rounding up: 12,345,678 floors
				// to 12345 thousands, which is 12.345 million, shown as "12.3m".
				decimalFormat.setRoundingMode(RoundingMode.DOWN);
				s = decimalFormat.format(Math.floor(price / 1000f) / 1000) + "m";
				return s;
			} else if (price >= 1000000) {
				// between 1m & 10m
				DecimalFormat decimalFormat = new DecimalFormat("#.00");
				// Two decimals always show, so 2,500,000 gives "2.50m".
				s = decimalFormat.format(Math.floor(price / 10000f) / 100) + "m";
				return s;
			} else if (price >= 10000) {
				// between 10k & 1m
				return ((int) Math.floor(price / 1000f)) + "k";
			} else if (price >= 1000) {
				// between 1k & 10k
				DecimalFormat decimalFormat = new DecimalFormat("#.0");
				// For example, 4,560 floors to 45 hundreds, which is 4.5, giving "4.5k".
				s = decimalFormat.format(Math.floor(price / 100f) / 10) + "k";
				return s;
			}
		} else {
			// round to the nearest displayed unit
			if (price >= 99950000) {
				// For example, 123,456,789 gives "123m".
				return (Math.round(price / 1000000f)) + "m";
			} else if (price >= 9995000) {
				s = new DecimalFormat("#.#").format(Math.round(price / 1000f) / 1000f) + "m";
				return s;
			} else if (price >= 999500) {
				s = new DecimalFormat("#.00").format(Math.round(price / 10000f) / 100f) + "m";
				return s;
			} else if (price >= 9950) {
				return (Math.round(price / 1000f)) + "k";
			} else if (price >= 1000) {
				s = new DecimalFormat("#.0").format(Math.round(price / 100f) / 10f) + "k";
				return s;
			}
		}

		return String.valueOf(price);
	}

	/**
	 * Returns one URL per image index from 0 to imageCount-1 at the given size suffix; an entry is
	 * null when buildImageUrl returns null. With no images the list holds a single "", so callers
	 * get at least one element.
	 */
	public List<String> getImageUrls(final String sizeSuffix) {
		ArrayList<String> arr = new ArrayList<String>();

		for (int i = 0; i < getImageCount(); ++i) {
			arr.add(buildImageUrl(sizeSuffix, i));
		}

		if (arr.size() == 0) {
			arr.add("");
		}
		return arr;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * useMax picks the smallest size at least as wide as width, otherwise the largest size not
	 * wider than it; only width takes part in the choice.
	 */
	public String getImageUrlForSize(final int width, final int height, final int index, boolean useMax) {
		String sizeString = useMax ? getLargestSizeSuffix(width, height) : getSmallestSizeSuffix(width, height);
		return buildImageUrl(sizeString, index);
	}

	/**
	 * Derives a per-image URL from the base imageUrl. It returns null for a missing image or a
	 * no-photo placeholder. It returns the base URL unchanged when propertyUid is null, the index
	 * is past imageCount, or no host is found. Otherwise the result is
	 * host/mlsId/suffix/uidPrefix/uid-N.jpg plus the base query, with N = index+1. For example,
	 * mlsId 7, suffix "m", uid "123456" and index 0 give .../7/m/123/123456-1.jpg.
	 */
	public String buildImageUrl(final String sizeSuffix, final int index) {
		String url = imageUrl;
		String queryString = "";
		if (url == null || url.contains("no-photo-available")) {
			return null;
		}

		if (propertyUid == null || index >= imageCount) {
			return url;
		}

		String host = null;

		try {
			URL propertyImageUrl = new URL(imageUrl);
			// URLs on the listing image path get a "/listing/image/<short code>/" base, where the
			// listing's own short code takes precedence over the configured one; other URLs keep
			// only scheme and host.
			if (imageUrl.contains("/listing/image/")) {
				String shortCode = customerShortCode != null ? customerShortCode
						: AppConfig.getInstance().getString("mraCustomerShortCode");
				host = String.format("%s://%s/listing/image/%s/", propertyImageUrl.getProtocol(),
						propertyImageUrl.getHost(), shortCode);
			} else {
				host = String.format("%s://%s/", propertyImageUrl.getProtocol(),
						propertyImageUrl.getHost());
			}
			// The base URL's query string is carried over to the built URL.
			queryString = propertyImageUrl.getQuery();
		} catch (MalformedURLException e1) {
		}

		// fall back to the configured image base url
		if (host == null) {
			// Reached when imageUrl does not parse: host is still null, so the configured image
			// base URL is used instead.
			host = AppConfig.getInstance().getString("mraPropertyImageBaseUrl");
		}

		if (host != null && host.length() != 0) {
			StringBuilder s = new StringBuilder(host);

			if (!host.endsWith("/")) {
				s.append('/');
			}

			// mlsId
			s.append(mlsId);
			s.append('/');

			// image label
			s.append(sizeSuffix);
			s.append('/');

			// propertyUid without its last three characters
			int pos = propertyUid.length();
			// Uids longer than three characters lose their last three for the directory segment,
			// so "123456" gives "123"; shorter uids are used whole.
			if (pos > 3) {
				pos -= 3;
			}
			s.append(propertyUid.substring(0, pos));
			s.append('/');

			// propertyUid
			s.append(propertyUid);

			// index
			s.append('-');
			// File numbers are 1-based while index is 0-based.
			s.append(index + 1);

			// extension
			s.append(".jpg");

			if (!TextUtils.isEmpty(queryString)) {
				s.append("?");
				s.append(queryString);
			}

			url = s.toString();
		}

		return url;
	}

	/**
	 * @param width
	 *            maximum width of image
	 * @return the largest image size suffix not wider than the given width,
	 *         or the smallest one
	 */
	protected String getSmallestSizeSuffix(final int width, final int height) {
		// Walks down from the largest width until one fits. Width 500 stops at 480, giving "m".
		// Any width under 266 ends at index 0, "s".
		int index = imageSizes.length - 1;
		while (index > 0 && imageSizes[index] > width) {
			--index;
		}
		return imageSizeSuffixes[index];
	}

	/**
	 * @param width
	 *            minimum width of image
	 * @return the smallest image size suffix at least as wide as the given
	 *         width, or the largest one
	 */
	protected String getLargestSizeSuffix(final int width, final int height) {
		// Walks up until a width is reached. Width 500 stops at 960, giving "m2x". Anything above
		// 1024 ends at 2048, "l2x".
		int index = 0;
		while (index < imageSizes.length - 1 && imageSizes[index] < width) {
			++index;
		}
		return imageSizeSuffixes[index];
	}

	public int getImageCount() {
		return imageCount;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getBedrooms() {
		return bedrooms;
	}

	public double getBathrooms() {
		return bathrooms;
	}

	public double getAcres() {
		return acres;
	}

	/**
	 * At most one decimal and no trailing zero: 2.0 gives "2" and 2.5 gives "2.5".
	 */
	public synchronized String getBathroomsText() {
		return new DecimalFormat("#.#").format(bathrooms);
	}

	public int getSqrFootage() {
		return sqrFootage;
	}

	public String getSqrFootageText() {
		// Uses the default locale's integer grouping, so 1850 becomes "1,850" in an English
		// locale.
		return NumberFormat.getIntegerInstance().format(sqrFootage);
	}

	public int getYearBuilt() {
		return yearBuilt;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getListingAgentId() {
		// An agent id of "0" means none and is returned as ""; null is returned as is.
		return "0".equals(listingAgentId) ? "" : listingAgentId;
	}

	/**
	 * A null broker reads as "", so callers can concatenate it directly.
	 */
	public String getBroker() {
		return broker == null ? "" : broker;
	}

	public boolean isFeatured() {
		return featured;
	}

	public String getForeclosureStatus() {
		return foreclosureStatus;
	}

	public String getPropertyStatus() {
		return propertyStatus;
	}

	public boolean isNewListing() {
		return newListing;
	}

	public String getSoldDate() {
		return soldDate;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isContingency() {
		return contingency;
	}

	public boolean isProminentCourtesyOf() {
		return prominentCourtesyOf;
	}

	public double getPropertyTax() {
		return propertyTax;
	}

	public double getAssociationDues() {
		return associationDues;
	}

	public Date getListingDate() {
		return listingDate;
	}

	public ArrayList<String> getBrokerOpenHouseDates() {
		return brokerOpenHouseDates;
	}

	public Date getDateField() {
		return dateField;
	}

	public int getListingId() {
		return listingId;
	}

	/**
	 * Returns the live list that hasOpenHouse reads.
	 */
	public ArrayList<String> getOpenHouseDates() {
		return openHouseDates;
	}

	public OptionItem getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(OptionItem val) {
		this.propertyType = val;
	}

	/**
	 * Looks the id up in the configured property type list; when no list is configured,
	 * propertyType keeps its current value.
	 */
	public void setPropertyTypeFromList(int value) {
		AppConfig cfg = AppConfig.getInstance();
		OptionList propertyList = cfg.getOptionList("mraPropertyTypeList");
		if (propertyList != null) {
			propertyType = propertyList.findItemById(value);
		}
	}

	/**
	 * A non-null short code overrides the configured one when buildImageUrl builds listing-image
	 * URLs.
	 */
	public String getCustomerShortCode() {
		return customerShortCode;
	}

	public void setCustomerShortCode(String customerShortCode) {
		this.customerShortCode = customerShortCode;
	}

	public String getCustomField() {
		return customField;
	}

	public void setCustomField(String customField) {
		this.customField = customField;
	}

	public boolean hasCheckbox(String fieldName) {
		return checkboxValues.containsKey(fieldName);
	}

	/**
	 * A missing field reads as false; use hasCheckbox to tell unset from false.
	 */
	public boolean getCheckbox(String fieldName) {
		Boolean b = checkboxValues.get(fieldName);
		return b != null ? b : false;
	}

	public boolean hasRange(String fieldName) {
		return rangeValues.containsKey(fieldName);
	}

	/**
	 * Call hasRange first: a missing entry unboxes null and throws NullPointerException.
	 */
	public double getRange(String fieldName) {
		return rangeValues.get(fieldName);
	}

	public boolean hasDate(String fieldName) {
		return dateValues.containsKey(fieldName);
	}

	/**
	 * Returns null for a missing field; only non-null dates are ever stored.
	 */
	public Date getDate(String fieldName) {
		return dateValues.get(fieldName);
	}

	public boolean hasOptionList(String fieldName) {
		return optionListValues.containsKey(fieldName);
	}

	public List<String> getOptionList(String fieldName) {
		return optionListValues.get(fieldName);
	}

	/**
	 * useAlternate selects the inactive-MLS coloring for listings that are not clusters.
	 */
	public int getBackgroundColor(final boolean useAlternate) {
		return resolveColor(ThemeItem.ColorType.BACKGROUND, useAlternate);
	}

	public int getColor(final ThemeItem.ColorType colorType) {
		return resolveColor(colorType, false);
	}

	/**
	 * Picks a theme color, with 0 meaning no color and 0 returned when no theme list is
	 * configured. An active or rental-status listing tries Open House, New, Reduced, Featured,
	 * Foreclosed and then a rental property type, in that order. Any listing then tries its own
	 * status name and finally "Default".
	 */
	public int resolveColor(final ThemeItem.ColorType colorType, final boolean useAlternate) {
		AppConfig cfg = AppConfig.getInstance();
		ThemeList themeList = cfg.getThemeList("mraPropertyThemeList");
		if (themeList != null) {
			int clr;

			// With useAlternate, a single listing gets the "Inactive MLS" theme color or the
			// built-in gray. Clusters skip this branch and are colored from their members.
			if (useAlternate && !isCluster()) {
				clr = themeList.getColor("Inactive MLS", colorType);
				if (clr != 0) {
					return clr;
				}

				// default inactive MLS color
				return 0xFFA7A7A7;
			}

			int defaultStatusColor = themeList.getColor("Default", colorType);

			// for every item in the cluster, resolve the color for each item
			// if they equal each other, then use that color
			// otherwise, revert to the default theme color
			if (isCluster() && defaultStatusColor != 0) {
				// Members are resolved recursively, and the branch runs only when a "Default"
				// color exists. The first member with a non-zero color sets the target. Any later
				// member whose color differs, including 0, makes the cluster use the default
				// color.
				int tmpColor = 0;
				for (HomeAnnotation member : clusterMembers) {
					if (tmpColor == 0) {
						tmpColor = member.resolveColor(colorType, useAlternate);
					} else if (tmpColor != member.resolveColor(colorType, useAlternate)) {
						return defaultStatusColor;
					}
				}
				return tmpColor;
			}

			if (isActiveStatus()) {
				clr = themeList.getColor("Open House", colorType);
				if (clr != 0 && hasOpenHouse()) {
					return clr;
				}

				clr = themeList.getColor("New", colorType);
				if (clr != 0 && newListing) {
					return clr;
				}

				clr = themeList.getColor("Reduced", colorType);
				if (clr != 0 && isPriceReduced()) {
					return clr;
				}

				clr = themeList.getColor("Featured", colorType);
				if (clr != 0 && isFeatured()) {
					return clr;
				}

				clr = themeList.getColor("Foreclosed", colorType);
				if (clr != 0 && hasForeclosure()) {
					return clr;
				}

				// For rentals, the property type's extra value is used both to detect the rental
				// and as the theme entry name.
				if (propertyType != null) {
					String typeName = propertyType.getExtraValue();
					if (typeName != null
							&& HomeOptions.PropertyType.fromString(typeName) == HomeOptions.PropertyType.RENTAL) {
						clr = themeList.getColor(typeName, colorType);
						if (clr != 0) {
							return clr;
						}
					}
				}
			}

			// Any status, active or not, can have its own theme entry keyed by the raw status
			// string.
			if (propertyStatus != null) {
				clr = themeList.getColor(propertyStatus, colorType);
				if (clr != 0) {
					return clr;
				}
			}

			clr = themeList.getColor("Default", colorType);
			if (clr != 0) {
				return clr;
			}
		}
		return 0;
	}

	/**
	 * Returns the theme label for the listing's highlighted state with theme text checked. Failing
	 * that, it returns the themed text for its status, or the raw status when that text is empty.
	 * It is null when no theme list is configured, or when the status is null and nothing matched.
	 */
	public String getThemeStatusName() {
		AppConfig cfg = AppConfig.getInstance();

		ThemeList themeList = cfg.getThemeList("mraPropertyThemeList");
		if (themeList != null) {
			String propType;

			if (isActiveStatus()) {
				propType = resolveThemeStatusName(themeList, true);
				if (propType != null) {
					return propType;
				}
			}

			if (propertyStatus != null) {
				propType = themeList.getThemeText(propertyStatus, true);
				if (TextUtils.isEmpty(propType)) {
					propType = propertyStatus;
				}
				return propType;
			}
		}

		return null;
	}

	/**
	 * Tries Open House, New, Reduced, Featured and Foreclosed in that order; each wins only when
	 * the theme has non-empty text for it and the listing meets the condition. If none wins, a
	 * rental property type may supply its theme text. The rental is detected from the type's key,
	 * unlike resolveColor, which uses the extra value. Otherwise the result is null.
	 */
	protected String resolveThemeStatusName(final ThemeList themeList, final boolean checkThemeText) {
		String propType;

		propType = themeList.getThemeText("Open House", checkThemeText);
		if (TextUtils.isEmpty(propType) || !hasOpenHouse()) {
			propType = themeList.getThemeText("New", checkThemeText);
			if (TextUtils.isEmpty(propType) || !newListing) {
				propType = themeList.getThemeText("Reduced", checkThemeText);
				if (TextUtils.isEmpty(propType) || !isPriceReduced()) {
					propType = themeList.getThemeText("Featured", checkThemeText);
					if (TextUtils.isEmpty(propType) || !isFeatured()) {
						propType = themeList.getThemeText("Foreclosed", checkThemeText);
						if (TextUtils.isEmpty(propType) || !hasForeclosure()) {
							propType = null;

							if (propertyType != null) {
								String typeName = propertyType.getKey();
								if (typeName != null
										&& HomeOptions.PropertyType.fromString(typeName) == HomeOptions.PropertyType.RENTAL) {
									String rentalText = themeList.getThemeText(typeName, checkThemeText);
									if (!TextUtils.isEmpty(rentalText)) {
										propType = rentalText;
									}
								}
							}
						}
					}
				}
			}
		}

		return propType;
	}

	/**
	 * Clusters get "". An active listing first takes a highlighted theme label. Otherwise the
	 * status option whose label matches propertyStatus supplies its value, and failing that the
	 * raw status, possibly null, is returned.
	 */
	public String getStatusLabel() {
		String statusLabel;

		if (isCluster()) {
			return "";
		}

		final AppConfig cfg = AppConfig.getInstance();
		ThemeList themeList = cfg.getThemeList("mraPropertyThemeList");

		if (themeList != null && isActiveStatus()) {
			statusLabel = resolveThemeStatusName(themeList, false);
			if (statusLabel != null) {
				return statusLabel;
			}
		}

		// see if there is a description specified in the OptionList
		OptionList statusList =
				AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");

		if (statusList != null) {
			OptionItem sp = statusList.findItemByLabel(propertyStatus);
			if (sp != null) {
				statusLabel = sp.getValue();
				if (!TextUtils.isEmpty(statusLabel)) {
					return statusLabel;
				}
			}
		}

		// fall back to just showing the status
		return getPropertyStatus();
	}

	/**
	 * True when propertyStatus matches, ignoring case, the key of either the ACTIVE or the RENTAL
	 * item in the configured status list; false with no list or a null status.
	 */
	public boolean isActiveStatus() {
		OptionList statusList =
				AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");

		if (statusList != null) {
			OptionItem sp = statusList.findItemByKey(HomeOptions.PropertyStatus.ACTIVE.getName());
			if (sp != null) {
				if (sp.getKey().equalsIgnoreCase(propertyStatus)) {
					return true;
				}
			}

			sp = statusList.findItemByKey(HomeOptions.PropertyStatus.RENTAL.getName());
			if (sp != null) {
				if (sp.getKey().equalsIgnoreCase(propertyStatus)) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean hasOpenHouse() {
		return getOpenHouseDates().size() > 0 || getBrokerOpenHouseDates().size() > 0;
	}

	/**
	 * Reads the extra date field "PriceReducedDate". 604,800,000 ms is 7 × 24 × 60 × 60 × 1000, so
	 * a reduction stamped within the past week counts, and so does a future date.
	 */
	public boolean isPriceReduced() {
		Date reducedDate = getDate("PriceReducedDate");
		return reducedDate != null
				&& reducedDate.getTime() > System.currentTimeMillis() - 604800000; // 7 days
	}

	/**
	 * Any non-empty status other than "0" counts as a foreclosure.
	 */
	private boolean hasForeclosure() {
		return foreclosureStatus != null && foreclosureStatus.length() > 0
				&& !"0".equals(foreclosureStatus);
	}

	/**
	 * A cluster-typed annotation with zero or one member is treated as a single listing by every
	 * isCluster check.
	 */
	public boolean isCluster() {
		return HomeOptions.PropertyType.GENERIC_CLUSTER
				.equalsOptionItem(propertyType) && (clusterMembers != null && clusterMembers.size() > 1);
	}

	/**
	 * For a cluster, gives a count such as "5 properties found". Otherwise 3 bedrooms, 2.5 baths
	 * and 1850 sf give "3 bed | 2.5 bath | 1,850 sf". Zero bedrooms drop the first part; the bath
	 * and square-footage parts always appear because their text is never empty.
	 */
	public String getSummary() {
		if (isCluster() && clusterMembers.size() > 0) {
			return String.format("%s properties found", clusterMembers.size());
		} else {
			String summary =
					(getBedrooms() == 0 ? "" : (getBedrooms() + " bed | ")) +
					(getBathroomsText().equals("") ? "" : getBathroomsText() + " bath | ") +
					(getSqrFootageText().equals("") ? "" : getSqrFootageText() + " sf");
			return summary;
		}
	}

	/**
	 * @return Text to populate the subject line of email using the share
	 *         feature
	 */
	public String getShareEmailSubject() {
		final AppConfig cfg = AppConfig.getInstance();

		String text;

		// Rental listings, detected from the property type's extra value, use the rental subject
		// template. Both templates pass through replaceAddressPlaceholder, which turns a null
		// template into "".
		if ((propertyType != null && HomeOptions.PropertyType
				.fromString(propertyType.getExtraValue()) == HomeOptions.PropertyType.RENTAL)) {
			text = cfg.getString("mraShareRentalEmailSubject");
			return replaceAddressPlaceholder(text);
		} else {
			text = cfg.getString("mraShareEmailSubject");
			return replaceAddressPlaceholder(text);
		}
	}

	/**
	 * Assembles HTML lines joined by "<br />" in this order: body text, optional property details,
	 * link title and share URL, opt-out text with the stored username, then app link text. Rental
	 * templates fall back to the general ones one at a time when unset, so a rental can mix a
	 * rental body with the general link text.
	 */
	public String getShareEmailBody(final boolean showBrChAppDetails) {
		final AppConfig cfg = AppConfig.getInstance();

		String body = null;
		String linkTitle = null;

		if ((propertyType != null && HomeOptions.PropertyType
				.fromString(propertyType.getExtraValue()) == HomeOptions.PropertyType.RENTAL)) {
			body = cfg.getString("mraShareRentalEmailBody");
			linkTitle = cfg.getString("mraShareRentalEmailLinkText");
		}

		if (body == null) {
			body = cfg.getString("mraShareEmailBody");
		}
		if (linkTitle == null) {
			linkTitle = cfg.getString("mraShareEmailLinkText");
		}

		String details = null;

		// Details appear only when the caller asks for them and the omit flag is off. A configured
		// template is expanded with expandPlaceholders; otherwise price, bedrooms and baths are
		// listed.
		if (!cfg.isEnabled("mraShareEmailOmitPropertyInfo") && showBrChAppDetails) {
			String customShareDetails = cfg.getString("mraShareEmailInfoBody");
			if (!TextUtils.isEmpty(customShareDetails)) {
				details = expandPlaceholders(customShareDetails);
			} else {
				details =
						getPriceText() + "<br />BR: " + bedrooms + "<br />BA: "
								+ getBathroomsText() + "<br />";
			}
		}

		StringBuilder sb = new StringBuilder();

		if (body != null) {
			sb.append(body);
			sb.append("<br />");
		}

		if (details != null) {
			sb.append(details);
			sb.append("<br />");
		}

		String shareUrl = getEmailFriendUrl();
		final SharedPreferences prefs = BaseApplication.getAppPreferences();

		// Without an email-friend URL, both the link title and the link are left out.
		if (shareUrl != null) {
			if (linkTitle != null) {
				sb.append(linkTitle);
				sb.append("<br />");
			}
			sb.append(shareUrl);
			sb.append("<br />");
		}

		// append the opt-out text when agent email opt-out is enabled
		if (cfg.isEnabled("mraOptOutAgentEmails")) {
			// The opt-out body is followed directly by the stored username, with nothing between
			// them.
			sb.append("<br />");
			sb.append(cfg.getString("mraOptOutAgentEmailBody"));
			sb.append(prefs.getString("username", ""));
		}

		// app link text
		String appLinkText = cfg.getString("mraShareEmailAppLinkText");
		if (!TextUtils.isEmpty(appLinkText)) {
			sb.append("<br />");
			sb.append(appLinkText);
		}

		return sb.toString();
	}

	/**
	 * Replaces every token built from PropertyField.ADDRESS in braces with the address, or with ""
	 * when the address is hidden or null; null or empty input yields "".
	 */
	private String replaceAddressPlaceholder(String input) {
		final String regex;
		if (!TextUtils.isEmpty(input)) {
			regex = "\\{" + PropertyField.ADDRESS.toString() + "\\}";
			input = input.replaceAll(regex, (addressHidden || getAddress() == null) ? "" : getAddress());
		} else {
			input = "";
		}

		return input;
	}

	private static String emptyIfNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Replaces each reference to "{x}" with the matching property value in the
	 * String.
	 * Supported fields are the supported fields found in PropertyField.toString().
	 * @param input
	 * 		input of the text of the entire price and share body
	 * @return an expanded String in HTML format
	 */
	private String expandPlaceholders(String input) {
		// Scans left to right for a "{" and the first "}" from the search position, and
		// substitutes known tokens compared ignoring case: br, price, address, city, state, zip,
		// bedrooms, bathrooms, square footage and year built. Searching resumes after the inserted
		// text. startOfEnding holds the index of "{" and endOfBeginning that of "}". For example,
		// "A{br}B" becomes "A<br/>B".
		String output;
		// String starting and ending positions for {x}-------------------------
		int endOfBeginning = 0;
		int startOfEnding;
		int searchFrom = 0;
		// ---------------------------------------------------------------------

		for (int i = 0; i < input.length(); i++) {
			startOfEnding = input.indexOf("{", searchFrom);
			endOfBeginning = input.indexOf("}", searchFrom);

			// Only change this if there is a beginning and ending
			if (startOfEnding < 0 || endOfBeginning < 0) {
				break; // Leave what was originally input;
			}

			final String placeholder = input.substring(startOfEnding + 1,
					endOfBeginning); // sub string of the placeholder, e.g. {x}

			String beforePlaceholder = input.substring(0, startOfEnding); // the String before '{x}'
			String afterPlaceholder = input.substring(endOfBeginning + 1, input.length()); // the String after '{x}'

			// Concatenate the beforePlaceholder with the new value and move the
			// loop index past the inserted value
			if (placeholder.equalsIgnoreCase("br")) {
				String updateInput = beforePlaceholder
						+ "<br/>" + afterPlaceholder;
				input = updateInput;
				// i is set to the end of the inserted text and copied to searchFrom; the loop's
				// own increment comes after that copy, so it does not shift where the next search
				// starts.
				i = "<br/>".length() + startOfEnding;
			} else if (placeholder.equalsIgnoreCase(PropertyField.PRICE.toString())) {
				String updateInput = beforePlaceholder + getPriceText() + afterPlaceholder;
				input = updateInput;
				i = getPriceText().length() + startOfEnding;
			} else if (placeholder.equalsIgnoreCase(PropertyField.ADDRESS.toString())) {
				// A hidden address expands to "", as in replaceAddressPlaceholder.
				String address = addressHidden ? "" : emptyIfNull(getAddress());
				input = beforePlaceholder + address + afterPlaceholder;
				i = address.length() + startOfEnding;
			} else if (placeholder.equalsIgnoreCase(PropertyField.CITY.toString())) {
				input = beforePlaceholder + emptyIfNull(getCity()) + afterPlaceholder;
				i = emptyIfNull(getCity()).length() + startOfEnding;
			} else if (placeholder.equalsIgnoreCase(PropertyField.STATE.toString())) {
				input = beforePlaceholder + emptyIfNull(getState()) + afterPlaceholder;
				i = emptyIfNull(getState()).length() + startOfEnding;
			} else if (placeholder.equalsIgnoreCase(PropertyField.ZIPCODE.toString())) {
				input = beforePlaceholder + emptyIfNull(getZipcode()) + afterPlaceholder;
				i = emptyIfNull(getZipcode()).length() + startOfEnding;
			} else if (placeholder.equalsIgnoreCase(PropertyField.BEDROOMS.toString())) {
				input = beforePlaceholder + getBedrooms() + afterPlaceholder;
				i = ("" + getBedrooms()).length() + startOfEnding;
			} else if (placeholder.equalsIgnoreCase(PropertyField.BATHROOMS.toString())) {
				input = beforePlaceholder + getBathroomsText() + afterPlaceholder;
				i = getBathroomsText().length() + startOfEnding;
			} else if (placeholder.equalsIgnoreCase(PropertyField.SQR_FOOTAGE.toString())) {
				input = beforePlaceholder + getSqrFootageText() + afterPlaceholder;
				i = getSqrFootageText().length() + startOfEnding;
			} else if (placeholder.equalsIgnoreCase(PropertyField.YEAR_BUILT.toString())) {
				input = beforePlaceholder + getYearBuilt() + afterPlaceholder;
				i = ("" + getYearBuilt()).length() + startOfEnding;
			} else {
				// unsupported placeholders stay as they are and the search continues after them
				i = endOfBeginning + 1;
			}
			searchFrom = i;

		}

		output = input;
		// return HTML
		return output;
	}

	/**
	 * Plain equality never matches a cluster against a single listing; equalsWith(other, true)
	 * allows that.
	 */
	@Override
	public boolean equals(final Object other) {
		return equalsWith(other, false);
	}

	/**
	 * Single listings are equal when their propertyUrl values are equal or both null. Two clusters
	 * are equal when their member lists are equal element by element, in order. A cluster and a
	 * single listing are equal only with useClusters, and then only when some member equals the
	 * single listing.
	 */
	public boolean equalsWith(final Object other, boolean useClusters) {
		if (this == other) {
			return true;
		} else if (other == null || !(other instanceof HomeAnnotation)) {
			return false;
		}

		final HomeAnnotation otherHa = (HomeAnnotation) other;
		boolean eq;

		if ((this.isCluster() && !otherHa.isCluster()) ||
				(!this.isCluster() && otherHa.isCluster())) {

			eq = false;

			if (useClusters) {
				if (this.isCluster()) {
					for (HomeAnnotation member : this.getClusterMembers()) {
						eq |= otherHa.equals(member);
						if (eq) {
							return eq;
						}
					}
				} else {
					for (HomeAnnotation member : otherHa.getClusterMembers()) {
						eq |= this.equals(member);
						if (eq) {
							return eq;
						}
					}
				}
			}
		} else if (this.isCluster() && otherHa.isCluster()) {
			eq =
					this.getClusterSize() == otherHa.getClusterSize() &&
							this.getClusterMembers().equals(otherHa.clusterMembers);
		} else {
			if (propertyUrl != null) {
				eq = propertyUrl.equals(otherHa.propertyUrl);
			} else if (otherHa.propertyUrl == null) {
				eq = true;
			} else {
				eq = false;
			}
		}
		return eq;
	}

	/**
	 * Hashes only propertyUrl, matching how single listings compare in equals; annotationSet
	 * relies on this pairing.
	 */
	@Override
	public int hashCode() {
		return propertyUrl != null ? propertyUrl.hashCode() : 0;
	}

	/**
	 * Debug text of tag-value pairs separated by "; ", mostly using the JSON keys of
	 * getFieldNameMap as tags. Null strings are omitted while numbers and flags always appear. The
	 * leading "c-" is the coordinate; a later "c-" is the city.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("c-");
		sb.append(coordinate.toString());

		if (propertyUrl != null) {
			sb.append("; u-");
			sb.append(propertyUrl);
		}

		if (showingUrl != null) {
			sb.append("; su-");
			sb.append(showingUrl);
		}

		if (emailFriendUrl != null) {
			sb.append("; eu-");
			sb.append(emailFriendUrl);
		}

		if (address != null) {
			sb.append("; a-");
			sb.append(address);
		}

		if (city != null) {
			sb.append("; c-");
			sb.append(city);
		}

		if (state != null) {
			sb.append("; s-");
			sb.append(state);
		}

		if (zipcode != null) {
			sb.append("; z-");
			sb.append(zipcode);
		}

		if (mls != null) {
			sb.append("; mls-");
			sb.append(mls);
		}

		sb.append("; lp-");
		sb.append(price);

		if (imageUrl != null) {
			sb.append("; i-");
			sb.append(imageUrl);
		}

		sb.append("; br-");
		sb.append(bedrooms);

		sb.append("; ba-");
		sb.append(bathrooms);

		sb.append("; fsf-");
		sb.append(sqrFootage);

		sb.append("; yb-");
		sb.append(yearBuilt);

		if (statusCode != null) {
			sb.append("; sty-");
			sb.append(statusCode);
		}

		if (listingAgentId != null) {
			sb.append("; aid-");
			sb.append(listingAgentId);
		}

		if (broker != null) {
			sb.append("; b-");
			sb.append(broker);
		}

		sb.append("; ftrd-");
		sb.append(featured ? "true" : "false");

		sb.append("; new-");
		sb.append(newListing ? "true" : "false");

		sb.append("; fav-");
		sb.append(favorite ? "true" : "false");

		if (foreclosureStatus != null) {
			sb.append("; fcst-");
			sb.append(foreclosureStatus);
		}

		if (propertyStatus != null) {
			sb.append("; st-");
			sb.append(propertyStatus);
		}

		if (soldDate != null) {
			sb.append("; sodt-");
			sb.append(soldDate);
		}

		if (dateField != null) {
			sb.append("; d-");
			sb.append(dateField);
		}

		sb.append("; id-");
		sb.append(listingId);

		return sb.toString();
	}
}
