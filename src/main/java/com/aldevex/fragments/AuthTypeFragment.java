/*
 * Shows a dialog with four buttons and reports the tap to one registered listener as a string
 * option: "mls", "email" or "sms" for the three choices, and null for cancel or the back key. The
 * fragment holds no other state, so if no listener has been set, every choice is silently dropped.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.R;

public class AuthTypeFragment extends BaseDialogFragment
{
    public static final String TAG = AuthTypeFragment.class.getSimpleName();

    private OnAuthTypeListener listener;

    /**
     * Creates the dialog with an empty argument bundle; no options are passed in.
     */
    public static AuthTypeFragment newInstance() 
    {
        AuthTypeFragment fragment = new AuthTypeFragment();

        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        
        return (fragment);
    }
    
    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        // Each button below is wired only if the layout contains its id, so a layout without one
        // of them simply omits that choice.
        View view = layoutInflater.inflate(R.layout.fragment_choose_auth_type, viewGroup, false);
        if (view != null)
        {
            View button = view.findViewById(R.id.btn_mls_id);
            if (button != null)
            {
                button.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View view)
                    {
                        notifyChoice("mls");
                    }
                });
            }

            button = view.findViewById(R.id.btn_email);
            if (button != null)
            {
                button.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View view)
                    {
                        notifyChoice("email");
                    }
                });
            }

            button =  view.findViewById(R.id.btn_phone_number);
            if (button != null)
            {
                button.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View view)
                    {
                        notifyChoice("sms");
                    }
                });
            }

            button =  view.findViewById(R.id.btn_cancel);
            if (button != null)
            {
                button.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Cancel reports null, the same value the back key sends, so a listener
                        // treats both the same way.
                        notifyChoice(null);
                    }
                });
            }
        }
        
        return (view);
    }
    
    @Override
    public boolean onBackKeyPressed()
    {
        // Back is reported as a cancelled choice, and true is returned to mark the key as handled.
        notifyChoice(null);
        return true;
    }

    @Override
    public int getTitleResId()
    {
        // Returns 0 rather than a string resource id for the title.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String onHomeSpotterError()
    {
        return TAG;
    }
    
    /*
     * public methods
     */
    public void setListener(OnAuthTypeListener listener)
    {
        this.listener = listener;
    }
    
    /*
     * private methods
     */
    private void notifyChoice(String option)
    {
        // With no listener set, the choice is discarded rather than queued, so setListener must
        // run before the user can tap.
        if (listener != null)
        {
            listener.onAuthTypeChosen(option);
        }
    }

    public interface OnAuthTypeListener
    {
        void onAuthTypeChosen(String option);
    }
}
