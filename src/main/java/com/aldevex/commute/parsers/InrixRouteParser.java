/*
 * Reads an XML route response and copies the travelTimeMinutes attribute of each Route start tag
 * into an InrixRoute, so with several Route tags the last one wins. I/O and XML errors are logged
 * and give null.
 */
package com.aldevex.commute.parsers;

import com.aldevex.commute.models.InrixRoute;
import com.aldevex.models.BaseModel;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class InrixRouteParser {

	public static final String TAG = InrixRouteParser.class.getSimpleName();
	
	public BaseModel parse(InputStream response) {
		InrixRoute results = new InrixRoute();
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(response, null);
			
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT){
				
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("Route".equalsIgnoreCase(parser.getName())) {
						Logger.debug(TAG, parser.getAttributeValue(null, "travelTimeMinutes"));
						// A missing or non-numeric attribute makes parseInt throw
						// NumberFormatException, which the catch below does not cover, so it
						// reaches the caller.
						results.setTravelTimeMinutes(Integer.parseInt(parser.getAttributeValue(null, "travelTimeMinutes")));
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					break;
				}
				
				eventType = parser.next();
			}
		} catch (IOException | XmlPullParserException e) {
			Logger.reportError(TAG, "Error parsing Inrix Route data", e);
			// Null tells callers the response was unreadable, unlike an InrixRoute whose time was
			// never set.
			results = null;
		}
		
		
		
		return results;
	}

}
