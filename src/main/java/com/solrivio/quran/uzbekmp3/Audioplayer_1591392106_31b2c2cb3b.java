/*
 * Plays a list of audio tracks and shows the player UI for it. The list is either built straight
 * from resource arrays or loaded and expanded by the PlaylistManager service, whose result reaches
 * PlaylistManagerReceiver through that manager's static current playlist. The activity binds to
 * AudioService in onStart and unbinds in onStop. On connect it reconciles its playlist with the
 * service's one. AudioServiceReceiver then mirrors the service's broadcasts into the seek bar,
 * time labels, title and play/pause buttons. Shuffle and repeat modes are saved in
 * SharedPreferences and pushed into both the local and the service playlist. A per-row context
 * menu routes track info, sound setting, sharing and cache actions through permission checks and
 * helper services.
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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;

public class Audioplayer_1591392106_31b2c2cb3b extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * The cache service switches to this file when it connects, and only then merges the
	 * activity-specific file below into it and deletes that file.
	 */
	private static final String CACHE_SERVICE_FILENAME =
			"audio_cache.dat"; //$NON-NLS-1$
	private static final String CACHE_SERVICE_FILENAME_ACTIVITY =
			"Audioplayer_1591392106_31b2c2cb3b_cache.dat"; //$NON-NLS-1$
	private static final String PLAYLIST_FILENAME =
			"Audioplayer_1591392106_31b2c2cb3b_playlist.json"; //$NON-NLS-1$
	private static final String PLAYLIST_FOLDER =
			"Audioplayer_1591392106_31b2c2cb3b/playlist_12"; //$NON-NLS-1$

	/**
	 * Dialog ids used with showDialog/removeDialog. Preparing DIALOG_GETTING_TRACK_INFO is what
	 * starts the background lookup, and its result later opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These three codes also serve as runtime-permission request codes in requestSetAsSound, so
	 * onRequestPermissionsResult can map a grant back to the sound type that was asked for.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending set-as-sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Context-menu group ids. The group id picks the action in onContextItemSelected, while the
	 * menu item id carries the track position.
	 */
	private static final int MENU_GROUP_SOUND_RINGTONE = 1;
	private static final int MENU_GROUP_SOUND_NOTIFICATION = 2;
	private static final int MENU_GROUP_SOUND_ALARM = 3;
	private static final int MENU_GROUP_SHARE_LINK = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_PLAY = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_STREAM = 13;
	private static final int MENU_GROUP_PLAYBACK_PLAY = 14;
	private static final int MENU_GROUP_PLAYBACK_PLAY_LIST = 15;
	private static final int MENU_GROUP_PLAYBACK_PAUSE = 16;
	private static final int MENU_GROUP_PLAYBACK_STOP = 17;
	private static final int MENU_GROUP_PLAYBACK_RESTART = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	private static boolean defaultEnabled = true;

	/**
	 * One checker shared by all instances; isParentReachable asks it with the label "material".
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	private int toolbarSwatch;
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. setTrackInfo fills them, onPrepareDialog shows them, and
	 * they round-trip through the saved-instance bundle so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is in progress; it is non-null from the context-menu choice until
	 * showTrackInfo or a cancel clears it. onCreate treats a restored non-null value as a dialog
	 * still to show.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by hasNewHtml. A live item whose url equals this value skips the network stream
	 * lookup and shows empty stream info instead.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or the service connection starts track 0 once and then clears it;
	 * autoPlayTrack takes precedence.
	 */
	private boolean playFirstPending;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager listLayoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to start the refresh animation made before the refresh menu item
	 * existed; onCreateOptionsMenu acts on it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; set only when the playlist
	 * needs expansion.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheConnection pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Starts at -1 and is filled from AppInfo.appTheme in onCreate; it is passed to
	 * AppInfo.appTitle for the fallback share text.
	 */
	int appName = -1;
	/**
	 * Request code and track index kept across permission dialogs and the settings screen
	 * round-trip; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarTextColor = 0xdfffffff;
	private int accentTint = 0xdfffffff;
	/**
	 * serviceBound is set by the connection callback, while serviceBinding marks a bind already
	 * requested, so onStart and playTrack do not issue a second bindService meanwhile.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * While these are false, onCreateItemContextMenu adds no sound entries and
	 * onContextItemSelected ignores those groups; the two share flags gate the share row entry and
	 * the toolbar share action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from the track-info callbacks run on the
	 * thread that created the activity.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, by refreshList or the service connection, whichever can act first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles playlists when the service connects. If the service already holds a matching
	 * playlist, the activity adopts the service's instance so both share one object. If the
	 * service holds none or an empty one, it is given the local playlist. A non-matching,
	 * non-empty service playlist is left untouched.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder only holds a reference to the service; the get() result is null-checked
			// below before it is used.
			ServiceBinder localBinder = (ServiceBinder) service;
			audioService = (AudioService) localBinder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startTitleBlink();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Reset so that adopting or handing over a playlist does not by itself
						// start playback at an old position.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView
								.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service playlist is not set
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A pending auto-play track wins over playFirstPending. Both are cleared here so
				// neither fires again from refreshList.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending)
				{
					playTrack(0);
					playFirstPending = false;
				}
			}
			// Mode icons are refreshed here because the mode getters can fall back to the
			// service's values once it is connected.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder localBinder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
			cacheBound = true;
			// Order matters: the service's own cache file is made current first, so the activity's
			// file can then be merged into it and deleted.
			audioCacheService.switchFile(CACHE_SERVICE_FILENAME);
			audioCacheService.mergeAndDeleteFile(CACHE_SERVICE_FILENAME_ACTIVITY);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// A loader waiting on the cache service is dropped, because the service it would
			// report to is gone.
			pendingLoader = null;
		}
	};

	/**
	 * Each time the Blinker runs this, the current-time label flips between visible and invisible.
	 * resetTitleBlink stops it and forces the label visible again.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggles the current time label so it blinks
			if (currentTimeView != null)
			{
				if (titleBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once per second. It re-posts itself only while isPlaying() is true, so a
	 * pause or stop ends the polling without an explicit cancel. A progress of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getProgress();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00"); //$NON-NLS-1$
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line for an item. Title "T", artist "", album "B", year "Y" gives "T (B,
	 * Y)". Artist "A" with album "B" gives "T (A, B)". With no title the url is used instead.
	 * Named items get their url appended after a space. The result is always wrapped in the
	 * listening_to format string.
	 */
	private String describeNowPlaying(AudioItem item)
	{
		String text = ""; //$NON-NLS-1$
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistEmpty = artist == null || artist.length() <= 0;
				boolean albumEmpty = album == null || album.length() <= 0;
				boolean yearEmpty = year == null || year.length() <= 0;
				if (!artistEmpty || !albumEmpty || !yearEmpty)
				{
					text = title + " ("; //$NON-NLS-1$
					if (artistEmpty)
					{
						if (!albumEmpty)
						{
							text += album;
							if (!yearEmpty)
							{
								text += ", " + year; //$NON-NLS-1$
							}
						}
						else if (!yearEmpty)
						{
							text += year;
						}
					}
					else
					{
						text += artist;
						if (!albumEmpty)
						{
							text += ", " + album; //$NON-NLS-1$
						}
						if (!yearEmpty)
						{
							text += ", " + year; //$NON-NLS-1$
						}
					}
					text += ")"; //$NON-NLS-1$
				}
				else
				{
					text = title;
				}
				if (item.isNamed())
				{
					if (text.length() > 0)
					{
						text += " "; //$NON-NLS-1$
					}
					text += item.url;
				}
			}
			else
			{
				String location = item.url;
				if (location != null && location.length() > 0)
				{
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAgeMillis. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis)
	{
		Intent intent = new Intent(
				"com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager.action.LOAD", //$NON-NLS-1$
				null, this, Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.class);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", //$NON-NLS-1$
				PLAYLIST_FILENAME);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", //$NON-NLS-1$
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the lookup state right away, so a late cancel of the progress dialog finds no task.
	 * The dialog swap is posted to the handler so it runs on the activity's thread: the progress
	 * dialog is removed, the fields are filled, the scroll resets to the top, and the info dialog
	 * opens.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Fills the track-info fields. With real stream info the title becomes "title, blank line,
	 * stream description", and the stream section lists status, current/total listeners, peak, max
	 * and bitrate, with onlineStatus 0 meaning offline. Artist, album and year are always blanked,
	 * so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcast;
		// ShoutcastInfo.none() is compared by identity, so only that exact shared instance counts
		// as "no stream info".
		if (info != null && info != ShoutcastInfo.none())
		{
			String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
			trackInfoTitle = info.getDescription().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getDescription()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.onlineStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.totalListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = ""; //$NON-NLS-1$
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = ""; //$NON-NLS-1$
		trackInfoAlbum = ""; //$NON-NLS-1$
		trackInfoYear = ""; //$NON-NLS-1$
		trackInfoDescription = item.description;
	}

	/**
	 * False when no cache service is bound or the name is null or empty; otherwise it checks that
	 * the cache service's path for the name exists on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * True for any non-null url that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null url counts as new.
	 */
	private boolean hasNewHtml(final String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * One Toast is kept and reused, so a new message replaces the text of the current toast
	 * instead of stacking another one. Empty or null text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Stores the pending request, then explains why the write-settings permission is needed. OK
	 * opens the system write-settings screen for this package, and the answer returns to
	 * onActivityResult with code 50. Cancel, back or any other button clears the pending request,
	 * since showPermissionDialog hands this same listener to both buttons.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String msg =
				getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener =
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent appPermissionsIntent =
										new Intent(
												Settings.ACTION_MANAGE_WRITE_SETTINGS);
								appPermissionsIntent
										.setData(Uri
												.parse("package:com.solrivio.quran.uzbekmp3")); //$NON-NLS-1$
								startActivityForResult(
										appPermissionsIntent,
										REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

		showPermissionDialog(msg, okListener, cancelListener);
	}

	/**
	 * A value of -1 means the text color is taken from the toolbar theme attribute; if that
	 * attribute is missing, the previous value is kept. The accent tint starts equal to the text
	 * color and is re-tinted through the toolbar theme when one exists. Play, pause, prev, next
	 * and the time labels get the text color, while the shuffle and repeat indicators get the
	 * accent tint.
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		if (toolbarTextColor == -1)
		{
			int toolbarTheme = ThemeUtils
					.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarTextColor = ThemeUtils
						.colorOf(ThemeUtils.themedContext(this, toolbarTheme));
				this.toolbarTextColor = toolbarTextColor;
			}
		}
		else
		{
			this.toolbarTextColor = toolbarTextColor;
		}
		accentTint = this.toolbarTextColor;
		int toolbarTheme = ThemeUtils
				.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentTint = ThemeUtils
					.tinted(ThemeUtils.themedContext(this, toolbarTheme),
							this.toolbarTextColor);
		}
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(this.toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(this.toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(this.toolbarTextColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(this.toolbarTextColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null)
		{
			v.setColorFilter(this.toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null)
		{
			v.setColorFilter(this.toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
			v.setColorFilter(this.accentTint,
					PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			v.setColorFilter(this.accentTint,
					PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(this.toolbarTextColor);
		}
	}

	/**
	 * Checks run in a fixed order, each failure ending with a toast: storage must be mounted, a
	 * playlist must exist, the index must be valid, the item must not be live, and a ringtone
	 * needs telephony. The work itself goes to SetRingtoneService with the item, the playlist
	 * folder and the ring type.
	 */
	private void setAsRingtone(final int trackIndex, int ringType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.hasIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.source.isLive())
					{
						String rts = getRingtoneTypeLabel(ringType);
						String message = getString(R.string.unable_to_set_live_stream, rts);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone can't be set on a device without telephony
					if (!hasTelephony() && ringType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", //$NON-NLS-1$
							item);
					intent.putExtra(
							"com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", //$NON-NLS-1$
							playlist.folder);
					intent.putExtra(
							"com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", //$NON-NLS-1$
							ringType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		String rts = getRingtoneTypeLabel(ringType);
		String message = getString(R.string.unable_to_set_no_external_storage, rts);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the view up lazily and caches it. onStop does not clear this cache, unlike the title
	 * view and the seek bar.
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index even when no service is bound, but only sends a play
	 * request when the adapter has an item and the service is known. If the service is not bound
	 * yet, the same play intent is used to bind, and the UI refresh is left to onServiceConnected.
	 */
	private void playTrack(int currentTrackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(currentTrackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(currentTrackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", //$NON-NLS-1$
					currentTrackIndex);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi both look it up again and
			// rewrite the title, because it updates the title whenever that view is null.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() //$NON-NLS-1$
				+ "_event"; //$NON-NLS-1$
	}

	/**
	 * Maps the three RingtoneManager types to their labels. Any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int resourceId = 0;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				String msg = "Invalid type: " + String.valueOf(ringtoneType); //$NON-NLS-1$
				throw new IllegalArgumentException(msg);
		}
		return getString(resourceId);
	}

	/**
	 * The text is remembered in statusText even when the view cannot be found. It is saved in the
	 * bundle and compared against no_track by several callers.
	 */
	private void setTrackTitle(String s)
	{
		statusText = s;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(s);
		}
	}

	/**
	 * Publishes an empty, expander-built playlist carrying the current modes as the manager's
	 * current playlist, then asks the manager to expand it from the four resource arrays and save
	 * the result. The refresh animation runs until an EXPANDED or ERROR_EXPANDING broadcast stops
	 * it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager.action.EXPAND", //$NON-NLS-1$
				null, getApplicationContext(), Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_FOLDER;
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The id is assigned twice; build() sees the class name set here, not PLAYLIST_FOLDER.
		expander.id = getClass().getName();
		Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", //$NON-NLS-1$
				R.array.Audioplayer_1591392106_31b2c2cb3b_track_files);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", //$NON-NLS-1$
				R.array.Audioplayer_1591392106_31b2c2cb3b_track_titles);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", //$NON-NLS-1$
				R.array.Audioplayer_1591392106_31b2c2cb3b_track_descriptions);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", //$NON-NLS-1$
				R.array.Audioplayer_1591392106_31b2c2cb3b_track_types);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", //$NON-NLS-1$
				PLAYLIST_FILENAME);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", //$NON-NLS-1$
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then restores
	 * the saved scroll position. Auto-play starts only when the service is stopped, or paused on a
	 * different playlist. A service paused on this same playlist keeps its pause.
	 */
	private void refreshList()
	{
		if (playlistView == null)
		{
			return;
		}
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audioplayer_1591392106_31b2c2cb3b));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// The && binds tighter than ||, so this reads: stopped, or (paused and not the
				// same playlist).
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With neither an auto-play track nor a play-first request pending, there is
				// nothing to start.
				if (!playFirstPending)
				{
					return;
				}
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	/**
	 * Mode preferences live in a named file shared by name, unlike the scroll position, which uses
	 * the activity-private getPreferences(0).
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.solrivio.quran.uzbekmp3.AudioActivity", //$NON-NLS-1$
				0);
	}

	/**
	 * The saved preference wins. The playlist's, then the service's mode, then OFF are used only
	 * when the saved lookup returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same precedence as getRepeatMode: saved preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * A missing key reads as OFF, so only an unavailable preferences object yields null. A stored
	 * string that is not a constant name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF //$NON-NLS-1$
					.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeString = prefs.getString("PLAYLIST_MODE", //$NON-NLS-1$
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return mode;
	}

	/**
	 * Scrolls to the index saved under "listIndex", or to row 0 when none was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0); //$NON-NLS-1$
			if (listLayoutManager != null)
			{
				listLayoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible. It also saves the
	 * playlist's playback state and current index. commit() writes synchronously before returning.
	 */
	private void saveScrollPosition()
	{
		if (listLayoutManager != null)
		{
			int index =
					listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", //$NON-NLS-1$
							index);
					Playlist pl = playlist;
					if (pl != null)
					{
						AudioService.PlaybackState playerState = pl.playbackState;
						editor.putString("playerState", playerState.name()); //$NON-NLS-1$
						int currentTrack = pl.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack); //$NON-NLS-1$
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False whenever the local playlist or the service is missing; otherwise it is whether the
	 * service's playlist matches the local one.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean playing = false;
		Playlist pl = playlist;
		if (pl != null && audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			playing = pl.matches(servicePlaylist);
		}
		return playing;
	}

	/**
	 * Before Android M there was no per-app write-settings grant, so this is true there.
	 */
	private boolean canWriteSettings()
	{
		boolean permission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			permission = Settings.System.canWrite(this);
		}
		return permission;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTM = true;
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasTM = false;
			}
		}
		return hasTM;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The options menu may not be built yet. In that case the request is stored and
	 * onCreateOptionsMenu starts the animation once the refresh item exists.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on every call, because onStop clears it. When the service is on
	 * this playlist, it syncs max, position, times and title and wires user seeking. Otherwise it
	 * resets every control to the no-track state and redraws the list rows.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when nothing has been shown yet or the
					// placeholder no_track is showing, so a more specific text set by a broadcast
					// is kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getCurrentTitle());
					}
					int position = audioService.getProgress();
					String timeString;
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00"; //$NON-NLS-1$
					}
					setCurrentTime(timeString);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00"); //$NON-NLS-1$
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags are acted on. The service is told to seek only if it is
						// still on this playlist, but the time label follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00"); //$NON-NLS-1$
			setTotalTime("0:00"); //$NON-NLS-1$
			setTrackTitle(getString(R.string.no_track));
			resetTitleBlink();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is published through the manager's static setter before the service starts,
	 * because the SAVE request itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager.action.SAVE", //$NON-NLS-1$
				null, this, Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.class);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", //$NON-NLS-1$
				PLAYLIST_FILENAME);
		Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void resetTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00"); //$NON-NLS-1$
	}

	/**
	 * Hands a freshly loaded playlist to the service. When the service's playlist matches it but
	 * is not equal, the new list's current index is re-pointed at the item the service is actually
	 * playing, first by identity and then by url. For example, a url at service index 3 that now
	 * sits at 5 makes 5 current. A non-matching service playlist returns early and keeps its own
	 * list.
	 */
	private void syncServicePlaylist(Playlist pl)
	{
		if (audioService != null && pl != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				if (!servicePlaylist.isEqual(playlist))
				{
					if (!servicePlaylist.matches(pl))
					{
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(currentTrack),
							audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentTrack = pl.indexOf(item);
							if (currentTrack == -1)
							{
								currentTrack = pl.indexOfUrl(item.url);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}
					// An index of -1, or one not found in the new list, leaves the current index
					// of the new list unchanged.
					if (pl.hasIndex(currentTrack))
					{
						pl.setCurrentIndex(currentTrack);
					}
				}
				pl.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(pl);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reconciles the cache service's per-track states with the files on disk and with the
	 * service's live playback. doInBackground reads the owner's fields directly, so owner must be
	 * set before execute. The loops check isCancelled on each track, so onStop's cancel ends them
	 * early. Returns true when anything changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends
			AsyncTask<Object, Object, Boolean>
	{
		Audioplayer_1591392106_31b2c2cb3b owner;

		@Override
		protected Boolean doInBackground(Object[] params)
		{
			boolean change = false;
			Playlist pl = owner.playlist;
			if (pl != null && owner.audioCacheService != null)
			{
				boolean cachingEnabled = CachePolicy.keepDownloaded();
				boolean autoDownload = CachePolicy.downloadQueued();
				if (owner.audioService != null)
				{
					boolean playingThisPlaylist =
							owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service is on another playlist, an empty item stands in for the
					// current one, so no track here is treated as playing.
					AudioItem currentAudioItem = playingThisPlaylist
							? owner.audioService.getCurrentItem()
							: AudioItem.empty();
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String key = item.url;
							boolean sameAudioItem = item.isSame(currentAudioItem);
							if (owner.audioCacheService.hasItem(key))
							{
								CacheItem ci = owner.audioCacheService.getItem(key);
								// A finished entry whose file is gone, or whose caching is turned
								// off, is turned back into a stream entry.
								if (ci.finished)
								{
									// Is a download
									if (!(cachingEnabled && owner.cachedFileExists(ci.path)))
									{
										// Make the source item a stream
										owner.audioCacheService.setItemFinished(key, false);
										change = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingEnabled && owner.cachedFileExists(ci.path))
									{
										owner.audioCacheService.setItemFinished(key, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(key,
												CacheItem.CacheState.NONE);
									}
									change = true;
								}
								CacheItem.CacheState status = ci.state;
								// Queued items are downloaded only when the policy allows it and
								// the item is cacheable and not a live stream.
								if (autoDownload && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLive())
									{
										owner.audioCacheService.download(item.url);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !sameAudioItem))
								{
									owner.audioCacheService.setItemStatus(key,
											CacheItem.CacheState.STOPPED);
									change = true;
								}
							}
							// This runs even for tracks the cache has no entry for, so the track
							// being played always gets STREAMING, PLAYING or PAUSED from the
							// service's own state.
							if (playingThisPlaylist && sameAudioItem)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setItemStatus(key,
												CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setItemStatus(key,
												CacheItem.CacheState.PLAYING);
									}
									change = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(key,
											CacheItem.CacheState.PAUSED);
									change = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file reconciliation runs. The
					// continue statements skip tracks that need no change, so change stays false
					// for them.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String key = item.url;
							if (owner.audioCacheService.hasItem(key))
							{
								CacheItem ci = owner.audioCacheService.getItem(key);
								if (ci.finished)
								{
									// Is a download
									if (cachingEnabled && owner.cachedFileExists(ci.path))
									{
										continue;
									}
									// Make the source item a stream
									owner.audioCacheService.setItemFinished(key, false);
								}
								else
								{
									if (ci.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cachingEnabled && owner.cachedFileExists(ci.path))
									{
										owner.audioCacheService.setItemFinished(key, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(key,
												CacheItem.CacheState.NONE);
									}
								}
								change = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.audioCacheService;
			}
			return change;
		}

		@Override
		protected void onPostExecute(Boolean change)
		{
			if (!isCancelled() && change && owner.playlistView != null)
			{
				RecyclerView.Adapter adapter =
						owner.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both take the manager's
	 * current playlist, reapply the saved modes and sync it into the service. LOADED also saves it
	 * and refreshes the player UI. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends
			BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager.broadcast.PLAYLIST_LOADED" //$NON-NLS-1$
					.equals(action))
			{
				// Computed against the old playlist before it is replaced, so a service still on
				// the previous version of this list keeps receiving the new one.
				boolean playingThisPlaylist =
						!(audioService == null || audioService.getPlaylist() != null
								&& !audioService.getPlaylist().matches(playlist));
				// The modes are read before the swap, so the user's saved choices override
				// whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					savePlaylist();
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startTitleBlink();
					}
				}
			}
			else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" //$NON-NLS-1$
					.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager.broadcast.PLAYLIST_EXPANDED" //$NON-NLS-1$
					.equals(action))
			{
				// The EXPANDED path does not call savePlaylist, because expandPlaylist already
				// asked the manager to save after expanding.
				boolean playingThisPlaylist =
						!(audioService == null || audioService.getPlaylist() != null
								&& !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (playingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager.broadcast.PLAYLIST_SAVED" //$NON-NLS-1$
					.equals(action))
			{
				// Don't need to do anything
			}
			else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager.broadcast.ERROR" //$NON-NLS-1$
					.equals(action))
			{
				String statusString =
						intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS"); //$NON-NLS-1$
				if (statusString != null)
				{
					// PlaylistStatus.valueOf throws on a string that is not a constant name. Only
					// ERROR_EXPANDING ends the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action)) //$NON-NLS-1$
			{
			}
			else if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action)) //$NON-NLS-1$
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored while the
	 * service is on a different playlist, so another player's state never leaks into this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (!playingThisPlaylist)
			{
				return;
			}
			if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action)) //$NON-NLS-1$
			{
				String infoState =
						intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE"); //$NON-NLS-1$
				intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
				// The state arrives as an enum constant name, and valueOf turns it back into the
				// PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(infoState);
				switch (state)
				{
					// Preparing already shows the pause button and zeroes the position, before any
					// audio has started.
					case Preparing:
					{
						if (audioService != null)
						{
							String npt = audioService.getCurrentTitle();
							setTrackTitle(npt);
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00"); //$NON-NLS-1$
						break;
					}
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetTitleBlink();
						// On stop the title is blanked unless it is already the no_track
						// placeholder.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle(""); //$NON-NLS-1$
						}
						break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}
					default:
						break;
				}
				// Every state change redraws the rows so each row's playing or paused indicator
				// follows the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action)) //$NON-NLS-1$
			{
				if (seekBar != null)
				{
					int seekPosition =
							intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0); //$NON-NLS-1$
					seekBar.setProgress(seekPosition);
					String timeString = TimeFormatter.format(seekPosition);
					setCurrentTime(timeString);
				}
			}
			else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) //$NON-NLS-1$
			{
				String s =
						intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
				// An empty now-playing text shows no_track. A non-empty text that arrives while
				// the service is stopped and a real title is showing blanks the title instead.
				if (s == null || s.length() == 0)
				{
					s = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					s = ""; //$NON-NLS-1$
				}
				setTrackTitle(s);
			}
			else if ("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action)) //$NON-NLS-1$
			{
			}
			else if ("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action)) //$NON-NLS-1$
			{
				String error =
						intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE"); //$NON-NLS-1$
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon with the accent tint, while SHUFFLE keeps the current
	 * drawable and switches to the full text color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			Resources res = getResources();
			int color = accentTint;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					color = accentTint;
					ib.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = toolbarTextColor;
					break;
				default:
					ib.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
			}
			ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shuffles the local playlist when turning shuffle on. The service's playlist is shuffled too,
	 * but only when there is no local list or the two are not isSameTracks. Then the icon is
	 * updated, "PLAYLIST_MODE" is persisted and the optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		Playlist pl = playlist;
		if (pl != null)
		{
			pl.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				pl.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean mustShuffle =
						(pl == null || !servicePlaylist.isSameTracks(pl));
				if (mustShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * OFF uses the accent tint; ONE_TRACK and ALL_TRACKS use the text color, with ONE_TRACK
	 * switching to the repeat-one drawable. The final SRC_IN filter below is what stays applied in
	 * every branch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			Resources res = getResources();
			int color = accentTint;
			switch (repeatMode)
			{
				case OFF:
					color = accentTint;
					iv.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					color = toolbarTextColor;
					iv.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					color = toolbarTextColor;
					iv.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				default:
					iv.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first, then the local playlist, the icon and the "REPEAT_MODE"
	 * preference; a null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		Playlist pl = playlist;
		if (pl != null)
		{
			pl.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button code. The
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog alert =
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, okListener)
						.setNegativeButton(android.R.string.cancel,
								okListener).setOnCancelListener(cancelListener).create();

		alert.show();
	}

	/**
	 * The pause button shows only when asked for and the service is on this playlist; exactly one
	 * of play and pause is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean visible)
	{
		boolean showPause = false;
		if (visible && isPlayingThisPlaylist())
		{
			showPause = true;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The pending request is stored first so that any permission path can resume it. If storage
	 * permission is missing, a rationale dialog may come first; then the system request uses the
	 * REQUEST_CODE_SET_* value as its code, and onRequestPermissionsResult finishes the job. With
	 * permission already granted, it dispatches at once and clears the pending state.
	 */
	private void requestSetAsSound(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg =
						getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener =
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int button)
							{
								switch (button)
								{
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audioplayer_1591392106_31b2c2cb3b.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode
										);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				showPermissionDialog(msg, okListener, cancelListener);
				return;
			}
			// No explanation needed; request the permission
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		// Permission has already been granted
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_SET_ALARM:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String activityTitle =
				getString(R.string.Audioplayer_1591392106_31b2c2cb3b_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio"; //$NON-NLS-1$
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		String[] parentNames = res.getStringArray(R.array.activity_000_classes);
		return parentNames;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		String label = "material"; //$NON-NLS-1$
		return themeHelper.check(this, label);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Runs on return from the write-settings screen. If the grant is now present and both pending
	 * values are set, the set-as-sound request resumes, possibly leading on to the storage
	 * permission. A refusal just clears the pending state.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestSetAsSound(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play gives the service the local playlist and plays its current index, or track 0 when there
	 * is no playlist. Prev and next go to the service only when it is on this playlist; otherwise
	 * they just move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int currentTrack = 0;
					if (playlist != null)
					{
						currentTrack = playlist.getCurrentIndex();
					}
					intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", currentTrack); //$NON-NLS-1$
					intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
					startService(intent);
					String eventAction = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// isPlayingThisPlaylist is false without a service, so the service branch runs
				// only while audioService is set.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter =
								playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
								playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					String msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
				}
				else
				{
					String msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						String msg =
								getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, msg);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, msg);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, msg);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The menu item id is the track position set in onCreateItemContextMenu, and the group id
	 * selects the action. An item id of -1 and unknown groups go to super; every handled group
	 * returns true, even when its guard skipped the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int contextMenuIndex = item.getItemId();
		if (contextMenuIndex != -1)
		{
			int menuGroupId = item.getGroupId();
			int trackIndex = contextMenuIndex;
			switch (menuGroupId)
			{
				// Sound entries check the write-settings grant first and the storage permission
				// next, through requestSetAsSound.
				case MENU_GROUP_SOUND_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAsSound(REQUEST_CODE_SET_RINGTONE, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE,
									trackIndex);
						}
					}
					break;
				case MENU_GROUP_SOUND_NOTIFICATION:
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAsSound(REQUEST_CODE_SET_NOTIFICATION,
									trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(
									REQUEST_CODE_SET_NOTIFICATION, trackIndex);
						}
					}
					break;
				case MENU_GROUP_SOUND_ALARM:
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestSetAsSound(REQUEST_CODE_SET_ALARM, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM,
									trackIndex);
						}
					}
					break;
				case MENU_GROUP_SHARE_LINK:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						Playlist pl = playlist;
						if (pl != null)
						{
							AudioItem audioItem = pl.getItem(trackIndex);
							if (audioItem != null)
							{
								String text = describeNowPlaying(audioItem);
								// The fallback share text names the app only if the formatted line
								// comes out empty.
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to,
											AppInfo.appTitle(this, appName));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain"); //$NON-NLS-1$
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
				}
					break;
				case MENU_GROUP_TRACK_INFO:
				{
					Playlist pl = playlist;
					if (pl != null)
					{
						AudioItem audioItem = pl.getItem(trackIndex);
						if (audioItem != null)
						{
							// Setting the pending item before showDialog matters, because
							// onPrepareDialog reads it to start the lookup.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
					break;
				case MENU_GROUP_CACHE_PLAY:
				{
					Playlist pl = playlist;
					if (pl != null)
					{
						AudioItem audioItem = pl.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable()
								&& !audioItem.source.isLive())
						{
							// Each PendingIntent gets its own code from RequestCodes.next(), so
							// the play and the load intents are not merged with each other or with
							// earlier ones built from equal intents.
							int requestCode = RequestCodes.next();
							Playlist pendingPlaylist = pl;
							String pendingItemTitle = audioItem.title;
							Intent playIntent = new Intent(
									"com.solrivio.quran.uzbekmp3.audio.action.PLAY", null, //$NON-NLS-1$
									this, AudioService.class);
							playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", //$NON-NLS-1$
									trackIndex);
							playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
							if (pendingPlaylist != null)
							{
								playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", //$NON-NLS-1$
										pendingPlaylist.id);
							}
							// The play request carries the track index, playlist id, manager
							// action prefix, title and a pending load intent for the playlist
							// file. The whole request is handed to the cache service as the
							// autoplay intent for this url.
							playIntent.putExtra(
									"com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX", //$NON-NLS-1$
									Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.getActionPrefix());
							if (pendingItemTitle != null && !pendingItemTitle.isEmpty())
							{
								playIntent.putExtra(
										"com.solrivio.quran.uzbekmp3.extra.TITLE", //$NON-NLS-1$
										pendingItemTitle);
							}
							Intent loadPlaylistIntent =
									Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.createLoadIntent(this,
											PLAYLIST_FILENAME);
							int loadPlaylistCode = RequestCodes.next();
							PendingIntent loadPlaylistPendingIntent = PendingIntent
									.getService(this,
											loadPlaylistCode, loadPlaylistIntent, 0);
							playIntent
									.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT", //$NON-NLS-1$
											loadPlaylistPendingIntent);
							PendingIntent pendingServiceIntent =
									PendingIntent.getService(this,
											requestCode, playIntent, 0);
							if (pendingServiceIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.downloadFile(audioItem.url,
											false, true,
											pendingServiceIntent);
								}
								else
								{
									// Without a bound cache service the same request goes out as a
									// DOWNLOAD intent with AUTOPLAY set, so the cache service is
									// started to handle it.
									Intent intent = new Intent(
											"com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, //$NON-NLS-1$
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", //$NON-NLS-1$
											audioItem.url);
									intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", //$NON-NLS-1$
											true);
									intent.putExtra(
											"com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", //$NON-NLS-1$
											pendingServiceIntent);
									startService(intent);
								}
								String eventAction = getAnalyticsEventName();
								String activityTitle = getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
					break;
				case MENU_GROUP_CACHE_DOWNLOAD:
				{
					Playlist pl = playlist;
					if (pl != null)
					{
						AudioItem audioItem = pl.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable()
								&& !audioItem.source.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.url);
							}
							else
							{
								Intent intent = new Intent(
										"com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, //$NON-NLS-1$
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", //$NON-NLS-1$
										audioItem.url);
								intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", //$NON-NLS-1$
										false);
								startService(intent);
							}
						}
					}
				}
					break;
				case MENU_GROUP_CACHE_STREAM:
				{
					Playlist pl = playlist;
					// Cancelling a download needs a bound cache service; without one this entry
					// does nothing.
					if (pl != null && audioCacheService != null)
					{
						AudioItem audioItem = pl.getItem(trackIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
				}
					break;
				case MENU_GROUP_CACHE_DELETE:
				{
					Playlist pl = playlist;
					if (pl != null)
					{
						AudioItem audioItem = pl.getItem(trackIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(audioItem.url);
							}
							else
							{
								Intent intent = new Intent(
										"com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE", //$NON-NLS-1$
										null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", //$NON-NLS-1$
										audioItem.url);
								startService(intent);
							}
						}
					}
				}
					break;
				case MENU_GROUP_PLAYBACK_PLAY:
				case MENU_GROUP_PLAYBACK_PLAY_LIST:
				{
					playTrack(contextMenuIndex);
					String eventAction = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
					break;
				case MENU_GROUP_PLAYBACK_PAUSE:
				{
					// Pause and stop act only when the service is on this playlist and the chosen
					// row is playable.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isPlayable(contextMenuIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
					break;
				case MENU_GROUP_PLAYBACK_STOP:
				{
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isPlayable(contextMenuIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
					break;
				case MENU_GROUP_PLAYBACK_RESTART:
				{
					if (audioService != null && playlist != null)
					{
						boolean update = false;
						// On this playlist the service seeks to 0 and the cached progress is
						// zeroed. For another playlist only the cached progress is zeroed. The
						// rows redraw only if something changed.
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isPlayable(contextMenuIndex))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(
										playlist.getItemUrl(contextMenuIndex), 0);
							}
							update = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(
									playlist.getItemUrl(contextMenuIndex), 0);
							update = true;
						}
						if (update)
						{
							RecyclerView.Adapter adapter =
									playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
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
	 * Order matters here. The control stub is inflated before any button lookup, the recycler is
	 * set up before the playlist can reach refreshList, and the saved state is restored before the
	 * load decision reads showingTrackInfo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager =
				LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1591392106_31b2c2cb3b_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(listLayoutManager);

		// appName keeps its value if already set, and is filled only while it is still -1.
		if (appName == -1)
		{
			appName = AppInfo.appTheme(this);
		}

		boolean show = false;
		if (savedInstanceState != null)
		{
			show = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
			showingTrackInfo = show;
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$
			pendingTrackItem =
					savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
			// A lookup that was in progress when the activity was destroyed counts as a dialog to
			// show again.
			if (pendingTrackItem != null)
			{
				show = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
			statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
		}

		final Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a recreated activity does not replay
		// the auto-play request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack =
					intent.getIntExtra("AutoPlayTrack", -1); //$NON-NLS-1$
			boolean isNotification =
					intent.getBooleanExtra("fromNotification", false); //$NON-NLS-1$
		}

		playFirstPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file, and any
		// other playlist is built directly from the four resource arrays and shown at once. When
		// the manager is busy, the result arrives later through PlaylistManagerReceiver.
		if (!Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
					Playlist.needsExpansion(this,
							R.array.Audioplayer_1591392106_31b2c2cb3b_track_types,
							R.array.Audioplayer_1591392106_31b2c2cb3b_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The saved file is accepted up to 86,400,000 ms (24 hours) old; with the track
				// info dialog to reshow, the max age is 0 instead.
				long preferredAge = 86400000L;
				if (showingTrackInfo || show)
				{
					preferredAge = 0L;
				}
				loadPlaylistWithMaxAge(preferredAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_FOLDER;
				Playlist.PlaylistExpander tracks = expander.withResources(this,
						R.array.Audioplayer_1591392106_31b2c2cb3b_track_files,
						R.array.Audioplayer_1591392106_31b2c2cb3b_track_titles,
						R.array.Audioplayer_1591392106_31b2c2cb3b_track_descriptions,
						R.array.Audioplayer_1591392106_31b2c2cb3b_track_types);
				tracks.type = Playlist.PlaylistType.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.needsExpansion(this,
								R.array.Audioplayer_1591392106_31b2c2cb3b_track_types,
								R.array.Audioplayer_1591392106_31b2c2cb3b_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.show(this, ll);

		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's OK and cancel both clear showingTrackInfo so it is not reshown after
	 * recreation. Cancelling the progress dialog cancels the running lookup and drops the pending
	 * item.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
			}
				break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				String subtitle = getString(R.string.getting_track_info);
				pd.setMessage(subtitle);
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is pinned as an always-visible action with its own icon. Refresh is kept only when the
	 * playlist needs expansion; a deferred refresh animation starts here, once refreshMenuItem
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.show(this, ll);
	}

	/**
	 * A lookup still running is cancelled, and the service reference is dropped before the
	 * activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle entries leave handled false, so the item also reaches super. The repeat entries
	 * act only with a playlist present. Refresh saves the scroll position before expanding, so
	 * refreshList can restore it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
			}
				break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
			}
				break;
			case R.id.repeat_mode_off:
			{
				Playlist pl = playlist;
				if (pl != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
				break;
			case R.id.repeat_mode_all:
			{
				Playlist pl = playlist;
				if (pl != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
				break;
			case R.id.repeat_mode_single:
			{
				Playlist pl = playlist;
				if (pl != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
				break;
			case R.id.refresh:
			{
				saveScrollPosition();
				expandPlaylist();
				String eventAction = getAnalyticsEventName();
				String activityTitle = getActivityTitleForAnalytics();
				handled = true;
			}
				break;
			case R.id.goto_current_track:
				Toast
						.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			case R.id.share:
			{
				String text = ""; //$NON-NLS-1$
				// Share text prefers the service's current title with the url of named items, then
				// the local current item. If the result is empty, it falls back to the app title.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getCurrentTitle();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						text =
								getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isNamed())
					{
						if (text.length() > 0)
						{
							text += " "; //$NON-NLS-1$
						}
						text += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeNowPlaying(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.appTitle(this, appName));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain"); //$NON-NLS-1$
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
			}
				break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
				break;
			default:
				break;
		}
		boolean result = handled || super.onOptionsItemSelected(item);
		return result;
	}

	@Override
	public void onPause()
	{
		// The scroll position is saved on every pause, so restoreScrollPosition finds it after a
		// reload or refresh.
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section's heading, line and text are shown only when its value is
	 * non-empty. For the progress dialog, the lookup starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView tv =
							(TextView) trackInfoView
									.findViewById(R.id.title_text);
					if (tv != null)
					{
						boolean hasTitle =
								(trackInfoTitle != null && trackInfoTitle.length() > 0);
						String title =
								hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title);
						tv.setText(title);
					}

					View headingView =
							trackInfoView.findViewById(R.id.artist_heading);
					View lineView =
							trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scroll =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								// The scroll is posted so it runs after the new text has been laid
								// out; scrolling before layout would have nothing to scroll.
								scroll.post(new Runnable()
								{
									@Override
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					// Live items use the stream lookup unless their url equals lastBadHtml, in
					// which case empty stream info is shown directly. Assets open through the
					// playlist folder, for example "folder/name", and other files use the file
					// lookup.
					if (item.source.isLive())
					{
						if (hasNewHtml(item.url))
						{
							pendingTrackItem = item;
							Audioplayer_1591392106_31b2c2cb3b_StreamInfoListener listener =
									new Audioplayer_1591392106_31b2c2cb3b_StreamInfoListener(
											this, item);
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.url });
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.none());
						}
					}
					else
					{
						pendingTrackItem = item;
						Audioplayer_1591392106_31b2c2cb3b_FileInfoListener listener =
								new Audioplayer_1591392106_31b2c2cb3b_FileInfoListener(this,
										item);
						if (item.isAsset())
						{
							AssetInfoTask assetTask =
									new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								String filename = item.url;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) //$NON-NLS-1$
								{
									filename = folder + "/" + filename; //$NON-NLS-1$
								}
								AssetFileDescriptor afd = getAssets()
										.openFd(filename);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(
											new Audioplayer_1591392106_31b2c2cb3b_NoTrackInfoRunnable(
													this, item));
								}
							}
						}
						else
						{
							FileInfoTask fileTask =
									new FileInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] { item.url });
						}
					}
				}
				else
				{
					// A restored dialog with no item to look up posts a runnable built with this
					// activity.
					if (handler != null)
					{
						handler.post(
								new Audioplayer_1591392106_31b2c2cb3b_PendingTrackNullRunnable(
										this));
					}
				}
			}
				break;
			default:
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sm = item.getSubMenu();
			if (sm != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int toCheck =
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				item = sm.findItem(toCheck);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sm = item.getSubMenu();
			if (sm != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				item = sm.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An empty result array means the request was cancelled. The pending state is cleared
	 * afterwards for every code, including ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SET_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only for expandable playlists: after expansion it expands again, and after a save it reloads
	 * the file, accepting it up to 86,400,000 ms old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status =
					Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000L;
				loadPlaylistWithMaxAge(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause resets it.
		retainingInstance = true;
		Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	/**
	 * The keys must match those read in onCreate exactly. The scroll offset is read from the live
	 * view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem); //$NON-NLS-1$
		}
		outState.putString("LastBad7Html", lastBadHtml); //$NON-NLS-1$
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
		outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
		outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
		outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
		outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady); //$NON-NLS-1$
		outState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
		outState.putString("StatusText", statusText); //$NON-NLS-1$
	}

	/**
	 * Reads the player type preference, binds to the service unless already bound or binding, and
	 * registers the three local receivers once each. The last step refreshes the UI from whatever
	 * service state is known.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.START", null, this, //$NON-NLS-1$
					AudioService.class);
			intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED"); //$NON-NLS-1$
			filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
			filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
			filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
			filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR"); //$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
			filter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR"); //$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
			filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
			filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
			filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
			filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache sync, unbinds, unregisters the receivers and drops the cached title and seek bar
	 * views so onStart finds fresh ones.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable &&
				!Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		final boolean audioServiceConnected = serviceBound;
		if (audioServiceConnected)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 keeps the current control-bar background. The body text color goes to
	 * applyThemeColors, where -1 means resolve from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatch = swatchColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarSwatch);
			}
		}
		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Negative positions are ignored; any other row starts playback at that index.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		String eventAction = getAnalyticsEventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position, which onContextItemSelected reads back as the
	 * track index. Entries appear only for valid indexes, and the ringtone entry also requires
	 * telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		Playlist pl = playlist;
		if (pl != null)
		{
			if (pl.hasIndex(position))
			{
				AudioItem item = pl.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled)
				{
					if (hasTelephony())
					{
						menu.add(MENU_GROUP_SOUND_RINGTONE, position, 0,
								R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationSoundEnabled)
				{
					menu.add(MENU_GROUP_SOUND_NOTIFICATION, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled)
				{
					menu.add(MENU_GROUP_SOUND_ALARM, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(MENU_GROUP_SHARE_LINK, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}
