/*
 * Loads a contact list through MraApiGateway on a background task, shows it in a list, and opens a
 * detail screen when a row is picked. When the fragment was created with a SaveToEvent, a picked
 * row instead posts that event carrying the contact id. Otherwise the contact is refreshed by a
 * second background task before its details open. The loaded list and any load exception are
 * handed to the base class, so a recreated fragment can refill its adapter without fetching again.
 * Both tasks are cancelled in onStop, and a cancelled list load is restarted in onStart.
 */
package com.aldevex.fragments;

import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.helpers.ContactLastNameComparator;
import com.aldevex.events.AppEventBus;
import com.aldevex.events.SaveToEvent;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.views.ContactMenuOption;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends BaseDataFragment<IMraContact>
{
    public static final String TAG = ContactsFragment.class.getSimpleName();
    
    /**
     * Created in onCreate, before the view exists, so createContentView can attach it to the list
     * directly.
     */
    protected ContactAdapter contactAdapter;
    /**
     * Non-null from loadContacts until a load completes; a load cancelled in onStop stays
     * referenced so onStart can detect and restart it.
     */
    protected ContactsLoadTask loadTask;
    
    private boolean readOnly;
    
    private View addButton;
    /**
     * Set only when the arguments carry save_to_event; it switches row taps from opening details
     * to posting this event.
     */
    private SaveToEvent saveToEvent;

    private ContactLoadTask contactTask;
    
    public static ContactsFragment newInstance(boolean readOnly)
    {
        return newInstance(false, readOnly);
    }
    
    public static ContactsFragment newInstance(boolean hideHeader, boolean readOnly)
    {
        ContactsFragment fragment = new ContactsFragment();
        
        Bundle arguments = new Bundle();
        arguments.putBoolean("hide_header", hideHeader);
        arguments.putBoolean("read_only", readOnly);
        fragment.setArguments(arguments);
        
        return (fragment);
    }

    /**
     * Save-to mode always hides the header and is read-only, so isDismissable is false and the add
     * button is never wired.
     */
    public static ContactsFragment newInstanceForSaveTo(SaveToEvent event)
    {
        ContactsFragment fragment = new ContactsFragment();
        
        Bundle arguments = new Bundle();
        arguments.putBoolean("hide_header", true);
        arguments.putBoolean("read_only", true);
        arguments.putParcelable("save_to_event", event);
        
        fragment.setArguments(arguments);
        
        return (fragment);
    }
    
    /*
     * Activity Events
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        contactAdapter = new ContactAdapter();
        
        // On recreation the base class's retained list refills the adapter; if there is none and
        // handleCurrentException(true) returns false, the contacts are fetched again.
        if (savedInstanceState != null)
        {
            List<IMraContact> contacts = getRetrievedDataList();
            if (contacts != null)
            {
                contactAdapter.addContacts(contacts);
            }
            else if (!handleCurrentException(true))
            {
                loadContacts();
            }
        }
        else
        {
            loadContacts();
            
            // The screen view is recorded only on a fresh creation, not on recreation.
            HsAnalytics.sendScreenView("mls contacts");
        }
    }
    
    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        view = layoutInflater.inflate(R.layout.fragment_my_contacts, viewGroup, false);
        if (view != null)
        {
            boolean hideTitle = false;
            
            final Bundle arguments = getArguments();
            if (arguments != null)
            {
                // readOnly is read here, so it stays false until the view is created;
                // showContactDetail passes it on to the details screen.
                readOnly = arguments.getBoolean("read_only", false);
                hideTitle = arguments.getBoolean("hide_header", false);
                
                saveToEvent = arguments.getParcelable("save_to_event");
            }
            
            View titleView = view.findViewById(R.id.my_contacts_title);
            if (titleView != null)
            {
                titleView.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
            }
    
            addButton = view.findViewById(R.id.btn_add_contact);
            // The add button opens an empty edit screen and is wired only when isDismissable
            // holds.
            if (addButton != null && isDismissable())
            {
                addButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        ContactEditFragment fragment = ContactEditFragment.newInstance((IMraContact) null);
                        FragmentUtil.showFragment(getFragmentManager(), fragment, new Pair[0]);
                    }
                });
            }

            ListView contactList = (ListView) view.findViewById(android.R.id.list);
            contactList.setAdapter(contactAdapter);
            contactList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // progressIndex remembers the last tapped row, so a repeated tap on the same
                    // row is ignored, while a different row starts a new selection.
                    if (progressIndex != position)
                    {
                        progressIndex = position;

                        IMraContact contact = (IMraContact) parent.getAdapter().getItem(position);
                        onContactSelected(view, contact);
                    }
                }
            });

            // When cancelTask returns true for the list task, a load is treated as still running
            // and the loading state is shown; otherwise an already retrieved list lets the add
            // button appear.
            if (TaskUtils.cancelTask(loadTask, false))
            {
                setAddButtonVisible(false);
                setLoadingVisible(true);
            }
            else if (getRetrievedDataList() != null)
            {
                setAddButtonVisible(true);
            }
        }
        
        return (view);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // A list load cancelled by onStop is started again.
        if (loadTask != null && loadTask.isCancelled())
        {
            loadContacts();
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
        // Both tasks are cancelled; a cancelled AsyncTask skips onPostExecute, so loadTask is not
        // cleared and onStart sees it as cancelled.
        TaskUtils.cancelTask(loadTask, true);
        TaskUtils.cancelTask(contactTask, true);
    }
    
    public int getContainerId()
    {
        return R.id.user_account_fragment_container;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTitleResId()
    {
        return R.string.my_contacts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String onHomeSpotterError()
    {
        return TAG;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDismissable()
    {
        Bundle arguments = getArguments();
        // True only when arguments exist, read_only is unset or false, and MraApiGateway reports
        // an API; save-to and read-only instances therefore never show the add button.
        return arguments != null && !arguments.getBoolean("read_only", false) && MraApiGateway.getInstance().hasMraApi();
    }

    public void addContact(IMraContact contact)
    {
        if (contactAdapter != null)
        {
            // Ignored until onCreate has built the adapter.
            contactAdapter.addOrUpdateContact(contact);
        }
    }

    /*
     * Widget Events
     */
    protected void onContactSelected(View anchorView, IMraContact contact)
    {
        if (saveToEvent != null)
        {
            // The shared event is changed in place, with annotation id 4 and the contact id as its
            // label, before being posted.
            saveToEvent.setAnnotationId(4);
            saveToEvent.setLabel(contact.getId());
            
            AppEventBus.postEvent(saveToEvent);
        }
        else
        {
            // Any earlier contact refresh is cancelled first, so only the latest tap opens a
            // detail screen.
            TaskUtils.cancelTask(contactTask, true);

            contactTask = new ContactLoadTask(anchorView);
            contactTask.execute(contact);
        }
    }

    /*
     * Setup and Control
     */
    protected void loadContacts()
    {
        // A new task is created on every call because an AsyncTask instance can execute only once.
        loadTask = new ContactsLoadTask();
        loadTask.execute();
    }
    
    protected void setAddButtonVisible(boolean isVisible)
    {
        if (addButton != null && isDismissable())
        {
            // A FloatingActionButton is animated in or out, while any other view just toggles
            // between VISIBLE and GONE; nothing happens when isDismissable is false.
            if (addButton instanceof FloatingActionButton)
            {
                if (isVisible)
                {
                    ((FloatingActionButton) addButton).show();
                }
                else
                {
                    ((FloatingActionButton) addButton).hide();
                }
            }
            else
            {
                addButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    class ContactAdapter extends BaseApiAdapter
    {
        private List<IMraContact> contacts = new ArrayList<>();
        
        public ContactAdapter()
        {
            super(getActivity());
        }
        
        public void addContacts(List<IMraContact> contacts)
        {
            // Appends without checking for duplicates or sorting; matching against existing
            // entries happens only in addOrUpdateContact.
            this.contacts.addAll(contacts);
            notifyDataSetChanged();
        }
        
        public void addOrUpdateContact(IMraContact updatedContact)
        {
            // Matching uses the contact's equals. A new contact is appended and the whole list is
            // replaced by the result of sortByLastName; an existing one is swapped in at its
            // current index, keeping its position without re-sorting.
            if (!contacts.contains(updatedContact))
            {
                contacts.add(updatedContact);
                contacts = ContactLastNameComparator.sortByLastName(contacts);
            }
            else
            {
                int index = contacts.indexOf(updatedContact);
                contacts.set(index, updatedContact);
            }
            notifyDataSetChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount()
        {
            return contacts == null ? 0 : contacts.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getItem(int position)
        {
            return contacts.get(position);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // Rows are recycled: a convertView is reused, and only its text1 label is rebound to
            // the contact's display name.
            if (view == null)
            {
                view = inflater.inflate(R.layout.list_generic_loadable_item, parent, false);
            }
            
            if (view != null)
            {
                TextView label = (TextView) view.findViewById(android.R.id.text1);
                if (label != null)
                {
                    IMraContact contact = contacts.get(position);
                    label.setText(contact.getDisplayName());
                }
            }
            
            return (view);
        }
    }
    
    class ContactsLoadTask extends AsyncTask<Void, Void, Exception>
    {
        private List<IMraContact> contacts;
        
        @Override
        protected void onPreExecute()
        {
            setAddButtonVisible(false);
            setLoadingVisible(true);
        }
        
        @Override
        protected Exception doInBackground(Void... arguments)
        {
            // Errors from the gateway are caught and returned, so onPostExecute on the main thread
            // decides how to report them.
            Exception exception = null;
            try
            {
                contacts = MraApiGateway.getInstance().getContacts();
            }
            catch (Exception e)
            {
                exception = e;
            }
            
            return (exception);
        }
        
        @Override
        protected void onPostExecute(Exception exception)
        {
            onContactsLoaded(exception);
        }
        
        protected void onContactsLoaded(Exception exception)
        {
            setLoadingVisible(false);
            // handleException runs before the success check; the adapter and empty view are
            // touched only when no exception occurred.
            handleException(exception);
            
            if (exception == null)
            {
                if (contacts != null)
                {
                    contactAdapter.addContacts(contacts);
                }
                // The empty state is shown for both a null list and an empty one, for example when
                // zero contacts are returned.
                setEmptyVisible(contacts == null || contacts.size() == 0);
                setAddButtonVisible(true);
                
                // A contact pending in the gateway is opened straight after loading, without
                // logging the view event.
                IMraContact contact = MraApiGateway.getInstance().getContact();
                if(contact != null)
                {
                    showContactDetail(contact, false);
                }
            }
            
            // The pending contact is cleared whatever the outcome, so it is opened at most once.
            MraApiGateway.getInstance().setContact((IMraContact) null);
            
            // The exception and the list are kept in the base class; onCreate reads them after
            // recreation.
            setException(exception);
            setRetrievedDataList(contacts);
            
            // Clearing the reference marks the load as finished, so onStart will not restart it.
            loadTask = null;
        }
    }

    class ContactLoadTask extends AsyncTask<IMraContact, Void, Exception>
    {
        private IMraContact contact;
        private View anchorView;

        public ContactLoadTask(View anchorView)
        {
            this.anchorView = anchorView;
        }

        @Override
        public void onPreExecute()
        {
            setProgressVisible(anchorView, true);
        }

        @Override
        protected Exception doInBackground(IMraContact... contacts)
        {
            Exception exception = null;

            try
            {
                // Fetches a refreshed copy of the tapped contact; only the first argument is used.
                contact = MraApiGateway.getInstance().updateContact(contacts[0]);
            }
            catch (Exception e)
            {
                exception = e;
            }

            return exception;
        }

        @Override
        public void onCancelled(Exception exception)
        {
            onLoadCancelled(exception);
        }

        @Override
        public void onPostExecute(Exception exception)
        {
            onContactLoaded(exception);
        }

        /**
         * Cancellation, for example from onStop, only removes the row's progress indicator.
         */
        public void onLoadCancelled(Exception exception)
        {
            setProgressVisible(anchorView, false);
        }

        public void onContactLoaded(Exception exception)
        {
            setProgressVisible(anchorView, false);
            handleException(exception);

            if (exception == null)
            {
                // Details open, with analytics logging, only when the refresh succeeded.
                showContactDetail(contact, true);
            }
        }
    }

    protected void showContactDetail(IMraContact contact, boolean logAnalytics)
    {
        FragmentManager manager = getFragmentManager();
        // Before the detail screen opens, the contact is merged into whichever ContactsFragment is
        // registered under TAG, which may be this instance; this fragment's readOnly flag carries
        // over to the details.
        ContactsFragment contactsFragment = (ContactsFragment) FragmentUtil.findFragment(manager, ContactsFragment.TAG);
        if (contactsFragment != null)
        {
            contactsFragment.addContact(contact);
        }

        ContactDetailsFragment contactDetailFragment = ContactDetailsFragment.newInstance(contact, readOnly);
        FragmentUtil.showFragment(manager, contactDetailFragment, new Pair[0]);

        if (logAnalytics)
        {
            HsAnalytics.logEvent("mls integration", "view contact", "from mls menu");
        }
    }

    @Override
    public void onSessionExpired()
    {
        // An expired session triggers a full reload of the list.
        loadContacts();
    }

    @Override
    public void getInputView()
    {
        // Shows the base class's retry dialog with this fragment as its target.
        showRetryDialog(this);
    }

    @Override
    public void onLoggedOut()
    {
        // On logout, the contact menu falls back to its default option, and the fragment closes
        // itself when shown as a dialog.
        AppEventBus.postEvent(ContactMenuOption.SELECT_DEFAULT);

        if (getShowsDialog())
        {
            dismiss();
        }
    }
}
