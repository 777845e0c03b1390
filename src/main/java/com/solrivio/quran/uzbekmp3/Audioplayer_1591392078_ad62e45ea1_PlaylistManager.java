/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader and keeps the result in the static currentPlaylist. EXPAND builds a
 * larger playlist on top of that current one from four string-array resources, and may save it.
 * SAVE writes the current playlist out. Progress goes through setStatus, which also persists the
 * status to shared preferences so the static is* helpers can query it from other components.
 * CANCEL is acted on as soon as it arrives, flagging the running loader or expander.
 */
package com.solrivio.quran.uzbekmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591392078_ad62e45ea1_PlaylistManager extends IntentService 
{
	/**
	 * Shared by every instance and read by the static accessors; EXPAND and SAVE work on whatever
	 * was last stored here, so a LOAD or setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and checked by LOAD and EXPAND; nothing in this class clears it, so it stays
	 * set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;	
	/**
	 * Replaced for each load and each save; onStartCommand and onDestroy cancel whichever loader
	 * is current.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1591392078_ad62e45ea1_PlaylistManager() 
	{
		super("Audioplayer_1591392078_ad62e45ea1_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{				
		super.onCreate();
		
		// Created before any intent is handled, and every broadcast in this class goes through it,
		// so events stay inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            // CANCEL is handled here on the main thread rather than in the queue, so it can reach
            // a LOAD or EXPAND already running on the worker thread.
            if (CANCEL.equals(action))
            {
                cancelled = true;            	
                
            	// The loader is cancelled by setting its state directly, while the expander has
            	// its own cancel method.
            	if (playlistLoader != null)
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	
            	if (playlistExpander != null)
            		playlistExpander.cancel();
            		
            	stopSelf();
            }            
        }

        // The intent is still passed on, so CANCEL is also queued and reaches onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone so its write is not cut short; the
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			// LOAD expects a non-empty FILENAME; MAX_AGE_MILLISECS defaults to one day when
			// absent, though createLoadIntent passes 0, which turns the age check off.
			if (LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 
						ONE_DAY);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checks run in order: missing name, then cancellation, then a null result. A null
				// playlist here can mean not found, stale or an I/O error, and the status set by
				// loadPlaylist travels in the PLAYLIST_NOT_LOADED broadcast.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
	                final Intent sintent = new Intent();
	                sintent.setAction(PLAYLIST_NOT_LOADED);
	                sintent.addCategory(BROADCAST_CATEGORY);
	                sintent.putExtra(STATUS, status.name());
	                sintent.putExtra(FILENAME, filename);
	                broadcastManager.sendBroadcast(sintent);					
				}
				else
				{					
					if (playlist != null)
					{
		                final Intent sintent = new Intent();
		                sintent.setAction(PLAYLIST_LOADED);
		                sintent.addCategory(BROADCAST_CATEGORY);
		                // Only a successful load replaces the shared current playlist.
		                currentPlaylist = playlist;
		                sintent.putExtra(FILENAME, filename);
		                sintent.putExtra(PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(sintent);					
					}
				}
			} 
			else if (EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the playlist left by a prior LOAD or setCurrentPlaylist; without
				// one it broadcasts an error carrying only the status and returns.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					return;
				}
				
				// All four resource IDs must be supplied; 0 is only the default for an absent
				// extra and is passed straight to getStringArray.
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int tracktypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(FILENAME);				
				boolean save = false;
				
				// A null FILENAME passes this test, so saving can be requested without a name;
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
				{
					save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					
					broadcastError(null, playlist.id);
				}
				else
				{
					if (playlist != null)
					{
						Resources r = getResources();
						
						if (r != null)
						{
							// The new expander copies the id, title and metadata of the current
							// playlist, then appends tracks built from the four parallel arrays.
							playlistExpander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							
							if (playlistExpander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descResId);
								String[] trackTypes = r.getStringArray(tracktypesResId);
								
								playlistExpander.creator = playlist.creator;
								playlistExpander.info = playlist.info;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.image = playlist.image;
								
								expandedPlaylist =playlistExpander.addTracks(files, titles, descriptions, 
										trackTypes).build();
							}
						}
					}
				}
				
				// The cancel flag is checked after build, so a CANCEL arriving mid-expansion
				// yields CANCELLED_EXPANDING and the built result is dropped.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					
					broadcastError(null, playlist.id);
				}
				else if (expandedPlaylist != null)
				{
					// AudioService gets the expanded playlist before the PLAYLIST_EXPANDED
					// broadcast goes out, and a requested save runs last, after listeners are
					// notified.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Passes the playlist after expansion.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null)
					{
		                final Intent sintent = new Intent();					
		                sintent.setAction(PLAYLIST_EXPANDED);
		                sintent.addCategory(BROADCAST_CATEGORY);
		                // The expanded playlist replaces the current one, so a later SAVE writes
		                // the expanded version.
		                currentPlaylist = expandedPlaylist;
		                sintent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
		                broadcastManager.sendBroadcast(sintent);							
					}
					
					if (save)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlist.id);
				}
			} 
			else if (SAVE.equals(action)) 
			{
				// SAVE writes whatever is current; a null current playlist or an empty name ends
				// in ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (CANCEL.equals(action)) 
			{
				// cancellation is handled in onStartCommand
			}			
		}
	}

	/**
	 * Returns a playlist only when the load finished uncancelled and uninterrupted and its
	 * timestamp is recent enough. Otherwise it returns null with the status set to STALE,
	 * NOT_FOUND or ERROR_LOADING, or left at LOADING when cancelled or interrupted.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try 
			{
				// The current time is taken before the read, and the age is measured from it back
				// to the loader's timestamp.
				long lastModifiedDateMillisecs = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.isInterrupted())
				{
					long age = lastModifiedDateMillisecs - 
							playlistLoader.timestamp;
					
					// A limit of zero or less accepts any age. Example: with a limit of 86400000
					// and a timestamp two hours back, the age is 7200000, which passes; a
					// timestamp in the future gives a negative age and is STALE.
					if (maxAgeMillisecs <= 0  ||
							(age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the loaded playlist here, before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}	

	/**
	 * Wraps the playlist in a new loader, replacing playlistLoader, and writes it out; success
	 * broadcasts PLAYLIST_SAVED, while an IOException or missing input broadcasts ERROR with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);	
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null)
			{
				try 
				{
					playlistLoader.save(this, filename);
						
					setStatus(PlaylistStatus.SAVED);
					
					broadcastSaved(filename);
				} catch (IOException e) 
				{
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);	
				}
			}		

		}
	}
	
	/**
	 * Each error broadcast carries the current status name so receivers can tell which stage
	 * failed; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
        final Intent sintent = new Intent();					
        sintent.setAction(ERROR);
        sintent.addCategory(BROADCAST_CATEGORY);
        sintent.putExtra(STATUS, status.name());
        
        if (filename != null)
        	sintent.putExtra(FILENAME, filename);
        
        if (playlistId != null)
        	sintent.putExtra(PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(sintent);
	}
	
	private void broadcastSaved(String filename) 
	{
        final Intent sintent = new Intent();					
        sintent.setAction(PLAYLIST_SAVED);
        sintent.addCategory(BROADCAST_CATEGORY);
        sintent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(sintent);
	}
	
	/**
	 * Updates the in-memory status and persists it at once; commit writes synchronously, so a
	 * readStatus call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus s) 
	{
		status = s;
		
		saveStatus(STATUS_KEY, s);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string is turned back into the
	 * enum by name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(STATUS_KEY))
			s = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		
		return s;
	}

	private void saveStatus(String key, PlaylistStatus s) 
	{
		final SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Every action and broadcast name below is built from this prefix.
	 */
	public static final String action = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392078_ad62e45ea1.PlaylistManager.";
	
    public static String getActionPrefix()
    {
    	return action;
    }
    
    /**
     * 24 × 60 × 60 × 1000 milliseconds, the default age limit for LOAD.
     */
    private static final long ONE_DAY = 86400000L;
    
	private static final String LOAD = getActionPrefix() + "action.LOAD";
	private static final String EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String SAVE = getActionPrefix() + "action.SAVE";
	private static final String CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Every broadcast is tagged with this category, so a receiver's filter has to list it to
	 * match.
	 */
	private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
	
	public static final String PLAYLIST_LOADED = getActionPrefix() + 
			"broadcast.PLAYLIST_LOADED";

	public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + 
			"broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = getActionPrefix() + 
			"broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = getActionPrefix() + 
			"broadcast.PLAYLIST_SAVED";
	public static final String ERROR = getActionPrefix() + 
			"broadcast.ERROR";	
	
	public static final String EXTRA = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.";
	private static final String FILENAME = EXTRA + "FILENAME";
	private static final String MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	private static final String STATUS = EXTRA + "STATUS";

	// key of the stored status in the shared preferences
	private static final String STATUS_KEY = "STATUS";

	private static final String PREFERENCES = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392078_ad62e45ea1." + 
			"PlaylistManager";
	private static final String PREFERENCES_NAME = PREFERENCES;	
	
	private static final String FILES_RES_ID = EXTRA + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Builds an explicit LOAD intent for this service; MAX_AGE_MILLISECS is 0, so the file is
	 * accepted whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD, null, context, 
				Audioplayer_1591392078_ad62e45ea1_PlaylistManager.class); 
		
		intent.putExtra(
				FILENAME, filename);        
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Lets other components set the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	
	
	/**
	 * These checks read the persisted status, so they work from any component holding a context,
	 * not only from this service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

}
