/*
 * Lists the user's saved searches and turns a selected one into an AnnotationEvent carrying search
 * criteria. SearchLoadTask fetches the list in the background, either from the MRA gateway or by
 * posting stored credentials to a configured URL. It then fills SavedSearchAdapter and stores the
 * result and any error with the base class, so onCreate can reuse them after rotation. Selecting a
 * row either posts criteria at once or, when an MRA API is enabled, runs CartInfoTask to get the
 * search's property uids and posts criteria built from them. onStop cancels running tasks, and
 * onStart restarts a list load it interrupted.
 */
package com.aldevex.fragments;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.R;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.SavedSearchMapper;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.SearchCriteriaFactory;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.Logger;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Displays the user's saved searches.
 * When a search is selected, it applies the search and posts an {@link AnnotationEvent}.
 */
public class SavedSearchesFragment extends BaseDataFragment<SavedSearch>
{

	public static final String TAG = SavedSearchesFragment.class.getSimpleName();

	/**
	 * Holds only the latest list load, since each loadSavedSearches call replaces it; the
	 * lifecycle methods cancel just this one.
	 */
	protected SearchLoadTask searchTask;
	/**
	 * At most one cart lookup is tracked, because openSavedSearch cancels the previous one before
	 * starting another.
	 */
	protected CartInfoTask cartTask;
	protected SavedSearchAdapter searchAdapter;
	/**
	 * Set only when onStop interrupts a running list load, and cleared by the onStart that
	 * reloads.
	 */
	private boolean reloadSearchesOnStart;

	public static SavedSearchesFragment newInstance()
	{
		SavedSearchesFragment fragment = new SavedSearchesFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The adapter is created before any loading, so restored data and task results always have
		// a target.
		searchAdapter = new SavedSearchAdapter();

		if (savedInstanceState != null)
		{
			List<SavedSearch> retrievedSearches = getRetrievedDataList();
			// As long as we still have the fetched data, keep it on rotation
			if (retrievedSearches != null)
			{
				searchAdapter.addSearches(retrievedSearches);
			}
			else
			{
				// Report a pending error if there is one
				if (!handleCurrentException(true))
				{
					// No data and no error to report, so fetch the data again
					loadSavedSearches();
				}
			}
		}
		else
		{
			// This is the first entry into this fragment
			loadSavedSearches();
			// The screen view is logged only on first entry, so rotation doesn't count it again.
			HsAnalytics.sendScreenView("mls saved searches");
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Must pass false for attachToRoot because Android inserts the view automatically
		view = inflater.inflate(R.layout.fragment_saved_searches, container, false);
		if (view != null)
		{
			ListView listView = (ListView) view.findViewById(android.R.id.list);
			listView.setAdapter(searchAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// progressIndex comes from the base class; a tap on the same position as the
					// last opened row is ignored, so a repeated tap doesn't start a second cart
					// load.
					if (progressIndex != position)
					{
						progressIndex = position;
						openSavedSearch(view, (SavedSearch) parent.getAdapter().getItem(position));
					}
				}
			});

			if (MraApiGateway.getInstance().isCartSupported())
			{
				listView.setOnScrollListener(new AbsListView.OnScrollListener()
				{
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState)
					{
						// only load on completion of scroll event
						if (scrollState == SCROLL_STATE_IDLE)
						{
							// Worked example: with 20 rows, 20 - 1 - 3 = 16, so stopping with
							// position 16 or later visible triggers a load. Each load refetches
							// the full list, which addSearches replaces rather than appends.
							if (view.getLastVisiblePosition() >= view.getCount() - 1 - 3)		// get next page before end of list
							{
								loadSavedSearches();
							}
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
					{
						// Not Implemented
					}
				});
			}

			// When the view is recreated and cancelTask with false reports true, the loading
			// indicator is shown again for the search still in progress.
			if (TaskUtils.cancelTask(searchTask, false))
			{
				// continue searching if not done yet
				setLoadingVisible(true);
			}
		}
		return view;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		TaskUtils.cancelTask(cartTask, true);
		// A running list load is cancelled, the spinner is hidden and a reload is flagged for
		// onStart. The cart task is cancelled with no reload, so a pending selection is dropped.
		if (TaskUtils.cancelTask(searchTask, true))
		{
			setLoadingVisible(false);
			reloadSearchesOnStart = true;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (reloadSearchesOnStart)
		{
			reloadSearchesOnStart = false;
			loadSavedSearches();
		}
	}

	@Override
	public String getFragmentTag()
	{
		return TAG;
	}

	@Override
	public int getTitleResId()
	{
		return R.string.saved_searches;
	}

	@Override
	public int getFallbackStyle()
	{
		return R.id.user_account_fragment_container;
	}

	public void loadSavedSearches()
	{
		// A null URL makes the non-MRA path return an empty list instead of fetching.
		searchTask = new SearchLoadTask();
		searchTask.execute(getSearchUrl());
	}

	/**
	 * @return mraSavedSearchListBaseUrl from config
	 */
	protected String getSearchUrl()
	{
		return AppConfig.getInstance().getString("mraSavedSearchListBaseUrl");
	}

	protected void openSavedSearch(View view, SavedSearch search)
	{
		// On the MRA path the selected search itself is passed as the MraCartInfo, and getValue
		// becomes the search name. Otherwise getValue is the saved search and getKey the search
		// text.
		if (MraApiGateway.getInstance().isAnyApiEnabled())
		{
			// Cancel any tasks that haven't completed
			TaskUtils.cancelTask(cartTask, true);

			cartTask = new CartInfoTask(view, search.getValue());
			cartTask.execute(search);

			HsAnalytics.logEvent("mls integration", "view saved search", "from mls menu");
		}
		else
		{
			FilterCriteria filterCriteria = SearchCriteriaFactory.forSavedSearch(search.getValue(), null);
			// Pass the search string as the search text
			filterCriteria.setSearchText(search.getKey());
			AppEventBus.postEvent(new AnnotationEvent(filterCriteria));

			HsAnalytics.logEvent("search", "saved search", "from menu");
		}
	}

	@Override
	public void onSessionExpired()
	{
		// An expired session simply refetches the list.
		loadSavedSearches();
	}

	@Override
	public void getInputView()
	{
		showRetryDialog(this);
	}

	@Override
	public void onLoggedOut()
	{
		AppEventBus.postEvent(ContactMenuOption.SELECT_DEFAULT);
	}

	protected void onPropertiesLoaded(List<String> loadedUids, String searchName)
	{
		setLoadingVisible(false);

		// Runs on the UI thread from CartInfoTask; the uids are used both to build the criteria
		// and, below, as secondary ids.
		Logger.debug(TAG, "Loaded " + loadedUids.size() + " properties");
		Logger.debug(TAG, "PropertyUids: " + loadedUids.toString());
		FilterCriteria filterCriteria = SearchCriteriaFactory.forSavedSearch(searchName, loadedUids);
		// Pass all loaded uids as the search secondary ids
		filterCriteria.setSecondaryIds(loadedUids.toArray(new String[loadedUids.size()]));

		AppEventBus.postEvent(new AnnotationEvent(filterCriteria));
	}

	class SavedSearchAdapter extends BaseApiAdapter
	{
		private ArrayList<SavedSearch> searches = new ArrayList<SavedSearch>();

		public SavedSearchAdapter()
		{
			super(SavedSearchesFragment.this.getActivity());
		}

		public void addSearches(List<SavedSearch> loadedSearches)
		{
			// The contents are replaced, not merged, so repeated loads never duplicate rows.
			searches.clear();
			searches.addAll(loadedSearches);
			// refresh the view
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return searches.size();
		}

		@Override
		public Object getItem(int position)
		{
			return searches.get(position);
		}

		@Override
		public View getView(int position, View existingView, ViewGroup viewGroup)
		{
			View rowView = existingView;

			// use the view if passed in for efficiency
			if (rowView == null)
			{
				// Recycled rows are reused as passed in, and only text1 is overwritten with the
				// search's value.
				rowView = inflater.inflate(R.layout.list_generic_loadable_item, viewGroup, false);
			}

			if (rowView != null)
			{
				TextView nameView = (TextView) rowView.findViewById(android.R.id.text1);
				if (nameView != null)
				{
					nameView.setText(searches.get(position).getValue());
				}
			}

			return rowView;
		}
	}

	class SearchLoadTask extends AsyncTask<String, Integer, Exception>
	{

		private List<SavedSearch> savedSearches;

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPreExecute()
		{
			setLoadingVisible(true);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Exception doInBackground(String... urls)
		{
			// Errors are returned instead of thrown, so onPostExecute on the UI thread can report
			// them; savedSearches is written here and read there.
			Exception downloadException = null;
			try
			{
				if (MraApiGateway.getInstance().isAnyApiEnabled())
				{
					// Special handling for MRA API
					savedSearches = MraApiGateway.getInstance().getSavedSearches();
				}
				else
				{
					// Get the user-saved searches
					if (urls[0] != null)
					{
						HashMap<String, String> params = new HashMap<String, String>();

						SharedPreferences appPrefs = BaseApplication.getAppPreferences();
						// Missing preferences fall back to empty strings, and both values are sent
						// as form fields.
						params.put("email_address", appPrefs.getString("username", ""));
						params.put("password", appPrefs.getString("password", ""));

						// Fetch the array of saved searches
						savedSearches = BaseHttpService.createForm().<ApiTypeResultList<SavedSearch>>fetchModel(urls[0], params, new SavedSearchMapper()).getResultList();
					}
					else
					{
						// return an empty list
						savedSearches = new ArrayList<SavedSearch>();
					}
				}
			}
			catch (Exception ex)
			{
				downloadException = ex;
			}
			return downloadException;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPostExecute(Exception downloadException)
		{
			onSearchesLoaded(downloadException);
		}

		public void onSearchesLoaded(Exception ex)
		{
			setLoadingVisible(false);
			// The adapter changes only on success, but the list and exception are always stored.
			// After a failure, savedSearches stays null and the exception is kept, so a rotated
			// onCreate reports the error instead of showing data.
			handleException(ex);
			if (ex == null)
			{
				// Update the adapter when data is successfully loaded
				searchAdapter.addSearches(savedSearches);
				setEmptyVisible(savedSearches == null || savedSearches.size() == 0);
			}
			setRetrievedDataList(savedSearches);
			setException(ex);
		}
	}

	class CartInfoTask extends AsyncTask<MraCartInfo, Integer, Exception>
	{
		/**
		 * Starts as an empty list, but the gateway result may be null, which onCartInfoLoaded
		 * checks.
		 */
		private List<String> propertyUids = new ArrayList<String>();
		private String searchName;
		private View anchorView;

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPreExecute()
		{
			setProgressVisible(anchorView, true);
		}

		public CartInfoTask(View loadingView, String mlsSearchName)
		{
			searchName = mlsSearchName;
			// anchorView is the tapped row, so the progress indicator appears on that row.
			anchorView = loadingView;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Exception doInBackground(MraCartInfo... cartInfos)
		{
			Exception fetchException = null;
			try
			{
				// Special handling for MRA API
				propertyUids = MraApiGateway.getInstance().getCartItems(cartInfos[0]);
			}
			catch (Exception ex)
			{
				fetchException = ex;
			}
			return fetchException;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPostExecute(Exception fetchException)
		{
			onCartInfoLoaded(fetchException);
		}

		@Override
		protected void onCancelled()
		{
			// After a cancel, AsyncTask skips onPostExecute, so this is the only place the row's
			// progress is cleared in that case.
			setProgressVisible(anchorView, false);
		}

		public void onCartInfoLoaded(Exception ex)
		{
			setProgressVisible(anchorView, false);
			handleException(ex);
			// Criteria are posted only on success with a non-null uid list, while the exception is
			// stored either way.
			if (ex == null && propertyUids != null)
			{
				onPropertiesLoaded(propertyUids, searchName);
			}
			setException(ex);
		}
	}
}
