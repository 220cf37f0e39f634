/*
 * Builds chat message rows. Each call inflates a new view and ignores convertView, and the layout
 * is picked by payload_type: order, debug, text, geoposition, image, audio, or row_chat as the
 * default. After the type-specific setup, shared code fills in the sent and read marks, the
 * own-message background and alignment, the sender's name and position from
 * VarApplication.chatClients, the time, the text size and text, and the avatar. Images and avatars
 * are cached under "elletra/" in the app files dir, and missing ones are downloaded into that
 * path. All audio rows share one MediaPlayer and one Timer held in the adapter's fields.
 */
package elletra.taxidriver.array_adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import elletra.economl.viewer.R;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.DownloadImageTask;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.viewer.ActivityMain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ArrayAdapterListChat extends ArrayAdapter<ObjectModel> {
    private final Context activity;
    private final ArrayList<ObjectModel> entries;
    /**
     * This one timer serves the whole adapter. Its ticks write play_sec to whichever row started
     * playback last.
     */
    public Timer play_timer;
    /**
     * Counts elapsed seconds of the current playback. It is reset to 0 on each new play and
     * incremented on the UI thread.
     */
    public int play_sec = 0;
    /**
     * Holds only the player created by the latest tap on an audio row.
     */
    private MediaPlayer mediaPlayer;

    public ArrayAdapterListChat(final Context a, final int textViewResourceId, final ArrayList<ObjectModel> entries) {
        super(a, textViewResourceId, entries);
        this.activity = a;
        this.entries = entries;
    }

    static class ViewHolder {
        public TextView datetime;
        public TextView sender;
        public TextView name;
        public TextView text;
        public ImageView imageView;
        public ImageView sent_status;
        public LinearLayout lay_chat_item;
        public LinearLayout lay_chat_back;
        public ImageView image_msg;
        public ImageView btn_geo_marker;
        public ImageView btn_audio_play;
        public ImageView btn_audio_pause;

        private ViewHolder() {}
    }

    private static class ViewOrderHolder {
        public TextView datetime;
        public TextView sender;
        public TextView name;
        public TextView text;
        public ImageView imageView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Let's optimize things a little by using a ViewHolder

        ViewHolder viewHolder;
        // The trailing "/" lets the subpaths "chat/" and "users/" be joined directly onto this
        // base.
        String baseDir = ActivityMain.getInstance().getFilesDir().getAbsolutePath() + "/elletra/";
        final ObjectModel objectModel = entries.get(position);

        View currentView = null;
        if (objectModel != null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Missing payload_type defaults to "", so an untyped message falls through to the
            // plain row_chat layout.
            if (objectModel.get_data("payload_type", "").equals("order")) {
                viewHolder = new ViewHolder();
                currentView = vi.inflate(R.layout.row_chat_order, parent, false);
            } else if (objectModel.get_data("payload_type", "").equals("debug")) {
                viewHolder = new ViewHolder();
                currentView = vi.inflate(R.layout.row_chat_debug, parent, false);
            } else if (objectModel.get_data("payload_type", "").equals("text")) {
                viewHolder = new ViewHolder();
                currentView = vi.inflate(R.layout.row_chat, parent, false);
            } else if (objectModel.get_data("payload_type", "").equals("geoposition")) {
                viewHolder = new ViewHolder();
                currentView = vi.inflate(R.layout.row_chat_geoposition, parent, false);
                viewHolder.lay_chat_item = currentView.findViewById(R.id.lay_chat_item);
                // A tap passes the message payload to BaseActivity.sendGeoPosition, using the
                // application context and not the adapter's.
                viewHolder.lay_chat_item.setOnClickListener(view -> {
                    BaseActivity.sendGeoPosition(VarApplication.context, objectModel.get_data("payload", ""));
                });
            } else if (objectModel.get_data("payload_type", "").equals("image")) {
                viewHolder = new ViewHolder();
                currentView = vi.inflate(R.layout.row_chat_image, parent, false);
                viewHolder.image_msg = currentView.findViewById(R.id.image_msg);

                // Создаем путь файла если еще не создан
                File file;

                String full_url = objectModel.get_data("payload", "");
                // The last URL segment becomes the local file name. For example, "a/b/c.jpg" gives
                // "c.jpg".
                String[] urlSegments = full_url.split("/");

                // Создаем папки если необходимо
                file = new File(baseDir + "chat/");
                if (!file.exists()) {
                    file.mkdirs();
                }

                File chatDir = file;

                // Локальный путь файла по имени из ссылки
                String file_name = baseDir + "chat/" + objectModel.get_data("group_id", "0") + "/" + urlSegments[urlSegments.length - 1];
                File imageFile = new File(file_name);
                // Canonical paths keep a cached image inside chat/. For example, a last segment of
                // ".." gives chat/0/.., which resolves to the chat dir itself. That path does not
                // start with "chat/" plus the separator, so the image is neither loaded nor
                // downloaded.
                if (isInsideDir(chatDir, imageFile)) {
                    file = new File(baseDir + "chat/" + objectModel.get_data("group_id", "0"));
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    // A missing file is fetched from the payload URL and saved to file_name, so
                    // the next view of this row reads from disk.
                    if (!imageFile.exists()) {
                        // Загружаем с сервера чтобы показать
                        new DownloadImageTask(viewHolder.image_msg, true, file_name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objectModel.get_data("payload", ""));
                    } else {
                        // The cached file is decoded again on the UI thread each time this row is
                        // rebuilt.
                        viewHolder.image_msg.setImageDrawable(Drawable.createFromPath(file_name)); // Устанавливаем на объект
                    }
                }
            } else if (objectModel.get_data("payload_type", "").equals("audio")) {
                viewHolder = new ViewHolder();
                currentView = vi.inflate(R.layout.row_chat_audio, parent, false);
                viewHolder.btn_audio_play = currentView.findViewById(R.id.btn_audio_play);
                viewHolder.btn_audio_pause = currentView.findViewById(R.id.btn_audio_pause);
                // The pause button stays hidden until playback starts.
                viewHolder.btn_audio_pause.setVisibility(View.GONE);
                // The lambdas need a final reference. Its text field is assigned further down in
                // this call, before any tap can happen.
                final ViewHolder audioHolder = viewHolder;
                viewHolder.btn_audio_pause.setOnClickListener(view -> {
                    audioHolder.btn_audio_play.setVisibility(View.VISIBLE);
                    audioHolder.btn_audio_pause.setVisibility(View.GONE);
                    // The player is reset, not paused (in any state, also while it loads), so the
                    // next tap on the row creates a new player and plays from the start.
                    mediaPlayer.reset();
                    if (play_timer != null)
                        play_timer.cancel();
                    play_timer = null;
                });
                viewHolder.lay_chat_item = currentView.findViewById(R.id.lay_chat_item);
                viewHolder.lay_chat_item.setOnClickListener(view -> {
                    audioHolder.btn_audio_play.setVisibility(View.GONE);
                    audioHolder.btn_audio_pause.setVisibility(View.VISIBLE);
                    // This call reads payload without a default, unlike the other get_data calls.
                    String audioUrl = objectModel.get_data("payload");
                    // Each tap releases the last player and cancels its timer, then creates a new
                    // player in the shared field. The pause button on any row stops whichever
                    // player was created last.
                    if (mediaPlayer != null) mediaPlayer.release();
                    if (play_timer != null) play_timer.cancel();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try {
                        mediaPlayer.setDataSource(audioUrl);
                        VarApplication.log("Play " + audioUrl);
                        // Buffers off the UI thread and starts when prepared; a failed load ends in
                        // the completion listener below.
                        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                        mediaPlayer.prepareAsync();
                        // The timer starts ticking at once and then every 1000 ms, whether or not
                        // the player has finished preparing. Each tick posts to the UI thread
                        // through ActivityMain and shows play_sec in the format from
                        // Utils.getMinutes.
                        play_sec = 0;
                        play_timer = new Timer();
                        play_timer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                ActivityMain.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        play_sec += 1;
                                        audioHolder.text.setText(Utils.getMinutes(play_sec));
                                    }
                                });
                            }
                        }, 0, 1000);
                        // On completion the timer stops and the row's text goes back to the
                        // message in place of the counter.
                        mediaPlayer.setOnCompletionListener(mp -> {
                            play_timer.cancel();
                            audioHolder.text.setText(objectModel.get_data("message"));
                            audioHolder.btn_audio_play.setVisibility(View.VISIBLE);
                            audioHolder.btn_audio_pause.setVisibility(View.GONE);
                        });
                    } catch (Exception e) {
                        // If setup throws, the play button comes back. Playback does not start,
                        // and the timer stays unscheduled only if the throw came before it.
                        audioHolder.btn_audio_play.setVisibility(View.VISIBLE);
                        audioHolder.btn_audio_pause.setVisibility(View.GONE);
                        e.printStackTrace();
                    }


                });
            } else {

                viewHolder = new ViewHolder();
                currentView = vi.inflate(R.layout.row_chat, parent, false);
            }

            // The code below reads sent_status, lay_chat_back, lay_chat_item, name, sender,
            // datetime and text, so every row layout must have those ids.
            viewHolder.datetime = currentView.findViewById(R.id.datetime);
            viewHolder.sender = currentView.findViewById(R.id.sender);
            viewHolder.name = currentView.findViewById(R.id.name);
            viewHolder.text = currentView.findViewById(androidx.loader.R.id.text);
            viewHolder.imageView = currentView.findViewById(androidx.loader.R.id.icon);
            viewHolder.sent_status = currentView.findViewById(R.id.sent_status);
            viewHolder.lay_chat_item = currentView.findViewById(R.id.lay_chat_item);
            viewHolder.lay_chat_back = currentView.findViewById(R.id.lay_chat_back);

            // The mark is cleared first. The read check runs after the sent check, so a message
            // that is both sent and read shows checkmark_read.
            viewHolder.sent_status.setImageResource(android.R.color.transparent);
            if (objectModel.get_data("sent", 0) == 1) viewHolder.sent_status.setImageResource(R.drawable.checkmark);
            if (objectModel.get_data("read", 0) == 1)
                viewHolder.sent_status.setImageResource(R.drawable.checkmark_read);
            // This is an int comparison with the default -1. When client_id is not set in
            // settings, no message gets the own background.
            if (objectModel.get_data("client_id", 0) == VarApplication.ds_main_settings.getConf("client_id", -1))
                viewHolder.lay_chat_back.setBackgroundResource(R.drawable.d_row_chat_my);

            currentView.setTag(viewHolder);

            // The sender is looked up by client_id. An unknown sender shows "?", and the sender
            // field is then left empty.
            ObjectModel chatClient = VarApplication.getModelBy(VarApplication.chatClients, "client_id", objectModel.get_data("client_id", "0"), false);
            if(chatClient != null) {
                viewHolder.name.setText(chatClient.get_data("nickname", ""));
                // Position shows only when poz is not empty and is greater than 0. For example, ch
                // "5" and poz "12" give "5-12".
                if(!chatClient.get_data("poz", "").equals("") && chatClient.get_data("poz", 0) > 0)
                    viewHolder.sender.setText(chatClient.get_data("ch", "") + "-" + chatClient.get_data("poz", ""));
            } else {
                viewHolder.name.setText("?");
            }

            viewHolder.datetime.setText(Utils.getShortTime2(objectModel.get_data("datetime", "")));
            // The chat_font_size setting, default 30, is mapped from its 0 to 100 range onto text
            // sizes 14 to 30.
            viewHolder.text.setTextSize(Utils.map(VarApplication.ds_main_settings.getConf("chat_font_size", 30), 0, 100, 14, 30));
            viewHolder.text.setText(objectModel.get_data("message", ""));

            // Own messages are aligned to the end. This check compares client_id as a string,
            // separately from the int check used for the background.
            if (objectModel.get_data("client_id", "0").equals(VarApplication.ds_main_settings.getConf("client_id", "")))
                viewHolder.lay_chat_item.setGravity(Gravity.END);

            {
                // Если нет папок создаем
                // Если нет файла скачиваем и заносим
                File file;

                try {
                    // The base and users/ folders are created before any avatar is looked up. A
                    // failure here is only printed.
                    file = new File(baseDir);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    file = new File(baseDir + "users/");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Debug rows get no avatar.
                if (!objectModel.get_data("payload_type", "").equals("debug")) {
                    // download the image using our private class
                    String filename = baseDir + "users/ava_" + objectModel.get_data("client_id", "0") + ".png";
                    file = new File(filename);
                    // client_id becomes part of the file name, so the same containment check
                    // applies. A path outside users/ is skipped and no avatar is set.
                    if (!isInsideDir(new File(baseDir + "users/"), file)) {
                        // путь вне папки пользователей
                    } else if (!file.exists()) {
                        // The avatar URL is built from the host and start_random settings and this
                        // message's client_id. The download is saved to filename, so later rows
                        // read it from disk.
                        new DownloadImageTask(viewHolder.imageView, true, filename).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://" + VarApplication.ds_main_settings.getConf("host", "") + "/images/client.php?id=" + objectModel.get_data("client_id", "0") + "&type=s&r=" + VarApplication.ds_main_settings.getConf("start_random", ""));
                    } else {
                        viewHolder.imageView.setImageDrawable(Drawable.createFromPath(filename)); // Устанавливаем на объект
                    }
                }
            }
        }

        return currentView;

    }

    /**
     * Canonical paths resolve ".." and symlinks. The added separator stops a sibling such as
     * "chatX" from matching "chat". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }
}
