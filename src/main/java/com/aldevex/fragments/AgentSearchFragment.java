/*
 * Lets the user search an agent roster over the network, lists the results, and opens a details
 * screen when an agent is chosen. Text typed into ProgressEditText starts an AgentSearchTask,
 * which calls AgentSearchService off the main thread. The task then hands the results to the
 * adapter or the exception message to the error display. searchTask, lastSearchQuery and
 * initialListEmpty are shared by the text listener, the lifecycle callbacks and the task. onStop
 * cancels a running search and onStart restarts it, while saved state keeps the list, the query
 * and whether a search was running.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.adapters.AgentRosterAdapter;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AppEventBus;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.AgentSearchService;
import com.aldevex.models.RosterAgent;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.ProgressEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AgentSearchFragment extends BaseDialogFragment {
    public static final String TAG = AgentSearchFragment.class.getSimpleName();

    protected ProgressEditText searchField;
    protected AgentRosterAdapter agentAdapter;
    /**
     * Each new search replaces this reference after asking TaskUtils to cancel the previous one.
     * onStart checks it for a search that onStop cancelled.
     */
    protected AgentSearchTask searchTask;
    /**
     * The last query sent. It is used to skip repeated text and to decide whether clearing resets
     * the list, and it is restored from saved state.
     */
    protected String lastSearchQuery;
    protected TextView noResultsView;

    /**
     * Read from config when the fragment is constructed and again by resetSearch. After any
     * successful search it becomes true, so a view rebuilt on return keeps the results.
     */
    protected boolean initialListEmpty = AppConfig.getInstance().isEnabled("mraEmptyInitialAgentList");

    public static AgentSearchFragment newInstance() {
        AgentSearchFragment fragment = new AgentSearchFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public int getFallbackStyle() {
        return R.id.user_account_fragment_container;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built here rather than with the view, so the restored agent list survives
        // when the view is recreated.
        agentAdapter = new AgentRosterAdapter(getActivity());
        if(savedInstanceState != null) {
            List<RosterAgent> agents = savedInstanceState.getParcelableArrayList("agents");
            agentAdapter.setAgents(agents);

            // The saved value is the field's text at save time, which may differ from the last
            // query actually searched.
            lastSearchQuery = savedInstanceState.getString("lastSearch");
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_agent_search, container, false);
        if(root != null) {
            noResultsView = (TextView) root.findViewById(R.id.no_results);

            searchField = (ProgressEditText) root.findViewById(R.id.agent_search_progress_edit_text);
            searchField.setTextChangeListener(new ProgressEditText.TextSearchListener() {
                @Override
                public void onTextSearch(String searchText) {
                    // Empty text and a repeat of the last query start nothing. For example, typing
                    // "smi" then "smit" cancels the smi search and starts a smit search.
                    if(!TextUtils.isEmpty(searchText) && !searchText.equals(lastSearchQuery)) {
                        lastSearchQuery = searchText;

                        TaskUtils.cancelTask(searchTask, true);
                        searchTask = new AgentSearchTask();
                        searchTask.execute(searchText);
                    }
                }

                @Override
                public void onCleared() {
                    // Clearing when no query was sent does nothing; otherwise the list goes back
                    // to its initial state.
                    if(!TextUtils.isEmpty(lastSearchQuery)) {
                        resetSearch();
                    }
                }
            });

            RecyclerView recyclerView = (RecyclerView)root.findViewById(R.id.agent_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(agentAdapter);

            // A fresh view loads the initial list. A restored view only repeats the search that
            // was running when state was saved, using the restored query.
            if(savedInstanceState == null) {
                loadAgents();
            } else {
                boolean isSearching = savedInstanceState.getBoolean("isSearching", false);
                if(isSearching) {
                    searchTask = new AgentSearchTask();
                    searchTask.execute(lastSearchQuery);
                }
            }
        }

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

        AppEventBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so agent taps arrive as events only while this screen is
        // in the foreground.
        AppEventBus.register(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        if(activity != null) {
            // The window resizes for the keyboard while this screen is started and is set back to
            // pan in onStop.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // A search cancelled by onStop is run again with the same query.
        if(searchTask != null && searchTask.isCancelled()) {
            searchTask = new AgentSearchTask();
            if(!TextUtils.isEmpty(lastSearchQuery)) {
                searchTask.execute(lastSearchQuery);
            } else {
                searchTask.execute();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        TaskUtils.cancelTask(searchTask, true);

        Activity activity = getActivity();
        if(activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(agentAdapter != null) {
            outState.putParcelableArrayList("agents", new ArrayList<RosterAgent>(agentAdapter.getAgents()));
        }

        if(searchField != null) {
            String searchText = searchField.getText().toString();
            outState.putString("lastSearch", searchText);
        }

        // The boolean from TaskUtils is stored as isSearching and decides whether
        // createContentView restarts the search.
        boolean isTaskRunning = TaskUtils.cancelTask(searchTask, false);
        outState.putBoolean("isSearching", isTaskRunning);
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        return R.string.agent_search;
    }

    /**
     * Called through AppEventBus with the agent picked in the list, and opens that agent's
     * details.
     */
    public void onEvent(RosterAgent agent) {
        RosterAgentDetailsFragment fragment = RosterAgentDetailsFragment.newInstance(agent);
        FragmentUtil.showFragment(getFragmentManager(), fragment);
    }

    protected void resetSearch() {
        agentAdapter.clear();
        lastSearchQuery = null;
        setNoResultsVisible(false);
        // Rereads the config flag, so the true value set by a successful search does not keep the
        // list empty after clearing.
        initialListEmpty = AppConfig.getInstance().isEnabled("mraEmptyInitialAgentList");

        loadAgents();
    }

    /**
     * Runs a search with no arguments, which becomes an empty query, unless the initial list is
     * configured to start empty.
     */
    private void loadAgents() {
        if (!initialListEmpty) {
            TaskUtils.cancelTask(searchTask, true);
            searchTask = new AgentSearchTask();
            searchTask.execute();
        }

    }

    protected void setNoResultsVisible(boolean visible) {
        if(noResultsView != null) {
            noResultsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    class AgentSearchTask extends AsyncTask<String, Void, Exception> {
        List<RosterAgent> results = new ArrayList<>();

        @Override
        protected Exception doInBackground(String... params) {
            return searchRoster(params);
        }

        @Override
        protected void onPreExecute() {
            //Show progress
            if(searchField != null) {
                searchField.setProgressShown(true);
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            handleSearchResult(result);
        }

        protected Exception searchRoster(String[] params) {
            Exception exception = null;
            // loadAgents and onStart may execute the task with no arguments, which becomes an
            // empty query here.
            String query = (params.length > 0 ? params[0] : "");

            try {
                AgentSearchService agentSearchService = new AgentSearchService();
                results = agentSearchService.searchAgents(query);
            } catch (AldeVexException | IOException e) {
                exception = e;
            }

            return exception;
        }

        protected void handleSearchResult(Exception exception) {
            //Hide progress text
            if(searchField != null) {
                searchField.setProgressShown(false);
            }

            if(exception == null) {
                if(agentAdapter != null) {
                    agentAdapter.setAgents(results);
                }

                // A successful search with null or zero results shows the no-results message.
                setNoResultsVisible(results == null || results.size() == 0);

                // After any success, later initial loads are skipped until resetSearch rereads the
                // flag.
                initialListEmpty = true;

                HsAnalytics.logEvent("agent roster", "search agent roster");
            } else{
                // On failure the previous list is left as it was and only the message is shown.
                showErrorMessage(exception.getMessage(), false);
            }
        }
    }
}
