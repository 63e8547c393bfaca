/*
 * Fetches carts, cart contents, contacts and saved searches from a remote service. Each call
 * builds an endpoint URL from the inherited mlsApiUrl and customerShortCode and hands the response
 * to a matching parser. Most calls go through the inherited fetchModel with a parser object and
 * fall back to a new empty list when it yields null. getContacts instead reads the raw stream with
 * fetchStream and calls ContactParser.parseContacts itself. loadCarts fills an existing contact's
 * carts from the same cart-list endpoint, narrowed by a contact extra, and getInstance creates one
 * shared instance lazily.
 */
package com.aldevex.apis.paragon;

import com.aldevex.apis.IMraContact;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.apis.paragon.parsers.CartInfoParser;
import com.aldevex.apis.paragon.parsers.ContactParser;
import com.aldevex.apis.paragon.parsers.ListingIdParser;
import com.aldevex.apis.paragon.parsers.SavedSearchParser;
import com.aldevex.apis.paragon.models.ParagonContact;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.SavedSearch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParagonApi extends MraApiClient {

    protected static final String logTag = MraApiClient.class.getSimpleName();

    /**
     * Our lone instance
     */
    private static ParagonApi instance = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ParagonApi getInstance() {
        if (instance == null) {
            instance = new ParagonApi();
        }
        return instance;
    }

    @Override
    public List<MraCartInfo> getCartInfo() throws AldeVexException, IOException {

        // Paths are appended straight onto mlsApiUrl, so it has to end with its own separator;
        // customerShortCode scopes every endpoint to one customer.
        String url = mlsApiUrl + "v2_carts/" + customerShortCode + "/list";
        ApiTypeResultList<MraCartInfo> resultList = fetchModel(url, new CartInfoParser());
        // A null result becomes a fresh empty list so callers can iterate without a null check.
        return (resultList != null ? resultList.getResultList() : new ArrayList<MraCartInfo>());
    }

    /**
     * Returns the listing ids held in one cart, read from the response's listing_ids array by
     * ListingIdParser; cartId is appended as the last path segment.
     */
    public List<String> getCartListings(String cartId) throws AldeVexException, IOException {
        String url = mlsApiUrl + "v2_carts/" + customerShortCode + "/contents/" + cartId;
        ApiTypeResultList<String> resultList = fetchModel(url, new ListingIdParser());
        return (resultList != null ? resultList.getResultList() : new ArrayList<String>());
    }

    @Override
    public List<IMraContact> getContacts() throws AldeVexException, IOException {

        String url = mlsApiUrl + "v2_contacts/" + customerShortCode + "/list";
        ApiTypeResultList<IMraContact> resultList;
        // The stream is parsed here rather than through fetchModel; parseContacts always returns a
        // list already sorted by last name.
        InputStream contactStream = fetchStream(url);
        ContactParser parser = new ContactParser();
        resultList = parser.parseContacts(contactStream);

        return resultList.getResultList();
    }

    /**
     * Only ParagonContact values are filled, and any other IMraContact is returned untouched. The
     * contact id is sent as the contact extra on the cart-list request, and the same object is
     * changed and returned. When fetchModel yields null, the contact keeps its existing carts.
     */
    public IMraContact loadCarts(IMraContact contact) throws AldeVexException, IOException {
        if (contact instanceof ParagonContact) {
            String url = mlsApiUrl + "v2_carts/" + customerShortCode + "/list";
            Map<String, String> extras = new HashMap<String, String>();
            extras.put("contact", contact.getId());
            ApiTypeResultList<MraCartInfo> resultList = fetchModel(url, extras, new CartInfoParser());
            if (resultList != null) {
                ((ParagonContact)contact).setCarts(resultList.getResultList());
            }
        }
        return contact;
    }

    @Override
    public List<SavedSearch> getSavedSearches() throws AldeVexException, IOException {

        String url = mlsApiUrl + "v2_saved_searches/" + customerShortCode + "/list";
        ApiTypeResultList<SavedSearch> resultList = fetchModel(url, new SavedSearchParser());
        return resultList != null ? resultList.getResultList() : new ArrayList<SavedSearch>();
    }

    @Override
    public List<String> getSavedSearchResults(String searchId) throws AldeVexException, IOException {

        // searchId is appended as the final path segment; the results are listing ids, parsed the
        // same way as cart contents.
        String url = mlsApiUrl + "v2_saved_searches/" + customerShortCode + "/results/" + searchId;
        ApiTypeResultList<String> resultList = fetchModel(url, new ListingIdParser());
        return resultList != null ? resultList.getResultList() : new ArrayList<String>();
    }

}
