/*
 * Shows a property listing screen built in two stages. Header, action buttons, photo grid and chat
 * list are bound at once from the HomeAnnotation in the launch intent, and the tabbed details are
 * bound later, after a JSON fetch or from saved state. A collapsing app bar drives the title and
 * image-count animations through the shared appBarState field, and switches scrolling on the
 * NestedScrollViewBehavior built during details binding. Overlays (photo viewer, request-showing
 * sheet, recent chats panel and their shadows) are opened by event-bus handlers and clicks, and
 * closed by background taps or Back in a fixed priority. Bus and favorites registration and fetch
 * cancellation follow onStart and onStop, and finish returns a changed annotation to the caller.
 */
package com.aldevex.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewPager;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.adapters.WebImageAdapter;
import com.aldevex.adapters.GridSpacingItemDecoration;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.helpers.SaveToHelper;
import com.aldevex.behaviors.NestedScrollViewBehavior;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.SaveToEvent;
import com.aldevex.fragments.AccountChoiceFragment;
import com.aldevex.fragments.FragmentUtil;
import com.aldevex.fragments.ListingPhotosFragment;
import com.aldevex.fragments.ListingDetailsTabFragment;
import com.aldevex.listingdetails.AppBarStateChangeListener;
import com.aldevex.listingdetails.ListingDetailsParser;
import com.aldevex.listingdetails.OverlayBehavior;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.tasks.ConversationsFetchTask;
import com.aldevex.listingdetails.tasks.JsonFetchTask;
import com.aldevex.listingdetails.views.ChatListAdapter;
import com.aldevex.listingdetails.views.HeaderView;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.user.FavoriteEvent;
import com.aldevex.user.FavoritesListener;
import com.aldevex.user.FavoritesManager;
import com.aldevex.user.SessionManager;
import com.aldevex.util.ButtonUtil;
import com.aldevex.util.DeepLinkHandler;
import com.aldevex.util.KeyboardHelper;
import com.aldevex.util.ShareUtils;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements FavoritesListener so a failed favorite request can reset the save button; it is
 * registered only between onStart and onStop.
 */
public class ListingDetailsActivity extends BaseActivity implements FavoritesListener
{
  /**
   * Parsed details, null until the fetch succeeds or a saved copy is restored; saved again in
   * onSaveInstanceState so rotation skips the network call.
   */
  ListingDetails listingDetails;

  /**
   * Listing passed under the ANNOTATION extra; every binding step reads it, and finish returns it
   * to the caller when annotationChanged is set.
   */
  HomeAnnotation annotation;
  AppBarLayout appBarLayout;
  TextView titleView;
  TextView imageCountText;
  /**
   * titleText is the plain collapsed-toolbar title taken from the details header; titleHtml is the
   * expanded title built in bindHeader.
   */
  String titleText;
  String titleHtml;
  /**
   * Set once details are bound; onStart checks it so a stop-start cycle refetches only when
   * nothing was loaded.
   */
  boolean detailsLoaded;
  boolean annotationChanged;
  /**
   * True while the request-sheet slide runs; toggleRequestInfo ignores calls during that time so a
   * second animation cannot start over the first.
   */
  boolean requestAnimating;

  /**
   * Created in bindListingDetails, so it stays null until details are bound; the app bar listener
   * checks for null before toggling it.
   */
  NestedScrollViewBehavior nestedScrollBehavior;
  /**
   * Last state reported to the app bar listener; null until the first change, and read when saving
   * state and when creating tab fragments.
   */
  AppBarStateChangeListener.State appBarState;

  /**
   * Kept so onStop can cancel in-flight fetches and onStart can decide whether to restart the
   * details fetch.
   */
  JsonFetchTask detailsTask;
  ConversationsFetchTask conversationsTask;
  ChatListAdapter recentConversationsAdapter;

  /**
   * Grid layout-manager state from the saved bundle, kept so it can be written again if the grid
   * view is absent when saving.
   */
  Parcelable photoGridState;

  /**
   * Binds header, buttons, photo grid and chat list from the annotation before any details exist.
   * bindHeader has to run first because it finds appBarLayout, which bindListingDetails reads
   * later. A missing annotation shows an error and returns, leaving the other fields null.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_listing_details);

    annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");

    if (annotation == null) {
      showError("There was an unknown error loading the property details. Please try again", true);
      return;
    }

    titleView = (TextView) findViewById(R.id.title);

    initRecentConversations(savedInstanceState);
    bindHeader(annotation);
    setupActionButtons(annotation);
    setupPhotoGrid(annotation, savedInstanceState);

    NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(R.id.navigation_menu);
    if (navigationMenu != null) {
      NavigationMenuView.MenuButton defaultButton = NavigationMenuView.MenuButton.ListingDetails;
      // The HomeSpotter variant of the button is chosen only when the navigationMenuButton extra
      // equals 7; a missing extra reads as -1 and picks the default.
      NavigationMenuView.MenuButton selectedButton = (getIntent().getIntExtra("navigationMenuButton", -1) == 7) ? NavigationMenuView.MenuButton.ListingDetailsHomeSpotter : defaultButton;
      navigationMenu.selectButton(selectedButton, false);
    }

    if (savedInstanceState != null) {
      // A request sheet that was open is reopened through the same event handler, using the saved
      // date index (-1 when absent).
      if (savedInstanceState.getBoolean("requestShowingIsVisible")) {
        int dayIndex = savedInstanceState.getInt("requestShowingSelectedDate", -1);
        onEventMainThread(new OpenHouseDateEvent(dayIndex));
      }

      listingDetails = savedInstanceState.getParcelable("listingDetailsObject");

      // Restored details are rebound with the saved toolbar state and marked loaded, and the
      // method returns so no fetch starts; without them the details URL is fetched.
      if (listingDetails != null) {
        boolean expanded = savedInstanceState.getBoolean("toolbarState", true);
        bindListingDetails(listingDetails, expanded);
        detailsLoaded = true;
        return;
      }

    }

    loadListingDetails(annotation.getDetailsJsonUrl());
  }

  /**
   * Registration here is undone in onStop, so bus events and favorite callbacks reach this screen
   * only while it is started.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    AppEventBus.register(this);

    FavoritesManager.getInstance().addListener(this);

    // A fetch interrupted by onStop is started again here while details are still missing. This
    // only happens when the previous task is not running or was cancelled.
    if (!detailsLoaded && annotation != null) {
      if (!TaskUtils.cancelTask(detailsTask, false) || detailsTask.isCancelled()) {
        loadListingDetails(annotation.getDetailsJsonUrl());
      }
    }
  }

  /**
   * Both fetches are cancelled here. onStart restarts only the details fetch; conversations are
   * fetched again the next time the panel opens while the adapter is not loaded.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    AppEventBus.unregister(this);

    FavoritesManager.getInstance().removeListener(this);

    TaskUtils.cancelTask(detailsTask, true);
    TaskUtils.cancelTask(conversationsTask, true);
  }

  /**
   * Sets RESULT_OK with the annotation only after a favorite toggle set annotationChanged, so the
   * caller can refresh that listing; otherwise any result set earlier is left in place.
   */
  @Override
  public void finish()
  {
    if (annotationChanged) {
      Intent intent = new Intent();
      intent.putExtra("com.aldevex.ANNOTATION", annotation);
      setResult(RESULT_OK, intent);
    }

    super.finish();
  }

  /**
   * Writes what onCreate and the helpers read back: details, whether the app bar was expanded,
   * chat panel visibility and loaded conversations, the photo grid position, and an open request
   * sheet with its selected date.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putParcelable("listingDetailsObject", this.listingDetails);
    // Only EXPANDED stores true; COLLAPSED, IDLE or a state not yet reported all store false,
    // which restores a collapsed toolbar.
    outState.putBoolean("toolbarState", this.appBarState == AppBarStateChangeListener.State.EXPANDED);

    // Save recent conversations view state and adapter conversations
    View recentConversationsContainer = findViewById(R.id.chat_with_container);
    outState.putBoolean("recentConversationsViewState", recentConversationsContainer != null && recentConversationsContainer.getVisibility() == View.VISIBLE);

    // Save adapter conversations
    if (recentConversationsAdapter != null && recentConversationsAdapter.isLoaded()) {
      // Only a loaded list is stored; initRecentConversations puts it back into the new adapter.
      List<ChatConversation> conversations = recentConversationsAdapter.getConversations();
      outState.putParcelableArrayList("recentConversationsState", new ArrayList<>(conversations));
    }

    // Save photo grid state
    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.photo_grid_view);
    // With the grid present its live layout state is saved; otherwise the state restored in
    // setupPhotoGrid is passed on unchanged.
    if (recyclerView != null) {
      outState.putParcelable("photoGridSavedState", recyclerView.getLayoutManager().onSaveInstanceState());
    }
    else {
      if (photoGridState != null) {
        outState.putParcelable("photoGridSavedState", photoGridState);
      }
    }

    // Save Request showing container if its popped up
    View requestContainer = findViewById(R.id.request_info_container);
    // The sheet exists only while shown or animating, because toggleRequestInfo removes it from
    // its parent after a hide.
    if (requestContainer != null && requestContainer instanceof RequestInfoView) {
      outState.putInt("requestShowingSelectedDate", ((RequestInfoView) requestContainer).getSelectedDateIndex());
      outState.putBoolean("requestShowingIsVisible", (requestContainer.getVisibility() == View.VISIBLE));
    }
  }

  /**
   * Opens the widget action screen with the annotation attached. The request code is the widget
   * type's ordinal, and a null type passes -1, for which Android delivers no result.
   * onActivityResult acts only on the CommuteTime ordinal. Only actions with a title are logged.
   */
  public void onEventMainThread(WidgetActionEvent event)
  {
    event.setAnnotation(annotation);

    Intent intent = new Intent(this, ListingDetailsActionActivity.class);
    intent.putExtra("widgetAction", event);

    WidgetType type = event.getType();
    startActivityForResult(intent, (type != null) ? type.ordinal() : -1);

    // Log analytics
    Action action = event.getAction();
    if (action != null && action.getTitle() != null) {
      HsAnalytics.logEvent("ldp", (action.getType() == 4) ? "open attachment" : "open integration", action.getTitle(), null, null, annotation);
    }
  }

  /**
   * Slides up the request sheet and fades in its own shadow; the day index takes effect only when
   * the sheet is created by this call.
   */
  public void onEventMainThread(OpenHouseDateEvent event)
  {
    toggleRequestInfo(true, event);
    toggleShadowBackground(true, false);
  }

  public void onEventMainThread(SaveToEvent event)
  {
    SaveToHelper.handleSaveToEvent(this, getFragmentManager(), event);
  }

  /**
   * Guarded by isFinishing so a late event does not start a chat screen while this one is closing.
   * A null or placeholder conversation opens compose with no URL; otherwise the conversation's
   * chat URL is passed. The annotation is handed to ChatManager before launch, and request code
   * 100 is not handled in onActivityResult here.
   */
  public void onEventMainThread(ChatListEvent event)
  {
    if (!isFinishing()) {
      Intent intent = new Intent(this, ChatContainerActivity.class);

      // Selected conversation
      String url = null;
      String label = "open a chat";
      if (event.getConversation() == null || event.getConversation().isPlaceholderConversation()) {
        label = "compose chat";
      }
      else {
        url = event.getConversation().getChatToUrl();
      }

      // Set annotation
      ChatManager.getInstance().setHomeAnnotation(annotation);

      // Start activity
      intent.putExtra("openMessageFragment", true);
      intent.putExtra("selectedConversation", url);
      this.startActivityForResult(intent, 100);

      // Log analytics
      HsAnalytics.logEvent("chat", label, "from ldp");

      // Hide recent conversation container
      hideRecentConversations(null);
    }
  }

  /**
   * Type 0 matches the AccountEvent(0, 0) built in onSaveClicked for the account screen, so when
   * that flow reports back the save is retried on the save button; other types are ignored.
   */
  public void onEvent(AccountEvent event)
  {
    switch (event.getType()) {
      case 0:
        View btnSave = findViewById(R.id.btn_save);
        if (btnSave != null) {
          onSaveClicked(btnSave);
        }
        break;
    }
  }

  /**
   * Any menu button other than the two listing-details buttons closes this screen and returns the
   * chosen button to the caller under navigationMenuButton.
   */
  public void onEvent(MenuButtonEvent event)
  {
    if (event.getButton() != NavigationMenuView.MenuButton.ListingDetails && event.getButton() != NavigationMenuView.MenuButton.ListingDetailsHomeSpotter) {
      Intent intent = new Intent();
      intent.putExtra("navigationMenuButton", event.getButton());
      setResult(RESULT_OK, intent);

      finish();
    }
  }

  /**
   * Binds what the annotation alone provides: expanded HTML title, photo pager with its count
   * badge, price and address, the app bar state listener and the toolbar. It also stores
   * appBarLayout and imageCountText, which later methods read.
   */
  private void bindHeader(HomeAnnotation annot)
  {
    // Get title html
    String type = (annot.getPropertyType() != null) ? annot.getPropertyType().getValue() : "";
    // A missing property type becomes an empty prefix: type "Condo" with status "Active" gives
    // "Condo <b>Active</b>", and no type gives " <b>Active</b>".
    titleHtml = type + " <b>" + annot.getPropertyStatus() + "</b>";

    // Update title view
    titleView.setText(Html.fromHtml(titleHtml));

    // Setup property image slider
    HeaderView headerView = (HeaderView) findViewById(R.id.header_view);
    if (headerView != null) {
      imageCountText = (TextView) findViewById(R.id.image_count_text);

      headerView.setupPhotoPager(imageCountText, annot);
      headerView.setPriceAndAddress(annot);
      headerView.setTitleView(titleView);

      if (imageCountText != null) {
        imageCountText.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            openPhotoGallery(annotation);

            // Log analytics
            HsAnalytics.logEvent("ldp", "open photo viewer", "from photo count view", null, null, annotation);
          }
        });
      }
    }

    // Setup app bar layout
    appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
    if (appBarLayout != null) {
      Resources resources = getResources();
      int appBarOffset = resources.getDimensionPixelSize(R.dimen.details_toolbar_scroll_offset);
      // Only two transitions do work. COLLAPSED to IDLE restores the HTML title, the translucent
      // badge and nested scrolling; IDLE to COLLAPSED switches to the plain title and solid badge
      // and stops nested scrolling. Any other pair, including the first report while appBarState
      // is null, leaves drawableRes at 0 so the badge is untouched, but the new state is still
      // recorded.
      appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener(appBarOffset)
      {
        @Override
        public void onStateChanged(AppBarLayout appBarLayout, State state)
        {
          int drawableRes = 0;

          if (appBarState == State.COLLAPSED && state == State.IDLE) {
            drawableRes = R.drawable.bg_rounded_translucent;

            // Animate change
            animateTitle(titleHtml, true);

            // Enable scrolling of nested ScrollView
            if (nestedScrollBehavior != null) {
              nestedScrollBehavior.setScrollEnabled(true);
            }
          }
          else if (appBarState == State.IDLE && state == State.COLLAPSED) {
            drawableRes = R.drawable.bg_details_image_count;

            // Animate change
            animateTitle(titleText, false);

            // Disable scrolling of nested ScrollView
            if (nestedScrollBehavior != null) {
              nestedScrollBehavior.setScrollEnabled(false);
            }
          }

          animateImageCountBackground(drawableRes);
          appBarState = state;
        }
      });
    }

    // Setup toolbar
    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);

      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }

      setTitle("");

      // On Lollipop and later the toolbar is pushed down by the top system inset and the agent
      // container is padded by the same amount; the listener removes itself after its first call,
      // so this is applied once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener()
        {
          @Override
          public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets)
          {
            int top = insets.getSystemWindowInsetTop();
            CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
            params.topMargin = top;
            toolbar.setLayoutParams(params);

            NavigationMenuView navigationMenu = (NavigationMenuView) findViewById(R.id.navigation_menu);
            if (navigationMenu != null) {
              navigationMenu.padAgentContainer(top);
            }

            android.support.v4.view.ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (OnApplyWindowInsetsListener) null);

            return insets;
          }
        });
      }
    }
  }

  /**
   * Buttons that are not allowed are made INVISIBLE, which keeps their space in the footer.
   */
  private void setupActionButtons(HomeAnnotation annot)
  {
    AppConfig config = AppConfig.getInstance();

    // Setup chat button
    boolean chatEnabled = config.isEnabled("mraEnableChat")
        && !config.isEnabled("mraDisableIdx")
        && !TextUtils.isEmpty(annot.getEmailFriendUrl());

    // Chat needs the chat flag on, IDX not disabled and a non-empty email-friend URL.
    TextView chatButton = (TextView) findViewById(R.id.btn_property_chat);
    if (!chatEnabled) {
      chatButton.setVisibility(View.INVISIBLE);
    }

    // Setup share button
    boolean canShare = ButtonUtil.isEntitled(config, annot, ButtonUtil.Type.Share)
        && !TextUtils.isEmpty(annot.getEmailFriendUrl());

    // Sharing needs both the share entitlement and an email-friend URL.
    View btnShare = findViewById(R.id.btn_share);
    if (canShare) {
      btnShare.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          shareProperty();
        }
      });
    }
    else {
      btnShare.setVisibility(View.INVISIBLE);
    }

    // Setup save button
    boolean agentOnly = config.isEnabled("mraAgentAccessOnly");
    boolean agentSaveFavoriteEnabled = config.isEnabled("mraEnableAgentFavorites");
    boolean deepLinkable = DeepLinkHandler.isDeepLinkable(annot);
    // Favorites need the entitlement, and in agent-only mode also the agent favorites flag.
    boolean canSave = ButtonUtil.isEntitled(config, annot, ButtonUtil.Type.Favorite)
        && (!agentOnly || agentSaveFavoriteEnabled);

    final boolean matrixCartAllowed = MraApiGateway.getInstance().isMatrixCartEnabled();

    View btnSave = findViewById(R.id.btn_save);
    // The save button shows only for deep-linkable listings, and then only when agent-only mode
    // has the cart enabled or canSave holds. Example: agent-only with the cart on and agent
    // favorites off still shows the button, and its taps open the save-to menu instead of toggling
    // a favorite.
    if (deepLinkable && ((agentOnly && matrixCartAllowed) || canSave)) {
      // The initial selection mirrors the favorites cache for this listing key.
      btnSave.setSelected(FavoritesManager.getInstance().isFavorite(annot.getMls()));
      btnSave.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          if (matrixCartAllowed && agentOnly) {
            openSaveTo(v);
          }
          else {
            onSaveClicked(v);
          }
        }
      });
    }
    else {
      btnSave.setVisibility(View.INVISIBLE);
    }

    // Pad list so it doesn't hide under button footer container
    final View footerContainer = findViewById(R.id.footer_container);
    if (footerContainer != null) {
      ViewTreeObserver observer = footerContainer.getViewTreeObserver();
      if (observer.isAlive()) {
        // Runs after a layout pass, when the footer's height is known, and sets the view pager's
        // bottom margin to that height; removing the listener first stops it firing on later
        // layout passes.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
          @Override
          public void onGlobalLayout()
          {
            footerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            View viewPager = findViewById(R.id.view_pager);
            if (viewPager != null) {
              CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
              params.bottomMargin = footerContainer.getHeight();
              viewPager.setLayoutParams(params);
            }
          }
        });
      }
    }
  }

  /**
   * Builds the horizontal chat list and its adapter, and restores saved conversations and an open
   * panel. showRecentConversations may run before the RecyclerView gets its adapter, but it works
   * on the same adapter instance, which is created first.
   */
  private void initRecentConversations(Bundle savedInstanceState)
  {
    // Setup cancel button
    findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        hideRecentConversations(v);
      }
    });

    // Setup recycler view
    recentConversationsAdapter = new ChatListAdapter(this);
    if (savedInstanceState != null) {
      List<ChatConversation> conversations = savedInstanceState.getParcelableArrayList("recentConversationsState");

      // Set adapter conversations
      if (conversations != null && conversations.size() > 0) {
        // An empty or missing saved list leaves the adapter as created, so opening the panel
        // fetches conversations again.
        recentConversationsAdapter.setConversations(conversations, true);
      }

      // View state
      if (savedInstanceState.getBoolean("recentConversationsViewState")) {
        showRecentConversations(null);
      }
    }

    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.chat_recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    recyclerView.setAdapter(recentConversationsAdapter);
  }

  /**
   * Reads the saved grid state before the layout manager is built, so the position can be applied
   * to the new manager.
   */
  protected void setupPhotoGrid(HomeAnnotation annotation, Bundle savedInstanceState)
  {
    // Restore photo grid view state
    if (savedInstanceState != null) {
      this.photoGridState = savedInstanceState.getParcelable("photoGridSavedState");
    }

    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.photo_grid_view);
    if (recyclerView != null) {
      final int itemsPerRow = 6;
      final int rowSpan = 2;
      final int imageSpan = 3;

      // Configure layout manager
      final GridLayoutManager layoutManager = new GridLayoutManager(this, itemsPerRow);
      layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
      {
        // In each group of six photos the first fills the row, the next two share a row and the last three share a row
        @Override
        public int getSpanSize(int position)
        {
          // Worked example: position 7 gives 7 % 6 = 1 and span 6 / 2 = 3 (half a row); position
          // 10 gives 4, which is at least 3, so span 6 / 3 = 2 (a third of a row); position 12
          // gives 0 and span 6 (full row).
          switch (position % itemsPerRow) {
            case 0:
              return itemsPerRow;
            default:
              if (position % itemsPerRow >= (itemsPerRow / 2)) {
                return itemsPerRow / imageSpan;
              }
              return itemsPerRow / rowSpan;
          }
        }
      });

      if (photoGridState != null) {
        layoutManager.onRestoreInstanceState(photoGridState);
      }

      // Configure recycler view
      recyclerView.setHasFixedSize(true);
      recyclerView.setLayoutManager(layoutManager);

      int spacing = (int) getResources().getDimension(R.dimen.photo_list_item_margin);
      recyclerView.addItemDecoration(new GridSpacingItemDecoration(itemsPerRow, imageSpan, spacing, true));

      // Set adapter
      String gridSize = getResources().getString(R.string.listing_details_photo_grid_size);
      // Tapping a photo opens the in-screen viewer at that index, not the separate gallery
      // activity that the count badge opens.
      recyclerView.setAdapter(new WebImageAdapter(annotation.getImageUrls(gridSize), new WebImageAdapter.WebImageClickListener()
      {
        @Override
        public void onImageClick(WebImage image, int index)
        {
          togglePhotoViewer(true, index);
        }
      }));
    }
  }

  /**
   * Binds the fetched details: price change in the header, one pager page per details tab, the
   * scrolling behaviors and the collapsed title. It reads appBarLayout without a null check, so
   * bindHeader must have found it first. toolbarVisible is true after a fetch and the saved
   * toolbar state after a restore.
   */
  protected void bindListingDetails(ListingDetails listingDetails, boolean toolbarVisible)
  {
    // Photo Pager
    HeaderView headerView = (HeaderView) findViewById(R.id.header_view);
    if (headerView != null) {
      headerView.showPriceChange(listingDetails.getHeader(), annotation);
    }

    // View Pager
    ListingDetailsPagerAdapter adapter = new ListingDetailsPagerAdapter(getFragmentManager(), listingDetails.getTabs());
    final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
    if (viewPager != null) {
      viewPager.setAdapter(adapter);
      viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.small_padding));

      // Tab Layout
      TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
      if (tabLayout != null) {
        tabLayout.setupWithViewPager(viewPager);

        int count = tabLayout.getTabCount();
        for (int i = 0; i < count; i++) {
          TabLayout.Tab tab = tabLayout.getTabAt(i);
          if (tab != null) {
            // Each tab gets a custom layout, applied after setupWithViewPager has created the
            // tabs.
            tab.setCustomView(R.layout.view_details_tab);
          }
        }
      }

      // Bind behavior
      CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) viewPager.getLayoutParams();
      // ScrollingViewBehavior lays the pager out below the app bar and lets its scrolling drive
      // the app bar.
      layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
      viewPager.setLayoutParams(layoutParams);
    }

    // Bind scrolling behavior
    this.nestedScrollBehavior = new NestedScrollViewBehavior(toolbarVisible);

    // The behavior created just above, seeded with the toolbar state, is attached to the app bar;
    // the app bar listener later turns its scrolling on and off.
    CoordinatorLayout.LayoutParams appBarParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
    appBarParams.setBehavior(nestedScrollBehavior);
    appBarLayout.setLayoutParams(appBarParams);

    // Scroll flagging
    CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
    if (toolbarLayout != null) {
      AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbarLayout.getLayoutParams();
      // SCROLL with EXIT_UNTIL_COLLAPSED lets the toolbar collapse on scroll while its collapsed
      // height stays on screen.
      params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
    }

    // Animate title
    titleText = listingDetails.getHeader().getTitle();
    // setExpanded without animation puts the app bar in the restored state at once; only the
    // collapsed case swaps the title here, using the plain text.
    appBarLayout.setExpanded(toolbarVisible, false);

    if (!toolbarVisible) {
      animateTitle(titleText, false);
    }
  }

  /**
   * Closes whatever overlay is open. A tap on the request sheet's own shadow fades that shadow,
   * while any other view or null fades the general shadow; the request sheet and chat panel are
   * then hidden.
   */
  public void onBackgroundTouched(View v)
  {
    // Tapping background should close any open view
    boolean requestInfo = (v == null) || v.getId() != R.id.request_showing_shadow_background;
    toggleShadowBackground(false, requestInfo);

    // Hide request info container
    toggleRequestInfo(false, null);

    // Hide recent conversations
    animateChatPanel(false);
  }

  /**
   * Fetches conversations if the adapter is not loaded, then fades in the general shadow and shows
   * the panel.
   */
  public void showRecentConversations(View view)
  {
    loadRecentConversations();

    toggleShadowBackground(true, true);
    animateChatPanel(true);
  }

  public void hideRecentConversations(View view)
  {
    toggleShadowBackground(false, true);
    animateChatPanel(false);
  }

  /**
   * Hides the sheet and its own shadow; the reverse of the OpenHouseDateEvent handler.
   */
  public void hideRequestContainer(View view)
  {
    toggleRequestInfo(false, null);
    toggleShadowBackground(false, false);
  }

  /**
   * Sets the panel's visibility first, then plays a 350 ms vertical translate measured in
   * multiples of the panel's own height.
   */
  protected void animateChatPanel(boolean open)
  {
    View container = findViewById(R.id.chat_with_container);
    if (container != null) {
      container.setVisibility(open ? View.VISIBLE : View.GONE);

      float fromYDelta = (open) ? 0.0f : 1.0f;
      float toYDelta = (!open) ? 0.0f : 1.0f;

      Animation animation = new TranslateAnimation(
          Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
          Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta
      );
      animation.setDuration(350);

      container.startAnimation(animation);
    }
  }

  /**
   * Creates the request sheet on its first show and adds it to the coordinator, anchored to the
   * bottom with an OverlayBehavior and the fixed id other methods look up. An existing sheet keeps
   * the date it was built with, since the event's day index is read only during creation.
   */
  @SuppressWarnings("SameParameterValue")
  protected void toggleRequestInfo(final boolean show, OpenHouseDateEvent event)
  {
    if (!requestAnimating) {
      View requestInfoContainer = findViewById(R.id.request_info_container);
      if (requestInfoContainer == null) {
        int selectedDate = (event != null) ? event.getDayIndex() : -1;
        requestInfoContainer = new RequestInfoView(this, annotation, true, false, true, selectedDate);

        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.details_request_container_top_margin);
        params.gravity = Gravity.BOTTOM;
        params.setBehavior(new OverlayBehavior());

        requestInfoContainer.setLayoutParams(params);
        requestInfoContainer.setVisibility(View.GONE);
        requestInfoContainer.setId(R.id.request_info_container);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          requestInfoContainer.setElevation(getResources().getDimensionPixelSize(R.dimen.details_chat_bottom_sheet_elevation));
        }

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        coordinatorLayout.addView(requestInfoContainer);
      }

      if (!show) {
        KeyboardHelper.hideKeyboard(requestInfoContainer);
      }

      // Setup animation
      ObjectAnimator object = ObjectAnimator.ofFloat(requestInfoContainer, "yFraction", show ? 1 : 0, !show ? 1 : 0);
      object.setDuration(400);
      object.addListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationStart(Animator animation)
        {
          requestAnimating = true;
          if (show) {
            View view = findViewById(R.id.request_info_container);
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
          }
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
          requestAnimating = false;
          // After a hide the sheet is removed from its parent, so the next show builds a new
          // RequestInfoView with the event's date.
          if (!show) {
            View view = findViewById(R.id.request_info_container);
            if (view != null) {
              ViewManager viewManager = (ViewManager) view.getParent();
              viewManager.removeView(view);
            }
          }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
          requestAnimating = false;
          // A cancelled hide clears the flag and removes the sheet just like a finished one.
          if (!show) {
            View view = findViewById(R.id.request_info_container);
            if (view != null) {
              ViewManager viewManager = (ViewManager) view.getParent();
              viewManager.removeView(view);
            }
          }
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
      });
      object.start();
    }
  }

  /**
   * Picks the request sheet's shadow unless it is absent or includeRequestBackground is set, in
   * which case the general shadow is used. The 280 ms fade runs only when visibility changes, so a
   * repeated show or hide does nothing.
   */
  @SuppressWarnings("SameParameterValue")
  protected void toggleShadowBackground(boolean show, boolean includeRequestBackground)
  {
    // Setup animation
    View view = findViewById(R.id.request_showing_shadow_background);
    if (view == null || includeRequestBackground) {
      view = findViewById(R.id.shadow_background);
    }

    int visibility = view.getVisibility();

    // Show / Hide
    if ((show && visibility == View.GONE) || (!show && visibility == View.VISIBLE)) {
      Animation animation = new AlphaAnimation((show) ? 0.0f : 1.0f, (!show) ? 0.0f : 1.0f);
      animation.setDuration(280);
      view.startAnimation(animation);

      view.setVisibility((show) ? View.VISIBLE : View.GONE);
    }
  }

  protected void togglePhotoViewer(final boolean show, int position)
  {
    // Showing replaces the container's fragment with a viewer at the tapped position and pushes it
    // on the back stack; hiding fades the container out and pops that entry once the fade ends.
    View view = findViewById(R.id.photo_fragment_container);
    if (view != null) {
      if (show) {
        // Add the fragment
        ListingPhotosFragment fragment = ListingPhotosFragment.newInstance(annotation, position);
        getFragmentManager().beginTransaction().replace(R.id.photo_fragment_container, fragment, ListingPhotosFragment.TAG)
            .addToBackStack(ListingPhotosFragment.TAG).commit();
      }

      int visibility = view.getVisibility();

      // Show / Hide
      if ((show && visibility == View.GONE) || (!show && visibility == View.VISIBLE)) {
        Animation animation = new AlphaAnimation((show) ? 0.0f : 1.0f, (!show) ? 0.0f : 1.0f);
        animation.setDuration(280);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
          @Override
          public void onAnimationStart(Animation animation)
          {

          }

          @Override
          public void onAnimationEnd(Animation animation)
          {
            if (!show) {
              getFragmentManager().popBackStackImmediate();
            }
          }

          @Override
          public void onAnimationRepeat(Animation animation)
          {

          }
        });
        view.startAnimation(animation);

        view.setVisibility((show) ? View.VISIBLE : View.GONE);
      }
    }
  }

  /**
   * Toggles the listing's favorite when the agent favorites flag is on or a user is logged in.
   * Removal deselects the button at once; an add selects it according to addFavorite's return
   * value, and a later failure is corrected by onFavoriteError. Either path sets
   * annotationChanged, so finish returns the annotation.
   */
  protected void onSaveClicked(View view)
  {
    AppConfig config = AppConfig.getInstance();
    boolean agentAccessFavoritesEnabled = config.isEnabled("mraEnableAgentFavorites");

    if (agentAccessFavoritesEnabled || SessionManager.isLoggedIn()) {
      FavoritesManager manager = FavoritesManager.getInstance();
      String listingKey = annotation.getMls();
      int mlsId = annotation.getMlsId();

      // Reflect the current favorite state
      setSelectedState(view, manager.isFavorite(listingKey));

      // Determine saved property or not
      String action;
      String label = null;
      if (manager.isFavorite(listingKey)) {
        action = "unsave property";

        setSelectedState(view, false);
        manager.removeFavorite(mlsId, listingKey);
      }
      else {
        action = "save property";
        label = "FavoritedListing";

        boolean favorite = manager.addFavorite(mlsId, listingKey);
        setSelectedState(view, favorite);
      }

      // Log save property event
      HsAnalytics.logEvent("account", action, "from ldp", label, null, annotation);

      // Set flag the annotations changed
      annotationChanged = true;
    }
    else {
      // Show the account choice screen when an account is needed to save favorites
      AccountEvent requestFavoriteEvent = new AccountEvent(0, 0);
      // The account screen carries this event, and onEvent(AccountEvent) answers its type 0 by
      // calling this method again.
      AccountChoiceFragment fragment = AccountChoiceFragment.newInstance(requestFavoriteEvent);
      FragmentUtil.showFragment(getFragmentManager(), fragment);
    }
  }

  protected void openSaveTo(View view)
  {
    SaveToHelper.showSaveToMenu(this, view, annotation);
  }

  /**
   * A listing without an email-friend URL gets a toast. Otherwise the share intent is started when
   * ShareUtils builds one, and the share is logged whether or not an intent was built.
   */
  protected void shareProperty()
  {
    if (!TextUtils.isEmpty(annotation.getEmailFriendUrl())) {
      Intent intent = ShareUtils.shareListing(annotation);
      if (intent != null) {
        startActivity(intent);
      }

      // Log analytics
      HsAnalytics.logEvent("ldp", "open share property", "from ldp");
    }
    else {
      String message = "We're sorry, this property can't be shared at this time.";
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts null, so callers can pass a findViewById result for a view that may not be in the
   * layout.
   */
  private void setSelectedState(View view, boolean selected)
  {
    if (view != null) {
      view.setSelected(selected);
    }
  }

  /**
   * Opens the full-screen gallery activity from the count badge, separate from the in-screen
   * viewer used by grid taps.
   */
  protected void openPhotoGallery(HomeAnnotation annotation)
  {
    Intent intent = new Intent(this, ListingDetailsPhotosActivity.class);
    intent.putExtra("com.aldevex.ANNOTATION", annotation);
    startActivity(intent);
  }

  /**
   * Fades the count badge out over 140 ms and back in. REVERSE with one repeat makes
   * onAnimationRepeat fire at the fully transparent point, where the background is swapped. Does
   * nothing when drawableRes is 0, which the app bar listener passes for transitions it ignores,
   * or when the badge is not visible.
   */
  protected void animateImageCountBackground(int drawableRes)
  {
    if (imageCountText != null && (imageCountText.getVisibility() == View.VISIBLE) && drawableRes != 0) {
      final Drawable drawable = ContextCompat.getDrawable(this, drawableRes);
      if (drawable != null) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(140);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
          @Override
          public void onAnimationStart(Animation animation)
          {

          }

          @Override
          public void onAnimationEnd(Animation animation)
          {

          }

          @Override
          public void onAnimationRepeat(Animation animation)
          {
            imageCountText.setBackground(drawable);
          }
        });
        imageCountText.startAnimation(animation);
      }
    }
  }

  /**
   * Uses the same fade-out-and-back to swap the title at its invisible midpoint. Expanded mode
   * renders the title as HTML with the expanded color and a shadow; collapsed mode sets plain text
   * with the collapsed color and no shadow. The toolbar's up icon is tinted with the same color.
   */
  protected void animateTitle(final String title, final boolean toolbarExpanded)
  {
    if (titleView != null) {
      Animation animation = new AlphaAnimation(1.0f, 0.0f);
      animation.setDuration(140);
      animation.setRepeatMode(Animation.REVERSE);
      animation.setRepeatCount(1);
      animation.setAnimationListener(new Animation.AnimationListener()
      {
        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
          // Set new text
          titleView.setText(toolbarExpanded ? Html.fromHtml(title) : title);

          int color;
          if (toolbarExpanded) {
            // Expanded appearance
            color = ContextCompat.getColor(ListingDetailsActivity.this, R.color.listing_details_toolbar_text_color_expanded);

            int shadowColor = ContextCompat.getColor(ListingDetailsActivity.this, R.color.listing_details_toolbar_text_shadow_color);

            titleView.setTextColor(color);
            titleView.setShadowLayer(2.0f, 0.0f, 2.0f, shadowColor);
          }
          else {
            // Collapsed appearance
            color = ContextCompat.getColor(ListingDetailsActivity.this, R.color.listing_details_toolbar_text_color_collapsed);

            titleView.setTextColor(color);
            titleView.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
          }

          Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
          if (toolbar != null) {
            Drawable icon = toolbar.getNavigationIcon();
            if (icon != null) {
              icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
          }
        }
      });
      titleView.startAnimation(animation);
    }
  }

  /**
   * Starts a details fetch and keeps the task for onStart and onStop. An error shows a dialog
   * whose Retry calls this method again with the same URL and whose Cancel finishes the screen;
   * success parses the JSON against the annotation, binds it with the toolbar expanded and sets
   * detailsLoaded.
   */
  protected void loadListingDetails(final String url)
  {
    detailsTask = new JsonFetchTask(annotation, new JsonFetchTask.Callback()
    {
      @Override
      public void onError(Exception error)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(ListingDetailsActivity.this);
        builder.setTitle("Error").setMessage("There was an issue trying to load the property data. Try again?")
            .setPositiveButton("Retry", new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                loadListingDetails(url);
              }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                finish();
              }
            });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
      }

      @Override
      public void onSuccess(com.google.gson.JsonElement json)
      {
        // Update data
        listingDetails = ListingDetailsParser.parseListingDetails(json, annotation);

        // Build ui
        bindListingDetails(listingDetails, true);
        detailsLoaded = true;
      }
    });
    detailsTask.execute(url);
  }

  /**
   * Fetches conversations only while the adapter is not loaded. Errors other than
   * ChatAuthenticationException are dropped; an auth error while isStarted() holds closes the
   * panel and starts chat onboarding.
   */
  protected void loadRecentConversations()
  {
    if (!recentConversationsAdapter.isLoaded()) {
      conversationsTask = new ConversationsFetchTask(new ConversationsFetchTask.Callback()
      {
        @Override
        public void onError(Exception error)
        {
          if (isStarted() && error instanceof ChatAuthenticationException) {
            hideRecentConversations(null);
            ChatManager.startOnBoarding(ListingDetailsActivity.this, (ChatAuthenticationException) error, true);
          }
        }

        @Override
        public void onConversationsLoaded(List<ChatConversation> chatConversations)
        {
          recentConversationsAdapter.setConversations(chatConversations, false);
        }
      });
      conversationsTask.execute();
    }
  }

  // Activity
  @Override
  public void onBackPressed()
  {
    // Back closes the topmost overlay in this order: photo viewer, request sheet, chat panel; only
    // with none of them visible does the activity handle Back itself.
    View view = findViewById(R.id.photo_fragment_container);
    if (view != null && view.getVisibility() == View.VISIBLE) {
      togglePhotoViewer(false, 0);
    }
    else {
      view = findViewById(R.id.request_info_container);
      if (view != null && view.getVisibility() == View.VISIBLE) {
        hideRequestContainer(null);
      }
      else {
        view = findViewById(R.id.chat_with_container);
        if (view != null && view.getVisibility() == View.VISIBLE) {
          hideRecentConversations(null);
        }
        else {
          super.onBackPressed();
        }
      }
    }
  }

  /**
   * Every item is reported as handled; only the up button acts, by finishing, which also returns a
   * changed annotation.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    switch (id) {
      case android.R.id.home:
        finish();
        break;
    }

    return true;
  }

  // Favorites Listener
  @Override
  public void onFavoriteError(Exception error, String listingKey)
  {
    // After a failed favorite request the button is reset to what FavoritesManager now holds for
    // that key.
    boolean isFavorite = FavoritesManager.getInstance().isFavorite(listingKey);
    setSelectedState(findViewById(R.id.btn_save), isFavorite);
  }

  @Override
  public void onFavoriteChanged(FavoriteEvent event)
  {
  }

  // Activity Results
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only the CommuteTime request code is handled: the current tab's fragment is fetched through
    // the adapter, which returns the existing fragment when one is attached, and its commute
    // widget is refreshed.
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == WidgetType.CommuteTime.ordinal()) {
      ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
      if (viewPager != null) {
        ListingDetailsPagerAdapter adapter = (ListingDetailsPagerAdapter) viewPager.getAdapter();
        if (adapter != null) {
          ListingDetailsTabFragment fragment = adapter.instantiateTabFragment(viewPager, viewPager.getCurrentItem());
          fragment.refreshWidget(WidgetType.CommuteTime);
        }
      }
    }
  }

  // Listing Details Adapter
  public class ListingDetailsPagerAdapter extends android.support.v13.app.FragmentPagerAdapter
  {
    /**
     * Tabs from the parsed details, one page each; getCount, getItem and getPageTitle index into
     * this list.
     */
    List<ListingDetailsTab> tabs;

    /**
     * Routed through instantiateTabFragment so every page, new or reused, gets the current
     * scroll-to-top setting.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      return instantiateTabFragment(container, position);
    }

    public ListingDetailsPagerAdapter(FragmentManager fm, List<ListingDetailsTab> tabs)
    {
      super(fm);
      this.tabs = tabs;
    }

    /**
     * The base class reuses the fragment already attached for this position or creates one through
     * getItem; the result is told to scroll to top only while the app bar is EXPANDED.
     */
    @SuppressWarnings("deprecation")
    public ListingDetailsTabFragment instantiateTabFragment(ViewGroup container, int position)
    {
      ListingDetailsTabFragment tabFragment = (ListingDetailsTabFragment) super.instantiateItem(container, position);
      tabFragment.setScrollToTop(appBarState == AppBarStateChangeListener.State.EXPANDED);
      return tabFragment;
    }

    @Override
    public Fragment getItem(int position)
    {
      return ListingDetailsTabFragment.newInstance(tabs.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      // Titles are upper-cased here, so the tab titles in the details can be in any case.
      return tabs.get(position).getTitle().toUpperCase();
    }

    @Override
    public int getCount()
    {
      return tabs.size();
    }
  }
}
