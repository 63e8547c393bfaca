/*
 * Parcelable event that holds an integer mode and optional filter criteria. The parcel carries the
 * mode first and then the criteria, and the Parcel constructor reads them back in that same order.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.FilterCriteria;

/**
 * Event data for a VOW account action.
 */
public class VowAccountEvent implements Parcelable {
	public static final Parcelable.Creator<VowAccountEvent> CREATOR = new Parcelable.Creator<VowAccountEvent>() {
		@Override
		public VowAccountEvent createFromParcel( Parcel in ) {
			return new VowAccountEvent( in );
		}

		@Override
		public VowAccountEvent[] newArray( int size ) {
			return new VowAccountEvent[ size ];
		}
	};
	
	private int mode;
	private FilterCriteria filterCriteria;
	
	public VowAccountEvent( Parcel in ) {
		mode = in.readInt();
		filterCriteria = in.readParcelable( FilterCriteria.class.getClassLoader() );
	}
	
	public VowAccountEvent( FilterCriteria filterCriteria ) {
		// New events start in mode 1 and store the result of FilterCriteria.copyOf instead of the
		// caller's object; null criteria stay null.
		mode = 1;
		if ( filterCriteria != null ) {
			this.filterCriteria = FilterCriteria.copyOf( filterCriteria );
		}
	}

	public void setMode( int mode ) {
		this.mode = mode;
	}
	
	public int getMode() {
		return mode;
	}
	
	public FilterCriteria getFilterCriteria() {
		return filterCriteria;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		out.writeInt( mode );
		out.writeParcelable( filterCriteria, 0 );		
	}
}
