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

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's item-click and context-menu listener interfaces as well as
 * View.OnClickListener, so the PlaylistAdapter built in refreshPlaylistView and every transport
 * button wired in onCreate report straight back to this activity.
 */
public class Audioplayer_1591392194_aba1281fea extends AndromoActivity
								implements View.OnClickListener,
								PlaylistAdapter.ItemClickListener,
								PlaylistAdapter.ContextMenuListener
{
	/**
	 * Registered with the local broadcast manager in onStart for the SetRingtoneService
	 * RINGTONE_SET and ERROR actions, and unregistered again in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();

              	if ( ! "com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action) )
              		{
              			"com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action);
              		}
			}
	}

	// ======================================================================== 8< ========================================================================

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Turns the manager service's broadcasts into playlist changes. PLAYLIST_LOADED and
		 * PLAYLIST_EXPANDED install the playlist the service holds, PLAYLIST_NOT_LOADED falls back
		 * to a fresh expansion, and an ERROR carrying ERROR_EXPANDING ends the refresh progress.
		 * The receiver is registered only between onStart and onStop; results that come in while
		 * the activity is stopped are picked up through onRestart, which asks the manager for its
		 * status.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				// updateService starts true and is cleared when there is no service, or when the
				// service already holds a playlist that does not match currentPlaylist. It is
				// judged against currentPlaylist as it stood before this broadcast, because that
				// field is replaced below, so a service playing some other list keeps its own.
				boolean updateService = true;

				if ( "com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
					{
						if ( ( audioService == null ) || ( ( audioService.getPlaylist() != null ) && ! audioService.getPlaylist().matches(currentPlaylist) ) )
							updateService = false;

						// Modes are captured before currentPlaylist is swapped, because
						// getRepeatMode and getShuffleMode fall back to currentPlaylist's modes
						// when preferences are unavailable. The loaded playlist then takes the
						// screen's current modes, overwriting whatever it was stored with.
						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.ShuffleMode shuffleMode = getShuffleMode();
						// The manager service hands the playlist over through its static
						// getCurrentPlaylist rather than through intent extras; a null result
						// leaves the screen as it was.
						Playlist playlist = Audioplayer_1591392194_aba1281fea_PlaylistManager.getCurrentPlaylist();
						if ( playlist != null )
							{
								currentPlaylist = playlist;
								currentPlaylist.repeatMode = repeatMode;
								currentPlaylist.shuffleMode = shuffleMode;
								// syncServicePlaylist first carries the service's current track
								// index and playback state over to the new object. Only then are
								// the list view, the mode buttons and the saved file refreshed
								// from it, so the adapter draws the carried-over index.
								syncServicePlaylist(currentPlaylist);
								refreshPlaylistView();
								updateModeIndicators();
								savePlaylistState();

								if ( updateService )
									{
										audioService.setPlaylist(currentPlaylist);
										audioService.startPosition = 0;
									}

								refreshPlaybackUi();

								// refreshPlaybackUi never starts the blinker, so a track left
								// paused in the service on this playlist gets its blinking time
								// display back here.
								if ( ( audioService != null ) && isPlayingCurrentPlaylist() && ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) )
									startBlinking();
							}
						return;
					}

				// No usable saved playlist exists, so the list is rebuilt from resources through
				// expandPlaylist, which also starts the refresh progress; the PLAYLIST_EXPANDED
				// branch below installs the result when the manager reports it.
				if ( "com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
					{
						expandPlaylist();
						return;
					}

				if ( "com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
					{
						if ( ( audioService == null ) || ( ( audioService.getPlaylist() != null ) && ! audioService.getPlaylist().matches(currentPlaylist) ) )
							updateService = false;

						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.ShuffleMode shuffleMode = getShuffleMode();
						Playlist playlist = Audioplayer_1591392194_aba1281fea_PlaylistManager.getCurrentPlaylist();
						if ( playlist != null )
							{
								currentPlaylist = playlist;
								currentPlaylist.repeatMode = repeatMode;
								currentPlaylist.shuffleMode = shuffleMode;
								syncServicePlaylist(currentPlaylist);
								refreshPlaylistView();
								updateModeIndicators();

								if ( updateService )
									{
										audioService.setPlaylist(currentPlaylist);
										audioService.startPosition = 0;
									}
							}

						// The progress indicator is stopped even when the manager had no playlist
						// to hand over, so the refresh action does not keep spinning after an
						// expansion report.
						stopProgress();
						return;
					}

				if ( ! "com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
						&& "com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.broadcast.ERROR".equals(action) )
					{
						// The STATUS extra names a PlaylistStatus constant, and only
						// ERROR_EXPANDING has an effect: it stops the refresh progress that
						// expandPlaylist started. A string that is not a constant name makes
						// valueOf throw IllegalArgumentException.
						String status = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");
						if ( status != null )
							{
								switch ( PlaylistStatus.valueOf(status) )
									{
										case ERROR_EXPANDING:
											stopProgress();
											break;
										default:
											break;
									}
							}
					}
			}
	}

	// ======================================================================== 8< ========================================================================

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();

				// Every playback broadcast is dropped unless the bound service holds a playlist
				// matching currentPlaylist, so events about some other playlist leave these
				// controls, the title and the list rows untouched.
				if ( ! isPlayingCurrentPlaylist() )
					{
						return;
					}

              	if ( "com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action) )
              		{
                		String playerState = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
                		intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                		// The STATE extra must be a PlaybackState constant name; a missing or
                		// unknown value makes valueOf throw.
                		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);

                		switch(state)
                			{
                    			// Preparing shows the pause button, stops any pause blink and
                    			// zeroes the seek bar and the time, because the new track's
                    			// position is not known yet. The title is taken from the service
                    			// when it is bound.
                    			case Preparing:
                           			if ( audioService != null )
                            			setTrackTitle(audioService.getCurrentTitle());
               						updatePlayPauseButtons(true);
                    				stopBlinking();
                          			if ( seekBar != null )
                              			{
                                  			seekBar.setProgress(0);
                              			}
                          			setTimeCurrent("0:00");
                           			break;
                    			// Stopped resets the progress and shows the play button. The title
                    			// is blanked only when a real title is showing; a no_track text
                    			// already on screen is kept rather than blanked.
                    			case Stopped:
                    				resetProgress();
                        			updatePlayPauseButtons(false);
               						stopBlinking();
					               	if ( ( statusText != null ) && ! statusText.equals(getString(R.string.no_track)) )
					               		setTrackTitle("");
                           			break;
                    			// Playing re-runs refreshPlaybackUi, which reads the new duration,
                    			// position and title and posts the once-a-second progressTicker.
                    			case Playing:
               						refreshPlaybackUi();
               						updatePlayPauseButtons(true);
               						stopBlinking();
                           			break;
                    			// Paused shows the play button and blinks the current time until
                    			// playback resumes or stops.
                    			case Paused:
                        			updatePlayPauseButtons(false);
               						startBlinking();
                           			break;
                    			default:
									break;
                		}
					// After any state change every row is rebound, so the adapter redraws them
					// against the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
              		}
              	else if ( "com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action) )
              		{
                		if ( seekBar != null )
                			{
                    			// The position extra is in the same units as the seek bar's
                    			// maximum, which refreshPlaybackUi sets from
                    			// audioService.getDuration. A missing extra moves the bar to 0.
                    			int seekPosition = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);
                    			seekBar.setProgress(seekPosition);
                    			setTimeCurrent(TimeFormatter.format(seekPosition));
               				}
              		}
              	else if ( "com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
              		{
                		String trackTitle = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");

                		// A missing or empty title shows the no_track text. A real title is
                		// replaced by an empty string while the service is stopped, unless
                		// no_track is what the screen shows now. Example: the label reads "Song
                		// A", the service is stopped and "Song B" arrives, so the label becomes
                		// empty; had it read no_track, "Song B" would be shown.
                		if ( ( trackTitle == null ) || ( trackTitle.length() == 0 ) )
                			{
                	    		trackTitle = getString(R.string.no_track);
                			}
                		else if ( ( audioService != null ) && ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) )
                			{
				               	if ( ( statusText != null ) && ! statusText.equals(getString(R.string.no_track)) )
				               		trackTitle = "";
                			}

                		setTrackTitle(trackTitle);
              		}
              	else if ( "com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action) )
              		{
                		// Nothing to do.
              		}
              	else if ( "com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action) )
              		{
                		// An error message takes the title slot; without the extra the title is
                		// left as it was.
                		String errorMessage = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");
                		if ( errorMessage != null )
                			{
                    			setTrackTitle(errorMessage);
                			}
              		}
			}
	}

	// ======================================================================== 8< ========================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
                {
                }
        }

	// ======================================================================== 8< ========================================================================

	// Brings the cache status of every playlist item in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask
		{
			/**
			 * The owning activity. It must be assigned before execute, because doInBackground and
			 * onPostExecute dereference it without a null check.
			 */
			Audioplayer_1591392194_aba1281fea activity;

			@Override
			protected final Object doInBackground(Object[] params)
				{
					boolean changed = false;

					if ( ( activity.currentPlaylist != null ) && ( activity.cacheService != null ) )
						{
                            // When the policy does not keep downloads, verifyCachedFiles is false
                            // and every finished entry loses its finished flag, whether or not its
                            // file is still there.
                            boolean verifyCachedFiles = CachePolicy.keepDownloaded();
							// When set, entries left QUEUED are handed to the cache service again
							// for download.
							boolean resumeQueuedDownloads = CachePolicy.downloadQueued();
							int trackCount = activity.currentPlaylist.size();

							if ( activity.audioService != null )
								{
									// If the service is on another playlist, currentTrack is the
									// empty item and isCurrentPlaylist is false. That alone
									// satisfies the else-if below, so every PLAYING or STREAMING
									// entry in this list is marked STOPPED.
									boolean isCurrentPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
									AudioItem currentTrack = ( isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty() );

									// isCancelled is checked on each pass, so the cancel issued in
									// onStop ends the scan between tracks; null items are skipped.
									for ( int i = 0; ( i < trackCount ) && ! isCancelled(); i ++ )
										{
											AudioItem track = activity.currentPlaylist.getItem(i);
											if ( track == null )
												continue;

											String trackUri = track.url;
											boolean matchesCurrentTrack = track.isSame(currentTrack);

											if ( activity.cacheService.hasItem(trackUri) )
												{
													CacheItem item = activity.cacheService.getItem(trackUri);

													// A finished entry keeps its flag only while
													// downloads are kept and its file still exists in
													// the cache. Example: keepDownloaded is true but the
													// file is gone, so setItemFinished(uri, false) runs
													// and changed becomes true.
													if ( item.finished )
														{
															if ( ! ( verifyCachedFiles && activity.cachedFileExists(item.path) ) )
																{
																	activity.cacheService.setItemFinished(trackUri, false);
																	changed = true;
																}
														}
													else if ( item.state == CacheItem.CacheState.DOWNLOADED )
														{
															// An entry marked DOWNLOADED but not yet finished is
															// settled either way. It is promoted to finished
															// when its file is present and downloads are kept,
															// and reset to NONE otherwise; both outcomes count
															// as a change.
															if ( verifyCachedFiles && activity.cachedFileExists(item.path) )
																activity.cacheService.setItemFinished(trackUri, true);
															else
																activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
															changed = true;
														}

													CacheItem.CacheState state = item.state;
													// Queued downloads resume only for cacheable tracks
													// whose source is not live; live sources are never
													// sent to download here.
													if ( resumeQueuedDownloads && ( state == CacheItem.CacheState.QUEUED ) )
														{
															if ( track.isCacheable() && ! track.source.isLive() )
																activity.cacheService.download(track.url);
														}
													else if ( ( ( state == CacheItem.CacheState.PLAYING ) || ( state == CacheItem.CacheState.STREAMING ) ) && ( ! isCurrentPlaylist || ! matchesCurrentTrack ) )
														{
															// A PLAYING or STREAMING mark left on a track the
															// service is not on is stale, so it becomes STOPPED.
															activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                                            changed = true;
														}
												}

											// The service's current track gets a live status
											// whether or not it had a cache entry: STREAMING or
											// PLAYING while playing, depending on isStreaming, and
											// PAUSED while paused. A stopped service leaves the
											// entry as the code above set it.
											if ( isCurrentPlaylist && matchesCurrentTrack )
												{
													if ( activity.audioService.isPlaying() )
														{
															if ( activity.audioService.isStreaming() )
																activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
															else
																activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                                            changed = true;
														}
													else if ( activity.audioService.isPaused() )
														{
															activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                                            changed = true;
														}
												}
										}
								}
							else
								{
									// With no audio service bound, only finished and DOWNLOADED
									// entries are reconciled. Play marks such as PLAYING stay as
									// they are, since there is no current track to compare them
									// with.
									for ( int i = 0; ( i < trackCount ) && ! isCancelled(); i ++ )
										{
											AudioItem track = activity.currentPlaylist.getItem(i);
											if ( track == null )
												continue;

											String trackUri = track.url;
											if ( activity.cacheService.hasItem(trackUri) )
												{
													CacheItem item = activity.cacheService.getItem(trackUri);

													if ( item.finished )
														{
															if ( verifyCachedFiles && activity.cachedFileExists(item.path) )
																continue;
															activity.cacheService.setItemFinished(trackUri, false);
														}
													else
														{
															// Entries in any other state are skipped without
															// setting changed, so in this loop only a finished
															// or a DOWNLOADED entry can cause a redraw.
															if ( item.state != CacheItem.CacheState.DOWNLOADED )
																continue;
															if ( verifyCachedFiles && activity.cachedFileExists(item.path) )
																activity.cacheService.setItemFinished(trackUri, true);
															else
																activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
														}
													changed = true;
												}
										}
								}
						}

					return changed;
				}

	        @Override
	        protected final void onCancelled()
	            {
	            }

	        @Override
            protected final void onPostExecute(Object result)
	            {
	                // result is the Boolean from doInBackground. The list is redrawn on the main
	                // thread only if the task was not cancelled, something changed and the list
	                // still exists.
	                Boolean res = (Boolean) result;

	                if ( ! isCancelled() && res && ( activity.recyclerView != null ) )
	                    {
				            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				            if ( adapter != null )
					            adapter.notifyDataSetChanged();
	                    }
	            }
		}

	// ======================================================================== 8< ========================================================================

	private static final String PLAYLIST_FILENAME = "Audioplayer_1591392194_aba1281fea_playlist.json";
	/**
	 * Intent extra naming the track index to play on launch. onCreate reads it only on a fresh
	 * start, and -1 means none.
	 */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Dialog ids for showDialog. DIALOG_PROGRESS_ID shows a spinner while onPrepareDialog fetches
     * track info, and DIALOG_TRACKINFO_ID then shows the result.
     */
    private static final int DIALOG_TRACKINFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID = 3;

	/**
	 * Context-menu group ids. onCreateItemContextMenu puts the action in the group id and the
	 * track position in the item id, and onContextItemSelected switches on the group. Only the
	 * track info, ringtone, notification, alarm and share entries are added by this class.
	 */
	private static final int CONTEXT_RINGTONE_MENU_GROUP = 1;
	private static final int CONTEXT_NOTIFICATION_MENU_GROUP = 2;
	private static final int CONTEXT_ALARM_MENU_GROUP = 3;
	private static final int CONTEXT_SHARE_MENU_GROUP = 4;
	private static final int CONTEXT_TRACK_INFO_MENU_GROUP = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
	private static final int CONTEXT_DOWNLOAD_MENU_GROUP = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int CONTEXT_AUTOPLAY_MENU_GROUP = 14;
	private static final int CONTEXT_LOAD_MENU_GROUP = 15;
	private static final int CONTEXT_PAUSE_MENU_GROUP = 16;
	private static final int CONTEXT_STOP_MENU_GROUP = 17;
	private static final int CONTEXT_RESET_PROGRESS_MENU_GROUP = 18;
	private static final int CONTEXT_DELETE_MENU_GROUP = 19;

	private static boolean defaultEnabled = true;
	/**
	 * Shared checker that isParentReachable asks with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// ======================================================================== 8< ========================================================================

	private int appIdentifier = -1;

	/**
	 * The bound playback service, set in playbackConnection and cleared in onDestroy. It is null
	 * until the bind completes, so nearly every use is guarded.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheServiceConnection. While it is null, download and delete requests fall back to
	 * starting AudioCacheService with an explicit intent, and cancel requests do nothing.
	 */
	private AudioCacheService cacheService;
	private CacheConnection cacheConnection;

	/**
	 * The playlist shown in the list. It is built from resources in onCreate or replaced by the
	 * manager broadcasts. When the two match, playbackConnection swaps it for the service's own
	 * object, after which both sides share one index and playback state.
	 */
	private Playlist currentPlaylist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing and is
	 * saved across recreation; comparing it with the no_track string tells whether a real title is
	 * on screen.
	 */
	private String statusText;

	/**
	 * True from onServiceConnected until onStop; onStop unbinds only when it is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time while the first
	 * bind is still connecting; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;
	private boolean cacheBound;

	/**
	 * Whether the share action stays in the options menu; onCreateOptionsMenu removes it when
	 * false.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * The ringtone, notification and alarm entries are added to the context menu only when their
	 * flag is set. With these initial values only sharing and track info are offered.
	 */
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * The sound request waiting on a permission: code 1 for ringtone, 2 for notification and 3 for
	 * alarm, with the track index beside it. -1 in both means nothing is pending. The values must
	 * outlast the system permission screens, because onRequestPermissionsResult and
	 * onActivityResult read them back.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist needs expansion and
	 * is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Records a startProgress call made before the refresh item existed, so onCreateOptionsMenu
	 * can start the progress once it has found the item.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist comes from the manager service rather than straight from resources.
	 * It decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshPlaylistView or playbackConnection to start track 0 once both the playlist and
	 * the service exist; onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track to start from the launch intent. It is consumed and reset to -1 by whichever of
	 * refreshPlaylistView or playbackConnection first has both the playlist and the service.
	 */
	private int autoPlayTrack = -1;

    /**
     * One Toast reused by showToast, so a quick series of mode changes updates a single message
     * instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Background cache reconciliation; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, reapplied in
     * onPrepareDialog, and reset to 0 by showTrackInfo for a new item.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is up. Its OK button or a cancel clears it, and it is saved
     * so a recreated activity refills the dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable so onCreate can tell a lookup
     * was in progress; showTrackInfo and the progress dialog's cancel clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    // Last stream URL whose info page could not be used, to avoid asking the station again.
    volatile String lastBadHtml;

	/**
	 * Starting colors, replaced by applyThemeColors in onCreate and again when
	 * onToolbarSwatchReady runs. themeColor tints the transport buttons and the time and title
	 * texts; accentColor tints the inactive mode indicators.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Last toolbar swatch color, painted as the music controls' background.
	 */
	private int swatchColor;

    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Rotation of the default display, recorded in onCreate; it stays -1 when no display is found.
     */
    private int displayRotation = -1;

    /**
     * Created with the activity on the main thread, so Runnables posted from the info tasks'
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Visibility the next blinker tick will apply to the current-time text.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable()
        {
            @Override
            public final void run()
                {
                    if ( timeCurrentView != null )
                        {
                            // Each tick applies the recorded visibility and then flips it, so two
                            // ticks make one full blink; nothing happens before the time view has
                            // been looked up.
                            if ( blinkVisible )
                                timeCurrentView.setVisibility(View.VISIBLE);
                            else
                                timeCurrentView.setVisibility(View.INVISIBLE);

                            blinkVisible = ! blinkVisible;
                        }
                }
        });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressTicker = new Runnable()
        {
            @Override
            public final void run()
                {
                    if ( audioService != null )
                		{
                    		if ( seekBar != null )
                        		{
                        			// getProgress returns -1 when no position is available, and
                        			// the time then reads 0:00.
                        			int currentPosition = audioService.getProgress();

                        			if ( currentPosition != -1 )
                            			{
                            			    seekBar.setProgress(currentPosition);
                    					    setTimeCurrent(TimeFormatter.format(currentPosition));
                            			}
                        			else
                            			{
								            seekBar.setProgress(currentPosition);
                    					    setTimeCurrent("0:00");
                            			}

                        			// The ticker re-posts itself a second later only while the
                        			// service is playing, so it ends on its own after a pause or
                        			// stop.
                        			if ( audioService.isPlaying() )
                            			{
		                    				seekBar.postDelayed(progressTicker, 1000L);
                            			}
                        		}
                		}
                }
        };

	// ======================================================================== 8< ========================================================================

    private boolean isNewHtml(String html)
        {
            // True only for a non-null URL that differs from lastBadHtml. A null URL always gives
            // false, which sends a live item straight to the info dialog without stream details.
            return ( ( html != null ) && ! html.equals(lastBadHtml) );
        }

	// ======================================================================== 8< ========================================================================

	private void setRingtoneWithPermission(int requestCode, int trackIndex)
		{
			// The request is recorded first, so the asynchronous permission answer, handled in
			// onRequestPermissionsResult under the same code, knows which sound type and track to
			// set. When storage permission is already granted, the sound is set at once and the
			// pending values are cleared.
			pendingRequestCode = requestCode;
			pendingTrackIndex = trackIndex;

			if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
				{
					// When the system asks for a rationale, an explanation dialog comes first. OK
					// then requests the permission with the stored code, while Cancel, any other
					// button or dismissing the dialog clears the pending request.
					if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
						{
							String message = getString(R.string.file_save_permission_request);

							showPermissionDialog(message, new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(DialogInterface dialog, int which)
										{
											switch ( which )
												{
													case Dialog.BUTTON_POSITIVE:
														ActivityCompat.requestPermissions(Audioplayer_1591392194_aba1281fea.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
														break;
													case Dialog.BUTTON_NEGATIVE:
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
										public final void onCancel(DialogInterface dialogInterface)
											{
												pendingRequestCode = -1;
												pendingTrackIndex = -1;
											}
									});
							return;
						}

					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
					return;
				}

			// Codes 1, 2 and 3 select ringtone, notification and alarm sound respectively; any
			// other code sets nothing.
			switch ( requestCode )
				{
					case 1:
						setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
						break;
					case 2:
						setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
						break;
					case 3:
						setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
						break;
					default:
						break;
				}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}

	// ======================================================================== 8< ========================================================================

	private void startPlaylistLoad(long ageLimit)
		{
			// Asks the manager service to load the saved playlist file under an age limit in
			// milliseconds. onCreate passes 0 while track info is being restored and 86400000 (one
			// day) otherwise; onRestart always passes one day. The outcome comes back as
			// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.action.LOAD", null, this, Audioplayer_1591392194_aba1281fea_PlaylistManager.class);
			intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);

			startService(intent);
		}

	// ======================================================================== 8< ========================================================================

	@Override
    public final void onItemClick(int position)
		{
			// A negative position, such as RecyclerView.NO_POSITION (-1) for a row that has left
			// the adapter, is ignored.
			if ( position < 0 )
				return;

			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}

	// ======================================================================== 8< ========================================================================

	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
        {
			// No menu is built for an index outside the playlist. Every entry carries the track
			// position as its item id and its action as its group id, which onContextItemSelected
			// reads back. A null item still gets the permitted sound and share entries, only
			// without track info.
			if ( ( currentPlaylist == null ) || ! currentPlaylist.hasIndex(position) )
				return;

			AudioItem audioItem = currentPlaylist.getItem(position);
			if ( audioItem != null )
				{
					menu.setHeaderTitle(audioItem.title);
                    menu.add(CONTEXT_TRACK_INFO_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
				}
			else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

			// The ringtone entry also needs telephony; hasTelephony answers true as well when the
			// telephony manager is unavailable.
			if ( ( ringtoneAllowed ) && ( hasTelephony() ) )
            	menu.add(CONTEXT_RINGTONE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);

			if ( notificationAllowed )
	            menu.add(CONTEXT_NOTIFICATION_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if ( alarmAllowed )
	            menu.add(CONTEXT_ALARM_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if ( shareAllowed )
	            menu.add(CONTEXT_SHARE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
        }

    @Override
    protected boolean isParentReachable()
        {
            return ( parentChecker.check(this, "material") );
        }

	// ======================================================================== 8< ========================================================================

	@Override
	protected String getActivityTitleForAnalytics()
	   {
			return getString(R.string.Audioplayer_1591392194_aba1281fea_activity_title);
	   }

	@Override
    protected String getActivityTypeForAnalytics()
    {
		return "Audio";
    }

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// ======================================================================== 8< ========================================================================

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
		{
			// The item id holds the track position set by onCreateItemContextMenu; -1 marks an
			// entry without one, which goes to the superclass.
			int position = menuItem.getItemId();

			if ( position == -1 )
				return super.onContextItemSelected(menuItem);

			int menuItemID = menuItem.getGroupId();

			// Track info only records the item and opens the progress dialog; onPrepareDialog
			// starts the actual lookup for pendingTrackItem.
			if ( menuItemID == CONTEXT_TRACK_INFO_MENU_GROUP )
				{
					if ( currentPlaylist != null )
						{
							AudioItem audioItem = currentPlaylist.getItem(position);
							if ( audioItem != null )
								{
									pendingTrackItem = audioItem;
									showDialog(DIALOG_PROGRESS_ID);
								}
						}
					return true;
				}

			boolean logEvent = false;
			AudioItem audioItem;

			switch ( menuItemID )
				{
					case CONTEXT_RINGTONE_MENU_GROUP:
						// Each sound type first needs write-settings access, which from API 23
						// means a trip through the system settings screen, and then storage
						// permission through setRingtoneWithPermission. The request code (1, 2 or
						// 3) stays the same along both routes.
						if ( ringtoneAllowed )
							{
								if ( canWriteSettings() )
									setRingtoneWithPermission(1, position);
								else
									requestWriteSettingsPermission(1, position);
							}
						break;
					case CONTEXT_NOTIFICATION_MENU_GROUP:
						if ( notificationAllowed )
							{
								if ( canWriteSettings() )
									setRingtoneWithPermission(2, position);
								else
									requestWriteSettingsPermission(2, position);
							}
						break;
					case CONTEXT_ALARM_MENU_GROUP:
						if ( alarmAllowed )
							{
								if ( canWriteSettings() )
									setRingtoneWithPermission(3, position);
								else
									requestWriteSettingsPermission(3, position);
							}
						break;
					case CONTEXT_SHARE_MENU_GROUP:
						if ( shareAllowed )
							{
								Intent sharingIntent = null;

								if ( currentPlaylist != null )
									{
										audioItem = currentPlaylist.getItem(position);
										if ( audioItem != null )
											{
												// The share text is built from the item's title,
												// album, artist and year, and for named items its
												// URL.
												String text = buildNowPlayingText(audioItem);
												if ( text.length() == 0 )
													text = getString(R.string.listening_to, AppInfo.appTitle(this, appIdentifier));

												sharingIntent = new Intent(Intent.ACTION_SEND);
												sharingIntent.setType("text/plain");
												sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
											}
										else
											{
												Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
											}
									}
								else
									{
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}

								if ( sharingIntent != null )
									startActivity(sharingIntent);
							}
						break;
					case CONTEXT_DOWNLOAD_AND_PLAY_MENU_GROUP:
						if ( currentPlaylist != null )
							{
								audioItem = currentPlaylist.getItem(position);
								// Only cacheable, non-live items can be downloaded; for any other
								// item this entry does nothing.
								if ( ( audioItem != null ) && ( audioItem.isCacheable() ) && ( ! audioItem.source.isLive() ) )
									{
										// A fresh request code from RequestCodes.next for each
										// PendingIntent keeps it from being matched with an
										// earlier PendingIntent built from an equal intent.
										int playRequestCode = RequestCodes.next();
										Playlist playlist = currentPlaylist;
										String title = audioItem.title;

										// The PLAY intent describes the whole playback: the track
										// index, the playlist id, the manager prefix, an optional
										// title, and a PendingIntent wrapping the manager's load
										// intent for the playlist file. It is not sent now; it is
										// handed over as the autoplay intent of the download.
										Intent playIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", position);
										playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
										if ( playlist != null )
											playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", playlist.id);
										playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591392194_aba1281fea_PlaylistManager.getActionPrefix());
										if ( ( title != null ) && ! title.isEmpty() )
											playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", title);

										Intent loadIntent = Audioplayer_1591392194_aba1281fea_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
										playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

										PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
										if ( autoplayIntent != null )
											{
												// With a bound cache service the download is queued
												// directly. Otherwise AudioCacheService is started
												// with the same URL, the autoplay flag and the
												// PendingIntent.
												if ( cacheService != null )
													cacheService.downloadFile(audioItem.url, false, true, autoplayIntent);
												else
													{
														Intent downloadIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
														downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url);
														downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true);
														downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
														startService(downloadIntent);
													}
												logEvent = true;
											}
										else
											{
												Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
											}
									}
							}
						break;
					case CONTEXT_DOWNLOAD_MENU_GROUP:
					    if ( currentPlaylist != null )
						    {
						        audioItem = currentPlaylist.getItem(position);
						        if ( ( audioItem != null ) && ( audioItem.isCacheable() ) && ( ! audioItem.source.isLive() ) )
						            {
						                if ( cacheService != null )
						                    cacheService.download(audioItem.url);
						                else
                                            {
	                                            Intent audioIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                                            audioIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url);
	                                            audioIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);
	                                            startService(audioIntent);
						                    }
						            }
						    }
						break;
					case CONTEXT_CANCEL_DOWNLOAD_MENU_GROUP:
					    // Cancelling needs the bound cache service; with no intent fallback,
					    // nothing happens while it is unbound.
					    if ( ( currentPlaylist != null ) && ( cacheService != null ) )
						    {
						        audioItem = currentPlaylist.getItem(position);
						        if ( audioItem != null )
						            cacheService.cancelDownload(audioItem.url);
						    }
					    break;
					case CONTEXT_AUTOPLAY_MENU_GROUP:
					case CONTEXT_LOAD_MENU_GROUP:
						// The autoplay and load entries behave exactly like tapping the row.
						playTrack(position);
						logEvent = true;
						break;
					case CONTEXT_PAUSE_MENU_GROUP:
				        // Pause and stop act only when the service is on this playlist and the row
				        // is playable. Autoplay is switched off and the start position zeroed
				        // before the action intent is sent.
				        if ( ( audioService != null ) && ( currentPlaylist != null ) && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isPlayable(position) )
	                        {
                        	    audioService.startPosition = 0;
					            audioService.setAutoPlay(false);
					            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	                        }
					    break;
					case CONTEXT_STOP_MENU_GROUP:
				        if ( ( audioService != null ) && ( currentPlaylist != null ) && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isPlayable(position) )
	                        {
                        	    audioService.startPosition = 0;
					            audioService.setAutoPlay(false);
					            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	                        }
					    break;
					case CONTEXT_RESET_PROGRESS_MENU_GROUP:
					    // Needs a bound audio service and a playlist. When the service is on this
					    // playlist and the row is playable, the service seeks to 0; in that case
					    // or otherwise, a bound cache service stores progress 0 for the item's
					    // URL. The rows are redrawn only when something was reset.
					    if ( ( audioService != null ) && ( currentPlaylist != null ) )
						    {
						        boolean reloadPlaylist = false;

			            	    if ( currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isPlayable(position) )
		                            {
	                            	    audioService.startPosition = 0;
							            audioService.setAutoPlay(false);
							            audioService.seekTo(0);

							            if ( cacheService != null )
							                cacheService.setItemProgress(currentPlaylist.getItemUrl(position), 0);

							            reloadPlaylist = true;
		                            }
							    else if ( cacheService != null )
							        {
							            cacheService.setItemProgress(currentPlaylist.getItemUrl(position), 0);
							            reloadPlaylist = true;
							        }

							    if ( reloadPlaylist )
							        {
								        RecyclerView.Adapter adapter = recyclerView.getAdapter();
				                        if ( adapter != null )
				                            adapter.notifyDataSetChanged();
							        }
						    }
						break;
					case CONTEXT_DELETE_MENU_GROUP:
					    if ( currentPlaylist != null )
						    {
						        audioItem = currentPlaylist.getItem(position);
						        if ( audioItem != null )
						            {
						                // Deletion goes straight to the cache service when it is
						                // bound, and otherwise through a DELETE intent to
						                // AudioCacheService.
						                if ( cacheService != null )
						                    cacheService.deleteFile(audioItem.url);
								        else
                                            {
	                                            Intent audioIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                                            audioIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url);
	                                            startService(audioIntent);
                                            }
						            }
						    }
					    break;
					default:
			            return super.onContextItemSelected(menuItem);
				}

			// Only the entries that start playback, download-and-play, autoplay and load, set
			// logEvent.
			if ( logEvent )
				{
					getEventName();
					getActivityTitleForAnalytics();
				}

			return true;
		}

	// ======================================================================== 8< ========================================================================

	private SharedPreferences getPrefs()
		{
			// The modes live in this named preferences file, separate from getPreferences, which
			// holds the list position.
			return getSharedPreferences("com.solrivio.quran.uzbekmp3.AudioActivity", Context.MODE_PRIVATE);
		}

	private Playlist.ShuffleMode loadShuffleMode()
		{
        	// Defaults to SEQUENTIAL when nothing is stored. It returns null only when the
        	// preferences are unavailable, which makes getShuffleMode fall back. A stored string
        	// that is not a ShuffleMode name makes valueOf throw.
        	SharedPreferences prefs = getPrefs();
        	if ( prefs != null )
            	{
                	String playlistTypeEntry = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
                	return Playlist.ShuffleMode.valueOf(playlistTypeEntry);
            	}

        	return null;
		}

	// ======================================================================== 8< ========================================================================

	private Playlist.RepeatMode loadRepeatMode()
		{
        	// Defaults to OFF when nothing is stored and returns null only without preferences. An
        	// unknown stored name makes valueOf throw.
        	SharedPreferences prefs = getPrefs();
        	if ( prefs != null )
            	{
                	String repeatModeEntry = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
                	return Playlist.RepeatMode.valueOf(repeatModeEntry);
            	}

        	return null;
		}

	// ======================================================================== 8< ========================================================================

	private Playlist.RepeatMode getRepeatMode()
		{
			// The stored preference wins. Only when preferences are unavailable does the mode come
			// from currentPlaylist, then from the service, and finally default to OFF.
			Playlist.RepeatMode mode = loadRepeatMode();
			if ( mode == null )
				{
					if ( currentPlaylist != null )
						mode = currentPlaylist.repeatMode;
					else if ( audioService != null )
						mode = audioService.getRepeatMode();
					else
						mode = Playlist.RepeatMode.OFF;
				}
			return mode;
		}

	// ======================================================================== 8< ========================================================================

	private Playlist.ShuffleMode getShuffleMode()
		{
			// Same fallback order as getRepeatMode, ending at SEQUENTIAL.
			Playlist.ShuffleMode mode = loadShuffleMode();
			if ( mode == null )
				{
					if ( currentPlaylist != null )
						mode = currentPlaylist.shuffleMode;
					else if ( audioService != null )
						mode = audioService.getShuffleMode();
					else
						mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			return mode;
		}

	// ======================================================================== 8< ========================================================================

	private void saveListState()
	    {
	    	// Stores the first fully visible row, or 0 when no row is fully visible, plus the
	    	// playlist's playback state and current index, in this activity's own preferences.
	    	// commit writes synchronously, so the values are stored before the caller continues.
	    	// Within this class only listIndex is read back, by restoreListIndex.
	    	if ( layoutManager != null )
	    	    {
	    	        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	        if ( listIndex == RecyclerView.NO_POSITION )
	    	            listIndex = 0;

	    	        SharedPreferences playerSettings = getPreferences(Context.MODE_PRIVATE);
		        	if ( playerSettings != null )
		        		{
		            	    SharedPreferences.Editor settingsEditor = playerSettings.edit();
		            	    if ( settingsEditor != null )
		            	    	{
		    	                    settingsEditor.putInt("listIndex", listIndex);

				                    if ( currentPlaylist != null )
					                    {
				                        	settingsEditor.putString("playerState", currentPlaylist.playbackState.name());
				                        	settingsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					                    }

		            			    settingsEditor.commit();
		            	    	}
		        		}
	    	    }
	    }

	// ======================================================================== 8< ========================================================================

	private void restoreListIndex()
	    {
	        // Scrolls back to the row saved by saveListState, or to the top when nothing was
	        // saved; it runs each time refreshPlaylistView installs a playlist.
	        SharedPreferences playerSettings = getPreferences(Context.MODE_PRIVATE);
        	if ( playerSettings != null )
        		{
            	    int listIndex = playerSettings.getInt("listIndex", 0);
                    if ( layoutManager != null )
                        layoutManager.scrollToPosition(listIndex);
        		}
	    }

	// ======================================================================== 8< ========================================================================

	private boolean isPlayingCurrentPlaylist()
		{
			// True whenever the service holds a playlist matching currentPlaylist, whatever its
			// playback state. Receivers and controls use it to decide whether service events
			// concern this screen.
			return ( audioService != null ) && ( currentPlaylist != null ) && currentPlaylist.matches(audioService.getPlaylist());
		}

	// ======================================================================== 8< ========================================================================

	@Override
    protected boolean getHandleCustomWindowColor()
        {
            return ( false );
        }

	// ======================================================================== 8< ========================================================================

	private void refreshPlaylistView()
		{
			// Installs currentPlaylist in the adapter, creating the adapter on first use with this
			// activity as all three of its listeners. It then restores the scroll position and,
			// once the service is bound, handles any pending autoplay.
			if ( recyclerView == null )
			    return;

            if ( recyclerView.getAdapter() == null )
            	{
            	    recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1591392194_aba1281fea));
            	}
			else
				{
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null )
						adapter.setPlaylist(currentPlaylist);
				}

            restoreListIndex();

            if ( ( currentPlaylist != null ) && ( audioService != null ) )
        		{
        			// A launch track is played only when the service is stopped, or paused on some
        			// other playlist, so music already playing, or paused on this list, is not
        			// interrupted; autoPlayTrack is consumed either way. Example: autoPlayTrack 3
        			// with a stopped service plays track 3 and resets the field to -1.
        			if ( autoPlayTrack >= 0 )
        				{
        					boolean isServicePlaylist = currentPlaylist.matches(audioService.getPlaylist());
        					if ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || ( audioService.isPaused() && ! isServicePlaylist ) )
        						playTrack(autoPlayTrack);
						    autoPlayTrack = -1;
        				}
        			else
        				{
        					// Without a launch track, track 0 is started only when pendingAutoPlay
        					// is set, under the same stopped-or-paused-elsewhere rule.
        					if ( ! pendingAutoPlay )
        						return;

		    				boolean isServicePlaylist = currentPlaylist.matches(audioService.getPlaylist());
							if ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || ( audioService.isPaused() && ! isServicePlaylist ) )
								playTrack(0);
        				}

        			pendingAutoPlay = false;
        		}
		}

	// ======================================================================== 8< ========================================================================

	@Override
	public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);

            // The pending item is saved so onCreate treats the recreation as a track info restore;
            // if it then loads the playlist, it uses an age limit of 0.
            if ( pendingTrackItem != null )
                outState.putParcelable("GettingTrackInfo", pendingTrackItem);

            outState.putString("LastBad7Html", lastBadHtml);
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

            if ( ( showingTrackInfo ) && ( trackInfoView != null ) )
                {
                    // The scroll offset is read from the live dialog view only while the dialog is
                    // showing; otherwise no offset is saved and onCreate restores 0.
                    View scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if ( scrollView != null )
                        {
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
			outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
			outState.putBoolean("NeedRefreshAction", refreshNeeded);
			outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
            outState.putString("StatusText", statusText);
		}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
            // Marks that the activity is being recreated with retained state; onPause clears the
            // mark.
            retainingConfig = true;
            return super.onRetainCustomNonConfigurationInstance();
        }

	@Override
	public void onStart()
		{
			super.onStart();

            // Read on every start, so a preference changed while the screen was stopped applies
            // when it returns.
            playerType = PodcastPreferences.getPlayerType(this);

            // Binding with the START action and BIND_AUTO_CREATE creates the service if needed,
            // and the result arrives in playbackConnection. bindRequested stops a second bind
            // while this one is pending.
            if ( ( ! serviceBound ) && ( ! bindRequested ) )
                {
                    bindRequested = true;

            		Intent audioIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.START", null, this, AudioService.class);
            		audioIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
            		bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }

			// Receivers are registered only when absent and are nulled in onStop, so each start
			// registers exactly one of each. broadcastManager must already have been obtained in
			// onCreate.
			if ( audioReceiver == null )
				{
                    IntentFilter audioFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");
                    audioFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
                    audioFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED");
                    audioFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED");
                    audioFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR");
    				audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

    				audioReceiver = new AudioServiceReceiver();
    				if ( audioReceiver != null )
					    broadcastManager.registerReceiver(audioReceiver, audioFilter);
				}

			if ( ringtoneReceiver == null )
				{
                    IntentFilter ringtoneFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
                    ringtoneFilter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
    				ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

                    ringtoneReceiver = new SetRingtoneReceiver();
    				if ( ringtoneReceiver != null )
                        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
				}

            if ( playlistReceiver == null )
                {
                    IntentFilter playlistFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.broadcast.ERROR");
                    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

                    playlistReceiver = new PlaylistManagerReceiver();
                    if ( playlistReceiver != null )
                        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
                }

            // Draws the controls right away; while no service is known they show the idle no_track
            // state until playbackConnection draws them again.
            refreshPlaybackUi();
		}

	// ======================================================================== 8< ========================================================================

	private void switchFile()
        {
            // Needs cacheService, so it is called only from cacheServiceConnection right after
            // that field is set. It switches the service to audio_cache.dat and passes this
            // screen's own cache file to mergeAndDeleteFile.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audioplayer_1591392194_aba1281fea_cache.dat");
        }

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
	        @Override
	        public final void onServiceConnected(ComponentName name, IBinder service)
				{
			        // The service is taken from the binder's serviceRef, and the cache file switch
			        // is made on connection.
			        cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
                    cacheBound = true;
                    switchFile();
				}

			@Override
			public final void onServiceDisconnected(ComponentName name)
				{
                    cacheBound = false;
					cacheConnection = null;
				}
		};

	// Receives the audio service once it is bound.
    private ServiceConnection playbackConnection = new ServiceConnection()
		{
	        @Override
	        public final void onServiceConnected(ComponentName name, IBinder service)
				{
			        // The service is taken from the binder's serviceRef, and the UI is redrawn
			        // against it before the playlists are reconciled.
			        audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
                    serviceBound = true;

					refreshPlaybackUi();

					// A track paused on this playlist blinks again, since refreshPlaybackUi never
					// starts the blinker.
					if ( ( audioService != null ) && ( isPlayingCurrentPlaylist() ) && ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) )
						startBlinking();

            		if ( ( currentPlaylist != null ) && ( audioService != null ) )
            		    {
            		        Playlist backgroundPlaylist = audioService.getPlaylist();
            		        // If the service already has a non-empty matching playlist, the
            		        // activity adopts the service's object, so both sides share one index
            		        // and playback state. A non-empty playlist that does not match is left
            		        // alone. A null or empty one is replaced by currentPlaylist. In both
            		        // handover cases startPosition is zeroed and autoplay switched off.
            		        if ( ( backgroundPlaylist != null ) && ( backgroundPlaylist.size() != 0 ) )
                		        {
                		            if ( currentPlaylist.matches(backgroundPlaylist) )
                		                {
		                		            currentPlaylist = backgroundPlaylist;
		                		            audioService.startPosition = 0;
		                		            audioService.setAutoPlay(false);

		                    		        // The adapter is pointed at the adopted object, so the
		                    		        // rows reflect the service's index.
		                    		        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		                    		        if ( adapter != null )
		                    			        adapter.setPlaylist(backgroundPlaylist);
                		                }
                		        }
            		        else
                		        {
                		            audioService.setPlaylist(currentPlaylist);
                		            audioService.startPosition = 0;
                		            audioService.setAutoPlay(false);
                		        }

            		        // Pending launch or autoplay requests are carried out here, since
            		        // refreshPlaylistView could not act while the service was unbound.
            		        // Unlike there, no stopped-or-paused check is made, so the chosen
            		        // track is played whatever the service is doing.
            		        if ( autoPlayTrack >= 0 )
            			        {
            				        playTrack(autoPlayTrack);
								    autoPlayTrack = -1;
            				        pendingAutoPlay = false;
            			        }
            		        else if ( pendingAutoPlay )
                		        {
            		                playTrack(0);
            		                pendingAutoPlay = false;
                		        }
            		    }

                    updateModeIndicators();
				}

			@Override
			public final void onServiceDisconnected(ComponentName name)
				{
                    // Only serviceBound is cleared; audioService keeps its last reference until
                    // onDestroy.
                    serviceBound = false;
				}
		};

	// ======================================================================== 8< ========================================================================

    @Override
    protected Dialog onCreateDialog(int id)
        {
            // Builds each of the two dialogs. The info layout is kept in trackInfoView, so
            // onPrepareDialog can fill it every time the dialog is shown.
            Dialog dialog;

            switch ( id )
	    		{
	                case DIALOG_TRACKINFO_ID:
                        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

	                    dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton)
                                        {
                                            // Either way of closing the dialog clears
                                            // showingTrackInfo, so it is not refilled after a
                                            // recreation.
                                            showingTrackInfo = false;
                                        }
                                })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
	                            {
	                                @Override
	                                public final void onCancel(DialogInterface dialog)
	                                    {
	                                        showingTrackInfo = false;
	                                    }
	                            })
                            .create();
	                    break;

            		case DIALOG_PROGRESS_ID:
	    				// An indeterminate spinner stays up while the lookup started in
	    				// onPrepareDialog runs; showTrackInfo removes it.
	    				ProgressDialog progressDialog = new ProgressDialog(this);
	    				dialog = progressDialog;
            			progressDialog.setMessage(getString(R.string.getting_track_info));
            			progressDialog.setIndeterminate(true);
            			// Canceling the dialog also cancels the track info request.
	    				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    					{
	    		                @Override
	    		                public final void onCancel(DialogInterface dialog)
	    		                	{
	    	        					if ( trackInfoTask != null )
		    	    	    				{
	            		    		    		trackInfoTask.cancel(true);
                                                trackInfoTask = null;
                                                pendingTrackItem = null;
                                                removeDialog(DIALOG_PROGRESS_ID);
	                    	        		}
	    		                	}
	    					});
                        break;

	                default:
	                    dialog = super.onCreateDialog(id);
	                    break;
                }

    	    return ( dialog );
        }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
            // The info dialog is filled from the trackInfo fields each time it is shown. The
            // progress dialog starts a lookup for pendingTrackItem: a live stream through
            // StreamInfoTask, an asset through AssetInfoTask, anything else through FileInfoTask.
            // Each callback ends in showTrackInfo.
            super.onPrepareDialog(id, dialog);

            switch ( id )
                {
                    case DIALOG_TRACKINFO_ID:
            		    // Nothing is filled unless showingTrackInfo is set and the layout has been
            		    // inflated.
            		    if ( ( showingTrackInfo ) && ( trackInfoView != null ) )
                            {
		                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
		                        if ( titleView != null )
		                            {
		                                // A missing or empty title falls back to the
		                                // track_has_no_title string.
		                                String newTitle = ( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 ) ? trackInfoTitle : getString(R.string.track_has_no_title) );
		                        	    titleView.setText(newTitle);
		                            }

                                View headingArtist = trackInfoView.findViewById(R.id.artist_heading);
		                        View lineArtist = trackInfoView.findViewById(R.id.artist_line);
		                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                                // Artist, album, year, stream status and description follow one
                                // pattern. Heading, divider and text are shown together when the
                                // text is non-empty and set to GONE otherwise, so empty sections
                                // take no space.
                                if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) )
                                    {
                                        if ( headingArtist != null )
                                            headingArtist.setVisibility(View.VISIBLE);
                                        if ( lineArtist != null )
                                            lineArtist.setVisibility(View.VISIBLE);
			                            if ( artistText != null )
				                            {
					                            artistText.setText(trackInfoArtist);
                                                artistText.setVisibility(View.VISIBLE);
				                            }
                                    }
                                else
                                    {
                                        if ( headingArtist != null )
                                            headingArtist.setVisibility(View.GONE);
                                        if ( lineArtist != null )
                                            lineArtist.setVisibility(View.GONE);
			                            if ( artistText != null )
			                                artistText.setVisibility(View.GONE);
                                    }

                                View headingAlbum = trackInfoView.findViewById(R.id.album_heading);
								View lineAlbum = trackInfoView.findViewById(R.id.album_line);
						        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                                if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) )
                                    {
                                        if ( headingAlbum != null )
                                            headingAlbum.setVisibility(View.VISIBLE);
                                        if ( lineAlbum != null )
                                            lineAlbum.setVisibility(View.VISIBLE);
                                        if ( albumText != null )
                                            {
                                                albumText.setText(trackInfoAlbum);
                                                albumText.setVisibility(View.VISIBLE);
                                            }
                                    }
                                else
                                    {
                                        if ( headingAlbum != null )
                                            headingAlbum.setVisibility(View.GONE);
                                        if ( lineAlbum != null )
                                            lineAlbum.setVisibility(View.GONE);
                                        if ( albumText != null )
                                            albumText.setVisibility(View.GONE);
                                    }

                                View headingYear = trackInfoView.findViewById(R.id.year_heading);
								View lineYear = trackInfoView.findViewById(R.id.year_line);
                                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                                if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) )
                                    {
                                        if ( headingYear != null )
                                            headingYear.setVisibility(View.VISIBLE);
                                        if ( lineYear != null )
                                            lineYear.setVisibility(View.VISIBLE);
                                        if ( yearText != null )
                                            {
                                                yearText.setText(trackInfoYear);
                                                yearText.setVisibility(View.VISIBLE);
                                            }
                                    }
                                else
                                    {
                                        if ( headingYear != null )
                                            headingYear.setVisibility(View.GONE);
                                        if ( lineYear != null )
                                            lineYear.setVisibility(View.GONE);
                                        if ( yearText != null )
                                            yearText.setVisibility(View.GONE);
                                    }

                                View headingShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
								View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                                if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
                                    {
                                        if ( headingShoutcast != null )
                                            headingShoutcast.setVisibility(View.VISIBLE);
                                        if ( lineShoutcast != null )
                                            lineShoutcast.setVisibility(View.VISIBLE);
                                        if ( shoutcastText != null )
                                            {
                                                shoutcastText.setText(trackInfoShoutcast);
                                                shoutcastText.setVisibility(View.VISIBLE);
                                            }
                                    }
                                else
                                    {
                                        if ( headingShoutcast != null )
                                            headingShoutcast.setVisibility(View.GONE);
                                        if ( lineShoutcast != null )
                                            lineShoutcast.setVisibility(View.GONE);
                                        if ( shoutcastText != null )
                                            shoutcastText.setVisibility(View.GONE);
                                    }

                                View headingDescription = trackInfoView.findViewById(R.id.description_heading);
								View lineDescription = trackInfoView.findViewById(R.id.description_line);
						        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                                if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
                                    {
                                        if ( headingDescription != null )
                                            headingDescription.setVisibility(View.VISIBLE);
                                        if ( lineDescription != null )
                                            lineDescription.setVisibility(View.VISIBLE);
								        if ( descriptionText != null )
								            {
								    		    descriptionText.setText(trackInfoDescription);
                                                descriptionText.setVisibility(View.VISIBLE);

		    								    // The saved scroll offset is reapplied only here,
		    								    // posted to run after layout, so it is restored only
		    								    // when the description section is shown.
		    								    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

		    								    if ( scrollView != null )
		    									    {
		    										    scrollView.post(new Runnable()
		    											    {
		    												    @Override
		    												    public final void run()
		    													    {
		    														    scrollView.scrollTo(0, trackInfoScrollY);
		    													    }
		    											    });
		    									    }
								            }
                                    }
                                else
                                    {
                                        if ( headingDescription != null )
                                            headingDescription.setVisibility(View.GONE);
                                        if ( lineDescription != null )
                                            lineDescription.setVisibility(View.GONE);
                                        if ( descriptionText != null )
                                            descriptionText.setVisibility(View.GONE);
                                    }
	                            }

	                        break;

            		case DIALOG_PROGRESS_ID:
            			// The item is copied into a final local, so the callbacks below can still
            			// use it after showTrackInfo clears pendingTrackItem.
            			final AudioItem audioItem = pendingTrackItem;
						if ( audioItem != null )
							{
								// A live item fetches station info only when isNewHtml accepts its
								// URL; otherwise the dialog opens straight away without stream
								// details.
								if ( audioItem.source.isLive() )
									{
		            				    if ( isNewHtml(audioItem.url) )
		            				        {
					    						pendingTrackItem = audioItem;

		            				            StreamInfoTask.DownloadCallback streamListener = new StreamInfoTask.DownloadCallback()
				            						{
				            							@Override
				            							public void onInfo(ShoutcastInfo info)
				            								{
				            							    	showTrackInfo(audioItem, info, null);
				            								}
				            						};

		            				            StreamInfoTask task = new StreamInfoTask(streamListener);
		            				            trackInfoTask = task;
		            				            // The task's callback goes to showTrackInfo, which
		            				            // swaps the spinner for the info dialog.
		            				            task.execute(new String[] { audioItem.url });
		            				            return;
		            				        }

		            				    showTrackInfo(audioItem, ShoutcastInfo.none(), null);
		            				    return;
									}

								pendingTrackItem = audioItem;

								TrackInfoCallback itemListener = new TrackInfoCallback()
									{
										@Override
										public void onTrackInfo(TrackInfo tags)
											{
												showTrackInfo(audioItem, ShoutcastInfo.none(), tags);
											}
									};

								if ( audioItem.isAsset() )
				            		{
			    						AssetInfoTask assetTask = new AssetInfoTask(itemListener);
										trackInfoTask = assetTask;

			            				try
			                    			{
			                        		    String trackFileName = audioItem.url;
			                        		    String folder = currentPlaylist.folder;
			                        		    // Asset paths are relative to the playlist folder
			                        		    // when one is set: folder "audio" and file "a.mp3"
			                        		    // give "audio/a.mp3". A null or empty folder uses
			                        		    // the file name alone.
			                        		    String assetPath = ( ( folder != null ) && ! "".equals(folder) ? folder + "/" + trackFileName : trackFileName );

	                                    	    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
	                                    	    return;
			                   		 		}
						        	    catch (IOException e)
						        		    {
		    		    			    	    // When the asset cannot be opened, the pending
		    		    			    	    // fields are cleared and the dialog still appears,
		    		    			    	    // with title and description but no tags, posted
		    		    			    	    // through the handler.
		    		    			    	    e.printStackTrace();

		    		    			    	    trackInfoTask = null;
		    		    			    	    pendingTrackItem = null;

		    		    			    		if ( handler != null )
		    		    			    		    handler.post(new Runnable()
								            			{
								            				@Override
								            			    public void run()
								            			    	{
								            			    		showTrackInfo(audioItem, ShoutcastInfo.none(), null);
								            			    	}
								            			});
		    		    			    		return;
											}
									}

								// Items that are neither live nor assets are read by FileInfoTask
								// from the item URL.
								FileInfoTask fileTask = new FileInfoTask(itemListener);
								trackInfoTask = fileTask;
                                fileTask.execute(new String[] { audioItem.url });
                                return;
			                }

			            // With no pending item there is nothing to look up, so the spinner is
			            // removed on a later handler turn instead of inside onPrepareDialog.
			            if ( handler != null )
			                handler.post(new Runnable()
	                            {
	                                @Override
	                                public void run()
	                                    {
	                                        removeDialog(DIALOG_PROGRESS_ID);
	                                    }
	                            });

	                    break;

	                default:
	                	break;
                }
        }

	// ======================================================================== 8< ========================================================================

	private String buildNowPlayingText(AudioItem audioItem)
        {
	        // Builds the text inside the listening_to string: the title, then album, artist and
	        // year in parentheses, comma-separated and skipping empty ones, then the URL for named
	        // items. Example: title "Song A", no album, artist "B" and year "2001" give "Song A
	        // (B, 2001)". With no title only the URL is used; with neither, an empty string is
	        // wrapped.
	        String nowPlaying = "";

	        if ( audioItem != null )
	        	{
					if ( ( audioItem.title != null ) && ( audioItem.title.length() > 0 ) )
						{
							nowPlaying = audioItem.title;

							String album = audioItem.album;
							String artist = audioItem.artist;
							String year = audioItem.year;

							boolean hasAlbum = ( album != null ) && ( album.length() > 0 );
							boolean hasArtist = ( artist != null ) && ( artist.length() > 0 );
							boolean hasYear = ( year != null ) && ( year.length() > 0 );

							if ( hasAlbum || hasArtist || hasYear )
								{
		                            nowPlaying += " (";

		                            if ( hasAlbum )
		                                {
		                                    nowPlaying += album;

		                                    if ( hasArtist )
		                                        nowPlaying += ", " + artist;

		                                    if ( hasYear )
		                                        nowPlaying += ", " + year;
		                                }
		                            else if ( hasArtist )
		                                {
		                                    nowPlaying += artist;

		                                    if ( hasYear )
		                                        nowPlaying += ", " + year;
		                                }
		                            else if ( hasYear )
		                                nowPlaying += year;

		                            nowPlaying += ")";
								}

							if ( audioItem.isNamed() )
								{
									if ( nowPlaying.length() > 0 )
										nowPlaying += " ";

									nowPlaying += audioItem.url;
								}
						}
					else
						{
		                    if ( ( audioItem.url != null ) && ( audioItem.url.length() > 0 ) )
			                    nowPlaying = audioItem.url;
						}
	        	}

		    return getString(R.string.listening_to, nowPlaying);
        }

	@Override
	public void onBackPressed()
		{
			super.onBackPressed();
		}

	// ======================================================================== 8< ========================================================================

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
			// Checks the radio entries so the menu mirrors the effective modes. Any shuffle mode
			// other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than
			// ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
			MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
			if ( shuffleModeItem != null )
				{
					SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
					if ( shuffleSubmenu != null )
						{
							MenuItem shuffleOptionsItem = shuffleSubmenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
							if ( shuffleOptionsItem != null )
								shuffleOptionsItem.setChecked(true);
						}
				}

			MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
			if ( repeatModeItem != null )
				{
					SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
					if ( repeatSubmenu != null )
						{
							Playlist.RepeatMode repeatMode = getRepeatMode();

							int menuItem = R.id.repeat_mode_off;
							switch ( repeatMode )
								{
									case ONE_TRACK:
										menuItem = R.id.repeat_mode_single;
										break;
									case ALL_TRACKS:
										menuItem = R.id.repeat_mode_all;
										break;
									default:
										break;
								}

							MenuItem repeatOptionsItem = repeatSubmenu.findItem(menuItem);
							if ( repeatOptionsItem != null )
								repeatOptionsItem.setChecked(true);
						}
				}

			return super.onPrepareOptionsMenu(menu);
		}

	// ======================================================================== 8< ========================================================================

	private void stopProgress()
		{
			// Collapses the refresh item's action view and forgets any deferred start, so
			// onCreateOptionsMenu will not restart it.
			if ( refreshMenuItem != null )
				MenuItemCompat.collapseActionView(refreshMenuItem);

			progressWhenReady = false;
		}

	// ======================================================================== 8< ========================================================================

	private void startProgress()
		{
			// Expands the refresh item's action view when the menu already exists; otherwise the
			// request is remembered in progressWhenReady and carried out by onCreateOptionsMenu.
			if ( refreshMenuItem != null )
				{
					MenuItemCompat.expandActionView(refreshMenuItem);
					progressWhenReady = false;
				}
			else
				progressWhenReady = true;
		}

	// ======================================================================== 8< ========================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.audio_list_options_menu, menu);

			// When shown, the share action is forced onto the toolbar with its share icon;
			// otherwise it is removed.
			if ( shareMenuVisible )
				{
					MenuItem shareMenuItem = menu.findItem(R.id.share);
					if ( shareMenuItem != null )
	                	{
		                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		                    if ( shareMenuItem != null )
		                        {
		                            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		                            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		                        }
	                	}
				}
			else
				menu.removeItem(R.id.share);

            // The refresh item exists only for expandable playlists. Keeping refreshMenuItem null
            // otherwise makes startProgress defer and stopProgress skip the view.
            if ( refreshNeeded )
    			{
    				refreshMenuItem = menu.findItem(R.id.refresh);
                	if ( progressWhenReady )
	                    startProgress();
    			}
			else
    			{
    				refreshMenuItem = null;
    				menu.removeItem(R.id.refresh);
    			}

			return ( super.onCreateOptionsMenu(inflater, menu, false) );
		}

	@Override
    public void onDelayedAdLoad()
        {
            super.onDelayedAdLoad();

            // Shows the ad in the content ad layout once the delayed load is ready.
            AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

	// ======================================================================== 8< ========================================================================

	@Override
	public void onClick(View view)
		{
            if ( view != null )
                {
            	    int itemId = view.getId();

            	    // Play hands currentPlaylist to the service first, so the PLAY intent's index
            	    // refers to this list. The index is the playlist's current one, or 0 without a
            	    // playlist.
            	    if ( itemId == R.id.play )
            		    {
            			    if ( audioService != null )
            					{
									audioService.setPlaylist(currentPlaylist);
                                    audioService.startPosition = 0;

            					    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                                    int trackIndex = ( currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0 );
                                    audioIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", trackIndex);
                                    audioIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
    								startService(audioIntent);

                                    getEventName();
                                    getActivityTitleForAnalytics();
            					}
            		    }
            	    else if ( itemId == R.id.pause )
            	        {
            	            if ( audioService != null )
            	                {
									Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            						startService(audioIntent);
            	                }
            	        }
            	    else if ( itemId == R.id.stop )
            	        {
            	            if ( audioService != null )
            	                {
									Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            						startService(audioIntent);
            	                }
            	        }
            	    else if ( itemId == R.id.prev )
            	        {
            	            // Previous and next go through the service only when it is on this
            	            // playlist. Otherwise only the playlist's cursor moves and the rows
            	            // are redrawn, so the next Play starts from the chosen track.
            	            if ( isPlayingCurrentPlaylist() )
            	                {
            						Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            						startService(audioIntent);
            	                }
            	            else if ( currentPlaylist != null )
                                {
                                    currentPlaylist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	    		        if ( adapter != null )
            	    		            adapter.notifyDataSetChanged();
                                }
            	            else
            	                {
    				            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	                }
            	        }
            	    else if ( itemId == R.id.next )
            	        {
            	            if ( isPlayingCurrentPlaylist() )
            	            	{
            						Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            						startService(audioIntent);
            	            	}
                            else if ( currentPlaylist != null )
                                {
                                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	    		        if ( adapter != null )
            	    		            adapter.notifyDataSetChanged();
                                }
            	            else
            	                {
    				            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	                }
            	        }
            	    else if ( itemId == R.id.indicator_shuffle )
            	        {
            		        // Shuffle toggles between SEQUENTIAL and SHUFFLE, announced by a
            		        // toast.
            		        if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
            					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            		        else
            					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	        }
            	    else if ( itemId == R.id.indicator_repeat )
            	        {
            	    		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
            	    		// announced by a toast.
            	    		Playlist.RepeatMode mode = getRepeatMode();
            		        switch( mode )
            			        {
            				        case OFF:
            					        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            					        break;
            				        case ONE_TRACK:
            					        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            					        break;
            				        case ALL_TRACKS:
            					        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            					        break;
            				        default:
            				        	break;
            			        }
            	        }
                }
		}

	// ======================================================================== 8< ========================================================================

 private void setShuffleMode(Playlist.ShuffleMode mode, String text)
    {
		// Applies the mode to the activity's playlist, reshuffling it on SHUFFLE, then to the
		// service's playlist, then redraws the indicator, stores the mode and shows the toast when
		// text is non-empty. The service's list is reshuffled only when there is no activity
		// playlist or isSameTracks reports that it differs from currentPlaylist.
		if ( currentPlaylist != null )
			{
				currentPlaylist.shuffleMode = mode;
				if ( mode == Playlist.ShuffleMode.SHUFFLE )
					currentPlaylist.shuffle();
			}

        Playlist serviceList = ( audioService != null ? audioService.getPlaylist() : null );
        if ( serviceList != null )
            {
                serviceList.shuffleMode = mode;
                if ( ( mode == Playlist.ShuffleMode.SHUFFLE ) && ( ( currentPlaylist == null ) || ( ! serviceList.isSameTracks(currentPlaylist) ) ) )
                    serviceList.shuffle();
            }

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
					{
						editor.putString("PLAYLIST_MODE", mode.name());
						editor.commit();
					}
			}

		if ( ( text != null ) && ( text.length() > 0 ) )
			showToast(text);
    }

	// ======================================================================== 8< ========================================================================

 private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
		// The repeat mode goes to the service and to currentPlaylist, then the indicator and
		// preferences follow. A null or empty text means no toast, which is how the options menu
		// calls it.
		if ( audioService != null )
            audioService.setRepeatMode(mode);
        if ( currentPlaylist != null )
            currentPlaylist.repeatMode = mode;

    	updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
					{
						editor.putString("REPEAT_MODE", mode.name());
						editor.commit();
					}
			}

		if ( ( text != null ) && ( text.length() > 0 ) )
			showToast(text);
    }

	// ======================================================================== 8< ========================================================================

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All saved values are read back in onCreate instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

	// ======================================================================== 8< ========================================================================

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo, final TrackInfo tags)
        {
            // Clears the lookup state at once, so a later cancel of the progress dialog finds no
            // task. It then posts the dialog swap to the main-thread handler, so it runs on the UI
            // thread whichever thread the callback came from.
            trackInfoTask = null;
            pendingTrackItem = null;

            if ( handler != null )
                handler.post(new Runnable()
					{
						@Override
						public final void run()
			            	{
			            	    removeDialog(DIALOG_PROGRESS_ID);
			            	    fillTrackInfo(audioItem, shoutcastInfo, tags);
                                // A new item's dialog starts scrolled to the top.
                                trackInfoScrollY = 0;
			                    showingTrackInfo = true;
                                showDialog(DIALOG_TRACKINFO_ID);
                                isNewHtml(audioItem.url);
			            	}
                    });
        }

	// ======================================================================== 8< ========================================================================

    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo, final TrackInfo tags)
        {
            // This compares with the identity of ShoutcastInfo.none(), so only that exact shared
            // object counts as no stream data.
            if ( ( shoutcastInfo != null ) && ( shoutcastInfo != ShoutcastInfo.none() ) )
                {
                    String breakLine = System.getProperty("line.separator");
                    // With stream info, the station description is appended to the title after a
                    // blank line.
                    trackInfoTitle = ( shoutcastInfo.getDescription().length() > 0 ? audioItem.title + breakLine + breakLine + shoutcastInfo.getDescription() : audioItem.title );

                    // The status block lists online state, current and total listeners, peak,
                    // maximum and bitrate on separate lines; onlineStatus 0 reads as offline and
                    // any other value as online.
                    trackInfoShoutcast = getString(shoutcastInfo.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + breakLine;
                    trackInfoShoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.totalListeners) + breakLine;
                    trackInfoShoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + breakLine;
                    trackInfoShoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + breakLine;
                    trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                }
            else
                {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }

            // Artist, album and year come from a file's tags; without tags those sections are hidden
            // in the dialog.
            trackInfoArtist = tags != null ? tags.artist : "";
            trackInfoAlbum = tags != null ? tags.album : "";
            trackInfoYear = tags != null ? tags.year : "";
            // The description always comes from the playlist item.
            trackInfoDescription = audioItem.description;
        }

	// ======================================================================== 8< ========================================================================

    @Override
    public void onPause()
        {
            super.onPause();

            // The list position is saved on every pause, so it is already stored if the activity
            // is later destroyed.
            saveListState();
            retainingConfig = false;
		}

	// ======================================================================== 8< ========================================================================

	private void refreshPlaybackUi()
		{
        	// The seek bar is looked up again each time, because onStop drops the reference. When
        	// the service holds this playlist the bar is enabled and filled from the service;
        	// otherwise every control returns to the idle state with the no_track title.
        	seekBar = (SeekBar) findViewById(R.id.seekbar);

        	if ( seekBar != null )
		        {
			        if ( ( audioService != null ) && ( isPlayingCurrentPlaylist() ) )
				        {
					        seekBar.setEnabled(true);

					        // Example: duration 200 and progress 50 put the bar a quarter along. A
					        // progress of -1 shows 0 and 0:00, and a duration of -1 shows a total
					        // of 0:00.
					        if ( audioService.hasTrack() )
						        {
                            		seekBar.setMax(audioService.getDuration());
					                // A title the service reports replaces the label only when no
					                // real title is shown, so an error message set earlier stays.
					                if ( ( trackTitleView == null ) || ( statusText == null ) || statusText.equals(getString(R.string.no_track)) )
                        		    	setTrackTitle(audioService.getCurrentTitle());

					                int currentPosition = audioService.getProgress();

                        		    String currentPositionText;
					                if ( currentPosition != -1 )
						                {
							                seekBar.setProgress(currentPosition);
							                currentPositionText = TimeFormatter.format(currentPosition);
						                }
					                else
						                {
							                seekBar.setProgress(0);
							                currentPositionText = "0:00";
						                }
							        setTimeCurrent(currentPositionText);

                                    String totalPositionText;
                                    int totalPosition = audioService.getDuration();
                				    if ( totalPosition != -1 )
                				        totalPositionText = TimeFormatter.format(totalPosition);
                				    else
                				        totalPositionText = "0:00";
                				    setTimeTotal(totalPositionText);

        						    // The ticker is posted only while playing.
        						    if ( audioService.isPlaying() )
					                    {
                						    seekBar.postDelayed(progressTicker, 1000L);
					                    }
						        }
					        else
						        {
					                seekBar.setProgress(0);
						        }

                            // The listener is attached anew on each call. A user drag seeks the
                            // service only while it is on this playlist, but the time label
                            // follows the thumb either way.
                            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                {
                                    @Override
                                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				                        {
					                        if ( fromUser && ( audioService != null ) )
						                        {
                                            		if ( isPlayingCurrentPlaylist() )
                                            		    audioService.seekTo(progress);
	                            				    setTimeCurrent(TimeFormatter.format(progress));
						                        }
				                        }

					                @Override
					                public final void onStartTrackingTouch(SeekBar seekBar)
						                {
						                }

					                @Override
					                public final void onStopTrackingTouch(SeekBar seekBar)
						                {
						                }
                                });

							updatePlayPauseButtons(audioService.isPlaying());
							return;
				        }

                    // The idle state also stops the blinker and redraws the rows.
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);

                    updatePlayPauseButtons(false);

				    setTimeCurrent("0:00");
				    setTimeTotal("0:00");

				    setTrackTitle(getString(R.string.no_track));

			        stopBlinking();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
		        }
		}

	// ======================================================================== 8< ========================================================================

	@Override
	public void onDestroy()
		{
            // Cancels any info lookup and drops the service reference before the superclass tears
            // the activity down; unbinding is done in onStop.
            if ( trackInfoTask != null )
                {
					trackInfoTask.cancel(true);
                    trackInfoTask = null;
                }

            pendingTrackItem = null;
            audioService = null;

    		super.onDestroy();
		}

	// ======================================================================== 8< ========================================================================

	@Override
	public void onStop()
		{
			super.onStop();

			// An expandable playlist is saved on stop, except while the manager service is itself
			// saving or expanding.
			if ( ( playlistExpandable ) && ! Audioplayer_1591392194_aba1281fea_PlaylistManager.isSavingOrExpanding(this) )
			    savePlaylistState();

            // Background work is then cancelled, the service unbound and all three receivers
            // unregistered. The view references are dropped, so refreshPlaybackUi and
            // setTrackTitle look them up again.
            if ( cacheSyncTask != null )
                {
                    cacheSyncTask.cancel(true);
                    cacheSyncTask = null;
                }

            if ( serviceBound )
				{
			        unbindService(playbackConnection);

                    serviceBound = false;
                    bindRequested = false;
				}

            if ( audioReceiver != null )
				{
                    broadcastManager.unregisterReceiver(audioReceiver);
                    audioReceiver = null;
				}

			if ( ringtoneReceiver != null )
				{
                    broadcastManager.unregisterReceiver(ringtoneReceiver);
                    ringtoneReceiver = null;
				}

            if ( playlistReceiver != null )
                {
                    broadcastManager.unregisterReceiver(playlistReceiver);
                    playlistReceiver = null;
                }

			trackTitleView = null;
            seekBar = null;

            stopProgress();
		}

	// ======================================================================== 8< ========================================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
			// The broadcast manager is obtained before anything else, because onStart registers
			// every receiver through it.
			super.onCreate(savedInstanceState);

			broadcastManager = LocalBroadcastManager.getInstance(this);

            setToolbarTitle(R.string.Audioplayer_1591392194_aba1281fea_activity_title);

    		// The music controls come from a ViewStub; inflating it with NO_ID keeps the inflated
    		// layout's own id rather than giving it the stub's.
    		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    		if ( stub != null )
    			{
                    stub.setLayoutResource(R.layout.music_controls);
                    stub.setInflatedId(View.NO_ID);

                    if ( stub.inflate() == null )
                        stub.setVisibility(View.GONE);
    			}

    		if ( playButton == null )
                playButton = (ImageButton) findViewById(R.id.play);
    		if ( playButton != null )
                playButton.setOnClickListener(this);

    		if ( pauseButton == null )
                pauseButton = (ImageButton) findViewById(R.id.pause);
    		if ( pauseButton != null )
                pauseButton.setOnClickListener(this);

    		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    		if ( prevButton != null )
                prevButton.setOnClickListener(this);

    		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    		if ( nextButton != null )
                nextButton.setOnClickListener(this);

    		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    		if ( shuffleButton != null )
                shuffleButton.setOnClickListener(this);

    		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    		if ( repeatButton != null )
                repeatButton.setOnClickListener(this);

		    // The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager, which
		    // saveListState reads and restoreListIndex scrolls.
		    recyclerView = (RecyclerView) findViewById(R.id.recycler);
		    recyclerView.setHasFixedSize(true);

		    layoutManager = new LinearLayoutManager(this);
		    recyclerView.setLayoutManager(layoutManager);

            if ( appIdentifier == -1 )
                appIdentifier = AppInfo.appTheme(this);

            boolean restoringTrackInfo;

		    // A recreation restores the track info dialog state, the status text and the refresh
		    // flags. A saved pending item counts as a track info restore even when no dialog was
		    // showing.
		    if ( savedInstanceState != null )
			    {
                    restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                    showingTrackInfo = restoringTrackInfo;
                    lastBadHtml = savedInstanceState.getString("LastBad7Html");

            		pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            		if ( pendingTrackItem != null )
            			restoringTrackInfo = true;

                    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		            statusText = savedInstanceState.getString("StatusText");
                    if ( statusText != null )
                        setTrackTitle(statusText);

				    progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
				    refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
				    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			    }
		    else
		    	{
		    		restoringTrackInfo = false;
		    	}

            Intent selectionIntent = getIntent();
            // The launch track is taken only on a fresh start, so a rotation does not start it
            // again.
            if ( selectionIntent != null && savedInstanceState == null )
                {
                    autoPlayTrack = selectionIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
                    selectionIntent.getBooleanExtra(FROM_NOTIFICATION, false);
                }

            pendingAutoPlay = false;
            // When the manager service is idle, an expandable playlist is requested from it, and
            // any other playlist is built directly from the four string-array resources and shown
            // at once. When the manager is busy, its result arrives later as a broadcast.
            if ( ! Audioplayer_1591392194_aba1281fea_PlaylistManager.isLoadingOrExpanding(this) )
                {
                    playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392194_aba1281fea_track_types, R.array.Audioplayer_1591392194_aba1281fea_track_files);
                    if ( playlistExpandable )
                        {
                            refreshNeeded = true;

                            // A saved playlist younger than a day is reused unless track info is being restored.
                            startPlaylistLoad(( ! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L ));
                        }
                    else
                        {
                            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                            expander.id = "Audioplayer_1591392194_aba1281fea/playlist_29";
                            Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                					    R.array.Audioplayer_1591392194_aba1281fea_track_files,
                					    R.array.Audioplayer_1591392194_aba1281fea_track_titles,
                					    R.array.Audioplayer_1591392194_aba1281fea_track_descriptions,
                					    R.array.Audioplayer_1591392194_aba1281fea_track_types);
                            loadedExpander.type = Playlist.PlaylistType.AUTOMATIC;
                            loadedExpander.shuffleMode = getShuffleMode();
                            loadedExpander.repeatMode = getRepeatMode();
                            loadedExpander.source = getClass().getName();

                            currentPlaylist = loadedExpander.build();

                    		refreshPlaylistView();
                        }
                }
	    	else
				{
                    // On a fresh start during a manager run there are no saved flags, so
                    // expandability is worked out again; the refresh progress is shown only while
                    // an expansion is running.
                    if ( savedInstanceState == null )
                        {
                            playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392194_aba1281fea_track_types, R.array.Audioplayer_1591392194_aba1281fea_track_files);
                            refreshNeeded = playlistExpandable;
                        }

					if ( Audioplayer_1591392194_aba1281fea_PlaylistManager.isExpanding(this) )
						startProgress();
				}

            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

            Display display = ( (WindowManager) getSystemService(Context.WINDOW_SERVICE) ).getDefaultDisplay();
            if ( display != null )
                displayRotation = display.getRotation();

			applyThemeColors(-1);
	    }

	// ======================================================================== 8< ========================================================================

	@Override
    protected boolean isDetailActivity()
        {
    		return ( false );
        }

	@Override
    protected boolean isToolbarEnabled()
        {
    		return ( true );
        }

	@Override
    protected void setContentView()
	    {
		    setContentView(R.layout.audio_main);
	    }

	@Override
    public String[] getParentClassNamesArray()
	    {
		    return ( getResources().getStringArray(R.array.activity_000_classes) );
	    }

	// ======================================================================== 8< ========================================================================

	private void setTimeCurrent(String text)
		{
    		// The view is looked up lazily and cached; a missing view makes the call do nothing.
    		if ( timeCurrentView == null )
                timeCurrentView = (TextView) findViewById(R.id.time_current);
    		if ( timeCurrentView != null )
                timeCurrentView.setText(text);
		}

	// ======================================================================== 8< ========================================================================

	private void setTimeTotal(String text)
		{
    		if ( timeTotalView == null )
                timeTotalView = (TextView) findViewById(R.id.time_total);
    		if ( timeTotalView != null )
                timeTotalView.setText(text);
		}

	// ======================================================================== 8< ========================================================================

	private void resetProgress()
		{
			// Looks the seek bar up again if onStop dropped it, then zeroes both the bar and the
			// time.
			if ( seekBar == null )
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			if ( seekBar != null )
				seekBar.setProgress(0);
			setTimeCurrent("0:00");
		}

	// ======================================================================== 8< ========================================================================

	private void updatePlayPauseButtons(boolean playbackInProgress)
		{
    		// Exactly one of play and pause is made visible. Pause shows only when playback is in
    		// progress and the service is on this playlist; play shows otherwise.
    		boolean showPauseButton = ( ( playbackInProgress ) && isPlayingCurrentPlaylist() );

    		if ( playButton == null )
                playButton = (ImageButton) findViewById(R.id.play);

    		if ( playButton != null )
    			{
    				if ( showPauseButton )
                	    playButton.setVisibility(View.GONE);
    				else
                	    playButton.setVisibility(View.VISIBLE);
    			}

    		if ( pauseButton == null )
                pauseButton = (ImageButton) findViewById(R.id.pause);

    		if ( pauseButton != null )
    			{
    				if ( showPauseButton )
                	    pauseButton.setVisibility(View.VISIBLE);
    				else
                	    pauseButton.setVisibility(View.GONE);
    			}
		}

	// ======================================================================== 8< ========================================================================

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
		{
			// SHUFFLE keeps the current drawable and tints it with themeColor. SEQUENTIAL, or any
			// other value, uses the plain shuffle icon in accentColor.
			ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

			if ( button != null )
				{
					int color;
					switch ( mode )
						{
							case SEQUENTIAL:
								button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
								color = accentColor;
								break;
							case SHUFFLE:
								color = themeColor;
								break;
	    					default:
								button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		    					return;
						}
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
		}

	// ======================================================================== 8< ========================================================================

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
		{
			// OFF uses the plain repeat icon in accentColor. ONE_TRACK uses the repeat-one icon
			// and ALL_TRACKS the plain icon, both finally tinted with themeColor.
			ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
			if ( button != null )
				{
					int color;
					switch ( mode )
						{
							case OFF:
								button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
								color = accentColor;
								break;
							case ONE_TRACK:
								button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
								color = themeColor;
								break;
							case ALL_TRACKS:
								button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
								button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
								color = themeColor;
								break;
	    					default:
		    					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		    					return;
						}
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
		}

	// ======================================================================== 8< ========================================================================

	private void updateModeIndicators()
		{
			// Redraws both indicators from the effective modes, preference first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

	// ======================================================================== 8< ========================================================================

	private boolean canWriteSettings()
		{
			// Write-settings access is a runtime grant only from API 23 (M); earlier versions
			// always report true.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
				return ( Settings.System.canWrite(this) );

			return ( true );
		}

	// ======================================================================== 8< ========================================================================

	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
		{
			// Stores the pending request, explains the need, and on OK opens the system
			// write-settings screen for this package with request code 50, whose result
			// onActivityResult handles. Cancel, any other button or dismissing the dialog clears
			// the pending values.
			pendingRequestCode = requestCode;
			pendingTrackIndex = trackIndex;

			String message = getString(R.string.write_settings_permission_request);

			showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
						{
							switch ( which )
								{
									case Dialog.BUTTON_POSITIVE:
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri.parse("package:com.solrivio.quran.uzbekmp3"));
										startActivityForResult(intent, 50);
										break;
									case Dialog.BUTTON_NEGATIVE:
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
						public final void onCancel(DialogInterface dialogInterface)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
					});
		}

	// ======================================================================== 8< ========================================================================

	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener)
		{
			// One listener serves both buttons and tells them apart by its which argument,
			// BUTTON_POSITIVE or BUTTON_NEGATIVE.
			new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
		}

	// ======================================================================== 8< ========================================================================

	private void showToast(String text)
		{
			// Null or empty text shows nothing; otherwise the shared Toast gets the new text and
			// is shown.
			if ( ( text != null ) && ( text.length() > 0 ) )
				{
					if ( toast == null )
						toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
					if ( toast != null )
						{
							toast.setText(text);
							toast.show();
						}
				}
		}

	// ======================================================================== 8< ========================================================================

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
        {
            // A swatch color of -1 leaves the controls' background alone. The text color is always
            // passed on, and -1 there means the toolbar theme decides.
            if ( color != -1 )
                {
                    swatchColor = color;
                    LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
                    if ( controlsLayout != null )
                        controlsLayout.setBackgroundColor(swatchColor);
                }

            applyThemeColors(textColor);
        }

	// ======================================================================== 8< ========================================================================

	// A text color of -1 means the color is taken from the toolbar theme, if there is one.
	private void applyThemeColors(int textColor)
		{
			// themeColor comes from the toolbar theme when textColor is -1 and the theme resolves;
			// if the theme id is 0, the previous themeColor stays. accentColor starts equal to
			// themeColor and is tinted through the toolbar theme when one exists.
			if ( textColor == -1 )
			    {
			        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			        if ( themeId != 0 )
			            themeColor = ThemeUtils.colorOf(ThemeUtils.themedContext(this, themeId));
			    }
			else
				themeColor = textColor;

			accentColor = themeColor;

			int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if ( themeId != 0 )
			    accentColor = ThemeUtils.tinted(ThemeUtils.themedContext(this, themeId), themeColor);

            // The transport buttons, the title and both times take themeColor; the two mode
            // indicators take accentColor until updateShuffleIndicator and updateRepeatIndicator
            // tint them by mode.
            ImageView play = (ImageView) findViewById(R.id.play);
			if ( play != null )
				play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

	        ImageView pause = (ImageView) findViewById(R.id.pause);
			if ( pause != null )
				pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

			TextView title = (TextView) findViewById(R.id.track_title);
			if ( title != null )
				title.setTextColor(themeColor);

			TextView timeCurrent = (TextView) findViewById(R.id.time_current);
			if ( timeCurrent != null )
                timeCurrent.setTextColor(themeColor);

			ImageView prevButton = (ImageView) findViewById(R.id.prev);
			if ( prevButton != null )
				prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

			ImageView nextButton = (ImageView) findViewById(R.id.next);
			if ( nextButton != null )
				nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

			ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
			if ( shuffleIndicator != null )
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

			ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
			if ( repeatIndicator != null )
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

			TextView timeTotal = (TextView) findViewById(R.id.time_total);
			if ( timeTotal != null )
                timeTotal.setTextColor(themeColor);
		}

	// ======================================================================== 8< ========================================================================

	private void setTrackTitle(String newTitle)
		{
			// statusText is updated even when the view is missing, so later checks against
			// no_track see the intended text.
			statusText = newTitle;

    		if ( trackTitleView == null )
                trackTitleView = (TextView) findViewById(R.id.track_title);
    		if ( trackTitleView != null )
		        trackTitleView.setText(newTitle);
		}

	// ======================================================================== 8< ========================================================================

	private void expandPlaylist()
		{
			// Starts a full rebuild. An expander with id, type, modes and source but no track
			// resources is built and handed to the manager service through setCurrentPlaylist. The
			// EXPAND intent carries the four resource array ids and asks for a save afterwards.
			// Progress starts at once and ends on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
			Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1591392194_aba1281fea_PlaylistManager.class);

			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.id = "Audioplayer_1591392194_aba1281fea/playlist_29";
			expander.type = Playlist.PlaylistType.AUTOMATIC;
			expander.shuffleMode = getShuffleMode();
			expander.repeatMode = getRepeatMode();
			expander.source = getClass().getName();

			// The manager service picks up the partially built playlist from here.
			Audioplayer_1591392194_aba1281fea_PlaylistManager.setCurrentPlaylist(expander.build());

			intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591392194_aba1281fea_track_files);
			intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591392194_aba1281fea_track_titles);
			intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591392194_aba1281fea_track_descriptions);
			intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591392194_aba1281fea_track_types);
			intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			startProgress();
		}

	// ======================================================================== 8< ========================================================================

	private void playTrack(int position)
        {
			// Moves the playlist cursor first, then takes the item from the adapter. Without an
			// adapter, an item or a service nothing is sent; otherwise the service receives
			// currentPlaylist and a PLAY intent with the index.
			if ( currentPlaylist != null )
				currentPlaylist.setCurrentIndex(position);

        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        	AudioItem audioItem = ( adapter != null ? (AudioItem) adapter.getItem(position) : null );

        	if ( ( audioItem != null ) && ( audioService != null ) )
        		{
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

        		    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", position);
                    startService(intent);

                    // The title view reference is dropped, so the next setTrackTitle looks it up
                    // again.
                    trackTitleView = null;

        		    // If the service is not bound, the same intent is used to bind, and
        		    // playbackConnection redraws the UI when the bind completes; otherwise the UI
        		    // is redrawn now.
        		    if ( ! serviceBound )
          				{
                        	bindRequested = true;
                            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                            return;
      					}

        		    refreshPlaybackUi();
        		}
        }

	// ======================================================================== 8< ========================================================================

	@Override
	protected void onUserLeaveHint()
		{
		}

	@Override
    public void onResume()
        {
            super.onResume();
        }

	// ======================================================================== 8< ========================================================================

    private void savePlaylistState()
        {
        	// The playlist is given to the manager through its static setCurrentPlaylist before
        	// the SAVE intent is started.
        	Intent audioIntent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.action.SAVE", null, this, Audioplayer_1591392194_aba1281fea_PlaylistManager.class);
            audioIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

            Audioplayer_1591392194_aba1281fea_PlaylistManager.setCurrentPlaylist(currentPlaylist);
            startService(audioIntent);
        }

	// ======================================================================== 8< ========================================================================

	// Hands the freshly loaded playlist to the service, keeping the track the service is currently on.
	private void syncServicePlaylist(Playlist playlist)
		{
			if ( ( audioService != null ) && ( playlist != null ) )
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ( servicePlaylist != null )
						{
							Playlist.reset();

							// If the service already holds this same playlist object, the index
							// is left alone and only the player state and service playlist are
							// refreshed.
							if ( servicePlaylist != playlist )
								{
									if ( ! servicePlaylist.matches(playlist) )
										return;

									// The service playlist's own index is kept only while it
									// points at the service's current item. Otherwise that item is
									// searched for in the new playlist, first as an item and then
									// by URL. Example: the index is 4 but the service plays what
									// the new list holds at 2, so the index becomes 2.
									// setCurrentIndex is applied only when hasIndex accepts the
									// result.
									int index = servicePlaylist.getCurrentIndex();
									if ( ( index == -1 ) || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
										{
											AudioItem currentItem = audioService.getCurrentItem();
											if ( currentItem != null )
												{
													index = playlist.indexOf(currentItem);
													if ( index == -1 )
														index = playlist.indexOfUrl(currentItem.url);
												}
											else
												{
													index = -1;
												}
										}

									if ( playlist.hasIndex(index) )
										playlist.setCurrentIndex(index);
								}

							// The playback state is copied whenever the service had a playlist,
							// whether or not the index changed.
							playlist.playbackState = audioService.getPlaybackState();
						}

					// Also reached when the service had no playlist, so this playlist becomes the
					// service's; only a mismatching service playlist returns early above.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}
		}

	// ======================================================================== 8< ========================================================================

	@Override
	protected void onRestart()
		{
			super.onRestart();

            // Only expandable playlists are refreshed on restart. An EXPANDED status starts a new
            // expansion, a SAVED status reloads the file with a one-day limit, and any other
            // status does nothing.
            if ( playlistExpandable )
                {
                    AdHelper.refresh();

                    PlaylistStatus status = Audioplayer_1591392194_aba1281fea_PlaylistManager.getStatus(this);
                    if ( status == PlaylistStatus.EXPANDED )
                        {
                        	expandPlaylist();
                        	return;
                        }
                    if ( status == PlaylistStatus.SAVED )
                        startPlaylistLoad(86400000L);
                }
		}

	// ======================================================================== 8< ========================================================================

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
			boolean handled;

			// Handled items return true; anything else, including the shuffle entries, also goes
			// to the superclass.
			switch ( item.getItemId() )
				{
			        case R.id.goto_current_track:
			        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			        	handled = true;
			            break;
			        case R.id.refresh:
						saveListState();
						expandPlaylist();
						getEventName();
						getActivityTitleForAnalytics();
			            handled = true;
			            break;
			        case R.id.repeat_mode_all:
			    		// The repeat entries apply only when a playlist exists; otherwise they
			    		// fall through to the superclass.
			    		if ( currentPlaylist != null )
			    			{
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                                handled = true;
                                break;
			    			}
			    		handled = false;
			            break;
			        case R.id.repeat_mode_off:
			    		if ( currentPlaylist != null )
			    			{
			                    setRepeatMode(Playlist.RepeatMode.OFF, null);
			                    handled = true;
			                    break;
			    			}
			    		handled = false;
				        break;
			        case R.id.repeat_mode_single:
			    		if ( currentPlaylist != null )
			    			{
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                                handled = true;
                                break;
			    			}
			    		handled = false;
			            break;
			        case R.id.share:
			        	String message = "";

			        	// The share text prefers the service's current title, plus the URL for
			        	// named items. Failing that it uses the playlist's current item, and
			        	// finally the app title when nothing produced any text.
			        	if ( ( audioService != null ) && audioService.hasTrack() )
			        		{
			        			String trackTitle = audioService.getCurrentTitle();
			        			if ( ( trackTitle != null ) && ( trackTitle.length() > 0 ) && ! trackTitle.equals(getString(R.string.no_track)) )
			        				message = getString(R.string.listening_to, trackTitle);

			        			AudioItem audioItem = audioService.getCurrentItem();
			        			if ( ( audioItem != null ) && audioItem.isNamed() )
				        			{
			        			        if ( message.length() > 0 )
			        			            message += " ";
			        					message += audioItem.url;
				        			}
							}
			        	else if ( ( currentPlaylist != null ) && ( currentPlaylist.getCurrentIndex() != -1 ) )
			        	    {
			        	        message = buildNowPlayingText(currentPlaylist.getCurrentItem());
			        	    }

					    if ( message.length() == 0 )
					    	{
                                message = getString(R.string.listening_to, AppInfo.appTitle(this, appIdentifier));
					    	}

			    		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			    		sharingIntent.setType("text/plain");
			    		sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
			            startActivity(sharingIntent);
			            handled = true;
			            break;
			        case R.id.shuffle_mode_off:
			        	// The shuffle choices are applied without a toast and reported as
			        	// unhandled, so the superclass also receives them.
			        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			        	handled = false;
			            break;
			        case R.id.shuffle_mode_on:
			        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			        	handled = false;
			            break;
			        case R.id.stop:
			        	if ( audioService != null )
			        	    {
								Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			        			startService(audioIntent);
			        	    }
			            handled = true;
			            break;
			        default:
			        	handled = false;
			        	break;
				}

            return ( handled || super.onOptionsItemSelected(item) );
		}

	// ======================================================================== 8< ========================================================================

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			// The answer is matched by request code 1, 2 or 3 and uses the pendingTrackIndex
			// stored before the request. Pending values are cleared for every code, including
			// codes passed to the superclass.
			switch ( requestCode )
				{
					case 1:
						if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
							setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
						break;
					case 2:
						if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
							setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
						break;
					case 3:
						if ( ( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
							setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
						break;
					default:
						super.onRequestPermissionsResult(requestCode, permissions, grantResults);
						break;
				}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}

	// ======================================================================== 8< ========================================================================

    private void setRingtoneFromItem(int selectedItem, int ringtoneType)
        {
        	// Checks in order: external storage mounted, a playlist, an item at the index, a
        	// non-live source, and telephony for ringtones only; each failure shows a toast and
        	// stops. Otherwise SetRingtoneService receives the item, the playlist folder and the
        	// RingtoneManager type.
        	if ( isExternalStorageMounted() )
        		{
			        if ( currentPlaylist != null )
			        	{
               		        AudioItem audioItem = ( currentPlaylist.hasIndex(selectedItem) ? currentPlaylist.getItem(selectedItem) : null );
                		    if ( audioItem != null )
                		    	{
                		    	    if ( audioItem.source.isLive() )
                                		{
                                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                                            return;
                                		}

                                    if ( ! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                                        {
                                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                            return;
                                        }

                		    		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
								   	setRingtoneIntent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
								   	setRingtoneIntent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
								   	setRingtoneIntent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

         						    startService(setRingtoneIntent);
                		    	}
                            else
                            	{
            		                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            	}
			        	}
                    else
                    	{
            	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    	}
        		}
        	else
            	{
                    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            	}
        }

    // ======================================================================== 8< ========================================================================

    private boolean hasTelephony()
        {
            TelephonyManager telephonyManager =
                ( TelephonyManager ) getSystemService( Context.TELEPHONY_SERVICE );

            // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means
            // there is none.
            return ( ( telephonyManager == null ) || ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) );
        }

    // ======================================================================== 8< ========================================================================

    private static boolean isExternalStorageMounted()
        {
            // True only in the MEDIA_MOUNTED state; a read-only mount gives false.
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

    // ======================================================================== 8< ========================================================================

    private String getRingtoneTypeName(int ringtoneType)
        {
            // Maps the three RingtoneManager types to their display strings; any other value
            // throws IllegalArgumentException.
            int stringId;

            switch ( ringtoneType )
                {
                    case RingtoneManager.TYPE_RINGTONE:
                        stringId = R.string.ringtone;
                        break;
                    case RingtoneManager.TYPE_NOTIFICATION:
                        stringId = R.string.notification_sound;
                        break;
                    case RingtoneManager.TYPE_ALARM:
                        stringId = R.string.alarm_sound;
                        break;
                    default:
                        throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
                }

            return ( getString(stringId) );
        }

    // ======================================================================== 8< ========================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            // Request code 50 belongs to the write-settings screen opened by
            // requestWriteSettingsPermission. If access was granted, the stored request continues
            // into setRingtoneWithPermission; if not, it is dropped. The superclass sees every
            // result.
            if ( requestCode == 50 )
	            {
	            	if ( canWriteSettings() )
		                {
		                	if ( ( pendingRequestCode != -1 ) && ( pendingTrackIndex != -1 ) )
		                		setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
		                }
		            else
		            	{
		            		pendingRequestCode = -1;
		            		pendingTrackIndex = -1;
		            	}
	            }

       		super.onActivityResult(requestCode, resultCode, data);
        }

    // ======================================================================== 8< ========================================================================

    private void startBlinking()
        {
            // Starting and stopping are delegated to the Blinker that runs the toggling Runnable.
            if ( blinker != null )
                blinker.start();
        }

    // ======================================================================== 8< ========================================================================

    private void stopBlinking()
        {
            // Stopping also forces the time visible, so a label hidden mid-blink does not stay
            // hidden; nothing happens before the time view has been looked up.
            if ( ( blinker != null ) && ( timeCurrentView != null ) )
                {
                    blinker.stop();
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
        }

    // ======================================================================== 8< ========================================================================

    private boolean cachedFileExists(String fileName)
        {
            // The stored path is resolved through the cache service. The result is false when
            // there is no service or the path is null or empty.
            return ( cacheService != null ) && ( fileName != null ) && ( fileName.length() > 0 ) && new File(cacheService.getItemPath(fileName)).exists();
        }
}
