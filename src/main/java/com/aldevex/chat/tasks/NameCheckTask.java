/*
 * Checks each participant's full name against the namecheck endpoint, one request at a time in the
 * background. Each response is parsed by ContactVerificationParser, which reads the body as text
 * and maps the JSON with Gson. The collected verifications go to the callback on the main thread
 * unless the task was cancelled.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldevex.BaseApplication;
import com.aldevex.apis.MraApiGateway;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ContactVerification;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ResponseParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NameCheckTask extends AsyncTask<Void, Void, List<ContactVerification>> {

    /**
     * Built once, when the class loads, from the base URL.
     */
    private static final String namecheckUrl = BaseApplication.getBaseMraUrl() + "/info/namecheck";
    private Collection<ChatParticipant> participants;
    private NameCheckCallback callback;

    public NameCheckTask(Collection<ChatParticipant> participants, NameCheckCallback callback) {
        this.participants = participants;
        this.callback = callback;
    }

    @Override
    protected List<ContactVerification> doInBackground(Void... params) {
        List<ContactVerification> verifications = new ArrayList<>();
        // Results follow the collection's iteration order. A participant whose request throws or
        // parses to null is left out, so the list can be shorter than the input or empty, but is
        // never null.
        for (ChatParticipant contact : participants) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("full_name", contact.getFullName());
            try {
                ContactVerification verification = BaseHttpService.createForm()
                        .fetchModel(namecheckUrl, parameters, new ContactVerificationParser());
                if (verification != null) {
                    verifications.add(verification);
                }
            } catch (IOException | AldeVexException ex) {
                // do nothing
            }
        }
        return verifications;
    }

    @Override
    protected void onPostExecute(List<ContactVerification> result) {
        deliverResults(result);
    }

    class ContactVerificationParser implements ResponseParser<ContactVerification> {
        @Override
        public ContactVerification parse(InputStream stream)
                throws IOException, AldeVexException {
            // Delegates to parseResponse, which turns the whole body into one ContactVerification.
            return parseResponse(stream);
        }

        public ContactVerification parseResponse(InputStream stream) throws IOException, AldeVexException {
            String responseText = MraApiGateway.readStream(stream);
            Gson gson = new GsonBuilder().create();
            return gson.fromJson(responseText, ContactVerification.class);
        }
    }

    protected void deliverResults(List<ContactVerification> results) {
        // A cancelled task discards its results, so the callback is not called with them.
        if (!isCancelled() && callback != null) {
            callback.onNamesChecked(results);
        }
    }

    public interface NameCheckCallback {
        void onNamesChecked(List<ContactVerification> results);
    }
}
