/*
 * Shows a dialog of chat contacts split into tabbed pages, where a ViewPager builds one ListView
 * per tab and each list is backed by a ContactListAdapter seeded from mlsContacts and
 * phoneContacts. onCreate loads both lists before createContentView sizes the pager, so that order
 * must hold. Text typed in the search field goes through ContactsPagerAdapter.filter to every list
 * already created, and each list runs a ContactFilterTask in the background and swaps in its
 * result on the UI thread. Tapping a real contact row posts a ChatContactEvent that carries
 * shared-element views and the conversation given to newInstance.
 */
package com.aldevex.fragments;

import android.Manifest.permission;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.ChatManager;
import com.aldevex.chat.ContactLookup;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.AppEventBus;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionHelper;
import com.aldevex.util.ViewFinder;
import com.aldevex.widgets.CustomFontEditText;
import com.aldevex.widgets.MultiAvatarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ChatContactsFragment extends BaseDialogFragment {
    public static final String TAG = ChatContactsFragment.class.getSimpleName();

    /**
     * Holds the full participant list plus an optional filtered list, and showingFiltered picks
     * which one backs the count, the items and the views. Header and placeholder rows are ordinary
     * participants marked by their uuid.
     */
    class ContactListAdapter extends BaseAdapter {

        /**
         * True exactly when filteredList is non-null; only setFilteredList changes it.
         */
        private boolean showingFiltered;
        private List<ChatParticipant> filteredList;
        private List<ChatParticipant> participants = new ArrayList<>();
        /**
         * The most recently started filter task, kept so a newer query can cancel it; a cancelled
         * AsyncTask skips onPostExecute, so a superseded result is not shown if the cancel lands
         * before the task finishes.
         */
        private ContactFilterTask filterTask;

        public ContactListAdapter() {

        }

        /**
         * Appends rather than replaces, so successive calls stack sections in call order; null or
         * empty input only triggers a refresh.
         */
        public void addParticipants(List<ChatParticipant> participants) {
            if (participants != null && participants.size() > 0) {
                this.participants.addAll(participants);
            }

            notifyDataSetChanged();
        }

        /**
         * value must be non-null. An empty query clears the filter at once, and any other query is
         * matched asynchronously against the adapter's own participants list.
         */
        public void filter(CharSequence value) {
            if (filterTask != null) {
                filterTask.cancel(true);
            }

            if (value.length() == 0) {
                setFilteredList(null);
            } else {
                filterTask = new ContactFilterTask(participants, new FilterCallback() {
                    @Override
                    public void onFilterResult(List<ChatParticipant> results) {
                        setFilteredList(results);
                    }
                });
                filterTask.execute(new CharSequence[]{value});
            }
        }

        /**
         * Passing null restores the full list, while an empty list shows zero rows.
         */
        public void setFilteredList(List<ChatParticipant> results) {
            this.filteredList = results;
            this.showingFiltered = (filteredList != null);
            notifyDataSetChanged();
        }

        /**
         * position indexes whichever list is currently showing, so it must be below getCount.
         */
        private ChatParticipant getParticipant(int position) {
            return (showingFiltered) ? filteredList.get(position) : participants.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Types are 0 for a header, 1 for a contact and 2 for the no-contacts placeholder; the
            // count must cover every value getItemViewType returns so recycled views match their
            // rows.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            ChatParticipant p = getParticipant(position);
            if (p != null) {
                if ("HEADER_VIEW".equals(p.getUuid())) {
                    return 0;

                } else if ("NO_CONTACTS_VIEW".equals(p.getUuid())) {
                    return 2;
                }
            }
            // Any other uuid, or a null entry, is treated as a normal contact row.
            return 1;
        }

        @Override
        public int getCount() {
            return (showingFiltered) ? filteredList.size() : participants.size();
        }

        @Override
        public Object getItem(int position) {
            return getParticipant(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; click handling works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);

            // A view is inflated only when none is recycled; because view types are reported, a
            // recycled view already has the layout for this row's type.
            if (convertView == null) {
                if (viewType == 0) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_chat_contact_header, parent, false);
                } else if (viewType == 2) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_chat_no_contacts, parent, false);
                } else {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_chat_contact, parent, false);
                }
            }

            ChatParticipant user = getParticipant(position);
            // Each of the three layouts may lack some of these child views, so every lookup is
            // null-checked and only the views present get the participant's full name or avatar.
            TextView name = (TextView) ViewFinder.findView(convertView, android.R.id.text1);
            if (name != null) {
                name.setText(user.getFullName());
            }

            TextView contact_names = (TextView) ViewFinder.findView(convertView, R.id.contact_names);
            if (contact_names != null) {
                contact_names.setText(user.getFullName());
            }

            // MultiAvatarView takes a list of URLs, so the single avatar is wrapped in a
            // one-element list.
            List<String> imageUrls = new ArrayList<>();
            imageUrls.add(user.getAvatarUrl());
            MultiAvatarView avatarView = (MultiAvatarView) ViewFinder.findView(convertView, R.id.avatar_container);
            if (avatarView != null) {
                avatarView.setAvatarUrls(imageUrls);
            }

            return convertView;
        }
    }

    /**
     * Replaced by refreshContacts; search filtering always targets whichever instance is current.
     */
    protected ContactsPagerAdapter pagerAdapter;

    /**
     * Serves two or three pages and caches each page's ListView in pageViews by position, so
     * returning to a page reuses the same list and keeps its filter state.
     */
    class ContactsPagerAdapter extends PagerAdapter {
        SparseArray<View> pageViews;
        private final int pageCount;

        public ContactsPagerAdapter(int pageCount) {
            this.pageCount = pageCount;
            this.pageViews = new SparseArray<>(this.pageCount);
        }

        /**
         * Only pages instantiated so far are filtered; a page created later starts unfiltered
         * until a filter call reaches it.
         */
        public void filter(CharSequence value) {
            for (int i = 0; i < pageViews.size(); i++) {
                int key = pageViews.keyAt(i);
                View v = pageViews.get(key);
                if ( v != null && v instanceof AbsListView){
                    ListAdapter listAdapter = ((AbsListView) v).getAdapter();
                    if (listAdapter != null && listAdapter instanceof ContactListAdapter) {
                        ContactListAdapter contactListAdapter = (ContactListAdapter) listAdapter;
                        contactListAdapter.filter(value);
                    }
                }
            }
        }

        /**
         * Page 1 shows phone contacts, page 2 shows MLS contacts, and any other position shows the
         * combined list. For an empty source, the placeholder is added to the field list itself,
         * so that list holds one row afterwards.
         */
        private ContactListAdapter createPageAdapter(int position) {
            ContactListAdapter listAdapter = new ContactListAdapter();

            if (position == 1) { //FIXME magic numbers
                if (phoneContacts.size() == 0) {
                    phoneContacts.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                }
                listAdapter.addParticipants(phoneContacts);

            } else if (position == 2) { //FIXME magic numbers
                if (mlsContacts.size() == 0) {
                    mlsContacts.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                }
                listAdapter.addParticipants(mlsContacts);

            } else {
                List<ChatParticipant> deviceHeaderList = new ArrayList<>();
                List<ChatParticipant> mlsHeaderList = new ArrayList<>();

                // With both sources empty, the combined page is a single placeholder row.
                if (mlsContacts.size() == 0 && phoneContacts.size() == 0) {
                    mlsHeaderList.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                    listAdapter.addParticipants(mlsHeaderList);
                } else {
                    // The MLS section appears only on a three-page pager. For example, 2 MLS
                    // contacts and 0 phone contacts give ACME header, 2 contacts, YOUR CONTACTS
                    // header and placeholder, which is 5 rows.
                    if (pageCount == 3) {
                        if (mlsContacts.size() > 0) {
                            deviceHeaderList.addAll(mlsContacts);
                            deviceHeaderList.add(0, new ChatParticipant("HEADER_VIEW", "ACME CONTACTS"));
                            listAdapter.addParticipants(deviceHeaderList);
                        } else if (mlsContacts.size() == 0 && phoneContacts.size() > 0){
                            deviceHeaderList.add(new ChatParticipant("HEADER_VIEW", "ACME CONTACTS"));
                            deviceHeaderList.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                            listAdapter.addParticipants(deviceHeaderList);
                        }
                    }

                    if (phoneContacts.size() > 0) {
                        mlsHeaderList.addAll(phoneContacts);
                        // The header is inserted at index 0 after addAll so it sits above its
                        // section.
                        mlsHeaderList.add(0, new ChatParticipant("HEADER_VIEW", "YOUR CONTACTS"));
                        listAdapter.addParticipants(mlsHeaderList);
                    } else {
                        mlsHeaderList.add(new ChatParticipant("HEADER_VIEW", "YOUR CONTACTS"));
                        mlsHeaderList.add(new ChatParticipant("NO_CONTACTS_VIEW", "No contacts found!"));
                        listAdapter.addParticipants(mlsHeaderList);
                    }
                }
            }
            return listAdapter;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            return position == 0 ? "All" : position == 1 ? "Phone" : position == 2 ? "MLS" : "";
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View convertView = null;
            // Returns null when there is no collection or activity, and isViewFromObject then
            // matches no view.
            if (collection != null && getActivity() != null) {
                ListView listView = (ListView) pageViews.get(position);
                if (listView == null) {
                    listView = new ListView(getActivity());
                    ContactListAdapter adapter = createPageAdapter(position);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // This position is the row index inside the list; it shadows the page
                            // position of the enclosing method.
                            onContactClick(parent, view, position);
                        }
                    });
                    // Cached before being attached, so destroyItem only detaches the view and a
                    // later instantiateItem re-adds the same ListView.
                    pageViews.put(position, listView);
                }

                ViewGroup.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
                convertView = listView;
                collection.addView(listView, layoutParams);
            }
            return convertView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the ListView returned by instantiateItem.
            if (container != null && object != null && object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        /**
         * Header and placeholder rows are ignored. For a contact row, the avatar and name views
         * get transition names and are paired with those names, so a receiver of the event can run
         * a shared-element transition.
         */
        protected void onContactClick(AdapterView parent, View view, int position) {
            ChatParticipant participant = (ChatParticipant) parent.getAdapter().getItem(position);
            if (participant != null && !"HEADER_VIEW".equals(participant.getUuid()) && !"NO_CONTACTS_VIEW".equals(participant.getUuid())) {

                List<Pair<View, String>> sharedElements = new ArrayList<>();

                View avatarContainer = view.findViewById(R.id.avatar_container);
                if (avatarContainer != null) {
                    String transition = getStringOrNull(R.string.transition_photo);
                    ViewCompat.setTransitionName(avatarContainer, getStringOrNull(R.string.transition_photo));
                    sharedElements.add(new Pair<>(avatarContainer, transition));
                }

                View avatarNames = view.findViewById(R.id.contact_names);
                if (avatarNames != null) {
                    String transition = getStringOrNull(R.string.transition_name);
                    ViewCompat.setTransitionName(avatarNames, getStringOrNull(R.string.transition_name));
                    sharedElements.add(new Pair<>(avatarNames, transition));
                }

                // Relies on the arguments set by newInstance; the conversation is whatever was
                // stored there, which may be null.
                Bundle args = getArguments();
                ChatConversation conversation = args.getParcelable("selectedConversation");
                AppEventBus.postEvent(new ChatContactEvent(participant, conversation, ChatContactEvent.EventType.ContactSelected, sharedElements));
                HsAnalytics.logEvent("chat", "open contact", "from contact list");
            }
        }
    }

    /**
     * Loaded in onCreate; its size at view creation decides whether the pager has three pages.
     */
    protected List<ChatParticipant> mlsContacts;
    /**
     * Stays null if onCreate runs without an activity; refreshContacts reloads it.
     */
    protected List<ChatParticipant> phoneContacts;

    /**
     * Stores the conversation in the arguments so onContactClick can attach it to the event.
     */
    public static ChatContactsFragment newInstance(ChatConversation selectedConversation) {
        ChatContactsFragment fragment = new ChatContactsFragment();
        Bundle args = new Bundle();
        args.putParcelable("selectedConversation", selectedConversation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleResId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MLS contacts are sorted by name here, while phone contacts keep the order ContactLookup
        // returns.
        mlsContacts = loadParticipants(); //get MLS contacts
        if (mlsContacts.size() > 0) {
            sortByName(mlsContacts);
        }

        if (getActivity() != null) {
            phoneContacts = ContactLookup.getContacts(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Checks READ_CONTACTS on every start and asks for it with request code 2 if it is denied.
        try {
            PermissionHelper.checkPermissions(new String[]{ permission.READ_CONTACTS });
        } catch (PermissionDeniedException ex) {
            PermissionHelper.requestPermissionsWithRationale(getActivity(), null, 2, permission.READ_CONTACTS);
        }
    }

    /**
     * Reloads phone contacts and installs a fresh pager adapter, discarding cached page views and
     * any filter state; MLS contacts are not reloaded. Does nothing without a view.
     */
    public void refreshContacts() {
        if (getView() != null) {
            phoneContacts = ContactLookup.getContacts(getActivity());
            pagerAdapter = new ContactsPagerAdapter((mlsContacts.size() > 0) ? 3 : 2);
            ViewPager pager = (ViewPager) getView().findViewById(R.id.view_pager);
            pager.setAdapter(pagerAdapter);
        }
    }

    /**
     * Reapplies the current search text after a 10 ms delay, so it runs after the current pass on
     * this thread. An empty query is skipped because unfiltered lists are the default.
     */
    public void applySearchText() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pagerAdapter != null && searchEditText != null) {
                    CharSequence value = searchEditText.getText();
                    if (!TextUtils.isEmpty(value)) {
                        pagerAdapter.filter(value);
                    }
                }
            }
        }, 10);
    }

    /**
     * Receives the filtered list on the UI thread from ContactFilterTask.onPostExecute.
     */
    protected interface FilterCallback {
        public void onFilterResult(List<ChatParticipant> result);
    }

    /**
     * BG task to filter a list of contacts.
     */
    class ContactFilterTask extends AsyncTask {
        /**
         * The adapter's live participants list, read from the background thread during filtering.
         */
        private List<ChatParticipant> participants;
        private FilterCallback callback;

        public ContactFilterTask(List<ChatParticipant> participants, FilterCallback callback) {
            this.participants = participants;
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params is the CharSequence array passed to execute, and only its first element is
            // used as the query.
            CharSequence[] criteria = (CharSequence[]) params;
            return filterParticipants(criteria);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the UI thread, so the callback can update the adapter directly.
            List<ChatParticipant> filtered = (List<ChatParticipant>) o;
            deliverResult(filtered);
        }

        /**
         * Does a case-insensitive substring match on full name, so "an" keeps "Anna" and "Dan".
         * Header rows are dropped, but a placeholder row stays if its name matches. A null or
         * empty criteria array yields an empty list.
         */
        protected List<ChatParticipant> filterParticipants(CharSequence... criteria) {
            List<ChatParticipant> result = new LinkedList<>();
            if (participants != null && criteria != null && criteria.length > 0) {

                // Lowercases with the default locale, and the names below are lowercased the same
                // way.
                String lowerCriteria = criteria[0].toString().toLowerCase();
                for (ChatParticipant p : participants) {

                    /**
                     * Filter out the contact header and only return matching contact names.
                     */
                    if (!"HEADER_VIEW".equals(p.getUuid()) && p.getFullName().toLowerCase().contains(lowerCriteria)) {
                        result.add(p);
                    }
                }
            }
            return result;
        }

        protected void deliverResult(List<ChatParticipant> result) {
            if (callback != null) {
                callback.onFilterResult(result);
            }
        }
    }

    /**
     * Set in createContentView; applySearchText reads it and does nothing while it is null.
     */
    protected CustomFontEditText searchEditText;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_contacts, container, false);
        if (view != null) {
            // Three pages when MLS contacts exist, two otherwise; mlsContacts must already be set
            // by onCreate.
            pagerAdapter = new ContactsPagerAdapter((mlsContacts.size() > 0) ? 3 : 2); // Get items count based on mls contacts/array size
            ViewPager pager = (ViewPager) view.findViewById(R.id.view_pager); //init viewPager from layout
            pager.setAdapter(pagerAdapter);
            TabLayout tabLayout = (TabLayout) view.findViewById(R.id.sliding_tab_view);
            tabLayout.setupWithViewPager(pager); //Init tab layout stored in fragment_chat_contacts layout

            searchEditText = (CustomFontEditText) view.findViewById(android.R.id.edit);

            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every text change filters all created pages, and clearing the text restores
                    // their full lists.
                    pagerAdapter.filter(s);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        return view;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    /**
     * Fetches contacts from the ChatManager singleton; onCreate calls size() on the result and
     * then sorts it in place.
     */
    private List<ChatParticipant> loadParticipants() {
        return ChatManager.getInstance().getContacts();
    }

    /**
     * Sorts in place, case-insensitively by full name, and a null entry compares equal to
     * everything.
     */
    private void sortByName(List<ChatParticipant> participantList) {
        Collections.sort(participantList, new Comparator<ChatParticipant>() {
            @Override
            public int compare(ChatParticipant lhs, ChatParticipant rhs) {
                int result = 0;
                if (lhs != null && rhs != null) {
                    result = lhs.getFullName().compareToIgnoreCase(rhs.getFullName());
                }

                return result;
            }
        });
    }
}
