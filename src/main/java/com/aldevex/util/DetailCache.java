package com.aldevex.util;

import android.os.Parcel;

import com.aldevex.search.HomeAnnotation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Listing details (HomeAnnotation) by listing id, kept by the property database and
 * Java-serialized to its detail cache file. HomeAnnotation is Parcelable, not Serializable, so
 * each entry is stored as its id followed by its marshalled Parcel.
 */
public class DetailCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient Map<Integer, HomeAnnotation> entries = new HashMap<Integer, HomeAnnotation>();

    public synchronized HomeAnnotation get(int listingId) {
        return entries.get(listingId);
    }

    public synchronized void put(int listingId, HomeAnnotation annotation) {
        entries.put(listingId, annotation);
    }

    /**
     * Returns the removed entry, or null if there was none.
     */
    public synchronized HomeAnnotation remove(int listingId) {
        return entries.remove(listingId);
    }

    /**
     * Drops every entry.
     */
    public synchronized void removeCache() {
        entries.clear();
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(entries.size());
        for (Map.Entry<Integer, HomeAnnotation> entry : entries.entrySet()) {
            Parcel parcel = Parcel.obtain();
            try {
                entry.getValue().writeToParcel(parcel, 0);
                byte[] bytes = parcel.marshall();
                out.writeInt(entry.getKey());
                out.writeInt(bytes.length);
                out.write(bytes);
            } finally {
                parcel.recycle();
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        entries = new HashMap<Integer, HomeAnnotation>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int listingId = in.readInt();
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                entries.put(listingId, HomeAnnotation.CREATOR.createFromParcel(parcel));
            } finally {
                parcel.recycle();
            }
        }
    }
}
