/*
 * Holds one loaded item, a loaded list and a pending exception on top of the dialog-capable
 * fragment base, and turns exceptions into user-facing dialogs. All three values go into the
 * saved-instance Bundle and come back in onCreate, so a later handleCurrentException call can show
 * the same failure again after recreation. Exception dispatch picks a dialog by exception type;
 * for response failures it opens the login prompt with this fragment as the SessionListener that
 * hears the outcome. The remaining helpers show or hide progress, empty and loading views found
 * inside the content view.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.aldevex.R;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.http.error.NetworkException;
import com.aldevex.http.error.ResponseException;
import com.aldevex.auth.SessionListener;
import com.aldevex.auth.security.CredentialStore;

import java.util.ArrayList;
import java.util.List;

/**
 * T must be Parcelable because both the single item and the list go into the Bundle, the list
 * through putParcelableArrayList.
 */
public abstract class BaseDataFragment<T extends Parcelable> extends BaseDialogFragment implements SessionListener
{
    /**
     * setEmptyVisible and setLoadingVisible search this content view and do nothing while it is
     * null, so subclasses have to assign it.
     */
    protected View view;
    /**
     * -1 means no progress is tracked; hiding through setProgressVisible puts it back to -1, and
     * no code in this class sets any other value.
     */
    protected int progressIndex = -1;
    /**
     * Saved with putSerializable, which every Exception supports; dispatchException also reads it
     * to tell whether a response failure is a repeat.
     */
    private Exception exception;

    private T retrievedDataObject;
    private List<T> retrievedDataList;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null)
        {
            //recover pending exception or retrieved data
            this.exception = (Exception) savedInstanceState.getSerializable("exceptionToRestore");
            // Each key is read on its own; a key that was never written yields null, so any of the
            // three may come back null.
            this.retrievedDataObject = savedInstanceState.getParcelable("retrievedDataObjectToRestore");
            this.retrievedDataList = savedInstanceState.getParcelableArrayList("retrievedDataListToRestore");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        //save exception or retrieved data to be recovered on orientation changes
        outState.putSerializable("exceptionToRestore", this.exception);
        // A null item is written as null under the key and restores as null.
        outState.putParcelable("retrievedDataObjectToRestore", this.retrievedDataObject);

        //wrap the list in a new ArrayList to ensure it is an ArrayList if it somehow isn't already
        if(this.retrievedDataList != null)
        {
            // A null list is not written at all, so the key is absent and the restore in onCreate
            // yields null.
            outState.putParcelableArrayList("retrievedDataListToRestore", new ArrayList<>(this.retrievedDataList));
        }
    }

    public Exception getException()
    {
        return this.exception;
    }

    public void setException(Exception error)
    {
        this.exception = error;
    }

    public T getRetrievedDataObject()
    {
        return this.retrievedDataObject;
    }

    public void setRetrievedDataObject(T object)
    {
        this.retrievedDataObject = object;
    }

    public List<T> getRetrievedDataList()
    {
        return this.retrievedDataList;
    }

    public void setRetrievedDataList(List<T> list)
    {
        this.retrievedDataList = list;
    }

    /**
     * Handle the pending exception, if any
     */
    protected boolean handleCurrentException(boolean silent)
    {
        // Returns false and shows nothing when no exception is stored. With silent true the
        // credential reset in dispatchException is skipped, but the login prompt still opens.
        return this.dispatchException(this.getException(), silent);
    }

    protected boolean handleException(Exception exception)
    {
        return this.dispatchException(exception, false);
    }

    /**
     * Returns true for any non-null exception and false only for null. Order: ResponseException
     * opens the login prompt; NetworkException shows its own title and message; otherwise
     * getAuthErrorMessage decides, with -1 showing the raw message under an error title and any
     * other value showing the fixed auth-error alert whose OK opens the login screen.
     */
    protected boolean dispatchException(Exception exception, boolean silent)
    {
        boolean handled = false;
        if(exception != null)
        {
            if(exception instanceof ResponseException)
            {
                // Tests the stored field, not the argument. When handleCurrentException passes in
                // the stored exception itself, both checks hold. Example: stored response failure,
                // silent false: fingerprint cleared, PIN flag set to false, then the prompt.
                if(!silent && this.exception != null && this.exception instanceof ResponseException)
                {
                    //repeated failure: reset the stored credentials state
                    CredentialStore.clearFingerPrint();
                    CredentialStore.setSecurityPinInactive(false);
                }
                //prompt for login again
                this.showRetryDialog(this);
            }
            else if(exception instanceof NetworkException)
            {
                // true makes the alert's OK button also dismiss or pop this fragment.
                this.showAlertMessage(((NetworkException) exception).getTitle(), exception.getMessage(), true);
            }
            else if(MraApiGateway.getAuthErrorMessage(exception) == -1)
            {
                this.showErrorMessage(exception.getMessage(), true);
            }
            else
            {
                this.showAlertResource(R.string.auth_error_title, R.string.inactivity_login_message);
            }
            handled = true;
        }

        return handled;
    }

    protected void showRetryDialog(SessionListener retryListener)
    {
        // The listener passed in receives the login outcome through its SessionListener callbacks.
        CredentialStore.promptForLogin(getActivity(), getFragmentManager(), retryListener);
    }

    /**
     * Set the visibility of the progress indicator (android.R.id.progress) found inside the given view.
     *
     * @param target View, normally in the content area, that contains the progress indicator
     * @param visible true if the progress indicator should be visible
     */
    protected void setProgressVisible(View target, boolean visible)
    {
        // The view lookup is skipped when target is null, but hiding still resets progressIndex.
        if(target != null)
        {
            View progress = target.findViewById(android.R.id.progress);
            if(progress != null)
            {
                //show the progress indicator
                progress.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        if(!visible)
        {
            progressIndex = -1;
        }
    }

    protected void setEmptyVisible(boolean isVisible)
    {
        if(view != null)
        {
            // A layout without an empty view is simply left alone.
            View emptyView = view.findViewById(R.id.empty_list_view);

            if(emptyView != null)
            {
                emptyView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    protected void setLoadingVisible(boolean isVisible)
    {
        if(view != null)
        {
            View loadingView = view.findViewById(R.id.loading_view);

            if(loadingView != null)
            {
                loadingView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

}
