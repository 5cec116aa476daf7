/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static isLoadingOrExpanding-style helpers can read
 * progress from any Context without a service instance. A successful load or expand replaces the
 * static currentPlaylist, which later EXPAND and SAVE requests then use as their source. Cancel
 * requests are handled in onStartCommand on the main thread, before the queued intents reach
 * onHandleIntent. onCreate must run before any broadcast, because it creates broadcaster.
 */
package com.mivorio.dev842139.app994730;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread, so load,
 * expand and save never overlap within an instance.
 */
public class Audio552230_PlaylistManager extends IntentService
{
   /**
    * Action and broadcast names share this prefix. The extras below use their own fixed strings,
    * so callers should use these constants rather than build names.
    */
   public static final String  ACTION_PREFIX            = "com.mivorio.dev842139.app994730.Audio552230.PlaylistManager.";

   public static final String ACTION_LOAD               = ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND             = ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE               = ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL             = ACTION_PREFIX + "action.CANCEL";

   public static final String BROADCAST_PLAYLIST_LOADED         = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_SAVED          = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_EXPANDED       = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   /**
    * Every kind of failure or cancellation, whether loading, expanding or saving, is sent under
    * this one action, and EXTRA_STATUS tells them apart.
    */
   public static final String BROADCAST_ERROR_LOADING           = ACTION_PREFIX + "broadcast.ERROR";

   // extras for loading/saving
   public static final String EXTRA_FILENAME          = "com.mivorio.dev842139.app994730.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID       = "com.mivorio.dev842139.app994730.PlaylistManager.extra.PLAYLIST_ID";

   // extras for loading
   public static final String EXTRA_MAX_AGE_MILLISECS         = "com.mivorio.dev842139.app994730.PlaylistManager.extra.MAX_AGE_MILLISECS";

   // extras for broadcasting status
   public static final String EXTRA_STATUS            = "com.mivorio.dev842139.app994730.PlaylistManager.extra.STATUS";

   // extras for expanding
   public static final String EXTRA_FILES_RES_ID      = "com.mivorio.dev842139.app994730.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID     = "com.mivorio.dev842139.app994730.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994730.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994730.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev842139.app994730.Audio552230.PlaylistManager";
   /**
    * Preference key under which setStatus stores the enum name.
    */
   private static final String STATUS_KEY = "STATUS";

   /**
    * These are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent runs on the worker thread.
    */
   private volatile PlaylistStatus  status         = PlaylistStatus.UNKNOWN;
   /**
    * Only ever set to true, in onStartCommand, and it stays set for the life of this instance.
    */
   private volatile boolean         cancelled;
   private volatile Playlist.PlaylistLoader     loader;
   private volatile Playlist.PlaylistExpander   expander;

   /**
    * Created in onCreate and used by every broadcast.
    */
   private android.support.v4.content.LocalBroadcastManager broadcaster;

   /**
    * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
    * setCurrentPlaylist.
    */
   private static Playlist    currentPlaylist;

   public Audio552230_PlaylistManager( )
   {
      super( "Audio552230_PlaylistManager" );
   }

	static Intent createLoadIntent( Context context, String filename )
	{
	   Intent intent =
	      new Intent( Audio552230_PlaylistManager.ACTION_LOAD, null, context, Audio552230_PlaylistManager.class );
	   intent.putExtra( Audio552230_PlaylistManager.EXTRA_FILENAME, filename );
	   // A max age of 0 turns off the staleness check in loadPlaylist. Without the extra,
	   // onHandleIntent defaults to 24 hours.
	   intent.putExtra( Audio552230_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );

	   return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or an
	 * IOException occurs. The cancelled or failed branch leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
	   Playlist playlist = null;

      // Kept in a field so onStartCommand and onDestroy can cancel the open in progress.
      loader = new Playlist.PlaylistLoader( );
      if ( loader == null ) return null;

      try
      {
         // Age is measured from when this load began, not from when open returned.
         long  startTime = System.currentTimeMillis( );
         loader.open( this, filename );

         if (  loader.isCancelled( )
            || loader.isFailed( ) )
         {
            // loading cancelled or failed, so return null playlist
         }
         else
         {
            // Example with maxAgeMillis 86,400,000: a file stamped 90,000,000 ms before startTime
            // gives ageMillis > max, so the status is STALE and null is returned. A timestamp in
            // the future makes ageMillis negative and is also treated as stale.
            long ageMillis = startTime - loader.timestamp;
            if (  maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis ) )
            {
               setStatus( PlaylistStatus.STALE );
            }
            else
            {
               playlist = loader.readPlaylist( this );
               setStatus( PlaylistStatus.FRESH );
               // AudioService is told here, before onHandleIntent checks for cancellation, so it
               // still hears of a playlist that is later reported as cancelled.
               AudioService.onPlaylistLoaded( playlist );
            }
         }
      }
      catch ( FileNotFoundException e )
      {
         // This catch must come before the IOException catch, since FileNotFoundException is a
         // subclass of IOException.
         setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException e )
      {
         e.printStackTrace( );
         setStatus( PlaylistStatus.ERROR_LOADING );
      }

	   return playlist;
	}

	public static String getActionPrefix( )
	{
	   return ACTION_PREFIX;
	}

	/**
	 * Replaces the source used by later EXPAND and SAVE requests.
	 */
	static void setCurrentPlaylist( Playlist newPlaylist )
	{
	   currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, a null filename or an empty filename each give ERROR_SAVING plus an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist( Playlist playlistToSave, String filename )
	{
	   if (  playlistToSave == null
	      || filename       == null
	      || "".equals( filename ) )
	   {
	      setStatus( PlaylistStatus.ERROR_SAVING );
	      broadcastError( filename, null );
	   }
	   else
	   {
	      // SAVING is set before loader is replaced, so onDestroy sees it and does not mark this
	      // loader cancelled.
	      setStatus( PlaylistStatus.SAVING );
	      loader = new Playlist.PlaylistLoader( playlistToSave );
	      if ( loader == null ) return;

         try
         {
            loader.save( this, filename );
            setStatus( PlaylistStatus.SAVED );
            broadcastPlaylistSaved( filename );
         }
         catch ( IOException e )
         {
            e.printStackTrace( );
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
         }
	   }
	}

   private void setStatus( PlaylistStatus newStatus )
   {
      status = newStatus;
      // commit() writes synchronously, so another component's readStatus sees the new value as
      // soon as this returns.
      saveStatus( STATUS_KEY, status );
   }

   private void broadcastPlaylistSaved( String filename )
   {
      Intent intent = new Intent( );
      intent.setAction( BROADCAST_PLAYLIST_SAVED );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( EXTRA_FILENAME, filename );

      broadcaster.sendBroadcast( intent );
   }


   private void saveStatus( String key, PlaylistStatus status )
   {
      SharedPreferences settings = getSharedPreferences( SHARED_PREFERENCES_NAME, MODE_PRIVATE );
      if ( settings != null )
      {
         SharedPreferences.Editor editor = settings.edit( );
         if ( editor != null )
         {
            editor.putString( key, status.name( ) );
            editor.commit( );
         }
      }
   }

   /**
    * Filename and playlist id are added only when they are non-null, so receivers must allow for
    * either to be missing.
    */
   private void broadcastError( String filename, String playlistId )
   {
      Intent intent = new Intent( );
      intent.setAction( BROADCAST_ERROR_LOADING );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      // Reads the status field at send time, so callers set the failure status before calling this
      // method.
      intent.putExtra( EXTRA_STATUS, status.name( ) );
      if ( filename != null )
      {
         intent.putExtra( EXTRA_FILENAME, filename );
      }
      if ( playlistId != null )
      {
         intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
      }

      broadcaster.sendBroadcast( intent );
   }

   /**
    * These static checks read the persisted value, which is whatever the last setStatus wrote,
    * even from an instance that has since stopped.
    */
   static boolean isExpanding( ContextWrapper context )
   {
      PlaylistStatus status = readStatus( context );
      return ( status == PlaylistStatus.EXPANDING );
   }

   static Playlist getCurrentPlaylist( )
   {
      return currentPlaylist;
   }

   static boolean isLoadingOrExpanding( ContextWrapper context )
   {
      boolean result = false;

      PlaylistStatus status = readStatus( context );
      if (  status == PlaylistStatus.LOADING
         || status == PlaylistStatus.EXPANDING )
      {
         result = true;
      }

      return result;
   }

   static boolean isSavingOrExpanding( ContextWrapper context )
   {
      boolean result = false;

      PlaylistStatus status = readStatus( context );
      if (  status == PlaylistStatus.SAVING
         || status == PlaylistStatus.EXPANDING )
      {
         result = true;
      }

      return result;
   }

   /**
    * A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
    * valueOf throw IllegalArgumentException.
    */
   private static PlaylistStatus readStatus( ContextWrapper context )
   {
      PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

      PlaylistStatus readStatus;

      SharedPreferences settings = context.getSharedPreferences( SHARED_PREFERENCES_NAME, MODE_PRIVATE );
      if (  settings != null
            && settings.contains( STATUS_KEY ) )
      {
         String nameString = settings.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name( ) );
         readStatus = PlaylistStatus.valueOf( nameString );
      }
      else
      {
         readStatus = defaultStatus;
      }

      return readStatus;
   }

   @Override
   public void onCreate( )
   {
      super.onCreate( );
      broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance( this );
   }

   @Override
   public void onDestroy( )
   {
      // A loader that is saving is left running. A load or expand that is pending or running is
      // cancelled when the service is torn down.
      if (  status != PlaylistStatus.SAVING
         && loader != null
         && (  loader.isPending( )
            || loader.isRunning( ) ) )
      {
         loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
      }

      if (  expander != null
         && (  expander.isPending( )
            || expander.isRunning( ) ) )
      {
         expander.cancel( );
      }

      super.onDestroy( );
   }

   @Override
   protected void onHandleIntent( Intent intent )
   {
      // Returns without changing the status or sending a broadcast.
      if ( intent == null ) return;

      final String action = intent.getAction( );
      if ( ACTION_LOAD.equals( action ) )
      {
         // Stored before the filename is checked, so isLoadingOrExpanding reports true for the
         // whole request.
         setStatus( PlaylistStatus.LOADING );

         final String  filename         = intent.getStringExtra( EXTRA_FILENAME );
         // 24 hours in milliseconds (86,400,000) applies when the extra is absent.
         final long    maxAgeMillis     = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L );

         if (  filename == null
            || "".equals( filename ) )
         {
            setStatus( PlaylistStatus.ERROR_LOADING );
            broadcastError( filename, null );
         }
         else
         {
            final Playlist    playlist = loadPlaylist( filename, maxAgeMillis );

            // Cancellation takes precedence over the result: a playlist read just before the
            // cancel is dropped, and currentPlaylist is left unchanged.
            if (  cancelled
               || (  loader   != null
                  && loader.isCancelled( ) )
               || (  expander != null
                  && expander.isCancelled( ) ) )
            {
               setStatus( PlaylistStatus.CANCELLED_LOADING );
               broadcastError( filename, null );
            }
            else if ( playlist == null )
            {
               Intent broadcastIntent = new Intent( );
               broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
               broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
               // The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
               // reported failure.
               broadcastIntent.putExtra( EXTRA_STATUS, status.name( ) );
               broadcastIntent.putExtra( EXTRA_FILENAME, filename );

               broadcaster.sendBroadcast( broadcastIntent );
            }
            else
            {
               if ( playlist != null )
               {
                  Intent broadcastIntent = new Intent( );
                  broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                  broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                  // Assigned before the broadcast, so receivers calling getCurrentPlaylist get the
                  // new playlist.
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                  broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                  broadcaster.sendBroadcast( broadcastIntent );
               }
            }
         }
      }
      else if ( ACTION_EXPAND.equals( action ) )
      {
         setStatus( PlaylistStatus.EXPANDING );

         // Snapshot of the static field, so a setCurrentPlaylist during the expansion does not
         // change the source.
         final Playlist    sourcePlaylist = currentPlaylist;

         if ( sourcePlaylist != null )
         {
            // get the source playlist's data before expanding it
            final String  sourcePlaylistId         = sourcePlaylist.id;
            // Resource ids default to 0, which is not a valid id. getStringArray then throws
            // Resources.NotFoundException.
            final int     filesResId               = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            final int     titlesResId              = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            final int     trackTypesResId          = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
            final int     descriptionsResId        = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            final String  filename                 = intent.getStringExtra( EXTRA_FILENAME );

            // True only when the flag is set and filename is not "". A null filename still passes
            // this check, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                  !"".equals( filename )
               && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

            Playlist expandedPlaylist = null;

            // A cancel that arrived before this intent was handled stops the expansion before any
            // resources are read.
            if ( cancelled )
            {
               setStatus( PlaylistStatus.CANCELLED_EXPANDING );
               broadcastError( null, sourcePlaylist.id );
               return;
            }
            else if ( sourcePlaylist != null )
            {
               final Resources resources = getResources( );
               if ( resources != null )
               {
                  // Stored in the field so onStartCommand or onDestroy can cancel it while tracks
                  // are built.
                  expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.name );
                  if ( expander != null )
                  {
                     final String  fileNames[]     = resources.getStringArray( filesResId );
                     final String  titles[]        = resources.getStringArray( titlesResId );
                     final String  trackTypes[]    = resources.getStringArray( trackTypesResId );
                     final String  descriptions[]  = resources.getStringArray( descriptionsResId );

                     // Load header info from the source playlist
                     expander.artist = sourcePlaylist.artist;
                     expander.imageUrl = sourcePlaylist.imageUrl;
                     expander.album = sourcePlaylist.album;
                     expander.genre = sourcePlaylist.genre;

                     // Arrays are passed as files, titles, descriptions, then track types. This
                     // differs from the order in which they are read above.
                     expandedPlaylist =
                        expander.addTracks( fileNames, titles, descriptions, trackTypes ).build( );
                  }
               }
            }

            // A cancel during the build wins, even if a playlist was produced.
            if (  expander != null
               && expander.isCancelled( ) )
            {
               setStatus( PlaylistStatus.CANCELLED_EXPANDING );
               broadcastError( null, sourcePlaylistId );
            }
            else if ( expandedPlaylist != null )
            {
               setStatus( PlaylistStatus.EXPANDED );
               // AudioService is told before currentPlaylist is replaced and before receivers are
               // notified.
               AudioService.onPlaylistExpanded( expandedPlaylist );

               if ( expandedPlaylist != null )
               {
                  Intent broadcastIntent = new Intent( );
                  broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                  broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                  currentPlaylist = expandedPlaylist;
                  broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );

                  broadcaster.sendBroadcast( broadcastIntent );
               }

               // Runs after the expanded broadcast, so the status moves from EXPANDED to SAVING,
               // then SAVED or ERROR_SAVING.
               if ( saveAfterExpanding )
               {
                  savePlaylist( expandedPlaylist, filename );
               }
            }
            else
            {
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError( null, sourcePlaylistId );
            }
         }
         else
         {
            // With no current playlist, the error carries neither a filename nor an id.
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, null );
         }
      }
      else if ( ACTION_SAVE.equals( action ) )
      {
         // With a null currentPlaylist or a bad filename, savePlaylist overwrites this with
         // ERROR_SAVING.
         setStatus( PlaylistStatus.SAVING );

         final String filename = intent.getStringExtra( EXTRA_FILENAME );
         savePlaylist( currentPlaylist, filename );
      }
      else if ( ACTION_CANCEL.equals( action ) )
      {
         // handled in onStartCommand
      }
   }

   /**
    * Runs on the main thread as each intent arrives, so a cancel reaches the running loader or
    * expander without waiting behind the queue.
    */
   @Override
   public int onStartCommand( Intent intent, int flags, int startId )
   {
      // cancel any running load or expand right away
      if (  intent != null
         && ACTION_CANCEL.equals( intent.getAction( ) ) )
      {
         cancelled = true;
         // Unlike onDestroy, this sets CANCEL without checking for a save in progress.
         if ( loader != null ) loader.state = Playlist.PlaylistLoader.LoadState.CANCEL;
         if ( expander != null ) expander.cancel( );

         stopSelf( );
      }


      // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
      return super.onStartCommand( intent, flags, startId );
   }

}
