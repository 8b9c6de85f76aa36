/*
 * Drives a side panel in the host activity's layout that lists Item entries, runs an item's
 * onClick when it is picked, and animates nested SubMenu lists in place. onCreate must run first:
 * it stores the activity, finds the views, aligns the panel from getMenuLocation and loads the
 * slide-in and fade-out animations. showMenu rebuilds the root list from menu_items on every call,
 * so a reopened menu starts at the top level. Picking a SubMenu fades the panel out, swaps in its
 * title, adapter and listener, and slides it back in.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.evtaro.client.android.R;

public class SideMenu {

  public static final int LOCATION_RIGHT = 1;
  public static final int LOCATION_LEFT  = 2;
  
  /**
   * The title doubles as the text the default ArrayAdapter shows, through toString.
   */
  abstract static class Item {
    String title = "";

    Item(String title) {
      this.title = title;
    }

    @Override
    public String toString() {
      return title;
    }

    abstract void onClick();
  }

  /**
   * A nested list. A null from getAdapter makes the menu build a plain list from getMenuItems, and
   * getListener handles clicks inside it in place of the root listener.
   */
  abstract static class SubMenu extends Item {
    SubMenu(String title) {
      super(title);
    }

    abstract List getMenuItems();

    @Override
    void onClick() {}

    ListAdapter getAdapter() {
      return null;
    }
    
    abstract AdapterView.OnItemClickListener getListener();
  }

  View side_menu_view;
  TextView side_menu_title;
  ListView side_menu_list;
  View top_panel_view;
  String title;
  Animation side_menu_on;
  Animation side_menu_off;
  Activity activity = null;

  List<Item> menu_items = new ArrayList<Item>();

  /**
   * The root adapter wraps this same list, so items added while the menu is shown appear after
   * notifyDataSetChanged.
   */
  public void add(Item item) {
    menu_items.add(item);
  }

  /**
   * Refreshes only when an adapter has been set, which first happens in showMenu.
   */
  public void notifyDataSetChanged() {
    ArrayAdapter adapter = (ArrayAdapter) side_menu_list.getAdapter();
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  public void onCreate(Activity a) {
    activity = a;
    side_menu_view = a.findViewById(R.id.side_menu);
    {
      RelativeLayout.LayoutParams p = 
          (RelativeLayout.LayoutParams) side_menu_view.getLayoutParams();
      if (getMenuLocation() == LOCATION_RIGHT) {
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      } else if (getMenuLocation() == LOCATION_LEFT) {
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      }
      side_menu_view.setLayoutParams(p);
    }
    side_menu_title = (TextView) 
        side_menu_view.findViewById(R.id.side_menu_title);
    side_menu_list = (ListView) 
        side_menu_view.findViewById(R.id.side_menu_list);
    top_panel_view = a.findViewById(R.id.top_panel);
    if (getMenuLocation() == LOCATION_RIGHT) {
      side_menu_on = AnimationUtils.loadAnimation(a, R.anim.slide_from_right);
    } else if (getMenuLocation() == LOCATION_LEFT) {
      side_menu_on = AnimationUtils.loadAnimation(a, R.anim.slide_from_left);
    }
    side_menu_off = AnimationUtils.loadAnimation(a, R.anim.fade_out);
  }

  /**
   * Right by default; overriding it changes both the alignment rule and the slide-in animation
   * chosen in onCreate.
   */
  public int getMenuLocation() {
    return LOCATION_RIGHT;
  }

  public boolean isVisible() {
    return (side_menu_view.getVisibility() == View.VISIBLE);
  }

  String getTitle() {
    return activity.getString(R.string.player_menu_main_menu);
  }

  ListAdapter getAdapter() {
    return new ArrayAdapter<Item>(
      activity,
      R.layout.side_menu_item, 
      R.id.name, 
      menu_items
    );
  }

  boolean hideTopPanel = true;

  /**
   * The top panel hides at once when hideTopPanel is set, but the panel, and so isVisible, stays
   * visible until the fade-out ends. Setting the listener here also replaces any one left by a
   * sub-menu switch.
   */
  void hideMenu() {
    if (hideTopPanel) top_panel_view.setVisibility(View.GONE);
    side_menu_off.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        side_menu_view.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    side_menu_view.startAnimation(side_menu_off);
  }

  void showMenu() {
    top_panel_view.setVisibility(View.VISIBLE);
    side_menu_title.setText(getTitle());
    side_menu_list.setAdapter(getAdapter());
    side_menu_list.setOnItemClickListener(onItemClickListener);
    side_menu_view.setVisibility(View.VISIBLE);
    side_menu_view.requestFocus();
    side_menu_view.startAnimation(side_menu_on);
  }
  
  private static final String TAG = "SideMenu";

  AdapterView.OnItemClickListener onItemClickListener 
      = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
        long id) {
      Item item = (Item) adapterView.getItemAtPosition(position);
      if (item instanceof SubMenu) {
        // onClick runs before the emptiness check, so an empty sub-menu still gets it, but the
        // list is not switched.
        item.onClick();
        final SubMenu sub_menu = (SubMenu) item;
        final List menu_items = sub_menu.getMenuItems();
        if (menu_items.size() == 0) {
          Log.d(TAG, "sub menu is empty - ignoring");
          return;
        }

        // The swap waits for the fade-out to end; the sub-menu listener then stays in place until
        // showMenu resets it.
        side_menu_off.setAnimationListener(
            new Animation.AnimationListener() {
        
              @Override
              public void onAnimationStart(Animation animation) {
              }
        
              @Override
              public void onAnimationEnd(Animation animation) {
                side_menu_title.setText(sub_menu.title);
                ListAdapter adapter = sub_menu.getAdapter();
                if (adapter != null) {
                  side_menu_list.setAdapter(adapter);
                } else {
                  side_menu_list.setAdapter(
                    new ArrayAdapter<Item>(
                          activity,
                          R.layout.side_menu_item, 
                          R.id.name, 
                          menu_items
                          )
                      );                  
                }
                side_menu_list.setOnItemClickListener(
                    sub_menu.getListener());
                side_menu_view.startAnimation(side_menu_on);
              }
        
              @Override
              public void onAnimationRepeat(Animation animation) {
              }
            });          
        side_menu_view.startAnimation(side_menu_off);
      } else {
        item.onClick();
      }
    }
  };
}
