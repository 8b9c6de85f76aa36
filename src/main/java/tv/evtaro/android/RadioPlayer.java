/*
 * Shows a grid of radio channels fetched through Storage and plays the one the user picks with a
 * MediaPlayer. onCreate requests the channel list, and radio_channels_listener fills the grid when
 * it arrives. A click goes to startRadioPlayer, which stops current playback and then sends
 * OttRadioChannel items to play_cdn (which first asks Storage for a ticket) and all other channels
 * to play_local. Both paths end in createPlayer, which prepares the stream asynchronously and
 * switches the status views. The play_request counter and the radio_player field are shared by
 * these steps, so a stop always cancels any pending start as well.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import tv.evtaro.android.Storage.OttRadioChannel;
import tv.evtaro.android.Storage.RadioChannel;
import tv.evtaro.client.android.R;

public class RadioPlayer extends Activity {
    private static final String TAG = "RadioPlayer";
    /**
     * The one active player, or null when nothing is playing or preparing; stopRadioPlayer clears
     * it before releasing the old instance, and createPlayer assigns a fresh one.
     */
    MediaPlayer radio_player = null;
    View status_play_view = null, status_waiting_view = null;
    View data_view = null;
    TextView context_title_view = null;
    RadioChannel current_channel = null;
    /**
     * Generation counter that stopRadioPlayer bumps on each call. play_cdn captures it, and its
     * async callback plays only if it is unchanged. Example: pick A (counter 0→1, captured 1),
     * then pick B before A's ticket arrives (counter →2); A's callback sees 1 != 2 and is dropped.
     */
    int play_request = 0;
    GridView radio_channel_grid;
    View progress_bar;
    TextView title_view;
    ImageView logo_view;
    LayoutInflater inflater;
    /**
     * Static so it outlives the activity; RadioShop reloads the channel list for this same group
     * after a purchase or cancellation.
     */
    static String group = "ALL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.radio_player);
        title_view = (TextView)findViewById(R.id.page_title);
        logo_view = (ImageView) findViewById(R.id.page_logo);

        Intent intent = getIntent();
        title_view.setText(intent.getStringExtra("title"));
        String logo_url = intent.getStringExtra("logo url");
        if (logo_url != null)
            StyleManager.setImage(logo_url, logo_view);
        else
            logo_view.setVisibility (android.view.View.VISIBLE);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        status_play_view = findViewById(R.id.status_play);
        status_waiting_view = findViewById(R.id.status_waiting);
        data_view = findViewById(R.id.date);
        context_title_view = (TextView) findViewById(R.id.context_title);

        progress_bar = findViewById(R.id.progress);

        radio_channel_grid = (GridView)findViewById(R.id.player_item_grid);
        // Grid items are the RadioChannel objects supplied by the adapter built in
        // radio_channels_listener.
        radio_channel_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                RadioChannel channel = (RadioChannel) adapterView.getItemAtPosition(position);
                startRadioPlayer(channel);
            }
        });

        // The progress indicator stays up until onChannelsReceived hides it and shows the grid.
        progress_bar.setVisibility(View.VISIBLE);
        Storage.downloadRadioChannels(group, radio_channels_listener);
    }

    /**
     * Builds an ArrayAdapter over the received list whose getView sets each cell's name and logo,
     * then swaps the progress indicator for the grid and gives it focus so remote-control
     * navigation starts there.
     */
    Storage.RadioChannelsListener radio_channels_listener = new Storage.RadioChannelsListener() {
        @Override
        public void onChannelsReceived(List<RadioChannel> channels) {
            Log.d(TAG, "got radio channel list w size=" + channels.size());

            ArrayAdapter<RadioChannel> arrayAdapter = new ArrayAdapter<RadioChannel>(RadioPlayer.this, R.layout.radio_channel_item, R.id.name, channels) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = convertView;
                    RadioChannel item = getItem(position);
                    // Reuses the recycled cell when the grid passes one, so inflation only happens
                    // for new cells.
                    if (view == null) {
                        view = inflater.inflate(R.layout.radio_channel_item, parent, false);
                    }
                    TextView name_view = (TextView) view.findViewById(R.id.name);
                    name_view.setText(item.name);
                    ImageView image_view = (ImageView) view.findViewById(R.id.page_logo);
                    StyleManager.setImage(item.logo_url, image_view);
                    return view;
                }
            };

            progress_bar.setVisibility(View.GONE);
            radio_channel_grid.setVisibility(View.VISIBLE);
            radio_channel_grid.setAdapter(arrayAdapter);
            radio_channel_grid.requestFocus();
        }
    };

    /**
     * Stops only when the activity is finishing; onStop below stops playback in every case, so
     * playback continues only while the activity is paused but still visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause isFinishing()=" + isFinishing());
        if (isFinishing())
            stopRadioPlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        stopRadioPlayer();
    }

    /**
     * Always increments play_request, even with no player, so an outstanding ticket request is
     * invalidated too. The field is nulled before the background stop and release, so a new player
     * can be assigned at once and callbacks never touch the old one through the field. Views are
     * reset to the date state only when a player existed.
     */
    void stopRadioPlayer() {
        play_request++;
        if (radio_player != null) {
            Log.d(TAG, "stop & destroy player");
            final MediaPlayer old_player = radio_player;
            radio_player = null;
            // stop() and release() run off the UI thread so a slow stream shutdown does not block
            // the interface; old_player is no longer reachable from the activity.
            new Thread() {
                @Override
                public void run() {
                    old_player.stop();
                    old_player.release();
                }
            }.start();
            status_waiting_view.setVisibility(View.GONE);
            status_play_view.setVisibility(View.GONE);
            context_title_view.setVisibility(View.GONE);
            data_view.setVisibility(View.VISIBLE);
        }
    }

    void startRadioPlayer(RadioChannel channel) {
        if ((channel == null) || (channel.url == null)) {
            Toast.makeText(this, "Radio channel is not set", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Radio channel is not set");
            return;
        }
        // Broadcasts the standard music-service pause command so other music playback yields to
        // the radio.
        sendBroadcast(new Intent("com.android.music.musicservicecommand.pause"));

        // Must come before play_cdn or play_local: createPlayer overwrites radio_player without
        // releasing it, and the counter bump that stops stale callbacks happens here.
        stopRadioPlayer();
        Log.d(TAG, "try to play radio channel " + channel.name + " by URL: " + channel.url);
        if (channel instanceof OttRadioChannel) {
            play_cdn(channel);
        } else {
            play_local(channel);
        }
    }

    protected void play_cdn(RadioChannel old_channel) {
        final OttRadioChannel channel = (OttRadioChannel) old_channel;
        Log.d(TAG, String.format(Locale.ROOT, "REQUEST OTT RADIO '%s'", channel.name));
        // Captured after stopRadioPlayer has already bumped the counter in startRadioPlayer, so it
        // identifies this request.
        final int request = play_request;
        Storage.requestTicket(channel, new Storage.OttRadioTicketListener() {
            @Override
            public void onTicketReceived(OttRadioChannel channel) {
                // A later stop or a new channel selection changed play_request, so this reply
                // belongs to an abandoned request.
                if (request != play_request) {
                    Log.d(TAG, "Ticket received for a request that is no longer current");
                    return;
                }
                if (channel.ticket.status != Storage.Ticket.Status.VALID_TICKET) {
                    Log.d(TAG, "Failed to get a ticket: it's not valid");
                    return;
                }
                if (channel.ticket.url == null) {
                    Log.d(TAG, "Failed to get ticket: it's NULL");
                    return;
                }
                String video_path = channel.ticket.url;
                Log.d(TAG, String.format(Locale.ROOT, "PLAY OTT RADIO '%s' @ %s", channel.name, video_path));
                createPlayer(video_path, channel.name);

                // Resets the status after playback is started, so this channel object no longer
                // reports a valid ticket.
                channel.ticket.status = Storage.Ticket.Status.NO_TICKET;
            }
        });
    }

    protected void play_local(RadioChannel channel) {
        Log.d(TAG, String.format(Locale.ROOT, "PLAY RADIO '%s' @ %s", channel.name, channel.url));
        createPlayer(channel.url, channel.name);
    }

    /**
     * Callers must have stopped any previous player first, because the field is overwritten here.
     * prepareAsync returns immediately; playback actually begins in onPrepared, while the views
     * below show the waiting state until then.
     */
    private void createPlayer(String url, String channelName) {
        radio_player = new MediaPlayer();
        radio_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d(TAG, "radio player is ready, start playing");
                // Runs once the stream is buffered enough; swaps the waiting indicator for the
                // playing indicator.
                mediaPlayer.start();
                status_waiting_view.setVisibility(View.GONE);
                status_play_view.setVisibility(View.VISIBLE);
            }
        });
        radio_player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.d(TAG, "Media Player Error: what " + what + " , extra " + extra);
                Toast.makeText(RadioPlayer.this, R.string.player_error_radio_is_not_available, Toast.LENGTH_SHORT).show();
                stopRadioPlayer();
                return true;
            }
        });
        // The stream ending (for example a server disconnect) is treated like a stop and returns
        // the screen to the date view.
        radio_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopRadioPlayer();
            }
        });
        try {
            radio_player.setDataSource(this, Uri.parse(url));
            radio_player.prepareAsync();
        } catch (IOException e) {
            Log.d(TAG, "Failed to set data source " + e);
            e.printStackTrace();
            radio_player.release();
            radio_player = null;
            Toast.makeText(this, R.string.player_error_radio_is_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TAG, "set new radio station media_title " + channelName);
        // These views switch to the waiting state once the data source is set.
        data_view.setVisibility(View.GONE);
        status_waiting_view.setVisibility(View.VISIBLE);
        context_title_view.setVisibility(View.VISIBLE);
        context_title_view.setText(channelName);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The options menu is shown only when it has at least one visible item.
        return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These media keys are consumed and do nothing, so they never reach the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Application.dispatchKeyEvent gets first look at every key; if it consumes the key, the
        // activity's normal dispatch is skipped.
        if (Application.dispatchKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }
}
