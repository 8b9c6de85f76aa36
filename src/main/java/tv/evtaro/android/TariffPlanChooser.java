/*
 * Shows a list of tariff plan names passed in the starting Intent and returns the position the
 * user taps. The plan names and the preselected index come in as extras. Each name is wrapped in a
 * CheckableItem, and the adapter's custom row view turns its checked flag into a checkbox drawable
 * level. A tap sets RESULT_OK with the position under KEY_RETURN and closes the screen, while
 * onCancel closes it with RESULT_CANCELED.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.evtaro.client.android.R;

public class TariffPlanChooser extends Activity {
	public static final String KEY_TARIFF_PLAN_LIST = "tariff plan list";
	public static final String KEY_SELECTED_POSITION = "selected position";
	public static final String KEY_RETURN = "return";
	ListView list_view;
	ArrayAdapter<CheckableItem> menu_adapter;
	AdapterView.OnItemClickListener menu_listener;
	LayoutInflater inflater;
	/**
	 * Pairs a plan name with whether its row is drawn as checked; only the preselected index is
	 * created checked.
	 */
	class CheckableItem {
        public CheckableItem(String name, boolean checked) {
            this.name = name;
            this.checked = checked;
        }

        public CheckableItem(String name) {
            this(name, false);
        }

        public String name;
        public boolean checked = false;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser);
		list_view = (ListView) findViewById(R.id.list);

		inflater = getLayoutInflater();

		Intent intent = getIntent();
		// A default of -1 matches no index, so with no KEY_SELECTED_POSITION extra every row
		// starts unchecked.
		int selected = intent.getIntExtra(KEY_SELECTED_POSITION, -1);
		ArrayList<String> names = intent.getStringArrayListExtra(KEY_TARIFF_PLAN_LIST);

		CheckableItem[] items = new CheckableItem[names.size()];

		for (int i = 0; i < names.size(); ++i){
			// Only the row whose index equals the incoming selection is checked; for example,
			// selected 2 with three names checks only the third item.
			items[i] = new CheckableItem(names.get(i), selected == i);
		}

		menu_adapter = new ArrayAdapter<CheckableItem>(this, R.layout.side_menu_item, R.id.name,items)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list supplies one, and inflates a new
                // side_menu_item row only when it does not.
                View view = convertView;
                CheckableItem item = getItem(position);

                if (view == null){
                    view = inflater.inflate(R.layout.side_menu_item, parent, false);
                }

                TextView name_view = (TextView) view.findViewById(R.id.name);
                name_view.setText(item.name);

                ImageView checkbox_view = (ImageView) view.findViewById(R.id.checkbox);
                // The name, the checkbox visibility and the level are all set on every call, so a
                // recycled row shows its current item's state and not the one it showed before.
                checkbox_view.setVisibility(View.VISIBLE);

                if (item.checked){
                    // The checkbox image shows level 1 for the checked plan and level 0 for every
                    // other plan.
                    checkbox_view.getDrawable().setLevel(1);
                } else {
                    checkbox_view.getDrawable().setLevel(0);
                }

                return view;
            }
        };

		list_view.setAdapter(menu_adapter);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Returns the tapped row's index within the passed name list, not the name itself,
				// so the caller must map it back to its own list.
				TariffPlanChooser.this.setResult(RESULT_OK, new Intent().putExtra(KEY_RETURN, position));
				TariffPlanChooser.this.finish();
			}
		});
	}


	/**
	 * Has the public void (View) signature that Android requires for a handler named in a layout's
	 * onClick attribute.
	 */
	public void onCancel(View view){
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returns false when no item is visible, so an empty options menu is not shown.
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The application-wide handler sees each key event first, and a true result consumes it
		// before the activity's own handling.
		if (Application.dispatchKeyEvent(event))
		{
			return true;
		}

		return super.dispatchKeyEvent(event);
	}
}
