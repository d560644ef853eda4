/*
 * Connects native game code to Google Play Games for leaderboards, achievements and, when enabled,
 * cloud saves kept in a single snapshot. Native code sends a command id with a string and an int
 * value through OnCommand, and results go back through NativeBridge.PluginNotify under the notify
 * names below. The activity lifecycle drives the client: OnActivityCreate reserves request codes,
 * OnActivityStart builds and connects the client, and OnActivityStop disconnects and drops it. A
 * failed connection goes through TryResolving, whose dialog or resolution activity reports back
 * through OnChildActivityResult. Network work runs on new threads or an AsyncTask that block on
 * await or wait for result callbacks.
 */
package com.alsano.game_services;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Receives the connection callbacks of the client it builds itself, so connect, failure and
 * suspension all land in this object and share its fields.
 */
public class GameServicesPlugin extends BasePlugin
    implements GoogleApiClient.OnConnectionFailedListener,
               GoogleApiClient.ConnectionCallbacks {
//------------------------------------------------------------------------
//------------------------------------------------------------------------
  private static final String REPORT_SCORE_COMMAND = "game_service_report_score";
  /**
   * Command ids are registered in the constructor and matched in OnCommand, and notify ids name
   * the messages sent back through PluginNotify; the int value of each notify carries a score, a
   * progress or a cloud status.
   */
  private static final String REPORT_ACHIEVEMENT_COMMAND = "game_service_report_achievement";
  private static final String UNLOCK_ACHIEVEMENT_COMMAND = "game_service_unlock_achievement";
  private static final String SHOW_LEADERBOARD_COMMAND = "game_service_show_leaderboard";
  /**
   * The global notify carries the top public all-time score, and the player notify carries the
   * current player's own score, both for the same requested leaderboard.
   */
  private static final String LEADERBOARD_GLOBAL_NOTIFY = "game_service_leaderboard_global";
  private static final String LEADERBOARD_PLAYER_NOTIFY = "game_service_leaderboard_player";
  private static final String SHOW_ACHIEVEMENTS_COMMAND = "game_service_show_achievements";
  private static final String REQUEST_LEADERBOARD_COMMAND = "game_service_request_leaderboard";
  private static final String REQUEST_ACHIEVEMENTS_COMMAND = "game_service_request_achievements";
  /**
   * The save notify follows a successful achievement update, and the data notify is sent once per
   * matched achievement when the achievement state is loaded.
   */
  private static final String ACHIEVEMENT_SAVE_NOTIFY = "game_service_achievement_save";
  private static final String ACHIEVEMENT_DATA_NOTIFY = "game_service_achievement_data";
  /**
   * These two commands are only registered when the plugin is built with cloud enabled.
   */
  private static final String SAVE_DATA_COMMAND = "cloud_save_data";
  private static final String LOAD_DATA_COMMAND = "cloud_load_data";
  private static final String DATA_SAVED_NOTIFY = "cloud_data_saved";
  private static final String DATA_LOADED_NOTIFY = "cloud_data_loaded";
  
  /**
   * Sent as the int value of the cloud saved and loaded notifies, whose string value is the loaded
   * data on success and empty otherwise.
   */
  private final int CLOUD_STATUS_SUCCESS = 1;
  private final int CLOUD_STATUS_FAIL = 0;
  /**
   * The one snapshot name shared by save, load and conflict resolution, so each save overwrites
   * the same slot.
   */
  private final String m_SaveName = "saved_game";
//------------------------------------------------------------------------
//------------------------------------------------------------------------
  private int m_ResolveRequestID = 0;
  /**
   * These request codes and the resolve code stay 0 until OnActivityCreate reserves them, and
   * onConnectionFailed treats a zero resolve code as unable to resolve. Only the resolve code is
   * matched in OnChildActivityResult.
   */
  private int m_ShowAchievementsRequestID = 0;
  private int m_ShowLeaderboardsRequestID = 0;

  /**
   * Null before the first start, after a stop and after a failure that could not be resolved;
   * IsSignedIn checks for null, so every action is skipped until the next start builds a new
   * client.
   */
  private GoogleApiClient m_ApiClient = null;
  private BaseActivity m_GameActivity = null;

  private boolean m_bUseCloud = false;
  /**
   * True while an error dialog or resolution activity is pending, so further connection failures
   * in that time do not start a second one.
   */
  private boolean m_bConnectionResolutionActive = false;
//------------------------------------------------------------------------
 private String m_PendingAchievementsRequest = null; 
//------------------------------------------------------------------------
//------------------------------------------------------------------------
//Interface BasePlugin
//------------------------------------------------------------------------
//------------------------------------------------------------------------
  public GameServicesPlugin( boolean use_cloud ) {
    // The flag decides both the registered commands here and whether Drive is added to the client
    // in OnActivityStart.
    m_bUseCloud = use_cloud;
//------------------------------------------------------------------------
    registerCommand( REPORT_SCORE_COMMAND );
    registerCommand( REPORT_ACHIEVEMENT_COMMAND );
    registerCommand( UNLOCK_ACHIEVEMENT_COMMAND );
    registerCommand( SHOW_LEADERBOARD_COMMAND );
    registerCommand( SHOW_ACHIEVEMENTS_COMMAND );
    registerCommand( REQUEST_LEADERBOARD_COMMAND );
    registerCommand( REQUEST_ACHIEVEMENTS_COMMAND );
    // Save and load are registered only with cloud enabled, which matches the Drive app-folder API
    // being added only then.
    if( m_bUseCloud ) {
      registerCommand( SAVE_DATA_COMMAND );
      registerCommand( LOAD_DATA_COMMAND );
    }
  }
//------------------------------------------------------------------------
  public void OnActivityCreate( BaseActivity activity ) {
    m_GameActivity = activity;
    // Three codes are reserved from the activity in a fixed order and kept for the plugin's
    // lifetime; only the resolve code is matched when a child activity returns.
    m_ResolveRequestID = m_GameActivity.reserveRequestID();
    m_ShowAchievementsRequestID = m_GameActivity.reserveRequestID();
    m_ShowLeaderboardsRequestID = m_GameActivity.reserveRequestID();
  }
//------------------------------------------------------------------------
  public void OnActivityDestroy( BaseActivity activity ) {
    // Only the activity that this plugin holds is cleared, so a late destroy of an older activity
    // does not drop a newer one.
    if( m_GameActivity == activity )
      m_GameActivity = null;
  }
//------------------------------------------------------------------------
  public void OnActivityStart( BaseActivity activity ) {
    // A client is built only when none exists, which after OnActivityStop or a failure means a
    // fresh one on every start.
    if( m_ApiClient == null ) {
//------------------------------------------------------------------------
      GoogleApiClient.Builder builder = new GoogleApiClient.Builder( activity );
      builder.addConnectionCallbacks( this );
      builder.addOnConnectionFailedListener( this );
      builder.addApi( Games.API ).addScope( Games.SCOPE_GAMES );

      // Snapshots need the Drive app-folder scope, so cloud saves only work when this API was
      // added at build time.
      if( m_bUseCloud ) {
        builder.addApi( Drive.API ).addScope( Drive.SCOPE_APPFOLDER );
      }

      m_ApiClient = builder.build();
    }

    // The outcome arrives later in onConnected or onConnectionFailed; a client already connected
    // is left as it is.
    if( !m_ApiClient.isConnected() )
      m_ApiClient.connect();
  }
//------------------------------------------------------------------------
  public void OnActivityStop( BaseActivity activity ) {
    // Disconnecting and then nulling makes IsSignedIn false until the next start, and the next
    // start then builds a new client.
    if( m_ApiClient != null ) {
      if( m_ApiClient.isConnected() )
        m_ApiClient.disconnect();
      m_ApiClient = null;
    }
  }
//------------------------------------------------------------------------
  public void OnActivityPause( BaseActivity activity ) {
  }
//------------------------------------------------------------------------
  public void OnActivityResume( BaseActivity activity ) {
  }
//------------------------------------------------------------------------
// has_focus tells whether the activity just got or lost window focus
//------------------------------------------------------------------------
  public void OnActivityWindowFocusChanged( BaseActivity activity, boolean has_focus ) {
  }
//------------------------------------------------------------------------
//------------------------------------------------------------------------
  public boolean OnChildActivityResult( BaseActivity activity, int request_code, int result_code, Intent data ) {
    // Only connection resolution results are claimed; results from the leaderboard and achievement
    // screens return false here.
    if( request_code == m_ResolveRequestID ) {
      OnResolveResult( result_code );
      return true;
    }
    return false;
  }
//------------------------------------------------------------------------
//------------------------------------------------------------------------
// called on command
//------------------------------------------------------------------------
  public boolean OnCommand( BaseActivity activity, String command_id , String str_value, int int_value ) {
    // Every known id returns true even when the action does nothing, for example while signed out;
    // false is returned only for ids this plugin does not handle.
    if( command_id.equals( REPORT_SCORE_COMMAND ) ) {
      ReportScore( str_value, int_value );
    } else if( command_id.equals( REPORT_ACHIEVEMENT_COMMAND ) ) {
      ReportAchievement( str_value, int_value );
    } else if( command_id.equals( UNLOCK_ACHIEVEMENT_COMMAND ) ) {
      UnlockAchievement( str_value );
    } else if( command_id.equals( SHOW_ACHIEVEMENTS_COMMAND ) ) {
      ShowAchievements( );
    } else if( command_id.equals( SHOW_LEADERBOARD_COMMAND ) ) {
      ShowLeaderboard( str_value );
    } else if( command_id.equals( REQUEST_ACHIEVEMENTS_COMMAND ) ) {
      RequestAchievements( str_value );
    } else if( command_id.equals( REQUEST_LEADERBOARD_COMMAND ) ) {
      RequestLeaderboard( str_value );
    } else if( command_id.equals( SAVE_DATA_COMMAND ) ) {
      SaveData( str_value );
    } else if( command_id.equals( LOAD_DATA_COMMAND ) ) {
      LoadData( );
    } else {
      return false;
    }
    return true; 
  }
//------------------------------------------------------------------------
//------------------------------------------------------------------------
  @Override
  public void onConnected( Bundle connectionHint ) {
    // Logged through the error channel like the other connection events.
    NativeBridge.LogError( "GameServicesPlugin::onConnected( )" );
    // A successful connection ends any pending resolution, so a later failure may start a new one.
    m_bConnectionResolutionActive = false;

    // Replays the last achievement request made while signed out; RequestAchievements clears the
    // stored request once it runs signed in.
    if( m_PendingAchievementsRequest != null ) {
      RequestAchievements( m_PendingAchievementsRequest );
    }
  }
//------------------------------------------------------------------------
  @Override
  public void onConnectionSuspended( int cause ) { 
    NativeBridge.LogError( "GameServicesPlugin::onConnectionSuspended( )" );
    // The client object is kept, so the next OnActivityStart finds it not connected and calls
    // connect again.
    if( m_ApiClient.isConnected() )
      m_ApiClient.disconnect();
  }
//------------------------------------------------------------------------
  @Override
  public void onConnectionFailed( @NonNull ConnectionResult result ) {
    NativeBridge.LogError( "GameServicesPlugin::onConnectionFailed( )" + " message = " + result.getErrorMessage() + " ;code = " + result.getErrorCode() );
    // Failures that arrive while a resolution is pending are only logged.
    if( !m_bConnectionResolutionActive ) {
      NativeBridge.LogError( "GameServicesPlugin::onConnectionFailed( )" );
      // The order matters: TryResolving runs only when an activity and a reserved resolve code
      // exist, since the dialog and the resolution need both. If no resolution starts, the client
      // is dropped and rebuilt on the next start.
      if( m_GameActivity == null || m_ResolveRequestID == 0 || !TryResolving( result ) ) {
        if( m_ApiClient.isConnected() )
          m_ApiClient.disconnect();
        m_ApiClient = null;
      } else {
        // The resolution now owns the retry: OnResolveResult reconnects or disconnects when the
        // child activity returns.
        m_bConnectionResolutionActive = true;
      }
    }
  }
//------------------------------------------------------------------------
  private boolean TryResolving( ConnectionResult result ) {
    boolean resolved = false;
    // Play services availability errors get the platform error dialog, the configuration error
    // gets none, and any other code is resolved only if the result carries a resolution.
    switch( result.getErrorCode() ) {
      case ConnectionResult.SERVICE_MISSING :
      case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED :
      case ConnectionResult.SERVICE_DISABLED :
      case ConnectionResult.SERVICE_MISSING_PERMISSION : {
        resolved = ShowErrorDialog( result.getErrorCode() );
      } break;
  
      // A misconfigured app cannot be fixed by the user, so no dialog is shown and the caller
      // drops the client.
      case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED : {
        resolved = false;
        NativeBridge.LogError( "APP NOT CORRECTLY CONFIGURED TO USE GOOGLE PLAY GAME SERVICES." );
      } break;
  
      default : {
        // Without a resolution the result stays false and the caller drops the client.
        if( result.hasResolution() ) {
          resolved = StartResultResolution( result );
        }
      } break;
    }
    return resolved;
  }
//------------------------------------------------------------------------
  private boolean ShowErrorDialog( int error_code ) {
    boolean displayed = false;
    try {
      // The dialog uses the resolve code, so its result comes back through OnChildActivityResult;
      // any exception here, for example when no dialog is returned, yields false.
      GoogleApiAvailability.getInstance().getErrorDialog( m_GameActivity, error_code, m_ResolveRequestID ).show();
      displayed = true;
    } catch( Exception error ) {
      NativeBridge.LogError( "getErrorDialog failed, error=" + error );
    }
    return displayed;
  }
//------------------------------------------------------------------------
  private boolean StartResultResolution( ConnectionResult result ) {
    boolean started = false;
    try {
      // Launches the resolution activity with the resolve code; a failure to send it is logged and
      // reported as false.
      result.startResolutionForResult( m_GameActivity, m_ResolveRequestID );
      started = true;
    } catch( Exception error ) {
      NativeBridge.LogError( "startResolutionForResult failed, error=" + error );
    }
    return started;
  }
//------------------------------------------------------------------------
  private void OnResolveResult( int result ) {
    // The client may already be gone through stop or failure. A late result then only ends the
    // resolution.
    m_bConnectionResolutionActive = false;
    if( m_ApiClient == null )
      return;

    // OK and reconnect-required both retry the connection on the same client; any other result,
    // such as a cancel, disconnects it but keeps it for the next start.
    switch( result ) {
      case Activity.RESULT_OK: {
        m_ApiClient.connect( );
      } break;

      case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED: {
        m_ApiClient.connect( );
      } break;

      default: {
        m_ApiClient.disconnect( );
      } break;
    }
  }
//------------------------------------------------------------------------
//------------------------------------------------------------------------
  private boolean IsSignedIn( ) {
    // Signed in means an activity is attached and a client exists and is connected; all actions
    // check this first.
    return m_GameActivity != null && m_ApiClient != null && m_ApiClient.isConnected();
  }
//------------------------------------------------------------------------
  private String getText( String resource_id ) {
    // Without an activity there are no resources to look in, so the empty string is returned,
    // which every caller treats as unknown.
    if( m_GameActivity == null )
      return "";
    
    // Native code passes a string resource name, and its value is the server id; for example a
    // name with a matching string resource returns that string, while an unknown name gives 0 here
    // and so an empty result.
    int string_id = m_GameActivity.getResources().getIdentifier( resource_id, "string", m_GameActivity.getPackageName() );
    return string_id == 0
        ? ""
        : m_GameActivity.getResources().getString( string_id );
  }
//------------------------------------------------------------------------
  private void ShowLeaderboard( String leaderboard_id ) {

    if( IsSignedIn() ) {
      try {
        // An empty id opens the list of all leaderboards; otherwise the id is looked up, and a
        // name with no resource opens nothing.
        if( leaderboard_id.isEmpty() ) {
          m_GameActivity.startActivityForResult( Games.Leaderboards.getAllLeaderboardsIntent( m_ApiClient ), m_ShowLeaderboardsRequestID );
        } else {
          String actual_id = getText( leaderboard_id );
          if( !actual_id.isEmpty() ) {
            m_GameActivity.startActivityForResult( Games.Leaderboards.getLeaderboardIntent( m_ApiClient, actual_id ), m_ShowLeaderboardsRequestID );
          }
        }
      } catch( Exception error ) {
        NativeBridge.LogError( "Error trying to start `show leaderboard` intent: " + error );
      }
    }
  }
//------------------------------------------------------------------------
  private void ShowAchievements( ) { 
    if( IsSignedIn() ) {
      try {
        // Opened with its own request code, whose result OnChildActivityResult does not handle.
        m_GameActivity.startActivityForResult( Games.Achievements.getAchievementsIntent( m_ApiClient ), m_ShowAchievementsRequestID );
      } catch( Exception error ) {
        NativeBridge.LogError( "Error trying to start `show achievements` intent: " + error );
      }
    }
  }
//------------------------------------------------------------------------
  private void ReportScore( String leaderboard_id, int score ) {
    if( IsSignedIn() ) {
      try {
        String actual_id = getText( leaderboard_id );
        if( !actual_id.isEmpty() ) {
          // The score is submitted without waiting for a result, so no notify follows.
          Games.Leaderboards.submitScore( m_ApiClient, actual_id, score );
        }
      } catch( Exception error ) {
        NativeBridge.LogError( "GameServicesPlugin::ReportScore( ) failed: " + error );
      }
    }
  }
//------------------------------------------------------------------------
  private void ReportAchievement( String achievement_id, int progress ) {
    if( IsSignedIn() ) {
      try {
        String actual_id = getText( achievement_id );
        if( !actual_id.isEmpty() ) {
          // Sets the absolute step count rather than adding to it; the callback reports back under
          // the local name, not the server id.
          PendingResult<Achievements.UpdateAchievementResult> status = Games.Achievements.setStepsImmediate( m_ApiClient, actual_id, progress );
          ResultCallback<Achievements.UpdateAchievementResult> cb = new ResultCallback<Achievements.UpdateAchievementResult>( ) {
            @Override
            public void onResult( @NonNull Achievements.UpdateAchievementResult result ) {
              ProcessResult( result, achievement_id, progress );
            }
          };
          status.setResultCallback( cb );
        }
      } catch( Exception error ) {
        NativeBridge.LogError( "GameServicesPlugin::ReportAchievement( ) failed: " + error );
      }
    }
  }
//------------------------------------------------------------------------
  private void UnlockAchievement( String achievement_id ) {
    if( IsSignedIn() ) {
      try {
        String actual_id = getText( achievement_id );
        if( !actual_id.isEmpty() ) {
          PendingResult<Achievements.UpdateAchievementResult> status = Games.Achievements.unlockImmediate( m_ApiClient, actual_id );
          ResultCallback<Achievements.UpdateAchievementResult> cb = new ResultCallback<Achievements.UpdateAchievementResult>( ) {
            @Override
            public void onResult( @NonNull Achievements.UpdateAchievementResult result ) {
              // An unlock is reported as progress 100, the same value OnAchievementsData sends for
              // an unlocked standard achievement.
              ProcessResult( result, achievement_id, 100 );
            }
          };
          status.setResultCallback( cb );
        }
      } catch( Exception error ) {
        NativeBridge.LogError( "GameServicesPlugin::UnlockAchievement( ) failed: " + error );
      }
    }
  }
//------------------------------------------------------------------------
  private void ProcessResult( Achievements.UpdateAchievementResult result, String achievement_id, int progress ) {
    final int status_code = result.getStatus( ).getStatusCode( );
    // A deferred update counts as saved too; any other status sends nothing back.
    if( status_code == GamesStatusCodes.STATUS_OK || status_code == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED ) {
      NativeBridge.PluginNotify( ACHIEVEMENT_SAVE_NOTIFY, achievement_id, progress );
    }
  }
//------------------------------------------------------------------------
  private void RequestLeaderboard( String leaderboard_id ) {

    if( IsSignedIn() ) {
      try {
        String actual_id = getText( leaderboard_id );
        if( !actual_id.isEmpty() ) {
          // The thread only issues two requests and attaches callbacks, then ends; the two
          // notifies can arrive in either order.
          Thread waiter = new Thread( ) { 
             @Override
             public void run( ) {
               // Asks for a single entry from the public all-time list, which is the top score.
               PendingResult<Leaderboards.LoadScoresResult> result_global = Games.Leaderboards.loadTopScores( m_ApiClient, actual_id,  LeaderboardVariant.TIME_SPAN_ALL_TIME,
                                                                                                              LeaderboardVariant.COLLECTION_PUBLIC,
                                                                                                              1 ); 
               result_global.setResultCallback( new ResultCallback<Leaderboards.LoadScoresResult>( ) {
                 @Override
                 public void onResult( @NonNull Leaderboards.LoadScoresResult result ) {
                   // Notifies use the local resource name passed in, so native code gets back the
                   // id it sent.
                   OnLeaderboardScore(LEADERBOARD_GLOBAL_NOTIFY, leaderboard_id, result );
                 }
               } );
               // Loads the current player's own all-time public score on the same leaderboard.
               PendingResult<Leaderboards.LoadPlayerScoreResult> result = Games.Leaderboards.loadCurrentPlayerLeaderboardScore( m_ApiClient, actual_id, LeaderboardVariant.TIME_SPAN_ALL_TIME, 
                                                                                                                               LeaderboardVariant.COLLECTION_PUBLIC );
               result.setResultCallback( new ResultCallback<Leaderboards.LoadPlayerScoreResult>( ) {
                 @Override
                 public void onResult( @NonNull Leaderboards.LoadPlayerScoreResult result ) {
                   OnLeaderboardScore( LEADERBOARD_PLAYER_NOTIFY, leaderboard_id, result );
                 }
              } );
             }
           };
           waiter.start( );
        }
      } catch( Exception error ) {
        NativeBridge.LogError( "GameServicesPlugin::RequestLeaderboard( ) failed: " + error );
      }
    }
  }
//------------------------------------------------------------------------
  private void OnLeaderboardScore( String message, String leaderboard_id, Leaderboards.LoadScoresResult result ) { 
    try {
      LeaderboardScoreBuffer scores = result.getScores( );
      // The long score is truncated to int, so values above 2147483647 wrap. An empty leaderboard
      // sends no global notify.
      if( scores.getCount( ) > 0 )
        NativeBridge.PluginNotify( message, leaderboard_id, (int)scores.get( 0 ).getRawScore( ) );
      // The buffer is released only after its first entry has been read.
      scores.release( );
    } catch( Exception error ) {
      NativeBridge.LogError( "GameServicesPlugin::OnLeaderboardScore( ) failed: " + error );
    }
  }
//------------------------------------------------------------------------
  private void OnLeaderboardScore( String message, String leaderboard_id, Leaderboards.LoadPlayerScoreResult result ) {
    try {
      LeaderboardScore score = result.getScore( );
      // A player with no score on this leaderboard gets a null score and so no player notify.
      if( score != null ) {
        NativeBridge.PluginNotify( message, leaderboard_id, (int)score.getRawScore( ) );
      }
    } catch( Exception error ) {
      NativeBridge.LogError( "GameServicesPlugin::OnLeaderboardScore( ) failed: " + error );
    }
  }
//------------------------------------------------------------------------
  private void RequestAchievements( String json_data ) {
    // Only the latest request made while signed out is kept, and onConnected replays it.
    if( !IsSignedIn() ) {
      m_PendingAchievementsRequest = json_data;
    } else {
      m_PendingAchievementsRequest = null;
      try {
        Thread waiter = new Thread( ) {
          @Override
          public void run( ) {
            // Passing false lets the load return cached achievement data instead of forcing a
            // reload from the server.
            PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load( m_ApiClient, false );
            result.setResultCallback( new ResultCallback<Achievements.LoadAchievementsResult>( ) { 
              @Override
              public void onResult( @NonNull Achievements.LoadAchievementsResult result ) {
                try {
                  // JSON errors thrown while matching are caught and logged here, so a bad request
                  // sends no data notifies.
                  OnAchievementsData( json_data, result );
                } catch( Exception error ) {
                  NativeBridge.LogError( "OnAchievementsData failed, error=" + error );
                }
              }
            } );
          }
        };
        waiter.start( );
      } catch( Exception error ) {
        NativeBridge.LogError( "GameServicesPlugin::RequestAchievements( ) failed: " + error );
      }
    }
  }
//------------------------------------------------------------------------
  private void OnAchievementsData( String json_data, Achievements.LoadAchievementsResult result ) throws JSONException {
    // Expects an object whose achievements key lists local resource names, for example
    // {"achievements":["ach_first","ach_second"]}; any other top-level value fails the cast.
    JSONObject json_object = (JSONObject)new JSONTokener( json_data ).nextValue( );

    HashMap<String, String> achievement_map = new HashMap<>( ); 
    {
      // Builds a map from server id to local name, skipping names with no string resource; if two
      // names map to the same server id, the later one wins.
      JSONArray json_array = json_object.getJSONArray( "achievements" );
      for( int index = 0; index < json_array.length(); ++index ) {
        String achievement_id = json_array.getString( index );
        String server_id = getText( achievement_id );
        if( !server_id.isEmpty() ) {
          achievement_map.put( server_id, achievement_id );
        }
      }
    }

    AchievementBuffer achievements = result.getAchievements( );
    // A count mismatch is only logged; matching continues by id.
    if( achievement_map.size() != achievements.getCount() ) {
      NativeBridge.LogError( "GameServicesPlugin::OnAchievementsData( ) different count of achievements on server and local" );
    }

    for( Achievement achievement : achievements ) {
      // Server achievements that the request did not name are logged and skipped.
      String achievement_id = achievement_map.get( achievement.getAchievementId() );
      if( achievement_id == null ) {
        NativeBridge.LogError( "GameServicesPlugin::OnAchievementsData( ) no local id with server id: " + achievement.getAchievementId( ) );
        continue;
      }
      switch( achievement.getType( ) ) {
        case Achievement.TYPE_STANDARD: {
          // A standard achievement sends 100 when unlocked and 0 otherwise, an incremental one
          // sends its current steps, and any other type sends nothing.
          NativeBridge.PluginNotify( ACHIEVEMENT_DATA_NOTIFY, achievement_id, achievement.getState() == Achievement.STATE_UNLOCKED ? 100 : 0 );
        } break;
        case Achievement.TYPE_INCREMENTAL: {
          NativeBridge.PluginNotify( ACHIEVEMENT_DATA_NOTIFY, achievement_id, achievement.getCurrentSteps() );
        } break;
      }
    }
    // The buffer is released once every achievement has been read.
    achievements.release();
  }
//------------------------------------------------------------------------
  private void SaveData( String save_data ) {
    if( !IsSignedIn() ) {
      NativeBridge.LogError( "GameServicesPlugin::SaveData( ) not signed in" );
      // Signed-out saves fail at once with an empty string and the fail status.
      NativeBridge.PluginNotify( DATA_SAVED_NOTIFY, "", CLOUD_STATUS_FAIL );
    } else {
      try {
        Thread saver = new Thread( ) {
          @Override
          public void run( ) {
            try {
              Snapshots.OpenSnapshotResult result;
              NativeBridge.LogMessage("GameServicesPlugin::SaveData( ) Calling open with " + m_SaveName );
              // Opens with create enabled, so a first save creates the slot; await blocks, which
              // is why this runs on its own thread.
              result = Games.Snapshots.open( m_ApiClient, m_SaveName, true ).await( );
              Snapshot snapshot = result.getSnapshot( );
              // A missing snapshot and a failed commit both end in the fail status.
              if( snapshot != null && SaveSnapshot( snapshot, save_data ) ) {
                NativeBridge.LogError( "GameServicesPlugin::SaveData( ) succeeded." );
                NativeBridge.PluginNotify( DATA_SAVED_NOTIFY, "", CLOUD_STATUS_SUCCESS );
              } else {
                NativeBridge.LogError( "GameServicesPlugin::SaveData( ) Error opening snapshot: " + result.toString( ) );
                NativeBridge.PluginNotify( DATA_SAVED_NOTIFY, "", CLOUD_STATUS_FAIL );
              }
            } catch( Exception error ) {
              // A stop while saving drops or disconnects the client.
              NativeBridge.LogError( "SaveData( ) failed: " + error );
              NativeBridge.PluginNotify( DATA_SAVED_NOTIFY, "", CLOUD_STATUS_FAIL );
            }
          }
        };
        saver.start( );
      } catch( Exception error ) {
        NativeBridge.LogError( "SaveData( ) failed: " + error );
        NativeBridge.PluginNotify( DATA_SAVED_NOTIFY, "", CLOUD_STATUS_FAIL );
      }
    }
  } 
//------------------------------------------------------------------------
  private boolean SaveSnapshot( Snapshot snapshot, String save_data ) {
    // The string's bytes in the default charset replace the snapshot contents; LoadSnapshot
    // decodes with the default charset too.
    snapshot.getSnapshotContents( ).writeBytes( save_data.getBytes( ) );

    Snapshots.CommitSnapshotResult result =
      Games.Snapshots.commitAndClose( m_ApiClient, snapshot, new SnapshotMetadataChange.Builder( ).build( ) ).await( );
    int status = result.getStatus( ).getStatusCode( );
    return status == GamesStatusCodes.STATUS_OK;
  } 
//------------------------------------------------------------------------
  private void LoadData( ) {
    if( !IsSignedIn() ) {
      NativeBridge.LogError( "GameServicesPlugin::LoadData( ) not signed in" );
      NativeBridge.PluginNotify( DATA_LOADED_NOTIFY, "", CLOUD_STATUS_FAIL );
    } else {
      // doInBackground blocks on await() and sends the notification itself; the snapshot is closed
      // once read, and the returned one is not used afterwards.
      AsyncTask<Void, Void, Snapshot> task = new AsyncTask<Void, Void, Snapshot>( ) {
        @Override
        protected Snapshot doInBackground( Void... voids ) {
          try {
            Snapshots.OpenSnapshotResult result;
            NativeBridge.LogMessage("GameServicesPlugin::LoadData( ): Opening snapshot by name: " + m_SaveName );
            // Opens without create, so a slot that was never saved gives a non-OK status, no
            // snapshot and a fail notify.
            result = Games.Snapshots.open( m_ApiClient, m_SaveName, false ).await( );
            int status = result.getStatus( ).getStatusCode( );
            Snapshot snapshot = null;
            if( status == GamesStatusCodes.STATUS_OK ) {
              snapshot = result.getSnapshot( );
            } else {
              if( status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT ) {
                // On a conflict the open gave no usable snapshot yet, so the slot is reopened and
                // resolved until it opens cleanly.
                snapshot = ResolveSnapshotConflicts( );            
              } else {
                NativeBridge.LogError( "GameServicesPlugin::LoadData( ) Error while loading: " + status );
              }
            }
            // A null snapshot gives null data, which leads to the fail notify below.
            String snapshot_data = LoadSnapshot( snapshot );
            if( snapshot != null )
              Games.Snapshots.discardAndClose( m_ApiClient, snapshot );
            if( snapshot_data != null ) {
              NativeBridge.LogError( "GameServicesPlugin::LoadData( ) succeeded" );
              NativeBridge.PluginNotify( DATA_LOADED_NOTIFY, snapshot_data, CLOUD_STATUS_SUCCESS );
            } else {
              NativeBridge.LogError( "GameServicesPlugin::LoadData( ) Error opening snapshot: " + result.toString( ) );
              NativeBridge.PluginNotify( DATA_LOADED_NOTIFY, "", CLOUD_STATUS_FAIL );
            }
            return snapshot;
          } catch( Exception error ) {
            // A stop while loading drops or disconnects the client.
            NativeBridge.LogError( "LoadData( ) failed: " + error );
            NativeBridge.PluginNotify( DATA_LOADED_NOTIFY, "", CLOUD_STATUS_FAIL );
            return null;
          }
        }   
      };
      // Runs doInBackground off the calling thread, since the opens inside block on await.
      task.execute( );
    }
  }
//------------------------------------------------------------------------
  private Snapshot ResolveSnapshotConflicts( ) {
    Snapshot snapshot = null;
    // Kept outside the loop so the number of open attempts, at most 10, can be logged.
    int k = 0;
    for( ; k < 10; ++k ) {
      Snapshots.OpenSnapshotResult result = Games.Snapshots.open( m_ApiClient, m_SaveName, false ).await( );
      int status = result.getStatus( ).getStatusCode( );
      snapshot = result.getSnapshot( );
      // Any status other than a conflict ends the loop, including errors, in which case the
      // snapshot may be null and the load then fails.
      if( status != GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT ) {
        break;
      }
      Snapshot conflictSnapshot = result.getConflictingSnapshot( );
      Snapshot resolved_snapshot = snapshot;
      // The newer last-modified time wins; for example 1000 against 2000 picks the conflicting
      // snapshot, and equal times keep the one from the open.
      if( snapshot.getMetadata( ).getLastModifiedTimestamp( ) < conflictSnapshot.getMetadata( ).getLastModifiedTimestamp( ) ) {
        resolved_snapshot = conflictSnapshot;
      }
      // Waits for the resolution before the next open, which may then succeed or reveal a further
      // conflict.
      Games.Snapshots.resolveConflict( m_ApiClient, result.getConflictId( ), resolved_snapshot ).await( );
    }
    NativeBridge.LogMessage( "UserLog: Conflicts resolved: " + k ); 
    return snapshot;
  }
//------------------------------------------------------------------------
  private String LoadSnapshot( Snapshot snapshot ) {
    String contents = null;
    if( snapshot != null ) {
      try {
        // Reads the whole contents and decodes them with the default charset; a read failure is
        // logged and gives null, which the caller reports as a failed load.
        contents = new String( snapshot.getSnapshotContents( ).readFully( ) );
      } catch( Exception error ) {
        NativeBridge.LogMessage( "UserLog: snapshot.getSnapshotContents( ).readFully( ) failed, error=" + error );
      }
    }
    return contents;
  }
}
