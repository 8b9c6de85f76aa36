/*
 * Wraps a two-renderer ExoPlayer that plays a URL onto the surface of the given SurfaceHolder.
 * playURL creates the player, then takes one of two routes. For HLS it fetches the playlist
 * asynchronously through AsyncRendererBuilder; for UDP and other URIs it builds an extractor
 * source at once. Both routes end in initPlayer, which prepares the video and audio renderers and
 * starts playback. The surface callbacks attach or detach the surface on the video renderer as the
 * view comes and goes, and the track, seek and position methods delegate to the player.
 */
package tv.evtaro.android;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.Variant;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.UdpDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.evtaro.client.android.R;

/**
 * Registers itself as the holder's callback, so surface lifecycle events reach the video renderer
 * whenever one exists.
 */
public class Player implements SurfaceHolder.Callback {
	private static final String TAG = "Player";
	/**
	 * Null until playURL runs and again after releasePlayer; isPlaying, seekTo and the audio track
	 * methods dereference it without a check, so they need a live player.
	 */
	ExoPlayer player;
	Context context;
    SurfaceHolder surfaceHolder;
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_AUDIO = 1;
	/**
	 * Size of the renderer array; TYPE_VIDEO and TYPE_AUDIO are the slots in it and the renderer
	 * index passed to the track methods.
	 */
	public static final int RENDERER_COUNT = 2;
	MediaCodecVideoTrackRenderer videoRenderer;
    /**
     * Extractor buffer for non-HLS sources: 160 segments of 64 KiB give 10,485,760 bytes (10 MiB).
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 160;	
    /**
     * Set only on the HLS route once the playlist has loaded; getDebugInfo returns an empty string
     * while it is null.
     */
    HlsChunkSource hlsChunkSource;
    ExoPlayer.Listener listener;
    /**
     * Because the callback is added here, surfaceCreated and surfaceDestroyed can fire before
     * playURL; those handlers skip their work while player or videoRenderer is null.
     */
    public Player(SurfaceHolder surfaceHolder,Context context,ExoPlayer.Listener listener) {
    	this.surfaceHolder = surfaceHolder;
		this.context = context;
		this.listener = listener;
		surfaceHolder.addCallback(this);
    }
    
    /**
     * Each call builds a new ExoPlayer and assigns it to player. On the HLS route the renderers
     * are attached later on the main looper, when the playlist arrives, so until then the player
     * stays unprepared.
     */
    public void playURL(String stream_url) {
    	Log.d(TAG, "PLAY URL "+stream_url);
    	Uri contentUri = Uri.parse(stream_url);
		// The app label feeds Util.getUserAgent, and the result is given to the HTTP data sources
		// on both routes.
		String applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		String userAgent = Util.getUserAgent(context, applicationName);
		player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
		if (listener!=null)
		player.addListener(listener);
		// Only http or https URIs whose path ends in .m3u8 take the HLS route. A path like
		// /live/index.m3u8 over https is HLS, while a .mp4 path over http or any udp URI uses the
		// extractor route.
		if (isHLS(contentUri)) {
			
			AsyncRendererBuilder currentAsyncBuilder = new AsyncRendererBuilder(userAgent, stream_url);
	        currentAsyncBuilder.init();
		} else {
			Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
			// udp URIs are read through a UdpDataSource; every other URI goes through
			// DefaultUriDataSource with the user agent.
			DataSource dataSource = isUDP(contentUri)?new UdpDataSource(null)
					:
			
			new DefaultUriDataSource(context, null, userAgent);
			ExtractorSampleSource sampleSource = new ExtractorSampleSource(
					contentUri, dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE,
					new Extractor[0]);
			initPlayer(sampleSource);
		}
    }
    
    /**
     * Builds both renderers over the same sample source and puts them in the TYPE_VIDEO and
     * TYPE_AUDIO slots. It then prepares the player, hands the current surface to the video
     * renderer and sets play-when-ready.
     */
    private void initPlayer(SampleSource sampleSource) {
    	// 1 is the scale-to-fit video scaling mode
    	videoRenderer = new MediaCodecVideoTrackRenderer(
				context, sampleSource, 
				1,0,null,null,-1);
		TrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(
				sampleSource);
		    	
		// Pass the track renderers to the player.
		TrackRenderer[] renderers = new TrackRenderer[RENDERER_COUNT];
		renderers[TYPE_VIDEO] = videoRenderer;
		renderers[TYPE_AUDIO] = audioRenderer;
		// player can be null here when releasePlayer ran before an HLS playlist finished loading;
		// in that case the renderers are built but never used.
		if (player != null) {
			player.prepare(renderers);
			// Message 1 delivers the holder's current surface to the video renderer;
			// surfaceCreated sends the same message if the surface appears later.
			player.sendMessage(videoRenderer, 1,  surfaceHolder.getSurface());	
			player.setPlayWhenReady(true);
		}
    }
    
    /**
     * Scheme and path are compared case-sensitively, so an HTTP scheme or a .M3U8 suffix falls to
     * the extractor route.
     */
    private boolean isHLS(Uri contentUri) {
    	String scheme = contentUri.getScheme();
		String path = contentUri.getPath();
		return (scheme.equals("http") || scheme.equals("https"))
				&& path.endsWith(".m3u8");

    }

    /**
     * Only the exact lowercase scheme udp selects the UDP data source.
     */
    private boolean isUDP(Uri contentUri) {
    	String scheme = contentUri.getScheme();
		String path = contentUri.getPath();
		return scheme.equals("udp");
    }

    /**
     * Fetches the playlist once and, on success, builds an HLS sample source and calls initPlayer.
     * Its constants shadow the outer BUFFER_SEGMENT_SIZE, so inside this class a segment is 256
     * KiB.
     */
    private class AsyncRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist> {
        /**
         * 64 segments of 256 KiB give the HLS buffer 16,777,216 bytes (16 MiB).
         */
        private static final int BUFFER_SEGMENTS = 64;
        private static final int BUFFER_SEGMENT_SIZE = 256 * 1024;
        private final String userAgent;
        private final String url;
        private final ManifestFetcher<HlsPlaylist> playlistFetcher;
        public AsyncRendererBuilder(String userAgent, String url) {
            this.userAgent = userAgent;
            this.url = url;
            HlsPlaylistParser parser = new HlsPlaylistParser();
            playlistFetcher = new ManifestFetcher<HlsPlaylist>(url, 
            		new DefaultUriDataSource(context, userAgent),
                    parser);
        }

        /**
         * singleLoad delivers onSingleManifest or onSingleManifestError on the main looper, so
         * initPlayer and the listener calls run on the UI thread.
         */
        public void init() {
            playlistFetcher.singleLoad(context.getMainLooper(), this);
        }

        @Override
        public void onSingleManifestError(IOException e) {
            // On failure nothing is prepared, and the player stays idle. The listener gets the error.
            Log.e(TAG, e.getMessage(), e);
            if (listener != null)
                listener.onPlayerError(new ExoPlaybackException(e));
        }

        @Override
        public void onSingleManifest(HlsPlaylist manifest) {
            LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(
                    BUFFER_SEGMENT_SIZE));
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // Stays null for a media playlist; only a master playlist gets a filtered list of
            // variants.
            int[] variantIndices = null;
            if (manifest instanceof HlsMasterPlaylist) {
                HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
                try {
					// Keeps the indices of the variants the device can decode and show on its
					// default display; a decoder query failure reaches the listener the same way a
					// playlist error does.
					variantIndices = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(
							context, masterPlaylist.variants, null, false);
				} catch (MediaCodecUtil.DecoderQueryException e) {
					Log.e(TAG, e.getMessage(), e);
					if (listener != null)
						listener.onPlayerError(new ExoPlaybackException(e));
					return;
				}
                // When no variant fits the device the user sees a toast, but the listener gets
                // nothing and the player remains unprepared.
                if (variantIndices.length == 0) {
                    Log.e(TAG, "variantIndices.length == 0");
                    Toast.makeText(context, R.string.error_hls_no_variants_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            
            // This data source shares bandwidthMeter with the chunk source, so segment downloads
            // feed the bitrate estimate used for switching variants and shown by getDebugInfo.
            DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter,
                    userAgent);
            // 1 is the splice adaptive mode
            hlsChunkSource = new HlsChunkSource(dataSource, url, manifest, bandwidthMeter,
                    variantIndices,1);
            HlsSampleSource sampleSource = new HlsSampleSource(hlsChunkSource, loadControl,
                    BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);
            initPlayer(sampleSource);
        }

    }
  
    /**
     * Returns a debugging string describing the current state of the HLS chunk source.
     * @return A debugging string.
     */
    public String getDebugInfo() {
    	// Empty before an HLS playlist has loaded, after releasePlayer, and for every non-HLS
    	// stream.
    	if (hlsChunkSource==null)
    		return "";
      Variant[] variants =hlsChunkSource.getVariants();
      long bitrateEstimate = hlsChunkSource.getBitrateEstimate();
      int nextVariantIndex = hlsChunkSource.getNextVariantIndex();
      StringBuilder builder = new StringBuilder();
      // Variants are numbered from 1, and each takes two lines ending in <br>; the second line
      // lists the variant's Format fields.
      for (int i = 0; i < variants.length; i++) {
        Variant variant = variants[i];
        builder.append(i + 1)
            .append(" variant url=").append(variant.url)
            .append(" name=").append(variant.name)
            .append("<br>");
        Format format = variant.format;
        builder.append(" format id=").append(format.id)
            .append(" mimeType=").append(format.mimeType)
            .append(" bitrate=").append(format.bitrate)
            .append(" width=").append(format.width)
            .append(" height=").append(format.height)
            .append(" frameRate=").append(format.frameRate)
            .append(" audioChannels=").append(format.audioChannels)
            .append(" audioSamplingRate=").append(format.audioSamplingRate)
            .append(" codecs=").append(format.codecs)
            .append(" language=").append(format.language)
            .append("<br>");
      }
      // Integer division truncates the estimate, so 2,345,678 becomes 2345 kbit/s.
      // nextVariantIndex is zero-based while the list above starts at 1, so index 0 means entry 1.
      builder.append("bitrateEstimate=<font color=\"green\">").append(bitrateEstimate / 1000)
          .append("</font>kbit/s")
          .append(" nextVariantIndex=<font color=\"blue\">").append(nextVariantIndex).append("</font>");
      return builder.toString();
    }
    
    /**
     * Reports the play-when-ready flag, which initPlayer sets to true, rather than whether
     * playback is actually advancing.
     */
    public boolean isPlaying() {
    	return player.getPlayWhenReady();
    }
    
    public void seekTo(long playerPosition) {
    	player.seekTo(playerPosition);
    }
    
    public void setSelectedAudioTrack(int index) {
    	player.setSelectedTrack(TYPE_AUDIO, index);
    }
    
    public int getSelectedAudioTrack() {
    	return player.getSelectedTrack(TYPE_AUDIO);
    }
    
    /**
     * The keys are renderer track indices that can be passed to setSelectedAudioTrack. The
     * LinkedHashMap keeps them in index order, and a track without a language is labelled und.
     */
    public Map<Integer,String> getAudioTracks() {
    	int tracksCount = player.getTrackCount(TYPE_AUDIO);
    	Map<Integer, String> result=new LinkedHashMap<Integer,String>();
    	Log.d(TAG,"TRACKS COUNT "+tracksCount);
    	for (int i=0;i<tracksCount;i++) {
    		MediaFormat format = player.getTrackFormat(TYPE_AUDIO, i);
    		Log.d(TAG,"track "+i + " "+format);
    		result.put(i, format.language!=null?format.language:"und");
    	}
    	return result;
    }
    /**
     * Also drops hlsChunkSource, so getDebugInfo goes back to returning an empty string; a second
     * call does nothing because of the null check.
     */
    public void releasePlayer() {
    	
    	if (player!=null) {
    		
    		player.release();player = null;
    		hlsChunkSource = null;
    	}
    }
    
    public long getPlayerPosition() {
    	return player!=null?player.getCurrentPosition():0;
	}
    
    /**
     * Maps a playback state supplied by the caller to its constant name without reading the
     * player. The initial unknown is always replaced, and any unmatched value gives STATE_UNKNOWN.
     */
    public String getPlayerState(int playbackState) {
    	String text = "unknown";
    	  switch (playbackState) {
    	            case ExoPlayer.STATE_BUFFERING:
    	            	text = "STATE_BUFFERING";
    	                break;
    	            case ExoPlayer.STATE_ENDED:
    	            	text = "STATE_ENDED";
    	                break;
    	            case ExoPlayer.STATE_IDLE:
    	            	text = "STATE_IDLE";
    	                break;
    	            case ExoPlayer.STATE_PREPARING:
    	            	text = "STATE_PREPARING";
    	                break;
    	            case ExoPlayer.STATE_READY:
    	            	text = "STATE_READY";
    	                break;
    	            default:
    	            	text = "STATE_UNKNOWN";
    	        	break;
    	  }
    	  return text;
    }

	public ExoPlayer getPlayer() {
		return player;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		// Reattaches a newly created surface to a renderer that already exists, for example when
		// the view comes back.
		if (player!=null&&videoRenderer!=null) {
			player.sendMessage(videoRenderer, 1, holder.getSurface());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		if (player!=null&&videoRenderer!=null) {
			// The blocking send waits until the video renderer has taken the null surface, which
			// happens before this callback returns and the holder tears the surface down.
			player.blockingSendMessage(videoRenderer, 1, null);
		}
	}

}
