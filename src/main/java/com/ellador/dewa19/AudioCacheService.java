package com.ellador.dewa19;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link Service} subclass for storing cache maps by filename, maintaining an active cache map
 * for the current filename, and handling loading, saving, and downloading of cache maps and audio
 * files on background threads.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
	// Define static members
	private static Map<String, AudioCacheMap> cacheMaps;

	// Reports file deletions made through the cache map
	private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public void onFileDeleted(final String key, final String path, final boolean success) {
			// Deletions reported by the map broadcast DELETED on success, and otherwise an ERROR
			// carrying the formatted message.
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// Service clients can access cacheMap directly
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener); // The active cache map
	String currentFilename = ""; // Filename for the active cache
	private String pendingSaveFilename; // Filename that's already pending save
	private String pendingLoadFilename; // Filename that's already pending load
	private String queuedFilename = ""; // Filename queued for loading after the current save

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	// Count successive downloads to remove foreground service notification when all are complete
	private int activeDownloadCount;

	// Track changes to effect save if any
	private long lastSaveTime;
	private long lastUpdateTime;
	private long pendingSaveTime; // When the pending save started

	// Keys of downloads started or reported by this service
	private Set<String> pendingDownloads;

	LocalBroadcastManager localBroadcaster;
	private AudioCacheSaverReceiver saveReceiver;
	private AudioCacheLoaderReceiver loadReceiver;
	private AudioCacheUpdaterReceiver updateReceiver;
	private FileDownloaderReceiver downloadReceiver;

	// External status listener
	private StatusListener statusListener;

	/**
	 * A {@link BroadcastReceiver} for progress and results of {@link FileDownloader}.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Downloader results are matched by their FROM_URI key, and actions with an empty or
		 * missing key are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String requestFileName = intent.getStringExtra("com.ellador.dewa19.extra.AUDIO_CACHE_FILENAME");
			// A missing filename extra counts as not current. Results for other filenames are
			// still applied when their key also exists in the active map.
			final boolean isCurrentMap = requestFileName != null && requestFileName.equals(AudioCacheService.this.currentFilename);
			if ("com.ellador.dewa19.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.ellador.dewa19.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentMap || cacheMap.containsItem(key)) {
						String path = intent.getStringExtra("com.ellador.dewa19.extra.TO_PATH");
						cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
						trackDownload(key);
						broadcastDownloading(key, path);
					}
				}
			}
			if ("com.ellador.dewa19.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final boolean wasPendingDownload;

				String key = intent.getStringExtra("com.ellador.dewa19.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentMap || cacheMap.containsItem(key)) {
						String path = intent.getStringExtra("com.ellador.dewa19.extra.TO_PATH");

						cacheMap.setFlag(key, true);
						cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);

						if (intent.getBooleanExtra("com.ellador.dewa19.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.ellador.dewa19.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// no action needed
								}
							}
						}

						// Read before the key is removed from pendingDownloads below, so a tracked
						// key still counts. Read afterwards, it would always be false and the
						// counter would never drop. Results for the current map count as pending
						// even if this instance never tracked the key.
						wasPendingDownload = isCurrentMap || isPendingDownload(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						// The counter is clamped at 0, so a surplus result cannot drive it
						// negative. When it reaches 0, the changed map is saved and foreground
						// state ends with its notification removed.
						if (wasPendingDownload) {
							activeDownloadCount--;

							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Update cache map for non-current filenames
					if (!isCurrentMap) {
						// A download requested under another play-queue file is handed to
						// AudioCacheUpdater with all of the original extras, so AUTOPLAY and
						// AUTOPLAY_INTENT also reach that updater. This runs even when the key was
						// already applied above to the active map.
						final String path = intent.getStringExtra("com.ellador.dewa19.extra.TO_PATH");
						if (requestFileName != null && !requestFileName.isEmpty()) {
							if (key != null && !key.isEmpty()) {
								if (path != null && !path.isEmpty()) {
									final Intent updaterIntent = new Intent("com.ellador.dewa19.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										updaterIntent.putExtras(intent.getExtras());
									}
									updaterIntent.putExtra("com.ellador.dewa19.extra.AUDIO_CACHE_FILENAME", requestFileName);
									updaterIntent.putExtra("com.ellador.dewa19.extra.KEY", key);
									updaterIntent.putExtra("com.ellador.dewa19.extra.PATH", path);
									ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
				}
			} else if ("com.ellador.dewa19.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.ellador.dewa19.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentMap || cacheMap.containsItem(key)) {
						// Missing byte extras default to 0. Both values are narrowed to int for
						// the progress bar.
						long progress = intent.getLongExtra("com.ellador.dewa19.extra.PROGRESS_BYTES", 0);
						long length = intent.getLongExtra("com.ellador.dewa19.extra.TOTAL_BYTES", 0);
						String title = "";
						String path = intent.getStringExtra("com.ellador.dewa19.extra.TO_PATH");
						if (path != null) {
							// A path such as "/a/b/song.mp3" gives the title "song.mp3". A
							// backslash is only tried when no '/' exists, and a path with neither
							// separator is used whole.
							int posn = path.lastIndexOf('/');
							if (posn < 0) {
								posn = path.lastIndexOf('\\');
							}
							if (posn >= 0) {
								title = path.substring(posn + 1);
							} else {
								title = path;
							}
						}

						Notification note = getNotificationBuilder()
								.setContentText(title)
								.setProgress((int)length, (int)progress, false)
								.build();

						// This uses the same id as startForeground in requestDownload, so it
						// updates the foreground notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, note);
					}
				}
			} else if ("com.ellador.dewa19.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ellador.dewa19.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentMap || cacheMap.containsItem(key)) {
						cacheMap.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
						// Only downloads tracked here, or results for the current map, lower the
						// counter. The item status is updated for any key in the active map.
						if (isCurrentMap || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.ellador.dewa19.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ellador.dewa19.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (isCurrentMap || cacheMap.containsItem(key)) {
						cacheMap.setStatus(key, CacheItem.CacheItemStatus.ERROR);
						String message = intent.getStringExtra("com.ellador.dewa19.extra.ERROR_MESSAGE");
						// A non-empty downloader message is forwarded in the FILE extra. Otherwise
						// the generic error with an empty FILE is sent.
						if (message != null && message.length() > 0) {
							final Intent errorMessage = new Intent();
							errorMessage.setAction("com.ellador.dewa19.AudioCache.broadcast.ERROR");
							errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
							errorMessage.putExtra("com.ellador.dewa19.extra.FILE", message);
							localBroadcaster.sendBroadcast(errorMessage);
						} else {
							broadcastError();
						}

						if (isCurrentMap || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A {@link BroadcastReceiver} for results of {@link AudioCacheLoader}.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * A plain load switches the active map to the loaded file's map. A merge-and-delete load
		 * folds another file's in-memory map into the active one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ellador.dewa19.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ellador.dewa19.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.ellador.dewa19.extra.MERGE_AND_DELETE", false);
				if (filename != null && filename.length() > 0) {
					if (mergeAndDelete) {
						boolean success = false;
						// Don't bother loading it if we have the cacheMap in memory
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							// Merge-and-delete only uses a map already held in cacheMaps. If none
							// is held, nothing is merged, deleted or broadcast.
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								success = true;

								if (map != null) {
									map.deleteListener = mapListener;
									map.statusListener = broadcastingListener;
									// The active map's items are merged into the other file's map.
									// That map then replaces the active map and is registered
									// under currentFilename, not under its own name.
									if (map != cacheMap && cacheMap != null) {
										map.mergeFrom(cacheMap);
									}
									cacheMap = map;
									putCacheMap(currentFilename, cacheMap);
								}
								// Delete the merged map file
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								// The file sits in app-private storage under the same name. It is
								// deleted on a FileDeleteTask and the result is ignored.
								if (file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean successful) {
											// No action needed on the result
										}
									});
									task.execute(path);
								}
								// The other file is marked not found and its entry is dropped from
								// cacheMaps, so its name no longer resolves to the map that now
								// serves currentFilename.
								markNotFound(AudioCacheService.this, filename);

								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
							}
						}

						if (success) {
							// The merged map is marked changed so the next saveIfChanged writes
							// it.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// Only apply results if they're still needed
						if (filename.equals(currentFilename)) {
							// Switch to new map and merge the current one into it
							switchCurrentFile(filename, true);

							// Clear the queue since this load is done
							if (filename.equals(queuedFilename)) {
								queuedFilename = "";
							}
							// Marking the map changed makes the loaded and merged result save on
							// the next saveIfChanged.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							pendingLoadFilename = "";
						} else if (filename.equals(pendingLoadFilename)) {
							// A load of another file is done too, so a later request loads it again.
							pendingLoadFilename = "";
						}
					}
				}
			} else if ("com.ellador.dewa19.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ellador.dewa19.extra.FILENAME");
				// A cancellation for a load that is no longer pending is ignored.
				if (filename != null && filename.equals(pendingLoadFilename)) {
					broadcastCancelled(filename);
					pendingLoadFilename = "";
				}
			} else if ("com.ellador.dewa19.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.ellador.dewa19.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.ellador.dewa19.extra.MERGE_AND_DELETE", false);
				// For merge-and-delete, a missing file is recorded in preferences without any
				// broadcast, and pendingLoadFilename is left unchanged.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(pendingLoadFilename)) {
						broadcastError();
						pendingLoadFilename = "";
					}
				}
			} else if ("com.ellador.dewa19.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ellador.dewa19.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.ellador.dewa19.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are ignored.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(pendingLoadFilename)) {
						broadcastError();
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * A {@link BroadcastReceiver} for results of {@link AudioCacheUpdater}.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Results from AudioCacheUpdater for downloads made under other play-queue files.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ellador.dewa19.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ellador.dewa19.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.ellador.dewa19.extra.PATH");
					final boolean wasPendingDownload;

					if (intent.getBooleanExtra("com.ellador.dewa19.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.ellador.dewa19.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// no action needed
							}
						}
					}

					// Only keys tracked in pendingDownloads adjust the counter. DOWNLOADED is
					// broadcast either way.
					wasPendingDownload = isPendingDownload(key);
					if (wasPendingDownload) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						activeDownloadCount--;

						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.ellador.dewa19.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ellador.dewa19.extra.KEY");
				if (key != null && key.length() > 0) {
					// Cancellations and errors for untracked keys are ignored.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.ellador.dewa19.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ellador.dewa19.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * A {@link BroadcastReceiver} for results of {@link AudioCacheSaver}.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Save results count only when they match pendingSaveFilename, so results for a replaced
		 * or finished save are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ellador.dewa19.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String requestFileName = intent.getStringExtra("com.ellador.dewa19.extra.FILENAME");
				if (requestFileName != null && requestFileName.equals(pendingSaveFilename)) {
					// lastSaveTime advances only on a matching SAVED, to the time that save
					// started, so a change made while it ran still counts as unsaved.
					lastSaveTime = pendingSaveTime;
					// Notify others
					final Intent saved = new Intent();
					saved.setAction("com.ellador.dewa19.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.ellador.dewa19.extra.FILENAME", requestFileName);
					localBroadcaster.sendBroadcast(saved);

					pendingSaveFilename = "";

					// Execute any queued request
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.ellador.dewa19.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String requestFileName = intent.getStringExtra("com.ellador.dewa19.extra.FILENAME");
				if (requestFileName != null && requestFileName.equals(pendingSaveFilename)) {
					// A cancelled or failed save still releases the queued load.
					broadcastCancelled(requestFileName);
					pendingSaveFilename = "";

					// Process queued load
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.ellador.dewa19.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String requestFileName = intent.getStringExtra("com.ellador.dewa19.extra.FILENAME");
				if (requestFileName != null && requestFileName.equals(pendingSaveFilename)) {
					broadcastError();
					pendingSaveFilename = "";

					// Process queued load
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	private StatusListener broadcastingListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
			// Every item status change marks the map as changed. The external listener is called
			// after the broadcast.
			lastUpdateTime = System.currentTimeMillis();

			broadcastStatusChange(key, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Maps the specified audio play-queue filename to an AudioCacheMap, overwriting any existing
	 * mapping. Call {@link #putCacheMap(String, AudioCacheMap)} with a null map reference to remove
	 * a mapping.
	 *
	 * @param filename The audio playqueue filename to be mapped
	 * @param map      The AudioCacheMap for the filename
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		// Null or empty filenames are ignored, and a null map removes the entry; ConcurrentHashMap
		// accepts neither null keys nor null values. The static table is created lazily and
		// outlives any single service instance.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder around this service.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Cache an instance of localBroadcaster
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		ConnectivityUtils.init(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only on Android 8.0 and later. The id "audio_cache" must match the one in
		// getNotificationBuilder, or notifications built there have no channel on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Set status listener that broadcasts status changes
		if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap) {
			// The shared defaultMap is replaced and never given this service's status listener.
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = broadcastingListener;

		// Register for download results
		if (downloadReceiver == null) {
			IntentFilter downloadFilter = new IntentFilter("com.ellador.dewa19.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.ellador.dewa19.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.ellador.dewa19.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.ellador.dewa19.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.ellador.dewa19.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver !=  null) {
				localBroadcaster.registerReceiver(downloadReceiver, downloadFilter);
			}
		}

		// Register for save results
		if (saveReceiver == null) {
			IntentFilter saveFilter = new IntentFilter("com.ellador.dewa19.AudioCacheSaver.broadcast.SAVED");
			saveFilter.addAction("com.ellador.dewa19.AudioCacheSaver.broadcast.CANCELLED");
			saveFilter.addAction("com.ellador.dewa19.AudioCacheSaver.broadcast.ERROR");
			saveFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saveReceiver = new AudioCacheSaverReceiver();
			if (saveReceiver != null) {
				localBroadcaster.registerReceiver(saveReceiver, saveFilter);
				// Receivers are registered once per instance. The pending names are null until
				// this point and "" afterwards.
				pendingSaveFilename = "";
			}
		}

		// Register for load results
		if (loadReceiver == null) {
			IntentFilter loadFilter = new IntentFilter("com.ellador.dewa19.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.ellador.dewa19.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadFilter.addAction("com.ellador.dewa19.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.ellador.dewa19.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loadReceiver = new AudioCacheLoaderReceiver();
			if (loadReceiver != null) {
				localBroadcaster.registerReceiver(loadReceiver, loadFilter);
				pendingLoadFilename = "";
			}
		}

		// Register for update results
		if (updateReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.ellador.dewa19.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.ellador.dewa19.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.ellador.dewa19.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updateReceiver = new AudioCacheUpdaterReceiver();
			if (updateReceiver != null) {
				localBroadcaster.registerReceiver(updateReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stop listening for download results
		if (downloadReceiver != null) {
			// Receivers are unregistered before the final save below, so this instance never
			// receives that save's result.
			localBroadcaster.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		// Stop listening for save results
		if (saveReceiver != null) {
			localBroadcaster.unregisterReceiver(saveReceiver);
			saveReceiver = null;
			pendingSaveFilename = "";
		}

		// Stop listening for load results
		if (loadReceiver != null) {
			localBroadcaster.unregisterReceiver(loadReceiver);
			loadReceiver = null;
			pendingLoadFilename = "";
		}

		// Stop listening for update results
		if (updateReceiver != null) {
			localBroadcaster.unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}

		// Save changed cache map
		saveIfChanged();

		// Listeners are detached because the map can stay reachable through the static cacheMaps
		// after the service is gone.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both intent and action must be non-null. With START_NOT_STICKY the system does not
		// restart the service with a null intent after killing it.
		final String action = intent.getAction();
		if (action.equals("com.ellador.dewa19.AudioCache.action.START")) { // Nothing to do
		} else if (action.equals("com.ellador.dewa19.AudioCache.action.SAVE_CACHE")) {
			String requestFileName = intent.getStringExtra("com.ellador.dewa19.extra.FILENAME");
			// Make sure we have a filename to use with the request
			if (requestFileName == null || requestFileName.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					requestFileName = currentFilename;
				}
			}
			boolean doSave = true;
			boolean onlyIfChanged = intent.getBooleanExtra("com.ellador.dewa19.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save runs only if a status change or load happened after
			// the last completed save.
			if (onlyIfChanged) {
				doSave = hasChanged();
			}
			if (doSave) {
				saveCache(requestFileName);
			}
		} else if (action.equals("com.ellador.dewa19.AudioCache.action.LOAD_CACHE")) {
			String requestFileName = intent.getStringExtra("com.ellador.dewa19.extra.FILENAME");
			// Make sure we have a filename to use with the request
			if (requestFileName == null || requestFileName.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					requestFileName = currentFilename;
				}
			}
			loadFile(requestFileName);
		} else if (action.equals("com.ellador.dewa19.AudioCache.action.DOWNLOAD")) {
			requestDownload(intent.getStringExtra("com.ellador.dewa19.extra.FROM_URI"),
					intent.getBooleanExtra("com.ellador.dewa19.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.ellador.dewa19.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.ellador.dewa19.extra.AUTOPLAY_INTENT"));
		} else if (!action.equals("com.ellador.dewa19.AudioCache.action.SET_ITEM")) {
			if (action.equals("com.ellador.dewa19.AudioCache.action.DELETE")) {
				deleteCachedFile(intent.getStringExtra("com.ellador.dewa19.extra.FROM_URI"));
			}
		}
		return START_NOT_STICKY;
	}

	/********************************************************************
	 * Utility Functions
	 */

	/**
	 * Retrieves the cache map used for the specified audio play-queue filename, null if unmapped
	 *
	 * @param filename The audio playqueue filename to look up
	 * @return The AudioCacheMap for the filename
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null for a null or empty filename, or before any map was stored.
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Looks up whether the specified audio playqueue filename has been marked as not found.
	 *
	 * @param context  The context to access preferences through
	 * @param filename The audio play-queue filename as a key to look up the map
	 * @return true if the filename has been marked
	 */
	static boolean isMarkedNotFound(Context context, String filename) {
		// filename must not be null, and an empty name is never marked. The preference key is
		// "notfound_" plus the name, e.g. "notfound_queue.m3u" for "queue.m3u".
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * Stores an indicator that the filename was not found.
	 *
	 * @param context  The context to access preferences through
	 * @param filename The audio play-queue filename to mark
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putBoolean("notfound_" + filename, true);
					// apply writes to disk asynchronously, but later reads through the same
					// preferences see the mark at once.
					ed.apply();
				}
			}
		}
	}

	/**
	 * Indicates whether editing has occurred since last save
	 *
	 * @return true if edits were done since last save
	 */
	private boolean hasChanged() {
		// Both values are wall-clock millis. An update at 5000 after a save at 4000 counts as
		// changed, while equal times count as unchanged.
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * Invokes next save action if hasChanged() is true
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			// Saves the active map under currentFilename. Nothing happens when currentFilename is
			// empty or cacheMap is null.
			startSave(currentFilename, cacheMap);
		}
	}

	private void startSave(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			// A second save for a file already pending is dropped, not queued. A save for a
			// different file replaces pendingSaveFilename, so only that file's result is matched.
			if (!filename.equals(pendingSaveFilename)) {
				final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				// The map is registered under filename before the saver starts, and the intent
				// carries only the filename.
				AudioCacheService.putCacheMap(filename, map);
				saveIntent.putExtra("com.ellador.dewa19.extra.FILENAME", filename);

				pendingSaveFilename = filename;
				pendingSaveTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
			}
		}
	}

	/**
	 * Records a download as pending
	 *
	 * @param key The item's key (url/filename)
	 */
	private void trackDownload(String key) {
		if (pendingDownloads == null) {
			// pendingDownloads is either null or non-empty, and every removal in the receivers
			// restores that.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Broadcast a minimal displayable error message
	 */
	final void broadcastError() {
		final Intent message = new Intent();
		message.setAction("com.ellador.dewa19.AudioCache.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get an empty FILE extra for the generic error.
		message.putExtra("com.ellador.dewa19.extra.FILE", "");
		localBroadcaster.sendBroadcast(message);
	}

	/**
	 * Broadcast an error message for the given item
	 */
	final void broadcastErrorMessage(String key, String error) {
		final Intent message = new Intent();
		message.setAction("com.ellador.dewa19.AudioCache.broadcast.ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.ellador.dewa19.extra.ERROR_MESSAGE", error);
		message.putExtra("com.ellador.dewa19.extra.FILE", key);
		localBroadcaster.sendBroadcast(message);
	}

	/**
	 * Initialize a {@code NotificationBuilder} for download progress updates
	 *
	 * @return {@code NotificationBuilder} configured for this app
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		// The builder is built once and reused. Callers overwrite the content text and progress on
		// each use.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Handles requests to load a data map file
	 *
	 * @param requestFileName The audio playqueue filename
	 */
	final void loadFile(String requestFileName) {
		if (requestFileName != null && requestFileName.length() > 0) {
			// A load already pending for the same file is dropped. A load for another file
			// replaces pendingLoadFilename, so the older load's results are then ignored.
			if (!requestFileName.equals(pendingLoadFilename)) {
				final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.ellador.dewa19.extra.FILENAME", requestFileName);

				pendingLoadFilename = requestFileName;
				startService(loadIntent);

				// Clear the queue if this is the queued load
				if (requestFileName.equals(queuedFilename)) {
					queuedFilename = "";
				}
			}
		}
	}

	/**
	 * Handles requests to save current data map file
	 *
	 * @param requestFileName The audio playqueue filename
	 */
	final void saveCache(String requestFileName) {
		startSave(requestFileName, cacheMap);
	}

	/**
	 * Handles requests to switch current map data for given filename
	 *
	 * @param filename        The audio playqueue filename
	 * @param mergeWithCurrent true to merge the current map into the new map
	 */
	final void switchCurrentFile(String filename, boolean mergeWithCurrent) {
		// This local shadows the field, so this.cacheMap is the map being replaced.
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// No map stored for the filename yet, so create one and load it
		if (cacheMap == null) {
			// With no stored map, an empty map becomes active at once and is filled when the
			// LOADED result arrives.
			this.cacheMap = new AudioCacheMap(mapListener);
			this.cacheMap.statusListener = broadcastingListener;
			putCacheMap(filename, this.cacheMap);
			loadFile(filename);
		} else {
			cacheMap.deleteListener = mapListener;
			cacheMap.statusListener = broadcastingListener;
			// Merge previous map with new (for preserving cached items)
			if (mergeWithCurrent && this.cacheMap != null && cacheMap != this.cacheMap) {
				// The merge is skipped when the stored map already is the active one.
				cacheMap.mergeFrom(this.cacheMap);
			}
			// Use it
			this.cacheMap = cacheMap;
		}
		// Set after loadFile starts but before any loader result can be handled.
		currentFilename = filename;
	}

	/************************************************************************
	 * Implementation of AudioCacheControl interface
	 */

	/**
	 * Broadcast a detailed {@code CacheItem} status change
	 *
	 * @param key    The custom identifier for the item to update, eg filename
	 * @param status One of {@code CacheItemStatus} standard states
	 */
	final void broadcastStatusChange(String key, CacheItem.CacheItemStatus status) {
		final Intent message = new Intent();
		message.setAction("com.ellador.dewa19.AudioCache.broadcast.STATUS_CHANGE");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum name, e.g. "DOWNLOADED".
		message.putExtra("com.ellador.dewa19.extra.STATUS", status.name());
		message.putExtra("com.ellador.dewa19.extra.FILE", key);
		localBroadcaster.sendBroadcast(message);
	}

	/**
	 * Queue download of the specified audio cache item
	 *
	 * @param key                The filename representing the item
	 * @param replaceExisting    Indicates whether an item already in the cache is downloaded again
	 * @param autoplay           true to intent autoplay on completion
	 * @param autoplayPendingIntent intent to start when autoplay is allowed
	 * @return true if the item is pending, already cached or a new download was queued
	 */
	public final boolean requestDownload(String key, boolean replaceExisting, boolean autoplay, PendingIntent autoplayPendingIntent) {
		// A key that is already tracked returns at once, without touching the counter or the
		// notification.
		if (isPendingDownload(key)) {
			return true;
		}
		final Notification note = getNotificationBuilder()
				.setContentText("")
				.build();
		if (cacheMap != null && key != null && key.length() > 0) {
			if (!replaceExisting) {
				// Without replaceExisting, a cached item whose file still exists is set READY and
				// reported as ALREADY_IN_CACHE, with no download.
				if (cacheMap.isCached(key)) {
					String path = cacheMap.getPath(key);
					File temp = new File(path);
					if (temp != null && temp.exists()) {
						// No need to download again
						cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
						broadcastAlreadyCached(key, path);
						return true;
					}
				}
			}
			// When offline, the method returns false and leaves the item's status unchanged.
			if (ConnectivityUtils.isConnected()) {
				cacheMap.setStatus(key, CacheItem.CacheItemStatus.QUEUED);

				// The cache directory is created if missing. The reserved path is stored first and
				// then read back for the intent.
				File temp = new File(cacheMap.getDirectory());
				temp.mkdirs();
				String filePath = cacheMap.reservePath(key);
				cacheMap.setPath(key, filePath);

				final Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.ellador.dewa19.extra.FROM_URI", key);
				downloadIntent.putExtra("com.ellador.dewa19.extra.TO_PATH", cacheMap.getPath(key));
				downloadIntent.putExtra("com.ellador.dewa19.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.ellador.dewa19.extra.AUTOPLAY", autoplay);
				// This tags the result so FileDownloaderReceiver can tell whether it belongs to
				// the active map.
				downloadIntent.putExtra("com.ellador.dewa19.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.ellador.dewa19.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayPendingIntent != null) {
					downloadIntent.putExtra("com.ellador.dewa19.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
				}
				downloadIntent.putExtra("com.ellador.dewa19.extra.OVERWRITE", false);
				final ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				downloadIntent.putStringArrayListExtra("com.ellador.dewa19.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				// Only a started download raises the counter and enters foreground state with an
				// empty-text notification; its result lowers the counter again.
				++activeDownloadCount;
				startForeground(R.id.audio_download_notification, note);
				startService(downloadIntent);

				// Tracked after the service start, so later results for the key lower
				// activeDownloadCount.
				trackDownload(key);
				return true;
			}
		}
		return false;
	}

	/**
	 * Indicates whether a download for the key is pending
	 *
	 * @param key The item's key (url/filename)
	 * @return true if the download is pending
	 */
	final boolean isPendingDownload(String key) {
		// Returns false for a null key or when nothing is tracked.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	// Redirects to requestDownload(fileName, replaceExisting, autoplay, autoplayIntent)
	public final boolean queueDownload(String requestFileName) {
		// No re-download of cached files and no autoplay.
		return requestDownload(requestFileName, false, false, null);
	}

	public final boolean deleteCachedFile(String requestFileName) {
		// Returns true once the key is flagged cached, even when the stored path is empty and
		// nothing is deleted. Returns false when offline, when the key is not cached, or when
		// there is no active map.
		if (cacheMap != null) {
			if (requestFileName != null && requestFileName.length() > 0) {
				if (ConnectivityUtils.isConnected()) {
					if (cacheMap.isCached(requestFileName)) {
						final String localPath = cacheMap.getPath(requestFileName);
						if (localPath != null && localPath.length() > 0) {
							File file = new File(localPath);
							if (file.exists()) {
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onResult(boolean successful) {
										// Runs after the deletion task finishes. The item stays in
										// the map, unflagged and READY.
										if (successful) {
											// Remove old audio cache map ref
											cacheMap.setFlag(requestFileName, false);
											cacheMap.setStatus(requestFileName, CacheItem.CacheItemStatus.READY);
											broadcastDeleted(requestFileName, localPath);
										} else {
											broadcastErrorMessage(requestFileName, getString(R.string.unable_to_delete_file, localPath));
										}
									}
								});
								task.execute(localPath);
							} else {
								// File has already been deleted
								// Remove old audio cache map ref
								cacheMap.setFlag(requestFileName, false);
								cacheMap.setStatus(requestFileName, CacheItem.CacheItemStatus.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public final void setItemFlag(String key, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setFlag(key, flag);
		}
	}

	@Override
	public final CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		// After onDestroy the map is null, and these accessors return an empty item, false or "".
		return CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String key) {
		if (cacheMap != null) {
			return cacheMap.containsItem(key);
		}
		return false;
	}

	@Override
	public final void setDownloadProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final boolean isCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	@Override
	public final String getCachePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	/**
	 * Broadcast a status reporting that a download has just been completed.
	 */
	final void broadcastDownloaded(String key, String path) {
		final Intent message = new Intent();
		message.setAction("com.ellador.dewa19.AudioCache.broadcast.DOWNLOADED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.ellador.dewa19.extra.FROM_URI", key);
		message.putExtra("com.ellador.dewa19.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(message);
    }

	/**
	 * Broadcast a status reporting that a cached file was deleted.
	 */
	final void broadcastDeleted(String key, String path) {
		final Intent message = new Intent();
		message.setAction("com.ellador.dewa19.AudioCache.broadcast.DELETED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.ellador.dewa19.extra.FROM_URI", key);
		message.putExtra("com.ellador.dewa19.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(message);
	}

	/**
	 * Broadcast a status reporting that the requested item is already in the cache
	 *
	 * @param key The item's key (url/filename)
	 */
	final void broadcastAlreadyCached(String key, String path) {
		final Intent message = new Intent();
		message.setAction("com.ellador.dewa19.AudioCache.broadcast.ALREADY_IN_CACHE");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.ellador.dewa19.extra.FROM_URI", key);
		message.putExtra("com.ellador.dewa19.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(message);
	}

	/**
	 * Notify clients that a load or save of a cache map was cancelled
	 *
	 * @param key The associated play-queue filename
	 */
	final void broadcastCancelled(String key) {
		final Intent message = new Intent();
		message.setAction("com.ellador.dewa19.AudioCache.broadcast.CANCELLED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.ellador.dewa19.extra.FILENAME", key);
		localBroadcaster.sendBroadcast(message);
	}

	/**
	 * Notify clients that requested local cache is now available
	 *
	 * @param key The associated play-queue filename
	 */
	final void broadcastLoaded(String key) {
		final Intent loaded = new Intent();
		loaded.setAction("com.ellador.dewa19.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.ellador.dewa19.extra.FILENAME", key);
		localBroadcaster.sendBroadcast(loaded);
	}

	/**
	 * Broadcast a minimal displayable download progress message
	 */
	final void broadcastDownloading(String key, String path) {
		final Intent message = new Intent();
		message.setAction("com.ellador.dewa19.AudioCache.broadcast.DOWNLOADING");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.ellador.dewa19.extra.FROM_URI", key);
		message.putExtra("com.ellador.dewa19.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(message);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

}
