/*
 * Holds one grid entry: package name, display label defaulting to "Unknown", icon, launch intent
 * and a flag that makes launching ask for the service password.
 */
package tv.evtaro.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;

class App {

    public String package_name = null;
    public CharSequence label = "Unknown";
    public Drawable icon = null;
    public Intent intent = null;
    public boolean secured;

    public App(String _package_name) {

        package_name = _package_name;
    }
}
