/*
 * Fills map-balloon views for property annotations using format and theme settings loaded from
 * AppConfig. The constructor inflates three views once: standard, grouped (for clusters) and
 * summary (for info windows). It then loads per-view field formats, then status/type rules, then
 * icon settings. Each createOverlayView call rebinds one of these same View instances, first with
 * text, then icons, then the photo. Text and ribbon colors come from the annotation's theme
 * colors, and rendered ribbons are cached by status text and background color.
 */
package com.aldevex.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;
import com.aldevex.util.MlsRegistry;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.WebImagePager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationOverlay {
	protected static final String TAG = null;
	
	protected Context context;
	protected Resources resources;
	/**
	 * Set from the "role" preference; when true, bindIcons hides the broker reciprocity icon.
	 */
	protected boolean isAgent = false;
	/**
	 * Keyed by runtime view resource id; holds the base format for each id and also decides which
	 * child views bindFields visits.
	 */
	protected SparseArray<FieldFormatList> fieldFormats;
	/**
	 * Stays null until a configured bundle carries a status or type list; per view id, rules are
	 * checked in config order and the first match wins.
	 */
	protected Map<Integer, List<FormatRule>> formatRules;
	/**
	 * Only element 0 (the id resource name) is read here, resolved through getIdentifier each time
	 * icons are bound.
	 */
	protected Map<OverlayView, String[]> reciprocityIconNames;
	/**
	 * 0 means not configured, so bindIcons falls back to the bundled drawable.
	 */
	protected int reciprocityIconRes = 0;
	protected int featuredIconRes = 0;
	protected View standardView;
	protected View groupedView;
	protected View summaryView;
	protected boolean hasImageBaseUrl = false;
	protected boolean colorizeText = true;
	/**
	 * Key is the uppercased status text plus "|" plus the background color; entries are added but
	 * not removed here.
	 */
	protected Map<String, Bitmap> ribbonCache;
	protected ThemeList themeList;
	protected Bundle ribbonImages;
	
	/**
	 * Order matters: configured formats load before loadDefaultFields, and addField only fills ids
	 * that have no format yet, so config entries take precedence over defaults.
	 */
	public AnnotationOverlay(Context context, String overlayConfigKey) {
		this.context = context;
		resources = context.getResources();
		ribbonCache = new HashMap<String, Bitmap>();
		fieldFormats = new SparseArray<FieldFormatList>();
		
		SharedPreferences prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
		if (prefs != null) {
			isAgent = "agent".equals(prefs.getString("role", ""));
		}
		
		AppConfig c = AppConfig.getInstance();
		themeList = c.getThemeList("mraPropertyThemeList");
		ribbonImages = c.getBundle("mraMapBalloonRibbonImages");
		inflateStandardView(R.layout.balloon_map_property);
		inflateGroupedView(R.layout.balloon_map_property_grouped);
		inflateSummaryView(R.layout.balloon_map_property_summary);
		
		if (c.hasValue("mraPropertyImageBaseUrl")) {
			hasImageBaseUrl = true;
		}
		
		String key = "mraMapOverlayFieldList";
		// The caller's key is used only when AppConfig actually has a value for it; otherwise the
		// default field list key is used.
		if (overlayConfigKey != null && c.hasValue(overlayConfigKey)) {
			key = overlayConfigKey;
		}
		
		ArrayList<Bundle> bundles = c.getBundleList(key);
		if (bundles != null) {
			loadFormatRules(c, bundles);
		}
		loadDefaultFields(c);
		loadReciprocityIcons(c);
	}
	
	/**
	 * Replaces the shared view; createOverlayView and bindIcons compare against these fields by
	 * identity, so a re-inflated view takes effect on the next bind.
	 */
	public void inflateStandardView(int layoutId) {
		LayoutInflater inflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		standardView = inflater.inflate(layoutId, null);
	}
	
	public void inflateGroupedView(int layoutId) {
		LayoutInflater inflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		groupedView = inflater.inflate(layoutId, null);
	}
	
	public void inflateSummaryView(int layoutId) {
		LayoutInflater inflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		summaryView = inflater.inflate(layoutId, null);
	}
	
	public void setColorizeText(boolean colorize) {
		colorizeText = colorize;
	}
	
	/**
	 * A bundle is used only with a nonzero layoutName id and a fieldFormatList. If it has status
	 * or type lists it becomes a FormatRule; otherwise its format becomes the base for that id,
	 * and a later bundle with the same id replaces it. Type labels are matched to
	 * mraPropertyTypeList positions, and labels with no match are dropped.
	 */
	protected void loadFormatRules(AppConfig c, List<Bundle> bundles) {
		OptionList types = c.getOptionList("mraPropertyTypeList");
		for (Bundle bundle : bundles) {
			int viewId = bundle.getInt("layoutName", 0);
			FieldFormatList format = (FieldFormatList)bundle.getParcelable("fieldFormatList");
			if (viewId != 0 && format != null) {
				List<String> statuses = bundle.getStringArrayList("propertyStatusList");
				List<String> labels = bundle.getStringArrayList("propertyTypeList");
				
				if (statuses != null || labels != null) {
					FormatRule rule = new FormatRule(format);
					
					if (statuses != null) {
						for (String s : statuses) {
							rule.addStatus(s);
						}
					}
					
					if (labels != null) {
						for (String l : labels) {
							OptionItem item = types.findItemByLabel(l);
							if (item != null) {
								rule.addType(item.getPosition());
							}
						}
					}
					// A rule with neither list filled would match everything, so it is discarded;
					// e.g. an empty status list plus only unknown type labels leaves both lists
					// null.
					if (rule.statuses != null || rule.types != null) {
						if (formatRules == null) {
							formatRules = new HashMap<Integer, List<FormatRule>>();
						}
						List<FormatRule> rules = formatRules.get(viewId);
						if (rules == null) {
							rules = new ArrayList<FormatRule>(1);
							formatRules.put(viewId, rules);
						}
						rules.add(rule);
					}
				} else {
					fieldFormats.put(viewId, format);
				}
			}
		}
	}
	
	/**
	 * Default formats apply only to ids with no configured format. The broker line has three
	 * choices in priority order: broker name alone, agency name, or a reciprocity label. For the
	 * label, "Listed by" becomes "Listed by %s", and an empty label falls back to "Courtesy of
	 * %s".
	 */
	protected void loadDefaultFields(AppConfig c) {
		addField(OverlayView.STATUS.getResourceName(), PropertyField.PROPERTY_STATUS.getName());
		addField(OverlayView.PRICE.getResourceName(), PropertyField.PRICE.getName());
		addField(OverlayView.MLS_NUMBER.getResourceName(), PropertyField.MLS.getName());
		addField(OverlayView.ADDRESS.getResourceName(), PropertyField.ADDRESS.getName());
		addField(OverlayView.CITY.getResourceName(), PropertyField.CITY.getName());
		addField(OverlayView.STATE.getResourceName(), PropertyField.STATE.getName());
		addField(OverlayView.FINISHED_SQUARE_FEET.getResourceName(), PropertyField.SQR_FOOTAGE.getName(), "SF: #", "SF: 0");
		addField(OverlayView.YEAR_BUILT.getResourceName(), PropertyField.YEAR_BUILT.getName(), "YB: #", "YB: 0");
		addField(OverlayView.BEDROOMS.getResourceName(), PropertyField.BEDROOMS.getName(), "BR: #", "BR: 0");
		addField(OverlayView.BATHROOMS.getResourceName(), PropertyField.BATHROOMS.getName(), "BA: #.#", "BA: 0");
		
		if (c.getBoolean("mraBrokerNameOnly")) {
			addField(OverlayView.REALTOR.getResourceName(), PropertyField.BROKER.getName(), "%s", null);
		} else if (c.getBoolean("mraBrokerAgencyOnly")) {
			addField(OverlayView.REALTOR.getResourceName(), "AgencyName", "Shown by %s", null);
		} else {
			String label = c.getString("mraBrokerReciprocityLabel");
			if (!TextUtils.isEmpty(label)) {
				label = label + " %s";
			} else {
				label = "Courtesy of %s";
			}
			addField(OverlayView.REALTOR.getResourceName(), PropertyField.BROKER.getName(), label, null);
		}
	}
	
	/**
	 * Registers the single reciprocity icon slot; the icon resource ints read here are 0 when
	 * absent.
	 */
	protected void loadReciprocityIcons(AppConfig c) {
		reciprocityIconNames = new HashMap<OverlayView, String[]>();
		reciprocityIconNames.put(OverlayView.BROKER_RECIPROCITY, new String[] { "broker_reciprocity", null });
		reciprocityIconRes = c.getInt("mraBrokerReciprocityIcon");
		featuredIconRes = c.getInt("mraBrokerFeaturedIcon");
	}
	
	protected void addField(String id, String key) {
		addField(id, key, null, null);
	}
	
	protected void addField(String id, String key, String format, String emptyFormat) {
		// Id names are resolved at runtime, so the key stored is the view's resource id, matching
		// what bindFields looks up.
		int rid = resources.getIdentifier(id, "id", context.getPackageName());
		if (fieldFormats.get(rid, null) == null) {
			FieldFormatList list = new FieldFormatList();
			list.addFormat(key, format, emptyFormat, null);
			fieldFormats.put(rid, list);
		}
	}
	
	/**
	 * An info window uses the summary view and gets address/details text. A single listing uses
	 * the standard view with bindFields, and a cluster uses the grouped view with
	 * price/address/details. All three get icons, but only non-info-window views get a photo. The
	 * returned View is shared, so a later call rebinds the same instance.
	 */
	public View createOverlayView(HomeAnnotation annotation, boolean isInfoWindow) {
		View overlayView = null;
		if (isInfoWindow) {
			overlayView = summaryView;
		} else if (!annotation.isCluster()) {
			overlayView = standardView;
		} else {
			overlayView = groupedView;
		}
		if (isInfoWindow) {
			bindAddressAndDetails(overlayView, annotation);
		} else {
			if (!annotation.isCluster()) {
				bindAnnotation(overlayView, annotation);
			} else {
				bindPriceAddressDetails(overlayView, annotation);
			}
		}
		bindIcons(overlayView, annotation);
		
		if (!isInfoWindow) {
			bindPhoto(overlayView, annotation);
		}
		
		return overlayView;
	}
	
	public void bindAnnotation(View view, HomeAnnotation annotation) {
		bindAnnotation(view, annotation, 0);
	}
	
	public void bindAnnotation(View view, HomeAnnotation annotation, boolean isInfoWindow) {
		bindFields(view, annotation, 0, isInfoWindow);
	}
	
	/**
	 * A defaultTextColor of 0 means no color is applied unless the status theme supplies one.
	 */
	public void bindAnnotation(View view, HomeAnnotation annotation, int defaultTextColor) {
		bindFields(view, annotation, defaultTextColor, false);
	}
	
	/**
	 * Visits every id in fieldFormats and skips children that are missing or not TextViews. Ids
	 * that only have rules are never visited.
	 */
	public void bindFields(View view, HomeAnnotation annotation, int defaultTextColor, boolean isInfoWindow) {
		for (int i = 0; i < fieldFormats.size(); ++i) {
			int id = fieldFormats.keyAt(i);
			View childView = view.findViewById(id);
			
			if (childView != null && childView instanceof TextView) {
				FieldFormatList format = getFieldFormat(id, annotation);
				TextView text = (TextView)childView;
				
				// Use the status theme if specified.
				int bgColor = 0;
				int textColor = defaultTextColor;
				
				// Theme colors apply only to fields whose format includes the status field.
				if (themeList != null && format.hasField(PropertyField.PROPERTY_STATUS.getName())) {
					bgColor = annotation.getColor(ThemeItem.ColorType.BACKGROUND);
					textColor = resolveTextColor(annotation.getColor(ThemeItem.ColorType.TEXT), bgColor);
					// On the standard view the badge drops its background and instead uses the
					// theme background color as text color, swapped for the primary color when too
					// bright.
					if (view.equals(standardView)) {
						textColor = adjustForBackground(bgColor);
						bgColor = 0;
					}
				}
				
				// Without a color, or with colorizing off, only the text is set.
				if (textColor == 0 || !colorizeText) {
					setFieldText(format, text, annotation, isInfoWindow);
				} else {
					setFieldTextWithColors(format, text, annotation, textColor, bgColor, isInfoWindow);	
				}
			}
		}
	}
	
	/**
	 * Status null matches any rule; a missing type counts as position 0. Example: a rule with
	 * status "sold" matches an annotation whose status is "SOLD", because both sides are
	 * lowercased. With no match, the base format for the id is returned.
	 */
	public FieldFormatList getFieldFormat(int viewId, HomeAnnotation h) {
		String status = h.getPropertyStatus();
		OptionItem type = h.getPropertyType();
		int typeVal = (type != null ? type.getPosition() : 0);
		
		if (formatRules != null) {
			List<FormatRule> rules = formatRules.get(viewId);
			if (rules != null) {
				for (FormatRule rule : rules) {
					if (rule.matchesStatus(status) && rule.matchesType(typeVal)) {
						return rule.getFormat();
					}
				}
			}
		}
		
		return fieldFormats.get(viewId);
	}
	
	/**
	 * Text is rendered as HTML, and empty formatted text hides the field with GONE.
	 */
	protected void setFieldText(FieldFormatList format, TextView field, HomeAnnotation annotation, boolean isInfoWindow) {
		String text = format.format(annotation, isInfoWindow);
		field.setText(Html.fromHtml(text));
		field.setVisibility((TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE));
	}
	
	/**
	 * Colors are applied only to a visible field. Price fields keep their layout color. The
	 * background tint uses SRC_ATOP on the existing drawable so its shape is kept, and a plain
	 * background color is used only when there is no drawable.
	 */
	protected void setFieldTextWithColors(FieldFormatList format, TextView field, HomeAnnotation annotation, int textColor, int bgColor, boolean isInfoWindow) {
		setFieldText(format, field, annotation, isInfoWindow);
		if (field.getVisibility() == View.VISIBLE) {
			if (!format.hasField(PropertyField.PRICE.getName())) {
				field.setTextColor(textColor);
			}
			
			if (bgColor != 0) {
				Drawable d = field.getBackground();
				if (d != null) {
					d.setColorFilter(new PorterDuffColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP));
					field.setBackgroundDrawable(d);
				} else {
					field.setBackgroundColor(bgColor);
				}
			}
		}
	}

	/**
	 * Hidden fields use INVISIBLE here, so the info window keeps its layout space.
	 */
	protected void bindAddressAndDetails(View overlayView, HomeAnnotation annotation) {
		TextView address = (TextView)overlayView.findViewById(R.id.address_line);
		if (address != null) {
			String addressText = annotation.getAddress();
			// A single listing flagged prominent-courtesy shows its MLS number instead of the
			// address; all other cases use the address_line format when one exists.
			if (annotation.isCluster() || !annotation.isProminentCourtesyOf()) {
				FieldFormatList format = fieldFormats.get(R.id.address_line);
				if (format != null) {
					addressText = format.format(annotation, false);
				}
			} else {
				addressText = "MLS# " + annotation.getMls();
			}
			
			address.setText(addressText);
			address.setVisibility((TextUtils.isEmpty(addressText) ? View.INVISIBLE : View.VISIBLE));
		}	
		
		TextView details = (TextView)overlayView.findViewById(R.id.details);
		if (details != null) {
			// The raw summary is the fallback when no details format is configured.
			String detailsText = annotation.getSummary();			
			FieldFormatList format = fieldFormats.get(R.id.details);
			if (format != null) {
				detailsText = format.format(annotation, false);
			}

			details.setText(detailsText);	
			details.setVisibility((TextUtils.isEmpty(detailsText) ? View.INVISIBLE : View.VISIBLE));
		}
	}
	
	/**
	 * Empty price or address hides its field with GONE.
	 */
	protected void bindPriceAddressDetails(View overlayView, HomeAnnotation annotation) {
		String priceText = annotation.getPriceText();
		
		TextView price = (TextView)overlayView.findViewById(R.id.price);
		if (price != null) {
			price.setText(priceText);
			price.setVisibility((TextUtils.isEmpty(priceText) ? View.GONE : View.VISIBLE));
		}
		
		TextView address = (TextView)overlayView.findViewById(R.id.address_line);
		if (address != null) {
			String addressText = annotation.getAddress();
			FieldFormatList format = fieldFormats.get(R.id.address_line);
			if (format != null) {
				addressText = format.format(annotation, false);
			}
			
			address.setText(addressText);
			address.setVisibility((TextUtils.isEmpty(addressText) ? View.GONE : View.VISIBLE));
		}
		
		// Clusters show the price text in the details line.
		TextView details = (TextView)overlayView.findViewById(R.id.details);
		if (details != null) {
			String summary = annotation.getSummary();
			// For a non-cluster annotation, the details line takes the details format or, failing
			// that, the summary, overwriting priceText after the price field was set.
			if (!annotation.isCluster()) {
				FieldFormatList format = fieldFormats.get(R.id.details);
				if (format != null) {
					priceText = format.format(annotation, false);
				} else {
					priceText = summary;
				}
			}

			details.setText(priceText);
			details.setVisibility((TextUtils.isEmpty(priceText) ? View.GONE : View.VISIBLE));
		}
	}
	
	/**
	 * For the reciprocity icon, agents get it hidden and skip onBindExtra through the continue.
	 * Otherwise the choice runs in this order: the featured icon if set and the annotation is
	 * featured; then the remote MLS image, only for a WebImage with a non-empty code not
	 * containing the default br.png path; else the configured or bundled icon.
	 */
	public void bindIcons(View overlayView, HomeAnnotation annotation) {
		for (OverlayView name : reciprocityIconNames.keySet()) {
			int id = resources.getIdentifier(reciprocityIconNames.get(name)[0], "id", context.getPackageName());
			ImageView icon = (ImageView)overlayView.findViewById(id);
			
			if (icon != null) {
				if (name == OverlayView.BROKER_RECIPROCITY) {
					if (isAgent) {
						icon.setVisibility(View.INVISIBLE);
						continue;
					} else {
						String mls = MlsRegistry.getInstance().getMlsCode(annotation.getMlsId());
						
						if (featuredIconRes != 0 && annotation.isFeatured()) {
							icon.setImageResource(featuredIconRes);
						} else if (!(icon instanceof WebImage) || TextUtils.isEmpty(mls) || mls.contains("images.example/br.png")) {
							if (reciprocityIconRes != 0) {
								icon.setImageResource(reciprocityIconRes);
							} else {
								icon.setImageResource(R.drawable.br);
							}
						} else {
							((WebImage)icon).downloadImage(mls);
						}
						
						icon.setVisibility(View.VISIBLE);
					}
				}
			}
			// Reached even when the icon view was not found, so onBindExtra may receive null.
			onBindExtra(name, icon, annotation);
		}
		
		if (overlayView != null && overlayView == summaryView) {
			ImageView ribbonIcon = (ImageView)overlayView.findViewById(R.id.home_icon);
			if (ribbonIcon != null) {
				// The ribbon is cleared first so that a ribbon from the previously bound
				// annotation does not remain on the reused view.
				ribbonIcon.setImageDrawable(null);
				if (themeList != null) {
					int bgColor = annotation.getColor(ThemeItem.ColorType.BACKGROUND);
					int textColor = resolveTextColor(annotation.getColor(ThemeItem.ColorType.TEXT), bgColor);
					// With a theme list, a zero background color leaves the ribbon empty. Without
					// one, ribbonImages maps status to a drawable id, and 0 means none.
					if (bgColor != 0) {
						Bitmap b = renderRibbon(R.drawable.ribbon_small_empty, annotation.getThemeStatusName(), bgColor, textColor);
						ribbonIcon.setImageBitmap(b);
					}
				} else if (ribbonImages != null) {
					int id = ribbonImages.getInt(annotation.getPropertyStatus());
					if (id != 0) {
						ribbonIcon.setImageResource(id);
					}
				}
			}
		}
	}
	
	/**
	 * A WebImagePager is cleared first because the view is reused. Zero images shows no_photo.
	 * Without an image base URL only the single image URL is added and the count overlay is off.
	 * Otherwise one sized URL per index is added, skipping nulls, using the view's current width
	 * and height, which are 0 before layout.
	 */
	protected void bindPhoto(View overlayView, HomeAnnotation annotation) {
		View photoView = overlayView.findViewById(R.id.property_thumb);
			
		if (photoView instanceof WebImage) {
			String url = annotation.getImageUrl();
			if (url == null || url.length() <= 0) {
				((WebImage)photoView).setImageResource(R.drawable.no_photo);
			} else {
				((WebImage)photoView).downloadImage(url);
			}
		} else if (photoView instanceof WebImagePager) {
			((WebImagePager)photoView).clearImages();
			int count = annotation.getImageCount();
			if (count == 0) {
				((WebImagePager)photoView).setImageResource(R.drawable.no_photo);
			} else if (!hasImageBaseUrl) {
				String url = annotation.getImageUrl();
				((WebImagePager)photoView).addImage(url);
				((WebImagePager)photoView).setImageCountOverlayEnabled(false);
			} else {
				for (int i = 0; i < count; ++i) {
					String url = annotation.getImageUrlForSize(photoView.getWidth(), photoView.getHeight(), i, false);
					if (url != null) {
						((WebImagePager)photoView).addImage(url);
					}
				}
				
				((WebImagePager)photoView).setImageCountOverlayEnabled(true);
			}
		}
	}
	
	// Hook for subclasses to bind additional views.
	protected void onBindExtra(OverlayView name, View icon, HomeAnnotation annotation) {
	}
	
	/**
	 * Identical text and background colors would make text unreadable, so text becomes white; e.g.
	 * red on red gives white on red.
	 */
	private int resolveTextColor(int textColor, int bgColor) {
		if (bgColor == textColor) {
			textColor = Color.WHITE;
		}
		return textColor;
	}
	
	/**
	 * Decodes the base drawable and makes a mutable copy. It tints the copy by drawing it onto
	 * itself with a MULTIPLY filter, then draws the bold text rotated 270 degrees about the
	 * center. The same cached Bitmap instance is returned for repeated text/color pairs.
	 */
	private Bitmap renderRibbon(int ribbonId, String text, int bgColor, int textColor) {
		if (text == null) {
			text = "";
		}
		text = text.toUpperCase();
		Bitmap ribbon = null;
		
		if (ribbonCache.get(text + "|" + bgColor) != null) {
			ribbon = ribbonCache.get(text + "|" + bgColor);
		} else {
			Resources res = context.getResources();
			float scale = res.getDisplayMetrics().density;
			Bitmap base = BitmapFactory.decodeResource(res, ribbonId);
			// getConfig can return null for some decoded formats, and copy needs a concrete
			// config.
			Bitmap.Config config = base.getConfig();
			if (config == null) {
				config = Bitmap.Config.ARGB_8888;
			}
			ribbon = base.copy(config, true);
			Canvas c = new Canvas(ribbon);
			
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColorFilter(new PorterDuffColorFilter(bgColor, PorterDuff.Mode.MULTIPLY));
			c.drawBitmap(ribbon, 0, 0, p);
			
			c.save();
			p.setColorFilter(null);
			p.setTypeface(Typeface.DEFAULT_BOLD);
			p.setColor(textColor);
			
			// The text runs vertically after rotation, so its length is fitted to the ribbon
			// height minus an 18dp margin.
			Rect textBounds = fitTextBounds(p, base.getHeight() - (18 * scale), text);
			// Centering is computed in unrotated coordinates, and the rotation about the canvas
			// center keeps the text centered.
			int x = (ribbon.getWidth() - textBounds.width()) / 2;
			int y = (ribbon.getHeight() + textBounds.height()) / 2;
			
			c.save();
			// Only ribbons other than ribbon_small_empty are shifted up by 4dp.
			c.translate(0, (ribbonId == R.drawable.ribbon_small_empty ? 0 : -(4 * scale)));
			c.rotate(270, c.getWidth()/2, c.getHeight()/2);
			c.drawText(text, x, y, p);
			c.restore();
			c.restore();

			ribbonCache.put(text + "|" + bgColor, ribbon);
		}
		
		return ribbon;
	}
	
	// Shrinks the text size below 24 so the text fits the desired width.
	private static Rect fitTextBounds(Paint p, float desiredWidth, String text) {
		p.setTextSize(24.0f);
		Rect r = new Rect();
		
		if (!TextUtils.isEmpty(text)) {
			p.getTextBounds(text, 0, text.length(), r);
			// Text size scales in proportion to measured width; e.g. 200px wide at size 24 with
			// 100px available gives size 12. Larger results are ignored, so text never grows.
			float desiredSize = (24.0f * desiredWidth) / r.width();
			if (desiredSize < 24.0f) {
				p.setTextSize(desiredSize);
			}
		} else {
			p.setTextSize(24.0f);
		}
		
		p.getTextBounds(text, 0, text.length(), r);
		return r;
	}
	
	// Replaces very bright colors with the primary color.
	private int adjustForBackground(int bgColor) {
		// Computes perceived brightness with weights of 299, 587 and 114 per thousand. The
		// threshold 191.25 is 75% of 255; e.g. white gives 255 and is replaced, while pure red
		// gives 76 and is kept.
		int r = (bgColor >> 16) & 0xFF;
		int g = (bgColor >> 8) & 0xFF;
		int b = bgColor & 0xFF;
		
		if (((r * 299) + (g * 587) + (b * 114)) / 1000 > 191.25f) {
			bgColor = ContextCompat.getColor(context, R.color.primary_color);
		}
		
		return bgColor;
	}
	
	/**
	 * A null list means the rule places no limit on that attribute. Statuses are stored lowercased
	 * for case-insensitive matching.
	 */
	protected static class FormatRule {
		FieldFormatList format;
		List<String> statuses = null;
		List<Integer> types = null;
		
		public FormatRule(FieldFormatList format) {
			this.format = format;
		}
		
		public void addStatus(String status) {
			if (statuses == null) {
				statuses = new ArrayList<String>(1);
			}
			statuses.add(status.toLowerCase());
		}
		
		public boolean matchesStatus(String status) {
			return statuses == null || status == null || statuses.contains(status.toLowerCase());
		}
		
		public void addType(int type) {
			if (types == null) {
				types = new ArrayList<Integer>(1);
			}
			types.add(type);
		}
		
		public boolean matchesType(int type) {
			return types == null || types.contains(type);
		}
		
		public FieldFormatList getFormat() {
			return format;
		}
	}
}
