package com.aldevex.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.apis.mra.model.MraPhoto;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists photos with optional title, description, delete icon and long-press reordering. photos is
 * what is shown; sourcePhotos is a separate list filled by snapshotPhotos.
 */
public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>
		implements ItemActionListener.Callback.ActionListener {

	PhotoViewHolder.PhotoActionListener listener;
	ItemTouchHelper dragHelper;

	// Methods for base adapter
	@Override
	public void onBindViewHolder(PhotoViewHolder holder, int position) {
		bindPhotoHolder(holder, position);
	}
	@Override
	public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	// Flag indicating if the user can move or remove photos
	boolean editable;
	boolean canDelete;
	boolean canRearrange;

	// Toggle for displaying title/description
	boolean showTitle;
	boolean showDescription;
	String defaultTitle;
	String defaultDescription;

	// Photos to display
	List<MraPhoto> photos = new ArrayList<>();
	List<MraPhoto> sourcePhotos;

	public PhotoAdapter(PhotoViewHolder.PhotoActionListener listener) {
		this.listener = listener;
	}

	// Apply options to adapter
	public void applyOptions(PhotoOptions options) {
		// Get editable and deletable
		canDelete = options.canDelete();
		canRearrange = options.canRearrange();

		// Showing title and description?
		showTitle = options.getTitleField() != null;
		showDescription = options.getDescField() != null;

		// Default no record text
		if(options.getTitleField() != null && !TextUtils.isEmpty(options.getTitleField().getKey())) {
			// Example: a title label of "Caption" gives "No caption".
			defaultTitle = "No " + options.getTitleField().getKey().toLowerCase();
		} else {
			defaultTitle = "No title";
		}
		if(options.getDescField() != null && !TextUtils.isEmpty(options.getDescField().getKey())) {
			defaultDescription = "No " + options.getDescField().getKey().toLowerCase();
		} else {
			defaultDescription = "No description";
		}
	}

	// Assign drag helper for reordering
	public void setDragHelper(ItemTouchHelper dragHelper) {
		this.dragHelper = dragHelper;
	}

	// Set view and delete state
	public void setEditable(boolean editable) {
		// notifyDataSetChanged rebinds every row, so delete icons and drag listeners follow the
		// new flag.
		this.editable = editable;

		// Update adapter display
		notifyDataSetChanged();
	}

	// Photo data functions
	public void addPhotos(List<MraPhoto> photosToAdd) {
		// No change notification here; the caller has to notify after adding.
		photos.addAll(photosToAdd);
	}
	public void snapshotPhotos() {
		// Copies the list, not the photos in it; later moves in photos do not change this copy.
		sourcePhotos = new ArrayList<>(photos);
	}
	public void clearPhotos() {
		photos.clear();
		// sourcePhotos stays null if snapshotPhotos never ran.
		if(sourcePhotos != null) {
			sourcePhotos.clear();
		}

		// Notify dataset changed
		notifyDataSetChanged();
	}

	public MraPhoto getPhoto(int position) {
		return photos.get(position);
	}

	public PhotoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		// Inflate view
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.list_photo_item, parent, false);

		// Create view holder
		return new PhotoViewHolder(v, listener);
	}

	public void bindPhotoHolder(final PhotoViewHolder holder, final int position) {
		MraPhoto photo = photos.get(position);

		// Display thumbnail
		if(holder.thumbnail != null) {
			holder.thumbnail.downloadImage(photo.getThumbnailUrl());
		}

		// Display name
		if(holder.nameLabel != null) {
			String title = TextUtils.isEmpty(photo.getTitle()) ? defaultTitle : photo.getTitle();

			// Set title text
			holder.nameLabel.setText(Html.fromHtml("<b>" + title + "</b>"));

			// Set title visibility
			holder.nameLabel.setVisibility(showTitle ? View.VISIBLE : View.GONE);

			// Set color based on title state
			int colorRes = title.equals(defaultTitle) ? R.color.default_text_light_color
					: R.color.default_text_color;
			// Placeholder text gets the lighter colour. A real title equal to the placeholder
			// string is coloured the same way.
			holder.nameLabel.setTextColor(ContextCompat.getColor(holder.nameLabel.getContext(), colorRes));
		}

		// Display description
		if(holder.descLabel != null) {
			String desc = TextUtils.isEmpty(photo.getDescription()) ? defaultDescription : photo.getDescription();

			// Set description text
			holder.descLabel.setText(desc);

			// Set description visibility
			holder.descLabel.setVisibility(showDescription ? View.VISIBLE : View.GONE);

			// Set color based on description state
			int colorRes = desc.equals(defaultDescription) ? R.color.default_text_light_color
					: R.color.default_text_color;
			holder.descLabel.setTextColor(ContextCompat.getColor(holder.descLabel.getContext(), colorRes));
		}

		// Set touch handler for reordering
		if(dragHelper != null && editable && canRearrange) {
			// Replaces the holder's own long-click listener. For this row a long press then goes
			// to the drag helper instead of onPhotoLongClick.
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Drag on long press
					dragHelper.startDrag(holder);

					// Don't consume long click
					return false;
				}
			});
		} else {
			holder.itemView.setOnLongClickListener(holder);
		}

		// Display delete icon
		if(holder.deleteIcon != null) {
			// Shown only when editable and canDelete are both true.
			holder.deleteIcon.setVisibility((!editable || !canDelete) ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public int getItemCount() {
		return photos.size();
	}

	// Reorder photo
	@Override
	public void movePhoto(int fromPosition, int toPosition) {
		// Move photo from one location to another
		MraPhoto photo = photos.remove(fromPosition);

		// Add at new location
		photos.add(toPosition, photo);

		// Notify of changes
		notifyItemMoved(fromPosition, toPosition);
	}

	// Remove photo
	@Override
	public void removePhoto(int position) {
		// Remove from photos
		if(position < photos.size() && position >= 0) {
			// Out-of-range positions skip the removal here, but notifyItemRemoved below still runs
			// with that position.
			photos.remove(position);
		}

		// Remove from source photos
		if(position < sourcePhotos.size() && position >= 0) {
			// sourcePhotos is used without a null check, so snapshotPhotos must have run before
			// any removal. The same index is removed from both lists.
			sourcePhotos.remove(position);
		}

		// Notify of update
		notifyItemRemoved(position);
	}

	// View holder to display photo
	public static class PhotoViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener {

		// Listener for callbacks
		public interface PhotoActionListener {
			void onPhotoClick(View view, int position);
			void onPhotoLongClick(View view, int position);
			void onDeleteClick(View view, int position);
		}

		// Click listener
		PhotoActionListener clickListener;

		// Data bindings
		WebImage thumbnail;
		TextView nameLabel;
		TextView descLabel;
		View deleteIcon;

		/**
		 * deleteIcon gets a listener without a null check, so the layout must contain
		 * photo_delete_icon.
		 */
		public PhotoViewHolder(View itemView, PhotoActionListener listener) {
			super(itemView);

			// Get view bindings
			thumbnail = itemView.findViewById(R.id.photo_thumbnail);
			nameLabel = itemView.findViewById(R.id.photo_name);
			descLabel = itemView.findViewById(R.id.photo_desc);
			deleteIcon = itemView.findViewById(R.id.photo_delete_icon);

			// Store click listener
			clickListener = listener;

			// Set view listener
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
			deleteIcon.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if(clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
				// Any view other than the delete icon, i.e. the row itself, counts as a photo
				// click.
				if(v.getId() == R.id.photo_delete_icon) {
					clickListener.onDeleteClick(v, getAdapterPosition());
				} else {
					clickListener.onPhotoClick(v, getAdapterPosition());
				}
			}
		}

		/**
		 * Returning true consumes the long press, so no click follows it.
		 */
		@Override
		public boolean onLongClick(View v) {
			if(clickListener != null) {
				clickListener.onPhotoLongClick(v, getAdapterPosition());
			}

			// Consume
			return true;
		}
	}
}
