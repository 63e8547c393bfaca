/*
 * Lists the auto-email entries passed in the launching intent. Tapping one starts MatchLoadTask,
 * which asks MatrixService in the background for the listing ids matching that entry's key. A
 * non-empty result becomes a list-search FilterCriteria, which is either returned to the caller
 * when the layout has a NavigationBar or opened in a map activity. An empty result shows a toast
 * and errors show a message or the agent login screen. onStop cancels the task that is still
 * running.
 */
package com.aldevex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.apis.MraKeyValue;
import com.aldevex.apis.matrix.MatrixService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.error.ResponseException;
import com.aldevex.search.HomeOptions;
import com.aldevex.widgets.NavigationBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AutoEmailsActivity extends BaseActivity {
	
	private static final String TAG = AutoEmailsActivity.class.getSimpleName();
	
	private AutoEmailsAdapter emailAdapter;
	private MatchLoadTask matchLoadTask;
	/**
	 * True only when the layout has a NavigationBar; it picks between returning the search as a
	 * result and launching the map activity.
	 */
	private boolean returnResultToCaller;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_auto_email);
		
		emailAdapter = new AutoEmailsAdapter();
		
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(emailAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MraKeyValue keyValue = (MraKeyValue) emailAdapter.getItem(position);
				loadMatchesFor(keyValue);
			}
		});
		
		NavigationBar nav = (NavigationBar) findViewById(android.R.id.title);
		if (nav != null) {
			nav.setBackNavigation(getString(R.string.auto_emails_title));
			nav.setNavigationBarListener(new NavigationBar.NavigationBarListener() {
				@Override public void onTitleChanged(CharSequence mainTitle, CharSequence subTitle) { }
				@Override public void onContactClicked() { }
				@Override public void onSearchClicked() { }
				@Override
				public void getInputView() {
					// This callback acts as the bar's back action and finishes the screen unless
					// it is already finishing.
					if (!isFinishing()) {
						finish();
					}
				}
			});
			returnResultToCaller = true;
		}
		
		Intent intent = getIntent();
		// The key-value entries shown in the list; each key is later sent to getAutoEmails.
		ArrayList<MraKeyValue> emails = intent.getParcelableArrayListExtra("com.aldevex.AUTO_EMAILS");
		emailAdapter.addItems(emails);
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (matchLoadTask != null) {
			// A cancelled task never calls onPostExecute, so the loading view is hidden and the
			// field is cleared here, and the match handling is skipped.
			matchLoadTask.cancel(true);
			if (matchLoadTask.loadingView != null) {
				matchLoadTask.loadingView.setVisibility(View.GONE);
			}
			matchLoadTask = null;
		}
	}
	
	/**
	 * The inflated row layout itself is the TextView, so the holder keeps just that one view.
	 */
	private static class ResultViewHolder {
		TextView label;
	}
	
	class AutoEmailsAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private ArrayList<MraKeyValue> items;
		
		public AutoEmailsAdapter() {
			inflater = LayoutInflater.from(AutoEmailsActivity.this);
			items = new ArrayList<>();
		}
		
		public void addItems(ArrayList<MraKeyValue> dsItems) {
			items.addAll(dsItems);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is the row id, since entries carry no id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ResultViewHolder holder;
			// New rows are inflated and tagged with a holder; recycled rows reuse their stored
			// holder.
			if (convertView == null) {
				view = inflater.inflate(R.layout.list_generic_item, parent, false);
				holder = new ResultViewHolder();
				holder.label = (TextView) view;
				view.setTag(holder);
			} else {
				holder = (ResultViewHolder) convertView.getTag();
			}
			holder.label.setText(items.get(position).getValue());
			return view;
		}
	}
	
	/**
	 * matchKeys is set only when the request succeeds, and onMatchesLoaded reads it only when no
	 * error came back.
	 */
	class MatchLoadTask extends AsyncTask<String, Long, Exception> {

		Context context;
		private String[] matchKeys;
		private View loadingView;
		
		public MatchLoadTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			loadingView = findViewById(R.id.loading_list_items);
			if (loadingView != null) {
				TextView loadingText = (TextView) loadingView.findViewById(R.id.loading_list_text);
				loadingText.setText(getString(R.string.loading_auto_emails));
				loadingView.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected Exception doInBackground(String... params) {
			MatrixService service = MatrixService.getInstance();
			Exception error = null;
			try {
				// params[0] is the key of the tapped entry, passed by loadMatchesFor.
				List<String> matches = service.getAutoEmails(params[0]);
				matchKeys = matches.toArray(new String[matches.size()]);
			} catch (IOException | AldeVexException e) {
				error = e;
			}
			return error;
		}
		
		 @Override
        protected void onPostExecute(Exception result) {
			 onMatchesLoaded(result);
         }
		
		protected void onMatchesLoaded(Exception error) {
			
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			
			if (error == null) {
				
				if (matchKeys.length != 0) {
					openSearchResults(matchKeys);
				} else {
					Toast.makeText(context, "No properties match", Toast.LENGTH_LONG).show();
				}
			} else {
				// Branch order matters: an IOException is handled first, then ResponseException
				// opens the agent login with request 1, then any remaining AldeVexException gets
				// the generic message.
				if (error instanceof IOException) {
					showError(getString(R.string.network_problem), true);
				} else if (error instanceof ResponseException) {
		            // prompt the agent to log in again
					Intent intent = new Intent(AutoEmailsActivity.this, AgentLoginActivity.class);
					startActivityForResult(intent, 1);
				} else if (error instanceof AldeVexException) {
					showError(getString(R.string.an_error_has_occurred), true);
				}
			}
			
			// Cleared at the end, so onStop has no finished task left to cancel.
			matchLoadTask = null;
		}
		
	}
	
	protected void openSearchResults(String[] ids) {
		
		// The matched ids go in as secondary ids for a list search with GPS mode off.
		FilterCriteria filterCriteria = FilterCriteria.create();
		filterCriteria.setSecondaryIds(ids);
		filterCriteria.setSearchType(HomeOptions.SearchType.LIST);
		filterCriteria.setGpsMode(false);
		
		if (returnResultToCaller) {
			Intent data = new Intent()
					.putExtra("com.aldevex.FILTER_CRITERIA", filterCriteria);
			setResult(Activity.RESULT_OK, data);
			finish();
		} else {
			
			// Create the intent
			BaseApplication app = (BaseApplication) getApplicationContext();

			Intent intent;
			try {
				// The map activity class is looked up by name at runtime; if it is not found, the
				// MapActivity from this package is used.
				intent = new Intent(app, BaseApplication.loadClass("activities.MapActivity"));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				intent = new Intent(app, MapActivity.class);
			}
			intent.setAction(Intent.ACTION_SEARCH);
			intent.putExtra("com.aldevex.FILTER_CRITERIA", filterCriteria);
			
			startActivity(intent);
		}
	}
	
	protected void loadMatchesFor(MraKeyValue keyValue) {
		// Each tap replaces the field with the newest task, and that task is the one onStop
		// cancels.
		matchLoadTask = new MatchLoadTask(this);
		matchLoadTask.execute(keyValue.getKey());
	}
}
