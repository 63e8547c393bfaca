/*
 * Holds one listing's price, address, room counts, photo URLs and chat metadata so it can pass
 * between Android components. Instances come from a search HomeAnnotation, which fills every field
 * except photoIndex and draft. They can also be rebuilt from a Parcel, where CREATOR uses the
 * no-argument constructor and then the setters. The Parcel carries no field names, so
 * writeToParcel and CREATOR.readFromParcel must keep the same field order. The display helpers
 * getFullAddress, getSummary and getFormattedPrice build their text from the stored fields each
 * time they are called.
 */
package com.aldevex.chat.models;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.ValueConverter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Chat-side copy of a listing, built from a HomeAnnotation or restored from a Parcel.
 */
public class ChatProperty
    implements Parcelable {

    /**
     * The constructor strips this prefix from the annotation's property URL to reach the listing
     * number. It is computed once, when the class loads, from whatever base URL BaseApplication
     * returns at that moment.
     */
    private static final String listingUrlPrefix = BaseApplication.getBaseMraUrl() + "/listing/view/";
    private int mlsId;
    private String mls;
    private int price;
    private String address;
    private String city;
    private String state;
    private int bedrooms;
    private double bathrooms;
    private int squareFeet;
    private List<String> photoUrls;
    /**
     * The HomeAnnotation constructor leaves this and draft at 0 and false, so only the setters or
     * a Parcel change them.
     */
    private int photoIndex;
    private boolean draft;
    private String mlsNumber;
    private String agentId;

    /**
     * Every instance shares this formatter. It prints 0 to 2 fraction digits, so 2.0 becomes "2",
     * 2.5 stays "2.5" and 2.333 becomes "2.33".
     */
    private static final DecimalFormat bathroomsFormat = new DecimalFormat();
    static {
        bathroomsFormat.setMinimumFractionDigits(0);
        bathroomsFormat.setMaximumFractionDigits(2);
    }

    /**
     * The photo list is created here so addPhotoUrl can append without a null check. Every other
     * field keeps its Java default until a setter runs.
     */
    public ChatProperty() {
        photoUrls = new ArrayList<String>();
    }

    public ChatProperty(HomeAnnotation homeAnnotation) {
        mlsId = homeAnnotation.getMlsId();
        mls = homeAnnotation.getMls();
        price = homeAnnotation.getPrice();
        address = homeAnnotation.getAddress();
        city = homeAnnotation.getCity();
        state = homeAnnotation.getState();
        bedrooms = homeAnnotation.getBedrooms();
        bathrooms = homeAnnotation.getBathrooms();
        squareFeet = homeAnnotation.getSqrFootage();
        photoUrls = buildPhotoUrls(homeAnnotation);
        // A non-empty custom field is used as the agent ID exactly as given, without the "a:"
        // prefix that the preference branch adds.
        if (!TextUtils.isEmpty(homeAnnotation.getCustomField())) {
            agentId = homeAnnotation.getCustomField();
        }
        else {
            agentId = BaseApplication.getAppPreferences().getString("agentId", null);
            // The stored preference is kept only when it is present, non-empty and not "0", and is
            // then prefixed. So "42" becomes "a:42", while "0" becomes null.
            agentId = ((agentId == null || TextUtils.isEmpty(agentId) || agentId.equals("0")) ? null : String.format("a:%s", agentId));
        }
        // Keeps the text between the listing prefix and the next '/', so prefix + "12345/main-st"
        // gives "12345". The remainder must contain a '/': otherwise indexOf returns -1 and
        // substring(0, -1) throws.
        mlsNumber = homeAnnotation.getPropertyUrl().replace(listingUrlPrefix, "");
        mlsNumber = mlsNumber.substring(0, mlsNumber.indexOf('/'));
    }

    /**
     * Asks the annotation for one "m2x" URL per image index, from 0 to getImageCount() - 1.
     * Because of the placeholder fallback, the returned list always has at least one entry.
     */
    private List<String> buildPhotoUrls(HomeAnnotation ha) {
        String photoSize = "m2x";
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < ha.getImageCount(); ++i) {
            urls.add(ha.buildImageUrl(photoSize, i));
        }

        // If there are no photos, list with the placeholder image
        if (urls.size() == 0) {
            urls.add("http://images.example/no_photo_listview.png");
        }

        return urls;
    }

    public int getMlsId() {
        return mlsId;
    }

    public void setMlsId(int mlsId) {
        this.mlsId = mlsId;
    }

    public String getMls() {
        return mls;
    }

    public void setMls(String mls) {
        this.mls = mls;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Joins address, city and state only when both city and state are set, and otherwise returns
     * the address field alone. A parceled instance never has them null, because writeToParcel goes
     * through getCity and getState, which turn null into "".
     */
    public String getFullAddress() {
        return (city != null && state != null) ?
            String.format("%s, %s, %s", address, city, state) :
            address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return (city != null) ? city : "";
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return (state != null) ? state : "";
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getBedrooms() {
        return bedrooms;
    }

    public void setBedrooms(int bedrooms) {
        this.bedrooms = bedrooms;
    }

    public double getBathrooms() {
        return bathrooms;
    }

    public void setBathrooms(double bathrooms) {
        this.bathrooms = bathrooms;
    }

    public int getSquareFeet() {
        return squareFeet;
    }

    public void setSquareFeet(int squareFeet) {
        this.squareFeet = squareFeet;
    }

    public List<String> getPhotoUrls() {
        return photoUrls;
    }

    public void setPhotoUrls(List<String> photoUrls) {
        this.photoUrls = photoUrls;
    }

    /**
     * Appends to the current list, which is the list passed to setPhotoUrls if that setter was
     * called.
     */
    public void addPhotoUrl(String photoUrl) {
        photoUrls.add(photoUrl);
    }

    public int getPhotoIndex() {
        return photoIndex;
    }

    public void setPhotoIndex(int photoIndex) {
        this.photoIndex = photoIndex;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public String getMlsNumber() {
        return mlsNumber;
    }

    public void setMlsNumber(String mlsNumber) {
        this.mlsNumber = mlsNumber;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    /**
     * Formats with the shared bathroomsFormat, so 1.75 gives "1.75" and 3.0 gives "3". getSummary
     * uses this for its middle value.
     */
    public synchronized String formatBathrooms() {
        return bathroomsFormat.format(bathrooms);
    }

    /**
     * Gives three value/label pairs split by " | ", with the middle value from formatBathrooms, e.g.
     * "3 <bedrooms_abbr> | 2.5 <bathrooms_abbr> | 1800 <square_footage_abbr>".
     */
    public String getSummary() {
        Resources resources = BaseApplication.getAppResources();
        return String.format("%s %s | %s %s | %s %s",
            bedrooms,
            resources.getString(R.string.bedrooms_abbr),
            formatBathrooms(),
            resources.getString(R.string.bathrooms_abbr),
            squareFeet,
            resources.getString(R.string.square_footage_abbr));
    }

    public String getFormattedPrice() {
        return ValueConverter.formatCurrency(price);
    }

    // Parcelable implementation

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getMlsId());
        dest.writeString(getMls());
        dest.writeInt(getPrice());
        dest.writeString(getAddress());
        dest.writeString(getCity());
        dest.writeString(getState());
        dest.writeString(getMlsNumber());
        dest.writeInt(getBedrooms());
        dest.writeDouble(getBathrooms());
        dest.writeInt(getSquareFeet());
        dest.writeString(getAgentId());
        // The boolean is sent as 1 or 0, and readFromParcel treats only 1 as true.
        dest.writeInt(isDraft() ? 1 : 0);
        dest.writeInt(getPhotoIndex());
        // The list is written as a count followed by that many strings, so the reader knows how
        // many to read. photoUrls must not be null at this point.
        dest.writeInt(photoUrls.size());
        for(String photoUrl : photoUrls) {
            dest.writeString(photoUrl);
        }
    }

    /**
     * Android uses this static field to rebuild single instances and arrays from a Parcel. Both
     * interface methods hand off to the public helpers below.
     */
    public static final Parcelable.Creator<ChatProperty> CREATOR = new Parcelable.Creator<ChatProperty>() {
        @Override
        public ChatProperty createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public ChatProperty[] newArray(int size) {
            return newArrayOf(size);
        }

        public ChatProperty readFromParcel(Parcel in) {
            // Reads the values in exactly the order writeToParcel wrote them, including mlsNumber
            // between state and bedrooms.
            int mlsId = in.readInt();
            String mls = in.readString();
            int price = in.readInt();
            String address = in.readString();
            String city = in.readString();
            String state = in.readString();
            String mlsNumber = in.readString();
            int bedrooms = in.readInt();
            double bathrooms = in.readDouble();
            int squareFeet = in.readInt();
            String agentId = in.readString();
            boolean draft = (in.readInt() == 1);
            int photoIndex = in.readInt();
            int photoCount = in.readInt();
            List<String> photoUrls = new ArrayList<String>();
            for(int i = 0; i < photoCount; i++) {
                photoUrls.add(in.readString());
            }

            // Each setter writes one independent field, so their order does not matter.
            // setPhotoUrls replaces the empty list the constructor created.
            ChatProperty property = new ChatProperty();
            property.setMls(mls);
            property.setPrice(price);
            property.setAddress(address);
            property.setCity(city);
            property.setState(state);
            property.setMlsNumber(mlsNumber);
            property.setBedrooms(bedrooms);
            property.setBathrooms(bathrooms);
            property.setSquareFeet(squareFeet);
            property.setAgentId(agentId);
            property.setDraft(draft);
            property.setMlsId(mlsId);
            property.setPhotoIndex(photoIndex);
            property.setPhotoUrls(photoUrls);

            return property;
        }

        public ChatProperty[] newArrayOf(int size) {
            return new ChatProperty[size];
        }
    };
}
