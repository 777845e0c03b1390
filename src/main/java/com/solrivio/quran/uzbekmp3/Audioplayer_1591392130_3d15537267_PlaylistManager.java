/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast carrying the status
 * name, filename or playlist id. Every status change is written to shared preferences by
 * setStatus, so other components can poll it through readStatus and the is* helpers without
 * binding to the service. The loaded or expanded playlist is kept in the static currentPlaylist,
 * which expand and save read, so a successful load has to come before either of them. Cancel
 * requests are handled in onStartCommand on the main thread, which sets flags that the running job
 * checks.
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

//
// Background service that loads, expands and saves playlists.
//
public class Audioplayer_1591392130_3d15537267_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392130_3d15537267.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392130_3d15537267.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392130_3d15537267.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392130_3d15537267.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED_ACTION = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392130_3d15537267.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392130_3d15537267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392130_3d15537267.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392130_3d15537267.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392130_3d15537267.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_PREFS_NAME = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392130_3d15537267.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Default maximum age when a load intent carries no max-age extra; 86,400,000 ms is 24 hours.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * Shared by all service instances and by callers of the static accessors; written on the
	 * worker thread after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
	 * these while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent and checked by the load and expand branches after their long
	 * steps.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1591392130_3d15537267_PlaylistManager() {
		super( "Audioplayer_1591392130_3d15537267_PlaylistManager" );
	}
	
	/**
	 * Builds an explicit load intent; the max age of 0 switches off the staleness check in
	 * loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( Audioplayer_1591392130_3d15537267_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1591392130_3d15537267_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise the stored name, which
     * saveStatus writes with name(), is turned back into the enum. Mode 0 is MODE_PRIVATE.
     */
    static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences( STATUS_PREFS_NAME, 0 );
        if ( prefs != null && prefs.contains( PREF_KEY_STATUS ) ) {
            status = PlaylistStatus.valueOf( prefs.getString( PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
        switch( readStatus( contextWrapper ) ) {
            case LOADING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
        switch( readStatus( contextWrapper ) ) {
            case SAVING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    static boolean isExpanding( ContextWrapper contextWrapper ) {
        return PlaylistStatus.EXPANDING == readStatus( contextWrapper );
    }

    /**
     * Every action and broadcast constant above starts with this string, so receivers can match
     * them by prefix; the extra keys use a different prefix and do not.
     */
    public static String getActionPrefix() {
        return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392130_3d15537267.PlaylistManager.";
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Created here because broadcasts are sent from onHandleIntent, which only runs after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the file write can finish; a pending or
		// running load is stopped by setting its state directly. A pending or running expander is
		// cancelled whatever the status.
		if ( status != PlaylistStatus.SAVING && loader != null ) {
			if ( loader.isPending() || loader.isRunning() ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
                // Status is stored before any work so readStatus reports LOADING while the file is
                // read.
                setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS );
				// A null or empty filename fails at once with ERROR_LOADING and no file access.
				if ( filename == null || "".equals( filename ) ) {
				    setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				} else {
					final Playlist playlist = loadPlaylist( filename, maxAge );
		            // If the loading task was cancelled, halt here...
					if ( cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) ) {
						// Cancellation is checked before the result, so a playlist loaded just as
						// a cancel arrived is dropped and currentPlaylist keeps its old value.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else if ( playlist != null ) {
						if ( playlist != null ) {    			
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( PLAYLIST_LOADED_ACTION );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// currentPlaylist is replaced before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );				
							broadcaster.sendBroadcast( broadcastIntent );
						}
					} else  {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( PLAYLIST_NOT_LOADED_ACTION );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status here was set by loadPlaylist, for example STALE, NOT_FOUND or
						// ERROR_LOADING, and lets receivers tell why nothing was loaded.
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						broadcaster.sendBroadcast( broadcastIntent );
					}
				};
			} else if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
	            // Expansion builds a new playlist from the current one; with no current playlist
	            // the final branch reports ERROR_EXPANDING with no id.
	            Playlist source = currentPlaylist;
	            if ( source != null ) {
	                String pdId = source.id;
	                Playlist expandedPlaylist = null;
	                // Missing resource ids default to 0, which getStringArray cannot resolve, so a
	                // caller has to supply all four array ids.
	                int filesArrayResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
	                int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
	                int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
	                int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
	                String filename = intent.getStringExtra( EXTRA_FILENAME );
	                // An empty filename forces no save; otherwise the save flag comes from the
	                // extra, defaulting to false.
	                boolean saveAfterExpansion = !"".equals( filename ) ? 
	                        ( intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ) : false;
	                if ( cancelled ) {
	                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	                    broadcastError( null, source.id );
	                } else if ( source != null ) {
	                    Resources res = getResources();
	                    if ( res != null ) {
	                        // The expander takes its id and title from the source and copies
	                        // creator, info, annotation and image from it, so the metadata carries
	                        // over to the expanded playlist.
	                        expander = new Playlist.PlaylistExpander( source.id, source.title );
	                        if ( expander != null ) {
	                            String[] files = res.getStringArray( filesArrayResId );
	                            String[] titles = res.getStringArray( titlesResId );
	                            String[] descriptions = res.getStringArray( descriptionsResId );
	                            String[] trackTypes = res.getStringArray( trackTypesResId );	            
	                            expander.creator = source.creator;
	                            expander.info = source.info;
	                            expander.annotation = source.annotation;
	                            expander.image = source.image;
	                            expandedPlaylist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
	                        }
	                    }
	                }
	                // A cancel() made by onStartCommand or onDestroy while tracks were being added
	                // is caught here, and the built playlist is discarded.
	                if ( expander != null && expander.isCancelled() ) {
	                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	                    broadcastError( null, source.id );
	                } else {
	                    if ( expandedPlaylist != null ) {
	                        // EXPANDED is stored before AudioService is told and the broadcast
	                        // goes out, so anyone reading the status then sees the finished state.
	                        setStatus( PlaylistStatus.EXPANDED );
	                        // AudioService is told about the expanded playlist before the current
	                        // playlist is replaced by it.
	                        AudioService.onPlaylistExpanded( expandedPlaylist );
	                        if ( expandedPlaylist != null ) {                        
	                            Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction( PLAYLIST_EXPANDED_ACTION );
	                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
	                            currentPlaylist = expandedPlaylist;
	                            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
	                            broadcaster.sendBroadcast( broadcastIntent );
	                        }
	                        if ( saveAfterExpansion ) {
	                            // Saving runs on the same worker thread right after the expanded
	                            // broadcast, and its own saved or error broadcast follows.
	                            savePlaylist( expandedPlaylist, filename );
	                        }
	                    } else {
	                        setStatus( PlaylistStatus.ERROR_EXPANDING );
	                        broadcastError( null, pdId );
	                    }
	                }
	            } else {
	                setStatus( PlaylistStatus.ERROR_EXPANDING );
	                broadcastError( null, null );
	            }
			} else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			} else if ( ACTION_CANCEL.equals( action ) ) {
				// nothing to do here
			}
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
	    // onStartCommand runs on the main thread as soon as the intent arrives, while
	    // onHandleIntent takes intents one by one; checking for cancel here lets it reach a job
	    // that is already running instead of waiting in the queue.
	    if ( intent != null ) {
    		final String action = intent.getAction();
    		if ( ACTION_CANCEL.equals( action ) ) {
    			cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
    	        stopSelf();
    		}
	    }
	    // The cancel intent is still queued, and onHandleIntent does nothing with it.
	    return super.onStartCommand( intent, flags, startId );
	}
	
	/**
	 * Returns the playlist only when the file loads, is not cancelled or interrupted, and is fresh
	 * enough; otherwise returns null after storing a status that says why, or leaves LOADING in
	 * place if it was cancelled or interrupted.
	 */
	private Playlist loadPlaylist( String filename, long maxAge ) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                long startMillisecs = System.currentTimeMillis();
                loader.load( this, filename );
                if ( !loader.isCancelled() && !loader.isInterrupted() ) {
                    // Age is the start time minus the file's timestamp. With maxAge 86,400,000 and
                    // a timestamp two days before start, fileAge is 172,800,000, greater than
                    // maxAge, so the status is STALE and null is returned. A negative age means
                    // the timestamp is after the start and also counts as stale; maxAge 0 skips
                    // the test.
                    long fileAge = startMillisecs - loader.timestamp;
                    if ( maxAge > 0 && ( fileAge < 0 || fileAge > maxAge ) ) {
                        // file is too old
                        setStatus( PlaylistStatus.STALE );
                    } else {
                        playlist = loader.createPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService hears of the playlist before onHandleIntent sets
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
            } catch ( FileNotFoundException e ) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist; because status is SAVING while it
     * runs, onDestroy does not cancel it.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if ( playlist != null && filename != null && !"".equals( filename ) ) {
            setStatus( PlaylistStatus.SAVING );
		    loader = new Playlist.PlaylistLoader( playlist );
            if ( loader != null ) {
                try {
                    loader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    // Broadcast a message to notify users that playlist has been saved
                    broadcastSaved( filename );
                    // Returning here skips the error reporting below, which covers both rejected
                    // arguments and a failed write.
                    return;
                } catch( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * Broadcast message to notify users that playlist has been saved
     */
    private void broadcastSaved( String filename ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( PLAYLIST_SAVED_ACTION );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        broadcaster.sendBroadcast( broadcastIntent );
    }

    /**
     * Broadcast error message
     */
    private void broadcastError( String filename, String playlistId ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ERROR_ACTION );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		// Extras are added only when known, so receivers must allow for a missing filename or
		// playlist id; the status is always present.
		if ( filename != null ) broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null ) broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcaster.sendBroadcast( broadcastIntent );		
	}
    
    /**
     * Set & save status
     */
    private void setStatus( PlaylistStatus status ) {
        // The field feeds broadcastError and the not-loaded broadcast; the preference copy is what
        // readStatus sees from other components.
        this.status = status;
        saveStatus( PREF_KEY_STATUS, status );
        return;
    }
    
    /**
     * Save a status in a shared preferences file.
     * 
     * @param key Preference key
     * @param status Playlist status
     */
    private void saveStatus( String key, PlaylistStatus status ) {
        SharedPreferences prefs = getSharedPreferences( STATUS_PREFS_NAME, 0 );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( key, status.name() );
                // commit() writes synchronously, so the new status is stored before the caller
                // goes on to broadcast.
                editor.commit();
            }
        }
    }
}
