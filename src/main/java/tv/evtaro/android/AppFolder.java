/*
 * Shows a grid of launchable apps, built either from every installed application or from a list
 * delivered through Storage.getApplications, as chosen by the "applications url" preference on
 * each resume. Both loaders build a new apps_list under apps_lock, keep only packages that have a
 * launch intent, publish the list through the volatile ready_apps and post update_grid_runnable to
 * the UI thread. A click starts the app directly unless a service password is set and the app is
 * secured or is a settings package; then Numpad asks for the password, and onActivityResult starts
 * the saved intent on a match.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.evtaro.client.android.R;

public class AppFolder extends Activity
{
    /**
     * Request code for the Numpad password entry, checked in onActivityResult.
     */
    public  static final int GET_SERVICE_PASSWORD    =  100;
    /**
     * Preference value, matched case-insensitively, that selects all installed apps instead of a
     * fetched list.
     */
    public  static final String ALL_APPLICATIONS    = "all";

    private static final String TAG = "AppFolder";

    LayoutInflater inflater;
    PackageManager package_manager;
    GridView grid_view;
    View loading_view;
    /**
     * Launch intent of the app waiting for password entry; onActivityResult starts it.
     */
    Intent currentAppIntent;
    TextView title_view;
    ImageView logo_view;

    /**
     * Working list filled by a loader; it is replaced, not cleared, on each load and written only
     * while apps_lock is held.
     */
    ArrayList<App> apps_list;
    ArrayAdapter<App> arrayAdapter;

    private final Object apps_lock = new Object();
    /**
     * Last completed list; volatile so the UI thread sees the reference written by the loader
     * thread.
     */
    private volatile ArrayList<App> ready_apps;

    /**
     * Fills label and icon and appends to apps_list only when the package has a launch intent;
     * callers hold apps_lock. A package without a launch intent is dropped.
     */
    public void add_application(App app, ApplicationInfo app_info)
    {
        /* check whether application has an activity to start */

        String package_name = app.package_name;

        app.intent = package_manager.getLaunchIntentForPackage(package_name);

        if(app.intent != null)
        {
            app.label = package_manager.getApplicationLabel(app_info);
            app.icon = package_manager.getApplicationIcon(app_info);

            Log.d("appdev", "added the app " + package_name);
            apps_list.add(app);
        }
    }

    /**
     * Touches views, so it must be posted with runOnUiThread. The adapter gets a fresh copy of
     * the last completed apps list each time.
     */
    Runnable update_grid_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Clearing before addAll replaces the grid content instead of appending to items from
            // an earlier load.
            arrayAdapter.clear();
            arrayAdapter.addAll(ready_apps);
            // Hides the loading view that onResume made visible.
            loading_view.setVisibility(View.GONE);
            grid_view.setVisibility(View.VISIBLE);
            grid_view.requestFocus();
        }
    };

    /**
     * Started on a new thread from onResume, so the package scan runs off the UI thread.
     */
    Runnable add_all_apps_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized(apps_lock)
            {
                // A fresh list per load means the list already published in ready_apps isn't
                // modified during the scan.
                apps_list = new ArrayList();

                List<ApplicationInfo> applications = getPackageManager().getInstalledApplications(
                    PackageManager.GET_ACTIVITIES);

                for(ApplicationInfo app_info : applications)
                {
                    String package_name = app_info.packageName;

                    App app = new App(package_name);
                    add_application(app, app_info);
                }

                // Published only after the loop, so the UI never sees a half-filled list.
                ready_apps = apps_list;
            }

            runOnUiThread(update_grid_runnable);
        }
    };

    /**
     * Receives the fetched package list; each App arrives with its secured flag, and only label,
     * icon and intent are filled in here.
     */
    Storage.AppFolderListener app_folder_listener = new Storage.AppFolderListener()
    {
        @Override
        public void onFolderReceived(List<App> app_packages)
        {
            synchronized(apps_lock)
            {
                apps_list = new ArrayList();

                for(App app : app_packages)
                {
                    String package_name = app.package_name;

                    try
                    {
                        // Flag 0 requests only basic info, which is enough for the label and icon.
                        ApplicationInfo app_info = package_manager.getApplicationInfo(package_name, 0);
                        add_application(app, app_info);
                    }
                    catch(PackageManager.NameNotFoundException nnfe)
                    {
                        /* the package is not found */

                        Log.d(TAG, String.format(Locale.ROOT,
                            "the package '%s' is not found", package_name));

                    }
                }

                ready_apps = apps_list;
            }

            // Posted through runOnUiThread so the view updates happen on the UI thread whichever
            // thread delivers this callback.
            runOnUiThread(update_grid_runnable);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_folder);

        title_view = findViewById(R.id.page_title);
        logo_view = findViewById(R.id.page_logo);

        Intent from_intent = getIntent();
        title_view.setText(from_intent.getStringExtra("title"));

        String logo_url = from_intent.getStringExtra("logo url");
        // With a logo url the image is loaded through StyleManager; otherwise the logo view is
        // just made visible.
        if(logo_url != null)
        {
            StyleManager.setImage(logo_url, logo_view);
        }
        else
        {
            logo_view.setVisibility(View.VISIBLE);
        }

        loading_view = findViewById(R.id.loading);

        grid_view = findViewById(R.id.grid_view);
        // Must be set here, before onResume starts any loader that calls add_application.
        package_manager = getPackageManager();
        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        arrayAdapter = new ArrayAdapter<App>(this, R.layout.app_item)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = convertView;
                App app = getItem(position);

                // Reuses convertView when the grid recycles a cell, and inflates app_item only for
                // new cells.
                if(view == null)
                {
                    view = inflater.inflate(R.layout.app_item, parent, false);
                }

                TextView label_view = view.findViewById(R.id.name);
                label_view.setText(app.label);

                ImageView icon_view = view.findViewById(R.id.page_logo);
                icon_view.setImageDrawable(app.icon);

                return view;
            }
        };

        grid_view.setAdapter(arrayAdapter);

        grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                App app = (App)parent.getItemAtPosition(position);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppFolder.this);

                // An empty or missing password disables all protection, including the secured
                // flag.
                String service_password = preferences.getString("service password", "");
                if (!service_password.isEmpty())
                {
                    boolean secure = app.secured;

                    if(app.package_name.equals("com.android.settings") || app.package_name.equals("com.mbx.settingsmbox"))
                    {
                        /* system settings always require the service password */

                        secure = true;
                    }

                    if (secure)
                    {
                        // Saved because the result arrives later in onActivityResult, which only
                        // receives the typed text.
                        currentAppIntent = app.intent;

                        Intent intent = new Intent(AppFolder.this, Numpad.class);
                        intent.putExtra("title", getString(R.string.app_folder_enter_service_password));
                        intent.putExtra("hide_password", true);
                        startActivityForResult(intent, GET_SERVICE_PASSWORD);
                        return;
                    }
                }
                // setFlags replaces any flags already on the launch intent with NEW_TASK;
                // RESET_TASK_IF_NEEDED is then added.
                startActivity(app.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
            }
        });
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent result)
    {
        // Only result code 1 carries an entry; other codes are ignored without a message.
        if(request_code==GET_SERVICE_PASSWORD && result_code==1)
        {
            String password = result.getStringExtra("return");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppFolder.this);
            String service_password = preferences.getString("service password", "");

            // The stored password is read again here, so a password cleared in the meantime fails
            // the check and shows the toast.
            if(service_password.isEmpty() == false && password.equals(service_password))
            {
                startActivity(currentAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
            }
            else
            {
                Toast.makeText(AppFolder.this, R.string.app_folder_service_password_incorrect, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reloads the list every time the activity comes back, showing the loading view until
     * update_grid_runnable hides it.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String applications_url = preferences.getString("applications url", null);

        loading_view.setVisibility(View.VISIBLE);

        // Without the preference the loading view stays visible and the grid keeps its previous
        // content.
        if(applications_url == null)
        {
            Log.e(TAG, "Applications are not available");
        }
        else
        if(applications_url.equalsIgnoreCase(ALL_APPLICATIONS))
        {
            new Thread(add_all_apps_runnable).start();
        }
        else
        {
            Storage.getApplications(applications_url, app_folder_listener);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning false when no item is visible keeps an empty menu from opening.
        return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Application.dispatchKeyEvent sees each key first; true means it consumed the event, and
        // the activity's default handling is skipped.
        boolean out = Application.dispatchKeyEvent(event);

        if(out) return true;

        return super.dispatchKeyEvent(event);
    }
}
