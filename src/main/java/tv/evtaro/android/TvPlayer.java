/*
 * Plays live TV channels, choosing between an OTT path that first fetches a ticket and a local
 * path that plays the channel URL directly. play is the entry point: it records the switch time,
 * stops a recording that has no PVR task, stops CAS data reception and dispatches by channel type.
 * Both paths set current_channel and the title, send adult channels to checkAdultPassword, set
 * player_state and the UI mode, and arm a statistics callback once playback starts. The channel
 * list is rebuilt from Storage.tvChannelsByGroup after a download completes.
 */
package tv.evtaro.android;

import android.util.Log;

import java.util.Locale;

public class TvPlayer extends AbstractTvPlayer
{ 
  private final static String TAG = "TvPlayer";
  @Override
  protected void downloadChannels(final String group)
  {
    // The channel list for the group is built only inside the completion callback, after the
    // download has finished.
    Storage.downloadTvChannels(new Runnable () {
      @Override
      public void run() {
        makeTvChannels(Storage.tvChannelsByGroup.get(group), false);
      }

    });
  }
  
  @Override
  protected void refreshChannels(final String group) {
    // Both the channel download and the user settings request use the WEB cache type. The settings
    // request starts only after the channels arrive, so the list is built after both have
    // finished.
    Storage.downloadTvChannels(new Runnable () {
      @Override
      public void run() {
        UserSettings.downloadUserSettings(new Runnable() {

          @Override
          public void run() {
            makeTvChannels(Storage.tvChannelsByGroup.get(group), false);
          }

        }, CacheManager.Type.WEB);
      }
    }, CacheManager.Type.WEB);
  }

  @Override
  boolean handleOnErrorListener(int what, int arg2) {
    boolean result = super.handleOnErrorListener(what, arg2);
    // After the base handling, an OTT channel reapplies the current ticket and restarts its
    // stream. The base result is still returned.
    if (current_channel instanceof Storage.OttTvChannel)
      requestTicket(current_channel, current_player_options);
    return result;
  }

  @Override
  protected void play(Storage.TvChannel tv_channel, PlayerOptions playerOptions, boolean show_channel_panel)
  {
    if (tv_channel == null) {
      Log.d(TAG, "Failed to Play: Channel is Null");
      return;
    }

    lastSwitchTime = System.currentTimeMillis();

    // Only a recording without a PVR task is stopped, has its dumps cleared and is dropped. A
    // recording with a PVR task keeps running across the switch.
    if (recording != null && recording.pvrTask == null) {
      recording.stopWriteToFile();
      recording.clearAllDumps();
      recording = null;
    }
    
    CASWrapper.getInstance().stopReceiveData();
    
    if (tv_channel instanceof Storage.OttTvChannel)
      play_cdn(tv_channel, playerOptions, show_channel_panel);
    else
      play_local(tv_channel, playerOptions, show_channel_panel);
  }

  protected void play_cdn(Storage.TvChannel tv_channel, PlayerOptions playerOptions, boolean show_channel_panel)
  {
    current_channel = tv_channel;
    context_title_view.setText(getChannelName(tv_channel));
    Log.d(TAG, String.format(Locale.ROOT, "REQUEST OTT TV '%s'", tv_channel.name));

    // adult genre requires the adult password first
    if (!is_adult_video_enable && (tv_channel.genre_mask & 0x100L) != 0) {
      // On this branch the method returns before any ticket is requested, so nothing is fetched or
      // played here.
      player_state = 1004;
      checkAdultPassword();
      return;
    } else {
      player_state = 1005;
      // UI mode 2000 is replaced by 2002, and any other mode is set again unchanged.
      if (ui_mode == 2000) {
        setUIMode(2002);
      } else {
        setUIMode(ui_mode);
      }
    }
    
    final Storage.OttTvChannel ott_channel = (Storage.OttTvChannel)tv_channel;

    Runnable done = new Runnable() {
      @Override
      public void run() {
        requestTicket(ott_channel, playerOptions);
      }
    };

    // The ticket comes back through tvticket_listener. done then calls requestTicket, which reads
    // the shared ticket field rather than a callback argument.
    Storage.getTvTicket(done, tv_channel.media_content_code, tvticket_listener);
  }

  private void requestTicket(Storage.TvChannel tv_channel, PlayerOptions player_options) {
    Storage.OttTvChannel ott_channel = (Storage.OttTvChannel)tv_channel;
    // Copies the shared ticket onto the channel. With a null URL, only a log line is written and
    // playback does not start.
    ott_channel.ticket = ticket;
    if (ott_channel.ticket.url == null) {
      Log.d(TAG, "Failed to get ticket: it's NULL");
    } else {
      Log.d(TAG, "REQUEST_TICKET channel.ticket.status=" + ott_channel.ticket.status);
      String video_path = player_options.getStreamUrl(ott_channel.ticket.url, ott_channel.media_content_code, this);
      Log.d(TAG, String.format(Locale.ROOT, "PLAY OTT TV '%s' @ %s", ott_channel.name, video_path));
      // With no current key, a since of 0 and a null key are passed. A missing next key passes
      // null.
      videoView.setDefaultDRMSymmetricKey(ott_channel.current_drm_key == null ? 0 : ott_channel.current_drm_key.since,
                                          ott_channel.current_drm_key == null ? null : ott_channel.current_drm_key.key,
                                          ott_channel.next_drm_key != null ? ott_channel.next_drm_key.key : null);
      videoView.setVideoPath(video_path);
      ott_channel.ticket.status = Storage.Ticket.Status.NO_TICKET;
      // Removing before posting leaves a single pending statistics run, which fires 60000 ms (one
      // minute) after playback starts.
      statisticsHandler.removeCallbacks(statisticsRunnable);
      statisticsHandler.postDelayed(statisticsRunnable, 60000);
    }
  }

  protected void play_local(Storage.TvChannel channel, PlayerOptions playerOptions, boolean show_channel_panel)
  {
    current_channel = channel;
    context_title_view.setText(getChannelName(channel));
    // The stream URL is built before the adult check, so it is computed even when playback is then
    // blocked.
    String video_path = playerOptions.getStreamUrl(channel.url, channel.media_content_code, this);
    Log.d(TAG, String.format(Locale.ROOT, "PLAY TV '%s' @ %s", channel.name, video_path));

    // adult genre requires the adult password first
    if (!is_adult_video_enable && (channel.genre_mask & 0x100L) != 0) {
      player_state = 1004;
      checkAdultPassword();
    } else {
      // Playback starts before player_state and the UI mode change. The statistics timer is armed
      // only on this branch.
      startPlay(channel, video_path);
      player_state = 1005;
      if (ui_mode == 2000) {
        setUIMode(2002);
      } else {
        setUIMode(ui_mode);
      }
      statisticsHandler.removeCallbacks(statisticsRunnable);
      statisticsHandler.postDelayed(statisticsRunnable, 60000);
    }
  }
  
  private void startPlay(Storage.TvChannel channel, String video_path) {
    // Under the first device check, an encrypted channel loads its current key into slot 0 and its
    // next key into slot 1, both with the current key's since. The real path goes to
    // CASWrapper.parse, and the player is pointed at a loopback UDP address.
    if (Utils.isGeniatech495x()) {
      if (Utils.isChannelEncrypted(channel)) {
        EvtaroDRM.initStream();
        EvtaroDRM.setDRMSymmetricKey(0, channel.current_drm_key.since, channel.current_drm_key.key);
        if (channel.next_drm_key != null)
          EvtaroDRM.setDRMSymmetricKey(1, channel.current_drm_key.since, channel.next_drm_key.key);
        CASWrapper cw = CASWrapper.getInstance();
        cw.current_channel = channel;
        cw.parse(video_path);
        videoView.setVideoPath("udp://127.0.0.1:1235");
      } else
        videoView.setVideoPath(video_path);
    } else {
      videoView.setDefaultDRMSymmetricKey(channel.current_drm_key == null ? 0 : channel.current_drm_key.since,
                                          channel.current_drm_key == null ? null : channel.current_drm_key.key,
                                          channel.next_drm_key != null ? channel.next_drm_key.key : null);
      videoView.setVideoPath(video_path);
      
      // Under the second device check, the key listener is notified directly whenever the channel
      // has a current key.
      if (channel.current_drm_key != null && Utils.isVestel()) {
        drm_symmetric_key_listener.onReceived(channel);
      }
    }
  }

}
