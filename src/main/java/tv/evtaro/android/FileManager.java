/*
 * Browses readable, non-hidden entries under /storage and passes a chosen file to another app
 * through a view intent. getDir rebuilds two parallel lists, pathList of File objects and items of
 * display names, whose indexes match row positions in the list view. Below the root, row 0 is ".."
 * in items and the parent directory in pathList. The adapter reads items for text and pathList for
 * icons. Clicks and the Back key both call getDir, passing the directory being left so it can be
 * selected again after moving up.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import tv.evtaro.android.natorder.NaturalOrderComparator;
import tv.evtaro.client.android.R;

/**
 * File manager activity, start any external activity to play the selected file.
 */
public class FileManager extends Activity {
	private static final String TAG = "FileManager";

	private static final String UP_DIR = "..";

	/**
	 * Browsing starts here, and getDir adds no up entry when the directory equals this File, so
	 * the list never leads above it.
	 */
	private static final File ROOT = new File("/storage");

	/**
	 * Entries are lowercase extensions without the dot; each list picks both the row icon and the
	 * wildcard MIME type sent on click.
	 */
	private static final List<String> AUDIO_FILETYPES = Arrays.asList(//
			"m4a", "mp3", "wav", "wma", "aac", "flac", "oga", "m3u"//
	);

	private static final List<String> VIDEO_FILETYPES = Arrays.asList(
			//
			"3g2", "3gp", "avi", "flv", "m4v", "mov", "mp4", "mpg", "vob", "wmv", "webm", "mkv", "ogv", "ogg", "ts"//
	);

	private static final List<String> PICTURE_FILETYPES = Arrays.asList(//
			"bmp", "gif", "jpg", "jpeg", "png"//
	);

	private TextView title_view;
	private ImageView logo_view;
	private TextView pathView;
	private ListView listView;

	/**
	 * Holds the File behind each row, index-aligned with items; below the root, entry 0 is the
	 * parent directory.
	 */
	private LinkedList<File> pathList = new LinkedList<File>();;
	/**
	 * Backing list of the adapter, changed in place and then announced with notifyDataSetChanged.
	 */
	private List<String> items = new ArrayList<String>();

	/** The current displayed parent directory */
	private File currentDir;

	private FileComparator fileComparator = new FileComparator();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_manager);

		title_view = (TextView) findViewById(R.id.page_title);
		logo_view = (ImageView) findViewById(R.id.page_logo);

		Intent intent = getIntent();
		title_view.setText(intent.getStringExtra("title"));
		String logo_url = intent.getStringExtra("logo url");

		if (logo_url != null) {
			StyleManager.setImage(logo_url, logo_view);
		} else {
			logo_view.setVisibility(View.VISIBLE);
		}

		pathView = (TextView) findViewById(R.id.path);

		listView = (ListView) findViewById(R.id.list);

		FileAdapter fileAdapter = new FileAdapter();
		listView.setAdapter(fileAdapter);
		FileItemClickListener fileItemClickListener = new FileItemClickListener();
		listView.setOnItemClickListener(fileItemClickListener);

		// Starts at the root with no focus file, so the first row is selected.
		getDir(ROOT, null);
	}

	/**
	 * Load the content of a directory
	 * 
	 * @param dir
	 *            Directory to load
	 * @param fileFocus
	 *            Optional file to select when loading directory, for ex. when
	 *            moving "Up", select the previous directory in the parent
	 *            directory
	 */
	private void getDir(File dir, File fileFocus) {
		this.currentDir = dir;

		String absolutePath = dir.getAbsolutePath();
		pathView.setText(absolutePath);

		// Both lists are cleared and refilled together to keep their indexes aligned.
		pathList.clear();

		items.clear();

		// listFiles() returns null when the directory cannot be read
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files)
				if (!file.isHidden() && file.canRead())
					pathList.add(file);

		// Sorting happens before the parent is added, so the up row stays first whatever the
		// comparator returns.
		Collections.sort(pathList, fileComparator);

		// Example: at /storage/emulated, items becomes ["..", "0"] and pathList becomes [/storage,
		// /storage/emulated/0].
		boolean isAddUpDirectory = !dir.equals(ROOT);
		if (isAddUpDirectory)
			items.add(UP_DIR);

		for (File file : pathList)
			items.add(file.getName());

		// Added after the names are copied, so the parent appears only as ".." at index 0.
		if (isAddUpDirectory)
			pathList.addFirst(dir.getParentFile());

		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

		// indexOf uses File.equals, which compares paths, to find the directory just left.
		if (fileFocus != null)
			listView.setSelection(pathList.indexOf(fileFocus));
		else
			listView.setSelection(0);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows the menu only when it has at least one visible item.
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;

		// The application gets the first chance to consume every key.
		result = Application.dispatchKeyEvent(event);
		// Back is consumed only on key down and only when row 0 is "..", so at the root it falls
		// through to the default handling.
		if (result) {
			// handled by the application
		} else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK && !items.isEmpty() && items.get(0).equals(UP_DIR)) {
			// Back key to UP directly
			getDir(pathList.getFirst(), currentDir);
			result = true;
		} else {
			// Change focus
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	private class FileAdapter extends ArrayAdapter<String> {
		public FileAdapter() {
			// Resource id 0 is not used, because getView inflates its own row layout.
			super(FileManager.this, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only their text and icon are replaced.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.file_manager_item, parent, false);

			String filename = getItem(position);

			((TextView) convertView.findViewById(R.id.file_name)).setText(filename);

			ImageView image_view = (ImageView) convertView.findViewById(R.id.filetype_logo);
			// The icon depends on position as well as the name, because pathList supplies the File
			// for that row.
			image_view.setImageDrawable(getResources().getDrawable(getFileTypeIcon(filename, position)));

			return convertView;
		}

		private int getFileTypeIcon(String filename, int position) {
			int iconId = R.drawable.filetype_plain;

			File file = pathList.get(position);
			// The up row maps to the parent directory, so it gets the folder icon.
			if (file.isDirectory()) {
				iconId = R.drawable.filetype_folder;
			} else {
				String extension = "";
				int dotIndex = filename.lastIndexOf('.');
				// Requiring a dot after the first character gives ".profile" no extension;
				// "Song.MP3" yields "mp3" and the music icon.
				if (dotIndex > 0)
					extension = filename.substring(dotIndex + 1).toLowerCase();
				if (!extension.isEmpty()) {
					if (AUDIO_FILETYPES.contains(extension))
						iconId = R.drawable.filetype_music;
					else if (VIDEO_FILETYPES.contains(extension))
						iconId = R.drawable.filetype_video;
					else if (PICTURE_FILETYPES.contains(extension))
						iconId = R.drawable.filetype_picture;
				}
			}

			return iconId;
		}
	}

	private class FileItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
			File file = pathList.get(position);

			if (file.isDirectory()) {
				// Load the selected folder
				if (items.get(0).equals(UP_DIR))
					getDir(file, currentDir);
				else
					getDir(file, null);
			} else {
				Uri uri = Uri.fromFile(file);
				String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase();
				String type = null;
				if (AUDIO_FILETYPES.contains(extension))
					type = "audio/*";
				else if (VIDEO_FILETYPES.contains(extension))
					type = "video/*";
				else if (PICTURE_FILETYPES.contains(extension))
					type = "image/*";
				else
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				Intent intent = new Intent(Intent.ACTION_VIEW);

				Log.d(TAG, "openFile extension=" + extension + " type=" + type);

				// setDataAndType is used because setData and setType each clear the other.
				intent.setDataAndType(uri, type);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.d(TAG, e.getMessage(), e);
					Toast.makeText(FileManager.this, R.string.file_manager_no_handler_error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Compare 2 {@link File} by their name (natural order), directories first
	 */
	private class FileComparator extends NaturalOrderComparator {
		@Override
		public int compare(Object o, Object o1) {
			File f = (File) o;
			File f1 = (File) o1;

			// Example: directory "music" versus file "a.mp3" gives -1, so folders come first; two
			// files or two directories are ordered by NaturalOrderComparator on their names.
			return f.isDirectory() && f1.isFile() ? -1 : f.isFile() && f1.isDirectory() ? 1 : super.compare(f.getName(), f1.getName());
		}
	}
}
