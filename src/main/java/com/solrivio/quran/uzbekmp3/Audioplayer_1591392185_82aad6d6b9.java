/*
 * Shows one audio playlist with play controls and keeps it in step with a bound AudioService that
 * does the playback. The playlist either comes straight from string-array resources in onCreate or
 * through the PlaylistManager service, which answers load, expand and save requests with
 * broadcasts handled by PlaylistManagerReceiver. Player changes reach the screen through
 * AudioServiceReceiver broadcasts and through refreshSeekBar and progressUpdater, which poll the
 * service. onStart binds and registers these, and onStop unbinds and unregisters them while
 * playback keeps running. Row context menus set ringtones through a write-settings-then-storage
 * permission chain parked in pendingRequestCode and pendingItemPosition, share tracks, show a
 * track-info dialog filled by background tasks, and drive AudioCacheService downloads; shuffle and
 * repeat choices are saved in preferences and read back before the playlist's or service's own
 * values.
 */
package com.solrivio.quran.uzbekmp3;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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

import com.solrivio.quran.uzbekmp3.Playlist.RepeatMode;
import com.solrivio.quran.uzbekmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's row-click
 * and context-menu listener, so every user action on this screen lands in onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected below.
 */
public class Audioplayer_1591392185_82aad6d6b9 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Starts at -1 as a not-yet-set marker. onCreate fills it once from AppInfo.appTheme, and the
	 * share actions pass it to AppInfo.appTitle for the fallback share text.
	 */
	int appIdentifier = -1;
	
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which ones
	 * onContextItemSelected acts on. They are private, and nothing in this class assigns them
	 * after these initializers, so as written only track info and share are offered.
	 */
	private boolean alarmAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * The ringtone action (one of the SET_* codes) and the row index waiting on a permission step;
	 * -1 in both means nothing is pending. They must survive the round trip through the permission
	 * dialog or the system settings screen, because onRequestPermissionsResult and
	 * onActivityResult read them back instead of receiving the row again.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemPosition = -1;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. The three
	 * SET_* codes below serve as runtime-permission request codes, and their values 1 to 3 equal
	 * the context-menu group ids for the matching action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;
	/**
	 * Managed-dialog ids for showDialog and onCreateDialog. They share numbers with the permission
	 * codes, but they live in a separate id space, so the overlap has no effect.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Track-info dialog state. showTrackInfo writes these fields and onPrepareDialog reads them.
	 * They also go into and come back out of the saved-instance Bundle, so the dialog can be
	 * rebuilt with the same text and scroll offset after the activity is recreated.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched; non-null while a lookup is pending. It is parcelled
	 * into the saved state, so onPrepareDialog can start the lookup again when the progress dialog
	 * is restored.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Compared with a live item's URL in isNewHtml. When the two are equal, onPrepareDialog skips
	 * the stream-info download and shows the dialog with no stream details. The value is kept in
	 * the saved state under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Playlist playlist;
	private String statusText;
	private Toast toast = null;
	/**
	 * Default tints for the controls until applyThemeColors derives values from the toolbar theme
	 * or swatch. accentColor goes to the shuffle and repeat indicators, and normalColor to
	 * everything else.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private CacheConnection adHelper;
	private boolean cacheBound;
	private LocalBroadcastManager localBroadcastManager;

	private static boolean sEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected.
	 * bindRequested is set as soon as bindService is called, so onStart does not issue a second
	 * bind while the first connection is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;

	/**
	 * Set when the refresh spinner should run but the menu item does not exist yet;
	 * onCreateOptionsMenu then expands it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the options menu should keep the refresh item; it is set for playlists that come
	 * through the PlaylistManager.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist is loaded, expanded and saved through the PlaylistManager service
	 * rather than built directly from resources. It decides what onCreate, onRestart and onStop do
	 * with the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the service and the playlist are ready. onCreate clears
	 * it, and onServiceConnected and setupRecyclerAdapter consume it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Row to start playing once the service connects, read from the launching Intent's
	 * "AutoPlayTrack" extra; -1 means none. Whichever of onServiceConnected or
	 * setupRecyclerAdapter runs with both service and playlist ready uses it and then resets it,
	 * so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and set false again in onPause.
	 */
	private boolean retainingInstance;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	/**
	 * Phase of the blinking current-time label; each Blinker tick flips it.
	 */
	private boolean titleBlinkOn = false;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private ImageButton playButton, pauseButton;

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from background task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Builds the share sentence for one track. The track text is the title plus, in parentheses,
	 * whichever of album, artist and year are non-empty, joined by ", ". A named item also gets
	 * its URL appended after a space, and an item with no title falls back to its URL alone. The
	 * result always passes through the listening_to format, so even a null item yields that
	 * sentence with an empty argument.
	 */
	private String describeItem(AudioItem item) {
		String shareMessage = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "Al-Fatiha", no album, artist "Reciter" and year "2010" give
				// "Al-Fatiha (Reciter, 2010)". With none of the three, the title stays bare.
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				shareMessage = title;
				// For a named item the URL follows the decorated title after a single space; a
				// title that is somehow empty would give the URL alone.
				if (item.isNamed()) {
					if (title.length() > 0) {
						title += " ";
					}
					shareMessage = title + item.url;
				}
			} else if (item.url != null && item.url.length() > 0) {
				shareMessage = item.url;
			}
		}
		return getString(R.string.listening_to, shareMessage);
	}

	/**
	 * Connection for the bound AudioService. It stores the service, refreshes the seek bar, and
	 * reconciles playlists. An empty service playlist receives ours, a matching one replaces ours
	 * so the screen shows the service's current position, and a different one is left playing
	 * untouched. It then runs any pending autoplay and redraws the shuffle and repeat indicators,
	 * whose modes can fall back to the service.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The reference obtained from the binder can be null, so every use below is guarded;
			// refreshSeekBar handles a null service on its own.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshSeekBar();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// blink the current time while paused
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				// No playlist on the service, or an empty one: ours is handed over without
				// starting playback.
				if (playerPlaylist == null || playerPlaylist.size() == 0) {
					// copy our playlist and track position
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(playerPlaylist)) {
					// get the existing playlist for all the matching track info
					playlist = playerPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					// Adopting the service's instance means the adapter must be pointed at it too;
					// otherwise the rows would keep showing the replaced copy.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playerPlaylist);
					}
				}
				// An explicit track from the launching Intent wins over the generic first-track
				// request. Both are cleared, so a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

    /**
     * Connection for the AudioCacheService. On connect it switches the service to the shared cache
     * file, then merges the file named after this activity into it and deletes that file. On
     * disconnect it clears the bound flag and adHelper.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audioplayer_1591392185_82aad6d6b9_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            adHelper = null;
        }
    };

	/**
	 * Runnable handed to Blinker; each call flips the current-time label between visible and
	 * invisible. stopBlink stops it and forces the label back to visible, because a stop during
	 * the invisible phase would otherwise leave the label hidden.
	 */
	private Blinker blinkController = new Blinker(new Runnable() {
		public void run() {
			// Toggles the current time view to make it blink
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it is playing. Each run copies the position into the
	 * seek bar and the time label, then reposts itself through the seek bar only if playback
	 * continues, so the loop ends on its own when playback pauses or stops. A position of -1 from
	 * the service shows as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null){
				if(seekBar != null){
					int currentTime = audioService.getProgress();
					if(currentTime != -1){
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else{
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()){
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

    /**
     * Second step of setting a ringtone, after write-settings access. The request code and row are
     * parked in the pending fields first, because the permission result arrives later in
     * onRequestPermissionsResult, which reads them back. If storage permission is missing, it
     * either explains and then asks, or asks directly. If the permission is already granted, it
     * maps the code to a RingtoneManager type, calls setRingtone at once and clears the pending
     * fields.
     */
    private void ensureStorageThenSetRingtone(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Passes the parked code from the field, so
								// onRequestPermissionsResult matches the result to the same
								// action.
								ActivityCompat.requestPermissions(Audioplayer_1591392185_82aad6d6b9.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or cancelling drops the pending action, so a later
								// result cannot apply it.
								pendingRequestCode = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemPosition = -1;
					}
				});
            }
            else {
            	ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
        }
        else {
            // Maps the request code to a RingtoneManager type. For example,
            // SET_NOTIFICATION_SOUND_PERMISSION_REQUEST (2) becomes TYPE_NOTIFICATION; an unknown
            // code does nothing.
            switch (requestCode) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_PERMISSION_REQUEST:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }
    
	/**
	 * Asks the PlaylistManager service to load the saved JSON playlist, passing the maximum age in
	 * milliseconds the file may have. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, handled in PlaylistManagerReceiver, and the second leads to
	 * expandPlaylist. Callers pass 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// Load the current playlist, if it exists.
		Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9.PlaylistManager.action.LOAD", null,
				Audioplayer_1591392185_82aad6d6b9.this, Audioplayer_1591392185_82aad6d6b9_PlaylistManager.class);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392185_82aad6d6b9_playlist.json");
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * True only for a non-null URL that differs from lastBadHtml. A null URL counts as not new, so
	 * no stream lookup is started for it.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Callback from the info tasks, which may call it off the UI thread. It clears the task
	 * references at once, then posts the dialog work to the handler: the progress dialog is
	 * removed, the fields are filled, and TRACK_INFO_DIALOG is shown. Artist, album and year are
	 * blanked, so onPrepareDialog hides those rows and only the title, stream details and
	 * description can appear.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo streamInfo) {
		// called by async task to show track info
		trackInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String streamInfoText = "";
					// ShoutcastInfo.none() is compared by identity, so only that exact object
					// counts as "no stream info".
					if (streamInfo != null && streamInfo != ShoutcastInfo.none()) {
						// Stream details are one value per line, each formatted from a string
						// resource: online or offline (any non-zero onlineStatus counts as
						// online), current and total listeners, peak, maximum and bitrate. A
						// non-empty stream description is appended to the title after a blank
						// line.
						String lineSeparator = System.getProperty("line.separator");
						if (streamInfo.getDescription().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						streamInfoText =
							getString(streamInfo.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.totalListeners)
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
                	trackInfoShoutcast = streamInfoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog starts scrolled to the top; a saved offset is reused only
					// when the activity is restored.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * When shareMenuVisible is set, the share item is pinned to the toolbar with its icon;
	 * otherwise it is removed. The refresh item is kept only for PlaylistManager playlists.
	 * Because this method can run after a refresh was requested, it starts the spinner here if
	 * startProgressWhenReady was set earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
        
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Below API 23 the write-settings permission needs no runtime grant, so it counts as
	 * available; from API 23 on, the system is asked.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(Audioplayer_1591392185_82aad6d6b9.this);
		}
		
		return result;
	}
	
	/**
	 * Reports false only when a TelephonyManager exists and reports no phone radio; with no
	 * manager it assumes telephony. The ringtone option is hidden and refused when this is false.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audioplayer_1591392185_82aad6d6b9.parentResolver.check(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1591392185_82aad6d6b9_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Return point from the system write-settings screen. If access is now granted and a ringtone
	 * action is parked, the flow moves on to the storage-permission step with the same code and
	 * row; otherwise the parked action is dropped. The superclass sees every request code
	 * afterwards.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				
				if (this.canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemPosition != -1) {
						ensureStorageThenSetRingtone(pendingRequestCode, pendingItemPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemPosition = -1;
				}
				break;
				
			default:
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * First step of setting a ringtone when settings access is missing. It parks the action and
	 * the row, shows an explanation, and on OK opens the system page for this package with
	 * REQUEST_WRITE_SETTINGS, so onActivityResult can resume the flow.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingItemPosition = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionsIntent.setData(Uri.parse("package:" + "com.solrivio.quran.uzbekmp3"));
						startActivityForResult(permissionsIntent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		});
	}
	
	/**
	 * Creates each managed dialog once per id; its content is filled in onPrepareDialog every time
	 * it is shown. The inflated track-info view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children. Closing the info dialog, by OK or by cancel,
	 * clears showingTrackInfo so it is not restored later. Cancelling the progress dialog cancels
	 * the running lookup and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
				
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	/**
	 * For the progress dialog, this starts the lookup for pendingInfoItem. A live source gets a
	 * stream-info download of the item URL unless that URL matches lastBadHtml. An asset is opened
	 * from the app's assets and read by AssetInfoTask, and anything else goes to FileInfoTask by
	 * URL. For the info dialog, it copies the saved fields into the inflated view.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case GETTING_TRACK_INFO_DIALOG:
				if (pendingInfoItem != null) {
					final AudioItem item = pendingInfoItem;
					if (item.source.isLive()) {
						if (isNewHtml(item.url)) {
							pendingInfoItem = item;
							StreamInfoTask.DownloadCallback callback = new Audioplayer_1591392185_82aad6d6b9$16(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.url });
							// showTrackInfo() is called when the task returns
						} else {
							showTrackInfo(item, ShoutcastInfo.none());
						}
					} else {
						pendingInfoItem = item;
						TrackInfoCallback callback = new Audioplayer_1591392185_82aad6d6b9$17(this, item);
						// Asset paths are relative to the playlist folder when one is set: folder
						// "audio" and url "001.mp3" open "audio/001.mp3". A null or empty folder
						// leaves the url unchanged.
						if (item.isAsset()) {
							// asset
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String assetFile = item.url;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									assetFile = folder + "/" + assetFile;
								}
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new Audioplayer_1591392185_82aad6d6b9$18(this, item));
								}
							}
						} else {
							// file:
							FileInfoTask fileTask = new FileInfoTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] { item.url });
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Audioplayer_1591392185_82aad6d6b9$19(this));
					}
				}
				break;
				
			case TRACK_INFO_DIALOG:
				// Each section (artist, album, year, stream details and description) has a
				// heading, a separator line and a text view. All three are shown when the field is
				// non-empty and set to GONE otherwise. The title falls back to track_has_no_title
				// when it is empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textTitle != null) {
						textTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View headArtist = trackInfoView.findViewById(R.id.artist_heading);
					View lineArtist = trackInfoView.findViewById(R.id.artist_line);
					TextView textArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headArtist != null) headArtist.setVisibility(View.VISIBLE);
						if (lineArtist != null) lineArtist.setVisibility(View.VISIBLE);
						if (textArtist != null) {
							textArtist.setText(trackInfoArtist);
							textArtist.setVisibility(View.VISIBLE);
						}
					} else {
						if (headArtist != null) headArtist.setVisibility(View.GONE);
						if (lineArtist != null) lineArtist.setVisibility(View.GONE);
						if (textArtist != null) textArtist.setVisibility(View.GONE);
					}

					View headAlbum = trackInfoView.findViewById(R.id.album_heading);
					View lineAlbum = trackInfoView.findViewById(R.id.album_line);
					TextView textAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headAlbum != null) headAlbum.setVisibility(View.VISIBLE);
						if (lineAlbum != null) lineAlbum.setVisibility(View.VISIBLE);
						if (textAlbum != null) {
							textAlbum.setText(trackInfoAlbum);
							textAlbum.setVisibility(View.VISIBLE);
						}
					} else {
						if (headAlbum != null) headAlbum.setVisibility(View.GONE);
						if (lineAlbum != null) lineAlbum.setVisibility(View.GONE);
						if (textAlbum != null) textAlbum.setVisibility(View.GONE);
					}
					
					View headYear = trackInfoView.findViewById(R.id.year_heading);
					View lineYear = trackInfoView.findViewById(R.id.year_line);
					TextView textYear = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headYear != null) headYear.setVisibility(View.VISIBLE);
						if (lineYear != null) lineYear.setVisibility(View.VISIBLE);
						if (textYear != null) {
							textYear.setText(trackInfoYear);
							textYear.setVisibility(View.VISIBLE);
						}
					} else {
						if (headYear != null) headYear.setVisibility(View.GONE);
						if (lineYear != null) lineYear.setVisibility(View.GONE);
						if (textYear != null) textYear.setVisibility(View.GONE);
					}
					
					View headShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
					View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView textShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headShoutcast != null) headShoutcast.setVisibility(View.VISIBLE);
						if (lineShoutcast != null) lineShoutcast.setVisibility(View.VISIBLE);
						if (textShoutcast != null) {
							textShoutcast.setText(trackInfoShoutcast);
							textShoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (headShoutcast != null) headShoutcast.setVisibility(View.GONE);
						if (lineShoutcast != null) lineShoutcast.setVisibility(View.GONE);
						if (textShoutcast != null) textShoutcast.setVisibility(View.GONE);
					}

					View headDescription = trackInfoView.findViewById(R.id.description_heading);
					View lineDescription = trackInfoView.findViewById(R.id.description_line);
					TextView textDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headDescription != null) headDescription.setVisibility(View.VISIBLE);
						if (lineDescription != null) lineDescription.setVisibility(View.VISIBLE);
						if (textDescription != null) {
							textDescription.setText(trackInfoDescription);
							textDescription.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the text has been laid out;
							// ScrollView clamps scrollTo to its content height, so scrolling
							// earlier could stop short of the saved offset.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, Audioplayer_1591392185_82aad6d6b9.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headDescription != null) headDescription.setVisibility(View.GONE);
						if (lineDescription != null) lineDescription.setVisibility(View.GONE);
						if (textDescription != null) textDescription.setVisibility(View.GONE);
					}
				}
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Only PlaylistManager playlists react here. If the manager reports it has just expanded the
	 * playlist, expansion starts again; if it has just saved it, the saved file is reloaded with a
	 * one-day age limit. Any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audioplayer_1591392185_82aad6d6b9_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// just expanded
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// just saved
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * One listener handles both buttons and tells them apart by the which argument. The cancel
	 * listener covers dismissal without a button, which does not reach the click listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display label for toast messages. Any other value throws
	 * IllegalArgumentException; the callers here pass only the three types that setRingtone uses.
	 */
	private String getRingtoneLabel(int type) {
		int itemTypeResId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				itemTypeResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				itemTypeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				itemTypeResId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String itemType = getString(itemTypeResId);
		return itemType;
	}
	
	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the row index is
	 * valid and the item is not a live stream. For TYPE_RINGTONE only, it also checks that the
	 * device has telephony. The first failed check shows a long toast and stops. When all checks
	 * pass, SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int type) {
		if (Audioplayer_1591392185_82aad6d6b9.isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.hasIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (!item.source.isLive()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						} else {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
	 * are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry encodes its action in the group id and the row in the item id, and
	 * onContextItemSelected decodes them: 6 is track info, 1 ringtone, 2 notification sound, 3
	 * alarm sound and 4 share. Nothing is added for an invalid row, and the ringtone entry also
	 * requires telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.hasIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * The row index comes back as the item id, and -1 goes to the superclass. Groups 1 to 3 pass
	 * through the permission chain: write-settings, then storage, then setRingtone. The other
	 * groups act directly on the playlist, the AudioService or the AudioCacheService. A recognized
	 * group returns true even when its guard skipped the action, and an unknown group goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					// With settings access already granted, the flow goes straight to the storage
					// step. Otherwise it starts at the settings screen and resumes in
					// onActivityResult.
					if (this.canWriteSettings()) {
						ensureStorageThenSetRingtone(SET_RINGTONE_PERMISSION_REQUEST, position);
					} else {
						this.requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
					}
			    }
				break;
			case 2:
				if (notificationAllowed) {
					if (this.canWriteSettings()) {
						ensureStorageThenSetRingtone(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
					} else {
						this.requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
					}
			    }
				break;
			case 3:
				if (alarmAllowed) {
					if (this.canWriteSettings()) {
						ensureStorageThenSetRingtone(SET_ALARM_SOUND_PERMISSION_REQUEST, position);
					} else {
						this.requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, position);
					}
			    }
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							String shareItem = describeItem(trackItem);
							// The fallback share text names the app instead of a track.
							if (shareItem.length() == 0) {
								shareItem = getString(R.string.listening_to, AppInfo.appTitle(Audioplayer_1591392185_82aad6d6b9.this, appIdentifier));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareItem);
						} else {
							Toast toast = Toast.makeText(Audioplayer_1591392185_82aad6d6b9.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(Audioplayer_1591392185_82aad6d6b9.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
			    }
				break;
			// Parks the item and shows the progress dialog; onPrepareDialog starts the lookup for
			// it.
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						pendingInfoItem = trackItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			// Download-then-play. A PLAY intent for AudioService carries the track index, player
			// type 0, the playlist id, the manager action prefix, the title and a PendingIntent
			// that reloads the saved playlist. That intent is itself wrapped in a PendingIntent
			// and given to the cache download as its autoplay intent. Each PendingIntent gets its
			// own RequestCodes.next() code, so neither matches an earlier one. If the cache
			// service is not bound, the same request goes out as a DOWNLOAD intent.
			case 11: {
				// download the file to the cache and play it when it is ready
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
						int requestCode = RequestCodes.next();
						Playlist currentList = playlist;
						String title = trackItem.title;
						Intent service = new Intent("com.solrivio.quran.uzbekmp3.audio.action.PLAY", null, this, AudioService.class);
						service.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", position);
						service.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							service.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", currentList.id);
						}
						service.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591392185_82aad6d6b9_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							service.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", title);
						}
						Intent load = Audioplayer_1591392185_82aad6d6b9_PlaylistManager.createLoadIntent(this, "Audioplayer_1591392185_82aad6d6b9_playlist.json");
						// load the playlist before playing the cached file
						service.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, service, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(trackItem.url, false, true, autoplayIntent);
							} else {
								Intent download = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", trackItem.url);
								download.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true);
								download.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(download);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
				break;
			// Plain download without autoplay, through the bound service when available or a
			// DOWNLOAD intent otherwise. As in group 11, live and non-cacheable items are skipped.
			case 12: {
				// download the file
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", trackItem.url);
							intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(trackItem.url);
						}
					}
				}
			}
				break;
			// Cancelling needs the bound cache service; without it, the selection is consumed and
			// nothing happens.
			case 13: {
				// cancel the file download
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.url);
					}
				}
			}
				break;
			case 14:
			case 15: {
				// play the file at the position
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
				break;
			// Pause and stop apply only when the service is playing this playlist and the row is
			// playable, so this menu cannot pause or stop another playlist's playback.
			case 16:
				// pause the file at position
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pause = new Intent(audioService.getPauseAction(), null,
							Audioplayer_1591392185_82aad6d6b9.this, audioService.getClass());
					startService(pause);
				}
				break;
			case 17: {
				// stop the file at position
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stop = new Intent(audioService.getStopAction(), null,
							Audioplayer_1591392185_82aad6d6b9.this, audioService.getClass());
					startService(stop);
				}
				break;
			}
			// Rewind. When the service plays this playlist, the player seeks to 0 and the cached
			// progress for the row is reset; otherwise only the cached progress is reset, if the
			// cache service is bound. The rows are redrawn when either happens, so they reflect
			// the change.
			case 18: {
				// rewind the file at position
				boolean notify = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
						}
						notify = true;
					} else if (audioCacheService != null) {
			            audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
						notify = true;
					}
					if (notify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Delete goes through the bound cache service or, if it is not bound, a DELETE intent
			// for the item URL.
			case 19: {
				// delete the file at position
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(trackItem.url);
						} else {
							Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE", null,
									Audioplayer_1591392185_82aad6d6b9.this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", trackItem.url);
							startService(intent);
						}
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
	 * statusText mirrors the shown title, so it can be saved and compared with no_track elsewhere.
	 * The view is looked up lazily because onStop and playTrack null the cached reference.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Same lazy lookup as setTrackTitle; the view is found on first use.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Reuses a single Toast, so quickly repeated shuffle or repeat messages replace the one on
	 * screen instead of queueing. Null or empty messages are ignored.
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
	 * A color of -1 means none was supplied: a color derived from the toolbar theme is used, and
	 * without a toolbar theme normalColor keeps its earlier value. accentColor is a tinted version
	 * of normalColor from the toolbar theme, or equal to it when there is no theme. Play, pause,
	 * previous, next, the title and both time texts use normalColor; the shuffle and repeat
	 * indicators use accentColor.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.colorOf(ThemeUtils.themedContext(this, toolbarTheme));
				this.normalColor = color;
			}
		} else {
			this.normalColor = color;
		}
		accentColor = this.normalColor;
		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.tinted(ThemeUtils.themedContext(this, toolbarTheme), this.normalColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.normalColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.normalColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.normalColor);
		}
	}

	/**
	 * A background of -1 means no swatch color, so the controls bar is left unchanged. The text
	 * color, -1 included, goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Refresh saves the list position and re-expands the playlist from resources. Share prefers
	 * what the service is playing: its title, unless it is the no_track text, and for a named item
	 * its URL. Failing that, it describes the playlist's current item, and with nothing found it
	 * names the app. Shuffle choices leave handled false, so the superclass also sees them; repeat
	 * choices count as handled only when a playlist exists.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.refresh:
			{
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
			handled = true;
			break;
		case R.id.share:
			{
				String shareItem = "";
				if (audioService != null && audioService.hasTrack()) {
					String itemTitle = audioService.getCurrentTitle();
					if (itemTitle != null && itemTitle.length() > 0) {
						if (!itemTitle.equals(getString(R.string.no_track))) {
							shareItem = getString(R.string.listening_to, itemTitle);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isNamed()) {
						if (shareItem.length() > 0) {
							shareItem += " ";
						}
						shareItem += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem trackItem = playlist.getCurrentItem();
					shareItem = describeItem(trackItem);
				}
				if (shareItem.length() == 0) {
					shareItem = getString(R.string.listening_to, AppInfo.appTitle(Audioplayer_1591392185_82aad6d6b9.this, appIdentifier));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareItem);
				startActivity(share);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			{
				// This item only shows the no-current-track message.
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
			}
			handled = true;
			break;
		case R.id.stop:
			{
				if (audioService != null) {
					Intent pause = new Intent(audioService.getStopAction(), null,
							Audioplayer_1591392185_82aad6d6b9.this, audioService.getClass());
					startService(pause);
				}
			}
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
        default:
            break;
        }
   
    	return handled ? true : super.onOptionsItemSelected(item);
    }
    
    /**
     * Ticks the submenu items that match the current modes each time the menu is shown. Any repeat
     * mode other than ONE_TRACK or ALL_TRACKS ticks the "off" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
   		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
   		if (shuffleMenuItem != null) {
   			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
   			if (shuffleMenu != null) {
   				int checkId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleMenu.findItem(checkId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
   			}
   		}
   		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
   		if (repeatMenuItem != null) {
   			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
   			if (repeatMenu != null) {
   				RepeatMode repeatMode = getRepeatMode();
				int checkId = R.id.repeat_mode_off;
  	   			switch (repeatMode) {
				case ONE_TRACK:
					checkId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem selectedItem = repeatMenu.findItem(checkId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
   			}
   		}
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Completes the storage step. The row comes from pendingItemPosition, parked before the
     * request, because the result carries only the code. The pending fields are cleared whatever
     * the outcome, so a denial drops the action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {
    	switch(requestCode) {
    		case SET_RINGTONE_PERMISSION_REQUEST: {
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
    			}
    			break;
    		}
    		
    		case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST: {
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
    			}
    			break;
    		}
    		
    		case SET_ALARM_SOUND_PERMISSION_REQUEST: {
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
    			}
    			break;
    		}
    		
    		default: 
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
    	}

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }
    
	/**
	 * Applies the mode to the running service and to this playlist, updates the indicator, and
	 * saves the mode under "REPEAT_MODE" with commit(), which writes synchronously. getRepeatMode
	 * reads that saved value first, so the choice survives restarts. A non-empty message is shown
	 * as a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		// set the repeat mode on the service when it's running
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// set the playlist repeat mode when not null
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// save the repeat mode the user chose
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
	 * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist gets the
	 * same mode, but it is reshuffled only when there is no local playlist or isSameTracks reports
	 * that it differs from ours. The mode is saved under "PLAYLIST_MODE", which getShuffleMode
	 * reads first.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.isSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// save the shuffle mode the user chose
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in accentColor, while SHUFFLE keeps the current icon and
	 * tints it normalColor. An unexpected mode gets the sequential look.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentColor;
					break;
				case SHUFFLE:
					color = normalColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in accentColor, ONE_TRACK the repeat-one icon in normalColor, and
	 * ALL_TRACKS the repeat icon in normalColor. The setColorFilter call after the switch applies
	 * the chosen color.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = normalColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = normalColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Play hands this playlist to the service and starts the playlist's current index, or 0
	 * without a playlist. Previous and next go to the service only when it is playing this
	 * playlist; otherwise they just move the playlist's own cursor and redraw the rows, so the
	 * next Play starts there. The shuffle indicator toggles the mode, and the repeat indicator
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if(v != null){
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// copy our playlist and track position
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent play = new Intent(audioService.getPlayAction(), null,
							Audioplayer_1591392185_82aad6d6b9.this, audioService.getClass());
					play.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					play.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
					startService(play);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null,
							Audioplayer_1591392185_82aad6d6b9.this, audioService.getClass());
					startService(pause);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null,
							Audioplayer_1591392185_82aad6d6b9.this, audioService.getClass());
					startService(stop);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prev = new Intent(audioService.getPreviousAction(), null,
							Audioplayer_1591392185_82aad6d6b9.this, audioService.getClass());
					startService(prev);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();			
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null,
							Audioplayer_1591392185_82aad6d6b9.this, audioService.getClass());
					startService(next);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();			
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Sets up the views, restores dialog and menu state from savedInstanceState, and picks how the
	 * playlist is obtained. If the PlaylistManager is not busy, a playlist whose resources need
	 * expansion is loaded from its saved file and arrives later by broadcast; any other playlist
	 * is built at once from the string arrays and shown. If the manager is already loading, only
	 * the flags are restored, and the spinner restarts when the manager is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1591392185_82aad6d6b9_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
			controlsStub.setInflatedId(-1);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The lookup result is used without a null check, so the layout must contain
		// R.id.recycler. setHasFixedSize tells RecyclerView that adapter changes do not alter its
		// own size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appIdentifier == -1) {
			appIdentifier = AppInfo.appTheme(this);
		}
		
		// restoringTrackInfo is true when the info dialog was showing or a lookup was pending. It
		// makes the load below pass 0 instead of the one-day age.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, because a recreated activity receives
		// the same Intent and would otherwise act on it again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		if (!Audioplayer_1591392185_82aad6d6b9_PlaylistManager.isLoading(this)) {
			// check if the playlist is supposed to be handled like a podcast
			playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392185_82aad6d6b9_track_types, R.array.Audioplayer_1591392185_82aad6d6b9_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age passed to loadPlaylist is 86,400,000 ms (one day) normally, and 0 when a
				// track-info dialog is showing or being restored.
				long threshold = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(threshold);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audioplayer_1591392185_82aad6d6b9.this);
				expander.id = "Audioplayer_1591392185_82aad6d6b9/playlist_27";
				expander = expander.withResources(Audioplayer_1591392185_82aad6d6b9.this,
						R.array.Audioplayer_1591392185_82aad6d6b9_track_files,
						R.array.Audioplayer_1591392185_82aad6d6b9_track_titles,
						R.array.Audioplayer_1591392185_82aad6d6b9_track_descriptions,
						R.array.Audioplayer_1591392185_82aad6d6b9_track_types);
				expander.type = Playlist.PlaylistType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// This later assignment is the id that build() sees, so the playlist is identified
				// by the activity class name rather than the string set above.
				expander.id = getClass().getName();
				playlist = expander.build();
				setupRecyclerAdapter();
			}
		} else {
			// Only a fresh start recomputes the flags; after recreation they came from the Bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392185_82aad6d6b9_track_types, R.array.Audioplayer_1591392185_82aad6d6b9_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1591392185_82aad6d6b9_PlaylistManager.isExpanding(this)) {
				expandRefresh();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.show(this, contentAdLayout);
		Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			lastRotation = disp.getRotation();
		}
		// -1 makes applyThemeColors derive colors from the toolbar theme; onToolbarSwatchReady can
		// apply swatch colors later.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any running info lookup and drops the service reference; unbinding already happened
	 * in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Saving the list position here covers every way of leaving the screen, because onPause runs
	 * before the activity is stopped.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// save the current playlist position (RecyclerView scrolling position)
		saveScrollPosition();
		retainingInstance = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The keys here must match those read in onCreate, including the "LastBad7Html" spelling. The
	 * scroll offset is taken from the live dialog view only while the dialog is showing; otherwise
	 * the key is absent and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		// save showing track info dialog
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// save whether we want to start the progress indicator when the UI
		// is ready
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		
		// save whether there is an action that needs a Refresh menu item
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// save whether the playlist is set up as a podcast
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Rebinds the seek bar to the service. The view is looked up again each time because onStop
	 * clears the field. When the service plays this playlist, the bar is enabled, sized to the
	 * track duration and positioned, the title is filled in if none is shown, progress polling
	 * starts while playing, and user drags seek the player. Otherwise everything resets to the
	 * no-track state and the rows are redrawn.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null){
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Overwrites the title only when nothing meaningful is shown yet, so a title
					// already set from a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int currentTime = audioService.getProgress();
					String timeString;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						timeString = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);
					int trackDuration = audioService.getDuration();
					setTotalTime(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek the player. setProgress calls from the poller
						// arrive with fromUser false and are ignored here.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
				
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				// no track is playing for this playlist, refresh the rows
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Creates the adapter on first use and afterwards only points it at the new playlist, then
	 * restores the saved scroll position. With both playlist and service ready, it handles
	 * autoplay: the track plays only if audioService.isActive() is true, or isPaused() is true on
	 * a different playlist. autoPlayTrack is reset whether or not it played.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
	                this,
					playlist,
					R.layout.audio_list_row_audioplayer_1591392185_82aad6d6b9));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
        // restore our playlist position while we're waiting for the player service to start
        restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isActive() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isActive() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playback is
	 * running and the service is on this playlist; play shows in every other case.
	 */
	private void updatePlayPauseButtons(boolean changeState) {
		boolean isPlaying = changeState && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play); 
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause); 
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Binds the AudioService at most once per start and registers three local receivers: player
	 * state, ringtone results and PlaylistManager results. Each receiver field is null only before
	 * the first start and after onStop, so the checks prevent a second registration. The seek bar
	 * is refreshed last, which shows the no-track state while no service is connected yet.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind the service that plays the audio
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				final Intent play = new Intent("com.solrivio.quran.uzbekmp3.audio.action.START", null,
						Audioplayer_1591392185_82aad6d6b9.this, AudioService.class);
				play.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
				// BIND_AUTO_CREATE creates the service if it is not running; the connection
				// arrives in playerConnection.
				bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Register the receiver so the Service can update the UI
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Register the receiver so the Service can notify us of ringtone changes
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register the receiver to process PlaylistManager messages
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
      
        // Update our seekbar, if there is one
        refreshSeekBar();
	}
	
	/**
	 * Saves a PlaylistManager playlist unless a save is already in progress, cancels the cache
	 * sync, and unbinds without stopping the service, so playback continues. Receivers are
	 * unregistered and their fields nulled, so onStart registers fresh ones; cached views are
	 * dropped and the refresh spinner is stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Save the current episode list
		if (playlistExpandable) {
			if (!Audioplayer_1591392185_82aad6d6b9_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind the service, but don't stop it. Closing the activity doesn't mean we stop listening.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Remove Activity references so they can be garbage collected.
		trackTitleView = null;
		seekBar = null;
		
		// Make sure we stop the progress indicator
		collapseRefresh();
	}

	/**
	 * Shared file for the shuffle and repeat modes. The list scroll position uses getPreferences,
	 * which is a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.solrivio.quran.uzbekmp3.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Defaults to SEQUENTIAL when nothing is saved. valueOf throws IllegalArgumentException if the
	 * stored text is not a ShuffleMode name. The method returns null only when there is no
	 * preferences object.
	 */
	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
				: null;
	}
	
	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
				: null;
	}
	
	/**
	 * The saved preference comes first. Only if it is null does the method fall back to the
	 * playlist, then the service, then SEQUENTIAL. getRepeatMode follows the same order, with OFF
	 * as the last default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			shuffleMode = playlist != null ? playlist.shuffleMode 
					: audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private RepeatMode getRepeatMode() {
		RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			mode = playlist != null ? playlist.repeatMode 
					: audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
		}
		return mode;
	}
	
	/**
	 * Scrolls to the first row saved under "listIndex", or to row 0 when none is saved.
	 */
	private void restoreScrollPosition() {
        // get scroll position if there is one
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisible = prefs.getInt("listIndex", 0);
	        if (layoutManager != null) {
	        	layoutManager.scrollToPosition(firstVisible);
	        }
		}
	}
    
    /**
     * Stores the first fully visible row; -1 (no row fully visible, as with an empty list) is
     * stored as 0. The playlist's playback-state name and current index are stored alongside it.
     */
    private void saveScrollPosition() {
        // get RecyclerView scroll position and save it
    	if (layoutManager != null) {
    		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (firstVisible == -1) {
    			firstVisible = 0;
    		}
        	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        	if (prefs != null) {
        		SharedPreferences.Editor editor = prefs.edit();
        		if (editor != null) {
        			editor.putInt("listIndex", firstVisible);
        			if (playlist != null) {
        				editor.putString("playerState", playlist.playbackState.name());
        				editor.putInt("currentTrack", playlist.getCurrentIndex());
        			}
        			editor.commit();
        		}
        	}
    	}
    }

	/**
	 * If the refresh menu item exists, the spinner starts now. Otherwise startProgressWhenReady is
	 * set, so onCreateOptionsMenu starts the spinner once the menu is built.
	 */
	private void expandRefresh() {
		boolean needToStart = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needToStart = false;
		}
		startProgressWhenReady = needToStart;
	}

	private void collapseRefresh() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Starts expanding a playlist based on the track resources.
	 */
	private void expandPlaylist() {
		// Seeds the manager with a playlist built from the current shuffle and repeat modes but
		// without the track resources. It then passes the four resource array ids for the manager
		// to build the tracks, and asks for a save to the JSON file afterwards. Completion arrives
		// as PLAYLIST_EXPANDED, which replaces the playlist and stops the spinner started here.
		Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audioplayer_1591392185_82aad6d6b9_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audioplayer_1591392185_82aad6d6b9.this);
		expander.id = "Audioplayer_1591392185_82aad6d6b9/playlist_27";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audioplayer_1591392185_82aad6d6b9_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591392185_82aad6d6b9_track_files);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591392185_82aad6d6b9_track_titles);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591392185_82aad6d6b9_track_descriptions);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591392185_82aad6d6b9_track_types);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392185_82aad6d6b9_playlist.json");
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		expandRefresh();
	}

	/**
	 * Starts saving a playlist.
	 */
	private void savePlaylist() {
		// The current playlist goes into the manager's static slot before the save starts, so it
		// is in place when the SAVE action runs.
		Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9.PlaylistManager.action.SAVE", null,
				Audioplayer_1591392185_82aad6d6b9.this, Audioplayer_1591392185_82aad6d6b9_PlaylistManager.class);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392185_82aad6d6b9_playlist.json");
		Audioplayer_1591392185_82aad6d6b9_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Compares with Playlist.matches rather than by reference; the control actions, the receivers
	 * and refreshSeekBar all gate on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the path the service
	 * gives for it exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	// Copies the current track and playback state of the service playlist into the given playlist
	// and hands it to the service.
	private void copyServiceState(Playlist list) {
		// If the service is on another playlist, one neither equal to this activity's playlist nor
		// matching list, the method returns without touching the service. Otherwise the current
		// index is copied. The service's own index is trusted unless it is -1 or points at a
		// different item than the one playing; in those cases list is searched for the playing
		// item, then for its URL. The index is applied only if list has it.
		if (audioService != null && list != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.isEqual(playlist)) {
					if (!servicePlaylist.matches(list)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = list.indexOf(currentItem);
							if (index == -1) {
								index = list.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (list.hasIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				list.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}
    
    /**
     * Moves the playlist cursor, then starts playback only when the adapter has an item at that
     * index and a service reference exists. The service receives this playlist and a PLAY intent
     * with the index. If the activity is not bound, it binds with that same intent and returns
     * early, and onServiceConnected then refreshes the seek bar. The title view reference is
     * dropped, so the next update looks it up again.
     */
    private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audioplayer_1591392185_82aad6d6b9.this, audioService.getClass());
			intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshSeekBar();
		}
    }
    
    private static boolean isExternalStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
	 * started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies player broadcasts to the screen, but only while the service is on this playlist.
	 * STATE_CHANGED converts the state extra with valueOf, so the extra must carry an exact
	 * PlaybackState name; each state then sets the buttons, time, title and blinking, and the rows
	 * are redrawn. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and
	 * ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String command = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// another playlist is playing, this broadcast is not for us
				return;
			}
			if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(command)) {
				String state = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
				intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Stopped clears a real title to an empty string but leaves the no_track text
					// in place.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the service's title and the pause button, and resets the
					// time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// refreshSeekBar re-reads the duration and position and restarts polling.
					case Playing:
						refreshSeekBar();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							// blink the current time while paused
							blinkController.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(command)) {
				if (seekBar != null) {
					int currentTime = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.format(currentTime));
				}
			} else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(command)) {
				String nowPlayingText = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the player is stopped, a non-empty text is
				// replaced by an empty title unless no_track is already shown, which matches the
				// Stopped handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(command)) {
				// nothing to do
			} else if ("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(command)) {
				String message = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Restores visibility after stopping, because the blink may have stopped in its hidden phase.
	 * It does nothing before the time view has been looked up.
	 */
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Background pass that reconciles the cache service's record for each playlist row with the
	 * files on disk and, when a player is bound, with what is playing. It reads everything through
	 * owner and checks isCancelled between rows. It returns whether any record changed, and
	 * onPostExecute redraws the rows only for a true result from a pass that was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1591392185_82aad6d6b9 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean changesMade = false;
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				// keepDownloaded controls whether cached files are checked on disk. With it off,
				// no file counts as available, so finished items are reset. downloadQueued lets
				// QUEUED items start downloading.
				boolean checkFiles = CachePolicy.keepDownloaded();
				boolean isAutoCache = CachePolicy.downloadQueued();
				if (owner.audioService != null) {
					boolean sameList = owner.playlist.matches(owner.audioService.getPlaylist());
					// On another playlist the comparison uses AudioItem.empty(), so no row counts
					// as playing.
					AudioItem playing = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					changesMade = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String itemUrl = item.url;
							boolean isItemPlaying = item.isSame(playing);
							if (owner.audioCacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
								// Finished items lose that mark when their file is unavailable.
								// DOWNLOADED items become finished when the file exists, and
								// otherwise drop to NONE.
								if (cacheItem.finished) {
									if (!(checkFiles && owner.isCachedFileAvailable(cacheItem.path))) {
										// the file is not there anymore, reset the item to not finished
										owner.audioCacheService.setItemFinished(itemUrl, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (checkFiles && owner.isCachedFileAvailable(cacheItem.path)) {
										owner.audioCacheService.setItemFinished(itemUrl, true);
									} else {
										owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Example: with auto-caching on, a QUEUED row holding a cacheable,
								// non-live item is downloaded. A row still marked PLAYING or
								// STREAMING that is no longer the playing item becomes STOPPED.
								if (isAutoCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										owner.audioCacheService.download(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!sameList || !isItemPlaying)) {
									// mark the item stopped, it is not playing anymore
									owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}
							// The playing row gets STREAMING or PLAYING while the player runs and
							// PAUSED while it is paused; in any other player state the row is left
							// unchanged.
							if (sameList && isItemPlaying) {
								CacheItem.CacheState newStatus;
								if (owner.audioService.isPlaying()) {
									newStatus = owner.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setItemStatus(itemUrl, newStatus);
								changesMade = true;
							}
						}
					}
				} else {
					int trackCount = owner.playlist.size();
					changesMade = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem item = owner.playlist.getItem(index);
						if (item != null) {
							String itemUrl = item.url;
							if (owner.audioCacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
								if (cacheItem.finished) {
									if (checkFiles && owner.isCachedFileAvailable(cacheItem.path)) {
										continue;
									}
									owner.audioCacheService.setItemFinished(itemUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (checkFiles && owner.isCachedFileAvailable(cacheItem.path)) {
										owner.audioCacheService.setItemFinished(itemUrl, true);
									} else {
										owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}
								changesMade = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return changesMade;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Takes the playlists the PlaylistManager delivers. LOADED and EXPANDED both adopt the
	 * manager's playlist, apply the saved repeat and shuffle modes, copy the service's position
	 * and state into it, rebuild the list and indicators, and hand the playlist to the service
	 * when resume allows. LOADED also saves it again and refreshes the seek bar and blinking;
	 * EXPANDED stops the spinner. NOT_LOADED falls back to expanding from resources, and an ERROR
	 * with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String command = intent.getAction();
			if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(command)) {
				// resume is computed before playlist is replaced. It is true when the service has
				// no playlist or its playlist matches the one this activity held so far, so a
				// service playing a different list keeps it.
				boolean resume = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The modes are read before the swap as well, because getShuffleMode and
				// getRepeatMode can fall back to the playlist field.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audioplayer_1591392185_82aad6d6b9_PlaylistManager.getLoadedPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					// copy settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					copyServiceState(playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// save the playlist again after copying the playing status
					savePlaylist();
					if (resume) {
						// copy the playlist to the audio player
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							// blink the current time while paused
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(command)) {
				expandPlaylist();
			} else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(command)) {
				boolean resume = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audioplayer_1591392185_82aad6d6b9_PlaylistManager.getLoadedPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					// copy settings
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					copyServiceState(playlist);
					setupRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (resume) {
						// copy the playlist to the audio player
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				collapseRefresh();
			} else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(command)) {
				// nothing to do
			} else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9.PlaylistManager.broadcast.ERROR".equals(command)) {
				String reason = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");
				if (reason != null) {
					// valueOf requires the status extra to be an exact PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(reason);
					switch (status) {
					case ERROR_EXPANDING:
						collapseRefresh();
						break;

					default:
						break;
					}
				}
			}
		}
	}
	
}
