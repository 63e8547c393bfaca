/*
 * A dialog that offers login, register or cancel while holding an AccountEvent passed in through
 * its arguments. newInstance stores the event in the Bundle under "eventObject", onCreate reads it
 * back into accountEvent, and createContentView inflates the layout and wires the three buttons.
 * Login and register open a sign-in or registration fragment with this fragment as their callback.
 * When onResult is called back, the event is marked, posted on the app event bus, and this dialog
 * is dismissed.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevex.R;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.util.VowFilterUtil;

public class AccountChoiceFragment extends BaseDialogFragment implements VowFilterUtil.BooleanCallback{
    public static final String TAG = AccountChoiceFragment.class.getSimpleName();

    protected View rootView;
    private AccountEvent accountEvent;

    public static AccountChoiceFragment newInstance(AccountEvent accountEvent) {
        AccountChoiceFragment dialog = new AccountChoiceFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("eventObject", accountEvent);
        dialog.setArguments(bundle);
        // A retained instance keeps this same object, and so its fields, across activity
        // recreation.
        dialog.setRetainInstance(true);
        return dialog;
    }

    @Override
    public int getTitleResId() {
        return R.string.login_register;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_account_login, parent, false);
        bindButtons();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event read here is the one onResult later marks and posts.
        getInputView();
    }

    protected void getInputView() {
        if(getArguments() != null) {
            accountEvent = getArguments().getParcelable("eventObject");
        }

    }
    protected void bindButtons() {
        // rootView is set only by createContentView. Each button is optional in the layout, and
        // any one not found is skipped.
        if (rootView!=null) {
            //login
            View button = rootView.findViewById(R.id.btn_account_login);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLogin();
                    }
                });
            }

            //register
            button = rootView.findViewById(R.id.btn_account_register);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openRegister();
                    }
                });
            }

            //cancel
            button = rootView.findViewById(R.id.btn_account_login_cancel);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissChoice();
                    }
                });
            }
        }
    }

    @Override
    public void onResult(boolean success)
    {
        //user has successfully logged in
        accountEvent.setStatus(1);
        AppEventBus.postEvent(accountEvent);
        dismissOrPop();
    }

    public void dismissChoice(){
        dismissOrPop();
    }

    protected void openLogin() {
        // This two-argument call resolves to the non-varargs showFragment overload, so the sign-in
        // fragment is always shown as a system dialog, never placed in a container.
        final SignInFragment signInFragment = SignInFragment.newInstanceWithCallback(AccountChoiceFragment.this);
        FragmentUtil.showFragment(getFragmentManager(), signInFragment);
    }

    protected void openRegister() {
        final RegistrationFragment fragment = RegistrationFragment.newInstanceWithCallback(AccountChoiceFragment.this);
        FragmentUtil.showFragment(getFragmentManager(), fragment);
    }
}
