package tv.evtaro.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Hands update packages to recovery the way RecoverySystem.installPackage does: a command file
 * that recovery runs at the next boot, one --update_package line for each package.
 */
public class Recovery {
    static final String TAG = "Recovery";
    static final File COMMAND_FILE = new File("/cache/recovery/command");

    public static void saveCommand(Context context, String[] packagePaths) throws IOException {
        COMMAND_FILE.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(COMMAND_FILE);
        try {
            for (String path : packagePaths) {
                writer.write("--update_package=" + path + "\n");
            }
        } finally {
            writer.close();
        }
        Log.d(TAG, "recovery command saved for " + packagePaths.length + " package(s)");
    }
}
