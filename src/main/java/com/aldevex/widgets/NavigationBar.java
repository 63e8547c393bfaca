/*
 * A custom top bar that inflates its layout and then switches between a drawer mode and a back
 * mode. Drawer mode shows the drawer icon, the search view and the stored title, while back mode
 * shows the back icon and a given title and hides search. AppConfig feature flags decide, once
 * during setup, whether to hide the title, show office branding or enable the MLS picker. The
 * `title` field keeps the text that drawer mode restores; setup, showOfficeBranding and applyMls
 * overwrite it. Option buttons are tagged with their enum value so later lookups can find them,
 * and back mode survives state save and restore.
 */
package com.aldevex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.CountEvent;
import com.aldevex.models.MLS;
import com.aldevex.util.DrawableUtil;
import com.aldevex.util.MlsSwitcher;

public class NavigationBar extends RelativeLayout
{
    /**
     * Values serve as view tags and as event-bus events, and they are saved by `toString()` and
     * restored with `valueOf`, so renaming a constant breaks restoring older saved state.
     */
    public enum NavBarButtonType
    {
        RefineSearch,
        SwitchMls
    }

    /**
     * The search and contact click handlers call into this listener, and they do nothing while no
     * listener is set.
     */
    public interface NavigationBarListener
    {
        void onContactClicked();
        void getInputView();
        void onTitleChanged(CharSequence title, CharSequence subtitle);
        void onSearchClicked();
    }

    private ImageView contactImage;
    private TextView titleText;
    private TextView subtitleText;
    private View searchView;
    private ImageView navIcon;
    private LinearLayout optionsLayout;

    /**
     * Set to true by setBackNavigation and to false by showDrawerMode. It decides where contact
     * clicks go and whether saved state restores back mode.
     */
    private boolean isBackNavigation;
    private NavigationBarListener listener;
    /**
     * Text that showDrawerMode puts back. It starts as the XML title, becomes the default title
     * when office branding is on, and becomes the MLS office phone in applyMls.
     */
    private String title;
    /**
     * The last type passed to getOrAddButton while the options layout exists. It is saved with the
     * instance state and is the type refreshButtons hides.
     */
    private NavBarButtonType buttonType;

    private Drawable drawerIcon;
    private Drawable backIcon;

    public NavigationBar(Context context)
    {
        // Chains to the three-argument constructor with `navigationBarStyle`, so theme defaults
        // apply when no XML attributes are given.
        this(context, null, R.attr.navigationBarStyle);
    }

    public NavigationBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.navigationBarStyle);
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Both attributes are read before `recycle()`, because the TypedArray must not be used
        // after it is recycled.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NavigationBar, defStyle, 0);
        Drawable navIconDrawable = ta.getDrawable(R.styleable.NavigationBar_navIcon);
        String navTitle = ta.getString(R.styleable.NavigationBar_navTitle);
        ta.recycle();

        setup(context, navIconDrawable, navTitle);
    }

    private void setup(Context context, Drawable navIconDrawable, String navTitle)
    {
        // Attaches the layout to this view; every `findViewById` call below depends on this having
        // happened first.
        inflate(context, R.layout.view_navigation_bar, this);

        // In the layout editor preview, singletons and listeners are skipped and the fields stay
        // null, which is why every public method null-checks the views.
        if (!isInEditMode())
        {
            optionsLayout = (LinearLayout)findViewById(R.id.nav_options);
            AppConfig appConfig = AppConfig.getInstance();

            // create back icon
            int color = ContextCompat.getColor(context, R.color.default_title_text_color);
            // This one color tints the back icon, the drawer icon and both search icon states.
            backIcon = DrawableUtil.getTintedDrawable(context, R.drawable.ic_navigation_back, color);

            // title text
            titleText = (TextView) findViewById(R.id.nav_title_text);
            if (titleText != null)
            {
                title = navTitle;
                titleText.setText(navTitle);
            }

            // subtitle text
            subtitleText = (TextView) findViewById(R.id.nav_subtitle_text);

            //fetch navigation drawer icon
            this.navIcon = (ImageView)findViewById(R.id.navigation_icon);
            if (this.navIcon != null)
            {
                drawerIcon = DrawableUtil.getTintedDrawable(context, R.drawable.ic_navigation_drawer, color);
                this.navIcon.setImageDrawable(drawerIcon);
                // The tag records which icon is showing; setBackNavigation swaps it to "ic_back"
                // and showDrawerMode sets it back.
                this.navIcon.setTag("ic_drawer");
            }

            contactImage = (ImageView) findViewById(R.id.nav_contact_image);

            if (contactImage != null)
            {
                if (navIconDrawable != null)
                {
                    contactImage.setImageDrawable(navIconDrawable);
                }

                // With "hideNavTitle" on, the contact image widens to wrap its content and the
                // whole title container is removed from layout.
                if (appConfig.isFeatureEnabled("hideNavTitle"))
                {
                    ViewGroup.LayoutParams contactImageLayoutParams = contactImage.getLayoutParams();
                    contactImageLayoutParams.width = LayoutParams.WRAP_CONTENT;
                    contactImage.setLayoutParams(contactImageLayoutParams);

                    View titleContainer = findViewById(R.id.nav_title_container);
                    if (titleContainer != null)
                    {
                        titleContainer.setVisibility(View.GONE);
                    }
                }
            }

            // search
            searchView = findViewById(R.id.nav_search);
            if (searchView != null)
            {
                StateListDrawable searchIcon = appConfig.getStateListDrawable(context, R.drawable.ic_search_normal, R.drawable.ic_search_selected, color, color);
                ((TextView) searchView).setTextColor(color);
                // The search icon becomes the left compound drawable only when there is no options
                // layout.
                if (optionsLayout == null)
                {
                    ((TextView) searchView).setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
                }
                searchView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                        {
                            listener.onSearchClicked();
                        }
                    }
                });
            }

            // show office info
            if (appConfig.isFeatureEnabled("mraOfficeBrandingEnabled"))
            {
                // Branding replaces the stored title with the default title before the MLS step,
                // so applyMls may then overwrite it with the office phone.
                hideContactImage();
                showOfficeBranding();
            }

            // enable mls switching
            if (appConfig.isFeatureEnabled("mraMlsSwitchingEnabled"))
            {
                showMlsPicker();
                // Applies the current MLS at once, so the logo, picker text and office title are
                // correct before any switch happens.
                applyMls(MlsSwitcher.getInstance().getCurrentMls());
            }

            // contact
            View contact = findViewById(R.id.nav_contact);
            if (contact != null)
            {
                contact.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                        {
                            // In back mode the contact area acts as the back control, so the click
                            // goes to getInputView instead of onContactClicked.
                            if (isBackNavigation)
                            {
                                listener.getInputView();
                            }
                            else
                            {
                                listener.onContactClicked();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        // Wraps the superclass state in a Bundle under fixed keys; onRestoreInstanceState reads
        // back exactly these keys.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("restoreTitleText", textOf(titleText));
        bundle.putBoolean("restoreIsBackNavigation", isBackNavigation);
        // Writes an empty string when no button type was recorded, so restore skips `valueOf`,
        // which would throw on an unknown name.
        bundle.putString("restoreButtonType", buttonType != null ? buttonType.toString() : "");

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        Parcelable instanceState = state;

        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            instanceState = bundle.getParcelable("instanceState");
            isBackNavigation = bundle.getBoolean("restoreIsBackNavigation");

            // Only back mode is restored; drawer mode keeps the state that setup built.
            if (isBackNavigation)
            {
                String stringButtonType = bundle.getString("restoreButtonType");
                if (!TextUtils.isEmpty(stringButtonType))
                {
                    buttonType = NavBarButtonType.valueOf(stringButtonType);
                }

                // Reapplies back mode with the saved title text, which also hides search and swaps
                // in the back icon again.
                setBackNavigation(bundle.getString("restoreTitleText"));
            }
        }

        // The superclass gets its own nested state, not the wrapping Bundle.
        super.onRestoreInstanceState(instanceState);
    }

    /**
     * Grows both the height and the top padding by the same amount, so the content area keeps its
     * size below the added space. For example, height 56 plus 24 gives 80, with 24 more top
     * padding. This needs layout params, so it must be called after the view has them.
     */
    public void extendHeight(int basePadding)
    {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height += basePadding;
        setLayoutParams(layoutParams);
        setPadding(getPaddingLeft(), getPaddingTop() + basePadding, getPaddingRight(), getPaddingBottom());
    }

    private void showOfficeBranding()
    {
        View view = findViewById(R.id.nav_office_info);
        if (view != null)
        {
            view.setVisibility(View.VISIBLE);
        }

        title = AppConfig.getInstance().getDefaultTitle();
    }

    private void showMlsPicker()
    {
        View view = findViewById(R.id.nav_mls_picker);
        if (view != null)
        {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showMlsMenu(v);
                }
            });
        }
    }

    private String textOf(View v)
    {
        if (v != null && v instanceof TextView)
        {
            return ((TextView)v).getText().toString();
        }
        return null;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void showMlsMenu(View anchor)
    {
        PopupMenu popup = new PopupMenu(getContext(), anchor);
        // Read once when the menu opens and made final, so the click listener compares against the
        // MLS that was current at that moment.
        final int currentId = MlsSwitcher.getInstance().loadCurrentMls();
        Menu menu = popup.getMenu();

        // start off menu from the beginning
        menu.clear();

        for (MLS mls : MlsSwitcher.getInstance().getActiveMls())
        {
            MenuItem menuItem = menu.add(Menu.NONE, mls.getId(), Menu.NONE, mls.getName());
            if (mls.getId() == currentId)
            {
                menuItem.setChecked(true);
            }
        }
        // Makes the items an exclusive checkable group, so only the current MLS shows as checked.
        menu.setGroupCheckable(Menu.NONE, true, true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                // Picking the MLS that is already current does nothing; any other choice posts a
                // CountEvent that carries the chosen id.
                if (item.getItemId() != currentId)
                {
                    notifyMlsSwitch(item.getItemId());
                }
                return false;
            }
        });

        popup.show();
    }

    protected void notifyMlsSwitch(int mlsId)
    {
        AppEventBus.postEvent(new CountEvent(mlsId));
    }

    /**
     * Returns the new view only when it creates one. It returns null when there is no options
     * layout or when a view tagged SwitchMls already exists anywhere in the bar. It records
     * `buttonType` even when nothing is created.
     */
    public View getOrAddButton(Context context, final NavBarButtonType buttonType, boolean isVisible)
    {
        View view = null;
        if (optionsLayout != null)
        {
            switch (buttonType)
            {
                case SwitchMls:
                {
                    if (findViewWithTag(NavBarButtonType.SwitchMls) == null)
                    {
                        view = createButton(context, NavBarButtonType.SwitchMls, R.drawable.ic_nav_mls);
                        view.setVisibility(isVisible ? VISIBLE : GONE);
                        addToOptions(context, view);
                    }
                    break;
                }
            }

            this.buttonType = buttonType;
        }

        return view;
    }

    private ImageView createButton(Context context, final NavBarButtonType buttonType, int resId)
    {
        // Converts 4dp to pixels; at a density of 2.0 this gives 8px of padding on each side.
        int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics());
        ImageView view = new ImageView(context);
        view.setTag(buttonType);
        view.setBackgroundResource(R.drawable.bg_primary_button_selector);
        view.setImageResource(resId);
        view.setPadding(px, px, px, px);
        view.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Posts the enum value itself, so subscribers tell buttons apart by type.
                AppEventBus.postEvent(buttonType);
            }
        });

        return view;
    }

    private void addToOptions(Context context, View view)
    {
        if (optionsLayout != null)
        {
            // Each option is a square as tall as the navigation bar.
            int height = (int)context.getResources().getDimension(R.dimen.navigation_bar_height);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(height, height);
            lp.addRule(CENTER_VERTICAL);
            optionsLayout.addView(view, lp);
        }
    }

    public void applyMls(MLS mls)
    {
        if (mls != null)
        {
            // load logo
            loadLogo(mls.getOfficeLogo());

            // update title button
            setMlsPickerText(mls.getName());

            // update office info title
            updateOfficeTitle(mls.getOfficePhone(), mls.getOfficeCity());

            // A non-empty logo URL shows the logo and hides the title, office info and contact
            // image; an empty one does the opposite.
            updateTitleVisibility(!TextUtils.isEmpty(mls.getOfficeLogo()));

            // store for restore when navigation bar mode is back
            title = mls.getOfficePhone();
        }
    }

    private void updateTitleVisibility(boolean hasLogos)
    {
        WebImage logo = (WebImage)findViewById(R.id.nav_title_logo);
        if (logo != null)
        {
            logo.setVisibility(hasLogos ? View.VISIBLE : View.GONE);
        }

        // A contact image that is already GONE, whether from hideContactImage or branding, is left
        // hidden.
        if (contactImage != null && contactImage.getVisibility() != View.GONE)
        {
            contactImage.setVisibility(hasLogos ? View.GONE : View.VISIBLE);
        }

        View titleContainer = findViewById(R.id.nav_title_container);
        if (titleContainer != null)
        {
            titleContainer.setVisibility(hasLogos ? View.GONE : View.VISIBLE);
        }

        View officeInfo = findViewById(R.id.nav_office_info);
        if (officeInfo != null)
        {
            officeInfo.setVisibility(hasLogos ? View.GONE : View.VISIBLE);
        }
    }

    private void loadLogo(String url)
    {
        WebImage view = (WebImage) findViewById(R.id.nav_title_logo);
        if (view != null && !TextUtils.isEmpty(url))
        {
            view.downloadImage(url);
        }
    }

    private void setMlsPickerText(CharSequence text)
    {
        TextView viewById = (TextView) findViewById(R.id.btn_mls_picker_text);
        if (viewById != null)
        {
            viewById.setText(text);
        }
    }

    private void updateOfficeTitle(CharSequence phone, CharSequence city)
    {
        // When either value is empty, the stored title stands in for the phone and the city is
        // cleared. For example, a phone with no city shows the stored title.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(city))
        {
            phone = title;
            city = "";
        }

        // With a title view present, only the phone is shown and the city is never displayed.
        if (titleText != null)
        {
            titleText.setText(phone);
        }
        else
        {
            TextView viewById = (TextView) findViewById(R.id.nav_office_name);
            if (viewById != null)
            {
                // Without a title view, `nav_office_name` shows the phone only when a city exists,
                // and otherwise shows the config default title.
                if (!TextUtils.isEmpty(city))
                {
                    viewById.setText(phone);
                }
                else
                {
                    viewById.setText(AppConfig.getInstance().getDefaultTitle());
                }
            }
        }
    }


    public void refreshButtons()
    {
        // Hides the option button of the last recorded type.
        setButtonVisible(buttonType, false);
    }


    public void setButtonVisible(NavBarButtonType buttonType, boolean isVisible)
    {
        if (optionsLayout != null)
        {
            // The search covers only the options layout, not the whole bar.
            ImageView view = (ImageView) optionsLayout.findViewWithTag(buttonType);
            if (view != null)
            {
                view.setVisibility(isVisible ? VISIBLE : GONE);
            }
        }
    }

    public void setIconOffset(float progress)
    {
        if (navIcon != null)
        {
            // Slides the icon left by up to half its width; with progress 1 and width 48, the icon
            // moves -24px.
            float width = navIcon.getWidth() * 0.5f * -progress;
            navIcon.setTranslationX(width);
        }
    }

    public void setOptionsVisible(boolean isVisible)
    {
        if (optionsLayout != null)
        {
            optionsLayout.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }
    }

    private void setOptionChildrenVisible(boolean isVisible)
    {
        if (optionsLayout != null)
        {
            int optionCount = optionsLayout.getChildCount();
            for (int i = 0; i < optionCount; i++)
            {
                View option = optionsLayout.getChildAt(i);
                if (option != null)
                {
                    option.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                }
            }

        }
    }

    public void hideContactImage()
    {
        if (contactImage != null)
        {
            contactImage.setVisibility(View.GONE);
        }
    }

    public void showDrawerMode()
    {
        // With no title view the call does nothing at all, and `isBackNavigation` is not reset
        // either.
        if (titleText != null)
        {
            setTitle(title);

            setOptionChildrenVisible(false);

            // show search
            if (searchView != null)
            {
                searchView.setVisibility(VISIBLE);
            }

            //restore navigation drawer icon
            if (navIcon != null)
            {
                navIcon.setImageDrawable(drawerIcon);
                navIcon.setTag("ic_drawer");
            }

            // update MLS data if required
            if (AppConfig.getInstance().isFeatureEnabled("mraMlsSwitchingEnabled"))
            {
                // Reapplies the MLS so that the logo and title visibility, which back mode forced
                // to title-only, follow the logo again.
                applyMls(MlsSwitcher.getInstance().getCurrentMls());
            }

            isBackNavigation = false;
        }
    }

    public void setBackNavigation(int titleResId)
    {
        // Zero is skipped because it is never a valid resource id.
        if (titleResId != 0)
        {
            String navTitle = getResources().getString(titleResId);
            setBackNavigation(navTitle);
        }
    }

    public void setBackNavigation(String navTitle)
    {
        if (titleText != null)
        {
            setTitle(navTitle);

            setOptionsVisible(false);
            // Passing false shows the title container and office info and hides the logo, so the
            // back title is visible whatever the current MLS logo.
            updateTitleVisibility(false);
            setButtonVisible(NavBarButtonType.SwitchMls, false);

            if (searchView != null)
            {
                searchView.setVisibility(GONE);
            }

            if (navIcon != null)
            {
                // Stops any running icon animation before the back icon is set.
                navIcon.clearAnimation();
                //apply back icon
                navIcon.setImageDrawable(backIcon);
                navIcon.setTag("ic_back");
            }


            isBackNavigation = true;
        }
    }

    public void setNavigationBarListener(NavigationBarListener navListener)
    {
        listener = navListener;
    }

    public void setTitle(String navTitle)
    {
        setTitleAndSubtitle(navTitle, null);
    }

    /**
     * A null title becomes an empty string. A null or empty subtitle hides the subtitle view
     * instead of showing blank text.
     */
    public void setTitleAndSubtitle(CharSequence title, CharSequence subtitle)
    {
        if (titleText != null)
        {
            if (title != null)
            {
                titleText.setText(title);
            }
            else
            {
                titleText.setText("");
            }
        }

        if (subtitleText != null)
        {
            if (subtitle != null && subtitle.length() != 0)
            {
                subtitleText.setVisibility(View.VISIBLE);
                subtitleText.setText(subtitle);
            }
            else
            {
                subtitleText.setVisibility(View.GONE);
            }
        }
    }
}
