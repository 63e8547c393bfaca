/*
 * Holds a polygon as an ordered outer ring of Coordinates plus any number of pocket rings, and
 * tests whether a point lies inside by ray casting. A bounding box widens as each outer point
 * arrives through addPoint or addRegion. The center, span and min/max getters read only that box,
 * so pockets never affect them. isLocationInPolygonList combines the two tests: a point counts
 * when an outer ring contains it and none of that polygon's pockets do. The outer ring and the
 * pockets are written to and rebuilt from an Android Parcel in a fixed order.
 */
package com.aldevex.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CoordinateRegionPolygon extends MarketRegion implements Parcelable, Serializable, Iterable<Coordinate> {
    /**
     * These are starting values: the maximum starts at -181 and the minimum at 181, both outside
     * every valid latitude and longitude, so the first added point replaces all four bounds. An
     * empty polygon therefore reports a latitude span of -362 and a center latitude of 0.
     */
    static final int MAX_COORDINATE = -181;
    static final int MIN_COORDINATE = 181;
    private double mMinLatitude = MIN_COORDINATE;
    private double mMinLongitude = MIN_COORDINATE;
    private double mMaxLatitude = MAX_COORDINATE;
    private double mMaxLongitude = MAX_COORDINATE;

    /**
     * Outer ring; consecutive entries form edges, and the last entry connects back to the first.
     */
    private List<Coordinate> mPoints;
    /**
     * Each inner list is one pocket ring, stored as the caller passed it.
     */
    private List<List<Coordinate>> mPocketPoints;

    public CoordinateRegionPolygon() {
        mPoints = new ArrayList<>();
        mPocketPoints = new ArrayList<>();
    }

    /**
     * regionSize only presizes the outer list; it does not limit how many points may be added.
     */
    public CoordinateRegionPolygon(int regionSize) {
        mPoints = new ArrayList<>(regionSize);
        mPocketPoints = new ArrayList<>();
    }

    public void addPoint(double latitude, double longitude) {
        addPoint(new Coordinate(latitude, longitude));
    }

    public void addPoint(Coordinate location) {
        mPoints.add(location);
        checkMinMaxCoordinate(location);
    }

    /**
     * The new points go after the existing ones in order, and each widens the bounding box just as
     * addPoint does.
     */
    public void addRegion(List<Coordinate> locationList) {
        mPoints.addAll(locationList);

        for (Coordinate location : locationList) {
            checkMinMaxCoordinate(location);
        }
    }

    /**
     * Stores the caller's list itself, so later changes to that list change the pocket; pockets
     * are never added to the bounding box.
     */
    public void addPocket(List<Coordinate> locationList) {
        mPocketPoints.add(locationList);
    }

    public Coordinate getPoint(int i) {
        return mPoints.get(i);
    }

    /**
     * Returns the live list; points added through it skip checkMinMaxCoordinate and leave the
     * bounding box unchanged.
     */
    public List<Coordinate> getPoints() {
        return mPoints;
    }

    public List<Coordinate> getPocketRegion(int i) {
        return mPocketPoints.get(i);
    }

    public boolean hasPocketRegions() {
        return mPocketPoints.size() > 0;
    }

    public List<List<Coordinate>> getAllPocketRegions() {
        return mPocketPoints;
    }

    public int size() {
        return mPoints.size();
    }

    @Override
    public double getCenterLatitude() {
        // Minimum plus half the span; e.g. latitudes 5 and 10 give 5 + 2.5 = 7.5.
        return getMinLatitude() + getLatitudeDelta() / 2;
    }

    @Override
    public double getCenterLongitude() {
        return getMinLongitude() + getLongitudeDelta() / 2;
    }

    @Override
    public double getLatitudeDelta() {
        return getMaxLatitude() - getMinLatitude();
    }

    @Override
    public double getLongitudeDelta() {
        return getMaxLongitude() - getMinLongitude();
    }

    @Override
    public double getMinLatitude() {
        return mMinLatitude;
    }

    @Override
    public double getMinLongitude() {
        return mMinLongitude;
    }

    @Override
    public double getMaxLatitude() {
        return mMaxLatitude;
    }

    @Override
    public double getMaxLongitude() {
        return mMaxLongitude;
    }

    @Override
    public boolean containsPoint(double latitude, double longitude) {
        return containsPoint(mPoints, latitude, longitude);
    }

    // Converts the points to Maps LatLng values
    public List<LatLng> getLatLngList() {
        // Builds a new list on each call.
        List<LatLng> ptList = new ArrayList<LatLng>();
        for (Coordinate pt : this.getPoints()) {
            ptList.add(new LatLng(pt.getLatitude(), pt.getLongitude()));
        }
        return ptList;
    }


    // Ray-casting point-in-polygon test
    protected boolean containsPoint(List<Coordinate> coordinates, double latitude, double longitude) {
        // Copies latitudes into the Y array and longitudes into the X array, then walks each edge
        // from vertex j to vertex i. An empty list skips the loop and returns false.
        int polySides = coordinates.size();
        double polyYCords[] = new double[polySides];
        double polyXCords[] = new double[polySides];
        for (int i = 0; i < polySides; i++) {
            polyYCords[i] = coordinates.get(i).getLatitude();
            polyXCords[i] = coordinates.get(i).getLongitude();
        }
        int i, j = polySides - 1; // assuming first and last entry aren't the same
        boolean oddNodes = false;

        for (i = 0; i < polySides; i++) {
            // An edge counts only if it straddles the point's latitude, with one end strictly
            // below and the other at or above. This half-open rule counts a vertex at exactly that
            // latitude once, and it guarantees the two Y values differ, so the division below
            // never divides by zero.
            if ((polyYCords[i] < latitude && polyYCords[j] >= latitude
                    || polyYCords[j] < latitude && polyYCords[i] >= latitude)) {
                // This is the longitude where the edge crosses the point's latitude, and a
                // crossing west of the point flips the result, so an odd count means inside.
                // Example: a square with corners at latitudes and longitudes 0 and 10, and the
                // point (5, 5). Only the edge at longitude 0 crosses west of the point, giving one
                // flip, so the point is inside.
                if ((polyXCords[i] + (latitude - polyYCords[i]) / (polyYCords[j] - polyYCords[i]) * (polyXCords[j] - polyXCords[i]) < longitude)) {
                    oddNodes = !oddNodes;
                }
            }
            j = i;
        }

        return oddNodes;
    }

    public boolean pocketContainsPoint(double latitude, double longitude) {
        // Checks every pocket even after a match; the result is true if any pocket contains the
        // point.
        boolean pocketContainsPoint = false;
        for (List<Coordinate> pocketRegion : getAllPocketRegions()) {
            if (containsPoint(pocketRegion, latitude, longitude)) {
                pocketContainsPoint = true;
            }
        }
        return pocketContainsPoint;
    }

    /**
     * Each bound updates on its own; e.g. adding (10, 20) then (5, 30) leaves latitudes 5 to 10
     * and longitudes 20 to 30.
     */
    void checkMinMaxCoordinate(Coordinate coordinate) {
        if (coordinate.getLatitude() < mMinLatitude) {
            mMinLatitude = coordinate.getLatitude();
        }
        if (coordinate.getLongitude() < mMinLongitude) {
            mMinLongitude = coordinate.getLongitude();
        }
        if (coordinate.getLatitude() > mMaxLatitude) {
            mMaxLatitude = coordinate.getLatitude();
        }
        if (coordinate.getLongitude() > mMaxLongitude) {
            mMaxLongitude = coordinate.getLongitude();
        }
    }

    // override equals requires hashCode()
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (!(o instanceof CoordinateRegionPolygon)) return false;

        // Compares only the outer rings, in order, through Coordinate.equals; pockets and the
        // bounding box are ignored, which matches hashCode.
        return mPoints.equals(((CoordinateRegionPolygon)o).mPoints);
    }

    @Override
    public int hashCode() {
        return mPoints.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Points: [");
        for (Coordinate coordinate : mPoints) {
            sb.append('(');
            sb.append(coordinate.getLatitude());
            sb.append(',');
            sb.append(coordinate.getLongitude());
            sb.append(')');
            sb.append(' ');
        }
        sb.append(']');
        return sb.toString();
    }

    // Generic implementation of Iterable<Coordinate>
    @Override
    public Iterator<Coordinate> iterator() {
        // Iterates the live outer list, so a removal through the iterator changes the points
        // without shrinking the bounding box.
        return mPoints.iterator();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A count, then latitude/longitude pairs, then a pocket count and each pocket as a count
        // and pairs; createFromParcel reads them in the same order.
        out.writeInt(mPoints.size());
        for (Coordinate coordinate : mPoints) {
            out.writeDouble(coordinate.getLatitude());
            out.writeDouble(coordinate.getLongitude());
        }
        out.writeInt(mPocketPoints.size());
        for (List<Coordinate> pocket : mPocketPoints) {
            out.writeInt(pocket.size());
            for (Coordinate coordinate : pocket) {
                out.writeDouble(coordinate.getLatitude());
                out.writeDouble(coordinate.getLongitude());
            }
        }
    }

    public static final Parcelable.Creator<CoordinateRegionPolygon> CREATOR = new Parcelable.Creator<CoordinateRegionPolygon>() {
        @Override
        public CoordinateRegionPolygon createFromParcel(Parcel in) {
            // Rebuilding through addPoint recomputes the bounding box, which is not written to the
            // parcel; each pocket becomes a new list of new Coordinates.
            CoordinateRegionPolygon polygon = new CoordinateRegionPolygon();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                polygon.addPoint(in.readDouble(), in.readDouble());
            }
            int pocketCount = in.readInt();
            for (int p = 0; p < pocketCount; p++) {
                int pocketSize = in.readInt();
                List<Coordinate> pocket = new ArrayList<>(pocketSize);
                for (int i = 0; i < pocketSize; i++) {
                    pocket.add(new Coordinate(in.readDouble(), in.readDouble()));
                }
                polygon.addPocket(pocket);
            }
            return polygon;
        }

        @Override
        public CoordinateRegionPolygon[] newArray(int size) {
            return new CoordinateRegionPolygon[size];
        }
    };

    /**
     * Stops at the first polygon whose outer ring contains the point. The answer is true unless
     * that polygon has a pocket containing the point; then it is false, and later polygons are not
     * checked. It also returns false for an empty list or when no outer ring contains the point.
     */
    public static boolean isLocationInPolygonList(List<CoordinateRegionPolygon> polygons, double latitude, double longitude) {
        for (CoordinateRegionPolygon polygon : polygons) {
            if (polygon.containsPoint(latitude, longitude)) {
                return !polygon.hasPocketRegions() || !polygon.pocketContainsPoint(latitude, longitude);
            }
        }
        return false;
    }
}
