/*
 * Draws one property card, for a single home or a cluster: an optional photo, then address, price
 * and distance text on a rounded background. init builds all three strings once. On tablets it
 * also decodes a placeholder photo and starts an ImageTask, which downloads, scales and
 * corner-rounds the real photo in the background and swaps it into photo on the UI thread. The
 * overlay positions the card with layout() and calls draw() on its own canvas, so onDraw works in
 * parent coordinates from getLeft/getTop. Selection state is kept on the coordinate, and
 * isSelected, setSelected and equals all go through it.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.util.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.Locale;

public class HomeSpotterCoordinateView extends FrameLayout {

    protected static final String TAG = HomeSpotterCoordinateView.class.getSimpleName();
    
    protected HomeAnnotationBearing coordinate;
    protected String priceText;
    protected String addressText;
    protected String distanceText;

    protected Bitmap photo;

    protected int imageWidth;
    protected int imageHeight;
    protected int annotationCount;
    protected int cornerRadius;
    private RectF bounds;
    private Paint paint;

    private static float density;
    private static boolean loadImages;

    public HomeSpotterCoordinateView(Context context, HomeAnnotationBearing coord) {
        super(context);
        coordinate = coord;
        // At least 1 even when the cluster list is empty; it drives the "(n properties)" suffix
        // and the overlay's index-to-card mapping in findViewAt.
        annotationCount = Math.max(1, coord.getAnnotation().getClusterMembers().size());
        init();
    }

    // end constructor

    public void init() {
        // Static and shared: photos are loaded and drawn only when running on a tablet.
        loadImages = BaseApplication.isTablet();
        density = getResources().getDisplayMetrics().density;
        paint = new Paint();
        paint.setColor(Color.WHITE);
        bounds = new RectF();
        cornerRadius = (int) (8 * density);

        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        currencyFormat.setMaximumFractionDigits(0);

        if (null != coordinate) {
            double distanceMeters = coordinate.getDistance3d();

            // Example traces: 100 m gives "328 feet", 500 m gives "546 yards" (truncated from
            // 546.8), and 2000 m gives "1.24 miles". Locale.US keeps the decimal point a period.
            if (distanceMeters < 152.4) { // less than 500 ft
                distanceText = String.format(Locale.US, "%d feet", (int) (distanceMeters * 3.2808399));
            } else if (distanceMeters < 822) { // less than 1/2 mile
                distanceText = String.format(Locale.US, "%d yards", (int) (distanceMeters * 1.0936133));
            } else {
                distanceText = String.format(Locale.US, "%.2f miles", distanceMeters * 0.000621371192);
            }
            
            if (annotationCount > 1) {
                // Example: "1.24 miles (3 properties)".
                distanceText = distanceText.concat(String.format(Locale.US, " (%d properties)", annotationCount));
            }
            
            priceText = coordinate.getAnnotation().getPriceText();
            addressText = coordinate.getAnnotation().getAddress();
            
            // A null or empty address becomes "", so the length check below always has a string.
            if (TextUtils.isEmpty(addressText)) {
                addressText = "";
            }
            
            // Long addresses are cut to 21 characters plus "...", 24 in total.
            if (addressText.length() > 21) {
                addressText = addressText.substring(0, 21).concat("...");
            }

            imageWidth = Math.round(getResources().getDimensionPixelSize(
                    R.dimen.home_spotter_overlay_image_width));
            imageHeight = Math.round(getResources().getDimensionPixelSize(
                    R.dimen.home_spotter_overlay_image_height));
            
            if (loadImages) {
                // initiate the async task to get the photo and show the loading image first
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes the placeholder at half resolution; the scale on the next line then
                // forces exactly imageWidth by imageHeight.
                options.inSampleSize = 2;
                options.inScaled = true;
                options.outWidth = imageWidth;
                options.outHeight = imageHeight;
                photo = BitmapFactory.decodeResource(getResources(), R.drawable.loading_photo, options);
                photo = Bitmap.createScaledBitmap(photo, imageWidth, imageHeight, false);
                ImageTask task = new ImageTask();
                // The annotation's image URL goes in as a one-element array; doInBackground casts
                // the params back to String[].
                task.execute(new String[] { coordinate.getAnnotation().getImageUrl() });
            }
        }
    }

    // end init

    public HomeAnnotationBearing getCoordinate() {
        return coordinate;
    }

    // end getCoordinate

    public int getAnnotationCount() {
        return annotationCount;
    }
    
    /**
     * Unlike CompassView.toPixels, this is not rounded.
     */
    private float toPixels(float dp) {
    	return density * dp;
    }
    
    @Override
    public boolean isSelected() {
        return coordinate.isSelected();
    }

    @Override
    public void setSelected(boolean value) {
        coordinate.setSelected(value);
    }

    @Override
    public boolean equals(Object other) {
    	if (other instanceof HomeSpotterCoordinateView) {
	        HomeSpotterCoordinateView view = (HomeSpotterCoordinateView) other;
	        // Two cards are equal when their coordinates are the same; selectView relies on this
	        // to spot a tap on the card that is already selected.
	        return view.getCoordinate().isSameAs(coordinate);
    	} else {
    		return false;
    	}
    }

    @Override
	public void onMeasure(int widthSpec, int heightSpec) {
		// bounds comes from the last layout or draw, so before the first layout the card measures
		// 0 by 0.
		setMeasuredDimension((int) bounds.width(), (int) bounds.height());
	}
	
	// end onMeasure
	
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			bounds.left = l;
	        bounds.top = t;
	        bounds.right = r;
	        bounds.bottom = b;
		}
	}

	// end onLayout
	
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // bounds is refreshed from the current position because the overlay may have moved the
        // card with layout() just before drawing.
        bounds.set(getLeft(), getTop(), getRight(), getBottom());
        paint.setColor((coordinate.isSelected() ? 0xBFFFDC4E : 0x99FFFFFF)); 
        paint.setStyle(Style.FILL);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

        if (loadImages) {
            // photo is set on tablets: first the placeholder from init, later the downloaded
            // image.
            canvas.drawBitmap(photo, getLeft(), getTop(), null);
        }

        paint.setColor(0xD9CCCCCC);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(toPixels(2));
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

        paint.setStyle(Style.FILL);
        paint.setColor(0xCC000000);

        paint.setTextSize(toPixels(16));
        // The text starts past the image area plus the corner radius. The rows sit 14, 34 and 54
        // dp below the top inset, 20 dp apart for 16 dp text.
        canvas.drawText(addressText, getLeft() + cornerRadius + imageWidth, getTop() + cornerRadius + toPixels(14),
                paint);

        canvas.drawText(priceText, getLeft() + cornerRadius + imageWidth, getTop() + cornerRadius + toPixels(34),
                paint);

        canvas.drawText(distanceText, getLeft() + cornerRadius + imageWidth, getTop() + cornerRadius + toPixels(54),
                paint);

        canvas.restore();
    }

    // end onDraw

    class ImageTask extends AsyncTask {

        /**
         * Captured on the UI thread in onPreExecute, so the background fallback decode has
         * Resources to use.
         */
        private Resources resources;
        private String url;

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadPhoto((String[]) params);
        }

        // end doInBackground

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. It only swaps the field, so the new photo shows on the
            // overlay's next redraw, which updateOrientation triggers.
            setPhoto((Bitmap) result);
        }

        // end onPostExecute

        @Override
        protected void onPreExecute() {
            resources = getResources();
        }

        // end onPreExecute

        protected Bitmap downloadPhoto(String... params) {
            Bitmap photo = null;

            if (null != params) {
                url = params[0];
                try {
                    // The stored URL is URL-decoded as UTF-8 before it is opened.
                    URL imageUrl = new URL(URLDecoder.decode(url, "utf-8"));
                    URLConnection connection = imageUrl.openConnection();
                    InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    opts.inPurgeable = true;

                    // If the task was cancelled, decoding is skipped and the no_photo fallback
                    // below applies.
                    if (!isCancelled()) {
                        try {
                            photo = BitmapFactory.decodeStream(inputStream, null, opts);
                        } catch (OutOfMemoryError ex) {
                            photo = null;
                        }
                    }

                    try {
                        inputStream.close();
                    } catch (IOException ioe) {
                    }

                    if (!isCancelled()) {
                        // Any exception from opening, decoding or scaling is logged by the catch
                        // below, and the no_photo check that follows still runs.
                        photo = Bitmap.createScaledBitmap(photo, imageWidth, imageHeight, false);
                    }
                } catch (Exception ex) {
                    Logger.reportError(TAG, "Error downloading image: " + params[0], ex);
                }

                if (null == photo) {
                    photo = BitmapFactory.decodeResource(resources, R.drawable.no_photo);
                }

                // roundCorners draws into the bitmap through a Canvas, which needs a mutable
                // bitmap.
                if (!photo.isMutable()) {
                    photo = photo.copy(Bitmap.Config.ARGB_8888, true);
                }

                photo = roundCorners(photo);
            }

            return photo;
        } // end downloadPhoto

        protected void setPhoto(Bitmap image) {
            photo = image;
        } // end setPhoto

        private Bitmap roundCorners(Bitmap bitmap) {
            Canvas canvas;
            // The mask is image-sized, but its rounded rect extends cornerRadius past the right
            // edge, so only the left-hand corners come out rounded.
            Bitmap mask = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas = new Canvas(mask);
            canvas.drawRoundRect(new RectF(0, 0, imageWidth + cornerRadius, imageHeight), cornerRadius, cornerRadius,
                    paint);

            // DST_IN keeps destination pixels only where the mask is opaque, which trims the photo
            // to the rounded shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(mask, 0, 0, paint);

            canvas = new Canvas(bitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawBitmap(mask, 0, 0, paint);

            return bitmap;
        } // end roundCorners
    } // end class ImageTask

}
