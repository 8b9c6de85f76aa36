package tv.evtaro.host;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

/**
 * A plain stand-in for a USB stick in the box, which the host has not: a folder of this machine at
 * the first USB mount point the app looks for (Recording.EXTERNAL_STORAGE_USB_ARRAY) and the
 * device's mount table listing it. The app reads that table by running the command "mount", which
 * on the box prints it as /proc/mounts does ("device mountpoint type options 0 0"); the stand-in
 * command is target/host-bin/mount, first on the PATH that surefire gives the tests (pom.xml).
 * Without it the host's own mount answers in another format and the app finds no storage, as on a
 * box with nothing plugged in. The free space is this machine's disk's (the app wants > 1 GB).
 */
public class UsbStorage {
    public static final File MOUNT_POINT = new File("/storage/sda1");
    static final File MOUNT_COMMAND = new File("target/host-bin/mount");
    static File created;

    /**
     * Plugs the stick in: the mount table lists it. The first time the folder is made, with a
     * note of what was made; one left by a run that was stopped is taken back empty.
     */
    public static File plugIn() throws IOException {
        File note = new File(MOUNT_POINT, ".stand-in");
        if (created == null && note.exists()) {
            created = new File(new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
            try (Stream<Path> files = Files.walk(MOUNT_POINT.toPath())) {
                files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(MOUNT_POINT.toPath()) && !p.equals(note.toPath()))
                        .forEach(p -> p.toFile().delete());
            }
        } else if (created == null && !MOUNT_POINT.exists()) {
            created = MOUNT_POINT.getParentFile().exists() ? MOUNT_POINT : MOUNT_POINT.getParentFile();
            Files.createDirectories(MOUNT_POINT.toPath());
            Files.write(note.toPath(), created.getPath().getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(MOUNT_COMMAND.getParentFile().toPath());
        Files.write(MOUNT_COMMAND.toPath(), ("#!/bin/sh\n"
                + "# stand-in for the box's mount table (src/test/java/tv/evtaro/host/UsbStorage.java)\n"
                + "echo 'rootfs / rootfs ro,relatime 0 0'\n"
                + "echo '/dev/block/sda1 " + MOUNT_POINT + " vfat rw,relatime 0 0'\n").getBytes(StandardCharsets.UTF_8));
        MOUNT_COMMAND.setExecutable(true);
        return MOUNT_POINT;
    }

    /** Pulls it out: the mount table no longer lists it; what was written on it stays for the next plugIn. */
    public static void unplug() {
        MOUNT_COMMAND.delete();
    }

    /**
     * What the system tells the apps when it has mounted or unmounted the stick (MEDIA_MOUNTED,
     * MEDIA_UNMOUNTED with its file: URI): it goes to the receivers whose manifest filters match,
     * each by name (Robolectric registers manifest receivers by their actions only, and a filter
     * without the data would not match).
     */
    public static void announce(String action) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, Uri.fromFile(MOUNT_POINT));
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0))
            app.sendBroadcast(new Intent(intent).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
    }

    /** Unplugs it and removes the folders plugIn made on this machine. */
    public static void remove() throws IOException {
        unplug();
        if (created != null && created.exists()) {
            try (Stream<Path> files = Files.walk(created.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        created = null;
    }
}
