package com.aldevex.adapters;

import android.content.Context;
import android.view.View;

import com.aldevex.config.AppConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.CountEvent;
import com.aldevex.user.FavoriteEvent;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.MlsSwitcher;

import java.util.List;

public class FavoritesAdapter extends PropertyRecyclerAdapter {

	public FavoritesAdapter(Context context) {
		super(context, false, true);
	}

	@Override
	public void setAnnotations(List<HomeAnnotation> items) {
		// Switch MLS if mraMlsSwitchingEnabled is enabled
		if(AppConfig.getInstance().isFeatureEnabled("mraMlsSwitchingEnabled") && items.size() > 0) {
			// Runs only when the feature flag is on and the list is non-empty. If no listing is
			// from the stored MLS, the MLS with most results is posted in a CountEvent; a result
			// of 0 posts nothing.
			MlsSwitcher mlsSwitcher = MlsSwitcher.getInstance();

			// Current MLS
			int currentMls = mlsSwitcher.loadCurrentMls();

			// Current MLS in results?
			boolean initialMlsFound = false;
			for(HomeAnnotation annotation : items) {
				if(annotation.getMlsId() == currentMls) {
					initialMlsFound = true;
					break;
				}
			}

			// MLS not found?
			if(!initialMlsFound) {
				// Find MLS with most results
				currentMls = mlsSwitcher.findMlsWithMostResults(items);
				if(currentMls != 0) {
					AppEventBus.postEvent(new CountEvent(currentMls));
				}
			}
		}

		// Let base handle the change
		super.setAnnotations(items);
	}

	@Override
	protected void postSelectionEvent(HomeAnnotation home, int position) {
		// Notify click
		AppEventBus.postEvent(new AnnotationEvent(AnnotationEvent.Type.SelectedFavorite, home, position));
	}

	@Override
	public void onFavoriteClick(View buttonView, int position) {
		// Read before the base handler runs, so the row is removed only when the click was an
		// unfavorite.
		boolean currentFavoriteState = favorites.isFavorite(getAnnotation(position).getMls());
		super.onFavoriteClick(buttonView, position);

		if(currentFavoriteState) {
			// Clean listings for unfavorite
			annotations.remove(position);

			// Notify
			notifyItemRemoved(position);
		}
	}

	@Override
	public void onFavoriteChanged(FavoriteEvent event) {
		int position = findPositionByKey(event.getListingKey());
		// findPositionByKey gives -1 when the listing is not in the list.
		if(position > -1) {
			annotations.remove(position);
			notifyItemRemoved(position);
		}
	}

	@Override
	public void onFavoriteError(Exception e, String requestData) {
		// Find position of annotation
		int position = findPositionByKey(requestData);
		// requestData is looked up as a listing key, and only that row is rebound.
		if(position != -1) {
			notifyItemChanged(position);
		}
	}

	/**
	 * Calls the base directly, so the MLS check in setAnnotations is skipped.
	 */
	public void refreshFavorites() {
		// Let base control this one
		super.setAnnotations(super.sourceAnnotations);
	}
}
