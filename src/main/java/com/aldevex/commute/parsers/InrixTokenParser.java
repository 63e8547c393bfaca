/*
 * Parses an XML auth-token response into an InrixTokenResult. The AuthToken start tag's expiry
 * attribute is turned into UTC epoch milliseconds by parseExpiry, and the text inside that element
 * becomes the token. isToken is set on the AuthToken start tag and cleared on its end tag, so text
 * from other elements is ignored. I/O and XML errors are logged and give null; number or format
 * errors from parseExpiry are not caught here.
 */
package com.aldevex.commute.parsers;

import com.aldevex.commute.models.InrixTokenResult;
import com.aldevex.models.BaseModel;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class InrixTokenParser {

	public static final String TAG = InrixTokenParser.class.getSimpleName();

	public BaseModel parse(InputStream response) {
		InrixTokenResult data = new InrixTokenResult();
		
	    try {
	    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    	factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(response, null);
			int eventType = parser.getEventType();
			boolean isToken = false;
			while (eventType != XmlPullParser.END_DOCUMENT){
		        switch (eventType){
		            case XmlPullParser.START_DOCUMENT:
		                break;
		            case XmlPullParser.START_TAG:
		            	if ("AuthToken".equalsIgnoreCase(parser.getName())) {
		            		data.setExpiry(parseExpiry(parser.getAttributeValue(null, "expiry")));
		            		isToken = true;
		            	}
		                break;
		            case XmlPullParser.END_TAG:
		            	if ("AuthToken".equalsIgnoreCase(parser.getName())) {
		            		isToken = false;
		            	}
		                break;
		            case XmlPullParser.TEXT:
		                if (isToken) {
		                	// "%7C" is the percent-encoded form of "|", so the stored token can be
		                	// placed in a URL query as is.
		                	data.setAuthToken(parser.getText().replace("|", "%7C"));
		                }
		                break;
		            default:
		            	Logger.debug(TAG, "PARSING XML TYPE: "+ eventType);
		        }
		                
		        eventType = parser.next();
			}
	    } catch (IOException | XmlPullParserException e) {
			Logger.reportError(TAG, "Error parsing Inrix AuthToken response", e);
			data = null;
		}
	    
	    return data;
	}
	
	/**
	 * expiry must be non-null with at least six numeric fields; a null value throws
	 * NullPointerException at replaceAll, and fewer fields throw ArrayIndexOutOfBoundsException,
	 * neither caught by parse.
	 */
	private long parseExpiry(String expiry)
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Turns YYYY-MM-DDThh:mm:ssZ into six comma-separated numbers by making every separator a
		// comma and dropping the Z. Calendar months are zero-based, so the month needs the minus
		// one. The fields are set in UTC, and milliseconds keep whatever
		// getInstance returned.
		String	dateFields = expiry.replaceAll("-", ",").replaceAll("T", ",").replaceAll(":", ",").replaceAll("Z", "");
		String[] parts = dateFields.split(",");
		c.set(
				Integer.parseInt(parts[0]),
				Integer.parseInt(parts[1])-1,
				Integer.parseInt(parts[2]),
				Integer.parseInt(parts[3]),
				Integer.parseInt(parts[4]),
				Integer.parseInt(parts[5])
			);
		// Because the Calendar is in UTC, this is milliseconds since the epoch for that UTC
		// instant, whatever the device time zone.
		return c.getTimeInMillis();
	}

}
