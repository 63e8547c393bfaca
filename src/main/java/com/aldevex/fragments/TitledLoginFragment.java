/*
 * Extends LoginFragment with the title argument set. It does no checking of its own: it hands the
 * entered email and password to a LoginListener as a JSON body. The caller reports back through
 * showError or resetLoginButton.
 */
package com.aldevex.fragments;

import android.os.Bundle;

import com.aldevex.R;
import com.aldevex.util.KeyboardHelper;

public class TitledLoginFragment extends LoginFragment {
    private LoginListener loginListener;

    public static TitledLoginFragment newInstance() {
        TitledLoginFragment fragment = new TitledLoginFragment();

        Bundle args = new Bundle();
        args.putBoolean("showTitle", true);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void attemptLogin(CharSequence email, CharSequence password) {
        KeyboardHelper.hideKeyboard(getView());
        // The loading state is set before the listener check, so with no listener the button stays
        // loading until resetLoginButton is called.
        getLoginButton().updateLoading(true, getString(R.string.checking_your_credentials));

        if (loginListener != null) {
            com.google.gson.JsonObject body = new com.google.gson.JsonObject();
            body.add("email", new
                com.google.gson.JsonPrimitive(email.toString()));
            body.add("password", new
                com.google.gson.JsonPrimitive(password.toString()));
            // Despite its name, onLoginSuccess receives the credentials body itself, before
            // anything has checked them.
            loginListener.onLoginSuccess(body);
        }
    }

    public void showError(String message) {
        showAlertMessage(getString(R.string.error), message, false);
    }

    public void setListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    public void resetLoginButton() {
        getLoginButton().updateLoading(false, getString(R.string.login));
    }

    public interface LoginListener {
        void onLoginSuccess(com.google.gson.JsonElement result);
    }
}
