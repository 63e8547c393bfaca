/*
 * Carries a login request between screens as a Parcelable. The constructor sets type and status,
 * setAnnotation attaches the listing annotation afterwards, and setStatus lets the same event be
 * posted again after login. writeToParcel writes type, status and then the annotation, and CREATOR
 * rebuilds the event through the Parcel constructor, which reads them back in that order.
 */
package com.aldevex.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.search.HomeAnnotation;

/**
 * Asks for an account (status 0) and, once the user has logged in, is posted again with status 1
 * so the requesting screen can finish what it was doing. The type says what that was: 0 saving
 * the listing on the details screen, 1 saving a listing from a list (the annotation travels as the
 * payload).
 */
public class AccountEvent implements Parcelable {
	public static final Parcelable.Creator<AccountEvent> CREATOR = new Parcelable.Creator<AccountEvent>() {
		@Override
		public AccountEvent createFromParcel( Parcel in ) {
			return new AccountEvent( in );
		}

		@Override
		public AccountEvent[] newArray( int size ) {
			return new AccountEvent[ size ];
		}
	};

	int type;
	int status;
	HomeAnnotation annotation;

	public AccountEvent( int type, int status ) {
		this.type = type;
		this.status = status;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering either side
	 * shifts every value.
	 */
	protected AccountEvent( Parcel in ) {
		type = in.readInt();
		status = in.readInt();
		annotation = in.readParcelable( HomeAnnotation.class.getClassLoader() );
	}

	public int getType() {
		return type;
	}

	/**
	 * The same value as getType.
	 */
	public int getAction() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus( int status ) {
		this.status = status;
	}

	public HomeAnnotation getPayload() {
		return annotation;
	}

	public void setAnnotation( HomeAnnotation annotation ) {
		this.annotation = annotation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		out.writeInt( type );
		out.writeInt( status );
		// The annotation is null when setAnnotation was never called, and writeParcelable records
		// that, so the rebuilt event also has a null payload.
		out.writeParcelable( annotation, flags );
	}
}
