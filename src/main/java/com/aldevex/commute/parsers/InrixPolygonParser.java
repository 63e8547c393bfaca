/*
 * Reads an XML drive-time response with a pull parser and builds an InrixPolygon from it. A
 * DriveTime start tag supplies the integer duration, and text met inside a DriveTime or posList
 * element goes to parsePolygons, which turns it into a CoordinateRegionPolygon. Any exception,
 * including a malformed number, is logged and marks the returned polygon expired, so callers
 * always get an object back, never null.
 */
package com.aldevex.commute.parsers;

import com.aldevex.commute.models.InrixPolygon;
import com.aldevex.models.BaseModel;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.util.Logger;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class InrixPolygonParser {

	public static final String TAG = InrixPolygonParser.class.getSimpleName();
	

	
	public BaseModel parse(InputStream response) {
		InrixPolygon polygon = new InrixPolygon();
		
		try {
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(response, null);
			int eventType = parser.getEventType();
			// Set by a DriveTime or posList start tag and cleared by every end tag, so only text
			// before the next tag closes is read as coordinates.
			boolean inPolygon = false;
			while (eventType != XmlPullParser.END_DOCUMENT){
				
				switch (eventType)
				{
		            case XmlPullParser.START_DOCUMENT:
		                break;
		            case XmlPullParser.START_TAG:
		            	String name = parser.getName();
		            	if ("DriveTime".equalsIgnoreCase(name)) {
		            		int duration = Integer.parseInt((parser.getAttributeValue(null, "duration")));
		            		polygon.setDuration(duration);
		            		inPolygon = true;
		            	}
		            	if ("posList".equalsIgnoreCase(name)) {
		            		inPolygon = true;
		            	}
		                break;
		            case XmlPullParser.END_TAG:
		            	inPolygon = false;
		                break;
		            case XmlPullParser.TEXT:
		                if (inPolygon) {
		                	// setDriveTimePolygons is called once for each text event seen while
		                	// inPolygon is set.
		                	polygon.setDriveTimePolygons(parsePolygons(parser.getText()));
		                }
		                break;
		            default:
		            	Logger.debug(TAG, "Parsing XML type: "+ eventType); 
		        }
		                
		        eventType = parser.next();
			}
		} catch (Exception e) {
			Logger.reportError(TAG,"Error parsing Inrix response", e);			
			polygon.setExpired(true);
		}
		
		return polygon;
	}
	
	private CoordinateRegionPolygon parsePolygons(String text)
	{
		CoordinateRegionPolygon polygon = new CoordinateRegionPolygon();
		// An odd trailing value is dropped: five tokens give count 2. Leading whitespace gives an
		// empty first token, which parseDouble rejects, and parse's catch handles it.
		String[] lonLat = text.split("\\s+");
		int count = lonLat.length / 2;
		double lat, lon;
		for (int i=0; i < count; i++) {
			// The first value of each pair is passed to addPoint as lat and the second as lon.
			lat = Double.parseDouble(lonLat[i*2]);
			lon = Double.parseDouble(lonLat[i*2+1]);
			polygon.addPoint(lat, lon);
		}
		return polygon;
	}

}
