package tv.evtaro.android;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.evtaro.client.android.R;

public class CASWrapper
{
    private static final String TAG = CASWrapper.class.getSimpleName();
    private static final String TAG_DEBUG = TAG + "Debug";
    /**
     * Channel whose DRM keys are requested when a decrypt result calls for them.
     */
    Storage.TvChannel current_channel;

    private Context context;
    /**
     * Created along with the instance at class initialization, so it posts to the looper of the
     * thread that initialized the class.
     */
    private Handler handler = new Handler();

    private static final CASWrapper instance = new CASWrapper();

    public static CASWrapper getInstance()
    {
        return instance;
    }

    private CASWrapper()
    {
    }

    public void init(Context context)
    {
        this.context = context;
    }

    ReceiveUDPThread receiveUDPThread;
    /**
     * Each call starts a new thread and replaces this reference, so stopReceiveData reaches only
     * the latest thread.
     */
    public void parse(String video_path)
    {
        receiveUDPThread = new ReceiveUDPThread(video_path);
        receiveUDPThread.start();
    }

    public String getThreadPrefix() {
        return "[CAS]";
    }

    void stopReceiveData() {
        Log.d(TAG, "stopReceiveData");
        if (receiveUDPThread != null) {
            // The loop checks this flag only between datagrams, so a thread blocked in receive
            // stops after its next datagram arrives or its receive fails.
            receiveUDPThread.stopReceiveData = true;
        }
    }

    private byte[] decryptData(byte[] data, int size) {
        // The returned code drives two checks: 1 or 3 triggers a key request, and only 2 or 3 let
        // the packet through. Any other code drops it.
        long key = EvtaroDRM.decrypt(data, 0, size);

        if(key == 1 || key == 3) {
            // Slot 0 gets the current key and slot 1 the next key, both with the current key's
            // since value. Nothing is set when there is no current key.
            Storage.getTvChannelDRMKeys(current_channel, new Storage.TvChannelDRMKeysListener() {
                @Override
                public void onReceived(Storage.TvChannel channel) {
                    if(channel.current_drm_key != null) {
                        EvtaroDRM.setDRMSymmetricKey(0, channel.current_drm_key.since,
                                channel.current_drm_key.key);
                        if(channel.next_drm_key != null) {
                            EvtaroDRM.setDRMSymmetricKey(1, channel.current_drm_key.since,
                                    channel.next_drm_key.key);
                        }
                    }
                }
            });
        }

        if(key != 2 && key != 3) {
            return null;
        }
        else {
            // Returns the buffer that was passed in; the caller forwards its first size bytes.
            return data;
        }
    }

    class ReceiveUDPThread extends Thread {
        public BlockingQueue<DatagramPacket> queue;
        /**
         * Volatile, so a value set by stopReceiveData on another thread is seen by the loop.
         */
        public volatile boolean stopReceiveData;
        public String video_path;

        public List <Thread> socketHandlers = new ArrayList<Thread>();

        ReceiveUDPThread(String video_path) {
            this.video_path = video_path;
            queue = new LinkedBlockingQueue<DatagramPacket>();
            setName(getThreadPrefix() + "UDPReceiver");
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(-20);

            // Only dotted-numeric hosts match, and anything after the port is ignored. A path that
            // does not match leaves the host empty and the port at 1234.
            Pattern p = Pattern.compile("udp://([0-9\\.]+):([0-9]+)(.*)");
            Matcher adress_matcher = p.matcher(video_path);
            String host_str = "";
            Integer port = 1234;
            if (adress_matcher.matches()) {
                host_str = adress_matcher.group(1);
                port = Integer.parseInt(adress_matcher.group(2));
            }
            final Integer packet_port = port;
            final String host = host_str;

            InetAddress group = null;
            MulticastSocket socket = null;
            MulticastSocket out_socket = null;
            try
            {
                group = InetAddress.getByName(host);
                // The receiving socket is bound to the group address and port and then joins the
                // group; out_socket is unbound and only sends.
                socket = new MulticastSocket(new InetSocketAddress(host, packet_port));
                socket.joinGroup(group);

                out_socket = new MulticastSocket();
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage(), e);
                stopReceiveData = true;
                try {
                    if (socket != null) {
                        try {
                            socket.leaveGroup(group);
                        } finally {
                            socket.close();
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Exception: " + ex.getMessage(), ex);
                }

                final String error = context.getString(R.string.timeshift_external_storage_receive_error);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            try {
                while (!stopReceiveData) {
                    try {
                        // A datagram longer than 1316 bytes is truncated to the buffer size by
                        // receive.
                        byte[] packet_buffer = new byte[1316];
                        final DatagramPacket packet;

                        packet = new DatagramPacket(packet_buffer, packet_buffer.length);
                        socket.receive(packet);

                        byte[] data =
                                decryptData(packet.getData(), packet.getLength());

                        if (data != null) {
                            // Forwards only the received length, not the whole buffer.
                            out_socket.send(new DatagramPacket(data, packet.getLength(), InetAddress.getByName("127.0.0.1"), 1235));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage(), e);
                    }

                }
            } finally {
                // Runs on a normal exit or an unexpected error: it marks the thread stopped, then
                // leaves the group before closing both sockets.
                stopReceiveData = true;
                try {
                    socket.leaveGroup(group);
                    socket.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage(), e);
                }

                try {
                    out_socket.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage(), e);
                }
            }
        }
    }
}
