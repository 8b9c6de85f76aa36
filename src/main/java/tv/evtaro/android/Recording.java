/*
 * Records a live stream into rotating dump files on external storage, either for timeshift
 * (pvrTask null) or for a scheduled PVR task. A start call resolves the stream URL, directly or
 * through an asynchronous ticket, and StartWriteToFileThread then checks storage, picks and clears
 * the records directory, and starts a receiver thread for the URL's scheme plus one
 * DumpWriterThread. Receivers fill shared queues: queue holds UDP datagrams, and rawQueue holds
 * HTTP or HLS byte chunks. The writer drains them, XORs data when channelIp is null, writes dump
 * and .idx files, rotates files and records each file's start second in filesMap under MUTEX. The
 * receiving and writing loops run until the shared stopWriteToFile flag is set; stopWriteToFile()
 * sets it and interrupts the threads it holds.
 */
package tv.evtaro.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.DatagramPacket;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.evtaro.client.android.R;

public class Recording {
	private static final String TAG = "Recording";
	/**
	 * 7200 seconds; timeshift cap measured from originalStart in DumpWriterThread.
	 */
	public static final int MAX_RECORDS_TIME = 60 * 60 * 2; //2 часа
	/**
	 * 86400 seconds; cap used instead of MAX_RECORDS_TIME when a PVR task is set.
	 */
	public static final int PVR_MAX_RECORDS_TIME = 60 * 60 * 24; //24 часа
	/**
	 * Free-space floor checked once per second while writing; at or below it the writer either has
	 * the player delete old dumps or stops.
	 */
	public static final long MIN_AVAILABLE_SIZE = 100 * 1024 * 1024; //100MB
	/**
	 * Checked once before any thread starts; free space at or below this fails the start with a
	 * storage exception.
	 */
	public static final long START_MIN_AVAILABLE_SIZE = 1024L * 1024 * 1024; //1GB
	/**
	 * 131072 bytes per read in the HTTP and HLS receivers; a full read is queued as is, a shorter
	 * one is copied into an array of exact length.
	 */
	private static final int BUFFER_LENGTH = 128 * 1024;
	/**
	 * Capacity of rawQueue; when full, the receivers' put blocks until the writer takes chunks, so
	 * a slow disk throttles downloading.
	 */
	private static final int RAW_QUEUE_SIZE = 512;
	/**
	 * Mount points tried in this order before the USB list; the first one found in the mount
	 * output wins.
	 */
	public static final String[] EXTERNAL_STORAGE_SD_ARRAY = new String[]{
			"/storage/sdcard0/external_sdcard",
			"/storage/external_storage/sdcard1"
	};
	public static final String[] EXTERNAL_STORAGE_USB_ARRAY = new String[]{
			"/storage/sda1",
			"/storage/sdb1",
			"/storage/sda",
			"/storage/sdb",
			"/storage/external_storage/sda1",
			"/storage/external_storage/sdb1"
	};
	/**
	 * Marker queued after each HLS segment; the writer matches it by reference (==), so only this
	 * instance counts as a segment end.
	 */
	private static final byte[] HLS_SEGMENT_END = new byte[0];
	/**
	 * 16384 bytes; because encryptCounter resets at each rotation, key bytes fall at file offsets
	 * 0, 16384, 32768 and so on in every dump file.
	 */
	public static final int XOR_KEY_INTERVAL = 16 * 1024;
	/**
	 * 180 seconds; once the current dump file is this old, the writer opens a new one.
	 */
	public static final int DUMP_ROTATE_INTERVAL = 3 * 60;
	public static final String RECORDS_DIR = "timeshift";
	public static final String PVR_RECORDS_DIR = "pvr";
	/**
	 * Name of the file holding the serialized DRM key map; directory cleanup filters it out and
	 * deletes it separately.
	 */
	public static final String SYMMETRIC_KEYS_FILENAME = "keys";

	private Context context;
	private Handler handler = new Handler();
	/**
	 * Unbounded datagram queue, created only for the udp scheme; the writer reads from it whenever
	 * it is non-null instead of rawQueue.
	 */
	private BlockingQueue<DatagramPacket> queue;
	private BlockingQueue<byte[]> rawQueue;
	/**
	 * Shared stop flag checked by every receiving and writing loop.
	 */
	public boolean stopWriteToFile;
	public File recordsDirPath; //Директория записи на внешний носитель
	/**
	 * Dump file to start second, in insertion order, so oldest first; puts and removals happen
	 * under MUTEX.
	 */
	public Map<File, Long> filesMap = new LinkedHashMap<File, Long>();
	private ReceiveHLSThread receiveHLSThread;
	private ReceiveHTTPThread receiveHTTPThread;
	private DumpWriterThread dumpWriterThread;
	/**
	 * Current XOR key byte, taken from the stream by encryptData.
	 */
	private byte encryptKey;
	/**
	 * Byte position across all encryptData calls; reset to 0 when the writer starts and at each
	 * rotation.
	 */
	private int encryptCounter;
	/**
	 * Lock taken around filesMap updates and file deletions.
	 */
	public final Object MUTEX = new Object();
	/**
	 * Zero while writing; set to the end second in the writer's finally block.
	 */
	public long endWriteFileTimestamp; //время окончания записи
	/**
	 * Second at which the last HLS segment end was indexed.
	 */
	long lastSegmentTime;
	/**
	 * Start second of the whole recording; unlike the writer's local start it does not move on
	 * rotation, so the time limit counts from here.
	 */
	long originalStart;
	/**
	 * Reset to null when the writer starts; when set and playing in timeshift mode, hitting a
	 * limit deletes old dumps instead of stopping.
	 */
	TimeshiftPlayer timeshiftPlayer;
	private String media_content_code; //код записываемой передачи
	/**
	 * Base name of the dumps; each file adds "." and its start second, e.g. code abc starting at
	 * 1000 gives abc.ts.1000.
	 */
	String filename;
	public PVRTasksStore.PVRTask pvrTask; //используется только для ПВР
	public Integer channelIp; //IP канала для получения DRM-ключей

	/**
	 * @param media_content_code код записываемой передачи или канала
	 * @param channelIp IP канала для получения DRM-ключей
	 */
	public Recording(
			PVRTasksStore.PVRTask pvrTask,
			Context context,
			String media_content_code,
			Integer channelIp
	) {
		// A null pvrTask means timeshift; a non-null one switches the time limit, directory
		// layout, thread names and persistence through PVRTasksStore.
		this.pvrTask = pvrTask;
		this.context = context;
		this.media_content_code = media_content_code;
		filename = media_content_code + ".ts";
		this.channelIp = channelIp;
	}

	/**
	 * Thread name prefix telling timeshift threads from PVR threads.
	 */
	public String getThreadPrefix()
	{
		return pvrTask == null? "[TSTV]": "[PVR]";
	}

	//Временная метка до которой записан файл, секунды
	public long getRecordTill()
	{
		// While still writing (0) the current second is returned, so the recorded range reaches up
		// to now.
		return endWriteFileTimestamp != 0? endWriteFileTimestamp: System.currentTimeMillis() / 1000;
	}

	//Максимально записываемый кусок, секунды
	public int getMaxRecordsTime()
	{
		// Limit compared against currentTime minus originalStart in the writer.
		return pvrTask == null? MAX_RECORDS_TIME: PVR_MAX_RECORDS_TIME;
	}

	/**
	 * Deletes every tracked dump and its index file, plus the keys file, on a background thread; a
	 * dump that fails to delete stays in filesMap so a later call can retry it.
	 */
	public void clearAllDumps()
	{
		Thread t = new Thread(){
			@Override
			public void run() {
				synchronized (MUTEX) {
					Iterator<File> iter = filesMap.keySet().iterator();
					while (iter.hasNext()) {
						File f = iter.next();
						if (f.delete()) {
							iter.remove();
							// The index file name is always the dump's absolute path plus ".idx".
							new File(f.getAbsolutePath() + ".idx").delete();
						}
					}

					if (recordsDirPath != null) {
						new File(recordsDirPath, SYMMETRIC_KEYS_FILENAME).delete();
					}
				}
			}
		};
		t.setName(getThreadPrefix() + "DeleteAllDumps");
		t.start();
	}

	/**
	 * Unlike clearAllDumps this scans the directory itself, so leftover dumps not in filesMap are
	 * removed too, and it runs on the calling thread.
	 */
	private void clearDumpsDir()
	{
		if (recordsDirPath != null) {
			File[] files = recordsDirPath.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Index and keys files are excluded here; an index goes only together with its
					// dump, and the keys file is deleted below.
					return !filename.endsWith(".idx") && !filename.equals(SYMMETRIC_KEYS_FILENAME);
				}
			});
			// listFiles returns null when the directory is missing or cannot be read.
			if (files != null) {
				synchronized (MUTEX) {
					for (File f : files) {
						if (f.delete()) {
							filesMap.remove(f);
							new File(f.getAbsolutePath() + ".idx").delete();
						}
					}
				}
			}
			// The keys file is deleted even when no dumps were listed.
			new File(recordsDirPath, SYMMETRIC_KEYS_FILENAME).delete();
		}
	}

	/**
	 * Takes the final stream URL; all checks and thread setup happen on StartWriteToFileThread,
	 * off the caller's thread.
	 */
	private void startWriteToFile(final String video_path)
	{
		Log.d(TAG, "startWriteToFile video_path=" + video_path);
		StartWriteToFileThread startWriteToFileThread = new StartWriteToFileThread(video_path);
		startWriteToFileThread.start();
	}

	/**
	 * With forOtt the URL comes from an asynchronously requested ticket; an invalid ticket or null
	 * URL is only logged and nothing is recorded.
	 */
	public void startWriteToFile(final String media_content_code, boolean forOtt, final String channelUrl)
	{
		if (forOtt) {
			Storage.requestTicket(media_content_code, new Storage.TicketListener() {
				@Override
				public void onTicketReceived(Storage.Ticket ticket) {
					if (ticket.status != Storage.Ticket.Status.VALID_TICKET) {
						Log.d(TAG, "Failed to get a ticket: it's not valid");
					} else if (ticket.url == null) {
						Log.d(TAG, "Failed to get ticket: it's NULL");
					} else {
						startWriteToFile(new AbstractTvPlayer.PlayerOptions()
								.getStreamUrl(ticket.url, media_content_code, context));
					}
				}
			});
		} else {
			startWriteToFile(new AbstractTvPlayer.PlayerOptions().getStreamUrl(
					channelUrl, media_content_code, context));
		}
	}

	/**
	 * Only the writer, HLS and HTTP receiver threads are interrupted; the UDP and key threads see
	 * the flag on their next loop check. Repeated calls from several finally blocks just set the
	 * flag and save the PVR end time again.
	 */
	void stopWriteToFile()
	{
		Log.d(TAG, "stopWriteToFile");
		stopWriteToFile = true;

		if (dumpWriterThread != null) {
			dumpWriterThread.interrupt();
		}

		if (receiveHLSThread != null) {
			receiveHLSThread.interrupt();
		}

		if (receiveHTTPThread != null) {
			receiveHTTPThread.interrupt();
		}

		if (pvrTask != null) {
			pvrTask.till = System.currentTimeMillis();
			PVRTasksStore.serializeToFile();
		}
	}

	/**
	 * Keeps the PVR task's directory in sync and saved. Setting null on a failure also makes the
	 * other threads' failure handlers, which check recordsDirPath != null, skip a second toast.
	 */
	private void setRecordsDirPath(File recordsDirPath)
	{
		this.recordsDirPath = recordsDirPath;
		if (pvrTask != null) {
			pvrTask.recordsDirPath = recordsDirPath;
			PVRTasksStore.serializeToFile();
		}
	}

	/**
	 * Works in place and returns the same array; the counter carries over between calls. Example:
	 * counter 0 with bytes 0x41, 0x42 keeps 0x41 as written and as key, and writes 0x42 as 0x03.
	 */
	public byte[] encryptData(byte[] buffer, int len)
	{
		//XOR-кодирование выполняется только если channelIp не задан;
		//первый байт каждого интервала XOR_KEY_INTERVAL служит ключом
		if (channelIp == null) {
			for (int i = 0; i < len; i++) {
				if (encryptCounter % XOR_KEY_INTERVAL == 0) {
					encryptKey = buffer[i];
				} else {
					buffer[i] = (byte) (buffer[i] ^ encryptKey);
				}
				encryptCounter++;
			}
		}

		return buffer;
	}

	/**
	 * Runs the mount command and takes the second space-separated column of each line as a mount
	 * point, then tries the SD list before the USB list; throws ExternalStorageException if
	 * neither matches and IOException if the process fails.
	 */
	public static ExternalStorage checkExternalStorage (Context context) throws IOException, ExternalStorageException {
		ProcessBuilder processBuilder = new ProcessBuilder("mount");
		Process process = processBuilder.start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String externalStorage = null;
		String line;
		boolean isSDCard = false;

		List<String> mountPaths = new ArrayList<String>();
		try {
			line = reader.readLine();
			while (line != null) { //reading mount points
				String[] columns = line.split(" ");
				mountPaths.add(columns[1]);
				line = reader.readLine();
			}
		} finally {
			// Reader and process are released even if parsing fails.
			reader.close();
			process.destroy();
		}

		for (String storageSD : EXTERNAL_STORAGE_SD_ARRAY) { //searching SD card
			if (mountPaths.contains(storageSD)) {
				isSDCard = true;
				externalStorage = storageSD;
				break;
			}
		}

		if (!isSDCard) { //searching USB storage
			for (String storageUSB: EXTERNAL_STORAGE_USB_ARRAY) {
				if (mountPaths.contains(storageUSB)) {
					externalStorage = storageUSB;
					break;
				}
			}
		}

		if (externalStorage == null) {
			throw new ExternalStorageException(context.getString(R.string.timeshift_external_storage_not_found));
		}

		// isSDCard later selects which not-enough-space message is shown.
		return new ExternalStorage(externalStorage, isSDCard);
	}

	/**
	 * Runs before any receiver or writer starts. It sets recordsDirPath and wipes old dumps there,
	 * then fails with an ExternalStorageException carrying a user-facing message if space,
	 * directory or scheme is unusable.
	 */
	public void checkOnWritingPossibility(String video_path) throws Exception
	{
		ExternalStorage externalStorageObject = Recording.checkExternalStorage(context);
		String externalStorage = externalStorageObject.getExternalStorage();
		boolean isSDCard = externalStorageObject.isSDCard();

		Log.d(TAG, "Use external storage " + externalStorage);
		if (pvrTask == null) {
			setRecordsDirPath(new File(externalStorage + "/" + RECORDS_DIR));
		} else {
			// PVR dumps go to a per-task folder, e.g. since 5000000 ms and code abc give
			// pvr/5000-abc; the relative path is stored on the task.
			pvrTask.relativeRecordsDirPath = PVR_RECORDS_DIR + "/" + (pvrTask.since / 1000) + "-" + media_content_code;
			setRecordsDirPath(new File(externalStorage + "/" + pvrTask.relativeRecordsDirPath));
		}
		// Runs before the free-space check, so space freed by deleting old dumps counts toward the
		// 1 GB minimum.
		clearDumpsDir();

		// Free space is measured on the mount root, not the records directory.
		long externalStorageFreeSpace = new File(externalStorage).getFreeSpace();
		Log.d(TAG, "External storage free space: " + externalStorageFreeSpace + " bytes");
		if (externalStorageFreeSpace <= START_MIN_AVAILABLE_SIZE) {
			if (isSDCard) {
				throw new Recording.ExternalStorageException(
						context.getString(R.string.timeshift_external_sd_not_enough_space,
								Utils.bytesIntoHumanReadable(START_MIN_AVAILABLE_SIZE)));
			} else {
				throw new ExternalStorageException(
						context.getString(R.string.timeshift_external_usb_not_enough_space,
								Utils.bytesIntoHumanReadable(START_MIN_AVAILABLE_SIZE)));
			}
		}

		// A directory that cannot be created fails the start with a write error.
		if (!recordsDirPath.exists()) {
			boolean created = recordsDirPath.mkdirs();

			if (!created) {
				Log.e(TAG, "Can't create dir " + recordsDirPath);
				throw new ExternalStorageException(
						context.getString(R.string.timeshift_external_storage_write_error));
			}

			Log.d(TAG, "Create dir " + recordsDirPath);
		}

		Uri uri = Uri.parse(video_path);
		String scheme = uri.getScheme();
		String path = uri.getPath();

		// Accepts http, https (playlists included) and udp; any other scheme fails the start.
		if (((scheme.equals("http") || scheme.equals("https")) && path.endsWith(".m3u8")) ||
				scheme.equals("http") ||
				scheme.equals("https") ||
				scheme.equals("udp")) {
			//do nothing
		} else {
			Log.e(TAG, "Scheme '" + scheme + "' is not supported.");
			throw new Recording.ExternalStorageException(
					context.getString(R.string.timeshift_recording_not_supported));
		}
	}

	/**
	 * Result of checkExternalStorage: the chosen mount path and whether it came from the SD list.
	 */
	static class ExternalStorage {
		private String externalStorage;
		private boolean isSDCard;

		public ExternalStorage(String externalStorage, boolean isSDCard) {
			this.externalStorage = externalStorage;
			this.isSDCard = isSDCard;
		}

		public String getExternalStorage() {
			return externalStorage;
		}

		public boolean isSDCard() {
			return isSDCard;
		}
	}

	/**
	 * Its message is already localized and is shown to the user as is; other exceptions get a
	 * generic message.
	 */
	public static class ExternalStorageException extends Exception
	{
		ExternalStorageException(String detailMessage) {
			super(detailMessage);
		}
	}

	class StartWriteToFileThread extends Thread
	{
		String video_path;

		public StartWriteToFileThread(String video_path)
		{
			this.video_path = video_path;
			setName(getThreadPrefix() + "StartWriteToFile");
		}

		@Override
		public void run()
		{
			// Cleared first so the loops started by this run can proceed.
			stopWriteToFile = false;

			try {
				checkOnWritingPossibility(video_path);
			} catch (Exception ex) {
				// On any failure: directory cleared, stop set, toast posted to the Handler's
				// thread, and the error and end time saved on a PVR task.
				setRecordsDirPath(null);
				stopWriteToFile = true;
				final String error;
				if (ex instanceof ExternalStorageException) {
					error = ex.getMessage();
				} else {
					error = context.getString(R.string.timeshift_unknown_error);
					Log.e(TAG, ex.getMessage(), ex);
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, error, Toast.LENGTH_LONG).show();
					}
				});

				if (pvrTask != null) {
					pvrTask.error = error;
					pvrTask.till = System.currentTimeMillis();
					PVRTasksStore.serializeToFile();
				}
				return;
			}

			Uri uri = Uri.parse(video_path);
			String scheme = uri.getScheme();
			String path = uri.getPath();
			boolean forHLS = false;

			// Each queue is created before its receiver starts, because receivers enqueue right
			// away and the writer picks its source by which queue is set.
			if ((scheme.equals("http") || scheme.equals("https")) && path.endsWith(".m3u8")) {
				forHLS = true;
				rawQueue = new LinkedBlockingQueue<byte[]>(RAW_QUEUE_SIZE);
				receiveHLSThread = new ReceiveHLSThread(video_path);
				receiveHLSThread.start();
			} else if (scheme.equals("http") || scheme.equals("https")) {
				forHLS = false;
				rawQueue = new LinkedBlockingQueue<byte[]>(RAW_QUEUE_SIZE);
				receiveHTTPThread = new ReceiveHTTPThread(video_path);
				receiveHTTPThread.start();
			} else if (scheme.equals("udp")) {
				queue = new LinkedBlockingQueue<DatagramPacket>();
				ReceiveUDPThread receiveUDPThread = new ReceiveUDPThread(video_path);
				receiveUDPThread.start();

				//получение DRM-ключей канала
				if (channelIp != null) {
					DumpKeysThread dumpKeysThread = new DumpKeysThread(channelIp);
					dumpKeysThread.start();
				}
			}

			// Started last; forHLS makes it write index lines at segment ends instead of once per
			// second.
			dumpWriterThread = new DumpWriterThread(forHLS);
			dumpWriterThread.start();
		}
	}

	/**
	 * Single consumer that owns the dump and index streams and does rotation, limit checks and PVR
	 * progress saves.
	 */
	class DumpWriterThread extends Thread
	{
		private OutputStream fileOutputStream;
		private OutputStream indexFileOutputStream;
		private boolean forHLS; //otherwise for HTTP

		DumpWriterThread(boolean forHLS) {
			setName(getThreadPrefix() + "DumpWriter");
			this.forHLS = forHLS;
		}

		public void run() {

			// Shared state is reset for the new recording before the first file opens.
			long now = System.currentTimeMillis();
			long start = now / 1000; //начало дамп-файла
			originalStart = start;
			timeshiftPlayer = null;
			endWriteFileTimestamp = 0;
			filesMap.clear();
			encryptCounter = 0;
			if (pvrTask != null) {
				// The PVR task's since becomes the actual start time in milliseconds.
				pvrTask.since = now;
				PVRTasksStore.serializeToFile();
			}

			long lastSerializeTime = 0;
			long lastCheckFreeSpace = 0;
			int fileSize = 0;

			try {
				File file = new File(recordsDirPath, filename + "." + start);
				fileOutputStream = new FileOutputStream(file);
				String indexFilename = file.getAbsolutePath() + ".idx";
				indexFileOutputStream = new FileOutputStream(indexFilename);

				synchronized (MUTEX) {
					filesMap.put(file, start);
				}
			} catch (Exception e) {
				// Failure handling runs only if no other thread has already cleared the directory.
				if (recordsDirPath != null) {
					setRecordsDirPath(null);
					stopWriteToFile();
					try {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						if (indexFileOutputStream != null) {
							indexFileOutputStream.close();
						}
					} catch (Exception ex) {
						Log.e(TAG, "Exception: " + ex.getMessage(), ex);
					}
					Log.e(TAG, "Exception: " + e.getMessage(), e);
					final String error = context.getString(R.string.timeshift_external_storage_write_error);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, error, Toast.LENGTH_LONG).show();
						}
					});

					if (pvrTask != null) {
						pvrTask.error = error;
						PVRTasksStore.serializeToFile();
					}
				}
				return;
			}

			try {
				// Runs until the stop flag is set or, for PVR, the planned end time in
				// milliseconds has passed.
				while (!stopWriteToFile && (pvrTask == null || pvrTask.originalTill > System.currentTimeMillis())) {
					try {
						long currentTime = System.currentTimeMillis() / 1000;

						//Проверяем раз в секунду
						if (currentTime - lastCheckFreeSpace >= 1) { //check records time
							//если это не HLS, записываем время и размер раз в секунду. Для HLS это делается по концу сегмента
							if (!forHLS) {
								// Index lines read "second: bytes written to this file so far",
								// e.g. "1000: 262144".
								indexFileOutputStream.write((currentTime + ": " + fileSize + "\n").getBytes());
							}
							lastCheckFreeSpace = currentTime;
							// Example: originalStart 1000 and currentTime 8200 in timeshift give
							// 7200 >= 7200, so the limit is hit.
							boolean maxTimeRecorded = (currentTime - originalStart) >= getMaxRecordsTime();
							if (maxTimeRecorded || recordsDirPath.getFreeSpace() <= MIN_AVAILABLE_SIZE) {
								// In timeshift with the player playing, old dumps are deleted and
								// recording goes on, with the check repeating every second;
								// otherwise recording stops with a message.
								if (pvrTask == null && timeshiftPlayer != null && timeshiftPlayer.videoView.isPlaying()) {
									timeshiftPlayer.deleteOldDumps();
								} else {
									stopWriteToFile();
									String error;
									if (maxTimeRecorded) {
										// Hours by integer division, e.g. 7200 / 3600 = 2.
										error = context.getString(R.string.timeshift_max_time_recorded,
												getMaxRecordsTime() / 3600);
									} else {
										error = context.getString(R.string.timeshift_no_disk_space);
									}
									PopupMessage.addMessage(context, error);
									if (pvrTask != null) {
										pvrTask.error = error;
										PVRTasksStore.serializeToFile();
									}
									break;
								}
							}
						}

						// Example: a file started at 1000 is closed at 1180, abc.ts.1180 is
						// opened, and size and XOR counter restart.
						if (currentTime - start >= DUMP_ROTATE_INTERVAL) { //rotate files
							fileOutputStream.close();
							indexFileOutputStream.close();
							start = currentTime;
							File file = new File(recordsDirPath, filename + "." + start);
							fileOutputStream = new FileOutputStream(file);
							String indexFilename = file.getAbsolutePath() + ".idx";
							indexFileOutputStream = new FileOutputStream(indexFilename);
							fileSize = 0;
							// Reset so the new file's first byte becomes its first key.
							encryptCounter = 0;

							synchronized (MUTEX) {
								filesMap.put(file, start);
							}
						}

						if (queue != null) {
							//мультикаст-поток
							DatagramPacket datagramPacket = queue.take();
							// Only getLength bytes are written. take blocks until a datagram
							// arrives, so the checks above run only as data flows.
							fileOutputStream.write(encryptData(datagramPacket.getData(), datagramPacket.getLength()), 0, datagramPacket.getLength());
							fileSize += datagramPacket.getLength();
						} else { //для HLS и не HLS
							// Blocks until a chunk arrives; the interrupt from stopWriteToFile
							// ends the wait with an exception caught below, and the loop then
							// exits on the flag.
							byte[] array = rawQueue.take();

							//если HLS и конец сегмента
							if (array == HLS_SEGMENT_END && forHLS) {
								// The segment-end marker writes an index line and is itself never
								// written to the dump.
								indexFileOutputStream.write((currentTime + ": " + fileSize + "\n").getBytes());
								lastSegmentTime = currentTime;
							} else {
								fileOutputStream.write(encryptData(array, array.length), 0, array.length);
								fileSize += array.length;
							}
						}

						//записываем PVR для контроля
						if (pvrTask != null && currentTime - lastSerializeTime >= 60) { //save end time
							// Saves PVR progress at most once every 60 seconds.
							lastSerializeTime = currentTime;
							pvrTask.till = System.currentTimeMillis();
							PVRTasksStore.serializeToFile();
						}
					} catch (Exception ex) {
						// Errors in one iteration are only logged and the loop continues.
						Log.e(TAG, "Exception: " + ex.getMessage(), ex);
					}
				}
			} finally {
				// Always stamps the end time, stops the other threads and closes both streams,
				// whatever ended the loop.
				endWriteFileTimestamp = System.currentTimeMillis() / 1000;
				stopWriteToFile();
				try {
					fileOutputStream.close();
					indexFileOutputStream.close();
				} catch (Exception ex) {
					Log.e(TAG, "Exception: " + ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Joins the multicast group from the udp URL and passes each datagram to the writer through
	 * queue.
	 */
	class ReceiveUDPThread extends Thread
	{
		private String video_path;

		ReceiveUDPThread(String video_path) {
			this.video_path = video_path;
			setName(getThreadPrefix() + "UDPReceiver");
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(-20);
			//формат: udp://адрес:порт

			String regex = "udp://([0-9\\.]+):([0-9]+)(.*)";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(video_path);
			String address = "";
			Integer port = 1234;
			if (matcher.matches()) {
				address = matcher.group(1);
				port = Integer.parseInt(matcher.group(2));
			}

			MulticastSocket socket = null;
			InetAddress group = null;

			try {
				socket = new MulticastSocket(port);
				group = InetAddress.getByName(address);
				socket.joinGroup(group);
			} catch (Exception e) {
				// Failure handling runs only if no other thread has already cleared the directory.
				if (recordsDirPath != null) {
					Log.e(TAG, "Exception: " + e.getMessage(), e);
					setRecordsDirPath(null);
					stopWriteToFile();
					if (socket != null) {
						try {
							socket.leaveGroup(group);
							socket.close();
						} catch (Exception ex) {
							Log.e(TAG, "Exception: " + ex.getMessage(), ex);
						}
					}
					final String error = context.getString(R.string.timeshift_external_storage_receive_error);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, error, Toast.LENGTH_LONG).show();
						}
					});

					if (pvrTask != null) {
						pvrTask.error = error;
						PVRTasksStore.serializeToFile();
					}
				}
				return;
			}

			try {
				while (!stopWriteToFile && (pvrTask == null || pvrTask.originalTill > System.currentTimeMillis())) {
					try {
						// A new buffer per datagram is needed because queued packets are read
						// later by the writer; reusing one would overwrite them.
						byte[] buf = new byte[1316];
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						socket.receive(packet);
						// The queue is unbounded, so offer does not reject packets.
						queue.offer(packet);
					} catch (Exception ex) {
						Log.e(TAG, "Exception: " + ex.getMessage(), ex);
					}
				}
			} finally {
				stopWriteToFile();
				if (socket != null) {
					try {
						socket.leaveGroup(group);
						socket.close();
					} catch (Exception ex) {
						Log.e(TAG, "Exception: " + ex.getMessage(), ex);
					}
				}
			}
		}
	}

	//Try to get encryption keys every minute
	class DumpKeysThread extends Thread
	{
		/**
		 * Channel object with only the IP set; it is sent with each request and used to recognize
		 * this thread's callbacks.
		 */
		Storage.TvChannel tvChannel;
		/**
		 * Keys by their since value in sorted order; the whole map is rewritten to the keys file
		 * each time a new key appears.
		 */
		Map<Long, byte[]> drmKeysMap = new TreeMap<Long, byte[]>();

		public DumpKeysThread(Integer channelIp)
		{
			setName(getThreadPrefix() + "DumpKeys");
			tvChannel = new Storage.TvChannel();
			tvChannel.ip = channelIp;
		}

		@Override
		public void run()
		{
			// Polls once a minute; it is not interrupted on stop, so it ends after its current
			// sleep.
			while (!stopWriteToFile) {
				try {
					Storage.getTvChannelDRMKeys(tvChannel, new Storage.TvChannelDRMKeysListener() {
						@Override
						public void onReceived(Storage.TvChannel channel) {
							// The callback is accepted only for this thread's own channel object.
							if (channel == tvChannel) {
								//Save the keys to the keys file
								if (channel.current_drm_key != null) {
									serializeKey(channel.current_drm_key);
								}
								if (channel.next_drm_key != null) {
									serializeKey(channel.next_drm_key);
								}
							}
						}

						private void serializeKey(Storage.DRMSymmetricKey drmKey)
						{
							// A key whose since is already saved is skipped.
							if (!drmKeysMap.containsKey(drmKey.since)) {
								ObjectOutputStream oos = null;
								try {
									oos = new ObjectOutputStream(
											new BufferedOutputStream(
													new FileOutputStream(
															new File(recordsDirPath, SYMMETRIC_KEYS_FILENAME))));
									// Added before writing so the file contains the new key; on
									// failure it is removed again so the next poll retries it.
									drmKeysMap.put(drmKey.since, drmKey.key);
									oos.writeObject(drmKeysMap);
								} catch (Exception e) {
									drmKeysMap.remove(drmKey.since);
									Log.e(TAG, e.getMessage(), e);
								} finally {
									if (oos != null) {
										try {
											oos.close();
										} catch (IOException e) {
											Log.e(TAG, e.getMessage(), e);
										}
									}
								}
							}
						}
					});

					Thread.sleep(60000);
				} catch (InterruptedException ex) {
					Log.e(TAG, "InterruptedException: " + ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Fetches the HLS playlist, keeps the current segment list and downloads segments in order
	 * into rawQueue, while CheckPlaylistThread refreshes the list every 5 seconds.
	 */
	class ReceiveHLSThread extends Thread
	{
		private static final int CHECK_PLAYLIST_INTERVAL = 5000;
		private static final String EXT_X_MEDIA_SEQUENCE = "#EXT-X-MEDIA-SEQUENCE";
		private String video_path;
		/**
		 * Last media sequence number seen; -1 until a playlist is read.
		 */
		private int sequenceNumber = -1;
		private URI playlistURI;
		/**
		 * Replaced as a whole under SYNC_OBJ by checkPlaylistFile.
		 */
		private List<URI> segments = new ArrayList<URI>();
		private final Object SYNC_OBJ = new Object();
		private URI lastSegment;
		/**
		 * Cookies captured when the first playlist was fetched and replayed on every later
		 * request.
		 */
		List<HttpCookie> cookies = Collections.emptyList();

		public ReceiveHLSThread(String video_path)
		{
			this.video_path = video_path;
			setName(getThreadPrefix() + "HLSReceiver");
		}

		public void run()
		{
			android.os.Process.setThreadPriority(-20);

			try {
				playlistURI = new URI(video_path);
				// The first load may follow a master playlist to its media playlist, and keeps
				// only the last three segments.
				checkPlaylistFile(true, true);
			} catch (Exception e) {
				if (recordsDirPath != null) {
					setRecordsDirPath(null);
					stopWriteToFile();
					Log.e(TAG, "Exception: " + e.getMessage(), e);
					final String error = context.getString(R.string.timeshift_external_storage_receive_error);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, error, Toast.LENGTH_LONG).show();
						}
					});

					if (pvrTask != null) {
						pvrTask.error = error;
						PVRTasksStore.serializeToFile();
					}
				}
				return;
			}

			// The refresher starts only after the initial playlist loaded.
			Thread checkPlaylistThread = new CheckPlaylistThread();
			checkPlaylistThread.start();

			try {
				while (!stopWriteToFile && (pvrTask == null || pvrTask.originalTill > System.currentTimeMillis())) {
					try {
						// With no segment to fetch, waits until checkPlaylistFile publishes a new
						// list and calls notifyAll.
						URI nextSegment = selectNextSegment();
						if (nextSegment != null) {
							downloadSegment(nextSegment);
						} else {
							synchronized (SYNC_OBJ) {
								SYNC_OBJ.wait();
							}
						}
					} catch (Exception ex) {
						Log.e(TAG, "Exception: " + ex.getMessage(), ex);
					}
				}
			} finally {
				stopWriteToFile();
			}
		}

		/**
		 * Returns the segment after lastSegment; the first one if lastSegment is unset or no
		 * longer listed; null if it is the last entry. Example: list s5, s6, s7 with last s6 gives
		 * s7, last s7 gives null, last s3 gives s5.
		 */
		private URI selectNextSegment() {
			synchronized (SYNC_OBJ) {
				if (!segments.isEmpty()) {
					if (lastSegment != null) {
						boolean found = false;

						for (URI segment: segments) {
							if (segment.equals(lastSegment)) {
								found = true;
							} else if (found) {
								return segment;
							}
						}

						if (!found) {
							return segments.get(0);
						}
					} else {
						return segments.get(0);
					}
				}

				return null;
			}
		}

		/**
		 * Reloads the media playlist every CHECK_PLAYLIST_INTERVAL ms, without master handling,
		 * until stop.
		 */
		class CheckPlaylistThread extends Thread
		{
			public CheckPlaylistThread()
			{
				setName(getThreadPrefix() + "HLSCheckPlaylist");
			}

			@Override
			public void run()
			{
				try {
					while (!stopWriteToFile) {
						try {
							Thread.sleep(CHECK_PLAYLIST_INTERVAL);
							checkPlaylistFile(false, false);
						} catch (Exception ex) {
							Log.e(TAG, "Exception: " + ex.getMessage(), ex);
						}
					}
				} finally {
					stopWriteToFile();
				}
			}
		}

		/**
		 * Reads the segment in BUFFER_LENGTH chunks and queues each non-empty read; put blocks
		 * while rawQueue is full.
		 */
		private void downloadSegment(URI segment) throws Exception {
			int count;
			InputStream in = null;
			try {
				URL url = segment.toURL();
				setCookies(url.toURI());
				in = url.openStream();
				while (true) {
					byte[] buf = new byte[BUFFER_LENGTH];
					count = in.read(buf);
					if (count == -1) {
						break;
					} else if (count != 0) {
						if (count < BUFFER_LENGTH) {
							byte[] array = new byte[count];
							System.arraycopy(buf, 0, array, 0, count);
							rawQueue.put(array);
						} else if (count == BUFFER_LENGTH) {
							rawQueue.put(buf);
						}
					}
				}
			} finally {
				// The marker and lastSegment are set even when the download fails midway, so the
				// next pick moves past this segment.
				rawQueue.put(HLS_SEGMENT_END);
				lastSegment = segment;
				if (in != null) {
					in.close();
				}
			}
		}

		/**
		 * Installs a fresh process-wide default CookieManager holding the saved cookies for this
		 * URI before a request.
		 */
		private void setCookies(URI uri) {
			if (!cookies.isEmpty()) {
				CookieManager manager = new CookieManager();
				CookieHandler.setDefault(manager);
				CookieStore cookieStore = manager.getCookieStore();
				for (HttpCookie httpCookie: cookies) {
					cookieStore.add(uri, httpCookie);
				}
			}
		}

		private void checkPlaylistFile(boolean firstTime, boolean checkMasterPlaylist) throws IOException, URISyntaxException {
			BufferedReader reader = null;
			try {
				URL url;
				List<URI> newSegments = null;

				// The accept-all manager is installed before the playlist is opened, so cookies
				// set by the server land in its store and are captured.
				if (checkMasterPlaylist) {
					cookies = Collections.emptyList();
					CookieManager manager = new CookieManager();
					manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
					CookieHandler.setDefault(manager);
					url = playlistURI.toURL();
					reader = new BufferedReader(new InputStreamReader(url.openStream()));
					CookieStore cookieStore = manager.getCookieStore();
					cookies = cookieStore.getCookies();
				} else {
					url = playlistURI.toURL();
					setCookies(url.toURI());
					reader = new BufferedReader(new InputStreamReader(url.openStream()));
				}

				while (true) {
					String line = reader.readLine();
					if (line == null) {
						break;
					} else if (line.startsWith(EXT_X_MEDIA_SEQUENCE)) {
						int newSequenceNumber;
						newSequenceNumber = Integer.parseInt(line.split(":")[1]);
						if (firstTime || newSequenceNumber != sequenceNumber) {
							sequenceNumber = newSequenceNumber;
							newSegments = new ArrayList<URI>();
						} else {
							break;
						}
					} else if (line.length() > 0 && !line.startsWith("#")) {
						URI u = new URI(line);
						if (!u.isAbsolute()) {
							u = playlistURI.resolve(u);
						}
						// In master mode the first .m3u8 entry becomes playlistURI and is loaded
						// as the media playlist, ending this call.
						if (checkMasterPlaylist && u.getPath().endsWith(".m3u8")) {
							playlistURI = u;
							checkPlaylistFile(firstTime, false);
							return;
						} else {
							if (newSegments == null) {
								newSegments = new ArrayList<URI>();
							}
							newSegments.add(u);
						}
					}
				}

				if (newSegments != null) {
					synchronized (SYNC_OBJ) {
						int size;
						// Example: on the first load a list of 10 segments keeps only the last 3.
						if (firstTime) {
							size = newSegments.size();
							if (size > 3) {
								newSegments = newSegments.subList(size - 3, size);
							}
						}
						segments = newSegments;
						// Wakes the receiver waiting in run.
						SYNC_OBJ.notifyAll();
					}
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
	}

	/**
	 * Reads one continuous HTTP stream into rawQueue as BUFFER_LENGTH chunks.
	 */
	class ReceiveHTTPThread extends Thread
	{
		private String video_path;

		ReceiveHTTPThread(String video_path) {
			this.video_path = video_path;
			setName(getThreadPrefix() + "HTTPReceiver");
		}

		public void run() {
			int count;
			android.os.Process.setThreadPriority(-20);
			BufferedInputStream bis;

			try {
				URL url = new URL(video_path);
				bis = new BufferedInputStream(url.openStream());
			} catch (Exception e) {
				if (recordsDirPath != null) {

					Log.e(TAG, "Exception: " + e.getMessage(), e);
					setRecordsDirPath(null);
					stopWriteToFile();
					final String error = context.getString(R.string.timeshift_external_storage_receive_error);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, error, Toast.LENGTH_LONG).show();
						}
					});

					if (pvrTask != null) {
						pvrTask.error = error;
						PVRTasksStore.serializeToFile();
					}
				}

				return;
			}

			try {
				while (!stopWriteToFile && (pvrTask == null || pvrTask.originalTill > System.currentTimeMillis())) {
					try {
						// Either end of stream or any error breaks out of the outer loop, so both
						// end the recording.
						while (true) {
							byte[] buf = new byte[BUFFER_LENGTH];
							count = bis.read(buf);
							if (count == -1) {
								break;
							} else if (count != 0) {
								if (count < BUFFER_LENGTH) {
									byte[] array = new byte[count];
									System.arraycopy(buf, 0, array, 0, count);
									rawQueue.put(array);
								} else if (count == BUFFER_LENGTH) {
									rawQueue.put(buf);
								}
							}
						}
						break;
					} catch (Exception ex) {
						Log.e(TAG, "Exception: " + ex.getMessage(), ex);
						break;
					}
				}
			} finally {
				// Stops the other threads and closes the stream however reading ended.
				stopWriteToFile();
				try {
					bis.close();
				} catch (Exception ex) {
					Log.e(TAG, "Exception: " + ex.getMessage(), ex);
				}
			}
		}
	}
}
