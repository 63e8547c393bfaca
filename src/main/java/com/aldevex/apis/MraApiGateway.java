/*
 * Routes login, contact, cart and saved-search calls to one of three backends picked from app
 * configuration. Most methods try Matrix, then Paragon, then the MRA client, so at most one
 * backend answers even when several flags are set; updateContact checks Paragon before Matrix. The
 * flags are read once when the lazily created singleton is built, so a configuration change is
 * only seen after resetInstance and a new getInstance. Many calls first check how old the stored
 * login is and throw ResponseException past a limit: one week for data calls, four hours for the
 * raw request helpers.
 */
package com.aldevex.apis;

import android.text.TextUtils;

import com.aldevex.R;
import com.aldevex.apis.matrix.MatrixHttpApi;
import com.aldevex.apis.matrix.MatrixService;
import com.aldevex.apis.mra.MraApiClient;
import com.aldevex.apis.mra.model.PhotoOptions;
import com.aldevex.apis.paragon.ParagonApi;
import com.aldevex.config.AppConfig;
import com.aldevex.auth.security.CredentialStore;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.error.ResponseException;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.SavedSearch;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MraApiGateway {

    private static final String tag = MraApiGateway.class.getSimpleName();
    /**
     * Held for callers through getContact and setContact; no routing method here reads it.
     */
    private IMraContact contact;
    private boolean paragonEnabled;
    private boolean mraEnabled;
    private boolean matrixEnabled;

    private static MraApiGateway instance;

    /**
     * Built on first call and then reused until resetInstance clears it.
     */
    public static MraApiGateway getInstance() {
        if (instance == null) {
            instance = new MraApiGateway();
        }

        return instance;
    }

    /**
     * The next getInstance then builds a new gateway and rereads all three flags from AppConfig.
     */
    public static void resetInstance() {
        instance = null;
    }

    protected MraApiGateway() {
        AppConfig appConfig = AppConfig.getInstance();
        mraEnabled = appConfig.getBoolean("mraApiEnabled");
        paragonEnabled = appConfig.getBoolean("mraParagonApiEnabled");
        // Matrix counts as enabled whenever any root value is configured; it has no boolean flag
        // of its own.
        matrixEnabled = appConfig.getString("mraMatrixApiRoot") != null;
    }

    public IMraContact getContact() {
        return contact;
    }

    public void setContact(IMraContact contact) {
        this.contact = contact;
    }

    public boolean isCartSupported() {
        return false;
    }

    public boolean isAnyApiEnabled() {
        return matrixEnabled || mraEnabled || paragonEnabled;
    }

    public boolean isMatrixEnabled() {
        return matrixEnabled;
    }

    public boolean isOfflineMode() {
        return false;
    }

    /**
     * Gives the same answer as isMraOrMatrixEnabled.
     */
    public boolean hasMraApi() {
        return matrixEnabled || mraEnabled;
    }

    /**
     * The Matrix feature checks below all reduce to matrixEnabled, so they switch on and off
     * together.
     */
    public boolean isMatrixContactsEnabled() {
        return matrixEnabled;
    }

    public boolean isMraOrMatrixEnabled() {
        return matrixEnabled || mraEnabled;
    }

    public boolean isAlwaysAvailable() {
        return true;
    }

    public boolean isMraEnabled() {
        return mraEnabled;
    }

    public boolean isMatrixCartEnabled() {
        return matrixEnabled;
    }

    public boolean isMatrixSavedSearchEnabled() {
        return matrixEnabled;
    }

    public boolean isMatrixFavoriteEnabled() {
        return matrixEnabled;
    }

    /**
     * Logs in through the first enabled backend in Matrix, Paragon, MRA order, using new
     * MatrixHttpApi and ParagonApi objects rather than shared instances; returns null when no
     * backend is enabled.
     */
    public AgentInfo getAgentInfo(String email, String password) throws IOException, AldeVexException {
        AgentInfo agentInfo = null;
        if (matrixEnabled) {
            agentInfo = new MatrixHttpApi().login(email, password);
        } else if (paragonEnabled) {
            agentInfo = new ParagonApi().login(email, password);
        } else if (mraEnabled) {
            agentInfo = MraApiClient.getInstance().login(email, password);
        }
        return agentInfo;
    }

    /**
     * Returns listing ids for a cart, with the cart type choosing the backend call. On Paragon
     * only SavedSearch, Other and ContactCart are handled, so any other type there leaves the
     * result null, as does having no backend enabled.
     */
    public List<String> getCartItems(MraCartInfo cart) throws Exception {
        String cartId = cart.getKey();
        List<String> listings = null;
        if (matrixEnabled) {
            MatrixService svc = MatrixService.getInstance();
            switch (cart.getType()) {
                case Favorite:
                    listings = svc.getContactFavorites(cartId);
                    break;
                case Possibility:
                    listings = svc.getContactPossibilities(cartId);
                    break;
                case SavedSearch:
                    listings = svc.getSavedSearchResults(cartId);
                    break;
                case ContactCart:
                    listings = svc.getCartContentsForContact(cartId);
                    break;
                case AutoEmail:
                    listings = svc.getAutoEmails(cartId);
                    break;
                default:
                    // Every cart type not listed above, including Other, reads plain cart contents
                    // by key.
                    listings = svc.getCartContents(cart.getKey());
                    break;
            }
        } else if (paragonEnabled) {
            ParagonApi api = ParagonApi.getInstance();
            switch (cart.getType()) {
                case SavedSearch:
                    listings = api.getSavedSearchResults(cartId);
                    break;
                case Other:
                case ContactCart:
                    listings = api.getCartListings(cartId);
                    break;
            }
        } else if (mraEnabled && isMraEnabled()) {
            MraApiClient api = MraApiClient.getInstance();
            switch (cart.getType()) {
                case SavedSearch:
                    listings = api.getSavedSearchResults(cartId);
                    break;
                default:
                    // For any type but SavedSearch the MRA client is called without the cart id.
                    listings = api.getCartItems();
                    break;
            }
        }
        return listings;
    }

    /**
     * On Matrix a non-empty contactId selects the contact cart add, while null or empty uses the
     * plain cart add; Paragon only logs an error and adds nothing, and the MRA client receives
     * just the cart id.
     */
    public void addToCart(HomeAnnotation home, String cartId, String contactId, String listingId) throws Exception {
        if (matrixEnabled) {
            MatrixService svc = MatrixService.getInstance();
            if (!TextUtils.isEmpty(contactId)) {
                svc.addContactToCart(contactId, listingId, cartId);
            } else {
                svc.addToCart(listingId, cartId);
            }
        } else if (paragonEnabled) {
            Logger.error(tag, "Paragon does not allow adding to carts");
        } else if (mraEnabled) {
            MraApiClient api = MraApiClient.getInstance();
            api.addToCart(cartId);
        }
    }

    /**
     * With both Paragon and Matrix set, Paragon's loadCarts wins here. When only MRA or no backend
     * is enabled, the given contact comes back unchanged.
     */
    public IMraContact updateContact(IMraContact contact) throws Exception {
        if (paragonEnabled) {
            return ParagonApi.getInstance().loadCarts(contact);
        } else if (matrixEnabled) {
            return MatrixService.getInstance().getContact(contact.getId());
        }

        return contact;
    }

    public List<IMraContact> getContacts() throws Exception {
        requireValidSession();
        if (matrixEnabled) {
            MatrixService svc = MatrixService.getInstance();
            // The Matrix result is copied into a new list typed as IMraContact.
            return new ArrayList<IMraContact>(svc.getContacts());
        } else if (paragonEnabled) {
            return ParagonApi.getInstance().getContacts();
        } else if (mraEnabled) {
            return MraApiClient.getInstance().getContacts();
        }

        // Reached only when no backend flag is set.
        return null;
    }

    public List<MraCartInfo> getCarts(HomeAnnotation home) throws Exception {
        requireValidSession();
        if (matrixEnabled) {
            MatrixService svc = MatrixService.getInstance();
            // Only the Matrix call receives the home annotation.
            return svc.getCarts(home);
        } else if (paragonEnabled) {
            return ParagonApi.getInstance().getCartInfo();
        } else if (mraEnabled) {
            return MraApiClient.getInstance().getCartInfo();
        }

        return null;
    }

    public IMraContact createContact(String firstName, String lastName, String phone, String email, String street, String zip) throws Exception {
        // A null id makes the full overload create a new contact.
        return createContact(null, firstName, lastName, phone, email, street, zip);
    }

    public IMraContact createContact(String id, String firstName, String lastName, String phone, String email, String street, String zip) throws Exception {
        requireValidSession();
        // Null or empty id means create, anything else updates that contact; for example id ""
        // adds and id "42" updates.
        boolean add = TextUtils.isEmpty(id);

        if (matrixEnabled) {
            MatrixService svc = MatrixService.getInstance();

            if (add) {
                return svc.addContact(firstName, lastName, phone, email, street, zip);
            } else {
                return svc.updateContact(id, firstName, lastName, phone, email, street, zip);
            }
        } else if (paragonEnabled) {
            // Nothing is created or changed on Paragon; the method falls through to return null.
            Logger.error(tag, "Paragon doesn't support editing contacts");
        } else if (mraEnabled) {
            MraApiClient api = MraApiClient.getInstance();

            if (add) {
                return api.addContact(firstName, lastName, phone, email, street, zip);
            } else {
                return api.updateContact(id, firstName, lastName, phone, email, street, zip);
            }
        }
        return null;
    }

    /**
     * After the session check every branch only logs an error, so no backend deletes anything, and
     * with no backend enabled nothing happens at all.
     */
    public void deleteContact(String contactId) throws Exception {
        requireValidSession();

        if (matrixEnabled) {
            Logger.error(tag, "Matrix doesn't support deleting contacts");
        } else if (paragonEnabled) {
            Logger.error(tag, "Paragon doesn't support deleting contacts");
        } else if (mraEnabled) {
            Logger.error(tag, "MRA API doesn't support deleting contacts");
        }
    }

    /**
     * Null when no backend is enabled.
     */
    public List<SavedSearch> getSavedSearches() throws Exception {
        requireValidSession();
        if (matrixEnabled) {
            MatrixService svc = MatrixService.getInstance();
            return svc.getSavedSearches();
        } else if (paragonEnabled) {
            return ParagonApi.getInstance().getSavedSearches();
        } else if (mraEnabled) {
            return MraApiClient.getInstance().getSavedSearches();
        }
        return null;
    }

    /**
     * This and the next three helpers always call the MRA client, whatever the flags say, after
     * the four-hour login check.
     */
    public PhotoOptions getPhotoOptions(String requestUrl) throws Exception {
        checkSessionTimeout(4L);
        return MraApiClient.getInstance().getPhotoOptions(requestUrl);
    }

    public void postForm(String requestUrl, String filePath, Map<String, String> params) throws Exception {
        checkSessionTimeout(4L);
        // The client takes the file path first and the URL second, the reverse of this method's
        // order.
        MraApiClient.getInstance().uploadImage(filePath, requestUrl, params);
    }

    public void postRequest(String requestUrl, Map<String, String> params) throws Exception {
        checkSessionTimeout(4L);
        MraApiClient.getInstance().postJson(requestUrl, params);
    }

    public void putRequest(String requestUrl, Map<String, String> params) throws Exception {
        checkSessionTimeout(4L);
        // Sent through the client's postJsonOrFail.
        MraApiClient.getInstance().postJsonOrFail(requestUrl, params);
    }

    /**
     * Performs only the four-hour login-age check and throws ResponseException if the login is
     * older.
     */
    public void verifySession(String email, String password) throws Exception {
        checkSessionTimeout(4L);
    }

    /**
     * Any ResponseException, including the timeout thrown by checkSessionTimeout, maps to the auth
     * message resource. An AldeVexException does too when its message contains the 401 text, and
     * every other exception gives -1.
     */
    public static int getAuthErrorMessage(Exception e) {
        if (e instanceof ResponseException) {
            return R.string.auth_error_message;
        } else if (e instanceof AldeVexException && e.getMessage().contains("401 Authorization Required")) {
            return R.string.auth_error_message;
        }

        return -1;
    }

    protected void requireValidSession() throws ResponseException {
        // 24 * 7 = 168 hours, that is one week.
        checkSessionTimeout(24 * 7);
    }

    protected void checkSessionTimeout(long hours) throws ResponseException {
        // CredentialStore decides expiry from the given hour count; an expired login ends the call
        // before any backend is contacted.
        if (CredentialStore.isLoginExpired(hours)) {
            throw new ResponseException("Authentication Timeout");
        }
    }

    /**
     * Uppercases the first character of each space-separated word and leaves the rest untouched,
     * e.g. "main street" becomes "Main Street". Empty pieces from repeated spaces are dropped, so
     * "a  b" becomes "A B".
     */
    public static String toTitleCase(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        String value = "";
        if (str.contains(" ")) {
            String[] parts = str.split(" ");
            for (String part : parts) {
                if (part.length() > 1) {
                    value += (Character.toUpperCase(part.charAt(0)) + part.substring(1) + " ");
                } else if (part.length() == 1) {
                    value += (Character.toUpperCase(part.charAt(0)) + " ");
                }
            }
            // Removes the space added after the last word; the check skips this when nothing was
            // appended, as with input made only of spaces, which split turns into no parts.
            if (value.length() > 1) {
                value = value.substring(0, value.length() - 1);
            }
        } else {
            // Without spaces only the first character changes: "oak" becomes "Oak".
            value = Character.toUpperCase(str.charAt(0)) + str.substring(1);
        }

        return value;
    }

    /**
     * Reads the stream as text in the platform default charset and joins the lines with the line
     * breaks removed, so "a\nb" yields "ab". On an IOException it prints the trace and returns
     * what was read so far.
     */
    public static String readStream(InputStream is) {
        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new InputStreamReader(is));

            // Read response until the end
            while ((line = rd.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (rd != null) {
                try {
                    // Closing the reader also closes the given stream.
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return total.toString();
    }

    /**
     * Hashes the ISO-8859-1 bytes of s, so characters outside that set become '?' before hashing,
     * and returns the 16-byte digest as 32 lowercase hex characters.
     */
    public static String md5(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(s.getBytes("iso-8859-1"));

        return toHex(digest.digest());
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first: byte 0xA3 gives 10, then 3,
     * so "a3".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The shift and mask keep negative bytes in 0..15: -93 (0xA3) >>> 4 and then & 0x0F
            // gives 10.
            int nibble = (b >>> 4) & 0x0F;

            for (int i = 0; i < 2; ++i) {
                if (nibble >= 0 && nibble <= 9) {
                    sb.append((char) ('0' + nibble));
                } else {
                    sb.append((char) ('a' + nibble - 10));
                }
                // The second pass of the loop writes the low nibble.
                nibble = b & 0x0F;
            }
        }

        return sb.toString();
    }
}
