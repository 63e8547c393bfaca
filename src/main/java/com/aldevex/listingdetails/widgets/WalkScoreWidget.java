/*
 * Shows a walk score block made of a colored score badge, a trademark line, a description and
 * detail text. Fields come from listing JSON. When that JSON carries a url, createView shows a
 * blank loading badge and starts ScoreFetchTask, which fetches JSON from the url off the main
 * thread, overwrites the four score fields, and fades the new values into the view. urlMissing
 * chooses between drawing the stored values at once and fetching. It is set after a fetched result
 * is applied, so a later createView or a restored parcel draws the cached score without fetching
 * again.
 */
package com.aldevex.listingdetails.widgets;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.aldevex.R;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.PlaceholderDrawable;
import com.aldevex.widgets.WebImage;

import java.io.IOException;

public class WalkScoreWidget extends ListingDetailsWidget {
	
	/**
	 * Drawn as the badge text. hasContent treats any non-null score as content.
	 */
	String score;
	String scoreColor;
	String scoreDescription;
	String scoreDetail;
	String url;
	/**
	 * True when there is nothing to fetch: either the url is empty, or a fetch has already filled
	 * the score fields.
	 */
	boolean urlMissing;

	public WalkScoreWidget(JsonObject json, HomeAnnotation annotation) {
		super(json, annotation);
	}

	//
	// ListingDetailsWidget overrides
	//
	@Override
	public void loadFromJson(JsonObject json, HomeAnnotation annotation) {
		score = getJsonString(json, "score");
		scoreColor = getJsonString(json, "score_color");
		scoreDescription = getJsonString(json, "score_description");
		scoreDetail = getJsonString(json, "score_detail");
		url = getJsonString(json, "url");
		// A null or empty url means createView draws whatever score fields came with this JSON,
		// with no fetch.
		urlMissing = TextUtils.isEmpty(url);
	}

	@Override
	public WidgetType getWidgetType() {
		return WidgetType.WalkScore;
	}

	@Override
	public boolean hasContent() {
		// A non-empty url counts as content even before any score is known, because the score can
		// be fetched from it.
		return (score != null || !TextUtils.isEmpty(url));
	}

	@Override
	public View createView(LayoutInflater layoutInflater) {
		View view = layoutInflater.inflate(R.layout.view_detail_widget_walkscore, null, false);
		// Get initial placeholder score image content ready and an AsyncTask to load actual details
		int baseFontSizePx = view.getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size);
		int loadingColor = ContextCompat.getColor(view.getContext(), R.color.details_widget_loading_color);
		
		if (urlMissing) {
			updateViews(view, false);
		} else {
			WebImage walkscoreImage = (WebImage) view.findViewById(R.id.icon);
			// An empty placeholder in the loading color holds the badge's place until the fetch
			// completes. If the fetch fails, it stays.
			walkscoreImage.setImageDrawable(new PlaceholderDrawable("", baseFontSizePx, loadingColor, Color.WHITE, true));
			// The task keeps this view and updates it with a fade once the response arrives, which
			// happens after createView has returned it.
			new ScoreFetchTask(view).execute();
		}

		return view;
	}
	
	/**
	 * Fills the badge, trademark, description and detail on the given view. With fadeIn, each
	 * element fades out and back in and swaps its content at the midpoint. Without it, content is
	 * set at once and the text backgrounds are cleared to transparent.
	 */
	protected void updateViews(View view, boolean fadeIn) {
		int baseFontSizePx = view.getContext().getResources().getDimensionPixelSize(R.dimen.large_text_size);
		WebImage walkscoreImage = (WebImage) view.findViewById(R.id.icon);
		// A non-null scoreColor must be a string that Color.parseColor accepts, such as "#4CAF50".
		// A null scoreColor falls back to the loading color.
		int scoreColorValue = (scoreColor != null) ? Color.parseColor(scoreColor)
				: ContextCompat.getColor(view.getContext(), R.color.details_widget_loading_color);
		PlaceholderDrawable scoreDrawable = new PlaceholderDrawable(score, baseFontSizePx, scoreColorValue, Color.WHITE, true);
		if (fadeIn) {
			fadeInContent(walkscoreImage, null, scoreDrawable);
		} else {
			walkscoreImage.setImageDrawable(scoreDrawable);
		}
		
		// Update walkscore trademark text
		TextView walkscoreTrademarkText = (TextView) view.findViewById(R.id.walkscore_brand);
		String trademarkText = view.getContext().getResources().getString(R.string.details_walk_score_registered_trademark);
		if (fadeIn) {
			fadeInContent(walkscoreTrademarkText, trademarkText, null);
		} else {
			walkscoreTrademarkText.setText(trademarkText);
			walkscoreTrademarkText.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// Update description
		TextView scoreDescriptionText = (TextView) view.findViewById(R.id.description);
		if (fadeIn) {
			fadeInContent(scoreDescriptionText, scoreDescription, null);
		} else {
			scoreDescriptionText.setText(scoreDescription);
			scoreDescriptionText.setBackgroundColor(Color.TRANSPARENT);
		}

		// Update details
		TextView walkscoreDetailText = (TextView) view.findViewById(R.id.details);
		if (fadeIn) {
			fadeInContent(walkscoreDetailText, scoreDetail, null);
		} else {
			walkscoreDetailText.setText(scoreDetail);
			walkscoreDetailText.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	protected void fadeInContent(final View target, final String content, final Drawable icon) {
		// Alpha goes from 1 to 0 over 140 ms, then the single REVERSE repeat plays it from 0 back
		// to 1, so a full cycle lasts about 280 ms.
		Animation fadeAnimation = new AlphaAnimation(1, 0);
		fadeAnimation.setDuration(140L);
		fadeAnimation.setRepeatMode(Animation.REVERSE);
		fadeAnimation.setRepeatCount(1);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) {
				if (target instanceof TextView && content != null) {
					((TextView) target).setText(content);
					target.setBackgroundColor(Color.TRANSPARENT);
				} else if (target instanceof ImageView && icon != null) {
					((ImageView) target).setImageDrawable(icon);
				}
			}
		});
		
		target.startAnimation(fadeAnimation);
	}
	
	
	/**
	 * A non-static inner class: it reads url and writes the score fields of the enclosing widget,
	 * and it holds the view passed in from createView.
	 */
	class ScoreFetchTask extends AsyncTask<Void, Void, JsonElement> {
		
		View view;
		
		public ScoreFetchTask(View view) {
			this.view = view;
		}

		@Override
		protected JsonElement doInBackground(Void... params) {
			// AsyncTask runs this on a background thread, keeping network work off the main
			// thread.
			return fetchScore(params);
		}
		
		@Override
		protected void onPostExecute(JsonElement result) {
			// AsyncTask runs this on the main thread, where touching the views is allowed.
			applyScore(result);
		}
		
		/**
		 * Any caught exception yields null, which applyScore ignores, so the loading
		 * placeholder stays on screen.
		 */
		protected JsonElement fetchScore(Void... params) {
			try {
				BaseHttpService http = BaseHttpService.createForm();
				// The whole response is read into a string before parsing.
				String result = HttpUtils.readStream(http.fetchStream(url)); 
				return new JsonParser().parse(result);
			} catch (AldeVexException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void applyScore(JsonElement result) {
			// A response that is an array or a primitive is ignored like a failure, which leaves
			// the placeholder and the old fields in place.
			if (result != null && result.isJsonObject()) {
				JsonObject jsonObj = result.getAsJsonObject();
				score = getJsonString(jsonObj, "score");
				scoreColor = getJsonString(jsonObj, "score_color");
				scoreDescription = getJsonString(jsonObj, "score_description");
				scoreDetail = getJsonString(jsonObj, "score_detail");
				
				if (this.view != null) {
					updateViews(view, true);
					// Marks the score as cached. This flag is parceled, so a restored widget also
					// draws the score directly instead of fetching again.
					urlMissing = true;
				}
			}
		}
	}
	
    //------------------------------------------------------------------------------------------------------------------------
    // Parcelable implementation
    //
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	super.writeToParcel(out, flags);
    	
    	// urlMissing is written before the strings, and the Parcel constructor reads it first.
    	out.writeByte(urlMissing ? (byte) 1 : (byte) 0);
    	out.writeString(score);
    	out.writeString(scoreColor);
    	out.writeString(scoreDescription);
    	out.writeString(scoreDetail);
    	out.writeString(url);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
		public WalkScoreWidget createFromParcel(Parcel in) {
            return new WalkScoreWidget(in);
        }

        @Override
		public WalkScoreWidget[] newArray(int size) {
            return new WalkScoreWidget[size];
        }
    };
    
    // Constructor from Parcelable read
    protected WalkScoreWidget(Parcel in) {
    	super(in);
    	
    	// Reads must follow the write order exactly: urlMissing, score, scoreColor,
    	// scoreDescription, scoreDetail, then url.
    	urlMissing = (in.readByte() == 1);
    	score = in.readString();
    	scoreColor = in.readString();
    	scoreDescription = in.readString();
    	scoreDetail = in.readString();
    	url = in.readString();
    }
}
