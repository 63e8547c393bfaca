/*
 * Backs a RecyclerView list of HomeAnnotation rows. An optional sort header at position 0 shifts
 * every row's adapter position by headerCount. setAnnotations keeps the caller's list as
 * sourceAnnotations and may merge it through MlsSwitcher into the displayed list. It also resets
 * imageIndices, which records each bound position's image-pager page across view recycling.
 * getItemViewType chooses among the header, a "tap to see" row for annotations outside the current
 * MLS, and normal or small rows; createHolder and bindHolder inflate and fill these, using
 * AnnotationOverlay for the listing fields. Taps become AnnotationEvent, AccountEvent or
 * CountEvent posts on AppEventBus, and favourite errors from FavoritesManager redraw the affected
 * row.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.CountEvent;
import com.aldevex.models.MLS;
import com.aldevex.overlay.AnnotationOverlay;
import com.aldevex.overlay.OverlayFactory;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.user.FavoriteEvent;
import com.aldevex.user.FavoritesListener;
import com.aldevex.user.FavoritesManager;
import com.aldevex.user.SessionManager;
import com.aldevex.util.ButtonUtil;
import com.aldevex.util.MlsSwitcher;
import com.aldevex.util.SortUtil;
import com.aldevex.widgets.PropertyListSortView;
import com.aldevex.widgets.WebImagePager;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PropertyRecyclerAdapter extends RecyclerView.Adapter<PropertyViewHolder>
		implements PropertyViewHolder.Listener, FavoritesListener {
	
    public enum PropertyRowSize {
    	NORMAL, // large image
    	SMALL
    }


	/**
	 * Holds the list exactly as last passed to setAnnotations. addItem and removeAnnotation mirror
	 * their edits into it only when it is a different object from annotations, as happens after a
	 * merge.
	 */
	protected List<HomeAnnotation> 	sourceAnnotations;
	/**
	 * The rows on screen, excluding the header. It is never null here, because setAnnotations only
	 * ever assigns a non-null list to it.
	 */
	protected List<HomeAnnotation> 	annotations;
	/**
	 * Maps a bound adapter position to the pager page last shown there. It is null until
	 * setAnnotations receives a non-null list, and again after clearAnnotations.
	 */
	protected int[] 				imageIndices;
	protected AppConfig 			settings;
	/**
	 * True only when the three-argument constructor asked for grouping and MLS switching is
	 * enabled. Only then does mlsById exist.
	 */
	protected boolean				mlsGrouping;
	protected SparseArray<MLS> 		mlsById;
    protected FavoritesManager 		favorites;
    protected boolean mlsSwitching;

    // UI
    protected LayoutInflater		inflater;
    protected	int 				headerCount = 0;
    /**
     * An adapter position that includes the header offset; NO_POSITION means nothing is selected.
     */
    protected	int					selectedPosition = RecyclerView.NO_POSITION;
    protected	AnnotationOverlay 	fieldOverlay;
	/**
	 * Size tokens passed to buildImageUrl. Small rows use imageSizeKey and normal rows use
	 * largeImageSizeKey.
	 */
	protected 	String 				imageSizeKey = "s";
	protected 	String 				largeImageSizeKey = "m";
	protected 	PropertyRowSize 	rowSize = PropertyRowSize.NORMAL;



    public PropertyRecyclerAdapter(Context context) {
		// Phones get the sort header and tablets do not.
		this(context, !BaseApplication.isTablet());
    }

	public PropertyRecyclerAdapter(Context context, boolean addHeader) {
		initialize(context, addHeader);
	}
		
	public PropertyRecyclerAdapter(Context context, boolean addHeader, boolean allowMlsGrouping) {
    	initialize(context, addHeader);
    	// This must follow initialize, because mlsSwitching is only read there. Each mlsById entry
    	// is a new MLS built from the switcher's MLS, and setAnnotations fills these entries.
    	mlsGrouping = allowMlsGrouping && mlsSwitching;
    	if(mlsGrouping) {
	    	mlsById = new SparseArray<MLS>();
	    	List<MLS> mlsList = MlsSwitcher.getInstance().getAllMls();
	    	for(MLS mls : mlsList) {
	    		mlsById.put(mls.getMlsId(), new MLS(mls));
	    	}
		}
    }


    private void initialize(Context context, boolean addHeader) {
		annotations = new LinkedList<HomeAnnotation>();
        settings = AppConfig.getInstance();
		favorites = FavoritesManager.getInstance();
		favorites.addListener(this);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fieldOverlay = OverlayFactory.createOverlay(context, settings, "mraListViewFieldList");
		mlsSwitching = settings.getBoolean("mraMlsSwitchingEnabled");
		headerCount = addHeader ? 1 : 0;

		// For example, config "m" gives small "m" and large "l", which become "m2x" and "l2x" on
		// xxhdpi screens. Any other config value leaves large at "m". A value already ending in
		// "2x" matches neither case and gets no further suffix.
		String imageSize = settings.getString("mraPropertyListImageSize");
		if(imageSize != null) {
			imageSizeKey = imageSize;
		}
		switch(imageSizeKey) {
			case "m":
				largeImageSizeKey = "l";
				break;
			case "s":
				largeImageSizeKey = "m";
				break;
		}
		if(context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XXHIGH && ! imageSizeKey.endsWith("2x")) {
			imageSizeKey += "2x";
			largeImageSizeKey += "2x";
		}
    }

	private int getHeaderCount() {
		return headerCount;
	}

	private boolean isHeaderPosition(int position) {
		// A header can only sit at position 0.
		return position == 0 && getHeaderCount() > 0;
	}
	
	/* ----------------------- EXTERNAL API METHODS ----------------------- */


	public void refreshHeader() {
		notifyItemChanged(0);
	}

	@Override
	public void onBindViewHolder(PropertyViewHolder holder, int position) {
		bindHolder(holder, position);
	}
	
	@Override
	public PropertyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}		
	
	
	public void setAnnotations(List<HomeAnnotation> annotations) {
		sourceAnnotations = annotations;
		
		// Each MLS group is emptied and then refilled from the incoming list. Annotations whose
		// MLS id has no entry are not counted.
		if(mlsGrouping && annotations != null) {
			for(int i=0; i<mlsById.size(); i++) {
				int key = mlsById.keyAt(i);
				MLS mls = mlsById.get(key);
				mls.clearAnnotations();
			}
			for(HomeAnnotation annotation:annotations) {
				int mlsId = annotation.getMlsId();
				if(mlsById.get(mlsId) != null) {
					mlsById.get(mlsId).addAnnotation(annotation);
				}
			}
		}

		boolean mlsSwitchingEnabled = settings.getBoolean("mraMlsSwitchingEnabled");
		if(mlsSwitchingEnabled) {
			annotations = MlsSwitcher.getInstance().mergeAnnotations(annotations);
		}

		// A null list leaves the displayed rows as they were but drops the saved image pages and
		// sets sourceAnnotations to null.
		if(annotations != null) {
			imageIndices = new int[annotations.size()];
			this.annotations = annotations;
		} else {
			imageIndices = null;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Appends one annotation as the last row.
	 */
	public void addItem(HomeAnnotation annotation) {
		annotations.add(annotation);
		if (sourceAnnotations != null && sourceAnnotations != annotations) {
			sourceAnnotations.add(annotation);
		}
		// The new row's adapter position: with a header and three rows after the add, this is 1 +
		// 3 - 1 = 3.
		notifyItemInserted(getHeaderCount() + annotations.size() - 1);
	}
	
	/**
	 * Removes the annotation's row, if it has one.
	 */
	public void removeAnnotation(HomeAnnotation annotation) {
		// indexOf uses equals, so only the first matching row is removed.
		int index = annotations.indexOf(annotation);
		if (index >= 0) {
			annotations.remove(index);
			if (sourceAnnotations != null && sourceAnnotations != annotations) {
				sourceAnnotations.remove(annotation);
			}
			notifyItemRemoved(getHeaderCount() + index);
		}
	}
	
	public void clearAnnotations() {		
		if (annotations != null) {
			annotations.clear();
		}
		if (sourceAnnotations != null) {
			// This clears the caller's own list as passed to setAnnotations.
			sourceAnnotations.clear();
		}
		selectedPosition = RecyclerView.NO_POSITION;
		imageIndices = null;
		notifyDataSetChanged();
	}

	public void updateRowSize(int newColumnsPerRow, int oldColumnsPerRow) {
		// Normal rows are used only when going from 2 columns to 1 or from more than 2 down to 2;
		// for example, 3 to 2 gives normal. Every other change, including 1 to 2 or no change,
		// gives small rows. Nothing here notifies the view.
		if((newColumnsPerRow == 1 && oldColumnsPerRow == 2) || (newColumnsPerRow == 2 && oldColumnsPerRow > 2)) {
			setSmallRows(false);
		} else {
			setSmallRows(true);
		}
	}

	public void setSmallRows(boolean useSmallRows) {
		rowSize = useSmallRows ? PropertyRowSize.SMALL : PropertyRowSize.NORMAL;
	}
	
	public List<HomeAnnotation> getAnnotations() {
		return annotations;
	}

	public List<HomeAnnotation> getSourceAnnotations() {
		return sourceAnnotations;
	}

	public HomeAnnotation getAnnotation(int position) {
		// Converts an adapter position to a list index. With a header, position 0 becomes -1 and
		// returns null.
		position -= getHeaderCount();
		if(annotations.size() > position && position >= 0){
			return annotations.get(position);
		} else {
			return null;
		}
	}
	
	
	public int getPositionOf(HomeAnnotation annotation){
		int position = RecyclerView.NO_POSITION;
		
		if(annotation != null){
			String mlsNumber = annotation.getMls();
			
			// handle case where MLS of annotation doesn't match current MLS
			if(mlsSwitching){
				int currentMls = MlsSwitcher.getInstance().loadCurrentMls();
				int annotationMlsId = annotation.getMlsId();
				
				// For an annotation from another MLS, the first cluster member in the current MLS
				// supplies the number to search for. If there is no such member, the original
				// number is kept.
				if(annotationMlsId != currentMls){
					
					// this is a clustered annotation, get first annotation that matches current MLS switcher
					for(HomeAnnotation member : annotation.getClusterMembers()){
						if(member.getMlsId() == currentMls){
							
							mlsNumber = member.getMls();
							break;
						}
					}
				}
			}				
			
			
			position = findPositionByKey(mlsNumber);
		}
		
		return position;
	}
	
	protected int findPositionByKey(String mlsNumber) {
		if(annotations != null) {
			for(HomeAnnotation annotation:annotations) {
				if(annotation.getMls().equals(mlsNumber)) {
					// Returns an adapter position that includes the header. indexOf rescans the
					// list, so with duplicate numbers the first one wins.
					return annotations.indexOf(annotation) + getHeaderCount();
				}
			}
		}
		return RecyclerView.NO_POSITION;
	}
	
	public boolean isSelected(int position) {
		return selectedPosition == position;
	}

	public HomeAnnotation getSelectedAnnotation() {
		if(selectedPosition >= 0 && selectedPosition < annotations.size() + getHeaderCount()) {
			return getAnnotation(selectedPosition);
		}
		return null;
	}
	
	public void setSelectedPosition(int position) {
		// Both the old and the new position are refreshed so the old row redraws as unselected.
		int oldPosition = selectedPosition;
		selectedPosition = position;
		notifyItemChanged(oldPosition);
		notifyItemChanged(position);
	}
		
	
	@Override
	public void onItemClick(View view, int position) {
		HomeAnnotation annotation = getAnnotation(position);
		boolean selectable = true;
		if(mlsSwitching) {
            selectable = (MlsSwitcher.getInstance().loadCurrentMls() == annotation.getMlsId());
			// A row from another MLS clears the selection without a redraw, but the selection
			// event is still posted.
			if(!selectable) {
				selectedPosition = RecyclerView.NO_POSITION;
			}
		}
		postSelectionEvent(annotation, position);
		if(selectable) {
			setSelectedPosition(position);
		}
	}

	protected void postSelectionEvent(HomeAnnotation annotation, int position) {
		AppEventBus.postEvent(new AnnotationEvent(AnnotationEvent.Type.Selected, annotation, position));
	}

	@Override
	public void onFavoriteClick(View view, int position) {
		HomeAnnotation annotation = getAnnotation(position);
		if(annotation != null) {
			if(SessionManager.isLoggedIn()) {
				String action;
				String label = null;
				// Toggles the favourite for this MLS number. The "FavoritedListing" label is sent
				// only when saving. When logged out, an AccountEvent carrying the annotation is
				// posted instead.
				if (favorites.isFavorite(annotation.getMls())) {
					favorites.removeFavorite(annotation.getMlsId(), annotation.getMls());
					action = "unsave property";
				} else {
					favorites.addFavorite(annotation.getMlsId(), annotation.getMls());
					action = "save property";
					label = "FavoritedListing";
				}
				notifyItemChanged(position);
				AppEventBus.postEvent(new AnnotationEvent(AnnotationEvent.Type.UpdateMarker, annotation));

				String source = BaseApplication.isTablet() ? "from gallery" : "from list";
				HsAnalytics.logEvent("account", action, source, label, null, annotation);
			} else {
				AccountEvent accountEvent = new AccountEvent(1, 0);
				accountEvent.setAnnotation(annotation);
				AppEventBus.postEvent(accountEvent);
			}
		}
	}

	public void saveFavorite(HomeAnnotation annotation) {
		favorites.addFavorite(annotation.getMlsId(), annotation.getMls());

		int position = getPositionOf(annotation);
		notifyItemChanged(position);
	}
	
	@Override
	public void onSortClick(View view, int position) {
		AppEventBus.postEvent(new CountEvent(true));
	}

    @Override
    public long getItemId(int position) {
		if(isHeaderPosition(position)) {
			return RecyclerView.NO_ID;
		}
        HomeAnnotation annotation = getAnnotation(position);
        if (annotation != null) {
            // The id comes from the annotation's hashCode, widened to long.
            return annotation.hashCode();
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public int getItemCount() {
		return annotations != null ? annotations.size() + getHeaderCount() : getHeaderCount();
    }

    @Override
    public int getItemViewType(int position) {
    	
    	// View type 3 is the header, 0 is a row from another MLS, 2 is a small row and 1 is a
    	// normal row. createHolder maps each type to its view.
    	if(isHeaderPosition(position)){
    		return 3;
    	}
    	
        if (mlsSwitching) {
            HomeAnnotation annotation = getAnnotation(position);
            boolean selectable = (MlsSwitcher.getInstance().loadCurrentMls() == annotation.getMlsId());
            if (!selectable) {
                return 0;
            }
        }

        return rowSize == PropertyRowSize.SMALL ? 2 : 1;
    }
    
    
    /* ---------------------------- CUSTOM API METHODS ---------------------------- */
		
	
	public PropertyViewHolder createHolder(ViewGroup parent, int viewType) {
		View rowView = null;
		switch (viewType) {
			case 0:
				rowView = inflater.inflate(R.layout.list_property_hidden_item, parent, false);
				break;
			case 1:
				rowView = inflater.inflate(R.layout.list_property_normal_item, parent, false);
				break;
			case 2:
				rowView = inflater.inflate(R.layout.list_property_small_item, parent, false);
				break;
			case 3:
				// The header is built in code, with the current sort field already checked.
				rowView = new PropertyListSortView(parent.getContext(), SortUtil.getSortField());
				break;
		}
		return new PropertyViewHolder(rowView, this);
	}
	
	public void bindHolder(PropertyViewHolder holder, int position) {

		View rowView = holder.rowView;

		if(isHeaderPosition(position)){
			// Set the selected checkbox
			if(rowView instanceof PropertyListSortView){
				((PropertyListSortView) rowView).updateChecked(SortUtil.getSortField());
			}
			return;
		}
		
		HomeAnnotation annotation = getAnnotation(position);
		
		WebImagePager imageView = holder.imagePager;
		if (imageView != null) {
			bindImages(imageView, annotation, position);
		}
		
		if (rowView != null) {
			rowView.setSelected(selectedPosition == position);
		}
		
		switch (getItemViewType(position)) {
			case 0: {
				bindTapCount(holder, annotation);
				break;
			}

			case 2:
			// Small and normal rows share binding; true is passed to the overlay only for small
			// rows.
			case 1: {
				bindFavoriteBadge(holder, annotation);
				fieldOverlay.bindAnnotation(holder.rowView, annotation, rowSize == PropertyRowSize.SMALL ? true : false);
				fieldOverlay.bindIcons(holder.rowView, annotation);
			}
		}
	}
	

	protected void bindImages(View imageView, HomeAnnotation annotation, int position){
		if (imageView instanceof WebImagePager) {
			WebImagePager imagePager = (WebImagePager) imageView;
			// Before changing the position, we have to save the current view position when the view is recycled
			// in case we scrolled the image before scrolling the grid.
			Integer oldPosition = (Integer) imagePager.getTag();
			// this is a hack which ensures that the imageView is not a bogus value 
			// when data is first loading into the view.
			if (null != oldPosition && null != imageIndices && oldPosition < imageIndices.length) {
				imageIndices[oldPosition] = imagePager.getCurrentImage();
			}
			imagePager.setTag(position);

			imagePager.clearImages();
			if (annotation.getImageCount() > 0) {
				for (int i = 0 ; i < annotation.getImageCount(); i++){
					imagePager.addImage(annotation.buildImageUrl(rowSize == PropertyRowSize.SMALL ? imageSizeKey : largeImageSizeKey, i));
				}
				// A position with no slot in imageIndices skips restoring the page.
				try {
					if (imageIndices != null) {
						imagePager.setCurrentImage(imageIndices[position], false);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					// no saved image index for this position
				}
			} else {
				imagePager.setImageResource(R.drawable.no_photo_listview);
			}
		}
		
	}
		
	protected void bindFavoriteBadge(PropertyViewHolder holder, HomeAnnotation annotation) {
		View favoriteView = holder.favoriteView;
		if (favoriteView != null) {
			// The badge is shown only when the config setting and the Favorite entitlement both
			// allow it. Otherwise it is GONE, so it takes no space.
			boolean showFavorites = settings.getBoolean("mraShowFavoritesInList") && isFavoriteEnabled(annotation);
			if (showFavorites) {
				boolean isFavorite = favorites.isFavorite(annotation.getMls());
				favoriteView.setSelected(isFavorite);
			}
			favoriteView.setVisibility(showFavorites ? View.VISIBLE : View.GONE);			
		}
	}

	protected void bindTapCount(PropertyViewHolder holder, HomeAnnotation annotation) {

		MlsSwitcher mlsSwitcher = MlsSwitcher.getInstance();
		int mlsId = annotation.getMlsId();
		int count;
		// With grouping, the count is how many annotations of the current result set belong to
		// this MLS. Otherwise the switcher's result count is used, giving text such as "Tap to see
		// 12 listings".
		if(mlsGrouping) {
			count = (mlsById.get(mlsId) != null) ? mlsById.get(mlsId).getAnnotationCount() : 0;
		} else {
			count = mlsSwitcher.getResultCount(mlsId);
		}
		String text = String.format(Locale.getDefault(), "Tap to see %d listings", count);

		TextView titleView = holder.titleView;
		if (titleView != null) {
			titleView.setText(mlsSwitcher.getMlsName(mlsId));
			// setTextSize(float) uses sp: 14 for small rows and 18 for normal rows.
			titleView.setTextSize(rowSize == PropertyRowSize.SMALL ? 14 : 18);
		}

		TextView countView = holder.countView;
		if (countView != null) {
			countView.setText(text);
			countView.setTextSize(rowSize == PropertyRowSize.SMALL ? 14 : 18);
		}
	}
	

	private boolean isFavoriteEnabled(HomeAnnotation annotation) {
		return ButtonUtil.isEntitled(settings, annotation, ButtonUtil.Type.Favorite);
	}

    @Override
    public void onFavoriteChanged(FavoriteEvent favoriteEvent) {

    }

	@Override
	public void onFavoriteError(Exception exception, String mlsNumber) {
		// Redraws the row so its badge shows whatever isFavorite now reports for that number.
		int position = findPositionByKey(mlsNumber);
		if(position != RecyclerView.NO_POSITION) {
			notifyItemChanged(position);
		}
	}
 }
