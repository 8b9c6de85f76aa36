package tv.evtaro.android.timeshift.webserver;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import tv.evtaro.android.Recording;

/**
 * Local HTTP server of the timeshift player. GET /&lt;code&gt;.ts?time=&lt;unix s&gt; streams the
 * dumps of {@link #recording} from that time on: the dump holding it, from the offset its .idx file
 * gives, then the later dumps, following the last one while it is being written. Requests without
 * "time" are served as files from the root dirs by fi.iki.elonen.SimpleWebServer.
 */
public class SimpleWebServer extends fi.iki.elonen.SimpleWebServer {
    private static final String TAG = "SimpleWebServer";
    private static final int WAIT_DATA_INTERVAL = 100; // ms between looks at a dump being written

    public static Recording recording;

    public SimpleWebServer(String host, int port, List<File> rootDirs, boolean quiet) {
        super(host, port, rootDirs, quiet);
    }

    public List<File> getRootDirs() {
        return rootDirs;
    }

    /**
     * @return the dump holding the unix time, i.e. the last one started at or before it, or null
     * when the time is before the first dump or after the end of the recording
     */
    public static Map.Entry<File, Long> selectFile(long time) {
        Recording r = recording;
        Map.Entry<File, Long> result = null;
        if (r != null && time <= r.getRecordTill()) {
            synchronized (r.MUTEX) {
                // filesMap keeps the dumps in the order they were started
                for (Map.Entry<File, Long> entry : r.filesMap.entrySet()) {
                    if (entry.getValue() > time) {
                        break;
                    }
                    result = entry;
                }
            }
        }
        return result;
    }

    @Override
    public Response serve(IHTTPSession session) {
        List<String> time = session.getParameters().get("time");
        if (time == null) {
            return super.serve(session);
        }
        Log.d(TAG, "serve " + session.getUri() + " from " + time.get(0));
        Recording r = recording;
        long since = Long.parseLong(time.get(0));
        Map.Entry<File, Long> entry = selectFile(since);
        if (entry == null) {
            return getNotFoundResponse();
        }
        try {
            return newChunkedResponse(Response.Status.OK, "video/mp2t",
                    new DumpInputStream(r, entry.getKey(), entry.getValue(), since));
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return getInternalErrorResponse(e.getMessage());
        }
    }

    /**
     * Reads the dumps of a recording one after the other, undoing the XOR of
     * Recording.encryptData when the channel has no DRM: in each dump the first byte of every
     * XOR_KEY_INTERVAL block is kept as is and is the key of the others.
     */
    static class DumpInputStream extends InputStream {
        private final Recording recording;
        private RandomAccessFile file;
        private long start; // start of the current dump, unix s
        private long position; // offset in the current dump
        private byte key;

        DumpInputStream(Recording recording, File dump, long start, long time) throws IOException {
            this.recording = recording;
            open(dump, start, findOffset(dump, time));
        }

        /**
         * The .idx lines are "&lt;unix s&gt;: &lt;bytes written by then&gt;"; the last line at or
         * before time gives the offset.
         */
        private static long findOffset(File dump, long time) throws IOException {
            long offset = 0;
            try (BufferedReader reader = new BufferedReader(new FileReader(dump.getAbsolutePath() + ".idx"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.split(": ");
                    if (Long.parseLong(fields[0]) > time) {
                        break;
                    }
                    offset = Long.parseLong(fields[1]);
                }
            }
            return offset;
        }

        private void open(File dump, long start, long offset) throws IOException {
            file = new RandomAccessFile(dump, "r");
            this.start = start;
            position = offset;
            if (recording.channelIp == null && offset % Recording.XOR_KEY_INTERVAL != 0) {
                file.seek(offset - offset % Recording.XOR_KEY_INTERVAL);
                key = file.readByte();
            }
            file.seek(offset);
        }

        private Map.Entry<File, Long> nextFile() {
            synchronized (recording.MUTEX) {
                for (Map.Entry<File, Long> entry : recording.filesMap.entrySet()) {
                    if (entry.getValue() > start) {
                        return entry;
                    }
                }
            }
            return null;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            Map.Entry<File, Long> next = null;
            boolean complete = false;
            while (true) {
                int count = file.read(b, off, len);
                if (count > 0) {
                    if (recording.channelIp == null) {
                        for (int i = 0; i < count; i++) {
                            if ((position + i) % Recording.XOR_KEY_INTERVAL == 0) {
                                key = b[off + i];
                            } else {
                                b[off + i] ^= key;
                            }
                        }
                    }
                    position += count;
                    return count;
                }
                if (complete) {
                    if (next == null) {
                        return -1;
                    }
                    file.close();
                    open(next.getKey(), next.getValue(), 0);
                    complete = false;
                } else {
                    // Recording closes a dump before it adds the next one to filesMap, and sets
                    // endWriteFileTimestamp after its last write; one more read then gets the rest.
                    next = nextFile();
                    complete = next != null || recording.endWriteFileTimestamp != 0;
                    if (!complete) {
                        try {
                            Thread.sleep(WAIT_DATA_INTERVAL);
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                }
            }
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }
}
