/*
 * Shows channels 1 through 12, marks the caller's current channel and returns the tapped one as
 * the activity result. The caller passes the current channel as an int extra under KEY_INPUT_TEXT.
 * The adapter compares each row's value with it to decide whether to show the check image, and
 * after the adapter is set the list scrolls to that row. Tapping a row sets RESULT_OK with the
 * chosen Integer under KEY_RETURN and finishes the activity.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import tv.evtaro.client.android.R;

public class HotspotChannelList extends Activity {
    private static final String TAG = "HotspotChannelList";
    static final String KEY_INPUT_TEXT = "input_text";
    static final String KEY_RETURN = "return";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hotspot_channel_list);

        ListView hotspotChannelListView = (ListView) findViewById(R.id.hotspot_channel_list_view);
        hotspotChannelListView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's items are the Integer values of data, so this cast holds;
                    // position 0 gives channel 1.
                    Integer channel = (Integer) parent.getItemAtPosition(position);
                    Log.d(TAG, "select hotspot channel=" + channel);
                    HotspotChannelList.this.setResult(Activity.RESULT_OK,
                                new Intent().putExtra(KEY_RETURN, channel));
                    HotspotChannelList.this.finish();
                }
            });

        // A missing extra gives -1, which matches none of 1..12, so no row is checked and the
        // scroll loop below leaves the list at the top.
        Integer inputText = getIntent().getIntExtra(KEY_INPUT_TEXT, -1);
        // List order is channel order: index i holds channel i + 1.
        Integer[] data = new Integer[] {1,2,3,4,5,6,7,8,9,10,11,12};
        ListAdapter adapter = new ArrayAdapter<Integer>(this, R.layout.hotspot_channel_list_item, data) {
            // Created once per adapter and reused for every row that has to be inflated.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                Integer channel = getItem(position);

                if (view == null)
                    view = inflater.inflate(R.layout.hotspot_channel_list_item, parent, false);

                ((TextView) view.findViewById(R.id.name)).setText(String.valueOf(channel));

                ImageView checkbox_view = (ImageView) view.findViewById(R.id.checkbox);
                // Both branches set visibility because a recycled convertView may still show the
                // check from another row; with input 6, only the row at position 5 shows it.
                if (channel.equals(inputText)) {
                    checkbox_view.setVisibility(View.VISIBLE);
                    checkbox_view.getDrawable().setLevel(1);
                } else
                    checkbox_view.setVisibility(View.INVISIBLE);

                return view;
            }
        };
        hotspotChannelListView.setAdapter(adapter);

        // Move selected item in visible part
        for (int i = 0; i < data.length; ++i) {
            Integer channel = data[i];
            if (channel.equals(inputText)) {
                // Scrolls so the matched row is in view; the break is safe because each channel
                // appears once in data.
                hotspotChannelListView.setSelection(i);
                break;
            }
        }

    }
}
