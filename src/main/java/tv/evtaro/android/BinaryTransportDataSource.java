/*
 * Talks to a middleware server over a BinaryTransport connection. Requests are maps of
 * integer-keyed parameters serialized with BinaryTransactionSerializer. A background reader thread
 * receives byte transactions, parses each into a list of events and hands it to every registered
 * TransactionListener. Request methods register a private queue listener before sending, then poll
 * it with a ten-second wait and scan each transaction for the reply event they expect; error
 * events are matched to a request by a per-request mark string. A permanent listener reacts to
 * unsolicited server events. TV channel lists come back empty, and the shop catalog and radio
 * lists are delegated to DefaultDataSource.
 */
package tv.evtaro.android;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tv.evtaro.client.android.BinaryTransactionSerializer;

/**
 * Implements Storage.DataSource using native binary protocol transport.
 */
public class BinaryTransportDataSource implements Storage.DataSource {

    private static final String TAG = "BinaryTransportDataSource";

    /**
     * One parsed event: the map holds its parameters keyed by parameter name number, and the three
     * int fields carry the family, version and name read from the event header by the parser.
     */
    static class NbsEvent extends HashMap<Integer, Object> {
        int family, version, name;
    }

    /**
     * Events of one received transaction, in the order the parser yielded them.
     */
    static class NbsTransaction extends ArrayList<NbsEvent> {
    }

    /**
     * Called on the reader thread once for each received transaction.
     */
    interface TransactionListener {
        void onTransaction(NbsTransaction transaction);
    }

    /**
     * Buffers every transaction it is handed in an unbounded queue, so a request method can wait
     * for replies on its own thread while the reader thread keeps delivering.
     */
    static class QueueTransactionListener implements TransactionListener {

        LinkedBlockingQueue<NbsTransaction> queue = new LinkedBlockingQueue<NbsTransaction>();

        @Override
        public void onTransaction(NbsTransaction transaction) {
            queue.add(transaction);
        }

    }

    /**
     * The copy-on-write list lets request methods add and remove their queue listeners from other
     * threads while the reader thread iterates it, without that iteration failing.
     */
    CopyOnWriteArrayList<TransactionListener> transactionListeners = new CopyOnWriteArrayList<TransactionListener>();
    /**
     * Set by onDestroy and read by the reader thread without locking; volatile makes the stop
     * request visible there.
     */
    volatile boolean dataSourceDestroyed = false;
    /**
     * Built from Storage.context at the moment the instance is created.
     */
    BinaryTransport transport = new BinaryTransport(Storage.context);
    String baseUrl = Storage.middlewareUrl.toString();

    /**
     * Registers the advertising listener before the reader starts, so unsolicited events are
     * handled from the first transaction; the thread then runs until onDestroy sets the flag.
     */
    public BinaryTransportDataSource() {
        transactionListeners.add(advertisingListener);
        readerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Any exception in one pass is logged and the loop continues, so a bad transaction
                // or a lost connection does not end the thread; only dataSourceDestroyed stops it.
                while (!dataSourceDestroyed) {
                    try {
                        // Checks the connection every 500 ms instead of calling receive while
                        // disconnected, and leaves promptly once destroyed.
                        while (!dataSourceDestroyed && !transport.isConnected())
                            Thread.sleep(500);
                        byte[] transaction = transport.receive();
                        // Each transaction is parsed once, and the same object goes to every
                        // listener in turn. If one listener throws, the listeners after it do not
                        // see that transaction.
                        NbsTransaction result = parseTransaction(transaction);
                        for (TransactionListener l : transactionListeners)
                            l.onTransaction(result);
                    } catch (Exception e) {
                        Log.d(TAG, "Got exception when handling NBS transaction", e);
                    }
                }
            }

        });
        readerThread.start();        
    }

    /**
     * Sets the flag before shutting the transport, so the reader loop exits at its next check
     * instead of waiting for a reconnect.
     */
    @Override
    public void onDestroy() {
        dataSourceDestroyed = true;
        transport.onDestroy();
    }

    /**
     * Thrown when no transaction arrives within the ten-second wait in getVodTicket or
     * getNVODSeances.
     */
    public static class NetworkException extends Exception {
    }

    /**
     * Error reported by NBS
     */
    public static class NbsErrorException extends Exception {

        public NbsErrorException(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Carries the code and description read from an error event; the one-argument constructor
         * leaves the code at zero and the description null.
         */
        public NbsErrorException(String message, int errorCode, String errorDescription) {
            super(message);
            this.errorCode = errorCode;
            this.errorDescription = errorDescription;
        }


        private int errorCode;

        public int getErrorCode() {
            return errorCode;
        }


        private String errorDescription;

        public String getErrorDescription() {
            return errorDescription;
        }

    }
    
    /**
     * Connection failures are logged and dropped, so callers get no signal that the check failed.
     */
    @Override
    public synchronized void checkPersistentConnection() {
        Log.d(TAG, "checkPersistentConnection");
        try {
            transport.checkConnection();
        } catch (Exception e) {
            Log.w(TAG, "Can't connect to NBS", e);
        }
    }

    @Override
    public synchronized List<Storage.TvChannel> downloadTvChannels() {
        // Collections.emptyList is immutable; a caller that adds to it gets
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public synchronized List<Storage.TvChannel> downloadOttTvChannels() {
        return Collections.emptyList();
    }

    @Override
    public List<Store.Item> downloadShopCatalog(String pageUrl) {
        // A new DefaultDataSource is created on every call.
        return new DefaultDataSource().downloadShopCatalog(pageUrl);
    }

    /**
     * Static so that mark-N strings stay distinct across all instances; each reply or error event
     * carrying a mark under key 131173 can then be tied to the one request that sent it.
     */
    private static AtomicInteger markCounter = new AtomicInteger();

    /**
     * Requests a VOD session and builds a ticket from the 132123 reply event. Only
     * NbsErrorException and NetworkException reach the caller; any other failure is logged and the
     * method returns null.
     */
    @Override
    public Storage.Ticket getVodTicket(String mediaContentCode, long since, long till, int protocol) throws NbsErrorException, NetworkException {
        Log.d(TAG, "getVodTicket url=" + mediaContentCode + " since=" + since + " till=" + till);
        // Registering before send means a reply that arrives before the first poll is already
        // queued. The finally removes the listener on every path.
        QueueTransactionListener l = new QueueTransactionListener();
        transactionListeners.add(l);
        Storage.Ticket ticket = null;
        try {
            String mark = "mark-" + markCounter.incrementAndGet();
            // A non-numeric code throws NumberFormatException before anything is sent, so the
            // method logs it and returns null.
            int intMediaContentCode = Integer.parseInt(mediaContentCode);
            Map<Integer, Object> request = new HashMap<Integer, Object>();
            request.put(131923, intMediaContentCode);
            // since and till are only put into the request when non-zero, so zero means no bound.
            if (since != 0)
                request.put(131401, since);
            if (till != 0)
                request.put(131402, till);
            request.put(131173, mark);
            // The caller's protocol value is passed as the third serializer argument, where the
            // other requests pass a fixed value.
            byte[] r = BinaryTransactionSerializer.serialize(132119, 131728, protocol, request);
            transport.send(r);
            // Keeps polling until a ticket event is seen; transactions holding only unrelated
            // events are skipped. A ten-second wait with nothing queued raises NetworkException.
            while (ticket == null) {
                NbsTransaction transaction = l.queue.poll(10, TimeUnit.SECONDS);
                if (transaction == null) {
                    throw new NetworkException();
                }
                for (NbsEvent event : transaction) {
                    // Only error events carrying this call's mark fail it; error events for other
                    // concurrent requests are ignored. The code under 131133 is cast to Integer
                    // and the text under 131134 to String.
                    if (event.name == 131259 && mark.equals(event.get(131173))) {
                        Integer errorCode = (Integer) event.get(131133);
                        String errorMessage = (String) event.get(131134);
                        throw new NbsErrorException("nbs error " + event.get(131134), errorCode, errorMessage);
                    }
                    // DRM keys that follow the ticket belong to it
                    if (ticket != null && event.name == 133981
                        && event.family == 131728 && event.version == 131246) {
                        // Key events are only attached after the ticket is set, so they count only
                        // if they come after the ticket event in the same transaction. The while
                        // loop ends after that transaction, so keys in later transactions are not
                        // read.
                        Storage.DRMSymmetricKey key = new Storage.DRMSymmetricKey();
                        // State 32768001 fills the current key and 32768002 the next; a key with
                        // any other state is built and dropped.
                        int drmKeyState = (Integer) event.get(131218);
                        key.since = (Long) event.get(131401);
                        // till keeps its default when the event has no 131402 parameter.
                        if (event.containsKey(131402))
                            key.till = (Long) event.get(131402);
                        key.key = (byte[]) event.get(131709);
                        if (drmKeyState == 32768001) {
                            ticket.current_drm_key = key;
                        } else if (drmKeyState == 32768002) {
                            ticket.next_drm_key = key;
                        }
                        continue;
                    }
                    if (event.name != 132123) {
                        continue;
                    }
                    // Unboxed directly, so a reply without 132421 throws NullPointerException,
                    // which the catch logs before returning null.
                    long vodSessionId = (Long) event.get(132421);
                    String multicastIpString = (String) event.get(132089);
                    Integer multicastPort = (Integer) event.get(131625);
                    Integer multicastHttpPort = (Integer) event.get(134579);
                    Long startTime = (Long) event.get(131401);
                    ticket = new Storage.Ticket();
                    ticket.media_content_code = mediaContentCode;
                    if (protocol == 133427 && multicastHttpPort != null && multicastHttpPort != 0) {
                        // Locale.ROOT keeps the numbers in plain ASCII digits whatever the device
                        // locale is.
                        ticket.url = String.format(Locale.ROOT, "http://%s:%d/?session_ticket=%d", multicastIpString, multicastHttpPort, vodSessionId);
                    } else {
                        ticket.url = String.format(Locale.ROOT, "rtsp://%s:%d/%d", multicastIpString, multicastPort, vodSessionId);
                    }
                    if (startTime != null)
                        ticket.since = startTime;
                    ticket.status = Storage.Ticket.Status.VALID_TICKET;
                }
            }
        } catch (Exception e) {
            // Anything other than the two declared types, including an interrupt while polling, is
            // swallowed here, and the ticket is returned as it stood.
            Log.d(TAG, "failed to get vod ticket", e);
            if (e instanceof NbsErrorException)
                throw (NbsErrorException) e;
            if (e instanceof NetworkException)
                throw (NetworkException) e;
        } finally {
            transactionListeners.remove(l);
        }
        Log.d(TAG, "getVodTicket result " + ticket);
        return ticket;
    }

    @Override
    public Storage.Ticket getOttTicket(String mediaContentCode) {
        Log.d(TAG, "getOttTicket " + mediaContentCode);
        QueueTransactionListener l = new QueueTransactionListener();
        transactionListeners.add(l);
        Storage.Ticket ticket = null;
        try {
            String mark = "mark-" + markCounter.incrementAndGet();
            Map<Integer, Object> request = new HashMap<Integer, Object>();
            request.put(131923, Integer.parseInt(mediaContentCode));
            request.put(131173, mark);
            byte[] r = BinaryTransactionSerializer.serialize(134494, 131728, 131246, request);
            transport.send(r);
            while (ticket == null) {
                NbsTransaction transaction = l.queue.poll(10, TimeUnit.SECONDS);
                // After ten seconds with no transaction, poll returns null and iterating it
                // throws, which lands in the catch and yields null.
                for (NbsEvent event : transaction) {
                    if (event.name == 131259 && mark.equals(event.get(131173))) {
                        throw new Exception("nbs error " + event.get(131134));
                    }
                    if (event.name != 132421) {
                        continue;
                    }
                    ticket = new Storage.Ticket();
                    ticket.url = (String) event.get(131907);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "failed to get ott ticket", e);
        } finally {
            transactionListeners.remove(l);
        }
        return ticket;
    }

    @Override
    public List<Storage.RadioChannel> downloadRadioChannels(String pageUrl) {
        return new DefaultDataSource().downloadRadioChannels(pageUrl);
    }

    @Override
    public synchronized boolean getTvChannelDRMKeys(Storage.TvChannel channel) {
        QueueTransactionListener l = new QueueTransactionListener();
        transactionListeners.add(l);
        try {
            Map<Integer, Object> request = new HashMap<Integer, Object>();
            request.put(131703, channel.ip);
            // getMovieDRMKeys sends the same fixed 131402 value.
            request.put(131402, 9223372036854775L);
            byte[] r = BinaryTransactionSerializer.serialize(133980, 131728, 131246, request);
            transport.send(r);
            Storage.DRMSymmetricKey currentDrmKey = null;
            Storage.DRMSymmetricKey nextDrmKey = null;
            // Stops as soon as a current key for this ip is seen. A next key is kept only if it
            // arrived in a transaction read up to then, so nextDrmKey may be null.
            while (currentDrmKey == null) {
                NbsTransaction transaction = l.queue.poll(10, TimeUnit.SECONDS);
                for (NbsEvent event : transaction) {
                    if (event.name != 133981) {
                        continue;
                    }
                    Storage.DRMSymmetricKey key = new Storage.DRMSymmetricKey();
                    int drmKeyState = (Integer) event.get(131218);
                    int ip = (Integer) event.get(131703);
                    key.since = (Long) event.get(131401);
                    if (event.containsKey(131402))
                        key.till = (Long) event.get(131402);
                    key.key = (byte[]) event.get(131709);
                    // Key events for other ips are parsed and then discarded.
                    if (ip == channel.ip) {
                        if (drmKeyState == 32768001) {
                            currentDrmKey = key;
                        } else if (drmKeyState == 32768002) {
                            nextDrmKey = key;
                        }
                    }
                }
            }
            // The channel is changed only on success; on failure its existing keys stay as they
            // were.
            channel.current_drm_key = currentDrmKey;
            channel.next_drm_key = nextDrmKey;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Can't get symmetric keys for ip=" + channel.ip, e);
        } finally {
            transactionListeners.remove(l);
        }
        return false;
    }

    @Override
    public synchronized Storage.DRMSymmetricKey[] getMovieDRMKeys() {
        QueueTransactionListener l = new QueueTransactionListener();
        transactionListeners.add(l);
        try {
            Map<Integer, Object> request = new HashMap<Integer, Object>();
            request.put(131402, 9223372036854775L);
            byte[] r = BinaryTransactionSerializer.serialize(133980, 131728, 131246, request);
            transport.send(r);
            Storage.DRMSymmetricKey currentDrmKey = null;
            Storage.DRMSymmetricKey nextDrmKey = null;
            while (currentDrmKey == null) {
                NbsTransaction transaction = l.queue.poll(10, TimeUnit.SECONDS);
                for (NbsEvent event : transaction) {
                    if (event.name != 133981) {
                        continue;
                    }
                    Storage.DRMSymmetricKey key = new Storage.DRMSymmetricKey();
                    int drmKeyState = (Integer) event.get(131218);
                    key.since = (Long) event.get(131401);
                    if (event.containsKey(131402))
                        key.till = (Long) event.get(131402);
                    key.key = (byte[]) event.get(131709);
                    if (drmKeyState == 32768001) {
                        currentDrmKey = key;
                    } else if (drmKeyState == 32768002) {
                        nextDrmKey = key;
                    }
                }
            }
            return new Storage.DRMSymmetricKey[] { currentDrmKey, nextDrmKey };
        } catch (Exception e) {
            Log.e(TAG, "Can't get vod symmetric keys", e);
        } finally {
            transactionListeners.remove(l);
        }
        return new Storage.DRMSymmetricKey[0];
    }

    @Override
    public List<Storage.BroadcastSchedule> getNVODSeances(int mediaContentCode, long from, long till) {
        QueueTransactionListener l = new QueueTransactionListener();
        transactionListeners.add(l);
        List<Storage.BroadcastSchedule> result;
        try {
            String mark = "mark-" + markCounter.incrementAndGet();
            Map<Integer, Object> request = new HashMap<Integer, Object>();
            request.put(131923, mediaContentCode);
            request.put(131401, from);
            request.put(131402, till);
            request.put(131173, mark);
            byte[] r = BinaryTransactionSerializer.serialize(132838, 131728, 131246, request);
            transport.send(r);
            result = new ArrayList<Storage.BroadcastSchedule>();
            boolean replied = false;
            while (!replied) {
                NbsTransaction transaction = l.queue.poll(10, TimeUnit.SECONDS);
                if (transaction == null) {
                    throw new NetworkException();
                }
                for (NbsEvent event : transaction) {
                    if (event.name == 131259 && mark.equals(event.get(131173))) {
                        throw new NbsErrorException("nbs error " + event.get(131134));
                    }
                    if (event.name == 132839) {
                        replied = true;
                        Storage.BroadcastSchedule seance = new Storage.BroadcastSchedule();
                        // These casts unbox or cast directly, so a missing or differently typed
                        // field throws and discards the whole list in the catch.
                        seance.id = (Long) event.get(131152);
                        seance.media_content_code = (Integer) event.get(131923);
                        seance.since = (Long) event.get(131401);
                        seance.cycle = (Long) event.get(132843);
                        seance.shows = (Integer) event.get(133864);
                        result.add(seance);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't get NVOD seances", e);
            result = Collections.emptyList();
        } finally {
            transactionListeners.remove(l);
        }
        return result;
    }

    @Override
    public Storage.MediaStreamContent getNVODMulticastAddress(long seanceId, long since) {
        QueueTransactionListener l = new QueueTransactionListener();
        transactionListeners.add(l);
        Storage.MediaStreamContent mdi = null;
        try {
            String mark = "mark-" + markCounter.incrementAndGet();
            Map<Integer, Object> request = new HashMap<Integer, Object>();
            request.put(133206, seanceId);
            request.put(131401, since);
            request.put(131173, mark);
            byte[] r = BinaryTransactionSerializer.serialize(132112, 131728, 131703, request);
            transport.send(r);
            while (mdi == null) {
                NbsTransaction transaction = l.queue.poll(10, TimeUnit.SECONDS);
                for (NbsEvent event : transaction) {
                    if (event.name == 131259 && mark.equals(event.get(131173))) {
                        throw new Exception("nbs error " + event.get(131134));
                    }
                    if (event.name != 131970) {
                        continue;
                    }
                    mdi = new Storage.MediaStreamContent();
                    // The ip arrives as an int under 132153, not as a dotted string as in the VOD
                    // reply.
                    mdi.media_stream_ip = (Integer) event.get(132153);
                    mdi.media_stream_port = (Integer) event.get(133865);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't get NVOD Multicast IP", e);
        } finally {
            transactionListeners.remove(l);
        }
        return mdi; 
    }


    /**
     * Sends the caller's map as given, without waiting for a reply; a send failure is only logged.
     * The map is serialized outside the try, so serializer errors reach the caller.
     */
    public void sendRemoteCommandStatus(Map<Integer, Object> remoteCommand) {
        final byte[] r = BinaryTransactionSerializer.serialize(131366, 131728, 133321, remoteCommand);
        try {
            transport.send(r);
        } catch (IOException e) {
            Log.e(TAG, "Can't send remote command status", e);
        }

    }

    //Send content watching statics
    public void sendContentWatchingStatistics(Map<Integer, Object> watchingContent) {
        // Here serialize sits inside the try, so serializer errors are also logged rather than
        // thrown, unlike in the other two senders.
        byte[] r;
        try {
            r = BinaryTransactionSerializer.serialize(134431, 131728, 131246, watchingContent);
            transport.send(r);
        } catch (Exception e) {
            Log.e(TAG, "Can't send content watching statistics", e);
        }
    }

    /**
     * Sends the map with the same third serializer argument as sendRemoteCommandStatus and no
     * reply wait.
     */
    public void sendRemoteLog(Map<Integer, Object> remoteCommand) {
        final byte[] r = BinaryTransactionSerializer.serialize(133468, 131728, 133321, remoteCommand);
        try {
            transport.send(r);
        } catch (IOException e) {
            Log.e(TAG, "Can't send remote log ", e);
        }
    }

    /**
     * Walks the parser event by event, and within each event parameter by parameter, copying the
     * header fields and every parameter into a fresh NbsEvent. Because parameters go into a map, a
     * name repeated within one event keeps only its last value.
     */
    private static NbsTransaction parseTransaction(byte[] transaction) throws IOException {
        NbsTransaction result = new NbsTransaction();
        BinaryTransactionParser p = new BinaryTransactionParser(new ByteArrayInputStream(transaction));
        while (p.moveToNextEvent()) {
            NbsEvent event = new NbsEvent();
            event.family = p.eventFamily;
            event.name = p.eventName;
            event.version = p.eventVersion;
            while (p.moveToNextParameter())
                event.put(p.parameterName, p.parameterValue);
            result.add(event);
        }
        return result;
    }

    /**
     * Assigned and started in the constructor; nothing here joins or interrupts it.
     */
    Thread readerThread;

    /**
     * Registered for the life of the instance, it runs on the reader thread and dispatches on the
     * event name. Slow work here, such as reading process output for logs, delays delivery of
     * later transactions to waiting request methods until it returns.
     */
    TransactionListener advertisingListener = new TransactionListener() {

        @Override
        public void onTransaction(NbsTransaction transaction) {
            for (NbsEvent event : transaction) {
                if (event.name == 134006) {
                    String msg = (String) event.get(131448);
                    // Unboxing throws if 133553 is missing. The exception escapes to the reader
                    // loop, which logs it, and the later events of that transaction are skipped.
                    int duration = (Integer) event.get(133553);
                    Intent intent = new Intent("tv.evtaro.android.ADVERTISING");
                    intent.putExtra("MESSAGE", msg);
                    intent.putExtra("DURATION", duration);
                    Log.d(TAG, "advertising message received: " + intent);
                    Storage.context.sendBroadcast(intent);
                } else if (event.name == 133601) {
                    // EVENT_PLAY
                    String streamUrl = (String) event.get(131907);
                    int statusSid = (Integer) event.get(132183);
                    // statusId stays 0 when 131152 is absent or is not an Integer.
                    int statusId = 0;
                    if (event.get(131152) instanceof Integer)
                        statusId = ((Integer) event.get(131152)).intValue();
                    Log.d(TAG, "EVENT_PLAY received: " + streamUrl);

                    // The launcher is started first and the player second, with CLEAR_TOP, so the
                    // player is the last activity requested.
                    Intent launcherIntent = new Intent(Storage.context, Launcher.class);
                    launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Storage.context.startActivity(launcherIntent);

                    Intent intent = new Intent(Storage.context, TvPlayer.class).putExtra("stream_url", streamUrl)
                           .putExtra("status_sid", statusSid)
                           .putExtra("status_id", statusId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Storage.context.startActivity(intent);
                } else if (event.name == 134619) {
                    // EVENT_REQUIRED_LOGS
                    int statusSid = (Integer) event.get(132183);
                    Log.d(TAG, "EVENT_REQUIRED_LOGS received");
                    Process logcat = null;
                    Process dmesg = null;
                    try {
                        // Both commands are started before either stream is read; logcat -d dumps
                        // the current buffer and exits instead of following it.
                        logcat = Runtime.getRuntime().exec("logcat -v time -d");
                        InputStream logcatLog = logcat.getInputStream();
                        dmesg = Runtime.getRuntime().exec("dmesg");
                        InputStream dmesgLog = dmesg.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Both outputs are zipped in memory as the entries logcat and dmesg, so
                        // the whole archive is held in one byte array before sending.
                        ZipOutputStream zos = new ZipOutputStream(baos);
                        try {
                            byte[] buffer = new byte[1024];
                            int len;
                            ZipEntry logcatEntry = new ZipEntry("logcat");
                            zos.putNextEntry(logcatEntry);
                            while ((len = logcatLog.read(buffer)) != -1)
                                zos.write(buffer, 0, len);
                            zos.closeEntry();
                            ZipEntry dmesgEntry = new ZipEntry("dmesg");
                            zos.putNextEntry(dmesgEntry);
                            while ((len = dmesgLog.read(buffer)) != -1)
                                zos.write(buffer, 0, len);
                            zos.closeEntry();
                        } finally {
                            // The finally destroys both processes and closes the zip stream even
                            // if copying fails. Closing writes the end of the archive, so the
                            // bytes are taken only after it.
                            logcat.destroy();
                            dmesg.destroy();
                            zos.close();
                        }
                        byte[] zip = baos.toByteArray();
                        Map<Integer, Object> logParameters = new HashMap<Integer, Object>();
                        // The event's 132183 value is sent back with the archive, which goes under
                        // 132418.
                        logParameters.put(132183, statusSid);
                        logParameters.put(132418, zip);
                        Storage.sendRemoteLog(logParameters);
                    } catch (IOException ex) {
                        // Only IOException is caught; any other exception escapes to the reader
                        // loop.
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                } else if (event.name == 131174) {
                    // EVENT_MESSAGE
                    String msg = (String) event.get(131448);
                    Log.d(TAG, "EVENT_MESSAGE received: " + msg);
                    PopupMessage.addMessage(Storage.context, msg);
                } else if (event.name == 134156) {
                    // EVENT_START
                    String name = (String) event.get(131179);
                    Log.d(TAG, "EVENT_START received: " + name);
                    try {
                        // The activity class is loaded by the name the server sends in 131179; an
                        // unknown name is logged and ignored.
                        Storage.context.startActivity(new Intent(Storage.context, Class.forName(name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ClassNotFoundException cnfe) {
                        Log.e(TAG, cnfe.getMessage(), cnfe);
                    }
                } else if (event.name == 133883) {
                    // EVENT_REBOOT
                    Log.d(TAG, "EVENT_REBOOT received");
                    PowerManager pm = (PowerManager) Storage.context.getSystemService(Context.POWER_SERVICE);
                    // Android grants PowerManager.reboot only to callers holding the reboot
                    // permission; without it a SecurityException reaches the reader loop's catch.
                    pm.reboot(null);
                }
            }
        }

    };

}
