/*
 * Checks a configured server for a firmware update package, downloads it to a fixed file, verifies
 * it, and installs it in the background on an Android device. init stores the context and a
 * UI-thread Handler, then starts a thread running UpdateDownloader.run. That loop polls the server
 * with HEAD requests, downloads when allowed, and then uses a bit mask from preferences to decide
 * when to call performUpdate. All state is static, so init must run before any other call. The
 * loop sleeps on the updateWait monitor, and checkUpdates wakes it early.
 */
package tv.evtaro.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.RecoverySystem;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tv.evtaro.client.android.R;

public class FirmwareUpdate {
    private static final String TAG = "FirmwareUpdate";

    private static final String UPDATE_DIRECTORY = "/cache/";
    private static final String UPDATE_DIRECTORY_495X = "/mnt/sdcard/";
    /**
     * Not final because run() points it, and the installed marker below, at the app cache
     * directory for devices that unpack the zip themselves. UPDATE_FILENAME_FOR_RECOVERY keeps its
     * /cache/ path even then.
     */
    private static String UPDATE_FILENAME = UPDATE_DIRECTORY + "update.zip";
    private static final String UPDATE_FILENAME_FOR_RECOVERY = UPDATE_DIRECTORY + "update.zip";
    private static final String UPDATE_FILENAME_495X = UPDATE_DIRECTORY_495X + "update.zip";
    private static final String UPDATE_FILENAME_FOR_RECOVERY_495X = UPDATE_DIRECTORY_495X + "update.zip";
    private static final String UPDATE_FILENAME_FOR_RECOVERY_GENIATECH_4x = UPDATE_DIRECTORY + "update.zip";
    private static String UPDATE_INSTALLED_FILENAME = UPDATE_FILENAME + ".installed";
    private static String UPDATE_INSTALLED_FILENAME_495X = UPDATE_FILENAME_495X + ".installed";

    /**
     * Bits of the "update flags" long preference; they combine by OR and each is tested with a
     * mask. For example, a value of 12 means IMMEDIATE together with BOOT.
     */
    private static final long UPDATE_FLAG_CONFIRMATION = 1;
    private static final long UPDATE_FLAG_VACANT       = 2;
    private static final long UPDATE_FLAG_IMMEDIATE    = 4;
    private static final long UPDATE_FLAG_BOOT         = 8;
    private static final long UPDATE_FLAG_HIDE_CHECK_UPDATES = 16;
    private static final long UPDATE_FLAG_NO_DOWNLOAD_CONFIRMATION = 32;

    private static Context context;
    private static Handler ui_thread_handler;
    /**
     * Guards performUpdate so only one install thread starts. It is reset to false only when an
     * install throws, so after a hand-off that succeeds, later calls return at once for the rest
     * of the process.
     */
    private static final AtomicBoolean installing = new AtomicBoolean(false);

    /**
     * Each call asks Utils again; devices for which isGeniatech495x() holds keep the package under
     * /mnt/sdcard/ instead of /cache/.
     */
    private static String getUpdateDirectory() {
        return Utils.isGeniatech495x() ? UPDATE_DIRECTORY_495X : UPDATE_DIRECTORY;
    }

    private static String getUpdateFilename() {
        return Utils.isGeniatech495x() ? UPDATE_FILENAME_495X : UPDATE_FILENAME;
    }

    private static String getUpdateInstalledFilename() {
        return Utils.isGeniatech495x() ? UPDATE_INSTALLED_FILENAME_495X : UPDATE_INSTALLED_FILENAME;
    }

    private static String getUpdateFilenameForRecovery() {
        return Utils.isGeniatech495x() ? UPDATE_FILENAME_FOR_RECOVERY_495X : UPDATE_FILENAME_FOR_RECOVERY;
    }

    /**
     * With no flags stored the value is 0, so the check-updates entry shows unless bit 16 is set.
     */
    public static boolean shouldShowCheckUpdates() {
        return (UpdateDownloader.getUpdateFlags() & UPDATE_FLAG_HIDE_CHECK_UPDATES) == 0;
    }

    /**
     * Replaces the whole file with the given bytes.
     */
    private static void filePutContents(String file, byte[] contents) throws IOException {
        FileOutputStream os = new FileOutputStream(file);
        os.write(contents);
        os.flush();
        os.close();
    }

    /**
     * Sizes the array from the file length and fills it with a single read call.
     */
    private static byte[] fileGetContents(String filename) throws IOException {

        File file = new File(filename);
        FileInputStream is = new FileInputStream(file);
        byte bytes[] = null;
        try {
            bytes = new byte[(int) file.length()];
            is.read(bytes);
        } catch (Exception e) {
            is.close();
        }
        return bytes;
    }

    /**
     * The bytes are read as an unsigned magnitude, and the width pads to two hex digits per byte,
     * so leading zero bytes survive. For example, {0x00, 0x1f} uses "%04x" and gives "001f".
     */
    public static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format(Locale.ROOT, "%0" + (bytes.length << 1) + "x", bi);
    }

    /**
     * Reads every entry to its end and compares the computed CRC32 with the one stored in the zip
     * directory. It throws on the first mismatch, naming that entry, and a file that is not a zip
     * fails in the ZipFile constructor. The zip is closed in every case.
     */
    private static void vestelCheckIntegrity() throws Exception {
        ZipFile zipFile = new ZipFile(UPDATE_FILENAME);
        try {
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry zipEntry = e.nextElement();
                InputStream is = zipFile.getInputStream(zipEntry);
                CRC32 crc32 = new CRC32();
                while(true)
                {
                    int count = is.read(buffer);
                    if (count == -1)
                        break;
                    crc32.update(buffer, 0, count);
                }
                if (crc32.getValue() != zipEntry.getCrc())
                    throw new Exception("Incorrect crc32 on file " + zipEntry.getName());
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Removes files from any earlier unpack, then extracts only the five image names into sdfuse/
     * and recovery.scr to the sdcard root; every other entry is skipped. The name is the last path
     * component, so folders inside the zip are flattened.
     */
    private static void vestelInstallUpdate() throws Exception {
        vestelCleanup();
        String path = "/mnt/sdcard/";
        new File(path + "sdfuse").mkdir();
        ZipFile zipFile = new ZipFile(UPDATE_FILENAME);
        try {
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                File unpackedFile = null;
                ZipEntry zipEntry = e.nextElement();
                String name = new File(zipEntry.getName()).getName();
                if (Arrays.asList(new String[]{"boot.img", "u-boot.bin", "ramdisk-uboot.img", "zImage", "system.img"}).contains(name)) {
                    unpackedFile = new File(path + "sdfuse/" + name);
                } else if ("recovery.scr".equals(name)) {
                    unpackedFile = new File(path + "recovery.scr");
                }
                if (unpackedFile == null) {
                    Log.d(TAG, "ignoring " + zipEntry.getName());
                    continue;
                }
                Log.d(TAG, "unpacking " + zipEntry.getName() + " to " + unpackedFile);
                FileOutputStream unpacked = new FileOutputStream(unpackedFile);
                try {
                    InputStream is = zipFile.getInputStream(zipEntry);
                    while (true) {
                        int count = is.read(buffer);
                        if (count == -1)
                            break;
                        unpacked.write(buffer, 0, count);
                    }
                    unpacked.flush();
                    try
                    {
                        // Forces each image to disk before the reboot below. A failed sync is only
                        // logged, and the unpack carries on.
                        unpacked.getFD().sync();
                    }
                    catch (Exception ex)
                    {
                        Log.w(TAG, "Can't fsync update.zip", ex);
                    }
                } finally {
                    unpacked.close();
                }
            }
        } finally {
            zipFile.close();
        }
        // The package is deleted only after every wanted entry has been written, so an exception
        // earlier leaves it in place for another try.
        new File(UPDATE_FILENAME).delete();
        Log.d(TAG, "rebooting");
        Intent rebootInt = new Intent();
        rebootInt.setAction(Intent.ACTION_VIEW);
        rebootInt.setComponent(new ComponentName("com.smart.rebooter", "com.smart.rebooter.RebootActivity"));
        // NEW_TASK is required when starting an activity from a Context that is not an Activity,
        // such as the one stored by init.
        rebootInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(rebootInt);
    }

    private static void vestelCleanup() {
        deleteRecursive(new File("/mnt/sdcard/sdfuse"));
        new File("/mnt/sdcard/recovery.scr").delete();
        new File("/mnt/sdcard/update_file.json").delete();
    }

    /**
     * Depth-first: children go before their directory, because File.delete fails on a directory
     * that is not empty.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Returns true only when the package file exists and passes the check for this device. A
     * corrupt zip, a bad signature or any other exception is logged and gives false. With a null
     * certificate file, verifyPackage checks against the system's default keys.
     */
    public static boolean isReadyToUpdate() {
        try {
            if (new File(getUpdateFilename()).exists()) {
                if (Utils.isVestel()) {
                    vestelCheckIntegrity();
                } else {
                    RecoverySystem.verifyPackage(new File(getUpdateFilename()), null, null);
                }
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Update verification failed", e);
        }
        return false;
    }

    /**
     * Callers that lose the compareAndSet race return at once. The work runs on a new thread,
     * because installPackage writes the recovery command and reboots rather than returning
     * normally.
     */
    public static void performUpdate()
    {
        if (!installing.compareAndSet(false, true))
            return;
        new Thread() {
            @Override
            public void run() {
                try
                {
                    Log.d(TAG, "Installing update");
                    // The marker file tells the next run() that an install was started, so it
                    // deletes both the marker and the package instead of offering the same update
                    // again.
                    new File(getUpdateInstalledFilename()).createNewFile();
                    if (Utils.isVestel())
                    {
                        vestelInstallUpdate();
                    }
                    else {
                        new File(getUpdateInstalledFilename()).createNewFile();
                        if(Utils.isGeniatech495x()){
                            String item_recovery_path = "/data/media/0/update.zip";
                            Recovery.saveCommand(context, new String[]{item_recovery_path});
                        }
                        else if (Utils.isGeniatech4x()){
                            RecoverySystem.installPackage(context, new File(UPDATE_FILENAME_FOR_RECOVERY_GENIATECH_4x));
                        }
                        else
                        {
                            RecoverySystem.installPackage(context, new File(getUpdateFilenameForRecovery()));
                        }
                        if (Utils.isGeniatech4x()){
                            RecoverySystem.installPackage(context, new File(UPDATE_FILENAME_FOR_RECOVERY_GENIATECH_4x));
                        }
                        else {
                            RecoverySystem.installPackage(context, new File(getUpdateFilenameForRecovery()));
                        }
                    }
                }
                catch (Exception e)
                {
                    // Clearing the flag allows a later retry. The toast is posted through the
                    // Handler because Toast needs the Looper thread that init ran on.
                    installing.set(false);
                    Log.e(TAG, "Can't install update", e);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.update_unsuccessful, Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        }.start();
    }

    /**
     * All fields are static and shared between the loop thread and callers of checkUpdates.
     * downloadEnabled is set from outside through setUpdateDownloadEnabled.
     */
    public static class UpdateDownloader {
        static HttpURLConnection connection;
        private static final Object updateWait = new Object();
        public static boolean downloadEnabled = false;
        private static boolean showNoUpdateMessagePopup = false;

        /**
         * Sends a HEAD request with redirects not followed, so any 2xx or 3xx reply counts as an
         * update; for example, 302 gives true. A 304 means no update, and any other code, such as
         * 404, is logged and gives false. The connection is closed before the code is judged, and
         * a connect or read timeout of 5 s throws IOException to the caller.
         */
        static boolean isUpdateAvailable(URL url) throws IOException {
            Log.d(TAG, "isUpdateAvailable " + url);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("User-Agent", "Android");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept-Encoding", "");
            int statusCode;
            try {
                connection.connect();

                statusCode = connection.getResponseCode();
            } finally {
                connection.disconnect();
            }

            if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.d(TAG, "no update available");
                return false;
            } else if (HttpURLConnection.HTTP_OK <= statusCode && statusCode < 400) {
                return true;
            } else {
                Log.e(TAG, "Update server returned response code " + statusCode);
                return false;
            }
        }

        /**
         * Announces the download with a toast whose text depends on the confirmation bit, then
         * issues a GET, which follows redirects by default. On 304 it returns before any output
         * stream is opened, so an existing package file stays unchanged. Otherwise the file is
         * overwritten.
         */
        static void downloadUpdate(URL url) throws IOException {
            ui_thread_handler.post(new Runnable() {
                @Override
                public void run() {
                    if ((getUpdateFlags() & UPDATE_FLAG_CONFIRMATION) != 0) {
                        Toast.makeText(context, context.getString(R.string.update_start_downloading_confirmation), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.update_start_downloading), Toast.LENGTH_LONG).show();
                    }
                }
            });
            Log.d(TAG, "downloading update " + url);


            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Android");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            File file = new File(getUpdateFilename());
            connection.connect();
            FileOutputStream fos = null;
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Log.d(TAG, "No updates available");
                    return;
                }

                Log.d(TAG, "redirected url = " + connection.getURL());

                InputStream is = connection.getInputStream();
                long updateSize = 0;
                try {
                    // A missing or bad Content-length leaves updateSize at 0, which turns off
                    // progress logging but not the download.
                    updateSize = Long.parseLong(connection.getHeaderField("Content-length"));
                } catch (Exception e) {
                }
                fos = new FileOutputStream(file);
                if (is != null) {
                    byte[] buf = new byte[4096 * 2];
                    int size;
                    long prevPrintedProgress = 0;
                    while ((size = is.read(buf)) != -1) {
                        fos.write(buf, 0, size);
                        if (updateSize > 0)
                        {
                            // Progress comes from the file length after each write. It is logged
                            // when it rises more than 10 points past the last logged value: with
                            // 1000 bytes, 120 downloaded gives 12 and is logged, and the next log
                            // needs more than 22.
                            long downloaded = file.length();
                            long progress = 100* downloaded / updateSize;
                            if (progress - prevPrintedProgress > 10) {
                                prevPrintedProgress = progress;
                                Log.d(TAG, String.format(Locale.ROOT, "downloaded %d%% (%d of %d)", progress, downloaded, updateSize));
                            }
                        }
                    }
                }
                fos.flush();
                try
                {
                    // Syncs so the package is on disk before isReadyToUpdate verifies it and
                    // recovery reads it after a reboot.
                    fos.getFD().sync();
                }
                catch (Exception ex)
                {
                    Log.w(TAG, "Can't fsync update.zip", ex);
                }
                Log.d(TAG, String.format(Locale.ROOT, "downloaded %d%% (%d of %d)", 100, file.length(), updateSize));
            } finally {
                if (fos != null) {
                    fos.close();
                }
                connection.disconnect();
            }
        }

        /**
         * Returns null when the "update url" preference is empty. Placeholders are replaced with
         * Build values, then the same values plus firmware and app versions, MAC address and card
         * number are added as query parameters. For example, "fw/{device}.zip" with device "x1"
         * becomes "fw/x1.zip?manufacturer=…&device=x1&…".
         */
        private static String getUpdateUrl() {
            String url = PreferenceManager.getDefaultSharedPreferences(context).getString("update url", "");
            if (url == null || url.isEmpty())
                return null;
            url = url.replaceAll("\\{manufacturer\\}", Build.MANUFACTURER);
            url = url.replaceAll("\\{device\\}", Build.DEVICE);
            url = url.replaceAll("\\{product\\}", Build.PRODUCT);
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            uriBuilder.appendQueryParameter("manufacturer", Build.MANUFACTURER);
            uriBuilder.appendQueryParameter("device", Build.DEVICE);
            uriBuilder.appendQueryParameter("product", Build.PRODUCT);
            uriBuilder.appendQueryParameter("fwversion", Storage.getFirmwareVersion());
            uriBuilder.appendQueryParameter("appversion", Storage.getApplicationVersion());
            uriBuilder.appendQueryParameter("mac_address", Storage.getMacAddress());
            uriBuilder.appendQueryParameter("access_card_number", Storage.access_card_number);
            return uriBuilder.build().toString();
        }

        /**
         * Read fresh on every call, so a change to the preference takes effect on the loop's next
         * pass.
         */
        private static long getUpdateFlags() {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong("update flags", 0);
        }

        public static void checkUpdates() {
            checkUpdates(false);
        }

        /**
         * notifyAll cuts short any wait on updateWait in run(), so the loop re-checks at once. The
         * popup flag makes the next outcome show a message, and it is cleared after one use.
         */
        public static void checkUpdates(boolean showNoUpdateMessagePopup) {
            UpdateDownloader.showNoUpdateMessagePopup = showNoUpdateMessagePopup;
            synchronized (updateWait) {
                updateWait.notifyAll();
            }
        }

        /**
         * Runs on the thread started by init and never returns. A startup phase comes first; then
         * the outer loop alternates between getting a verified package and deciding when to
         * install it.
         */
        static void run() {
            String files_in_UPDATE_DIRECTORY = "";
            if (Utils.isVestel()) {
                // These paths are replaced before any getter is used below, so the cleanup and
                // checks see the cache-directory location.
                UPDATE_FILENAME = new File(context.getCacheDir(), "update.zip").toString();
                UPDATE_INSTALLED_FILENAME = new File(context.getCacheDir(), "update.zip.installed").toString();
            }
            try {
                // Waits about 15 s after start, logging the directory listing whenever it changes.
                // checkUpdates can shorten each one-second wait.
                for (int i = 0; i < 15; ++i) {
                    String updateDirectory = getUpdateDirectory();
                    String tmp = Arrays.toString(new File(updateDirectory).list());
                    if (!tmp.equals(files_in_UPDATE_DIRECTORY)) {
                        Log.d(TAG, "Files in " + updateDirectory + ": " + Arrays.toString(new File(updateDirectory).list()));
                        files_in_UPDATE_DIRECTORY = tmp;
                    }
                    synchronized (updateWait) {
                        updateWait.wait(1000);
                    }
                }
                // A marker means performUpdate already ran for this package, so the package is
                // dropped rather than installed again.
                if (new File(getUpdateInstalledFilename()).exists()) {
                    new File(getUpdateInstalledFilename()).delete();
                    new File(getUpdateFilename()).delete();
                }
                if (((getUpdateFlags() & UPDATE_FLAG_BOOT) != 0) && isReadyToUpdate()) {
                    performUpdate();
                }
            } catch (Exception e) {
                Log.e(TAG, "wtf?", e);
            }
            while (true) {
                try {
                    // The download loop repeats until a package verifies. With no URL, or after a
                    // download that fails verification, it waits an hour, or until checkUpdates
                    // wakes it.
                    if (!isReadyToUpdate()) {
                        while (true) {
                            String url = getUpdateUrl();
                            if (url == null || url.isEmpty()) {
                                Log.d(TAG, "Update url is not set");
                                if (showNoUpdateMessagePopup) {
                                    showNoUpdateMessagePopup = false;
                                    ui_thread_handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, R.string.update_url_is_not_set, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else {
                                if (isUpdateAvailable(new URL(url))) {
                                    // Downloading is allowed by a user action through
                                    // setUpdateDownloadEnabled or by flag 32. Otherwise a
                                    // notification is scheduled once, and the loop sleeps a day or
                                    // until woken before checking again.
                                    if (downloadEnabled || (getUpdateFlags() & UPDATE_FLAG_NO_DOWNLOAD_CONFIRMATION) != 0) {
                                        downloadUpdate(new URL(url));
                                    } else {
                                        Log.d(TAG, "Show download notification");
                                        synchronized (updateWait) {
                                            updateWait.wait(1000);
                                        }
                                        if (!PopupMessage.isNotificationScheduled(DownloadNotification.class))
                                            PopupMessage.addMessage(context, new DownloadNotification(context));
                                        synchronized (updateWait) {
                                            updateWait.wait(24 * 60 * 60 * 1000);
                                        }
                                        continue;
                                    }
                                } else {
                                    if (showNoUpdateMessagePopup) {
                                        showNoUpdateMessagePopup = false;
                                        PopupMessage.addMessage(context, context.getString(R.string.update_no_update_message));
                                    }
                                }
                                if (isReadyToUpdate())
                                    break;
                            }

                            synchronized (updateWait) {
                                updateWait.wait(60 * 60 * 1000);
                            }
                        }
                    }
                    // Leaves only through an exception, since performUpdate does not end the loop.
                    // IMMEDIATE waits 30 s, installs, and then still falls through to the other
                    // flags. For example, flags 5 installs and then shows the confirmation
                    // notification daily. VACANT polls the room every minute with sleep, which
                    // checkUpdates cannot shorten. With none of these bits set it only re-checks
                    // once a minute.
                    for (; ; ) {
                        if ((getUpdateFlags() & UPDATE_FLAG_IMMEDIATE) != 0) {
                            synchronized (updateWait) {
                                updateWait.wait(30000);
                            }
                            performUpdate();
                        }
                        if ((getUpdateFlags() & UPDATE_FLAG_CONFIRMATION) != 0) {
                            Log.d(TAG, "Show update notification");
                            synchronized (updateWait) {
                                updateWait.wait(1000);
                            }
                            if (!PopupMessage.isNotificationScheduled(UpdateNotification.class))
                                PopupMessage.addMessage(context, new UpdateNotification(context));
                            synchronized (updateWait) {
                                updateWait.wait(24 * 60 * 60 * 1000);
                            }
                            continue;
                        }
                        if ((getUpdateFlags() & UPDATE_FLAG_VACANT) != 0) {
                            if (WebPortal.isRoomVacant())
                                performUpdate();
                            Thread.sleep(60000);
                            continue;
                        }
                        synchronized (updateWait) {
                            updateWait.wait(60000);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception in update downloader thread, waiting 5 minutes", e);
                    if (showNoUpdateMessagePopup) {
                        showNoUpdateMessagePopup = false;
                        ui_thread_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    try {
                        synchronized (updateWait) {
                            updateWait.wait(5 * 60 * 1000);
                        }
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Allows downloads for the rest of the process and wakes the loop, so a waiting download
     * starts without the day-long wait.
     */
    public static void setUpdateDownloadEnabled(){
        UpdateDownloader.downloadEnabled = true;
        UpdateDownloader.checkUpdates();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so init must run on a Looper thread such
     * as the main thread; all toasts are posted there. Every public Build field is logged by
     * reflection, and a failure here is only logged and does not stop the download thread from
     * starting.
     */
    public static void init(Context context) {
        FirmwareUpdate.context = context;
        ui_thread_handler = new Handler();

        try {
            for (Field f : Build.class.getFields()) {
                try {
                    Log.d(TAG, "Build." + f.getName() + " = " + f.get(null));
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "can't get build field " + f.getName(), e);
                }
            }
            Log.d(TAG, "fwversion = " + Storage.getFirmwareVersion());
            Log.d(TAG, "appversion = " + Storage.getApplicationVersion());
        } catch (Exception e) {
            Log.e(TAG, "can't get build fields", e);
        }

        Thread downloadThread = new Thread() {
            @Override
            public void run() {
                UpdateDownloader.run();
            }
        };

        downloadThread.start();
    }
}
