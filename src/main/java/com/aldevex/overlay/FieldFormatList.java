/*
 * Builds one display line for a HomeAnnotation from an ordered list of per-field format rules, and
 * carries those rules across Android Parcels. format walks the rules in insertion order, asks each
 * FieldFormat to render its field, and joins the non-empty results. FieldFormat first matches the
 * field name against fixed PropertyField cases, then falls back to the field type that AppConfig
 * reports for the name. Each rule's pattern and emptyValue decide how a present value and a
 * missing value appear.
 */
package com.aldevex.overlay;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.config.AppConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SearchFieldType;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FieldFormatList implements Parcelable {

	/**
	 * Rules in output order. addFormat appends without checking hasField, so the same field can be
	 * rendered more than once.
	 */
	List<FieldFormat>  formats = new ArrayList<FieldFormat>(1);
	
	public void addFormat(String fieldName, String pattern, String emptyValue, String separator) {
		formats.add(new FieldFormat(fieldName, pattern, emptyValue, separator));
	}
	
	public boolean hasField(String fieldName) {
		for (FieldFormat fmt : formats) {
			if (fmt.fieldName.equals(fieldName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Example: rendered values "3", "" and "2" with separators null, " | " and " / " give "3 / 2".
	 * The first rule's separator is never used, and the empty second value adds nothing.
	 */
	public String format(HomeAnnotation ha, boolean applyTheme) {
		StringBuilder sb = new StringBuilder(100);
		boolean hasData = false;
		for (FieldFormat fmt : formats) {
			String str = fmt.formatValue(ha, applyTheme);
			if (!TextUtils.isEmpty(str)) {
				// the separator only goes between values that are present
				if (hasData) {
					// The separator comes from the rule being appended, not the one before it.
					String sep = fmt.getSeparator();
					if (!TextUtils.isEmpty(sep)) {
						sb.append(sep);
					}
				}
				sb.append(str);
				hasData = true;
			}
		}
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(formats);
	}
	
    public static final Creator<FieldFormatList> CREATOR = new Creator<FieldFormatList>() {
        @Override
        public FieldFormatList createFromParcel(final Parcel source) {
            return readList(source);
        }
        @Override
        public FieldFormatList[] newArray(final int size) {
            return newListArray(size);
        }

        public FieldFormatList readList(final Parcel source) {
        	FieldFormatList list = new FieldFormatList();
        	// Fills the list the constructor created, reading the same typed-list layout that
        	// writeToParcel writes.
        	source.readTypedList(list.formats, FieldFormat.CREATOR);
            return list;
        }

        private FieldFormatList[] newListArray(final int setSize) {
            return new FieldFormatList[setSize];
        }
    };
    
    
	public static class FieldFormat implements Parcelable {
		
		private String fieldName;
		private String pattern;
		private String emptyValue;
		private String separator;
		
		public FieldFormat(String fieldName, String pattern, String emptyValue, String separator) {
			this.fieldName = fieldName;
			this.pattern = pattern;
			this.emptyValue = emptyValue;
			this.separator = separator;
		}
		
		public String getSeparator() {
			return separator;
		}
		
		/**
		 * Returns null only when fieldName is empty. Otherwise the result is at least "", because
		 * a null emptyValue or pattern is replaced at the end.
		 */
		public String formatValue(HomeAnnotation ha, boolean applyTheme) {
			String str = null;
			
			if (!TextUtils.isEmpty(fieldName)) {
				AppConfig ac = AppConfig.getInstance();
				PropertyField f = PropertyField.fromString(fieldName);
				switch (f) {
				case MLS_ID:
					str = formatInt(ha.getMlsId());
					break;
				case MLS:
					// When isProminentCourtesyOf is false, the result is "" rather than
					// emptyValue, so the field disappears from the joined line.
					if (ha.isProminentCourtesyOf()) {
						str = formatString(ha.getMls());
					}
					break;
				case PROPERTY_STATUS:
					str = formatString(applyTheme ? ha.getThemeStatusName() : ha.getStatusLabel());
					break;
				case PROPERTY_TYPE:
					OptionItem optItem = ha.getPropertyType();
					if (optItem != null) {
						str = formatString(optItem.getValue());
					}
					break;
				case ADDRESS:
					str = formatString(ha.getAddress());
					break;
				case CITY:
					str = formatString(ha.getCity());
					break;
				case STATE:
					str = formatString(ha.getState());
					break;
				case ZIPCODE:
					str = formatString(ha.getZipcode());
					break;
				case PRICE:
					str = formatString(ha.getPriceText());
					break;
				case SQR_FOOTAGE:
					str = formatDouble(ha.getSqrFootage());
					break;
				case ACRES:
				// Both field names read the same acreage value.
				case LOT_SIZE:
					str = formatDouble(ha.getAcres());
					break;
				case YEAR_BUILT:
					str = formatInt(ha.getYearBuilt());
					break;
				case BEDROOMS:
					str = formatInt(ha.getBedrooms());
					break;
				case BATHROOMS:
					str = formatDouble(ha.getBathrooms());
					break;
				case BROKER:
					if (ha.isProminentCourtesyOf()) {
						str = formatString(ha.getBroker());
					}
					break;
				case STATUS:
					str = formatString(ha.getPropertyStatus());
					break;
				case DATE:
				case LISTING_DATE:
					str = formatDate(ha.getListingDate());
					break;
				default:
					// Fields outside the fixed set are rendered by the type AppConfig gives for
					// the name.
					SearchFieldType fieldType = ac.getFieldType(fieldName);
					switch (fieldType) {
					case DATE:
						str = formatDate(ha.getDate(fieldName));
						break;
					case MIN_RANGE:
					case MAX_RANGE:
					case MIN_MAX_RANGE:
						if (ha.hasRange(fieldName)) {
							str = formatDouble(ha.getRange(fieldName));
						}
						break;
					case CHECKBOX:
						if (ha.hasCheckbox(fieldName)) {
							if (ha.getCheckbox(fieldName)) {
								// The yes/no text still passes through formatString, so the rule's
								// pattern wraps it.
								str = formatString("yes");
							} else {
								str = formatString("no");
							}
						}
						break;
					case OPTION_LIST:
						List<String> list = ha.getOptionList(fieldName);
						if (list != null) {
							// Items are joined with ", ". An empty list gives "", which
							// formatString turns into emptyValue.
							StringBuilder sb = new StringBuilder();
							for (String item : list) {
								if (sb.length() > 0) {
									sb.append(", ");
								}
								sb.append(item);
							}
							str = formatString(sb.toString());
						}
						break;
					default:
						// Types with no readable value give fixed text: emptyValue if it is set,
						// otherwise the pattern itself as a literal.
						if ("AgencyName".equals(fieldName)) {
							str = formatString( ac.getString("AgencyName") );
						} else if (!TextUtils.isEmpty(emptyValue)) {
							str = emptyValue;
						} else {
							str = pattern;
						}
						break;
					}
					break;
				}
				
				// Turns every missing result into "", so format skips the field the same way in
				// every case.
				if (str == null)
					str = "";
			}
			
			return str;
		}
		
		/**
		 * The pattern is a String.format template, for example "MLS# %s" with "123" gives "MLS#
		 * 123". A null or empty input returns emptyValue, which may itself be null.
		 */
		private String formatString(String str) {
			if (!TextUtils.isEmpty(str)) {
				if (!TextUtils.isEmpty(this.pattern)) {
					str = String.format(this.pattern, str);
				}
			} else {
				str = this.emptyValue;
			}
			return str;
		}
		
		private String formatInt(int val) {
			String str;
			// Zero counts as missing only when emptyValue is non-null, and an emptyValue of ""
			// hides zero entirely. With pattern "#,###", 2500 gives "2,500".
			if (val == 0 && this.emptyValue != null) {
				str = this.emptyValue;
			} else if (!TextUtils.isEmpty(this.pattern)) {
				str = new DecimalFormat(this.pattern).format(val);
			} else {
				str = String.valueOf(val);
			}
			return str;
		}
		
		private String formatDouble(double val) {
			String str;
			// Same rules as formatInt, with an exact 0.0 check. Without a pattern, 3.0 prints as
			// "3.0".
			if (val == 0.0 && this.emptyValue != null) {
				str = this.emptyValue;
			} else if (!TextUtils.isEmpty(this.pattern)) {
				str = new DecimalFormat(this.pattern).format(val);
			} else {
				str = String.valueOf(val);
			}
			return str;
		}
		
		private String formatDate(Date date) {
			String str;
			// Dates at or before the epoch count as missing. Others get the default locale's date
			// style, then the pattern wraps that text as a %s template.
			if (date != null && date.getTime() > 0) {
				str = SimpleDateFormat.getDateInstance().format(date);
				if (!TextUtils.isEmpty(this.pattern)) {
					str = String.format(pattern, str);
				}
			} else {
				str = this.emptyValue;
			}
			return str;
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
	    @Override
	    public void writeToParcel(final Parcel dest, final int flags) {
	        // The write order must match the read order in readFormat.
	        dest.writeString(fieldName);
	        dest.writeString(pattern);
	        dest.writeString(emptyValue);
	        dest.writeString(separator);
	    }
		
	    public static final Creator<FieldFormat> CREATOR = new Creator<FieldFormat>() {
	        @Override
	        public FieldFormat createFromParcel(final Parcel source) {
	            return readFormat(source);
	        }
	        @Override
	        public FieldFormat[] newArray(final int size) {
	            return newFormatArray(size);
	        }

	        public FieldFormat readFormat(final Parcel source) {
	            final String fieldName = source.readString();
	            final String pattern = source.readString();
	            final String emptyValue = source.readString();
	            final String separator = source.readString();
	            return new FieldFormat(fieldName, pattern, emptyValue, separator);
	        }

	        private FieldFormat[] newFormatArray(final int setSize) {
	            return new FieldFormat[setSize];
	        }
	    };
	}    
}
