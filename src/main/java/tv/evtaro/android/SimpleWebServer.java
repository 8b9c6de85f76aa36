/*
 * Serves stream packets over HTTP on the loopback address. run binds to the given port and starts
 * one handler thread per accepted connection, registering each in CASWrapper's
 * receiveUDPThread.socketHandlers. Each handler discards the request headers and sends a fixed 200
 * header. It then takes packets from the shared receiveUDPThread.queue until an exception, writing
 * only those that EvtaroDRM reports as usable. Some decrypt results trigger a key request to
 * Storage, whose listener installs the keys into EvtaroDRM for later packets.
 */
package tv.evtaro.android;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

public class SimpleWebServer implements Runnable{
	private static final String TAG = SimpleWebServer.class.getSimpleName();
	private static final String TAG_DEBUG = TAG + "Debug";
	private ServerSocket mServerSocket;
	private final int mPort;

	public SimpleWebServer(int port) {
		this.mPort = port;
	}

	/**
	 * Runs the accept loop on a new thread; a second call would fail to bind the same port, log
	 * the error and return.
	 */
	public void start() {
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			// The backlog is 50, and getByName(null) gives the loopback address, so only local
			// clients can connect.
			mServerSocket = new ServerSocket(mPort, 50, InetAddress.getByName(null));
			while (true) {
				// A failed accept is logged and the loop continues; only a bind failure ends run.
				try {
					final Socket socket = mServerSocket.accept();
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// The socket is closed in finally whether handle returns or
								// throws.
								handle(socket);
							} catch (IOException ex) {
								Log.e(TAG, ex.getMessage(), ex);
							} finally {
								try {
									if (socket != null) {
										socket.close();
									}
								} catch (IOException ex) {
									Log.e(TAG, ex.getMessage(), ex);
								}
							}
						}
					});
					final CASWrapper casWrapper = CASWrapper.getInstance();
					// Each handler is added to socketHandlers before it starts, and its name takes
					// CASWrapper's thread prefix.
					casWrapper.receiveUDPThread.socketHandlers.add(t);
					t.setName(casWrapper.getThreadPrefix() + "SocketHandler");
					t.start();
				} catch (IOException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Web server error.", e);
		}

	}

	private void handle(Socket socket) throws IOException {
		Log.d(TAG_DEBUG, "handle request");
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		String line;
		// Reads until a blank line or end of stream (null). The content is ignored, so every
		// request path gets the same response.
		while (!TextUtils.isEmpty(line = reader.readLine())) {
			Log.d(TAG_DEBUG, "line=[" + line + "]");
		}
		OutputStream output = socket.getOutputStream();
		// With no Content-Length, the body runs until the socket closes.
		output.write("HTTP/1.1 200 OK\r\n".getBytes());
		output.write("Content-Type: application/octet-stream\r\n".getBytes());
		output.write("\r\n".getBytes());
		output.flush();
		final CASWrapper casWrapper = CASWrapper.getInstance();
		BlockingQueue<DatagramPacket> queue = casWrapper.receiveUDPThread.queue;
		DatagramPacket packet;
		try {
			Log.d(TAG_DEBUG, "before cycle queue="+queue.hashCode()+" thread="+Thread.currentThread()
					+" video_path="+casWrapper.receiveUDPThread.video_path);
			while (true) {
				// take blocks until a packet arrives. The queue is shared by every handler, so
				// each packet is written to only one connection.
				packet = queue.take();
				byte[] data = decryptData(packet.getData(), packet.getLength());
				if (data != null) {
					// The returned array is the packet's own buffer, so the packet's length bounds
					// the write.
					output.write(data, 0, packet.getLength());
					output.flush();
				}
			}
		} catch (Exception ex) {
			Log.d(TAG_DEBUG, "exception queue="+queue.hashCode()+" thread="+Thread.currentThread()
					+" video_path="+casWrapper.receiveUDPThread.video_path);
			Log.e(TAG, "Exception: " + ex.getMessage(), ex);
		} finally {
			output.close();
		}
		Log.d(TAG_DEBUG, "after cycle queue="+queue.hashCode()+" thread="+Thread.currentThread()
				+" video_path="+casWrapper.receiveUDPThread.video_path);
	}

	/**
	 * Returns the buffer for results 2 and 3 and null otherwise, so a packet giving 1 is dropped.
	 * A result of 3 both requests keys and passes the packet on, and each such packet sends
	 * another request.
	 */
	private byte[] decryptData(byte[] data, int mLength) {
		long isEncrypted = EvtaroDRM.decrypt(data, 0, mLength);
		// 1 and 3 mean the keys are missing or outdated, so request fresh ones
		if (isEncrypted == 1L || isEncrypted == 3L) {
			CASWrapper casWrapper = CASWrapper.getInstance();
			Storage.getTvChannelDRMKeys(casWrapper.current_channel, new Storage.TvChannelDRMKeysListener() {
				@Override
				public void onReceived(Storage.TvChannel channel) {
					// Nothing is installed when the current key is null; the next key goes into
					// slot 1 only alongside a current key.
					if (channel.current_drm_key != null) {
						EvtaroDRM.setDRMSymmetricKey(0, channel.current_drm_key.since, channel.current_drm_key.key);
						if (channel.next_drm_key != null) {
							EvtaroDRM.setDRMSymmetricKey(1, channel.current_drm_key.since, channel.next_drm_key.key);
						}
					}
				}
			});
		}
		if (isEncrypted == 2L || isEncrypted == 3L) {
			return data;
		}
		return null;
	}

}
