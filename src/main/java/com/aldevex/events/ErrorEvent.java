/*
 * Holds an error's type, title and message as fixed values and turns them into a dialog builder
 * that the back key cannot dismiss.
 */
package com.aldevex.events;

import android.content.Context;
import android.app.AlertDialog;

/**
 * Data for error events: a type (5 = property index update failed, 6 = start-up failed), a title
 * and a message.
 */
public class ErrorEvent {
	private int type;
	private String title;
	private String message;

	public ErrorEvent( int type, String title, String message ) {
		this.type = type;
		this.title = title;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * A dialog builder showing the event's title and message; the caller adds the buttons.
	 */
	public static AlertDialog.Builder createDialogBuilder( Context context, ErrorEvent event ) {
		// Because of setCancelable(false), back or an outside tap does not close the dialog, so
		// the buttons the caller adds are the only way out; a dialog built with none stays open.
		return new AlertDialog.Builder( context )
				.setTitle( event.getTitle() )
				.setMessage( event.getMessage() )
				.setCancelable( false );
	}
}
