/*
 * Extends MlsInfo with a map position, active and nearby flags, a title, an office and a list of
 * HomeAnnotation items. One of these is either a real MLS entry or a titled section header. The
 * constructors differ in what they copy, and each gives a non-null office and an empty annotation
 * list. Latitude and longitude are kept as integer microdegrees. The Parcel form appends these
 * fields after MlsInfo's own, and the Parcel constructor reads them in the same order.
 */
package com.aldevex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

public class MLS extends MlsInfo implements Parcelable {

    /**
     * Degrees times 1,000,000, truncated by the setters below.
     */
    private int latitude;
    private int longitude;
    private boolean active;
    private boolean nearby;
    private String title;
    private Office office;
    private List<HomeAnnotation> annotations;

    /**
     * Only ID, name and description come from the MlsInfo; position and flags start at zero or
     * false, and the office is a fresh empty one.
     */
    public MLS(MlsInfo mls) {
        super(mls.getMlsId(), mls.getName(), mls.getDescription());
        latitude = 0;
        longitude = 0;
        active = false;
        nearby = false;
        title = null;
        office = new Office();
        annotations = new ArrayList<HomeAnnotation>();
    }

    public MLS(MLS mls) {
        super(mls.getMlsId(), mls.getName(), mls.getDescription());
        latitude = mls.latitude;
        longitude = mls.longitude;
        active = mls.active;
        nearby = mls.nearby;
        title = mls.title;
        // The office is shared by reference, so edits to it show through both copies.
        office = mls.office;
        annotations = new ArrayList<HomeAnnotation>(); // Annotations are not copied
    }

    public MLS(String title) {
        // A header has ID -1 and no name, so getDisplayName falls back to the title; nearby is set
        // when the title is "Nearby", ignoring case.
        super(-1, null, null);
        this.title = title;
        office = new Office();
        nearby = "Nearby".equalsIgnoreCase(title);
        annotations = new ArrayList<HomeAnnotation>();
    }

    public MLS(int mlsId, String name) {
        super(mlsId, name, null);
        // Position and flags stay at 0 and false here, and the title stays null.
        this.name = name;
        office = new Office();
        annotations = new ArrayList<HomeAnnotation>();
    }

    public void addAnnotation(HomeAnnotation annotation) {
        // contains relies on HomeAnnotation's equals to skip duplicates and scans the whole list
        // on each add.
        if (!annotations.contains(annotation)) {
            annotations.add(annotation);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLatitude(double latitude) {
        // The cast truncates toward zero; for example, 12.5 becomes 12500000.
        this.latitude = (int) (latitude * 1E6);
    }

    public void setLongitude(double longitude) {
        this.longitude = (int) (longitude * 1E6);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setNearby(boolean nearby) {
        this.nearby = nearby;
    }

    public void setOffice(Office office) {
        this.office = office;
    }

    public boolean isNearby() {
        return nearby;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The MLS name; a section header (no name) shows its title, such as "Nearby". An MLS from the
     * picker list keeps its section's name as its title.
     */
    public String getDisplayName() {
        return name != null ? name : title;
    }

    public String getOfficeName() {
        // This and the other office getters except getOfficeLogo assume office is non-null, which
        // setOffice(null) or a parcel holding no office would break.
        return office.getName();
    }

    public String getOfficePhone() {
        return office.getPhone();
    }

    public String getOfficeEmail() {
        return office.getEmail();
    }

    public String getOfficeStreet() {
        return office.getStreet();
    }

    public String getOfficeCity() {
        return office.getCity();
    }

    public String getFormattedAddress() {
        // Gives "locality, state postal code", with a comma after the locality and a space before
        // the code.
        return office.getLocality() + ", " + office.getState() + " " + office.getPostalCode();
    }

    public String getOfficeLogo() {
        return office != null ? office.getLogo() : null;
    }

    public HomeAnnotation getFirstAnnotation() {
        // Returns null when the list is empty.
        return annotations.size() > 0 ? annotations.get(0) : null;
    }

    public List<HomeAnnotation> getAnnotations() {
        return annotations;
    }

    public int getAnnotationCount() {
        return annotations.size();
    }

    public void clearAnnotations() {
        annotations.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // MlsInfo's fields go first; the Parcel constructor calls super(in) first to match.
        super.writeToParcel(dest, flags);

        dest.writeInt(latitude);
        dest.writeInt(longitude);
        // Booleans go out as ints; the reader treats only 1 as true.
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(nearby ? 1 : 0);
        dest.writeString(title);
        dest.writeParcelable(office, 0);
        // writeList stores each annotation as a generic Parcel value, so readArrayList needs
        // HomeAnnotation's class loader to rebuild them.
        dest.writeList(annotations);
    }

    public static final Parcelable.Creator<MLS> CREATOR = new Parcelable.Creator<MLS>() {
        public MLS readMls(Parcel parcel) {
            return new MLS(parcel);
        }

        public MLS[] newMlsArray(int size) {
            return new MLS[size];
        }

        @Override
        public MLS createFromParcel(Parcel in) {
            return readMls(in);
        }

        @Override
        public MLS[] newArray(int size) {
            return newMlsArray(size);
        }
    };

    public MLS(Parcel in) {
        super(in);

        latitude = in.readInt();
        longitude = in.readInt();
        active = in.readInt() == 1;
        nearby = in.readInt() == 1;
        title = in.readString();
        office = in.readParcelable(Office.class.getClassLoader());
        annotations = in.readArrayList(HomeAnnotation.class.getClassLoader());
    }
}
