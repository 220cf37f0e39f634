/*
 * Builds each row of a chat-group list from an ObjectModel: the group name, an unread badge, a pin
 * marker, the newest message with its sender's nickname, and an avatar. The last message and its
 * sender come from the shared VarApplication.chatMessages and chatClients lists. The avatar comes
 * from a per-client PNG under the app files directory, which DownloadImageTask fetches in the
 * background when that file is absent.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.DownloadImageTask;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.viewer.ActivityMain;

import java.io.File;
import java.util.ArrayList;

public class ArrayAdapterListChatGroups extends ArrayAdapter<ObjectModel> {
    /**
     * Context used to reach the layout inflater service; entries is the same list handed to the
     * superclass, so getView reads the items the adapter counts.
     */
    private final Context activity;
    private final ArrayList<ObjectModel> entries;

    public ArrayAdapterListChatGroups(Context context, int textViewResourceId, ArrayList<ObjectModel> entries) {
        super(context, textViewResourceId, entries);
        this.activity = context;
        this.entries = entries;
    }

    private static class ViewHolder {
        public LinearLayout lay_chat_group_item;

        public TextView name;
        public TextView nick;
        public TextView unread;
        public TextView text;
        public ImageView imageView;
        public ImageView static_pin;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final ObjectModel group = entries.get(position);
        View rowView = null;
        if (group != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_chat_group, parent, false);
            holder = new ViewHolder();
            holder.name = rowView.findViewById(R.id.name);
            holder.nick = rowView.findViewById(R.id.nick);
            holder.unread = rowView.findViewById(R.id.unread);
            holder.text = rowView.findViewById(androidx.loader.R.id.text);
            holder.imageView = rowView.findViewById(androidx.loader.R.id.icon);
            holder.static_pin = rowView.findViewById(R.id.static_pin);
            holder.lay_chat_group_item = rowView.findViewById(R.id.lay_chat_group_item);
            rowView.setTag(holder);
            holder.name.setText(group.get_data("name", "-"));
            holder.unread.setText(group.get_data("unread", "0"));
            // The badge shows only when read is 0. A model without a read value defaults to 1, so
            // its badge stays hidden.
            if (group.get_data("read", 1) == 0) {
                holder.unread.setVisibility(View.VISIBLE);
            } else {
                holder.unread.setVisibility(View.GONE);
            }
            // The pin shows only when fixed equals 1; a missing value counts as 0.
            if (group.get_data("fixed", 0) == 1) {
                holder.static_pin.setVisibility(View.VISIBLE);
            } else {
                holder.static_pin.setVisibility(View.GONE);
            }
            // Message text size comes from the chat_font_size setting (default 30), passed to
            // Utils.map with the ranges 0–100 and 14–30.
            holder.text.setTextSize(Utils.map(VarApplication.ds_main_settings.getConf("chat_font_size", 30), 0, 100, 14, 30));
            holder.nick.setText("");
            String last_message = "нет сообщений";

            // Finds the chatMessages entry whose group_id matches this group's id. When there is
            // none, the placeholder text stays and the nick line stays empty; otherwise the sender
            // is looked up in chatClients by that message's client_id.
            ObjectModel om_last_message = VarApplication.getModelBy(VarApplication.chatMessages, "group_id", group.get_data("id", "0"), true);
            if (om_last_message != null) {
                last_message = om_last_message.get_data("message", "");
                ObjectModel model_chat_user = VarApplication.getModelBy(VarApplication.chatClients, "client_id", om_last_message.get_data("client_id", "0"), false);
                if (model_chat_user != null) {
                    holder.nick.setText(model_chat_user.get_data("nickname", "без имени"));
                }
            }
            holder.text.setText(last_message);

            // Avatar cache folder
            String elletra = ActivityMain.getInstance().getFilesDir().getAbsolutePath() + "/elletra/";
            // Creates elletra/ and then elletra/users/ under the app files directory. A failure is
            // only printed, and the row still renders.
            try {
                File folder_from = new File(elletra);
                if (!folder_from.exists()) folder_from.mkdirs();
                folder_from = new File(elletra + "users/");
                if (!folder_from.exists()) folder_from.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The avatar is keyed by the group's own client_id, not by the last sender. For
            // client_id 42 the file is <files>/elletra/users/ava_42.png, and a missing id gives
            // ava_0.png.
            String avatarPath = elletra + "users/ava_" + group.get_data("client_id", "0") + ".png";
            File avatarFile = new File(avatarPath);

            // With no cached file, the image is requested over HTTPS from the configured host with
            // the client id, type=s and the start_random setting, on the thread pool so several
            // rows can load at once. The task gets avatarPath along with the target ImageView.
            // Otherwise the PNG is decoded straight from disk.
            if (!avatarFile.exists()) {
                new DownloadImageTask(holder.imageView, true, avatarPath)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://" + VarApplication.ds_main_settings.getConf("host", "") + "/images/client.php?id=" + group.get_data("client_id", "0") + "&type=s" + "&r=" + VarApplication.ds_main_settings.getConf("start_random", ""));
            } else {
                holder.imageView.setImageDrawable(
                        Drawable.createFromPath(avatarPath)
                );
            }

        }
        return rowView;
    }
}
