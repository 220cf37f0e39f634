/*
 * Keeps three adapter lists in step with VarApplication's chat state. update() refills groups and
 * members from chatGroups and chatClients; once a group has been chosen, it first asks
 * VarApplication to refresh chat_messages for that group and then copies them. Tapping a group
 * stores its id and clears its unread marks. send() posts the text field to the chosen group
 * through NotificationService. show() brings the panel up and zeroes the new-message count.
 */
package elletra.taxidriver.viewer;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import elletra.economl.viewer.R;
import elletra.taxidriver.array_adapters.ArrayAdapterListChat;
import elletra.taxidriver.array_adapters.ArrayAdapterListChatCars;
import elletra.taxidriver.array_adapters.ArrayAdapterListChatGroups;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat panel: groups, the messages of the tapped group, members, and a text field with Send.
 */
public class HolderChat {
    private final ActivityMain activity;
    private final ArrayAdapterListChatGroups groups;
    private final ArrayAdapterListChat messages;
    private final ArrayAdapterListChatCars members;
    private final EditText editMessage;
    // The tapped group; null until one is tapped.
    private String group_id;

    public HolderChat(ActivityMain a) {
        activity = a;
        // The lists are copies, changed only here on the UI thread.
        groups = new ArrayAdapterListChatGroups(a, R.layout.row_chat_group, new ArrayList<>());
        messages = new ArrayAdapterListChat(a, R.layout.row_chat, new ArrayList<>());
        members = new ArrayAdapterListChatCars(a, R.layout.row_message_cars, new ArrayList<>());
        ListView listGroups = a.findViewById(R.id.listChatGroups);
        listGroups.setAdapter(groups);
        ((ListView) a.findViewById(R.id.listChatMessages)).setAdapter(messages);
        ((ListView) a.findViewById(R.id.listChatMembers)).setAdapter(members);
        // Opening a group reads it: its unread badge goes.
        listGroups.setOnItemClickListener((parent, view, position, id) -> {
            ObjectModel group = groups.getItem(position);
            // Kept as text and defaults to "0" when the group has no id.
            group_id = group.get_data("id", "0");
            // ArrayAdapter.addAll keeps the same objects as chatGroups, so these marks change the
            // shared group and survive the refill in update().
            group.set_data("read", 1);
            group.set_data("unread", 0);
            update();
        });
        editMessage = a.findViewById(R.id.editChatMessage);
        a.findViewById(R.id.btnChatSend).setOnClickListener(v -> send());
        update();
    }

    /**
     * Shows the chat panel and counts its messages as read. The widget's chat button calls this
     * while the app is in the background, so the screen is brought to the front then.
     */
    public void show() {
        activity.showPanel(R.id.layoutChat);
        // Zeroed before updateTitle so that the redrawn title no longer shows new mail.
        VarApplication.new_message_count = 0;
        activity.updateTitle();
        update();
        if (!ActivityMain.isVisible) {
            // REORDER_TO_FRONT brings the existing ActivityMain forward instead of opening a
            // second one.
            activity.startActivity(new Intent(activity, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }

    public void update() {
        groups.clear();
        groups.addAll(VarApplication.chatGroups);
        // Until a group is tapped nothing is refreshed, and the list shows whatever chat_messages
        // already holds.
        if (group_id != null) VarApplication.refreshChatMessages(group_id, false);
        messages.clear();
        messages.addAll(VarApplication.chat_messages);
        members.clear();
        members.addAll(VarApplication.chatClients);
    }

    private void send() {
        JSONObject json = new JSONObject();
        try {
            // Before any group is tapped group_id is null, and JSONObject.put with a null value
            // leaves the key out, so the message goes without a group_id.
            json.put("group_id", group_id);
            json.put("message", editMessage.getText().toString());
            json.put("payload_type", "text");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty text field is sent as an empty message.
        NotificationService.emit_chat_send(json.toString());
        // The field is cleared right after the emit, whether or not the server accepts the
        // message.
        editMessage.setText("");
    }
}
