/*
 * Shows a list of image URLs in a RecyclerView, one WebImage per row, and reports taps on an image
 * with its current adapter position. Creating a holder inflates the row layout and fixes the
 * image's scaling. Binding sets the URL, starts the download and attaches a fresh click listener.
 */
package com.aldevex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldevex.R;
import com.aldevex.widgets.WebImage;

import java.util.List;

public class WebImageAdapter extends RecyclerView.Adapter<WebImageAdapter.WebImageViewHolder> {

	WebImageClickListener itemClickListener;
	/**
	 * Keeps the caller's list without copying it, so the caller's later edits change what
	 * getItemCount and binding see.
	 */
	List<String> urls;

	@Override
	public void onBindViewHolder(WebImageViewHolder holder, int position) {
		bindImageHolder(holder, position);
	}
	@Override
	public WebImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	public interface WebImageClickListener {
		void onImageClick(WebImage view, int position);
	}

	public static class WebImageViewHolder extends RecyclerView.ViewHolder {
		// View
		public WebImage image;

		/**
		 * The inflated layout must contain a WebImage with id web_image. The scale and crop
		 * settings are applied once per holder here rather than on every bind.
		 */
		public WebImageViewHolder(View itemView) {
			super(itemView);

			// Find view
			image = (WebImage)itemView.findViewById(R.id.web_image);
			image.setImageScaleFactor(1.15f);
			image.setImageAspectRatio(1.333);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
	}

	public WebImageAdapter(List<String> urls, WebImageClickListener listener) {
		this.urls = urls;
		this.itemClickListener = listener;
	}

	public WebImageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		// Inflate view
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View v = inflater.inflate(R.layout.view_web_image, parent, false);

		// Create view holder
		return new WebImageViewHolder(v);
	}

	public void bindImageHolder(final WebImageViewHolder holder, int position) {
		// Set url
		holder.image.setImageUrl(urls.get(position));

		// Download it
		holder.image.downloadImage();

		// Click listener
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(itemClickListener != null) {
					// The position is read when the tap happens rather than captured at bind time,
					// so it stays correct after items move.
					itemClickListener.onImageClick(holder.image, holder.getAdapterPosition());
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return urls.size();
	}
}
