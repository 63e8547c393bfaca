/*
 * Parcelable event that describes saving a home annotation: its id, an optional label and contact
 * name, and an exception when the save failed. The parcel carries annotationId, label, annotation
 * and error. The Parcel constructor reads them in the same order that writeToParcel writes them,
 * so the two must always change together.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

public class SaveToEvent implements Parcelable {
	public static final Parcelable.Creator<SaveToEvent> CREATOR = new Parcelable.Creator<SaveToEvent>() {
		@Override
		public SaveToEvent createFromParcel( Parcel in ) {
			return new SaveToEvent( in );
		}

		@Override
		public SaveToEvent[] newArray( int size ) {
			return new SaveToEvent[ size ];
		}
	};

	public static enum Type { SaveTaskFinished, SelectCart, SelectContact }
	
	int annotationId;
	String label;
	String contactName;
	
	Exception error;
	HomeAnnotation annotation;
	
	public SaveToEvent( HomeAnnotation annotation, int id ) {
		// Leaves the label and the error null.
		this( annotation, null, id );
	}

	public SaveToEvent( HomeAnnotation annotation, String label, int id ) {
		this.annotation = annotation;
		this.annotationId = id;
		this.label = label;
	}
	
	/**
	 * Records the exception from a failed save together with the annotation it concerned.
	 */
	public SaveToEvent( Exception e, String label, HomeAnnotation annotation, int id ) {
		this.error = e;
		this.label = label;
		this.annotation = annotation;
		this.annotationId = id;
	}

	public SaveToEvent( Parcel in ) {
		annotationId = in.readInt();
		label = in.readString();
		annotation = in.readParcelable( HomeAnnotation.class.getClassLoader() );
		// The error travels by Java serialization, and a null error is read back as null.
		error = (Exception) in.readSerializable();
	}
	
	public void setAnnotationId( int annotationId ) {
		this.annotationId = annotationId;
	}
	
	public int getAnnotationId() {
		return annotationId;
	}
	
	public HomeAnnotation getAnnotation() {
		return annotation;
	}

	public void setLabel( String label ) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setContactName( String contactName ) {
		this.contactName = contactName;
	}

	public String getContactName() {
		return contactName;
	}
	
	public Exception getError() {
		return error;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		// The write order here must match the reads in the Parcel constructor field for field.
		out.writeInt( annotationId );
		out.writeString( label );
		out.writeParcelable( annotation, 0 );
		out.writeSerializable( error );
	}
}
