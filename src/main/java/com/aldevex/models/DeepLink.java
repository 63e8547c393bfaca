/*
 * Turns a link string into a PathType plus a map of query parameters, or builds a listing-detail
 * link from chat property data. The string constructor decodes the input and cuts out the path
 * between "://" and "?". It matches that path against the enum, then splits the query into
 * key/value pairs. In the two non-Parcel constructors the scheme comes from app resources, not
 * from the input. Instances cross component boundaries as Parcelables, whose write and read orders
 * must match.
 */
package com.aldevex.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.chat.models.ChatProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * A deep link parsed into a path type and its query params, in the form:
 * scheme://path?key=value
 * <p/>
 * Examples:
 * myapp://listing/search?user=username
 * myapp://listing/detail?mls_num=1
 */
public class DeepLink implements Parcelable {

    private final String scheme;
    private final PathType pathType;
    private final Map<String, String> params;
    /**
     * Prefix "listing/detail?mls_num=" that callers complete by appending an MLS number.
     */
    public static final String listingDetailPath = PathType.ListingDetail.path + "?mls_num=";

    public DeepLink(Uri data) {
        this(data.toString());
    }

    public DeepLink(String data) {
        // Decodes escapes once up front so the path match and params see plain text.
        data = Uri.decode(data);

        this.scheme = BaseApplication.getAppResources().getString(R.string.deep_link_scheme);

        // Path
        this.pathType = parsePathType(data);

        // Params
        this.params = parseParams(data);
    }

    /**
     * Used by fromChatProperty; starts with an empty, mutable param map that putParam fills.
     */
    private DeepLink(PathType pathType) {
        this.scheme = BaseApplication.getAppResources().getString(R.string.deep_link_scheme);
        this.pathType = pathType;
        this.params = new HashMap<>();
    }

    private PathType parsePathType(String data) {
        int schemeEndIndex = data.indexOf("://");
        // Without "://" the path starts at index 0, so "listing/search?user=x" still resolves to
        // ListingSearch.
        schemeEndIndex = schemeEndIndex == -1 ? 0 : schemeEndIndex + 3;
        int pathEndIndex = data.indexOf("?");
        pathEndIndex = pathEndIndex == -1 ? data.length() : pathEndIndex;
        String path = data.substring(schemeEndIndex, pathEndIndex);
        return PathType.getTypeFromPath(path);
    }

    private Map<String, String> parseParams(String data) {
        Map<String, String> params = new HashMap<>();

        int queryStartIndex = data.indexOf("?") + 1;
        if (queryStartIndex > -1 && queryStartIndex < data.length()) {
            String queryString = data.substring(queryStartIndex);

            // Parse and store query params in a hash map.
            String[] args = queryString.split("&");

            if (args.length > 0) {
                for (String arg : args) {
                    String[] param = arg.split("=");
                    // Keeps only clean key=value pairs. "flag" or "a=b=c" do not split into
                    // exactly two parts and are dropped, and a repeated key keeps its last value.
                    if (param.length == 2) {
                        params.put(param[0], param[1]);
                    }
                }
            }
        }
        return params;
    }

    public PathType getPathType() {
        return this.pathType;
    }

    /**
     * Convenience Methods
     */
    public String getParam(String key) {
        return this.params.get(key);
    }

    public void putParam(String key, String value) {
        this.params.put(key, value);
    }

    public static DeepLink fromChatProperty(ChatProperty property) {
        DeepLink link =  new DeepLink(PathType.ListingDetail);
        link.putParam("mls_num", property.getMls());
        // An MLS id of -1 means none, so the param is omitted.
        if (property.getMlsId() != -1) {
            link.putParam("mls_id", property.getMlsId()+"");
        }
        if (!TextUtils.isEmpty(property.getMlsNumber())) {
            link.putParam("short_code", property.getMlsNumber());
        }
        if (!TextUtils.isEmpty(property.getAgentId())) {
            // Strips the first "a:" from the agent id, so "a:123" becomes "123".
            link.putParam("agent_id", property.getAgentId().replaceFirst("a:", ""));
        }
        return link;
    }

    /**
     * Parcelable methods
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.scheme);
        // A null path type, from an unknown path, is written as a null string and read back as
        // null.
        parcel.writeString(this.pathType == null ? null : this.pathType.name());
        // The count goes first so the reader knows how many key/value string pairs follow.
        parcel.writeInt(this.params.size());
        for (Map.Entry<String, String> entry : this.params.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());
        }
    }

    public static final Creator<DeepLink> CREATOR = new Creator<DeepLink>() {
        public DeepLink createFromParcel(Parcel source) {
            return new DeepLink(source);
        }

        public DeepLink[] newArray(int size) {
            return new DeepLink[size];
        }
    };

    /**
     * Must read fields in exactly the order writeToParcel writes them, or every later value
     * shifts.
     */
    protected DeepLink(Parcel in) {
        this.scheme = in.readString();
        String pathType = in.readString();
        // Restores the enum by constant name, so renaming a constant makes valueOf throw for
        // parcels written under the old name.
        this.pathType = pathType != null ? PathType.valueOf(pathType) : null;
        this.params = new HashMap<>();
        int mapSize = in.readInt();
        for (int i = 0; i < mapSize; i++) {
            this.params.put(in.readString(), in.readString());
        }
    }

    public enum PathType {
        ChatConversation("chat/conversation"),
        ChatMessage("chat/message"),
        Launch("launch"),
        ListingDetail("listing/detail"),
        ListingSearch("listing/search"),
        Map("map"),
        Menu("menu"),
        ShareApp("menu/shareapp"),
        Tutorial("tutorial");

        /**
         * The text between the scheme and the "?" that identifies this link type.
         */
        final String path;

        PathType(String path) {
            this.path = path;
        }

        /**
         * Exact, case-sensitive comparison over all constants; returns null when no path matches.
         */
        static PathType getTypeFromPath(String path) {
            for (PathType type : PathType.values()) {
                if (type.path.equals(path)) {
                    return type;
                }
            }
            return null;
        }
    }
}
