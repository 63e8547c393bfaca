/*
 * Shows a popup offering to save a listing annotation to contacts or carts, turns the choice into
 * a SaveToEvent on the app event bus, and later handles those events. showSaveToMenu posts through
 * postSaveToEvent. handleSaveToEvent, called by whatever receives the event, branches on the
 * event's annotation id: 2 and 3 open a picker fragment, 4 starts a SaveToCartTask directly, and 1
 * reports the outcome of a finished save.
 */
package com.aldevex.apis.helpers;

import android.app.FragmentManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.SaveToEvent;
import com.aldevex.fragments.ContactsFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.MlsCartsFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.SaveToCartTask;

public class SaveToHelper 
{
	public static void showSaveToMenu(Context ctx, View anchor, final HomeAnnotation annotation)
	{
		PopupMenu popup = new PopupMenu(ctx, anchor);
		Menu menu = popup.getMenu();
		menu.clear();

		// The contacts item (id 0) is added only when isMatrixEnabled is true; the carts item (id
		// 1) is always added.
		if(MraApiGateway.getInstance().isMatrixEnabled())
			menu.add(Menu.FIRST, 0, 0, R.string.my_contacts);

		menu.add(Menu.FIRST, 1, 0, ctx.getResources().getString(R.string.save_to_my_carts));

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				// 0 = my contacts, 1 = my carts
				SaveToHelper.postSaveToEvent(annotation, (item.getItemId() == 0));
				// Returning false reports the click as not consumed; the event has already been
				// posted by then.
				return false;
			}
		});
		popup.show();
	} 
	
	protected static void postSaveToEvent(final HomeAnnotation annotation, boolean saveToContacts)
	{
		// When isMraEnabled is true, a carts choice skips the cart picker and posts code 4 to save
		// directly; otherwise contacts post 3 and carts post 2.
		if (MraApiGateway.getInstance().isMraEnabled() && saveToContacts == false)
			AppEventBus.postEvent(new SaveToEvent(annotation, 4));
		else
			AppEventBus.postEvent(new SaveToEvent(annotation, saveToContacts ? 3 : 2));
	}

	public static void handleSaveToEvent(Context ctx, FragmentManager fragmentManager, SaveToEvent event)
	{
		switch (event.getAnnotationId())
		{
		case 1: // saved
			// On a cross-cart error both picker fragments stay open while the mismatch dialog
			// shows; in every other outcome, success included, both are closed.
			boolean isCCE = SaveToCartTask.isCrossCartException(event.getError());
			if (isCCE == false)
			{
				// close both cart and contact fragments
				FragmentUtil.removeFragmentByTag(fragmentManager, MlsCartsFragment.TAG);
				FragmentUtil.removeFragmentByTag(fragmentManager, ContactsFragment.TAG);
			}

			if (event.getError() == null)
			{
				// A non-null label is read as a contact save, so a success with a label toasts
				// "Saved to contact." and one without toasts "Saved to cart."
				String label = event.getLabel() != null ? "contact" : "cart";
				Toast.makeText(ctx, "Saved to " + label + ".", Toast.LENGTH_LONG).show();
			}
			else if (isCCE)
			{
				SaveToCartTask.showTypeMismatchDialog(ctx, event.getLabel(), event.getAnnotation());
			}
			else
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
				alertDialog.setTitle(R.string.error);
				alertDialog.setMessage("There was a problem saving the listing to the cart. Please try again later.");
				alertDialog.setNeutralButton("Okay", null);
				alertDialog.create().show();
			}
			break;
		case 2: // pick one of the MLS carts
			MlsCartsFragment cartsFragment = MlsCartsFragment.newSaveToInstance(event);
			FragmentUtil.showFragment(fragmentManager, cartsFragment);
			// The title is set on the new fragment after it has been handed to showFragment.
			cartsFragment.setTitle2("Select a Cart...");
			break;
		case 3: // pick a contact
			ContactsFragment contactsFragment = ContactsFragment.newInstanceForSaveTo(event);
			FragmentUtil.showFragment(fragmentManager, contactsFragment);
			contactsFragment.setTitle2("Select a Contact...");
			break;
		case 4: // save directly to my carts
			HomeAnnotation annotation = event.getAnnotation();
			if (annotation != null)
			{
				// A listing with neither an alternate uid nor a property uid is rejected with an
				// error dialog before any task starts; a null annotation falls through and does
				// nothing.
				if (TextUtils.isEmpty(annotation.getAlternateUid()) && TextUtils.isEmpty(annotation.getPropertyUid()))
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
					alertDialog.setTitle(R.string.error);
					alertDialog.setMessage("Unable to process listing data. Please try again.");
					alertDialog.setNeutralButton("Okay", null);
					alertDialog.create().show();
					return;
				}

				Toast.makeText(ctx, "Saving listing...", Toast.LENGTH_SHORT).show();
				SaveToCartTask task = new SaveToCartTask(event.getLabel(), annotation);
				// The contact name is the task's only execute argument, and the label and
				// annotation go to its constructor.
				task.execute( new String[] { event.getContactName() });
			}
			break;
		default:
			break;
		}
	}
}
