/*
 * Plays one fixed playlist through a bound AudioService, lists its tracks in a RecyclerView, and
 * offers per-track ringtone, share, info and download actions. The playlist comes either straight
 * from resource arrays or from the playlist-manager service, which loads, expands and saves a JSON
 * copy and answers with local broadcasts; PlaylistManagerReceiver then swaps the list in and syncs
 * it with the service's list. Both services are bound in onStart and unbound in onStop, so
 * audioService and cacheService may be null whenever UI code runs. Shuffle and repeat modes
 * persist in shared preferences, and CacheUpdateTask reconciles cache records with files on disk
 * in the background.
 */
package com.renremex.music.wahyudev;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio604913 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable passes it
	 * this activity and the "material" key.
	 */
	private static AndromoActivity.ReachabilityHelper parentChecker = new AndromoActivity.ReachabilityHelper();

	private static boolean enabledByDefault;

	static {
		enabledByDefault = true;
	}

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
	 * only while it is false.
	 */
	private boolean serviceBound;
	/**
	 * Set just before each bindService call and cleared only in onStop, so it also covers the wait
	 * before onServiceConnected arrives.
	 */
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder's service reference on connect and dropped in onDestroy; every use
	 * must tolerate null, since playback UI can run before the connection exists.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Filled in by cacheConnection; download, delete and progress actions fall back to start
	 * intents when it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Holds bindService's return value, so it turns true as soon as the bind is requested, not
	 * when the connection arrives; onStop uses it to decide whether to unbind.
	 */
	private boolean cacheConnected;
	private CacheController cacheHandle;
	/**
	 * At most one instance is kept here; a newer run cancels the older one before replacing it,
	 * and onStop cancels it too.
	 */
	private CacheUpdateTask cacheTask;
	/**
	 * The list shown in the rows; it may be replaced by the service's own instance when both
	 * describe the same playlist, so that position changes are shared.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Resource id of the app name used in share text when no track text is available; -1 means not
	 * yet looked up, and onCreate resolves it once.
	 */
	int shareFallbackId = -1;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose lookup gave no metadata; lookups for that URI are skipped.
	 * Volatile because it is read outside the posted runnable that writes it, and it is carried
	 * across recreation in the saved bundle.
	 */
	volatile String lastBadStreamUri;
	/**
	 * Non-null while a track-info lookup is pending; saved in the bundle so a recreated activity
	 * knows a lookup was in progress and skips the timed playlist reload.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * These strings fill the track-info dialog's sections; empty or null hides a section. They are
	 * saved and restored so the dialog can be rebuilt after rotation.
	 */
	String trackInfoTitle = null;
	String trackInfoAlbum = null;
	String trackInfoArtist = null;
	String trackInfoYear = null;
	String trackInfoShoutcast = null;
	String trackInfoDescription = null;
	/**
	 * Vertical scroll of the description, restored with a posted scrollTo once the dialog has laid
	 * out.
	 */
	int trackInfoScrollY = 0;
	/**
	 * True from the moment the info dialog is shown until it is dismissed by OK or cancel.
	 */
	boolean showingTrackInfo;
	private int lastRotation = -1;
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, either on service connect or on the first list refresh with a bound service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no explicit track is requested, playback starts at track 0 once both list and
	 * service are ready; it is cleared whenever that check runs.
	 */
	private boolean autoStartPending;
	private boolean retainingInstance;
	/**
	 * Last text given to the title view, kept even when the view is missing; the code compares it
	 * with the no_track string to decide whether service text may overwrite it.
	 */
	private String statusText;
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
	 * starts it then, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist is expandable, which is what keeps the refresh item in the options
	 * menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Ringtone action (1 ringtone, 2 notification, 3 alarm) waiting on a permission grant, with
	 * its track index below; -1 means nothing pending. Every outcome of a permission flow resets
	 * both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * ARGB colours; defaultColor tints transport icons and time text, accentColor tints the
	 * shuffle and repeat indicators. applyThemeColors replaces both from the toolbar theme.
	 */
	private int defaultColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private Toast toast = null;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Flipped on each blinker tick, so while paused the current time alternates between visible
	 * and invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * The blinker is started when playback is paused and stopped by stopTitleBlink, which also
	 * leaves the time visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Created with the activity on the main thread, so posted runnables that show or remove
	 * dialogs run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connect, selects the shared cache file before merging this playlist's own cache file into
	 * it, then starts a CacheUpdateTask so row states match the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheConnected = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache("Audio604913_cache.dat");
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = Audio604913.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheConnected = false;
			cacheHandle = null;
		}
	};
	/**
	 * Self-rescheduling tick: each run moves the seek bar to the service position and posts itself
	 * again one second later, but only while playing, so the loop ends by itself on pause or stop.
	 * A position of -1 shows as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Request 1 second from now
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * On connect, refreshes the controls, restarts the blinker if this playlist is paused, then
	 * reconciles playlists: adopts the service's instance when it is the same playlist, or hands
	 * ours over when the service has none or an empty one.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Only the same-playlist case replaces the local list; a different non-empty
					// service list is left alone, and nothing is handed to the service.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service holds the same playlist, so we'll
						// use its instance instead.
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setShouldResume(false);
						PlaylistAdapter ia = (PlaylistAdapter) recyclerView.getAdapter();
						if (ia != null) {
							ia.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setShouldResume(false);
				}
				// A pending auto-play runs here only after the playlist question is settled, so
				// playTrack uses the reconciled list; each request is cleared after one attempt.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
			// Indicators are redrawn from the stored modes, which may differ from what the service
			// reported.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Builds share text: the title followed by a bracketed list of whichever of artist, album and
	 * genre are non-empty, then the URI for web links. Example: title "Song", artist "A", no
	 * album, genre "G" gives "Song (A, G)". Without a title only the URI is used; the result is
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String desc = "";
		if (item != null) {
			String ti = item.title;
			if (ti != null && ti.length() > 0) {
				String ar = item.artist;
				String al = item.album;
				String ge = item.genre;
				boolean hasArtist = ar != null && ar.length() > 0;
				boolean hasAlbum = al != null && al.length() > 0;
				boolean hasGenre = ge != null && ge.length() > 0;
				if (hasArtist || hasAlbum || hasGenre) {
					ti += " (";
					if (hasArtist) {
						ti += ar;
						if (hasAlbum) {
							ti += ", " + al;
						}
						if (hasGenre) {
							ti += ", " + ge;
						}
					} else if (hasAlbum) {
						ti += al;
						if (hasGenre) {
							ti += ", " + ge;
						}
					} else if (hasGenre) {
						ti += ge;
					}
					ti += ")";
				}
				if (item.isWebLink()) {
					if (ti.length() > 0) {
						ti += " ";
					}
					ti += item.uri;
				}
				desc = ti;

			} else {
				String tu = item.uri;
				if (tu != null && tu.length() > 0) {
					desc = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, desc);
	}

	/**
	 * Type 1, 2 or 3 picks ringtone, notification or alarm. The type is stored first and doubles
	 * as the permission request code, so onRequestPermissionsResult can tell which action to
	 * finish and for which row.
	 */
	private void handleRingtoneRequest(final int type, final int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, an OK/Cancel dialog explains it first; only
			// OK goes on to the real permission request, and every other answer clears the pending
			// action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio604913.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
										break;
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			// Without the permission nothing is set now; the action resumes in
			// onRequestPermissionsResult.
			return;
		}
		// Maps the local types onto RingtoneManager constants; 3 becomes TYPE_ALARM, whose value
		// is 4.
		switch (type) {
			case 1:
				startRingtoneSet(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startRingtoneSet(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startRingtoneSet(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON list; maxAge is in milliseconds, with
	 * 86400000 being one day. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent it = new Intent("com.renremex.music.wahyudev.Audio604913.PlaylistManager.action.LOAD", null, this, Audio604913_PlaylistManager.class);
		it.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME", "Audio604913_playlist.json");
		it.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(it);
	}

	/**
	 * Final step of every lookup callback. The task fields are cleared at once so a later save
	 * does not record a lookup as pending; the dialog swap from progress (id 3) to info (id 2) is
	 * posted to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String status = "";
					// Identity comparison with the shared empty instance marks a failed or skipped
					// lookup; a real result adds a listener and bitrate summary, one item per
					// line.
					if (info != null && info != ShoutcastInfo.empty()) {
						String br = System.getProperty("line.separator");
						// When the stream reports a song, the title becomes the track title, a
						// blank line, then the song, e.g. "Radio One", blank, "Some Song".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + br + br + info.getSongTitle() : item.title;
						status = getString((info.status != 0) ?
								R.string.metadata_status_online
								: R.string.metadata_status_offline);
						status += br;
						status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						status += br;
						status += getString(R.string.metadata_peak_listeners, info.peakListeners);
						status += br;
						status += getString(R.string.metadata_max_listeners, info.maxListeners);
						status += br;
						status += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A stream lookup that gave no metadata is not tried again for this URI.
					if (info == ShoutcastInfo.empty() && item.trackType.isStream() && isNewTrackInfoUri(item.uri)) {
						lastBadStreamUri = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Shuffle on is drawn in defaultColor; sequential and any other mode get the accent tint and
	 * the plain shuffle icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = defaultColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list and, when bound, to the service's list. The service copy
	 * is reshuffled only when hasSameOrder reports a different order from the local list, so an
	 * order already shuffled just above is not shuffled again. The mode is then saved and
	 * optionally announced.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name, which loadShuffleMode turns back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain icon in the accent tint; ONE_TRACK switches to the repeat-one icon;
	 * ALL_TRACKS keeps the plain icon. Both active modes end with defaultColor, and unknown modes
	 * fall back to the accent tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = defaultColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service first, then the local list, so both agree before the icon and
	 * the stored preference change.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; dismissing
	 * by back or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesNoListener)
				.setNegativeButton(android.R.string.cancel, yesNoListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The pause button is shown only when asked for and the service holds this playlist; exactly
	 * one of play and pause is visible. Buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		boolean playing = showPause && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URI and for the last stream that gave no metadata; the volatile field is
	 * read once into a local so both checks see the same value.
	 */
	private boolean isNewTrackInfoUri(String uri) {
		String lastBad = lastBadStreamUri;
		return uri != null && !uri.equals(lastBad);
	}

	/**
	 * Stores the pending action, then on OK opens the system screen that lets this package write
	 * system settings, using request code 50. onActivityResult checks again and resumes
	 * handleRingtoneRequest with the stored values.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.renremex.music.wahyudev"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Reuses one Toast instance and only changes its text, so a quick run of messages shows the
	 * latest instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Opaque white (0xFFFFFFFF) asks for the toolbar theme's primary colour; if no toolbar theme
	 * exists, defaultColor keeps its previous value. The accent comes from the theme's secondary
	 * colour, falling back to defaultColor.
	 */
	private void applyThemeColors(int color) {
		if (color == 0xFFFFFFFF) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				defaultColor = color;
			}
		} else {
			defaultColor = color;
		}
		accentColor = defaultColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(defaultColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(defaultColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(defaultColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, a non-stream track, and
	 * for ringtones a phone radio. On a device reporting PHONE_TYPE_NONE a ringtone is refused
	 * while notification and alarm sounds still go ahead. The work itself runs in
	 * SetRingtoneService.
	 */
	private void startRingtoneSet(int trackIndex, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.trackType.isStream()) {
						boolean phoneService = hasPhoneService();
						if (phoneService || type != RingtoneManager.TYPE_RINGTONE) {
							Intent it = new Intent(this, SetRingtoneService.class);
							it.putExtra("com.renremex.music.wahyudev.SetRingtoneService.AUDIO_ITEM", item);
							it.putExtra("com.renremex.music.wahyudev.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							it.putExtra("com.renremex.music.wahyudev.SetRingtoneService.RINGTONE_TYPE", type);
							startService(it);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up on first use and caches it; onStop does not clear this cache.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor first, then sends the play intent with the index to the service.
	 * Clearing titleView makes the next refreshPlaybackUi fetch the view again and take the
	 * service's now-playing text. Without a bound service nothing is sent.
	 */
	private void playTrack(int audioIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(audioIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(audioIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setShouldResume(false);
				Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				it.putExtra("com.renremex.music.wahyudev.extra.TRACK_INDEX", audioIndex);
				startService(it);
				titleView = null;
				// If the connection is not up yet, the same intent is used to bind, and
				// onServiceConnected refreshes the UI later.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(it, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Expects RingtoneManager type constants: 1 ringtone, 2 notification, 4 alarm. Any other value
	 * throws IllegalArgumentException, so callers must pass the mapped constant and not the local
	 * 1 to 3 code.
	 */
	private String getRingtoneTypeLabel(int type) {
		int resId = 0;
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;

			case 2:
				resId = R.string.notification_sound;
				break;

			case 4:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Records the text even when the view cannot be found, so later comparisons with no_track
	 * still work.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Hands the manager a playlist descriptor through its static setter with the stored modes and
	 * this class's name as id, then asks it to rebuild the list from the four resource arrays and
	 * save it as JSON. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent it = new Intent("com.renremex.music.wahyudev.Audio604913.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio604913_PlaylistManager.class);
		Playlist.Builder b = new Playlist.Builder(this);
		b.path = "Audio604913/playlist_1044594_893052_604913";
		b.source = Playlist.PlaylistSource.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.id = getClass().getName();
		Audio604913_PlaylistManager.setCurrentPlaylist(b.build());
		it.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604913_track_files);
		it.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604913_track_titles);
		it.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604913_track_descriptions);
		it.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604913_track_types);
		it.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME", "Audio604913_playlist.json");
		it.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(it);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first call and only swaps the list afterwards, then restores the
	 * saved scroll. A pending auto-play starts only if the service is stopped, or paused on
	 * another list; e.g. a paused service on this same list keeps its position. The request is
	 * consumed either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604913));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				// If requested to play a track, do it now.
				if (autoPlayTrack >= 0) {
					boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					// && binds tighter than ||, so this reads stopped, or (paused and a different
					// list).
					if (audioService.isStopped() || audioService.isPaused() && !playingThisList) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !playingThisList) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}
		}
	}

	/**
	 * Modes live in a file under a fixed name, separate from getPreferences, which this activity
	 * uses for list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.renremex.music.wahyudev.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stored value first; loadRepeatMode returns null only when no preferences object exists, so
	 * the playlist, service and OFF fallbacks apply just in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio604913_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Missing keys read as OFF; a stored name that is not an enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String v = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(v);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String v = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(v);
		}
		return shuffleMode;
	}

	/**
	 * Transport buttons. Play resumes the current index (0 without a playlist) and hands the list
	 * to the service first; prev and next go to the service only when it holds this playlist,
	 * otherwise they move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					it.putExtra("com.renremex.music.wahyudev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					it.putExtra("com.renremex.music.wahyudev.extra.PLAYER_TYPE", 0);
					startService(it);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(it);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(it);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent it = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(it);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent it = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(it);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle, announcing the new state with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu items carry the track index as their item id and the action as their group
		// id, as added in onCreateRowContextMenu.
		int index = item.getItemId();
		// INVALID_POSITION is -1; any real row index is handled here, and every known group
		// returns true even when its action is skipped.
		if (index != android.widget.AdapterView.INVALID_POSITION) {
			int group = item.getGroupId();
			switch (group) {
				case 1:
					if (ringtoneEnabled) {
						// The system write-settings permission is checked before storage
						// permission; without it the flow detours through the settings screen.
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							handleRingtoneRequest(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							handleRingtoneRequest(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							handleRingtoneRequest(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						// Share text comes from describeTrack; the app name is used only when that
						// text is empty.
						Intent it = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String track = describeTrack(audioItem);
								if (track.length() == 0) {
									track = getString(R.string.listening_to, AppInfo.getName(this, shareFallbackId));
								}
								it = new Intent(android.content.Intent.ACTION_SEND);
								it.setType("text/plain");
								it.putExtra(android.content.Intent.EXTRA_TEXT, track);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (it != null) {
							startActivity(it);
						}
					}
					break;
				// Only records the row and shows the progress dialog; onPrepareDialog starts the
				// actual lookup.
				case 6:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							trackInfoItem = ai;
							showDialog(3);
						}
					}
				break;
				case 14:
				// Both play entries behave the same; they differ only in label, depending on
				// whether a download is present.
				case 15:
					playTrack(index);
				break;

				// Pause acts only when this row is the current track of the service's list; other
				// rows are ignored.
				case 16:
					if (audioService != null && playlist != null) {
						boolean playing =
								playlist.isSamePlaylist(audioService.getPlaylist())
										&& playlist.isCurrentIndex(index);
						if (playing) {
							audioService.resumePosition = 0;
							audioService.setShouldResume(false);
							Intent it = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(it);
						}
					}
				break;

				case 17:
					if (audioService != null && playlist != null) {
						boolean playing =
								playlist.isSamePlaylist(audioService.getPlaylist())
										&& playlist.isCurrentIndex(index);
						if (playing) {
							audioService.resumePosition = 0;
							audioService.setShouldResume(false);
							Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(it);
						}
					}
				break;

				// On the current track, seeks to zero and clears stored progress; on any other row
				// only the cache progress is cleared, and that needs the bound cache service.
				case 18:
					if (audioService != null && playlist != null) {
						boolean playing =
								playlist.isSamePlaylist(audioService.getPlaylist())
										&& playlist.isCurrentIndex(index);
						if (playing) {
							audioService.resumePosition = 0;
							audioService.setShouldResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(index), 0);
							}
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if (a != null) {
								a.notifyDataSetChanged();
							}
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if (a != null) {
								a.notifyDataSetChanged();
							}
						}
					}
				break;

				// Download-and-play for remote, non-stream tracks. A PendingIntent wraps a play
				// intent carrying the index, playlist id, manager prefix, title and a nested
				// PendingIntent that reloads the saved JSON list, so the service can play once the
				// download finishes.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isStream()) {
							// Each PendingIntent gets its own request code from IdGenerator, so
							// the two are not treated as the same pending intent by the system.
							int requestCode = IdGenerator.next();
							Playlist current = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.renremex.music.wahyudev.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.renremex.music.wahyudev.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.renremex.music.wahyudev.extra.PLAYER_TYPE", 0);
							if (current != null) {
								playIntent.putExtra("com.renremex.music.wahyudev.extra.PLAYLIST_ID", current.id);
							}
							playIntent.putExtra("com.renremex.music.wahyudev.extra.PLAYLIST_MANAGER_PREFIX", Audio604913_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.renremex.music.wahyudev.extra.TITLE", title);
							}
							Intent loadIntent = Audio604913_PlaylistManager.createLoadIntent(this, "Audio604913_playlist.json");
							playIntent.putExtra("com.renremex.music.wahyudev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pi != null) {
								// With the cache service bound it is called directly; otherwise a
								// DOWNLOAD start intent with AUTOPLAY true carries the same
								// PendingIntent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, pi);
								} else {
									Intent i = new Intent("com.renremex.music.wahyudev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.renremex.music.wahyudev.extra.FROM_URI", audioItem.uri);
									i.putExtra("com.renremex.music.wahyudev.extra.AUTOPLAY", true);
									i.putExtra("com.renremex.music.wahyudev.extra.AUTOPLAY_INTENT", pi);
									startService(i);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				break;

				// Plain download: same eligibility as above, but queued without any play intent.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isStream()) {
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri);
							} else {
								Intent i = new Intent("com.renremex.music.wahyudev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.renremex.music.wahyudev.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.renremex.music.wahyudev.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
				break;

				// Cancelling works only through the bound cache service; there is no start-intent
				// fallback here.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				break;

				// Delete falls back to a DELETE start intent when the cache service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent i = new Intent("com.renremex.music.wahyudev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.renremex.music.wahyudev.extra.FROM_URI", audioItem.uri);
								startService(i);
							}
						}
					}
				break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The request code is the local action type from handleRingtoneRequest; on grant the stored
	 * track index is used. Pending fields are cleared on every path, including denial and codes
	 * handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneSet(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneSet(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneSet(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Reads the index of the first fully visible row, default 0, from the activity's own
	 * preferences.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's playback state and current track. Nothing is saved when no layout manager exists.
	 */
	private void saveListPosition() {
		int listIndex = 0;
		if (layoutManager != null) {
			// Save the index of the top visible item, so we can restore the
			// list position
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Compares playlists only, not play state: true while the service holds this playlist even
	 * when paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return playing;
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so this is always true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Assumes a phone is present when no TelephonyManager is returned; only an explicit
	 * PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int pt = tm.getPhoneType();
			if (pt == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise remembers the request
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// The menu isn't ready yet; start once it is.
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Collapses the action view and clears any request still waiting for the menu.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar each call. While the service holds this playlist, sets max to the
	 * duration, shows position and total, restarts the one-second updater if playing and installs
	 * a listener that seeks only on user drags. Otherwise the controls are reset to a stopped look
	 * and the rows redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Service text replaces the title only when the title view was dropped,
					// nothing was set yet, or it shows no_track, so an error message set later
					// stays visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String time;
					if (pos != -1) {
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Each call while playing posts another updater run.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the current list to the manager through its static setter before asking it to write
	 * the JSON file.
	 */
	private void savePlaylist() {
		Intent it = new Intent("com.renremex.music.wahyudev.Audio604913.PlaylistManager.action.SAVE", null, this, Audio604913_PlaylistManager.class);
		it.putExtra("com.renremex.music.wahyudev.PlaylistManager.extra.FILENAME", "Audio604913_playlist.json");
		Audio604913_PlaylistManager.setCurrentPlaylist(playlist);
		startService(it);
	}

	private void stopTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gives a newly loaded list to the service while keeping the service's track. If the service
	 * list does not match the local one and belongs to another playlist, nothing is handed over.
	 * Otherwise the new list's cursor is moved to the service's current item, found by index, then
	 * equality, then URI; e.g. an item at index 3 in the old list found at 5 makes index 5
	 * current.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before any comparison between the two lists.
				Playlist.prepareMerge();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service is controlling the same playlist.
					// Match up the current track positions.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// Find the service's current item in the new list.
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1) {
								// See if it matches by URI.
								trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 from a failed search fails this check, so the new list keeps
					// its own cursor.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied even when the index was not aligned, and a null
				// service list skips straight to the hand-over below.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Wires the controls, restores saved dialog and title state, then chooses how the playlist
	 * arrives: loaded or expanded through the manager, built directly from resources, or, when the
	 * manager is already busy, delivered later by broadcast.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio604913_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id set in the inflated controls' own layout.
			stub.setInflatedId(View.NO_ID);
			// If the controls layout fails to inflate, the stub is hidden so no empty space is
			// left.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton nb = (ImageButton) findViewById(R.id.next);
		if (nb != null) {
			nb.setOnClickListener(this);
		}
		ImageButton sb = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (sb != null) {
			sb.setOnClickListener(this);
		}
		ImageButton rb = (ImageButton) findViewById(R.id.indicator_repeat);
		if (rb != null) {
			rb.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's own size, which lets it skip relayout when items
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The app-name id is resolved once per instance for share fallbacks.
		if (shareFallbackId == -1) {
			shareFallbackId = AppInfo.getNameId(this);
		}

		boolean gettingTrackInfo = false;
		if (bundle != null) {
			// Restores everything onSaveInstanceState wrote; a pending lookup is detected through
			// the saved item.
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadStreamUri = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent carries no request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoStartPending = false;
		if (!Audio604913_PlaylistManager.isLoadingOrExpanding(this)) {
			// If the Audio604913 Playlist Manager is not loading or expanding a
			// playlist, we can handle it.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio604913_track_types,
					R.array.Audio604913_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved file; reload if it is older than 1 day,
				// unless track info is being shown.
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// If this playlist is not expandable, we just load it
				// from the built-in lists.
				Playlist.Builder b = new Playlist.Builder(this);
				b.path = "Audio604913/playlist_1044594_893052_604913";
				b = b.fromResources(this,
						R.array.Audio604913_track_files,
						R.array.Audio604913_track_titles,
						R.array.Audio604913_track_descriptions,
						R.array.Audio604913_track_types);
				b.source = Playlist.PlaylistSource.AUTOMATIC;
				b.shuffleMode = getShuffleMode();
				b.repeatMode = getRepeatMode();
				b.id = getClass().getName();
				playlist = b.build();
				refreshList();
			}
		} else {
			// The Audio604913 playlist manager is loading or expanding.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio604913_track_types,
						R.array.Audio604913_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the spinner; a plain load does not.
			if (Audio604913_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the current display rotation.
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
		// The white sentinel makes applyThemeColors take colours from the toolbar theme.
		applyThemeColors(0xFFFFFFFF);

	}

	/**
	 * Id 2 is the track-info dialog and id 3 the progress dialog for a pending lookup. Cancelling
	 * the progress dialog cancels the task and removes the dialog so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlgInt, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlgInt) {
								showingTrackInfo = false;
							}
						});
				dialog = trackInfoBuilder.create();
				break;

			case 3:
				ProgressDialog prog = new ProgressDialog(this);
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = prog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is forced into the action bar, or removed when sharing is disabled. The
	 * refresh item is kept only when the playlist can be expanded, and a spinner requested earlier
	 * starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem sm = menu.findItem(R.id.share);
			if (sm != null) {
				sm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (sm != null) {
					sm.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					sm.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean toolbarCreated = super.onCreateOptionsMenu(inflater, menu, false);
		return toolbarCreated;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup so its callback does not act on a destroyed activity, and drops the
	 * service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that leave result false are passed to the superclass too; the shuffle items always do,
	 * repeat items only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		switch (id) {
			case R.id.refresh:
				// The list position is saved before expansion so the refreshed list can scroll
				// back to it.
				saveListPosition();
				expandPlaylist();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(it);
				}
				break;

			// Prefers the service's now-playing text plus the URI for web links; otherwise
			// describes the local current item; otherwise falls back to the app name.
			case R.id.share:
				String track = "";
				if (audioService != null && audioService.isPrepared()) {
					String ti = audioService.getNowPlayingText();
					if (ti != null && ti.length() > 0 && !ti.equals(getString(R.string.no_track))) {
						track = getString(R.string.listening_to, ti);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (track.length() > 0) {
							track += " ";
						}
						track += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					track = describeTrack(audioItem);
				}
				if (track.length() == 0) {
					track = getString(R.string.listening_to, AppInfo.getName(this, shareFallbackId));
				}
				Intent it = new Intent(android.content.Intent.ACTION_SEND);
				it.setType("text/plain");
				it.putExtra(android.content.Intent.EXTRA_TEXT, track);
				startActivity(it);
				break;

			default:
				result = false;
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Saves the list position whenever the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Id 2 fills each section of the info dialog, hiding heading, divider and text together when a
	 * string is empty. The description scroll is restored in a posted runnable so it runs after
	 * layout.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (title != null) {
							title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoArtist);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						text = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoAlbum);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						text = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoYear);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoShoutcast);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						text = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoDescription);
								text.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			// Picks the lookup by track type. Live streams use StreamInfoTask unless their URI
			// equals lastBadStreamUri, assets use AssetInfoTask, and anything else uses ShoutcastInfoTask.
			// Each result ends in showTrackInfo, which swaps this progress dialog for the info
			// dialog.
			case 3:
				// Copied into a final local because the callbacks outlive this call while the
				// field is cleared by showTrackInfo and the cancel listener.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.trackType.isStream()) {
						// A stream whose last lookup gave nothing skips the network and shows the
						// basic info at once.
						boolean newUri = isNewTrackInfoUri(item.uri);
						if (newUri) {
							trackInfoItem = item;
							TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
								@Override
								public void onSuccess(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(int errorId) {
									showTrackInfo(item, ShoutcastInfo.empty());
								}

								@Override
								public void onCancel() {
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						trackInfoItem = item;
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void onSuccess(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(int errorId) {
								showTrackInfo(item, ShoutcastInfo.empty());
							}

							@Override
							public void onCancel() {
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String assetPath = item.uri;
								// Asset URIs are relative to the playlist's asset folder; e.g.
								// folder "music" and URI "a.mp3" open "music/a.mp3".
								String folder = playlist.assetFolder;
								if (folder != null && !("".equals(folder))) {
									assetPath = folder + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoShoutcast = getString(R.string.audio_file_does_not_exist);
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoDescription = "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}

						} else {
							ShoutcastInfoTask urlTask = new ShoutcastInfoTask(callback);
							trackInfoTask = urlTask;
							urlTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// No item to look up: the progress dialog is swapped for an info dialog saying
					// no track info.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								trackInfoTitle = getString(R.string.no_track_info);
								trackInfoAlbum = "";
								if (trackInfoItem != null) {
									trackInfoArtist = trackInfoItem.artist;
								}
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = "";
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null) {
				int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem item = submenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		boolean toolbarPrepared = super.onPrepareOptionsMenu(menu);
		return toolbarPrepared;
	}

	/**
	 * Coming back to an expandable playlist re-runs the step the manager last finished: expand
	 * again after EXPANDED, or load with a one-day age limit after SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistLoadStatus status = Audio604913_PlaylistManager.readStatus(this);
			if (status == PlaylistLoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistLoadStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		Object retainedData = null;
		retainingInstance = true;
		retainedData = super.onRetainCustomNonConfigurationInstance();
		return retainedData;
	}

	/**
	 * Writes the state that onCreate reads back. The description scroll is read from the live view
	 * only while the info dialog is showing; otherwise the stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadStreamUri);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshed on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding covers the gap between bindService and onServiceConnected, so a second
		// onStart does not bind twice. Both flags are reset in onStop, which also unbinds a bind
		// still waiting for its connection.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent it = new Intent("com.renremex.music.wahyudev.audio.action.START", null, this, AudioService.class);
			it.putExtra("com.renremex.music.wahyudev.extra.PLAYER_TYPE", 0);
			bindService(it, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Requests the cache binding once; the connection callback then starts a CacheUpdateTask.
		if (!cacheConnected) {
			cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so each start registers exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renremex.music.wahyudev.broadcast.STATE_CHANGED");
			filter.addAction("com.renremex.music.wahyudev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renremex.music.wahyudev.broadcast.POSITION_CHANGED");
			filter.addAction("com.renremex.music.wahyudev.broadcast.TRACK_CHANGED");
			filter.addAction("com.renremex.music.wahyudev.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renremex.music.wahyudev.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renremex.music.wahyudev.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.music.app.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.example.music.app.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.example.music.app.AudioCache.broadcast.DELETED");
			filter.addAction("com.example.music.app.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Runs before any connection arrives, so the controls first show the stopped look until
		// onServiceConnected refreshes them.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// undoes everything onStart set up. Cached seek bar and title views are dropped so they
		// are looked up again.
		super.onStop();
		if (playlistExpandable) {
			if (!Audio604913_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheConnected) {
			unbindService(cacheConnection);
			cacheConnected = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
		// White means no usable swatch, so the controls background keeps its colour, but the title
		// colour is still applied.
		if (primaryColor != 0xFFFFFFFF) {
			toolbarColor = primaryColor;
			LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
			if (mc != null) {
				mc.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onRowClick(int index) {
		// Negative indices, such as positions of rows no longer bound, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
	}

	/**
	 * Builds the per-row menu; the group id names the action and the item id is the row index,
	 * which onContextItemSelected reads back. Entries depend on settings, phone support, the cache
	 * record and whether the row is the service's current track.
	 */
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone entries appear only on devices with a phone radio, matching the check in
			// startRingtoneSet.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			if (item != null) {
				// Without the cache service an empty record stands in, so no cancel or
				// locked-based entries appear.
				CacheItem cached = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
				boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				boolean playing = current && audioService.isPlaying();
				boolean paused = current && audioService.isPaused();
				boolean downloadable = item.isRemote() && !item.trackType.isStream();
				// A queued or running download offers only cancel; otherwise remote non-stream
				// tracks without a confirmed file offer both download entries.
				if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, index, 0, R.string.cache_menu_cancel_download);
				} else if (downloadable && !cached.locked) {
					menu.add(11, index, 0, R.string.cache_menu_download_and_play);
					menu.add(12, index, 0, R.string.cache_menu_download);
				}
				// One play-type entry per row: pause when playing, play-download when a confirmed
				// file exists, plain play otherwise.
				if (playing) {
					menu.add(16, index, 0, R.string.cache_menu_pause);
				} else if (cached.locked) {
					menu.add(15, index, 0, R.string.cache_menu_play_download);
				} else {
					menu.add(14, index, 0, R.string.cache_menu_play);
				}
				if (playing || paused) {
					menu.add(17, index, 0, R.string.cache_menu_stop);
				}
				// Reset is offered for the current track or any stored progress, but only with a
				// bound service.
				if (audioService != null && (playing || paused || cached.progress > 0)) {
					menu.add(18, index, 0, R.string.cache_menu_reset_position);
				}
				// Without the bound service the record is unknown, and DELETE goes by start intent
				if (cached.locked || (downloadable && cacheService == null)) {
					menu.add(19, index, 0, R.string.cache_menu_delete_download);
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the write-settings screen. If the permission is now granted, the stored action
	 * resumes through handleRingtoneRequest, which may still ask for storage permission; otherwise
	 * the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						handleRingtoneRequest(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renremex.music.wahyudev.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.renremex.music.wahyudev.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ignores every broadcast while the service plays another playlist. State changes update
	 * buttons, seek bar, blinker and title, then redraw the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.renremex.music.wahyudev.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.renremex.music.wahyudev.extra.STATE");
				// The state extra is the enum constant's name.
				AudioService.PlaybackState st = AudioService.PlaybackState.valueOf(state);
				switch (st) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// On stop the title is blanked unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Playing refreshes the whole panel, which also restarts the one-second
					// position updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// Paused leaves the position as it is and starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter ia = recyclerView.getAdapter();
				if (ia != null) {
					ia.notifyDataSetChanged();
				}
			} else if ("com.renremex.music.wahyudev.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.renremex.music.wahyudev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.renremex.music.wahyudev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.renremex.music.wahyudev.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while stopped, new text blanks the title unless it
				// already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.renremex.music.wahyudev.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.renremex.music.wahyudev.broadcast.ERROR".equals(action)) {
				String err = intent.getStringExtra("com.renremex.music.wahyudev.extra.ERROR_MESSAGE");
				if (err != null) {
					setTrackTitle(err);
				}
			}
		}
	}

	/**
	 * Redraws the rows when the cache changes, and runs the fix-up again once the cache's records
	 * have loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Once cache records finish loading, the fix-up is run again, cancelling any earlier
			// run so only one task is active.
			if ("com.example.music.app.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				if (cacheTask != null) {
					cacheTask.cancel(true);
				}
				cacheTask = new CacheUpdateTask();
				cacheTask.activity = Audio604913.this;
				cacheTask.execute();
			}
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles manager results. Loaded and expanded lists replace the local list, keep the stored
	 * shuffle and repeat modes, sync with the service and redraw; a failed load triggers an
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old list before it is replaced: the service is made to use
				// the new list when it has none or holds the same playlist.
				boolean forceActive = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						forceActive = true;
					}
				}

				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist listFromManager = Audio604913_PlaylistManager.getCurrentPlaylist();
				if (listFromManager != null) {
					playlist = listFromManager;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncWithServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded list is written back at once; the expanded branch below
					// does not save here.
					savePlaylist();

					if (forceActive) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					// Restarts the blinking time when this playlist is paused in the service.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If the file hasn't been loaded, we request an expansion.
				expandPlaylist();
			} else if ("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean forceActive = false;

				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						forceActive = true;
					}
				}

				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist listFromManager = Audio604913_PlaylistManager.getCurrentPlaylist();
				if (listFromManager != null) {
					playlist = listFromManager;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncWithServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (forceActive) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner stops even when the manager hands back no list.
				stopRefreshAnimation();
			} else if ("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.renremex.music.wahyudev.Audio604913.PlaylistManager.broadcast.ERROR".equals(action)) {
				String manStatus = intent.getStringExtra("com.renremex.music.wahyudev.PlaylistManager.extra.STATUS");
				PlaylistLoadStatus status = null;
				if (manStatus != null) {
					// The status extra is a PlaylistLoadStatus name; only ERROR_EXPANDING gets a
					// reaction, stopping the spinner.
					status = PlaylistLoadStatus.valueOf(manStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the playlist off the main thread, reading the activity's
	 * fields directly. Per track with a record: a locked flag is cleared when its file is gone; a
	 * DOWNLOADED record becomes NONE without its file or gets the locked flag with it. With a
	 * bound audio service it also resumes queued downloads and marks the current track's play
	 * state.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio604913 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean dataSetChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// The file checks below require caching to be on, so with caching off every locked
				// record loses its flag and every DOWNLOADED record becomes NONE.
				boolean cachingEnabled = NetworkSettings.isCachingEnabled();
				boolean autoDownload = NetworkSettings.isAutoDownloadEnabled();
				String url;
				if (activity.audioService != null) {
					boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in so no row
					// counts as current.
					AudioItem currentAudioItem = playlistsMatch ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop also stops at the next row once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						url = audioItem.uri;
						boolean isCurrentItem = audioItem.matches(currentAudioItem);
						if (activity.cacheService.hasItem(url)) {
							CacheItem item = activity.cacheService.getItem(url);
							CacheItem.CacheState state;
							if (item.locked) {
								boolean exists = cachingEnabled &&
										activity.cacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0 &&
										new File(activity.cacheService.getCacheFilePath(item.fileName)).exists();
								if (!exists) {
									activity.cacheService.setItemFlag(url, false);
									dataSetChanged = true;
								}
							} else {
								state = item.state;
								if (state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = cachingEnabled &&
											activity.cacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											new File(activity.cacheService.getCacheFilePath(item.fileName)).exists();
									if (!exists) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									} else {
										activity.cacheService.setItemFlag(url, true);
									}
									dataSetChanged = true;
								}
							}
							state = item.state;
							// Queued records resume downloading only when auto-download is on, and
							// only for remote non-stream tracks.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								// Queued and auto-download is on: continue the download.
								if (audioItem.isRemote()) {
									if (!audioItem.trackType.isStream()) {
										activity.cacheService.enqueueDownload(audioItem.uri);
									}
								}
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on any row that is not the service's
								// current track is downgraded to STOPPED.
								if (!playlistsMatch || !isCurrentItem) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									dataSetChanged = true;
								}
							}
						}
						// The current track's record is set to STREAMING, PLAYING or PAUSED from
						// the service; when neither playing nor paused, the row is left unchanged.
						if (playlistsMatch && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}
							dataSetChanged = true;
						}
					}
				} else {
					// Without an audio service only the file checks run; play states are left
					// untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						url = audioItem.uri;
						if (activity.cacheService.hasItem(url)) {
							CacheItem item = activity.cacheService.getItem(url);
							CacheItem.CacheState state;
							if (item.locked) {
								boolean exists = cachingEnabled &&
										activity.cacheService != null &&
										item.fileName != null &&
										item.fileName.length() > 0 &&
										new File(activity.cacheService.getCacheFilePath(item.fileName)).exists();
								if (!exists) {
									activity.cacheService.setItemFlag(url, false);
									dataSetChanged = true;
								}
							} else {
								state = item.state;
								if (state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = cachingEnabled &&
											activity.cacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											new File(activity.cacheService.getCacheFilePath(item.fileName)).exists();
									if (!exists) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									} else {
										activity.cacheService.setItemFlag(url, true);
									}
									dataSetChanged = true;
								}
							}
						}
					}
				}
			}
			// True when any record changed, which tells onPostExecute to redraw the rows.
			return dataSetChanged;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean dataSetChanged = (Boolean) result;
			// A cancelled task does not redraw, even if it changed records before stopping.
			if (!isCancelled() && dataSetChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter ia = activity.recyclerView.getAdapter();
					if (ia != null) {
						ia.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
