/*
 * Keeps an in-memory copy of the user's favorite channels and saved movie positions, parsed from
 * the settings that Storage downloads. init must run first, since it stores the context that every
 * download passes to Storage. Each finished download refreshes favorites and then positions before
 * it runs the caller's callback. Both values live in static fields shared by all callers.
 */
package tv.evtaro.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSettings {

    public static Context context;
    private static final String TAG = "UserSettings";

    public static void init(Context context) {
        UserSettings.context = context;
        downloadUserSettings(CacheManager.Type.WEB);
    }

    public static final String NAME_FAVORITES="favorites";
    public static final String NAME_MOVIE_POSITIONS="movie_positions";
    private static JSONObject moviePositions = new JSONObject();
    private static List<String> favorites = new ArrayList<String>();

    public static void downloadUserSettings(CacheManager.Type cacheType) {
        downloadUserSettings(new Runnable(){
            // A do-nothing callback, so callers that need no notice can still use the full
            // download path.
            public void run() {}
        }, cacheType);
    }

    public static void downloadUserSettings(final Runnable runnable, CacheManager.Type cacheType) {
        Storage.downloadUserSettings(context, new Runnable() {
            public void run() {
                // The refresh happens before the caller's callback, so that callback already sees
                // the new favorites and positions.
                updateFavorites();
                updateMoviePositions();
                runnable.run();
            }
        }, cacheType);
    }

    public static void updateMoviePositions() {
        String moviePositionsString = Storage.userSettings.get(NAME_MOVIE_POSITIONS);
        // A missing entry resets positions to an empty object. A malformed entry is logged, and
        // the previous positions are kept.
        if (moviePositionsString == null)
            moviePositions = new JSONObject();
        else
            try {
                moviePositions = new JSONObject(moviePositionsString);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
    }

    public static boolean isFavoriteChannel(Storage.TvChannel channel) {
        return favorites.contains(channel.media_content_code);
    }

    public static List<String> getFavorites() {
        // Returns the live list, so it reflects later clears but not later replacements by
        // updateFavorites.
        return favorites;
    }

    public static JSONObject getMoviePositions() {
        return moviePositions;
    }

    public static void updateFavorites() {
        // Favorites are stored as one comma-separated string, so "a,b" gives ["a","b"] and an
        // empty string gives a one-element list holding an empty string. A missing entry clears
        // the current list in place.
        String favoriteString = Storage.userSettings.get(NAME_FAVORITES);
        if (favoriteString == null)
            favorites.clear();
        else
            favorites = new ArrayList<String>(Arrays.asList(favoriteString.split(",")));
    }
}
