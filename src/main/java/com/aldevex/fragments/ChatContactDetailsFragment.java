/*
 * Shows a chat participant's name, avatar and phone numbers in a dialog, reading the participant
 * and its conversation from the fragment arguments. The formatted phone is listed first, then
 * every other number from the participant's phone map. Tapping a row stores that number on the
 * participant and posts a PhoneSelected ChatContactEvent carrying the conversation to the app
 * event bus, then logs the choice.
 */
package com.aldevex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.aldevex.R;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.events.ChatContactEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.AppEventBus;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatContactDetailsFragment extends BaseDialogFragment {

    public static final String TAG = ChatContactDetailsFragment.class.getSimpleName();

    /**
     * Both objects are passed as Parcelables under "contact" and "conversation", which
     * createContentView and the click handler read back.
     */
    public static ChatContactDetailsFragment newInstance(ChatParticipant participant, ChatConversation conversation) {
        ChatContactDetailsFragment fragment = new ChatContactDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable("contact", participant);
        args.putParcelable("conversation", conversation);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false, so the returned view is attached by the caller rather than added
        // to container here.
        View root = inflater.inflate(R.layout.fragment_chat_contact_details, container, false);
        if (root != null) {

            Bundle args = getArguments();
            if (args != null) {
                final ChatParticipant participant = args.getParcelable("contact");
                if (participant != null) {

                    TextView name = (TextView) root.findViewById(R.id.contact_name);
                    if (name != null) {
                        name.setText(participant.getFullName());
                    }

                    WebImage avatar = (WebImage) root.findViewById(R.id.contact_avatar);
                    if (avatar != null) {
                        // An empty string is passed when the participant has no avatar URL.
                        avatar.downloadImage(participant.getAvatarUrl() != null ? participant.getAvatarUrl() : "");
                    }

                    ListView list = (ListView) root.findViewById(R.id.contact_info_list);
                    if (list != null) {

                        List<Map<String, String>> data = new ArrayList<>();

                        // The formatted phone, when present, becomes the first row and is labelled
                        // with the phone string resource.
                        String mobile = participant.getFormattedPhone();
                        if (mobile != null) {
                            Map<String, String> map = new HashMap<>(2);
                            map.put("label", getString(R.string.phone));
                            map.put("phone", mobile);
                            data.add(map);
                        }

                        // Each map entry becomes a row with its key as the label. For example,
                        // formatted phone "A" with map {mobile:"A", work:"B"} gives two rows: the
                        // phone label with "A", and "work" with "B".
                        Set<Map.Entry<String, String>> entries = participant.getPhoneNumbers().entrySet();
                        for (Map.Entry<String, String> entry : entries) {

                            if (mobile != null && entry.getValue().equals(mobile)) {
                                // duplicate phone number
                                continue;
                            }

                            Map<String, String> map = new HashMap<>(2);
                            map.put("label", entry.getKey());
                            map.put("phone", entry.getValue());
                            data.add(map);
                        }

                        // Without an attached activity no adapter or click listener is set, so the
                        // list stays empty.
                        if (getActivity() != null) {
                            // Maps the "label" key to text1 and the "phone" key to text2 of each
                            // row.
                            SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.list_chat_contact_detail,
                                new String[] { "label", "phone" }, new int[] { android.R.id.text1, android.R.id.text2 });
                            list.setAdapter(adapter);

                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The conversation is read from the arguments at click time
                                    // rather than captured when the list is built.
                                    ChatConversation conversation = getArguments().getParcelable("conversation");
                                    // Overwrites the participant's phone with the tapped row's
                                    // number so the posted event carries the chosen number.
                                    participant.setPhone(((Map<String, String>) parent.getItemAtPosition(position)).get("phone"));
                                    ChatContactEvent event = new ChatContactEvent(participant, conversation, ChatContactEvent.EventType.PhoneSelected, null);
                                    AppEventBus.postEvent(event);

                                    HsAnalytics.logEvent("chat", "select contact", "from contact list");
                                }
                            });
                        }

                    }

                }
            }
        }

        return root;
    }

    @Override
    public String onHomeSpotterError() {
        return TAG;
    }

    @Override
    public int getTitleResId() {
        // No title resource is used; the header shows the contact's name and avatar instead.
        return 0;
    }
}
