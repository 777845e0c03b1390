/*
 * An activity that lists audio tracks and plays them through a bound AudioService, with play,
 * pause, previous, next, shuffle, repeat and seek controls. The playlist is either built straight
 * from resource arrays in onCreate, or requested from
 * Audioplayer_1591392082_9ba7363049_PlaylistManager as a load or an expansion. The manager answers
 * with local broadcasts that replace the playlist field and pass it to the player service. Player
 * state reaches the screen through a second broadcast receiver and a runnable that reposts itself
 * each second to keep the seek bar and time labels current. Shuffle and repeat modes live in a
 * named preferences file, while scroll position and playback state live in the activity's own
 * preferences. Context-menu actions set a track as a tone after a settings and permission
 * sequence, share it, show a track-info dialog filled by background tasks, or send commands to
 * AudioCacheService.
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

import com.solrivio.quran.uzbekmp3.AudioService.PlaybackState;
import com.solrivio.quran.uzbekmp3.CacheItem.CacheState;
import com.solrivio.quran.uzbekmp3.Playlist.AdvanceReason;
import com.solrivio.quran.uzbekmp3.Playlist.PlaylistType;
import com.solrivio.quran.uzbekmp3.Playlist.RepeatMode;
import com.solrivio.quran.uzbekmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1591392082_9ba7363049
	extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the activity's managed dialogs. DIALOG_TRACK_INFO_PROGRESS shows a spinner while a
	 * task fetches track details, and showTrackInfo then swaps it for DIALOG_TRACK_INFO, whose
	 * text onPrepareDialog fills in.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It differs
	 * from the tone codes 1 to 3, which go to requestPermissions and come back through
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * These tone codes serve as permission request codes and as values of pendingRequestCode.
	 * requestSetTone and onRequestPermissionsResult map each one to a RingtoneManager type.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ALARM_SOUND = 3;

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id, and the menu item id
	 * carries the playlist position, because menu.add passes the position as the item id.
	 */
	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ID_ALARM_SOUND = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	private static final int GROUP_ID_PLAY_LOCAL_QUEUE = 11;
	private static final int GROUP_ID_CACHE = 12;
	private static final int GROUP_ID_PIN = 13;
	private static final int GROUP_ID_PLAY = 14;
	private static final int GROUP_ID_PLAY_CACHE_DIRECT = 15;
	private static final int GROUP_ID_PAUSE_CACHE_DIRECT = 16;
	private static final int GROUP_ID_STOP_CACHE_DIRECT = 17;
	private static final int GROUP_ID_RESUME_CACHE_DIRECT = 18;
	private static final int GROUP_ID_REMOVE = 19;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. Sent as the MAX_AGE_MILLISECS extra when loading the
	 * saved playlist file.
	 */
	private static final long MILLIS_PER_DAY = 86400000L;

	/**
	 * The playlist shown in the list. It is replaced when the manager broadcasts PLAYLIST_LOADED
	 * or PLAYLIST_EXPANDED, and by the service's own playlist when the two match on connection.
	 */
	private		Playlist					playlist;
	protected	RecyclerView				recyclerView;
	protected	LinearLayoutManager			layoutManager;
	/**
	 * Together with pendingTrackIndex, this carries a tone request across the confirmation dialog,
	 * the settings screen and the permission prompt. A value of -1 in either field means nothing
	 * is pending.
	 */
	private		int							pendingRequestCode = -1;
	private		int							pendingTrackIndex = -1;
				/**
				 * The item whose details are being fetched. It is non-null while the progress
				 * dialog is up, and it is saved in the instance state so the fetch restarts after
				 * the activity is recreated.
				 */
				AudioItem					pendingTrackInfoItem;
	private		PlayerType					playerType = PlayerType.STREAM;
	private		Toast						toast = null;
	/**
	 * accentColor and dimColor are overwritten in applyColors. They tint the transport buttons and
	 * the shuffle and repeat indicators.
	 */
	private		int							accentColor = -536870913;
	private		int							dimColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called and before the connection arrives.
	 * This stops onStart from binding a second time while a bind is still in flight.
	 */
	private		boolean						serviceBound = false;
	private		boolean						serviceBinding = false;
	private		boolean						ringtoneEnabled = false;
	private		boolean						notificationEnabled = false;
	private		boolean						alarmEnabled = false;
	private		boolean						shareEnabled = true;
	private		boolean						shareOptionEnabled = true;
	/**
	 * Toggled by the blinker on each tick, so the current-time label flashes while playback is
	 * paused.
	 */
	private		boolean						blinkVisible = false;
	private		boolean						retainingInstance;
	/**
	 * True when the resource track list needs expanding by the playlist manager. When set, onStop
	 * saves the playlist and onRestart reloads or re-expands it.
	 */
	private		boolean						playlistExpandable;
				/**
				 * True while the track-info dialog should be shown. It is cleared by the dialog's
				 * OK button or by cancelling it, and it is saved so a recreated activity can show
				 * the dialog again.
				 */
				boolean						showingTrackInfo;
	/**
	 * Records a request to show the refresh spinner that arrived before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private		boolean						startProgressWhenReady;
	/**
	 * Decides whether the refresh action stays in the options menu. It is true for expandable
	 * playlists and restored from instance state.
	 */
	private		boolean						needRefreshAction;
	private		boolean						autoPlayPending;
				/**
				 * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState
				 * and reapplied when the dialog is prepared, so a rotation keeps the reading
				 * position.
				 */
				int							trackInfoScrollY;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
	 * once, in refreshList or on service connection, and then reset to -1.
	 */
	private     int							autoPlayTrack = -1;
	private		int							lastRotation = -1;
	private		int							swatchColor;
	private		AudioService				audioService;
	private		MenuItem					refreshItem;
	private		ImageButton					playButton;
	private		ImageButton					pauseButton;
	private		TextView					totalTimeView;
	private		TextView					currentTimeView;
	private		TextView					trackTitleView;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no-track string to decide whether a title may be replaced or blanked.
	 */
	private		String						statusText;
				String						trackInfoTitle;
				String						trackInfoAlbum;
				String						trackInfoArtist;
				String						trackInfoYear;
				String						trackInfoShoutcast;
				String						trackInfoDescription;

	private     AudioCacheService			audioCacheService;
	private     CacheConnection				cacheConnection;
	private     boolean						cacheBound;
	private     CacheSyncTask				cacheSyncTask;
	/**
	 * Compared with a live item's URL in isDifferentFromLastHtml, and saved and restored with the
	 * instance state. The field is volatile because track-info work runs off the main thread.
	 */
	volatile	String						lastBad7Html;

	private     View						trackInfoView;
	private     LocalBroadcastManager		localBroadcastManager;
	private     PlaylistManagerReceiver		playlistManagerReceiver;
	private     AudioServiceReceiver		audioServiceReceiver;
	private     SetRingtoneReceiver			setRingtoneReceiver;
				TrackInfoTask				trackInfoTask;
	private		SeekBar						seekBar;
	
	/**
	 * Stays -1 until onCreate resolves it through AppInfo.appTheme. It is used to pick the app
	 * title for the share fallback text.
	 */
	int appId = -1;

	private static boolean firstLaunch = true;

	/**
	 * A static checker shared by every instance of this activity. isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Name of the private preferences file holding shuffle and repeat modes. It is separate from
	 * getPreferences, which holds the list index and playback state.
	 */
	private static final String pref_file = "com.solrivio.quran.uzbekmp3.AudioActivity";
	private static final String currentTrackPref = "currentTrack";
	private static final String playlistModePref = "PLAYLIST_MODE";
	private static final String repeatModePref = "REPEAT_MODE";
	private static final String listIndexPref = "listIndex";
	private static final String playerStatePref = "playerState";


	/**
	 * Created while the activity is constructed, so it posts to the main thread. Callbacks from
	 * background info tasks use it to touch dialogs safely.
	 */
	private final Handler handler = new Handler();
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(pref_file, Context.MODE_PRIVATE);
	}

	/**
	 * The runnable flips the current-time label between visible and invisible on every blinker
	 * tick. stopBlink stops it and forces the label back to visible.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Resets the controls to an idle state ("0:00", the no-track title, seek disabled) when there
	 * is no service or the service plays another playlist. Otherwise it copies duration and
	 * progress from the service. The service reports an unknown time as -1, which is shown as
	 * "0:00". Example: progress 65000 with duration 180000 sets the seek max to 180000 and the
	 * labels through TimeFormatter.
	 */
	private void updateServiceState()
	{
		// Looked up again on every call because onStop nulls seekBar. If the layout has no seek
		// bar, nothing else is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrent())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				// Redraws every row so no row keeps showing a playing state while this playlist is
				// idle.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service title is written only when no title is shown yet or the
					// placeholder is showing. This keeps a now-playing text set by a broadcast
					// from being overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getCurrentTitle());
					int currentTime = audioService.getProgress();
					String timeText;
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						timeText = TimeFormatter.format(currentTime);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);

					int trackTime = audioService.getDuration();
					String totalTimeText;
					if (trackTime != -1)
						totalTimeText = TimeFormatter.format(trackTime);
					else
						totalTimeText = "0:00";
					setTotalTime(totalTimeText);

					// Starts the once-per-second progressUpdater chain. The updater keeps
					// reposting itself only while the service reports that it is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A user drag seeks the service only when this playlist is the one playing. The
				// time label follows the drag whenever a service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrent())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Background task callbacks call this method. The task and pending item are cleared at once,
	 * and all dialog work is posted to the main-thread handler. The runnable replaces the progress
	 * dialog with DIALOG_TRACK_INFO after storing the title, the stream statistics and the tags in
	 * the trackInfo fields, which onPrepareDialog reads.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// The check compares by identity with ShoutcastInfo.none(). That value
					// carries no stream details.
					if (info != null && info != ShoutcastInfo.none())
					{
						String br = System.getProperty("line.separator");
						String infoText;

						// Example: title "Radio" with stream description "Talk" gives "Radio", two
						// line breaks, then "Talk". An empty description leaves only the title.
						if (info.getDescription().length() > 0)
							infoText = item.title + br + br + info.getDescription();
						else
							infoText = item.title;
						trackInfoTitle = infoText;

						// An onlineStatus of 0 counts as offline. Any other value counts as
						// online.
						boolean isOnline = (info.onlineStatus != 0);
						int listening = info.currentListeners;
						int peakListeners = info.peakListeners;
						int maxListeners = info.maxListeners;
						int uniqueListeners = info.totalListeners;
						int bitrate = info.bitrate;
						infoText = getString(isOnline ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + br;
						infoText += getString(R.string.metadata_current_listeners, listening, uniqueListeners) + br;
						infoText += getString(R.string.metadata_peak_listeners, peakListeners) + br;
						infoText += getString(R.string.metadata_max_listeners, maxListeners) + br;
						infoText += getString(R.string.metadata_bitrate, bitrate);
						trackInfoShoutcast = infoText;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Tags are null for live streams, so their artist, album and year sections end
					// up empty and hidden.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					// A newly fetched dialog always opens scrolled to the top. A non-zero offset
					// only comes from the instance state.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.url);
				}
			});
	}

	/**
	 * SHUFFLE keeps the current drawable and only applies the accent tint. SEQUENTIAL and any
	 * other mode reset the drawable and apply the dim tint.
	 */
	private void updateShuffleIcon(ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			switch (mode)
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
			}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
	 * persists the mode name and shows a toast when a message is given. Menu selections pass null,
	 * so they change the mode without a toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage)
	{
		Playlist servicePlaylist = null;

		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			boolean shouldShuffle = true;

			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				// If isSameTracks reports that the service holds the same tracks, it is not
				// shuffled a second time. After onServiceConnected the two fields can even refer
				// to the same object, which was already shuffled above.
				if (playlist != null && servicePlaylist.isSameTracks(playlist))
					shouldShuffle = false;
				if (shouldShuffle)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so getSavedShuffleMode reads the new value at once,
				// including from onPrepareOptionsMenu.
				editor.putString(playlistModePref, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * OFF and the default case show a dimmed repeat icon. ALL_TRACKS shows the same icon with the
	 * accent tint, and ONE_TRACK switches to the repeat-one drawable with the accent tint.
	 */
	private void updateRepeatIcon(RepeatMode mode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			switch (mode)
			{
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
			}
	}

	/**
	 * Pushes the mode to the service first and then to the local playlist, so both follow it even
	 * when they are different objects. The mode name is then persisted, and getRepeatMode reads it
	 * from there.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(repeatModePref, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The pause button shows only when the caller says playback can pause and this playlist is the
	 * one the service plays. In every case exactly one of the two buttons is visible. Both views
	 * are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean canPause)
	{
		boolean showPause = canPause && isPlayingCurrent();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Most UI updates are gated on this check, so playback of another screen's playlist does not
	 * drive this screen. It returns false when either object is null.
	 */
	private boolean isPlayingCurrent()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * A null string returns false. A live item with a null URL therefore skips the stream fetch
	 * and shows the dialog without stream data.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		return (html != null && !html.equals(lastBad7Html));
	}

	/**
	 * Stores the pending request and asks for confirmation. OK opens the system write-settings
	 * screen for this package, and onActivityResult resumes at requestSetTone if access was
	 * granted. Cancel, the back button or a dismissal clears the pending fields.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI sends the settings screen straight to this app's
								// entry.
								intent.setData(Uri.parse("package:com.solrivio.quran.uzbekmp3"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * The same click listener handles both buttons and tells them apart by the which argument:
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener
	)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks that storage is mounted, a playlist exists, the index is valid, the item exists and
	 * is not a live stream, and, for ringtones, that the device has a phone. Only then does it
	 * start SetRingtoneService with the item, the playlist folder and the tone type. Each failure
	 * shows a long toast.
	 */
	private void setAsTone(int ringtoneType, int trackIndex)
	{
		String msg;
		int duration = Toast.LENGTH_LONG;
		AudioItem audioItem = null;

		// getToneName throws IllegalArgumentException for unknown types. Only TYPE_RINGTONE,
		// TYPE_NOTIFICATION and TYPE_ALARM may reach the messages that use it.
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				if (playlist.hasIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);

				if (audioItem != null)
				{
					if (audioItem.source.isLive())
					{
						msg = getString(R.string.unable_to_set_live_stream, getToneName(ringtoneType));
						Toast.makeText(this, msg, duration).show();
					}
					else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				}
				else
				{
					msg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, duration).show();
				}
			}
			else
			{
				msg = getString(R.string.error_no_playlist);
				Toast.makeText(this, msg, duration).show();
			}
		}
		else
		{
			msg = getString(R.string.unable_to_set_no_external_storage, getToneName(ringtoneType));
			Toast.makeText(this, msg, duration).show();
		}
	}

	/**
	 * The pending fields are stored first because the permission answer arrives later in
	 * onRequestPermissionsResult, which reads pendingTrackIndex. The early return leaves them set
	 * for that callback. When the permission is already granted, the tone is set at once and the
	 * pending fields are cleared.
	 */
	private void requestSetTone(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audioplayer_1591392082_9ba7363049.this,
												new String[]		{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);

				// requestCode is an app defined int constant. The callback method gets the
				// result of the request.
			}
			return;
		}

		// Permission has already been granted
		switch (requestCode)
		{
			case REQUEST_CODE_RINGTONE:
				setAsTone(RingtoneManager.TYPE_RINGTONE, trackIndex);
				break;

			case REQUEST_CODE_NOTIFICATION_SOUND:
				setAsTone(RingtoneManager.TYPE_NOTIFICATION, trackIndex);
				break;

			case REQUEST_CODE_ALARM_SOUND:
				setAsTone(RingtoneManager.TYPE_ALARM, trackIndex);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * setTotalTime, setCurrentTime and setTrackTitle each find their view lazily and do nothing if
	 * the view is missing from the layout.
	 */
	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored before the view lookup, so it holds the latest title even when the
		// view is missing.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * One Toast instance is reused, so quick repeated taps replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file. The outcome comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1591392082_9ba7363049_PlaylistManager.class);
		intent.putExtra(	"com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
				"Audioplayer_1591392082_9ba7363049_playlist.json");
		intent.putExtra(	"com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds a playlist from the expander's id, type, current modes and source class, and
	 * publishes it as the manager's current playlist. It then sends the resource array ids for the
	 * manager to expand, with the result saved to the same JSON file. The refresh spinner stays up
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1591392082_9ba7363049_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audioplayer_1591392082_9ba7363049/playlist_7";
		expander.type = PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.source = getClass().getName();

		Audioplayer_1591392082_9ba7363049_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra( "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1591392082_9ba7363049_track_files);
		intent.putExtra( "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1591392082_9ba7363049_track_titles);
		intent.putExtra( "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1591392082_9ba7363049_track_descriptions);
		intent.putExtra( "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1591392082_9ba7363049_track_types);
		intent.putExtra( "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
				"Audioplayer_1591392082_9ba7363049_playlist.json");
		intent.putExtra( "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Before onCreateOptionsMenu has run, refreshItem is null. The request is then recorded in
	 * startProgressWhenReady and replayed once the menu exists.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist on later calls, then
	 * restores the saved scroll position. A pending autoplay runs only when the service is
	 * stopped, or paused on a different playlist, so a paused session of this playlist is not
	 * restarted. Example: launched with AutoPlayTrack 3 while the service is Stopped, this calls
	 * playTrack(3) and resets autoPlayTrack to -1.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audioplayer_1591392082_9ba7363049));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListIndex();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !isSamePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Reads the row saved by saveListIndex, defaulting to 0. Both methods use getPreferences, not
	 * getPrefs.
	 */
	private void restoreListIndex()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt(listIndexPref, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
	 * visible, and that case is stored as 0. The playback state name and the current index are
	 * saved in the same commit.
	 */
	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(listIndexPref, index);

					if (playlist != null)
					{
						editor.putString(playerStatePref, playlist.playbackState.name());
						editor.putInt(currentTrackPref, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The stored default is SEQUENTIAL, so the result is null only when getPrefs returns null.
	 * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
	 */
	private ShuffleMode getSavedShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr =
					prefs.getString(	playlistModePref,
							ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeStr);
		}

		return mode;
	}

	/**
	 * Persisted preferences take priority. The playlist, then the service, then SEQUENTIAL are
	 * consulted only when no saved mode is available.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = getSavedShuffleMode();

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Same rules as getSavedShuffleMode, with OFF as the stored default.
	 */
	private RepeatMode getSavedRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr =
					prefs.getString(
							repeatModePref,
							RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeStr);
		}

		return mode;
	}

	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = getSavedRepeatMode();

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}

		return mode;
	}

	// Starts the given track and binds to the player service if it is not bound yet.
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// The track is taken from the adapter. Nothing is sent unless both the track and
		// audioService are non-null, so a tap before the service connects only moves the current
		// index.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null)
			track = (AudioItem)adapter.getItem(trackIndex);

		if (track != null && audioService != null)
		{
			// The service gets this playlist, starts at position 0 and has autoplay turned off.
			// startService keeps the service running after this activity unbinds, and TRACK_INDEX
			// tells it which track to play.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateServiceState();
		}
	}

	/**
	 * Connection callbacks for the player service. The service comes from the binder's serviceRef,
	 * and its get may yield null, so later steps check audioService for null.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			updateServiceState();

			// If this playlist is paused in the service, the time label starts blinking at once,
			// matching what the Paused broadcast does.
			if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			// Adopt the service's playlist when it is the same as the activity's one; otherwise hand
			// the activity's playlist to the service if the service has none.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Unlike refreshList, this runs the pending autoplay without checking the
				// service's playback state. Whichever path runs first consumes it by resetting the
				// fields.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons are refreshed from the saved modes, which may differ from an adopted
			// service playlist's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Repeats every 1000 ms while the service is playing. The chain ends after a pause, when the
	 * service is gone, or once onStop sets seekBar to null. A progress of -1 is shown as "0:00".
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
					int currentTime = audioService.getProgress();
					String timeText;
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						timeText = TimeFormatter.format(currentTime);
					}
					else
					{
						seekBar.setProgress(currentTime);
						timeText = "0:00";
					}
					setCurrentTime(timeText);

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * On connection, the cache service switches to the shared "audio_cache.dat" file and merges
	 * this screen's own cache file into it, then deletes that file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audioplayer_1591392082_9ba7363049_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheConnection = null;
		}
	};

	/**
	 * The playlist is passed through the static setCurrentPlaylist before startService, so it is
	 * in place when the SAVE intent is delivered.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1591392082_9ba7363049_PlaylistManager.class);
		intent.putExtra(	"com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
				"Audioplayer_1591392082_9ba7363049_playlist.json");
		Audioplayer_1591392082_9ba7363049_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Save the playlist if it is expandable, cancel the cache sync task, unbind the player
	// service and unregister the receivers.
	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager reports that a save or an expansion is in progress.
		if (playlistExpandable && !Audioplayer_1591392082_9ba7363049_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Stop a previously running cache sync async task if there was one.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (serviceBound)
		{
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// onStart registers these three receivers again, so broadcasts sent while the activity is
		// stopped are not delivered here.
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

		// Dropping seekBar also ends the progressUpdater chain, which does nothing without a seek
		// bar. onStart looks both views up again through updateServiceState.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getToneName(int toneType)
	{
		int id;

		switch (toneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + toneType);
		}

		return getString(id);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Before API 23 (M) there is no separate write-settings permission, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A null TelephonyManager counts as having a phone. Only devices that report PHONE_TYPE_NONE
	 * are treated as phoneless.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Hands a newly loaded playlist to the player service, moving its current track to the
	// track the service is playing when the service's playlist is the same one.
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// If the service has no playlist, the new one is handed over directly with no index
			// matching.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				if (servicePlaylist != newPlaylist)
				{
					// A service playing an unrelated playlist is left alone. It keeps its own
					// playlist and does not receive the new one.
					if (!servicePlaylist.matches(newPlaylist))
						return;

					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is kept if its item is still the track the
					// service holds. Otherwise the current item is looked up in the new list,
					// first as an item and then by URL. Example: the service index is -1 and the
					// current URL sits at position 2 of the new list, so the new list's current
					// index becomes 2.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem trackInfo = audioService.getCurrentItem();
						if (trackInfo != null)
						{
							trackIndex = newPlaylist.indexOf(trackInfo);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUrl(trackInfo.url);
						}
						else
							trackIndex = -1;
					}

					// An index still at -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.hasIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other position plays
	 * that track.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry stores the row position as its item id, and onContextItemSelected relies on that.
	 * The ringtone entry also needs a device with a phone, matching the check in setAsTone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.hasIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu
						.setHeaderTitle(audioItem.title);
				menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu
						.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone())
				menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Item id -1 is passed to super. Groups handled here return true. A command intent built
	 * inside the switch is started afterwards, and a control intent takes precedence over a cache
	 * intent.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			Intent ctlIntent = null;
			Intent cacheIntent = null;
			switch (item.getGroupId())
			{
				case GROUP_ID_RINGTONE:
					// If settings are already writable, the request goes straight to the
					// storage-permission step. Otherwise the write-settings screen comes first,
					// and onActivityResult continues from there.
					if (ringtoneEnabled)
						if (canWriteSettings())
							requestSetTone(REQUEST_CODE_RINGTONE, itemId);
						else
							requestWriteSettings(REQUEST_CODE_RINGTONE, itemId);
					break;

				case GROUP_ID_NOTIFICATION_SOUND:
					if (notificationEnabled)
						if (canWriteSettings())
							requestSetTone(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
						else
							requestWriteSettings(REQUEST_CODE_NOTIFICATION_SOUND, itemId);
					break;

				case GROUP_ID_ALARM_SOUND:
					if (alarmEnabled)
						if (canWriteSettings())
							requestSetTone(REQUEST_CODE_ALARM_SOUND, itemId);
						else
							requestWriteSettings(REQUEST_CODE_ALARM_SOUND, itemId);
					break;

				case GROUP_ID_SHARE:
					if (shareEnabled)
					{
						String msg;
						int duration = Toast.LENGTH_LONG;
						AudioItem audioItem = null;

						if (playlist != null)
						{
							audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String mediaTitle = buildNowPlayingText(audioItem);

								// Falls back to a "listening to" line with the app title when the
								// built text is empty.
								if (mediaTitle.length() == 0)
									mediaTitle = getString(R.string.listening_to, AppInfo.appTitle(this, appId));

								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, mediaTitle);
								startActivity(sendIntent);
							}
							else
							{
								msg = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, msg, duration).show();
							}
						}
						else
						{
							msg = getString(R.string.error_no_playlist);
							Toast.makeText(this, msg, duration).show();
						}
					}
					break;

				case GROUP_ID_PLAY:
				case GROUP_ID_PLAY_CACHE_DIRECT:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Queues a download of the remote track whose completion should start playback.
				// The play intent carries the index, player type, playlist id, manager prefix,
				// title and a nested PendingIntent that reloads the playlist from its JSON file.
				// Each PendingIntent gets a fresh request code from RequestCodes.next. Android
				// treats PendingIntents with equal intents and the same request code as one, so
				// fresh codes keep them apart.
				case GROUP_ID_PLAY_LOCAL_QUEUE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						// Queue a download of a remote track that starts playing once it is available
						if (audioItem != null && audioItem.isNamed() && !audioItem.source.isLive())
						{
							int streamPlayPendingId = RequestCodes.next();

							// This local variable shadows the field for the rest of the block.
							Playlist playlist = this.playlist;
							String streamPlayIntentTitle = audioItem.title;

							Intent streamPlayPendingIntent =
									new Intent( "com.solrivio.quran.uzbekmp3.audio.action.PLAY", null,
											this, AudioService.class);

							streamPlayPendingIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", itemId);
							streamPlayPendingIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

							if (playlist != null)
								streamPlayPendingIntent.putExtra(	"com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID",
										playlist.id);
							streamPlayPendingIntent.putExtra(
									"com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX",
									Audioplayer_1591392082_9ba7363049_PlaylistManager.getPackagePrefix());
							if (streamPlayIntentTitle != null && !streamPlayIntentTitle.isEmpty())
								streamPlayPendingIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", streamPlayIntentTitle);

							// Now add the reload-from-backup information to the play intent.
							Intent intent = Audioplayer_1591392082_9ba7363049_PlaylistManager.loadIntent(
									this, "Audioplayer_1591392082_9ba7363049_playlist.json");
							streamPlayPendingIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), intent, 0));

							PendingIntent streamPlayPendingResultIntent =
									PendingIntent.getService(
											this,
											streamPlayPendingId,
											streamPlayPendingIntent,
											0);

							if (streamPlayPendingResultIntent != null)
							{
								// A bound cache service gets the download call directly. Otherwise
								// a DOWNLOAD intent carrying the same autoplay PendingIntent
								// starts the service.
								if (audioCacheService != null)
								{
									// Tell the cache manager to queue the download with autoplay info
									audioCacheService.downloadFile(
											audioItem.url,
											false,
											true,
											streamPlayPendingResultIntent);
								}
								else
									startService(
											new Intent(
													"com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class)
													.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url)
													.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true)
													.putExtra(
															"com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT",
															streamPlayPendingResultIntent));
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

				// A bound cache service downloads directly. Otherwise cacheIntent is started after
				// the switch. Live or unnamed items are skipped.
				case GROUP_ID_CACHE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isNamed() && !audioItem.source.isLive())
							if (audioCacheService == null)
								cacheIntent =
										new Intent(
												"com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
												AudioCacheService.class)
												.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url)
												.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);
							else
								audioCacheService.download(audioItem.url);
					}
				}
				break;

				// Acts only when the cache service is bound, and has no intent fallback.
				case GROUP_ID_PIN:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
							audioCacheService.download(audioItem.url);
					}
				}
				break;

				// Deletes the cached file, either directly through the bound service or by
				// starting a DELETE intent after the switch.
				case GROUP_ID_REMOVE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
							if (audioCacheService == null)
								cacheIntent =
										new Intent(
												"com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE", null, getApplicationContext(),
												AudioCacheService.class)
												.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url);
							else
								audioCacheService.deleteFile(audioItem.url);
					}
				}
				break;

				// Pause and stop act only when this playlist is the one playing and the item is
				// playable. The service intent is started after the switch.
				case GROUP_ID_PAUSE_CACHE_DIRECT:
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						ctlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
					break;

				case GROUP_ID_STOP_CACHE_DIRECT:
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						ctlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
					break;

				// When this playlist is playing the item, the service seeks to 0 and the cache
				// progress for the item is reset. Otherwise only the cache progress is reset, and
				// only if the cache service is bound. The list is redrawn only if something
				// changed.
				case GROUP_ID_RESUME_CACHE_DIRECT:
				{
					if (audioService != null && playlist != null)
					{
						boolean needListUpdate = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
							needListUpdate = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
							needListUpdate = true;
						}
						if (needListUpdate)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				// Stores the item and shows the progress dialog. onPrepareDialog then starts the
				// fetch task suited to the item's source.
				case GROUP_ID_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			if (ctlIntent != null)
				startService(ctlIntent);
			else if (cacheIntent != null)
				startService(cacheIntent);

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Binds with the START action unless a bind is done or in flight. It registers receivers for
	 * player, ringtone and playlist-manager broadcasts, then syncs the controls with whatever
	 * state the service is in.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get the current audio type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent =
					new Intent("com.solrivio.quran.uzbekmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter(
							"com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(
						audioServiceReceiver,
						intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter(
							"com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver,
						intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver,
						intentFilter);
		}

		// Update the display for the current state of the service
		updateServiceState();
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * current playlist, NOT_LOADED falls back to expanding from resources, and ERROR may hide the
	 * refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isSamePlaylist = true;
				// Evaluated as audioService == null || (service playlist non-null && not
				// matching). isSamePlaylist is computed before the field is replaced, so it
				// compares against the old playlist. A null service makes it false, which guards
				// the audioService calls below.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist))
					isSamePlaylist = false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audioplayer_1591392082_9ba7363049_PlaylistManager.getCurrentPlaylist();

				if (newList != null)
				{
					playlist = newList;
					// The saved modes override whatever modes the loaded file carried, so the
					// user's choice survives a reload.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved back at once. Expansion skips this step because
					// the manager was sent SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateServiceState();

					if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == PlaybackState.Paused)
						if (blinker != null)
							blinker.start();
				}
			}
			else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the playlist is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption steps as LOADED, without saving. The spinner is hidden whether or
				// not a playlist was returned.
				boolean isSamePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist))
					isSamePlaylist = false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audioplayer_1591392082_9ba7363049_PlaylistManager.getCurrentPlaylist();

				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshItem();
			}
			else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString =
						intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for an unknown status name. Only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Ignore any audio changes broadcast if another playlist is playing or the service
			// failed to start.
			if (isPlayingCurrent())
			{
				// Process the message
				if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action))
				{
					final String state = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
					intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

					switch (PlaybackState.valueOf(state))
					{
						// Preparing shows the pause button and resets progress, so the controls
						// react before audio starts.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getCurrentTitle());
							updatePlayPauseButtons(true);
							stopBlink();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;

						case Playing:
							updateServiceState();
							updatePlayPauseButtons(true);
							stopBlink();
							break;

						// Paused starts the blinking time label, and Playing and Stopped stop it.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
								blinker.start();
							break;

						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlink();

							// Reset the title if we were not disabled
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

						default:
							break;
					}

					// Runs after every state change, so each row can redraw its playing or paused
					// marker.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is in milliseconds and defaults to 0 when the extra is
						// missing.
						int timeInMilliSeconds = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(timeInMilliSeconds);
						setCurrentTime(TimeFormatter.format(timeInMilliSeconds));
					}
				}
				else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String msg = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");
					if (msg != null && msg.length() != 0)
					{
						// Blank the title out when stopped, unless it shows the no-track text
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
							msg = "";
					}
					else
						msg = getString(R.string.no_track);

					setTrackTitle(msg);
				}
				else if ("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action))
				{
					// A playback error message replaces the title text.
					final String errorMessage = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with the service's
	 * playback. For each playlist item that has a cache record, a finished entry whose file is
	 * missing loses its finished flag. A DOWNLOADED entry becomes finished if its file exists, or
	 * is reset to NONE if not. If CachePolicy.keepDownloaded() is false, no file is checked, so
	 * every finished entry is unmarked.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean doUpdate = false;

			if (playlist != null && audioCacheService != null)
			{
				boolean verifyDownloadedFiles = CachePolicy.keepDownloaded();
				boolean autostartStreams = CachePolicy.downloadQueued();

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlaylistPlaying = (playlist.matches(servicePlaylist));
					// When another playlist is playing, serviceTrack is AudioItem.empty(). No item
					// matches it, so every PLAYING or STREAMING entry here is set to STOPPED.
					AudioItem serviceTrack = (isPlaylistPlaying) ?
							audioService.getCurrentItem() :
							AudioItem.empty();

					final int count = playlist.size();

					for (int index = 0; index < count; index++)
					{
						// Checked on every item so that cancel(true) from onStop ends the loop
						// early.
						if (isCancelled())
							break;

						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String filePath = audioItem.url;
							boolean doesServiceItemMatch = audioItem.isSame(serviceTrack);

							if (audioCacheService.hasItem(filePath))
							{
								CacheItem item = audioCacheService.getItem(filePath);

								if (item.finished)
								{
									boolean networkCached = false;

									if (verifyDownloadedFiles && audioCacheService != null)
									{
										if (item.path != null && item.path.length() > 0)
											networkCached =
													(new File(audioCacheService.getItemPath(item.path))).exists();
									}

									if (!networkCached)
									{
										audioCacheService.setItemFinished(filePath, false);
										doUpdate = true;
									}
								}
								else if (item.state == CacheState.DOWNLOADED)
								{
									boolean networkCached = false;

									if (verifyDownloadedFiles && audioCacheService != null)
									{
										if (item.path != null && item.path.length() > 0)
											networkCached =
													(new File(audioCacheService.getItemPath(item.path))).exists();
									}

									if (networkCached)
									{
										audioCacheService.setItemFinished( filePath, true);
									}
									else
										audioCacheService.setItemStatus(filePath, CacheState.NONE);
									doUpdate = true;
								}

								CacheState state = item.state;
								// With CachePolicy.downloadQueued(), queued named non-live items
								// start downloading. A PLAYING or STREAMING entry that is not the
								// service's current track becomes STOPPED.
								if (autostartStreams && state == CacheState.QUEUED)
								{
									if (audioItem.isNamed() && !audioItem.source.isLive())
										audioCacheService.download(filePath);
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
								{
									if (!isPlaylistPlaying || !doesServiceItemMatch)
									{
										audioCacheService.setItemStatus(filePath, CacheState.STOPPED);
										doUpdate = true;
									}
								}
							}

							// Correct the play/pause state as well
							if (isPlaylistPlaying && doesServiceItemMatch)
							{
								// The item the service is on gets STREAMING or PLAYING to match
								// the service, or PAUSED when it is paused. A stopped service
								// leaves the status as is.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										audioCacheService.setItemStatus(filePath, CacheState.STREAMING);
									else
										audioCacheService.setItemStatus(filePath, CacheState.PLAYING);
									doUpdate = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setItemStatus(filePath, CacheState.PAUSED);
									doUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the file checks run, and no play status is changed.
					final int count = playlist.size();

					for (int index = 0; index < count; index++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String filePath = audioItem.url;

							if (audioCacheService.hasItem(filePath))
							{
								CacheItem item = audioCacheService.getItem(filePath);

								if (item.finished)
								{
									boolean networkCached = false;

									if (verifyDownloadedFiles && audioCacheService != null)
									{
										if (item.path != null && item.path.length() > 0)
											networkCached =
													(new File(audioCacheService.getItemPath(item.path))).exists();
									}

									if (!networkCached)
									{
										audioCacheService.setItemFinished(filePath, false);
										doUpdate = true;
									}
								}
								else if (item.state == CacheState.DOWNLOADED)
								{
									boolean networkCached = false;

									if (verifyDownloadedFiles && audioCacheService != null)
									{
										if (item.path != null && item.path.length() > 0)
											networkCached =
													(new File(audioCacheService.getItemPath(item.path))).exists();
									}

									if (networkCached)
									{
										audioCacheService.setItemFinished(filePath, true);
									}
									else
										audioCacheService.setItemStatus(filePath, CacheState.NONE);
									doUpdate = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
			}

			// Tells onPostExecute whether any record changed. The adapter is redrawn only for true
			// and only if the task was not cancelled.
			return Boolean.valueOf(doUpdate);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object updateRequired)
		{
			if (!isCancelled())
			{
				if ((Boolean)updateRequired && recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audioplayer_1591392082_9ba7363049_activity_title);
	}

	/**
	 * Dispatches the transport and mode buttons. Previous and next ask the service when this
	 * playlist is playing, and otherwise only move the local selection and redraw.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					// The playlist is handed to the service before the play intent, so the service
					// plays the current index of this list. That index is 0 if there is no
					// playlist.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", currentIndex);
						intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
						startService(intent); // onStartCommand() handles play based on intent content
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					break;

				case R.id.stop:
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					break;

				case R.id.prev:
					if (isPlayingCurrent())
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.next:
					if (isPlayingCurrent())
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					else if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.indicator_shuffle:
				{
					ShuffleMode mode = getShuffleMode();

					// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF →
					// ONE_TRACK → ALL_TRACKS → OFF, and each change shows a toast.
					if (mode == ShuffleMode.SEQUENTIAL)
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

				case R.id.indicator_repeat:
				{
					RepeatMode mode = getRepeatMode();

					switch (mode)
					{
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
				break;

				default: break;
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/*
	 * Make sure the audio list index is saved when the app pauses.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListIndex();

		// Reset here after onRetainCustomNonConfigurationInstance set it during a configuration
		// change.
		retainingInstance = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, so the latest position is saved.
		// Without a view, the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Each tone code applies the tone to pendingTrackIndex when the first result is granted.
	 * Pending fields are cleared for every code, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsTone(RingtoneManager.TYPE_RINGTONE, pendingTrackIndex);
				break;

			case REQUEST_CODE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsTone(RingtoneManager.TYPE_NOTIFICATION, pendingTrackIndex);
				break;

			case REQUEST_CODE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsTone(RingtoneManager.TYPE_ALARM, pendingTrackIndex);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Builds the share text for the given track
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Example: title "Intro", artist "Band", album "Live", no year gives "Intro (Band, Live)".
		// A space and the URL are appended for named items. With no title, the URL alone is used.
		// The result is always wrapped in the listening_to string.
		String mediaTitle = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				String album = audioItem.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				String year = audioItem.year;
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasLink = audioItem.isNamed();

				if (hasArtist || hasAlbum || hasYear)
				{
					String suffix = "";
					mediaTitle = title + " (";

					if (hasArtist)
					{
						suffix = artist;
						if (hasAlbum)
							suffix +=  ", " + album;
						if (hasYear)
							suffix += ", " + year;
					}
					else if (hasAlbum)
					{
						suffix = album;
						if (hasYear)
							suffix += ", " + year;
					}
					else if (hasYear)
					{
						suffix += year;
					}
					mediaTitle += suffix + ")";
				}
				else
					mediaTitle = title;

				if (hasLink)
				{
					if (mediaTitle.length() > 0)
						mediaTitle += " ";
					mediaTitle += audioItem.url;
				}
			}
			else
			{
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0)
					mediaTitle = audioItem.url;
			}
		}

		return getString(R.string.listening_to, mediaTitle);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						requestSetTone(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * DIALOG_TRACK_INFO inflates trackInfoView once per dialog instance, and onPrepareDialog fills
	 * it. OK or a cancel clears showingTrackInfo so a recreated activity does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								});

				dialog = builder.create();
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// A cancel does something only when a task exists. It cancels the task and removes
				// the dialog, so the next showDialog builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}


	/**
	 * Runs every time a dialog is shown. For DIALOG_TRACK_INFO it fills each section and hides
	 * sections whose text is empty. For DIALOG_TRACK_INFO_PROGRESS it starts the matching task:
	 * StreamInfoTask for live items, AssetInfoTask for assets and FileInfoTask for anything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)
				if (trackInfoView != null)
				{
					TextView infoText;

					// Set the title
					String title = trackInfoTitle;
					infoText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (infoText != null)
						infoText.setText(
								(title == null || title.length() == 0) ?
										getString(R.string.track_has_no_title) : title);

					View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
					View infoLine = trackInfoView.findViewById(R.id.artist_line);
					infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					String info = trackInfoArtist;
					if (info != null && info.length() > 0)
					{
						if (infoHeading != null)
							infoHeading.setVisibility(View.VISIBLE);
						if (infoLine != null)
							infoLine.setVisibility(View.VISIBLE);
						if (infoText != null)
						{
							infoText.setText(info);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeading != null)
							infoHeading.setVisibility(View.GONE);
						if (infoLine != null)
							infoLine.setVisibility(View.GONE);
						if (infoText != null)
							infoText.setVisibility(View.GONE);
					}

					infoHeading = trackInfoView.findViewById(R.id.album_heading);
					infoLine = trackInfoView.findViewById(R.id.album_line);
					infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
					info = trackInfoAlbum;
					if (info != null && info.length() > 0)
					{
						if (infoHeading != null)
							infoHeading.setVisibility(View.VISIBLE);
						if (infoLine != null)
							infoLine.setVisibility(View.VISIBLE);
						if (infoText != null)
						{
							infoText.setText(info);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeading != null)
							infoHeading.setVisibility(View.GONE);
						if (infoLine != null)
							infoLine.setVisibility(View.GONE);
						if (infoText != null)
							infoText.setVisibility(View.GONE);
					}

					infoHeading = trackInfoView.findViewById(R.id.year_heading);
					infoLine = trackInfoView.findViewById(R.id.year_line);
					infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
					info = trackInfoYear;
					if (info != null && info.length() > 0)
					{
						if (infoHeading != null)
							infoHeading.setVisibility(View.VISIBLE);
						if (infoLine != null)
							infoLine.setVisibility(View.VISIBLE);
						if (infoText != null)
						{
							infoText.setText(info);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeading != null)
							infoHeading.setVisibility(View.GONE);
						if (infoLine != null)
							infoLine.setVisibility(View.GONE);
						if (infoText != null)
							infoText.setVisibility(View.GONE);
					}

					infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
					infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					info = trackInfoShoutcast;
					if (info != null && info.length() > 0)
					{
						if (infoHeading != null)
							infoHeading.setVisibility(View.VISIBLE);
						if (infoLine != null)
							infoLine.setVisibility(View.VISIBLE);
						if (infoText != null)
						{
							infoText.setText(info);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeading != null)
							infoHeading.setVisibility(View.GONE);
						if (infoLine != null)
							infoLine.setVisibility(View.GONE);
						if (infoText != null)
							infoText.setVisibility(View.GONE);
					}

					infoHeading = trackInfoView.findViewById(R.id.description_heading);
					infoLine = trackInfoView.findViewById(R.id.description_line);
					infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
					info = trackInfoDescription;
					if (info != null && info.length() > 0)
					{
						if (infoHeading != null)
							infoHeading.setVisibility(View.VISIBLE);
						if (infoLine != null)
							infoLine.setVisibility(View.VISIBLE);
						if (infoText != null)
						{
							infoText.setText(info);
							infoText.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted because the view has not been laid out yet
							// during prepare, and scrollTo would have no effect on it.
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (infoHeading != null)
							infoHeading.setVisibility(View.GONE);
						if (infoLine != null)
							infoLine.setVisibility(View.GONE);
						if (infoText != null)
							infoText.setVisibility(View.GONE);
					}
				}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			final AudioItem pendingItem = pendingTrackInfoItem;
			if (pendingItem != null)
			{
				if (pendingItem.source.isLive())
				{
					// A live item whose URL equals lastBad7Html skips the network fetch and shows
					// the dialog without stream statistics.
					if (isDifferentFromLastHtml(pendingItem.url))
					{
						pendingTrackInfoItem = pendingItem;
						StreamInfoTask.DownloadCallback listener = new StreamInfoTask.DownloadCallback()
						{
							@Override
							public void onInfo(ShoutcastInfo info)
							{
								showTrackInfo(pendingItem, info, null);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(pendingItem.url);
					}
					else
						showTrackInfo(pendingItem, ShoutcastInfo.none(), null);
				}
				else
				{
					pendingTrackInfoItem = pendingItem;
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo tags)
						{
							showTrackInfo(pendingItem, ShoutcastInfo.none(), tags);
						}
					};
					// Asset paths are relative to the playlist folder. Example: folder "audio" and
					// URL "a.mp3" open "audio/a.mp3". If openFd fails, the pending state is
					// cleared and the spinner is removed.
					if (pendingItem.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try
						{
							String fileName = pendingItem.url;
							String audioFolder = playlist.folder;
							if (!(audioFolder == null || "".equals(audioFolder)))
								fileName = audioFolder + "/" + fileName;
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							assetInfoTask.execute(fd);
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_TRACK_INFO_PROGRESS);
											}
										});
						}
					}
					else
					{
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(pendingItem.url);
					}
				}
			}
			else if (handler != null)
				handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						});
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Repeat entries act only when a playlist exists. Shuffle entries leave eventHandled false, so
	 * super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventHandled = false;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					eventHandled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.stop:
				eventHandled = true;
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;

			case R.id.refresh:
				eventHandled = true;
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
			{
				String msg;
				int duration = Toast.LENGTH_LONG;

				eventHandled = true;
				// This entry always shows the "no current track" toast.
				msg = getString(R.string.no_current_track);
				Toast.makeText(this, msg, duration).show();
				break;
			}

			case R.id.share:
			{
				String mediaTitle = "";

				String title;
				// The service's current track is shared first, with its URL appended for named
				// items. Next comes the playlist's current item, and last the app-title line.
				if (audioService != null && audioService.hasTrack())
				{
					title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						mediaTitle = getString(R.string.listening_to, title);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isNamed())
					{
						if (mediaTitle.length() > 0)
							mediaTitle += " ";
						mediaTitle += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					mediaTitle = buildNowPlayingText(audioItem);
				}

				if (mediaTitle.length() == 0)
					mediaTitle = getString(R.string.listening_to, AppInfo.appTitle(this, appId));

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, mediaTitle);
				startActivity(sendIntent);

				eventHandled = true;
			}
			break;
		}

		return eventHandled || super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Checks the submenu entry that matches the current mode. Only SEQUENTIAL maps to the off
	 * entry, and any other repeat mode than ONE_TRACK or ALL_TRACKS maps to off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				ShuffleMode mode = getShuffleMode();
				int nextModeItemId = (
						(mode == ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on
				);
				MenuItem nextItem = subMenu.findItem(nextModeItemId);
				if (nextItem != null)
					nextItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int nextModeItemId = R.id.repeat_mode_off;

				switch (mode)
				{
					case ONE_TRACK:
						nextModeItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						nextModeItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem nextItem = subMenu.findItem(nextModeItemId);
				if (nextItem != null)
					nextItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled)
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
			menu.removeItem(R.id.share);

		// refreshItem is captured here, and a spinner requested before the menu existed is started
		// now. Without needRefreshAction the entry is removed and refreshItem is cleared.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * -1 means no swatch, so the controls keep their background. Colors are applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;

			// Set the music controls background color
			LinearLayout musicControls =
					(LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.swatchColor);
		}

		applyColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Cancels a running info task and drops the service reference before the base class tears
	 * down.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * With foregroundColor -1, the accent comes from the toolbar theme, and a theme id of 0 keeps
	 * the previous accent. The dim color is the accent tinted through the same theme. The shuffle
	 * and repeat indicators start dim, and updateShuffleIcon and updateRepeatIcon tint them again
	 * later.
	 */
	private void applyColors(int foregroundColor)
	{
		if (foregroundColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				accentColor =
						ThemeUtils.colorOf(
								ThemeUtils.themedContext(
										this,
										toolbarTheme));
		}
		else
			accentColor = foregroundColor;

		dimColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			dimColor =
					ThemeUtils.tinted(
							ThemeUtils.themedContext(
									this,
									toolbarTheme),
							accentColor
					);

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	/**
	 * For expandable playlists, reads the manager's stored status. EXPANDED runs the expansion
	 * again, and SAVED reloads the file with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.refresh();

			// See if we need to reload or expand the playlist
			PlaylistStatus playlistState =
					Audioplayer_1591392082_9ba7363049_PlaylistManager.readStatus(this);
			if (playlistState == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistState == PlaylistStatus.SAVED)
				startPlaylistLoad(MILLIS_PER_DAY);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * localBroadcastManager must be set here because onStart registers the receivers with it.
	 * After the views, click listeners and list are wired, the saved state is restored and the
	 * playlist source is chosen: wait for a manager that is already busy, load an expandable list,
	 * or build one directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title
		setToolbarTitle(R.string.Audioplayer_1591392082_9ba7363049_activity_title);

		// Inflate the music controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated controls keep the ids from their own layout, which the
			// findViewById calls below rely on.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// Set up a fixed size list for greater efficiency
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that content changes do not alter its own size,
		// which lets it skip some layout passes.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Point to the current App Id
		if (appId == -1)
			appId = AppInfo.appTheme(this);

		// Handle any previous viewer state
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the new intent info
		Intent intent = getIntent();

		// The autoplay extra is read only on a fresh launch. A recreated activity must not restart
		// playback.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (Audioplayer_1591392082_9ba7363049_PlaylistManager.isLoadingOrExpanding(this))
		{
			// When a load or expansion is already running, the flags come from needsExpansion on a
			// fresh start, or from the restored bundle. The result arrives by broadcast.
			if (savedInstanceState == null)
				needRefreshAction =
						playlistExpandable = Playlist.needsExpansion(
								this,
								R.array.Audioplayer_1591392082_9ba7363049_track_types,
								R.array.Audioplayer_1591392082_9ba7363049_track_files
						);
			if (Audioplayer_1591392082_9ba7363049_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}
		else
		{
			playlistExpandable = Playlist.needsExpansion(
					this,
					R.array.Audioplayer_1591392082_9ba7363049_track_types,
					R.array.Audioplayer_1591392082_9ba7363049_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Passes a max age of 0 instead of a day when a track-info dialog is being shown
				// or restored.
				startPlaylistLoad(
						(!showingTrackInfo && !restoringTrackInfo) ? MILLIS_PER_DAY : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.id = "Audioplayer_1591392082_9ba7363049/playlist_7";
				Playlist.PlaylistExpander trackExpander = expander.withResources(
						this,
						R.array.Audioplayer_1591392082_9ba7363049_track_files,
						R.array.Audioplayer_1591392082_9ba7363049_track_titles,
						R.array.Audioplayer_1591392082_9ba7363049_track_descriptions,
						R.array.Audioplayer_1591392082_9ba7363049_track_types);
				trackExpander.type = PlaylistType.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.source = getClass().getName();
				// A non-expandable list is built synchronously with the saved modes and shown at
				// once, with no manager round trip.
				playlist = trackExpander.build();
				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Applies theme-derived colors at once. onToolbarSwatchReady may apply colors again when a
		// swatch arrives.
		applyColors(-1);
	}
}
