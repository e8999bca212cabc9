/*
 * Runs playlist load, expand and save requests on IntentService's worker thread, one intent at a
 * time. Each step records a PlaylistLoadStatus, both in a field and in SharedPreferences, so other
 * components can poll it through the static helpers. Results go out as local broadcasts. LOAD and
 * EXPAND replace the shared static current playlist, and EXPAND and SAVE read it. A CANCEL intent
 * is caught in onStartCommand on the main thread. It sets a flag and cancels the volatile loader
 * and expander objects, and the worker checks these after each step.
 */
package com.renremex.music.wahyudev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604913_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and can be read by other classes through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.Builder expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Nothing in this class clears it, so after a CANCEL it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; its name goes into error and not-loaded broadcasts.
	 */
	private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

	public Audio604913_PlaylistManager() {
		super("Audio604913_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.renremex.music.wahyudev.Audio604913.PlaylistManager.action.LOAD",
				null, context, Audio604913_PlaylistManager.class);
		intent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME",
				filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
		// used when the extra is absent.
		intent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns the playlist only when loading succeeds and the file is fresh enough, and returns
	 * null otherwise. When the loader reports a cancel, no status is set here, so it stays LOADING
	 * until the caller decides.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		PlaylistLoadStatus errorStatus = PlaylistLoadStatus.ERROR_LOADING;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {

			try {
				// The time is taken before reading, so a file's age is measured from the start of
				// the request.
				final long currentTime = System.currentTimeMillis();
				loader.loadFromFile(this, filename);
				if (loader.isCancelled() || loader.isLoadingCancelled()) {
					// was cancelled or failed
				} else {
					final long diff = currentTime - loader.lastModified;
					if (maxAgeMillisecs > 0
							&& (diff < 0 || diff > maxAgeMillisecs)) {
						setStatus(PlaylistLoadStatus.STALE);
					} else {

						playlist = loader.createPlaylist(this);
						setStatus(PlaylistLoadStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				errorStatus = PlaylistLoadStatus.NOT_FOUND;
				setStatus(errorStatus);
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistLoadStatus.ERROR_LOADING;
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN until setStatus has run once. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistLoadStatus readStatus(ContextWrapper context) {
		PlaylistLoadStatus recentStatus = PlaylistLoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.renremex.music.wahyudev.Audio604913.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String key = prefs.getString("STATUS", PlaylistLoadStatus.UNKNOWN.name());
			recentStatus = PlaylistLoadStatus.valueOf(key);
		}
		return recentStatus;
	}

	/**
	 * Only the action and broadcast names use this prefix; the extra keys use a different one.
	 */
	public static String getActionPrefix() {
		return "com.renremex.music.wahyudev.Audio604913.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last value written even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistLoadStatus status = readStatus(context);
		return status == PlaylistLoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistLoadStatus status = readStatus(context);
		return status == PlaylistLoadStatus.LOADING || status == PlaylistLoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistLoadStatus status = readStatus(context);
		return status == PlaylistLoadStatus.SAVING || status == PlaylistLoadStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		PlaylistLoadStatus errorStatus = PlaylistLoadStatus.ERROR_LOADING;

		// A null playlist or a null or empty filename skips writing and reports ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistLoadStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.saveToFile(this, filename);
					setStatus(PlaylistLoadStatus.SAVED);
					// The success broadcast is sent only after the status is already SAVED.
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					errorStatus = PlaylistLoadStatus.ERROR_SAVING;
					setStatus(errorStatus);
					broadcastError(filename, null);
				}
			}
		} else {
			errorStatus = PlaylistLoadStatus.ERROR_SAVING;
			setStatus(errorStatus);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this in-process manager, so it must exist before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An unfinished load is flagged as cancelled, but not while a save is under way.
		if (status != PlaylistLoadStatus.SAVING && loader != null
				&& (loader.isLoadingOrSaving() || loader.isPending())) {
			loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
		}
		if (expander != null && (expander.isBuilding() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.renremex.music.wahyudev.Audio604913.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistLoadStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours when the sender omits the extra.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.renremex.music.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L /* default = 24 hrs */);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked even when a playlist came back, so a cancel
					// overrides a successful load.
					if (cancelled
							|| (loader != null && loader
									.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// can read it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent
									.putExtra(
											"com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME",
											filename);
							broadcastIntent
									.putExtra(
											"com.renremex.music.wahyudev.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent
								.putExtra(
										"com.renremex.music.wahyudev.PlaylistManager.extra.STATUS",
										status.name());
						broadcastIntent
								.putExtra(
										"com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME",
										filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistLoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.renremex.music.wahyudev.Audio604913.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistLoadStatus.EXPANDING);

				// Expanding needs an earlier load or setCurrentPlaylist; without one it reports
				// ERROR_EXPANDING with neither filename nor id.
				final Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null) {
					String playlistId = templatePlaylist.id;

					Playlist playlist = null;

					// Four string-array resource ids, each defaulting to 0 when the extra is
					// absent.
					final int playlistEntriesResId = intent
							.getIntExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILES_RES_ID", 0);
					final int playlistTitlesResId = intent
							.getIntExtra("com.renremex.music.wahyudev.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int playlistDescriptionsResId = intent
							.getIntExtra(
									"com.renremex.music.wahyudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int playlistTrackTypesResId = intent
							.getIntExtra("com.renremex.music.wahyudev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME");
					// An empty filename forces false. A null filename still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false
							: intent
									.getBooleanExtra(
											"com.renremex.music.wahyudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					if (cancelled) {
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (templatePlaylist != null) {

						final Resources res = getResources();
						if (res != null) {

							// Kept in the field before building so a CANCEL arriving meanwhile can
							// call cancel on it.
							expander = new Playlist.Builder(
									templatePlaylist.id,
									templatePlaylist.type);

							if (expander != null) {

								String[] playlistEntries = res
										.getStringArray(playlistEntriesResId);

								String[] playlistTitles = res
										.getStringArray(playlistTitlesResId);
								String[] playlistDescriptions = res
										.getStringArray(playlistDescriptionsResId);
								String[] playlistTrackTypes = res
										.getStringArray(playlistTrackTypesResId);

								Playlist.Builder builder = expander;
								// Art and title come from the template; id and type were passed to
								// the constructor.
								builder.albumArtName = templatePlaylist.albumArtName;
								builder.customAlbumArtUrl = templatePlaylist.customAlbumArtUrl;
								builder.albumArtResourceId = templatePlaylist.albumArtResourceId;
								builder.albumTitle = templatePlaylist.title;
								playlist = builder
										.addResources(playlistEntries,
												playlistTitles,
												playlistDescriptions, playlistTrackTypes)
										.build();
							}
						}
					}

					// Checked after build, so a cancel during building discards the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {

						setStatus(PlaylistLoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent
									.putExtra(
											"com.renremex.music.wahyudev.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving moves the status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.renremex.music.wahyudev.Audio604913.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistLoadStatus.SAVING);

				// SAVE writes whichever playlist LOAD or EXPAND last stored.
				final Playlist playlist = currentPlaylist;
				final String filename = intent
						.getStringExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

			} else if ("com.renremex.music.wahyudev.Audio604913.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.renremex.music.wahyudev.Audio604913.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelReason = Playlist.PlaylistFile.CancelReason.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every status change is written to preferences at once, so polling components see each step.
	 */
	private void setStatus(PlaylistLoadStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String statusType, PlaylistLoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.renremex.music.wahyudev.Audio604913.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusType, status.name());
				// commit writes synchronously on the calling thread, which is the worker thread
				// for every shown caller.
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id are added only when not null, so receivers must check for their
	 * presence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
