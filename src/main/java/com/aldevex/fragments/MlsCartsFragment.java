/*
 * Lists the user's carts and, when a row is tapped, either fetches that cart's property ids to
 * open them as search results, opens the contacts screen, or posts a save-to event carrying the
 * chosen cart's key. onCreate starts a CartListTask, unless a state restore can reuse data kept
 * from an earlier load. The task fetches the carts off the main thread, adds a contact-carts row
 * when the fragment is not shown as a dialog, fills CartsAdapter and keeps the list with
 * setRetrievedDataList. Taps go through onCartSelected, which may start a CartDetailsTask whose
 * result feeds openSearchResults. onStop cancels running tasks, and if a list load was cut short,
 * onStart runs it again.
 */
package com.aldevex.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.SaveToEvent;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.Logger;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;

public class MlsCartsFragment extends BaseDataFragment<MraCartInfo> {

    public static final String TAG = MlsCartsFragment.class.getSimpleName();

    /**
     * Created in onCreate, before any view exists, so a restore can refill it and
     * createContentView can attach it to the list.
     */
    protected CartsAdapter cartsAdapter;
    /**
     * Non-null while a list load is running; onCartsLoaded clears it, and createContentView and
     * onStop read it to tell whether a load is still pending.
     */
    protected CartListTask cartListTask;
    /**
     * When set, a tapped cart is posted through this event instead of being opened, and its
     * annotation is passed to getCarts as a filter.
     */
    protected SaveToEvent saveToEvent;

    private boolean hideHeader;
    /**
     * Last details fetch started by onCartSelected, cancelled in onStop.
     */
    private CartDetailsTask cartDetailsTask;
    /**
     * Set by onStop when it cancels an unfinished list load, so that onStart restarts the load
     * once.
     */
    private boolean reloadCartsOnStart;

    public static MlsCartsFragment newInstance() {
        return newInstance(false);
    }

    public static MlsCartsFragment newInstance(boolean hideHeader) {
        MlsCartsFragment frag = new MlsCartsFragment();

        Bundle args = new Bundle();
        args.putBoolean("hide_header", hideHeader);

        frag.setArguments(args);

        return frag;
    }

    /**
     * Creates the instance used to pick a target cart; the header is hidden and onCartSelected
     * will post the given event.
     */
    public static MlsCartsFragment newSaveToInstance(SaveToEvent event) {
        MlsCartsFragment frag = new MlsCartsFragment();

        Bundle args = new Bundle();
        args.putBoolean("hide_header", true);
        args.putParcelable("save_to_event", event);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cartsAdapter = new CartsAdapter();

        // The event is read here, and not only in createContentView, so that it is set before
        // loadCarts starts the task that reads it.
        Bundle args = getArguments();
        if (args != null) {
            saveToEvent = args.getParcelable("save_to_event");
        }

        // On restore, the list kept by the last successful load is reused; without one, a reload
        // happens only when handleCurrentException(true) returns false.
        if (savedInstanceState != null) {
            List<MraCartInfo> retrieved = getRetrievedDataList();
            if (retrieved != null) {
                // We have already retrieved data
                cartsAdapter.setCarts(retrieved);
            } else if (!handleCurrentException(true)) {
                loadCarts();
            }
        } else {
            // First time running
            loadCarts();
            // The screen view is reported on first creation only, not on restore.
            HsAnalytics.sendScreenView("mls carts");
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mls_carts, container, false);
        if (view != null) {
            Bundle args = getArguments();
            if (args != null) {
                hideHeader = args.getBoolean("hide_header");
                saveToEvent = args.getParcelable("save_to_event");
            }

            View titleView = view.findViewById(R.id.carts_list_title);
            if (titleView != null) {
                // The title is hidden either when the arguments ask for it or when the fragment is
                // shown as a dialog.
                if (hideHeader || getShowsDialog()) {
                    titleView.setVisibility(View.GONE);
                }
            }

            ListView lv = (ListView) view.findViewById(android.R.id.list);
            if (lv != null) {
                lv.setAdapter(cartsAdapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A tap on the row already being handled is ignored; the save-to and
                        // contacts paths reset progressIndex to -1 at once, so those rows can be
                        // tapped again.
                        if (progressIndex != position) {
                            progressIndex = position;
                            onCartSelected(view, (MraCartInfo)parent.getAdapter().getItem(position));
                        }
                    }
                });

                if (MraApiGateway.getInstance().isCartSupported()) {
                    lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        }

                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                // Starts another load when scrolling stops near the end: with 20
                                // rows the limit is 20-1-3 = 16, so any stop with row 16 or later
                                // visible triggers it.
                                if (view.getLastVisiblePosition() >= view.getCount() - 1 - 3) {
                                    cartListTask = new CartListTask();
                                    cartListTask.execute();
                                }
                            }
                        }
                    });
                }
            }
            // A task still recorded means the load started earlier has not finished, so the
            // spinner is shown again on this newly built view.
            if (cartListTask != null) {
                // The request wasn't done executing
                setLoadingVisible(true);
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (reloadCartsOnStart) {
            reloadCartsOnStart = false;
            loadCarts();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A cancelled list load delivers no rows, so the flag below makes onStart repeat it.
        if (cartListTask != null) {
            TaskUtils.cancelTask(cartListTask, true);
            cartListTask = null;
            setLoadingVisible(false);
            reloadCartsOnStart = true;
        }
        TaskUtils.cancelTask(cartDetailsTask, true);
    }

    @Override
    public int getFallbackStyle() {
        return R.id.user_account_fragment_container;
    }

    @Override
    public int getTitleResId() {
        return R.string.my_carts;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Used on first creation, on restore without data, on restart and from onSessionExpired; the
     * running task is kept in cartListTask.
     */
    protected void loadCarts() {
        cartListTask = new CartListTask();
        cartListTask.execute();
    }

    protected void onCartSelected(View listItem, MraCartInfo cart) {
        if (saveToEvent != null) {
            // Annotation id 4 and the cart key are written into the shared event before it is
            // posted; no fetch runs on this path.
            saveToEvent.setAnnotationId(4);
            saveToEvent.setContactName(cart.getKey());
            AppEventBus.postEvent(saveToEvent);
            progressIndex = -1;
        } else {
            // The synthetic row added by CartListTask is recognised by its key, compared ignoring
            // case.
            boolean isContactCart = "contactCartIdButton".equalsIgnoreCase(cart.getKey());

            // Ordinary carts outside dialog mode load their property ids in the background; the
            // contact row, or any row while shown as a dialog, opens ContactsFragment instead.
            if (!getShowsDialog() && !isContactCart) {
                cartDetailsTask = new CartDetailsTask(listItem, cart.getValue());
                cartDetailsTask.execute(cart);

                HsAnalytics.logEvent("mls integration", "view cart", "from mls menu");
            } else {
                FragmentUtil.showFragment(getFragmentManager(), ContactsFragment.newInstance(true), new Pair[0]);

                HsAnalytics.logEvent("mls integration", isContactCart ? "view contact cart" : "access contacts", "from mls menu");
                progressIndex = -1;
            }
        }
    }

    /**
     * A session expiry only triggers a fresh cart list load.
     */
    @Override
    public void onSessionExpired() {
        loadCarts();
    }

    @Override
    public void getInputView() {
        showRetryDialog(this);
    }

    /**
     * Posts SELECT_DEFAULT to the event bus, and closes the fragment as well when it is shown as a
     * dialog.
     */
    @Override
    public void onLoggedOut() {
        AppEventBus.postEvent(ContactMenuOption.SELECT_DEFAULT);
        if (getShowsDialog()) {
            dismiss();
        }
    }

    /**
     * Turns a non-empty id list into a my-cart FilterCriteria posted inside an AnnotationEvent; an
     * empty list only shows a toast, and only while an activity is attached.
     */
    protected void openSearchResults(List<String> propertyIds, String cartName) {
        if (propertyIds.size() > 0) {
            Logger.debug(TAG, "Loaded " + propertyIds.size() + " properties");

            FilterCriteria criteria = SearchCriteriaFactory.forMyCart(cartName, propertyIds);

            AppEventBus.postEvent(new AnnotationEvent(criteria));
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.no_cart_properties, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adapter over its own list of carts, inflating a generic loadable item for each row.
     */
    class CartsAdapter extends BaseApiAdapter {
        private List<MraCartInfo> cartList = new ArrayList<>();

        public CartsAdapter() {
            super(getActivity());
        }

        public void setCarts(List<MraCartInfo> carts) {
            // Replaces the rows already held.
            cartList.clear();
            // The items are copied into the adapter's list, so later changes to the caller's list
            // do not alter the rows.
            cartList.addAll(carts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return cartList == null ? 0 : cartList.size();
        }

        @Override
        public Object getItem(int position) {
            return cartList.get(position);
        }

        /**
         * The contact row is drawn in the primary colour and centred horizontally; other rows use
         * the default text colour and are only centred vertically, each showing the cart's value.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_generic_loadable_item, parent, false);
            }
            if (convertView != null) {
                TextView textView = (TextView)convertView.findViewById(android.R.id.text1);
                if (textView != null) {
                    MraCartInfo cart = cartList.get(position);

                    boolean isContactCart = "contactCartIdButton".equalsIgnoreCase(cart.getKey());

                    int resourceId = isContactCart ? R.color.primary_color : R.color.default_text;

                    textView.setText(cart.getValue());
                    textView.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), resourceId));
                    textView.setGravity(isContactCart ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL);
                }
            }
            return convertView;
        }
    }

    /**
     * Fetches the property ids of one cart while a progress indicator is shown on the tapped row.
     */
    class CartDetailsTask extends AsyncTask<MraCartInfo, Void, Exception> {
        private List<String> propertyIds = new ArrayList<>();
        private View cartView;
        private String cartName;

        public CartDetailsTask(View cartView, String cartName) {
            this.cartView = cartView;
            this.cartName = cartName;
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(cartView, true);
        }

        @Override
        protected Exception doInBackground(MraCartInfo... params) {
            try {
                // params[0] is the cart given to execute in onCartSelected; errors are returned
                // instead of thrown so that they are handled on the main thread in onFetchDone.
                propertyIds = MraApiGateway.getInstance().getCartItems(params[0]);
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        /**
         * Cancellation only hides the row's progress; no results are opened.
         */
        @Override
        public void onCancelled(Exception result) {
            onFetchCancelled(result);
        }

        @Override
        public void onPostExecute(Exception result) {
            onFetchDone(result);
        }

        public void onFetchCancelled(Exception result) {
            setProgressVisible(cartView, false);
        }

        /**
         * Hides the row progress, passes the result to handleException, opens results only when
         * there was no error, then records the result with setException.
         */
        public void onFetchDone(Exception result) {
            setProgressVisible(cartView, false);
            handleException(result);
            if (result == null && propertyIds != null) {
                openSearchResults(propertyIds, cartName);
            }
            setException(result);
        }
    }

    class CartListTask extends AsyncTask <String, Void, Exception> {

        private List<MraCartInfo> carts;

        @Override
        protected void onPreExecute() {
            setLoadingVisible(true);
        }

        @Override
        protected Exception doInBackground(String... params) {
            try {
                // The save-to event's annotation is passed as a filter when one exists; otherwise
                // getCarts receives null.
                HomeAnnotation homeAnnotation = saveToEvent != null ? saveToEvent.getAnnotation() : null;

                carts = MraApiGateway.getInstance().getCarts(homeAnnotation);

                // Now add the contacts cart button
                if (!getShowsDialog()) {
                    // The key here must match the checks in onCartSelected and
                    // CartsAdapter.getView.
                    carts.add(new MraCartInfo("contactCartIdButton", "View Contact Carts", -1));
                }
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        @Override
        public void onPostExecute(Exception result) {
            onCartsLoaded(result);
        }

        /**
         * On error the adapter keeps its previous rows, while the list and the error are still
         * recorded and the task reference is cleared.
         */
        public void onCartsLoaded(Exception ex) {
            setLoadingVisible(false);
            handleException(ex);
            if (ex == null) {
                cartsAdapter.setCarts(carts);
                // Outside dialog mode the added contact row means a successful load has at least
                // one row, so the empty view stays hidden.
                setEmptyVisible(carts == null || carts.size() == 0);
            }

            // Store the carts for saving with the state.
            setRetrievedDataList(carts);
            setException(ex);
            // Cleared last so that createContentView and onStop see no pending load.
            cartListTask = null;
        }
    }
}
