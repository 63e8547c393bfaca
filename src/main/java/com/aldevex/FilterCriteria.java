/*
 * Holds the full state of a property search: location scope (region, coordinate, polygons, city,
 * neighborhood and address text), paging and sort settings, and four maps of per-field filter
 * values keyed by field name (boolean, date, range and option list). Built-in defaults come from
 * applyDefault through reset, and configured defaults come from the "mraSearchFieldList" bundles
 * through loadDefaults. compareTo returns 0 when another criteria matches in every compared field
 * and 1 or 2 for the kinds of difference it finds. Instances move between components as a
 * Parcelable, so writeToParcel and readFromParcel must keep the same field order. The VOW methods
 * check and undo filter values listed in "mraVowRestrictedFieldList".
 */
package com.aldevex;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.apis.MraSearchItem;
import com.aldevex.config.AppConfig;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.MarketRegion;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.PropertyMapSearch;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.SortField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parcelable search criteria whose filter maps, sort list and polygon list are owned by each
 * instance; the copy constructor and readFromParcel fill them in place.
 */
public class FilterCriteria implements Parcelable {
	
	/**
	 * Unparcelling starts from create(), which has already loaded built-in and configured
	 * defaults, and readFromParcel then adds the parcelled values on top, so default keys that are
	 * absent from the parcel remain in the maps.
	 */
	public final static Creator<FilterCriteria> CREATOR = new Creator<FilterCriteria>() {
		public FilterCriteria readCriteria( Parcel in ) {
        	FilterCriteria criteria = FilterCriteria.create();
      		criteria.readFromParcel(in);      		
	      	return criteria;
        }
		@Override
		public FilterCriteria createFromParcel(Parcel in) {
			return readCriteria(in);
		}	
        public FilterCriteria[] createCriteriaArray(int size) {
            return new FilterCriteria[size];
        }
		@Override
		public FilterCriteria[] newArray(int size) {
			return createCriteriaArray(size);
		}
    };
    
	private String searchTerm;
	private String cityName;
	private String regionId;
	private String regionName;
	private String neighborhood;
	private String schoolDistrict;
	private String addressLine;
	private String searchText;
	private int pageOffset;
	/**
	 * -1 is the value reset restores; createForMap stores 400.
	 */
	private int sortIndex = -1;
	/**
	 * Compared by compareTo and carried through parcels; reset sets it to 0 and nothing shown here
	 * sets any other value.
	 */
	private int limit = 0;
	private String[] listIds;
	private String[] secondaryIds;
	/**
	 * Only stored, reset to false and carried through parcels.
	 */
	private boolean openHouseMode;
	private MarketRegion region;
	private Coordinate coordinate;
	private List<CoordinateRegionPolygon> regionPolygons;
	private int maxResults;
	private HomeOptions.SearchType searchType;
	private boolean gpsMode;
	/**
	 * The copy constructor always sets this to false; otherwise it is only carried through
	 * parcels.
	 */
	private boolean fromCache = false;
	/**
	 * When true, clearUnappliedPolygonSearch keeps the polygon area and its address text.
	 */
	private boolean applied;
	private MraSearchItem searchItem;
	
    /**
     * Ordered list of sort keys; compareTo treats two lists with the same entries in a different
     * order as different.
     */
    private ArrayList<SortField> sortFields = new ArrayList<SortField>(1);
	/**
	 * Each filter map is keyed by field name; a missing key means the field is unfiltered, and
	 * getBooleanValue reads a missing boolean key as false.
	 */
	protected Map<String,Boolean> booleanValues = new HashMap<String,Boolean>();	
	protected Map<String,Date> dateValues = new HashMap<String,Date>();
	protected Map<String,RangeValue> rangeValues = new HashMap<String,RangeValue>();
	protected Map<String,ArrayList<OptionItem>> optionValues = new HashMap<String,ArrayList<OptionItem>>();
	
    /**
     * Runs reset plus every configured default, then reloads the default of the one field named by
     * the config. Type, ids and GPS mode are assigned after that, because reset's setGpsMode call
     * happens while searchType is still null and so leaves it null.
     */
    public FilterCriteria() {
    	resetToDefaults();
    	
    	// Load the defaults of the field named by the app config's default region
		String defaultRegionId = AppConfig.getInstance().getString("mraMarketDefaultRegion");
		loadDefaults(defaultRegionId);
		
		searchType = HomeOptions.SearchType.LAST_MAP;
		// Both id arrays must be non-null because writeToParcel reads their lengths without a null
		// check.
		listIds = new String[0];
		secondaryIds = new String[0];
		gpsMode = true;
    }
    
	/**
	 * Field initializers have already made fresh empty collections, so only the source's entries
	 * end up here and no config defaults are loaded. Region, coordinate, id arrays, search item,
	 * RangeValue objects and OptionItem objects are shared with the source by reference. The
	 * collections themselves are new. The source's polygon list must be non-null, because the
	 * ArrayList copy constructor rejects null.
	 */
	public FilterCriteria(FilterCriteria criteria) {
		
		// copy the settings from the one we're basing this on
		fromCache = false;
		searchType = criteria.getSearchType();
		gpsMode = criteria.isGpsMode();
		region = criteria.getRegion();
		coordinate = criteria.getCoordinate();
		// A new list, so clearing polygons on the copy leaves the source's polygons intact.
		regionPolygons = new ArrayList<CoordinateRegionPolygon>(criteria.getRegionPolygons());
		criteria.getRegionPolygons();
		regionName = criteria.getRegionName();
		listIds = criteria.getListIds();
		maxResults = criteria.getMaxResults();
		searchText = criteria.getSearchText();
		secondaryIds = criteria.getSecondaryIds();
		cityName = criteria.getCityName();
		regionId = criteria.getRegionId();
		neighborhood = criteria.getNeighborhood();
		schoolDistrict = criteria.getSchoolDistrict();
		addressLine = criteria.getAddressLine();
		searchTerm = criteria.getSearchTerm();
		pageOffset = criteria.pageOffset;
		sortIndex = criteria.sortIndex;
		limit = criteria.limit;
		openHouseMode = criteria.openHouseMode;
		applied = criteria.applied;
		searchItem = criteria.searchItem;
		
		// duplicate the sort fields
		sortFields.clear();
		// Each SortField is rebuilt from its name and order, so the copy's sort entries are
		// separate objects.
		for ( SortField field : criteria.sortFields ) {
			sortFields.add(new SortField(field.name,field.order));
		}		
		
		// duplicate the filters
    	booleanValues.clear();
    	booleanValues.putAll(criteria.booleanValues);
    	
		dateValues.clear();
    	dateValues.putAll(criteria.dateValues);
    	
		rangeValues.clear();
    	rangeValues.putAll(criteria.rangeValues);
    	
		optionValues.clear();		
		// Each option list is copied into a new ArrayList, so adding or removing selections on the
		// copy does not change the source's lists. The items themselves are still shared.
		for ( String fieldName : criteria.optionValues.keySet() ) {
			ArrayList<OptionItem> orig = criteria.optionValues.get(fieldName);
			optionValues.put(fieldName,new ArrayList<OptionItem>(orig));			
		}
		
		// if we have a search text then all the filters are irrelevant so clear them out
		if (!TextUtils.isEmpty(searchText)) {
			booleanValues.clear();
			dateValues.clear();
			rangeValues.clear();
			optionValues.clear();
		}
		
	}
	
	public static FilterCriteria create() {
		return new FilterCriteria(); 
	}
	
	public static FilterCriteria copyOf(FilterCriteria criteria) {
		return new FilterCriteria(criteria); 
	}
	
	@Override
	public Object clone() {
		return copyOf(this);
	}
	
	/**
	 * Empties text fields, ids, polygons and paging, then rebuilds each filter map from
	 * applyDefault. Afterwards FAVORITE, FEATURED and OPEN_HOUSE are false, CONTINGENCY is true,
	 * the open-house window runs from now to seven days ahead, AVAILABLE_ON and every range and
	 * option field are absent. Region, coordinate and listIds are not touched. Returns this for
	 * chaining.
	 */
	public FilterCriteria reset() {
		setCityName("");
		setRegionId("");
		setRegionName("");
		setMaxResults(0);
		setSearchTerm("");
		setSearchText("");
		setAddressLine("");
		setNeighborhood("");
		setSchoolDistrict("");	
		setSearchItem(null);
		secondaryIds = new String[0];
		regionPolygons = new ArrayList<CoordinateRegionPolygon>(0);
		pageOffset = 0;
		sortIndex = -1;
		limit = 0;
		openHouseMode = false;
		applied = false;
		
		// reset defaults
		sortFields.clear();
		
		// Each map is cleared before its applyDefault calls, so the built-in defaults are the only
		// entries; for range and option fields the calls find nothing to remove and the keys stay
		// absent.
		booleanValues.clear();
		applyDefault(PropertyField.FAVORITE);
		applyDefault(PropertyField.FEATURED);
		applyDefault(PropertyField.OPEN_HOUSE);
		applyDefault(PropertyField.CONTINGENCY);
		
		dateValues.clear();
		applyDefault(PropertyField.OPEN_HOUSE_BEGIN_DATE);
		applyDefault(PropertyField.OPEN_HOUSE_END_DATE);
		applyDefault(PropertyField.AVAILABLE_ON);
		
		rangeValues.clear();
		applyDefault(PropertyField.PRICE);
		applyDefault(PropertyField.RENT);
		applyDefault(PropertyField.SQR_FOOTAGE);
		applyDefault(PropertyField.YEAR_BUILT);
		applyDefault(PropertyField.BEDROOMS);
		applyDefault(PropertyField.BATHROOMS);
		
		optionValues.clear();
		applyDefault(PropertyField.PROPERTY_STATUS);
		applyDefault(PropertyField.PROPERTY_TYPE);
		applyDefault(PropertyField.LISTING_DATE);			
		applyDefault(PropertyField.OPEN_HOUSE_TYPE);			
		
		// With gpsMode on, a LIST or REGION_LIST search type becomes GPS; other types stay as they
		// are.
		setGpsMode(true);
		return this;
	}
	
	/**
	 * Returns without change when there are no polygons or the search is applied. Otherwise it
	 * drops the polygon area together with the neighborhood and address text that went with it.
	 */
	public void clearUnappliedPolygonSearch() {
		if (regionPolygons == null || regionPolygons.size() < 1 || applied == true )
			return;
		setNeighborhood("");
		setAddressLine("");		
		clearRegionPolygons();
	}
	
    /**
     * Fields that PropertyField.fromString maps to EXTRA_FIELD are removed from the map chosen by
     * fieldType. Built-in fields ignore fieldType and get their applyDefault value back.
     */
    public void setField( String fieldName, SearchFieldType fieldType ) {
        
        PropertyField propertyField = PropertyField.fromString(fieldName);
        if ( propertyField == PropertyField.EXTRA_FIELD )
            clearField(fieldName,fieldType);
        else
            applyDefault(propertyField);
        
    }
    
	/**
	 * Restores one built-in field to its default. Any PropertyField not listed, EXTRA_FIELD
	 * included, leaves every map unchanged.
	 */
	protected void applyDefault( PropertyField propertyField ) {
		
	    switch ( propertyField ) {
    	
    		case OPEN_HOUSE_BEGIN_DATE:
    			setDateValue(propertyField.getName(),new Date());
    			break;
    			
    		case OPEN_HOUSE_END_DATE:
    			
    			// 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, seven days, which still fits in an int
    			// before being added to the long time.
    			Date endDate = new Date();
    			long time = endDate.getTime();
    			time += 7 * 24 * 60 * 60 * 1000;
    			endDate.setTime(time);
    			setDateValue(propertyField.getName(),endDate);
    			break;
    			
    		case AVAILABLE_ON:
    			clearField(propertyField.getName(),SearchFieldType.DATE);
    			break;
    			
    		case FAVORITE:
    		case FEATURED:
    		case OPEN_HOUSE:
    			setBooleanValue(propertyField.getName(),false);
    			break;
    			
    		case CONTINGENCY:
    			setBooleanValue(propertyField.getName(),true);
    			break;
    			
    		case PRICE:
    		case RENT:
    		case SQR_FOOTAGE:
    		case YEAR_BUILT:
    		case BEDROOMS:
    		case BATHROOMS:
    			clearField(propertyField.getName(),SearchFieldType.MIN_MAX_RANGE);
    			break;      			
    			
    		case PROPERTY_STATUS:
    		case PROPERTY_TYPE:
    		case LISTING_DATE:
    		case OPEN_HOUSE_TYPE:
    			clearField(propertyField.getName(),SearchFieldType.OPTION_LIST);
    			break;
    			
    		// Treated as an option-list field, so resetting it removes any selection stored under
    		// its name.
    		case MLS_ID:
    			clearField(propertyField.getName(),SearchFieldType.OPTION_LIST);
    			break;      		
    	
    	}
		
	}
	
    /**
     * Removes only from the map that matches fieldType; SearchFieldType values not listed remove
     * nothing.
     */
    protected void clearField( String fieldName, SearchFieldType fieldType ) {

        switch ( fieldType ) {
            
            case CHECKBOX:
                booleanValues.remove(fieldName);
                break;
                
            case DATE:
                dateValues.remove(fieldName);
                break;
                
            case MIN_RANGE:
            case MAX_RANGE:
            case MIN_MAX_RANGE:
                rangeValues.remove(fieldName);
                break;                
                
            case OPTION_LIST:
                optionValues.remove(fieldName);
                break;
                
        }
        
    }	
	
	/**
	 * reset runs first and empties the maps, so loadDefaults(null) then lays every configured
	 * default over the built-in ones. Where both define a field, the configured value wins.
	 */
	public void resetToDefaults() {

		reset();
		loadDefaults(null);
		
	}
	
	/**
	 * Applies configured defaults by field name. A null fieldId loads every field; otherwise only
	 * the bundle whose fieldName equals fieldId. Each value overwrites any existing entry for that
	 * name.
	 */
	public void loadDefaults( String fieldId ) {
		
    	// pull default values from the app config
    	ArrayList<Bundle> fieldList = AppConfig.getInstance().getBundleList("mraSearchFieldList");
    	if ( fieldList != null )  {
    		
    		for ( Bundle fieldBundle : fieldList ) {
    			             
    			// Only bundles that carry a "defaultValue" or a "defaultValueList" contribute, and
    			// a name and a type are also required below.
    			if ( !fieldBundle.containsKey("defaultValue") &&
    				 !fieldBundle.containsKey("defaultValueList") )
    				continue;
    			
            	String name = fieldBundle.getString("fieldName");            
            	if ( TextUtils.isEmpty(name) )
            		continue;
            	
            	if ( fieldId != null ) {
            		if (!name.equals(fieldId))
            			continue;
            	}
            	
                String sType = fieldBundle.getString("fieldType");            
                if ( TextUtils.isEmpty(sType) )
                	continue;
                
                // The configured type string chooses the map. Types not listed here load nothing.
                switch ( SearchFieldType.fromString(sType) ) {
                	
                	case CHECKBOX:
                		// Bundle.getBoolean returns false when "defaultValue" is absent, so a
                		// checkbox configured with only "defaultValueList" defaults to false.
                		booleanValues.put(name,fieldBundle.getBoolean("defaultValue"));
                		break;
                	case DATE:
                		// A missing or non-positive timestamp reads as 0 or less and adds no date,
                		// so no date is set by default.
                		long timestamp = fieldBundle.getLong("defaultValue");
                		if ( timestamp > 0 )
                			dateValues.put(name,new Date(timestamp));
                		break;
                	case MIN_RANGE:
                	case MAX_RANGE:
                	case MIN_MAX_RANGE:
                		RangeValue rangeValue = (RangeValue) fieldBundle.getParcelable("defaultValue");
                		if ( rangeValue != null )
                			rangeValues.put(name,rangeValue);
                		break;
                	case OPTION_LIST:
                		
                		// Option defaults are matched by label against the field's configured
                		// options; see buildDefaultOptions.
                		ArrayList<OptionItem> items = buildDefaultOptions(fieldBundle,name);                		                		
                		if ( items != null )
                			optionValues.put(name,items);
                		break;
                	                    			
                }
                
    		}
    		
    	}
		
	}
	
	/**
	 * Same as clearSearchState(true, true): address and search term are both cleared.
	 */
	public void clearSearch() {
		clearSearchKeepRegion(true);
	}
	
	/**
	 * The search term is always cleared; clearAddress decides whether neighborhood and address
	 * line go too. Region and coordinate are kept.
	 */
	public void clearSearchKeepRegion(boolean clearAddress) {
		clearSearchState(clearAddress,true);
	}	
	
	/**
	 * Clears location text, polygons and special-search flags but leaves region, coordinate and
	 * the other filters alone. The type is set to LAST_MAP before setGpsMode(true), and that call
	 * keeps LAST_MAP, so LAST_MAP is the final type.
	 */
	public void clearSearchState(boolean clearAddress,boolean clearSearchTerm) {
		clearRegionPolygons();
		setSearchType(HomeOptions.SearchType.LAST_MAP);
		setApplied(false);
		setGpsMode(true);
		setSchoolDistrict("");
		setCityName("");
		setBooleanField(PropertyField.FAVORITE,false);
		// setBooleanValue removes this key instead of storing false if PropertyField does not
		// recognise the name.
		setBooleanValue("all_with_search",false);
		// -1 here, while reset uses 0.
		setPageOffset(-1);
		setSearchText("");
		setSearchItem(null);
		if ( clearSearchTerm )
			setSearchTerm("");
		if ( clearAddress ) {
			setNeighborhood("");
			setAddressLine("");
		}			
	}
	
	public boolean isApplied() {
		return applied;
	}

	public void setApplied(boolean applied) {
		this.applied = applied;
	}
	
	public MraSearchItem getSearchItem() {
		return searchItem;
	}

	public void setSearchItem( MraSearchItem searchItem ) {
		this.searchItem = searchItem;
	}
	
	public boolean isGpsMode() {
		return gpsMode;
	}

	/**
	 * Switching GPS mode also moves the search type to the matching family. On: LIST and
	 * REGION_LIST become GPS. Off: GPS, REGION_MAP and LAST_MAP become LIST. Any other type is
	 * kept.
	 */
	public void setGpsMode(boolean gpsMode) {
		this.gpsMode = gpsMode;
		if ( gpsMode ) {
			if ( searchType == HomeOptions.SearchType.REGION_LIST ||
				 searchType == HomeOptions.SearchType.LIST )
				setSearchType(HomeOptions.SearchType.GPS);
		} else {
			if ( searchType == HomeOptions.SearchType.GPS ||
				 searchType == HomeOptions.SearchType.REGION_MAP || 
				 searchType == HomeOptions.SearchType.LAST_MAP )
				setSearchType(HomeOptions.SearchType.LIST);
		}
	}
	
	public HomeOptions.SearchType getSearchType() {
		return searchType;
	}

	public void setSearchType(HomeOptions.SearchType searchType) {
		this.searchType = searchType;
	}
	
	public MarketRegion getRegion() {
		return region;
	}

	/**
	 * Only in GPS mode does the region change the type. A non-null region always selects LAST_MAP.
	 * A null region turns LAST_MAP into GPS and leaves other types alone.
	 */
	public void setRegion( MarketRegion region ) {
		this.region = region;
		if ( gpsMode ) {
			if ( region == null ) {
				if ( searchType == HomeOptions.SearchType.LAST_MAP ) {
					setSearchType(HomeOptions.SearchType.GPS);
				}
			} else {
				setSearchType(HomeOptions.SearchType.LAST_MAP); 
			}
		}
	}

	public Coordinate getCoordinate() {
		return coordinate;
	}
	
	public void setCoordinate( double latitude, double longitude ) {
		setCoordinate(new Coordinate(latitude,longitude));
	}
	
	public void setCoordinate( Coordinate coordinate ) {
		this.coordinate = coordinate;
	}

	public List<CoordinateRegionPolygon> getRegionPolygons() {
		return regionPolygons;
	}

	/**
	 * Copies the given elements into this instance's own list rather than keeping the caller's
	 * list, so later changes to either list do not affect the other.
	 */
	public void setRegionPolygons( List<CoordinateRegionPolygon> regionPolygons ) {
		this.regionPolygons.clear();
		if ( this.regionPolygons == null )
			return;
		this.regionPolygons.addAll(regionPolygons);
	}	

	public void clearRegionPolygons() {
		this.regionPolygons.clear();
	}
	
	public String getCityName() {
		return cityName;
	}
	
	public void setCityName( String cityName ) {
		this.cityName = cityName;
	}
	
	public String getRegionId() {
		return regionId;
	}
	
	public void setRegionId( String regionId ) {
		this.regionId = regionId;
	}
	
	public String getRegionName() {
		return regionName;
	}
	
	/**
	 * Null is stored as an empty string, unlike cityName or neighborhood, which keep null.
	 */
	public void setRegionName(String regionName) {
		this.regionName = regionName != null ? regionName : "";
	}
	
	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults( int maxResults) {
		this.maxResults = maxResults;
	}

	public String[] getListIds() {
		return listIds;
	}
	
	public String[] getSecondaryIds() {
		return secondaryIds;
	}
	
	public void setSecondaryIds( String[] secondaryIds ) {
		this.secondaryIds = secondaryIds;
	}

    public String getSearchText() {
    	return searchText;
    }

	public void setSearchText( String searchText ) {
		this.searchText = searchText;
	}
	
	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm( String searchTerm ) {
		this.searchTerm = searchTerm;
	}		
	
	public String getAddressLine() {
		return addressLine;
	}

	public void setAddressLine( String addressLine ) {
		this.addressLine =  addressLine != null ? addressLine : "";
	}
	
	public String getNeighborhood() {
		return neighborhood;
	}

	public void setNeighborhood( String neighborhood ) {
		this.neighborhood = neighborhood;
	}

	public String getSchoolDistrict() {
		return schoolDistrict;
	}

	public void setSchoolDistrict( String schoolDistrict ) {
		this.schoolDistrict = schoolDistrict;
	}
	
	/**
	 * Looks up the status by its name as a key in the configured "mraFilterPropertyStatusList" and
	 * replaces the PROPERTY_STATUS selection with that single item. Nothing changes if the list or
	 * the item is missing.
	 */
	public void setPropertyStatus( HomeOptions.PropertyStatus propertyStatus ) {
		
        OptionList optionList = AppConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
		if ( optionList != null ) {
    		OptionItem thisItem = optionList.findItemByKey( propertyStatus.getName() );
    		if ( thisItem != null ) {
    			ArrayList<OptionItem> items = new ArrayList<OptionItem>(1);
    			items.add(thisItem);
    			setOptionField(PropertyField.PROPERTY_STATUS,items);
    		}
		}
		
	}

	public void setOpenHouseMode(boolean openHouseMode) {
		this.openHouseMode = openHouseMode;
	}
	
	public boolean hasBooleanField( PropertyField field ) {
		return hasBooleanValue(field.getName());
	}

	public boolean hasBooleanValue( String fieldName ) {
		return booleanValues.containsKey(fieldName);
	}
	
	public boolean getBooleanField( PropertyField field ) {
		return getBooleanValue(field.getName());
	}

	/**
	 * An absent key reads as false; use hasBooleanValue to tell absent from false.
	 */
	public boolean getBooleanValue( String fieldName ) {
		Boolean value = booleanValues.get(fieldName);
		return value == null ? false : value.booleanValue();
	}
	
	public void setBooleanField( PropertyField field, boolean value ) {
		setBooleanValue(field.getName(),value);
	}
	
    /**
     * Empty or null names are ignored. For fields PropertyField does not recognise, false removes
     * the key, so such flags are present only while true. Built-in fields keep an explicit false,
     * which compareTo then counts as a present key.
     */
    public void setBooleanValue( String fieldName, boolean value ) {
	    if ( fieldName != null && fieldName.length() > 0 ) {
            if ( !value && PropertyField.fromString(fieldName) == PropertyField.EXTRA_FIELD )
                booleanValues.remove(fieldName);
            else
                booleanValues.put(fieldName,value);
	    }
	}
    
	public boolean hasDateValue( String fieldName ) {
		return dateValues.containsKey(fieldName);
	}	
	
	public Date getDateValue( String fieldName ) {
		return dateValues.get(fieldName);
	}

	public long getDateFieldStart( PropertyField field ) {
		return getDateValueStart(field.getName());
	}

	// Midnight of the stored date in milliseconds, or -1 if there is none
	public long getDateValueStart( String fieldName ) {
		// A date at or before the epoch, such as the 0 written for a null date in a parcel, is
		// treated as unset.
		Date date = dateValues.get(fieldName);
        if ( date != null && date.getTime() > 0 ) {
            // Uses the default time zone, so for example 15:30 local time becomes 00:00 of the
            // same local day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        } else {
            return -1;
        }
	}
	
	/**
	 * Empty names are ignored; a null value removes the field rather than storing null.
	 */
	public void setDateValue( String fieldName, Date value ) {
        if ( fieldName != null && fieldName.length() > 0 ) {
	        if ( value != null )
	            dateValues.put(fieldName,value);
	        else
	            dateValues.remove(fieldName);
        }
	}

	public boolean hasRangeValue( String fieldName ) {
		return rangeValues.containsKey(fieldName);
	}	
	
	public RangeValue getRangeField( PropertyField field ) {
		return getRangeValue(field.getName());
	}

	public RangeValue getRangeValue( String fieldName ) {
		return rangeValues.get(fieldName);
	}
	
    public void setRangeValue( String fieldName, RangeValue value ) {
        if ( fieldName != null && fieldName.length() > 0 ) {
            if ( value == null )
                rangeValues.remove(fieldName);
            else
                rangeValues.put(fieldName,value);
        }
    }

	public boolean hasOptionValues( String fieldName ) {
		return optionValues.containsKey(fieldName);
	}
	
	public ArrayList<OptionItem> getOptionField( PropertyField field ) {
		return getOptionValues(field.getName());
	}

	public ArrayList<OptionItem> getOptionValues( String fieldName ) {
		return optionValues.get(fieldName);
	}

	public OptionItem getFirstOptionField( PropertyField field ) {
		return getFirstOptionValue(field.getName());
	}
	
	/**
	 * Null both when the field is absent and when its list is empty.
	 */
	public OptionItem getFirstOptionValue( String fieldName ) {
		ArrayList<OptionItem> optionList = getOptionValues(fieldName);
		return optionList != null && optionList.size() > 0 ? optionList.get(0) : null;
	}
	
	public void setOptionField( PropertyField field, ArrayList<OptionItem> values ) {
		setOptionValues(field.getName(),values);
	}
	
    public void setOptionValues( String fieldName, ArrayList<OptionItem> values ) {
	    if ( fieldName != null && fieldName.length() > 0 ) {
	        if ( values == null )
	            optionValues.remove(fieldName);
	        else
	            optionValues.put(fieldName,values);
	    }
	}
    
	/**
	 * These key sets are live views of the maps, so removing from them removes filter values.
	 */
	public Set<String> getBooleanKeys() {
		return booleanValues.keySet();
	}

	public Set<String> getDateKeys() {
		return dateValues.keySet();
	}

	public Set<String> getRangeKeys() {
		return rangeValues.keySet();
	}

	public Set<String> getOptionKeys() {
		return optionValues.keySet();
	}
	
	public Set<String> getExtraBooleanKeys() {		
		return extraFieldsOf(booleanValues.keySet());
	}
	
	public Set<String> getExtraDateKeys() {		
		return extraFieldsOf(dateValues.keySet());
	}
	
	public Set<String> getExtraRangeKeys() {		
		return extraFieldsOf(rangeValues.keySet());
	}
	
	public Set<String> getExtraOptionKeys() {		
		return extraFieldsOf(optionValues.keySet());
	}	
	
	/**
	 * Returns a new set holding only keys that PropertyField does not recognise, so changing the
	 * result does not touch the maps.
	 */
	protected Set<String> extraFieldsOf( Set<String> fieldKeys ) {
		
		Set<String> extraFieldKeys = new HashSet<String>();
		for ( String fieldKey : fieldKeys ) {
			if ( PropertyField.fromString(fieldKey) == PropertyField.EXTRA_FIELD )
				extraFieldKeys.add(fieldKey);
		}
		return extraFieldKeys;
		
	}

	/**
	 * True for a search item of type FILTER, any non-empty search text, or the favorites flag.
	 */
	public boolean isSpecialSearch() {
		return (getSearchItem() != null && getSearchItem().getType() == HomeOptions.SearchItem.FILTER) || !TextUtils.isEmpty(getSearchText()) || isFavoriteSearch();
	}	
	
	public boolean isFavoriteSearch() {
		return getBooleanField(PropertyField.FAVORITE);
	}
	
	public boolean isFeaturedSearch() {
		return getBooleanField(PropertyField.FEATURED);
	}	
	
	public boolean isOpenHouseSearch() {
		return getBooleanField(PropertyField.OPEN_HOUSE);
	}
	
	/**
	 * BOTH unless an OPEN_HOUSE_TYPE selection exists. Only the first selected item's extra value
	 * is read.
	 */
	public HomeOptions.OpenHouseType getOpenHouseType() {

		HomeOptions.OpenHouseType openHouseType = HomeOptions.OpenHouseType.BOTH;
		
		ArrayList<OptionItem> openHouseTypeList = getOptionField(PropertyField.OPEN_HOUSE_TYPE);
		if ( openHouseTypeList != null && openHouseTypeList.size() > 0 ) {
			OptionItem openHouseTypeItem = openHouseTypeList.get(0);
			if ( openHouseTypeItem != null )
				openHouseType = HomeOptions.OpenHouseType.fromString(openHouseTypeItem.getExtraValue());
		}
		
		return openHouseType;
		
	}

	public int getPageOffset() {
		return pageOffset;
	}
	
	/**
	 * reset stores 0 and clearSearchState stores -1; createForMap ends with 75.
	 */
	public void setPageOffset( int pageOffset ) {
		this.pageOffset = pageOffset;
	}
	
	public int getSortIndex() {
		return sortIndex;
	}
	
	public void setSortIndex( int sortIndex ) {
		this.sortIndex = sortIndex;
	}	
	
	public int getLimit() {
		return limit;
	}
	
	public int getSortFieldCount() {
		return sortFields.size();
	}
	
	/**
	 * Out-of-range indexes return null instead of throwing.
	 */
	public SortField getSortField( int index ) {
		return index >= 0 && index < sortFields.size() ? sortFields.get(index) : null;
	}
	
    /**
     * Appends after existing entries; duplicates are kept and a null name is ignored.
     */
    public void addSort( String fieldName, SortField.SortOrder order ) {
        if ( fieldName != null )
            sortFields.add(new SortField(fieldName,order));
    }
	
	public void clearSort() {
		sortFields.clear();
	}
	
	// VOW related methods
	
	public boolean isVowRestricted() {		
		// A null annotation limits the check to the stored filter values.
		return isVowRestrictedFor(null);
	}
	
	/**
	 * Walks the configured restricted fields and stops at the first one the current filters or the
	 * annotation match. A field's configured type decides how its "fieldValue" or "fieldValueList"
	 * is compared with the stored value.
	 */
	public boolean isVowRestrictedFor( HomeAnnotation homeAnnotation ) {
	
        Bundle vowBundle;
		String fieldName;
		
		boolean restricted = false;
		AppConfig appConfig = AppConfig.getInstance();
		
        ArrayList<Bundle> list = appConfig.getBundleList("mraVowRestrictedFieldList");
        if ( list != null ) {
            Iterator<Bundle> iterator = list.iterator();
            while ( iterator.hasNext() ) {
                vowBundle = iterator.next();
                fieldName = vowBundle.getString("fieldName");                
                SearchFieldType fieldType = appConfig.getSearchFieldType(fieldName);
                Object fieldValue = vowBundle.get("fieldValue");
                // The type comes from the app config for the field name, not from the
                // restricted-field bundle itself.
                switch ( fieldType ) {                    	
                    case CHECKBOX:    
                        // Restricted only when the config value is a Boolean and the stored flag
                        // exists and equals it; for example, config true with a stored true
                        // matches, while an absent flag does not.
                        if ( fieldValue instanceof Boolean && booleanValues.containsKey(fieldName) &&
                             booleanValues.get(fieldName) == ((Boolean) fieldValue).booleanValue() )
                            restricted = true;
                    		        					
                        // A checkbox is also restricted when the annotation's status matches the field's table text
                        if ( homeAnnotation != null ) {
    		             	Bundle thisBundle = appConfig.getSearchFieldBundle(fieldName);                            
    	                    if ( thisBundle != null && homeAnnotation.getPropertyStatus().equalsIgnoreCase(thisBundle.get("tableText").toString()) ) {
    	                        restricted = true;
    	                    }
    		            }                    			
                        break;                            
                    // Any stored date after the epoch counts as restricted, whatever its value.
                    case DATE:
                        Date date = dateValues.get(fieldName);
                        if ( date != null && date.getTime() > 0 )
                            restricted = true;
                        break;                            
                    case MIN_RANGE:
                    case MAX_RANGE:
                    case MIN_MAX_RANGE:
                        // Only unbounded ranges are restricted; a bounded range on the same field
                        // is not.
                        RangeValue rangeValue = rangeValues.get(fieldName);
                        if ( rangeValue != null && rangeValue.isUnbounded() )
                            restricted = true;
                        break;
                    // Restricted when the field has no selection at all, or when any selected key
                    // is in the configured values. For example, configured ["A"] and selected keys
                    // ["B","A"] match on "A".
                    case OPTION_LIST:
                        ArrayList<OptionItem> optionList = optionValues.get(fieldName);
                        if ( optionList != null && optionList.size() > 0 ) {
                        	// A "fieldValueList" takes precedence; a single non-empty "fieldValue"
                        	// is used only when the list is missing.
                        	ArrayList<String> valueList = vowBundle.getStringArrayList("fieldValueList");
    						if ( valueList == null ) {
    							String value = vowBundle.getString("fieldValue");
    							if ( !TextUtils.isEmpty(value) ) {
    								valueList = new ArrayList<String>(1);
    								valueList.add(value);
    							}
    						}
    						if ( valueList != null ) {
			                    for ( OptionItem optionItem : optionList ) {
			                        if ( valueList.contains(optionItem.getKey()) ) {
			                            restricted = true;
			                            break;
			                        }
			                    }
    						}
                        } else {
                            // An absent or empty selection means all options, so it counts as
                            // restricted.
                            restricted = true;
                        }
                        break;                                    
                }
                // One restricted field is enough, so the remaining bundles are skipped.
                if ( restricted )
                    break;
            }
            
        }				
        
        return restricted;        
        
	}
	
	/**
	 * Undoes, field by field, each restriction that isVowRestrictedFor detects from filter values.
	 * It flips matching checkboxes, drops dates and unbounded ranges, and removes restricted
	 * option keys. It does not look at an annotation.
	 */
	public void revertVowRestrictions() {		
		
		Bundle vowBundle;
		
        AppConfig appConfig = AppConfig.getInstance();        
        ArrayList<Bundle> list = appConfig.getBundleList("mraVowRestrictedFieldList");
        if ( list != null ) {

            for ( Bundle vowBundle2 : list ) {

                vowBundle = vowBundle2;
                String fieldName = vowBundle.getString("fieldName");                
                SearchFieldType fieldType = appConfig.getSearchFieldType(fieldName);

                switch ( fieldType ) {                	
                	
                	case CHECKBOX:    
                		
                		// Bundle.getBoolean gives false when "fieldValue" is missing. A stored
                		// flag is flipped only when present and equal to that value.
                		Boolean value = vowBundle.getBoolean("fieldValue");
                		if ( value != null ) {                                          		   	 	
                    		if ( booleanValues.containsKey(fieldName) ) {
                    			boolean oldValue = booleanValues.get(fieldName);
                    			if (  oldValue == value ) {
                    				booleanValues.put(fieldName,!value);
                    			}
                    		}
                		}
                		break;
                		
                	case DATE:
                		
                		// Any stored date after the epoch is removed.
                		Date date = dateValues.get(fieldName);
                		if ( date != null && date.getTime() > 0 ) {
                			dateValues.remove(fieldName);                
                		}
                		break;
                		
                	case MIN_RANGE:
                	case MAX_RANGE:
                	case MIN_MAX_RANGE:
                		
                		// Only unbounded ranges are removed; bounded ones stay.
                		RangeValue rangeValue = rangeValues.get(fieldName);
                		if ( rangeValue != null ) {
                			if ( rangeValue.isUnbounded() ) {
                				rangeValues.remove(fieldName);
                			}
                		}
                		break;
                		
                	case OPTION_LIST:
                		
						// Same value lookup as isVowRestrictedFor; with no configured values this
						// field is left unchanged.
						ArrayList<String> valueList = vowBundle.getStringArrayList("fieldValueList");
						if ( valueList == null ) {
							String valueString = vowBundle.getString("fieldValue");
							if ( !TextUtils.isEmpty(valueString) ) {
								valueList = new ArrayList<String>(1);
								valueList.add(valueString);
							}
						}
						if ( valueList != null ) {
							
                			ArrayList<OptionItem> optionList = optionValues.get(fieldName);
							Bundle defaultValuesBundle = appConfig.getSearchFieldBundle(fieldName);
							
							// An empty selection means every option, so it is expanded into all
							// configured options with non-empty keys. The field bundle's
							// "optionList" is used first, then HomeOptions. For example, options
							// A, B, C with restricted ["A"] end as [B, C].
							if ( optionList == null || optionList.isEmpty() ) {
								OptionList configuredOptions = null;
								if ( defaultValuesBundle != null )
									configuredOptions = (OptionList) defaultValuesBundle.getParcelable("optionList");
								if ( configuredOptions == null )
									configuredOptions = HomeOptions.getOptionList(fieldName);
								if ( configuredOptions != null && configuredOptions.size() > 0 ) {
									optionList = new ArrayList<OptionItem>(configuredOptions.size());
									for ( OptionItem optionItem : configuredOptions.getItemsInGroup(null) ) {
										if ( !TextUtils.isEmpty(optionItem.getKey()) )
											optionList.add(optionItem);
									}
								}
							}
							
							// When the list came from the map it is edited in place, so the stored
							// list object loses the restricted keys directly.
							if ( optionList != null ) {
								for ( Iterator<OptionItem> iter = optionList.iterator(); iter.hasNext(); ) {
    								OptionItem optionItem = iter.next();
    								if ( valueList.contains(optionItem.getKey()) )
    									iter.remove();
    							}                        				
                        					
	                        	// If every option was restricted, the configured default labels
	                        	// replace the selection. A null result removes the field.
	                        	if ( optionList.isEmpty() )
	                        		optionList = buildDefaultOptions(defaultValuesBundle,fieldName);
	                        	
	                        	if ( optionList != null )
	                        		optionValues.put(fieldName,optionList);
	                        	else
	                        		optionValues.remove(fieldName);
							}
							
						}
                		break;
                	                    			
                }
                
            }
            
        }
        
	}
	
	/**
	 * Turns a field's default labels into option items. "defaultValueList" is read first, then a
	 * single "defaultValue". Returns null when neither exists, and an empty list when no option
	 * list is configured.
	 */
	private ArrayList<OptionItem> buildDefaultOptions( Bundle fieldBundle, String fieldName ) {
		
		ArrayList<OptionItem> optionList = null;
		ArrayList<String> valueList = fieldBundle.getStringArrayList("defaultValueList");
		if ( valueList == null ) {
			String defaultValue = fieldBundle.getString("defaultValue");
			if ( defaultValue != null ) {
				valueList = new ArrayList<String>(1);
				valueList.add(defaultValue);
			}
		}
		if ( valueList != null ) {
			optionList = new ArrayList<OptionItem>(valueList.size());
			OptionList configuredOptions = (OptionList) fieldBundle.getParcelable("optionList");
			if ( configuredOptions == null )
				configuredOptions = HomeOptions.getOptionList(fieldName);
			if ( configuredOptions != null ) {
				for ( String value : valueList ) {
					// Matched by label, not by key; labels with no match are dropped, so
					// ["Active","Pending"] with only "Active" configured gives one item.
					OptionItem optionItem = configuredOptions.findItemByLabel(value);
					if ( optionItem != null )
						optionList.add(optionItem);
				}
			}
		}
		return optionList;
		
	}
	
	/**
	 * Returns 2 for a null argument, a search-type change that involves LIST or REGION_LIST, or a
	 * different REGION_LIST region id. Further checks depend on gpsMode, then region name, max
	 * results and all four filter maps. It returns 0 only when everything matches. 1 is returned
	 * only from the region-bounds check in GPS mode and the limit check in list mode.
	 */
	public int compareTo( FilterCriteria criteria ) {
		int result = 1;
		if ( criteria == null ) {
			result = 2;
		} else if ( searchType != criteria.searchType &&
	   			 (searchType == HomeOptions.SearchType.LIST ||
	    		  searchType == HomeOptions.SearchType.REGION_LIST ||
	    		  criteria.searchType == HomeOptions.SearchType.LIST ||
	    		  criteria.searchType == HomeOptions.SearchType.REGION_LIST) ) {
	    	result = 2;
	    } else if ( searchType == HomeOptions.SearchType.REGION_LIST && !equalStrings(regionId,criteria.regionId) ) {
	    	result = 2;
	    } else {
	    	// In GPS mode both criteria must have a region and this one a non-null search term,
	    	// because all three are dereferenced.
	    	if ( gpsMode ) {
	    		MarketRegion thatRegion = criteria.getRegion();
	    		// Any difference in the four bounds returns 1. The span ratios are evaluated only
	    		// when all bounds are equal.
	    		if ( thatRegion.getMinLatitude() != region.getMinLatitude() ||
	    		     thatRegion.getMinLongitude() != region.getMinLongitude() ||
	    		     thatRegion.getMaxLatitude() != region.getMaxLatitude() ||
	    		     thatRegion.getMaxLongitude() != region.getMaxLongitude() ||
	    		     (region.getMaxLatitude() - region.getMinLatitude()) / (thatRegion.getMaxLatitude() - thatRegion.getMinLatitude()) >= 3.0 || 
	    		     (region.getMaxLongitude() - region.getMinLongitude()) / (thatRegion.getMaxLongitude() - thatRegion.getMinLongitude()) >= 3.0 ) {
	    			return result;
	    		}
                // List equals compares polygons element by element in order.
                if ( !regionPolygons.equals(criteria.getRegionPolygons()) )
                	return 2;
                if ( !searchTerm.equals(criteria.getSearchTerm()) )
		    		return 2;
	    	} else {
	    		// List mode compares id arrays element by element; Arrays.equals treats two null
	    		// arrays as equal.
	    		if ( !Arrays.equals(listIds,criteria.getListIds()) ||
	    			 !Arrays.equals(secondaryIds,criteria.getSecondaryIds()) )
	    			return 2;
	    		if ( searchType == HomeOptions.SearchType.LIST && !equalStrings(cityName,criteria.cityName) )
	    			return 2;
	    		if ( !equalStrings(searchText,criteria.searchText) )
	    			return 2;
	    		// A limit change returns 1 rather than 2.
	    		if ( limit != criteria.limit )
	    			return result;
	    		if ( !sortFields.equals(criteria.sortFields) )
	    			return 2;
	    	}
	    	// Reached only when the mode-specific checks found no difference.
	    	if ( !equalStrings(regionName,criteria.regionName) ) {
	    		result = 2;
	    	} else if ( maxResults != criteria.maxResults ) {
	    		result = 2;
	    	} else {
	    		// Key sets are compared first so a field present on one side only returns 2 before
	    		// any values are read.
	    		Set<String> keys = booleanValues.keySet();
	    		if ( !keys.equals(criteria.booleanValues.keySet()) )
	    			return 2;
	    		for ( String key : keys ) {
	    			// Values use equals; option lists are order-sensitive, so [A, B] and [B, A]
	    			// differ.
	    			if ( !booleanValues.get(key).equals(criteria.booleanValues.get(key)) )
	    				return 2;
	    		}
	    		Set<String> dateKeys = dateValues.keySet();
	    		if ( !dateKeys.equals(criteria.dateValues.keySet()) )
	    			return 2;
	    		for ( String key : dateKeys ) {
	    			if ( !dateValues.get(key).equals(criteria.dateValues.get(key)) )
	    				return 2;
	    		}
	    		Set<String> rangeKeys = rangeValues.keySet();
	    		if ( !rangeKeys.equals(criteria.rangeValues.keySet()) )
	    			return 2;
	    		for ( String key : rangeKeys ) {
	    			if ( !rangeValues.get(key).equals(criteria.rangeValues.get(key)) )
	    				return 2;
	    		}
	    		Set<String> optionKeys = optionValues.keySet();
	    		if ( !optionKeys.equals(criteria.optionValues.keySet()) )
	    			return 2;
	    		for ( String key : optionKeys ) {
	    			if ( !optionValues.get(key).equals(criteria.optionValues.get(key)) )
	    				return 2;
	    		}
	    		return 0;
	    	}
		}
		return result;
	}
   
	/**
	 * Null matches only null.
	 */
	protected boolean equalStrings( String first, String second ) {
		return first == null ? second == null : first.equals(second);
	}
	
	@Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match readFromParcel field for field. The region must be non-null
     * and is written as center and span. A null coordinate is written as 0, 0. Each collection is
     * written as its size followed by its entries.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
    	
		out.writeString(searchTerm);
		
		// Whatever MarketRegion type is stored, it comes back as a CoordinateRegionCenterSpan.
		out.writeDouble(region.getCenterLatitude());
		out.writeDouble(region.getCenterLongitude());
		out.writeDouble(region.getLatitudeDelta());
		out.writeDouble(region.getLongitudeDelta());
		if ( coordinate != null ) {
			out.writeDouble(coordinate.getLatitude());
			out.writeDouble(coordinate.getLongitude());	
		} else {
			out.writeDouble(0);
			out.writeDouble(0);			
		}
		
		out.writeInt(searchType.getNumber());
		out.writeByte((byte) (gpsMode ? 1 : 0));
		out.writeByte((byte) (fromCache ? 1 : 0));
		out.writeByte((byte) (applied ? 1 : 0));
		out.writeString(cityName);
		out.writeString(regionId);
		out.writeString(neighborhood);
		out.writeString(schoolDistrict);
		out.writeString(regionName);
		out.writeString(searchText);
		out.writeString(addressLine);
		out.writeInt(maxResults);
		
    	// Arrays are written only when non-empty, matching the length check on read.
    	out.writeInt(listIds.length);
    	if ( listIds.length > 0 )
    		out.writeStringArray(listIds);
		
    	out.writeInt(secondaryIds.length);
    	if ( secondaryIds.length > 0 )
    		out.writeStringArray(secondaryIds);  
    	
    	out.writeInt(pageOffset);
    	out.writeInt(sortIndex);
    	out.writeInt(limit);
    	out.writeByte((byte) (openHouseMode ? 1 : 0));
    	out.writeParcelable(searchItem, 0);
        
        // Orders are written as ordinals, so the SortOrder constants must keep the same order on
        // the reading side.
        out.writeInt(sortFields.size());
        for ( SortField sortField : sortFields ) {
            out.writeString(sortField.name);
            out.writeInt(sortField.order.ordinal());
        }
        
        // Each stored Boolean is unboxed here, so the map must hold no null values.
        out.writeInt(booleanValues.size());
        for ( String fieldName : booleanValues.keySet() ) {
            out.writeString(fieldName);
            out.writeByte((byte) (booleanValues.get(fieldName) ? 1 : 0));
        }
        
        out.writeInt(dateValues.size());
        for ( String fieldName : dateValues.keySet() ) {
            out.writeString(fieldName);
            Date date = dateValues.get(fieldName);
            // A null date is written as 0, which reads back as the epoch and is then treated as
            // unset.
            out.writeLong(date != null ? date.getTime() : 0);
        }
        
        out.writeInt(rangeValues.size());
        for ( String fieldName : rangeValues.keySet() ) {
            out.writeString(fieldName);
            out.writeParcelable(rangeValues.get(fieldName),0);
        }
        
        out.writeInt(optionValues.size());
        for ( String fieldName : optionValues.keySet() ) {
            out.writeString(fieldName);
            ArrayList<OptionItem> optionItems = optionValues.get(fieldName);
            if ( optionItems != null ) {
	            out.writeInt(optionItems.size());
	            for ( OptionItem optionItem : optionItems )
	            	out.writeParcelable(optionItem,0);
            } else {
	            out.writeInt(0);
            }
        }
        
        // A null polygon list is written as count 0.
        int polygonCount = regionPolygons == null ? 0 : regionPolygons.size();
	    out.writeInt(polygonCount);
	    if ( polygonCount > 0 ) {
	    	for ( CoordinateRegionPolygon polygon : regionPolygons ) {
	    		out.writeParcelable(polygon,0);
	    	}
	    }	    	    
	    
    }
    
    /**
     * Reads in writeToParcel's order and adds into the collections already on this instance. When
     * the count is 0, the existing listIds, secondaryIds and polygon list are kept.
     */
    protected void readFromParcel(Parcel in) {
    	
    	searchTerm = in.readString();
		double centerLatitude = in.readDouble();
		double centerLongitude = in.readDouble();
		double latitudeDelta = in.readDouble();
		double longitudeDelta = in.readDouble();		
		// The region is always rebuilt from center and span.
		region = new CoordinateRegionCenterSpan(centerLatitude,centerLongitude,latitudeDelta,longitudeDelta);		
		double latitude = in.readDouble();
		double longitude = in.readDouble();
		// A coordinate comes back only when both values are non-zero, so the 0, 0 written for null
		// reads as no coordinate.
		if ( latitude != 0 && longitude != 0 )
			coordinate = new Coordinate(latitude,longitude);
		// The type is looked up by its number, the inverse of getNumber in writeToParcel.
		searchType = (HomeOptions.SearchType) HomeOptions.findByNumber(HomeOptions.SearchType.values(),in.readInt());
		gpsMode = in.readByte() == 1;
		fromCache = in.readByte() == 1;
		applied = in.readByte() == 1;		
		cityName = in.readString();		
		regionId = in.readString();		
		neighborhood = in.readString();		
		schoolDistrict = in.readString();		
		regionName = in.readString();		
		searchText = in.readString();		
		addressLine = in.readString();
		maxResults = in.readInt();
		
		String values[];
		// A length of 0 keeps the current array, which after create() is the empty array.
		int length = in.readInt();
		if ( length > 0) {
			values = new String[length];
			in.readStringArray(values);
			listIds = values;
		}
		
		length = in.readInt();
		if ( length > 0) {
			values = new String[length];
			in.readStringArray(values);
			secondaryIds = values;
		}
		
		pageOffset = in.readInt();
		sortIndex = in.readInt();
		limit = in.readInt();
		openHouseMode = in.readByte() == 1;		
		searchItem = (MraSearchItem) in.readParcelable(MraSearchItem.class.getClassLoader());
		
		String fieldName;
		
		// re-create our sort fields
		int mapSize = in.readInt();
		// Sort fields are appended; after create() the list starts empty because reset cleared it.
		for ( int i = 0; i < mapSize; i++ ) {
			fieldName = in.readString();
			int order = in.readInt();
			sortFields.add(new SortField(fieldName,SortField.SortOrder.values()[order]));
		}
		
		mapSize = in.readInt();
		for ( int i = 0; i < mapSize; i++ ) {
			fieldName = in.readString();
			boolean value = in.readByte() == 1;
			booleanValues.put(fieldName,value);
		}		
		
		mapSize = in.readInt();
		for ( int i = 0; i < mapSize; i++ ) {
			fieldName = in.readString();
			// Overwrites any default date for the same field; a written 0 becomes the epoch.
			Date date = new Date(in.readLong());
			dateValues.put(fieldName,date);
		}
		
		mapSize = in.readInt();
		for ( int i = 0; i < mapSize; i++ ) {
			fieldName = in.readString();
			RangeValue rangeValue = (RangeValue) in.readParcelable(RangeValue.class.getClassLoader());
			rangeValues.put(fieldName,rangeValue);
		}
		
		mapSize = in.readInt();
		for ( int i = 0; i < mapSize; i++ ) {
			fieldName = in.readString();			
			int optionListSize = in.readInt();
			ArrayList<OptionItem> optionItems = new ArrayList<OptionItem>(optionListSize);
			for ( int j = 0; j < optionListSize; j++ ) {
				OptionItem optionItem = (OptionItem) in.readParcelable(OptionItem.class.getClassLoader());
				optionItems.add(optionItem);
			}
			optionValues.put(fieldName,optionItems);
		}
		
		// re-create our polygon list
		length = in.readInt();
		// With no polygons the list from reset stays, so the field stays non-null for
		// setRegionPolygons and the copy constructor.
		if ( length > 0 ) {
			regionPolygons = new ArrayList<CoordinateRegionPolygon>(length);
			for ( int i = 0; i < length; i++ ) {
		   		CoordinateRegionPolygon polygon = (CoordinateRegionPolygon) in.readParcelable(CoordinateRegionPolygon.class.getClassLoader());
		   		regionPolygons.add(polygon);
			}
		}		
    	
    }
    
	/**
	 * Copies the criteria, so a non-empty search text has already emptied the copy's filters, then
	 * configures the copy for a map search. setRegion switches the type to LAST_MAP when the copy
	 * is in GPS mode and the region is non-null.
	 */
	public static FilterCriteria createForMap( FilterCriteria criteria, MarketRegion region ) {
		FilterCriteria saveCriteria = FilterCriteria.copyOf(criteria);       			
		saveCriteria.setRegion(region);        						
		// Stored as is; compareTo does not compare sortIndex.
		saveCriteria.setSortIndex(400);        		
		saveCriteria.setPageOffset(PropertyMapSearch.getMaxPlaces());
		// This later call overwrites the page offset from the previous line, so the copy ends with
		// 75.
		saveCriteria.setPageOffset(75);
		saveCriteria.setBooleanValue("mraEnableZoomLevelEnhancements",true);

		// sort by listing date, newest first
		saveCriteria.clearSort();
		// Added after clearSort, so this is the copy's only sort field.
		saveCriteria.addSort(PropertyField.LISTING_DATE.getName(),SortField.SortOrder.DESCENDING);
		
		return saveCriteria;
	}
	
}
