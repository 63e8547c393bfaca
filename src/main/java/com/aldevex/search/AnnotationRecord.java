/*
 * Captures a snapshot of a HomeAnnotation and renders it as Gson JSON. The MLS value becomes the
 * identifier, the property status the label and the price the count, and the creation time is
 * stored alongside. Records compare and hash by identifier alone, so two snapshots of one listing
 * are equal even when their labels, counts or times differ.
 */
package com.aldevex.search;

import com.google.gson.GsonBuilder;

public class AnnotationRecord {

    private String identifier;
    private String label;
    private int count;
    private long timestamp;

    public AnnotationRecord(HomeAnnotation annotation) {
        this.identifier = annotation.getMls();
        this.label = annotation.getPropertyStatus();
        this.count = annotation.getPrice();
        this.timestamp = System.currentTimeMillis();
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return new GsonBuilder().create().toJson(this);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof AnnotationRecord && this.identifier.equals(((AnnotationRecord) obj).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }
}
