/*
 * Singleton facade over MatrixHttpApi that adds one automatic re-login and retry to each call.
 * Every public method builds a fresh MatrixHttpApi, makes the request, mostly with the agent id
 * from getMatrixId, and on an AldeVexException asks shouldRetryAfterAuth whether to repeat it
 * once. That helper logs in again with the stored credentials only for response or network errors,
 * and the login also rewrites the "matrixId" preference. getCarts differs in logging in before its
 * first request as well.
 */
package com.aldevex.apis.matrix;

import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.matrix.MatrixHttpApi.SearchType;
import com.aldevex.apis.matrix.model.MatrixContact;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.error.NetworkException;
import com.aldevex.http.error.ResponseException;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.util.List;

public class MatrixService
{
	private static final String logTag = MatrixService.class.getSimpleName();

	/**
	 * Agent id loaded from the "matrixId" preference; while it is empty, getMatrixId rereads the
	 * preference on each call, so an id stored by a later login is picked up.
	 */
	private String cachedMatrixId;

	private static MatrixService instance = null;

	protected MatrixService()
	{
		cachedMatrixId = BaseApplication.getAppPreferences().getString("matrixId", "");
	}

	public static MatrixService getInstance()
	{
		// Created lazily on first use; resetInstance clears it so the next call builds a new
		// instance that rereads the stored id.
		if (instance == null)
			instance = new MatrixService();
		return instance;
	}

	public static void resetInstance()
	{
		instance = null;
	}

	String getMatrixId()
	{
		// Once non-empty, the cached id is kept even if a later login stores a different one,
		// until resetInstance is called.
		if (TextUtils.isEmpty(cachedMatrixId))
			cachedMatrixId = BaseApplication.getAppPreferences().getString("matrixId", "");
		return cachedMatrixId;
	}

	public List<SavedSearch> getSavedSearches() throws IOException, AldeVexException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();
		List<SavedSearch> savedSearches = null;
		try
		{
			savedSearches = matrixApi.getSavedSearches(getMatrixId()).getResultList();
		}
		catch (AldeVexException e)
		{
			// The request is repeated at most once; a failure of the retry propagates to the
			// caller, and when no retry is possible the helper rethrows the original exception.
			if (shouldRetryAfterAuth(matrixApi, e))
				savedSearches = matrixApi.getSavedSearches(getMatrixId()).getResultList();
		}
		return savedSearches;
	}

	public List<IMraContact> getContacts() throws AldeVexException, IOException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();
		List<IMraContact> contacts = null;
		try
		{
			contacts = matrixApi.getContacts(getMatrixId()).getResultList();
		}
		catch (AldeVexException e)
		{
			if (shouldRetryAfterAuth(matrixApi, e))
				contacts = matrixApi.getContacts(getMatrixId()).getResultList();
		}
		return contacts;
	}

	public List<String> getSavedSearchResults(String savedSearchId) throws AldeVexException, IOException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();
		List<String> listingKeys = null;
		try
		{
			listingKeys = matrixApi.fetchResults(SearchType.SAVED_SEARCH, savedSearchId).getResultList();
		}
		catch (AldeVexException e)
		{
			if (shouldRetryAfterAuth(matrixApi, e))
				listingKeys = matrixApi.fetchResults(SearchType.SAVED_SEARCH, savedSearchId).getResultList();
		}
		return listingKeys;
	}

	public MatrixContact getContact(String id) throws AldeVexException, IOException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();
		MatrixContact contact = null;
		try
		{
			contact = matrixApi.getContactDetails(id);
		}
		catch (AldeVexException e)
		{
			if (shouldRetryAfterAuth(matrixApi, e))
				contact = matrixApi.getContactDetails(id);
		}
		return contact;
	}

	public List<MraCartInfo> getCarts(HomeAnnotation annotation) throws AldeVexException, IOException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();
		List<MraCartInfo> carts = null;
		try
		{
			// Logs in first whenever credentials are stored, so the carts request runs on a fresh
			// session; if that login fails with a response or network error, the helper logs in
			// once more and retries getCarts.
			reauthenticate(matrixApi);
			carts = matrixApi.getCarts(getMatrixId(), annotation).getResultList();
		}
		catch (AldeVexException e)
		{
			if (shouldRetryAfterAuth(matrixApi, e))
				carts = matrixApi.getCarts(getMatrixId(), annotation).getResultList();
		}
		return carts;
	}

	public List<String> getCartContents(String cartId) throws AldeVexException, IOException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();
		List<String> listingKeys = null;
		try
		{
			listingKeys = matrixApi.fetchResultsForCart(SearchType.CART_CONTENTS, cartId, getMatrixId()).getResultList();
		}
		catch (AldeVexException e)
		{
			if (shouldRetryAfterAuth(matrixApi, e))
				listingKeys = matrixApi.fetchResultsForCart(SearchType.CART_CONTENTS, cartId, getMatrixId()).getResultList();
		}
		return listingKeys;
	}

	public List<String> getCartContentsForContact(String contactId) throws AldeVexException, IOException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();
		List<String> listingKeys = null;
		try
		{
			listingKeys = matrixApi.fetchResults(SearchType.CART_CONTENTS_FOR_CONTACT, contactId).getResultList();
		}
		catch (AldeVexException e)
		{
			if (shouldRetryAfterAuth(matrixApi, e))
				listingKeys = matrixApi.fetchResults(SearchType.CART_CONTENTS_FOR_CONTACT, contactId).getResultList();
		}
		return listingKeys;
	}

	public List<String> getAutoEmails(String contactId) throws AldeVexException, IOException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();
		List<String> listingKeys = null;
		try
		{
			listingKeys = matrixApi.fetchResults(SearchType.AUTO_EMAILS, contactId).getResultList();
		}
		catch (AldeVexException e)
		{
			if (shouldRetryAfterAuth(matrixApi, e))
				listingKeys = matrixApi.fetchResults(SearchType.AUTO_EMAILS, contactId).getResultList();
		}
		return listingKeys;
	}

	public List<String> getContactPossibilities(String contactId) throws AldeVexException, IOException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();
		List<String> listingKeys = null;
		try
		{
			listingKeys = matrixApi.fetchResults(SearchType.CONTACT_POSSIBILITIES, contactId).getResultList();
		}
		catch (AldeVexException e)
		{
			if (shouldRetryAfterAuth(matrixApi, e))
				listingKeys = matrixApi.fetchResults(SearchType.CONTACT_POSSIBILITIES, contactId).getResultList();
		}
		return listingKeys;
	}

	public List<String> getContactFavorites(String contactId) throws AldeVexException, IOException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();
		List<String> listingKeys = null;
		try
		{
			listingKeys = matrixApi.fetchResults(SearchType.CONTACT_FAVORITES, contactId).getResultList();
		}
		catch (AldeVexException e)
		{
			if (shouldRetryAfterAuth(matrixApi, e))
				listingKeys = matrixApi.fetchResults(SearchType.CONTACT_FAVORITES, contactId).getResultList();
			else
				throw e;
		}
		return listingKeys;
	}

	public void addToCart(String cartId, String listingId) throws IOException, AldeVexException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();

		try
		{
			// cartId must parse as an int; a non-numeric id throws NumberFormatException, which is
			// not an AldeVexException and so bypasses the retry.
			matrixApi.addToCart(getMatrixId(), Integer.parseInt(cartId), listingId);
		}
		catch (AldeVexException e)
		{
			if (shouldRetryAfterAuth(matrixApi, e))
				matrixApi.addToCart(getMatrixId(), Integer.parseInt(cartId), listingId);
		}
	}

	public void addContactToCart(String contactId, String cartId, String listingId) throws IOException, AldeVexException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();
		try
		{
			matrixApi.addContactToCart(contactId, cartId, listingId);
		}
		catch (AldeVexException e)
		{
			if (shouldRetryAfterAuth(matrixApi, e))
				matrixApi.addContactToCart(contactId, cartId, listingId);
		}
	}

	public MatrixContact addContact(String firstName, String lastName, String email, String phoneHome, String phoneOffice, String phoneMobile) throws IOException, AldeVexException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();
		MatrixContact contact = null;
		try
		{
			contact = matrixApi.addContact(getMatrixId(), firstName, lastName, email, phoneHome, phoneOffice, phoneMobile);
		}
		catch (AldeVexException e)
		{
			if (shouldRetryAfterAuth(matrixApi, e))
				contact = matrixApi.addContact(getMatrixId(), firstName, lastName, email, phoneHome, phoneOffice, phoneMobile);
		}
		return contact;
	}

	public MatrixContact updateContact(String contactId, String firstName, String lastName, String email, String phoneHome, String phoneOffice, String phoneMobile) throws IOException, AldeVexException
	{
		MatrixHttpApi matrixApi = new MatrixHttpApi();
		MatrixContact contact = null;
		try
		{
			contact = matrixApi.updateContact(contactId, firstName, lastName, email, phoneHome, phoneOffice, phoneMobile);
		}
		catch (AldeVexException e)
		{
			if (shouldRetryAfterAuth(matrixApi, e))
				contact = matrixApi.updateContact(contactId, firstName, lastName, email, phoneHome, phoneOffice, phoneMobile);
		}
		return contact;
	}

	private boolean reauthenticate(MatrixHttpApi matrixApi) throws IOException, AldeVexException
	{
		boolean reauthenticated = false;
		// Username comes from a static call and password from the instance; both must be non-empty
		// or no login is attempted and false is returned.
		String username = CredentialStore.getUsername();
		String password = CredentialStore.getInstance().getPassword();
		Logger.debug(logTag, "Login: " + username);
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
		{
			// login throws on failure, so reaching the next line means it returned normally; the
			// agent id it stores reaches getMatrixId only while the cache is empty.
			matrixApi.login(username, password);
			reauthenticated = true;
			Logger.debug(logTag, "Automatic re-authentication was successful!");
		}
		return reauthenticated;
	}

	// Only response and network errors trigger a re-login; anything else is rethrown
	private boolean shouldRetryAfterAuth(MatrixHttpApi matrixApi, AldeVexException e) throws AldeVexException, IOException
	{
		// Returns true only after a successful re-login; every other path throws e, so callers
		// never see false.
		if (e instanceof ResponseException || e instanceof NetworkException)
		{
			if (reauthenticate(matrixApi))
				return true;
		}
		throw e;
	}
}
