/*
 * Shows one list of audio tracks with player controls, and passes the user's actions to a bound
 * audio playback service and an audio cache service. The seek bar, time labels, title and
 * play/pause buttons follow the service through local broadcasts. The list is either built
 * directly from four resource arrays or, when it is expandable, loaded, expanded and saved as JSON
 * by a separate playlist manager service, which reports back by broadcast. onStart binds both
 * services and registers three receivers, and onStop unbinds them, unregisters the receivers and
 * saves the list, so most screen updates depend on audioService, playlist and
 * isPlayingThisPlaylist at that moment. Shuffle and repeat modes are kept in shared preferences
 * and applied both to the screen's list and to the service's copy. A per-track context menu opens
 * track info dialogs, sets ringtone, notification or alarm sounds after permission checks, shares
 * a track and drives cache downloads.
 */
package com.obvozo.obvozo;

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
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for every control button and as the adapter's item-click and
 * context-menu listener. Row taps arrive at onTrackSelected, and long-press menus are built in
 * onCreateTrackContextMenu and answered in onContextItemSelected.
 */
public
class Audio509962
    extends
        AndromoActivity
    implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One static checker is shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker pageHelper = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate resolves it through AppUtils. The share actions use it to name the
     * app when no track text is available.
     */
    int    appNameRes = -1;

    /**
     * Hold the ringtone request type (1 ringtone, 2 notification, 3 alarm) and the track index
     * while a permission dialog or the system settings screen is open. -1 in either field means
     * nothing is pending, and the dialog and result handlers set both back to -1 once the request
     * is answered or dismissed.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * hold the old service after onStop has unbound. Almost every control path tests it for null
     * first.
     */
    private AudioService audioService = null;
    /**
     * The receivers are created in onStart only while their fields are null, and onStop sets them
     * back to null, so each start registers exactly one of each.
     */
    private AudioServiceReceiver audioReceiver = null;
    /**
     * Local in-process broadcasts. It is obtained first thing in onCreate, before onStart
     * registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * serviceBound becomes true in onServiceConnected, and serviceBinding becomes true when
     * bindService is called. onStart binds only when both are false, which prevents a second bind,
     * and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;

    private String statusText = null;

    /**
     * One toast is reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of waiting behind it.
     */
    private Toast toast = null;

    /**
     * Set in cacheConnection.onServiceConnected. The cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an explicit intent while this is null.
     */
    private AudioCacheService cacheService = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    private AudioCacheController pendingInfoLoader = null;
    /**
     * Takes the return value of bindService in onStart and is set true again on connect. onStop
     * unbinds the cache connection only when this is true.
     */
    private boolean cacheBound = false;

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
            String action = intent.getAction();
            if (!"com.obvozo.obvozo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.obvozo.obvozo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the screen's list
     * and goes to the audio service, a not-loaded result starts an expansion from the resource
     * arrays, and an expansion error clears the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.obvozo.obvozo.Audio509962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old screen list. It is true when the service has no list or holds the same one,
                // and that decides below whether the service gets the new list.
                boolean audioPlaylistEquals = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read from preferences before the swap, so the user's current shuffle and repeat
                // choices override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                // The manager hands the list over through a static getter, not through the intent.
                // Null means there is nothing to apply, and the whole update below is skipped.
                Playlist newPlaylist = Audio509962_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Runs before refreshAdapter, so the new list already carries the service's
                    // playing index and player state when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Hands the merged list back to the manager to be written, so the restored
                    // shuffle and repeat modes are stored with it.
                    savePlaylist();
                    // audioPlaylistEquals can only be true when audioService was non-null, so this
                    // dereference is covered by the earlier test.
                    if (audioPlaylistEquals)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBarAndControls(); // also sets up the progress callback

                    // A paused service on this list restarts the blinking current-time label that
                    // marks the paused state, just as on service connect.
                    if (audioService != null
                        && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.State.Paused)
                    {
                        if (blinkRunner != null)
                        {
                            blinkRunner.start();
                        }
                    }
                }
            }
            else if ("com.obvozo.obvozo.Audio509962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is built afresh from the resource
                // arrays through the manager. The result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.obvozo.obvozo.Audio509962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same merge as PLAYLIST_LOADED, but nothing is saved here, because expandPlaylist
                // already asked the manager to save after expanding. The seek bar is not refreshed
                // either.
                boolean audioPlaylistEquals = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist newPlaylist = Audio509962_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (audioPlaylistEquals)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when no list came back, so the spinner started by expandPlaylist
                // always ends with the expansion.
                hideRefreshProgress();
            }
            else if ("com.obvozo.obvozo.Audio509962.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must be the name of a PlaylistStatus constant. valueOf throws
                // IllegalArgumentException for any other non-null string.
                String statusStr = intent.getStringExtra(
                    "com.obvozo.obvozo.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                    // Load and save errors leave the screen unchanged. Only an expansion shows the
                    // refresh spinner, so only its failure needs to hide it.
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    {
                        break;
                    }
                    case ERROR_EXPANDING:
                    {
                        hideRefreshProgress();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                    }
                }
            }
        }
    }

    // match the service's playing index and player state to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new list. The service ends up holding
        // newPlaylist in every case except one: if its current list is a different list, the
        // method returns early and the service keeps its own list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.prepareCompare();

                // Compares with the screen's current playlist field, not with newPlaylist. When
                // the service already holds that very object, the index matching is skipped and
                // only the player state is copied.
                if (!audioPlaylist.isSameInstance(playlist))
                {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // set the new playlist's playing index
                    int playingIndex = audioPlaylist.getCurrentIndex();
                    // The service's stored index is kept only if it still points at the item the
                    // service is actually playing. Otherwise the current item is looked up in the
                    // new list, first as an item and then by URI. Example: the service's index 3
                    // holds track A while it plays track B, and B sits at index 5 in the new list,
                    // so the new list's current index becomes 5.
                    if (playingIndex == -1
                        || !AudioItem.areSame(
                                audioPlaylist.getItem(playingIndex),
                                audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            playingIndex =
                                newPlaylist.indexOf(currentItem);
                            if (playingIndex == -1)
                            {
                                playingIndex =
                                    newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            playingIndex = -1;
                        }
                    }
                    // Rejects -1 (no current item, or not found by item or URI) and any index past
                    // the end, leaving the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(playingIndex))
                    {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // copy player state
                newPlaylist.playerState = audioService.getState();
            }

            // set the new list
            audioService.setPlaylist(newPlaylist);
            // retryCount is reset to 0 wherever this class hands a list to the service.
            audioService.retryCount = 0;
        }
    }

    /**
     * Copies the audio service's broadcasts onto the controls, but only while the service plays
     * this screen's list. Broadcasts arriving while another list plays are dropped on entry.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            // status changed
            if ("com.obvozo.obvozo.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.obvozo.obvozo.extra.STATE");
                intent.getIntExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not the name of an
                // AudioService.State.
                AudioService.State state = AudioService.State.valueOf(stateStr);

                // Preparing means a new track is loading: the title is taken from the service,
                // pause is shown, blinking stops, and the position resets to zero.
                if (state == AudioService.State.Preparing)
                {
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    hideTitleBlink();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");
                }
                else
                if (state == AudioService.State.Stopped)
                {
                    // onStop sets seekBar to null, so a Stopped broadcast that arrives before the
                    // next updateSeekBarAndControls looks the view up again.
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");
                    updatePlayPauseButtons(false);
                    hideTitleBlink();
                    // Blanks a real track title on stop, but leaves the no-track message in place.
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                }
                else
                if (state == AudioService.State.Playing)
                {
                    // Besides the buttons, this re-reads duration and position from the service
                    // and restarts the one-second progress polling.
                    updateSeekBarAndControls();
                    updatePlayPauseButtons(true);
                    hideTitleBlink();
                }
                else
                if (state == AudioService.State.Paused)
                {
                    // Paused keeps the position on screen and starts the blink of the current-time
                    // label. The next Preparing, Stopped or Playing state ends it through
                    // hideTitleBlink.
                    updatePlayPauseButtons(false);
                    if (blinkRunner != null)
                    {
                        blinkRunner.start();
                    }
                }

                // Rows can show the playing state, so all of them are redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            // progress changed
            else
            if ("com.obvozo.obvozo.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is null after onStop until updateSeekBarAndControls runs again, and
                // position updates are dropped during that window.
                if (seekBar != null)
                {
                    // The position is written straight into the seek bar, whose maximum
                    // updateSeekBarAndControls sets from service.getDuration, so both use the same
                    // units.
                    int position = intent.getIntExtra("com.obvozo.obvozo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else
            if ("com.obvozo.obvozo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                    intent.getStringExtra("com.obvozo.obvozo.extra.NOW_PLAYING_TEXT");

                // An empty or missing text falls back to the no-track string. While the service is
                // stopped, a new text blanks the title unless the title currently shows no-track,
                // in which case the new text replaces it.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                if (audioService != null
                    && audioService.getState() == AudioService.State.Stopped)
                {
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else
            if ("com.obvozo.obvozo.broadcast.ERROR".equals(action))
            {
                // A broadcast without a message leaves the title as it is.
                String message = intent.getStringExtra("com.obvozo.obvozo.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Returns "audio_event", the lower-cased type name with an "_event" suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Built while the activity object is constructed on the main thread, so it posts to the main
     * looper and showTrackInfo's runnables touch views safely.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible, and BlinkHelper decides
     * when runs happen. hideTitleBlink stops it and forces the label visible again.
     */
    private BlinkHelper blinkRunner = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            // timeCurrentView is looked up lazily in setTimeCurrent, so nothing blinks before the
            // first time update has found the view.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE: View.INVISIBLE);
                // titleVisible holds the visibility for the next run, so consecutive runs
                // alternate.
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It reschedules itself only while the service reports
     * isPlaying, so pausing or stopping ends the loop, and updateSeekBarAndControls starts it
     * again later.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null
                && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position yet. The bar then gets -1, which SeekBar
                // clamps to its minimum, and the label reads 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying())
                {
                    // not done yet
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause.
     */
    private boolean retainingInstance = false;
    /**
     * A track index from the launching intent, to be played once both the service and the list are
     * ready. -1 means no autoplay.
     */
    private int autoPlayTrack = -1;

    /**
     * When the service connects, the screen's list and the service's list are reconciled first,
     * and only then is any pending autoplay run, since playTrack needs a live service and the
     * final list.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder)
        {
            // Every use of audioService after this line in the method is guarded by a null test,
            // so a null result from get() only skips those steps.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBarAndControls();

            if (audioService != null
                && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.State.Paused)
            {
                if (blinkRunner != null)
                {
                    blinkRunner.start();
                }
            }

            // verify that the playlists are correct
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no list or an empty one is given the screen's list, with
                // auto-resume off. If the service already plays the same list, the screen adopts
                // the service's instance and gives it to the adapter, so index and state changes
                // the service makes appear directly in the rows.
                if (audioPlaylist == null
                    || audioPlaylist.size() == 0)
                {
                    // set the existing list
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else
                if (playlist.isSamePlaylist(audioPlaylist))
                {
                    // use the service's copy of the list
                    playlist = audioPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        AudioListAdapter alAdapter = (AudioListAdapter) adapter;
                        alAdapter.setPlaylist(audioPlaylist);
                    }
                }

                // A track from the launching intent takes precedence over autoPlayFirst. Both are
                // cleared afterwards, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else
                if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Icons are refreshed from the stored modes now that the service state is known,
            // matching what the list and service were just given.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared. audioService keeps its old reference and
            // serviceBinding keeps its value, so onStop still calls unbindService.
            serviceBound = false;
        }

    };

    /**
     * Makes the index current in the screen's list, then sends that list and a play intent for the
     * index to the service, binding first if not yet bound. Nothing is sent when the adapter has
     * no item at the index, and nothing at all happens without a known service.
     */
    private void playTrack(int playTrackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(playTrackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            AudioListAdapter alAdapter = (AudioListAdapter) adapter;
            item = alAdapter.getItem(playTrackIndex);
        }

        // The adapter lookup acts as the range check. A missing item stops here, after the screen
        // list's current index was already set above.
        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            // forces a reload to the current index
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // Action and target class are taken from the service instance, so the intent reaches
            // the same service this screen is bound to.
            Intent startIntent = new Intent(
                audioService.getPlayAction(), null,
                Audio509962.this,
                audioService.getClass ());

            startIntent.putExtra(
                "com.obvozo.obvozo.extra.TRACK_INDEX", playTrackIndex);
            startService(startIntent);

            // Dropping the cached view makes setTrackTitle look it up again, and makes
            // updateSeekBarAndControls rewrite the title from the service's now-playing text.
            trackTitleView = null; // we'll get it again

            // bind the service to this activity
            if (!serviceBound)
            {
                // Marked before bindService so onStart and onStop both see the bind as pending
                // until onServiceConnected runs.
                serviceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // also sets up the progress callback
                updateSeekBarAndControls();
            }
        }

    }

    /**
     * Inflated once in onCreateDialog for the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info fields hold the text shown in the info dialog. showTrackInfo sets them, and
     * they are saved across rotation so the managed dialog can be refilled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's content. It is captured in onSaveInstanceState,
     * restored in onCreate, and reapplied in onPrepareDialog when a description is shown.
     */
    int trackInfoScrollY = 0;

    /**
     * Managed dialog ids passed to showDialog and removeDialog, and handled in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, it is saved as a parcelable so the fetch restarts after rotation, and it is cleared
     * when the info is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * Compared with item URIs in isNewFailedUrl. It is kept across rotation under the key
     * "LastBad7Html".
     */
    volatile String lastFailedUrl;

    /**
     * True when the track arrays allow the list to be expanded. The list is then loaded and saved
     * through the manager, and the refresh action stays in the menu.
     */
    private boolean playlistExpandable = false;
    private boolean autoPlayFirst = false;

    private boolean titleVisible = false;

    /**
     * Each flag gates both adding its context menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Shows share as an always-visible toolbar icon. When false, the share item is removed from
     * the menu.
     */
    private boolean shareAsAction = true;
    /**
     * Both keep their initial value until applyToolbarColors replaces them with colors resolved
     * from the toolbar theme or passed in from the swatch.
     */
    private int     accentColor = -536870913;
    private int     tintColor = -536870913;
    /**
     * Started when the cache service connects, then cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask = null;
    /**
     * Keeps the refresh item in the options menu. It is saved across rotation together with
     * progressPending.
     */
    private boolean needRefresh = false;
    /**
     * Set when the spinner was requested before the menu existed, so onCreateOptionsMenu can apply
     * it once refreshMenuItem is found.
     */
    private boolean progressPending = false; // refers to the refresh action item

    /**
     * Builds the views, restores rotation state, and picks how the list is obtained: a manager job
     * already running, a manager load of the saved file, or a build straight from the resource
     * arrays. Binding to the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched first, because the receivers registered in onStart use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509962_activity_title);

        // Inflates the controls layout into the stub. With NO_ID as the inflated id, the inflated
        // root keeps the id given in its own layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Both buttons are cached in fields, so updatePlayPauseButtons can toggle them without
        // another lookup.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
        ImageButton imageButton = (ImageButton) findViewById (R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById (R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the next line uses it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // A fixed size lets the RecyclerView skip re-measuring itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = AppUtils.getAppNameRes(this);
        }

        // True when a track-info fetch was pending at rotation. Like an open info dialog, it keeps
        // maxAge at 0 for the load below.
        boolean needUpdate = false;

        if (savedInstanceState != null)
        {
            // handle any rotations
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Present only when a fetch was running at save time. The managed progress dialog is
            // shown again, and its onPrepareDialog starts the fetch anew.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                needUpdate = true;
            }
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Only a fresh launch reads the extras. A screen recreated from saved state relies on the
        // bundle instead.
        if (startIntent != null && savedInstanceState == null)
        {
            // -1 means no autoplay. The value is consumed once, either on service connect or in
            // refreshAdapter, and a screen recreated from saved state (a rotation) does not read
            // it again.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // load the play list state
        if (Audio509962_PlaylistManager.isLoadingOrExpanding(this))
        {
            // A manager job started earlier is still running, so no new load starts. Its result
            // arrives at PlaylistManagerReceiver once onStart has registered it.
            if (savedInstanceState == null)
            {
                // if there is saved state, this will be set again
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio509962_track_types,
                    R.array.Audio509962_track_files);
                needRefresh = playlistExpandable;
            }

            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Audio509962_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }
        else if (Playlist.isExpandable(this, R.array.Audio509962_track_types, R.array.Audio509962_track_files))
        {
            // An expandable list with no job running: ask the manager to load the saved file, and
            // keep the refresh action in the menu.
            playlistExpandable = true;
            needRefresh = true;
            // 0 is passed while an info dialog is showing or a fetch is pending; otherwise the
            // limit is 24 hours, 1000 × 60 × 60 × 24 = 86,400,000 ms. The manager decides what the
            // age means.
            long maxAge = 0;
            if (!showingTrackInfo && !needUpdate)
            {
                maxAge = 1000L * 60 * 60 * 24; // 24 hours
            }

            loadPlaylistIfStale(maxAge);
        }
        else
        {
            // Not expandable: the list is built here from the four resource arrays with the stored
            // shuffle and repeat modes, and no manager is involved.
            playlistExpandable = false;

            Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
            playlistExpander.folder = "Audio509962/playlist_950750_739462_509962";

            Playlist.PlaylistBuilder loadedExpander = playlistExpander.addTracks(this,
                R.array.Audio509962_track_files,
                R.array.Audio509962_track_titles,
                R.array.Audio509962_track_descriptions,
                R.array.Audio509962_track_types);
            loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            loadedExpander.playbackOrder = getShuffleMode();
            loadedExpander.repeatMode = getRepeatMode();
            // The id is the activity's class name, the same id expandPlaylist gives its list.
            loadedExpander.id = getClass().getName();
            playlist = loadedExpander.build();

            // audioService is still null in onCreate, so refreshAdapter only sets up the adapter
            // and the scroll position, and autoplay waits for onServiceConnected.
            refreshAdapter();
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager to load the saved JSON file, passing the age limit. The answer comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeInMilliseconds)
    {
        // load the play list state
        Intent managerIntent = new Intent("com.obvozo.obvozo.Audio509962.PlaylistManager.action.LOAD", null, Audio509962.this, Audio509962_PlaylistManager.class);
        managerIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", "Audio509962_playlist.json");
        managerIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(managerIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio509962_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Runs off the main thread after the cache service connects. It reconciles each tracked cache
     * record with the screen list, with the files on disk and with what the service is playing,
     * and returns true if any record changed, so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute. The background thread reads the activity's playlist,
         * cacheService and audioService through it.
         */
        Audio509962 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean ret = false;

            // sync the cache items to the loaded playlist
            if (currentPlaylist != null
                && activity.cacheService != null)
            {
                // With useExternal, files on external storage count as valid cache. With cacheAll,
                // queued items may be downloaded automatically.
                boolean useExternal = CacheSettings.isCacheUpgradeAllowed();
                boolean cacheAll = CacheSettings.isAutoDownloadAllowed();

                if (activity.audioService != null)
                {
                    // The service's current item is compared only when the service plays the same
                    // list. Otherwise AudioItem.empty() stands in for it, and gotAudioPlaylist
                    // keeps the playing-status branch below from running.
                    boolean gotAudioPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem playingItem = gotAudioPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int playlistItemCount = activity.playlist.size();
                    // isCancelled is checked on each item, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < playlistItemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUri = item.uri;
                            boolean itemPlaying = item.isSame(playingItem);
                            if (activity.cacheService.isTracked(audioUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
                                // validate cache
                                if (cacheItem.cached)
                                {
                                    // A cached record stays pinned only when external storage is
                                    // allowed and its file exists; otherwise it is unpinned.
                                    if (!(useExternal && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setPinned(audioUri, false);
                                        ret = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    // A DOWNLOADED record is pinned when its file is usable;
                                    // otherwise its status drops to NONE. Either way ret becomes
                                    // true.
                                    if (useExternal && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        // if it's on external storage, we can treat like cache
                                        activity.cacheService.setPinned(audioUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(audioUri, CacheItem.State.NONE);
                                    }
                                    ret = true;
                                }

                                CacheItem.State state = cacheItem.state;
                                // With auto-download allowed, a queued item that can be downloaded
                                // and is not a live stream is requested. Otherwise a record marked
                                // PLAYING or STREAMING whose item the service is not playing is
                                // set to STOPPED.
                                if (cacheAll
                                    && state == CacheItem.State.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                }
                                else
                                if ((state == CacheItem.State.PLAYING
                                    || state == CacheItem.State.STREAMING)
                                    && (!gotAudioPlaylist || !itemPlaying))
                                {
                                    // item isn't playing
                                    activity.cacheService.setStatus(audioUri, CacheItem.State.STOPPED);
                                    ret = true;
                                }
                            }
                            // This runs whether or not the item is tracked. The item the service
                            // plays gets STREAMING or PLAYING while it plays and PAUSED while it
                            // is paused; a stopped service changes nothing here.
                            if (gotAudioPlaylist && itemPlaying)
                            {
                                // the item we expect to be playing actually is playing
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(audioUri, CacheItem.State.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(audioUri, CacheItem.State.PLAYING);
                                    }
                                    ret = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(audioUri, CacheItem.State.PAUSED);
                                    ret = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only file validation runs. The continue statements skip
                    // records that are already consistent, so ret stays false for them.
                    int playlistItemCount = activity.playlist.size();
                    for (int i = 0; i < playlistItemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUri = item.uri;
                            if (activity.cacheService.isTracked(audioUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUri);
                                // validate cache
                                if (cacheItem.cached)
                                {
                                    if (useExternal && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(audioUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (useExternal && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setPinned(audioUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(audioUri, CacheItem.State.NONE);
                                    }
                                }
                                ret = true;
                            }
                        }
                    }
                }
            }

            return ret;
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // Rows are redrawn only when doInBackground reported a change and the task was not
            // cancelled.
            Boolean result = (Boolean)o;
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

    }

    /**
     * False with no cache service or an empty name. Otherwise it checks whether the path the cache
     * service gives for that name exists.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Replaces the refresh item with an indeterminate spinner. Before the menu exists it sets
     * progressPending, which onCreateOptionsMenu checks later.
     */
    private void updateRefreshMenu()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clears both the spinner and the pending flag. It is called when an expansion ends or fails
     * and from onStop.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * The refresh item survives only while needRefresh is set. refreshMenuItem is null otherwise,
     * so updateRefreshMenu and hideRefreshProgress skip the view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }


        // A spinner requested before the menu existed is applied here, right after the item is
        // found.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked, so the menu agrees with the icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed below, checks the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked handled fall through to the base class. The shuffle entries apply the order
     * but leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // The share text comes from the service's now-playing text, with the URI added for
                // remote items; failing that from the screen list's current item; and finally from
                // a generic message naming the app.
                String shareMessage = "";
                if (audioService != null
                    && audioService.hasTrack())
                {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null
                        && audioTitle.length() > 0
                        && !audioTitle.equals(getString(R.string.no_track)))
                    {
                        shareMessage = getString(
                            R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            // A space separates the text from the URI only when there was text. A
                            // remote item with no title shares the bare URI.
                            if (shareMessage.length() > 0)
                            {
                                shareMessage += " ";
                            }
                            shareMessage += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // buildNowPlayingText wraps its result in the listening_to string even when
                    // the item gives no text.
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0)
                {
                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            // Shuffle entries set the order without a toast, because msg is null.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position and current track are saved before re-expanding, because the
            // expanded list replaces the adapter's data when it arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Sends the service's own stop action. Without a known service the item is still
            // consumed.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), null,
                        Audio509962.this,
                        audioService.getClass ());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Applies the order to the screen list and to the service's list, stores it under
     * PLAYLIST_MODE, updates the icon, and shows msg if it is not empty.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String msg)
    {
        if (playlist != null)
        {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null)
        {
            audioPlaylist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE)
            {
                // When the service's list already has the same order as the screen list, for
                // example when it is the same object shuffled just above, it is not shuffled a
                // second time.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playbackOrder);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                prefsEditor.putString(PLAYLIST_MODE_PREFS_KEY, playbackOrder.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Applies the mode to the service and to the screen list, updates the icon, stores the mode
     * under REPEAT_MODE, and shows msg if it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode); // for immediate response

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(REPEAT_MODE_PREFS_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Null or empty messages show nothing. Otherwise the shared toast's text is replaced and
     * shown.
     */
    private void showToast(String message)
    {
        if (message != null
            && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types passed to requestPermissions as requestType.
     * A grant sets the pending track as ringtone, notification sound or alarm sound. The pending
     * fields are cleared afterwards in every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks external storage, the list, the index, the stream type and phone service, then hands
     * the item, the list's folder and the type to SetRingtoneService. Each failed check shows a
     * toast instead.
     */
    private void setRingtone(int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null and produces the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null)
                {
                    // Live streams cannot be set at all. Without a phone radio only the ringtone
                    // type is refused; notification and alarm sounds still go to the service.
                    if (audioItem.type.isLiveStream())
                    {
                        String typeArg = getSetTypeLabel(type);
                        String text = getString(R.string.unable_to_set_live_stream, typeArg);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService()
                        && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // on Wi-Fi without phone service
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvozo.obvozo.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.obvozo.obvozo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvozo.obvozo.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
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
            String typeArg = getSetTypeLabel(type);
            String text = getString(R.string.unable_to_set_no_external_storage, typeArg);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws, so callers pass only the
     * three types handled here.
     */
    private String getSetTypeLabel(int type)
    {
        @StringRes int resId = 0; // invalid resource id
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
        {
            resId = R.string.alarm_sound;
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION:
        {
            resId = R.string.notification_sound;
            break;
        }
        case RingtoneManager.TYPE_RINGTONE:
        {
            resId = R.string.ringtone;
            break;
        }
        default:
        {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }
        return getString(resId);
    }

    /**
     * Binds the audio and cache services and registers the three receivers, with each step guarded
     * so a repeated start neither binds nor registers twice. On a first start, with no service
     * yet, the closing call shows the no-track state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // start audio service
        if (!serviceBound && !serviceBinding)
        {
            // Marked before binding, so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;

            Intent startIntent = new Intent(
                "com.obvozo.obvozo.audio.action.START", null,
                Audio509962.this,
                AudioService.class);

            startIntent.putExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);
            // bind the service to this activity
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // The cache service is started as well as bound, so unbinding it in onStop does not by
            // itself end it.
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns false when the bind fails. The flag then stays false, and onStop
            // skips the unbind.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // create the broadcast receivers if not already created
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvozo.obvozo.broadcast.STATE_CHANGED");
            filter.addAction("com.obvozo.obvozo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvozo.obvozo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvozo.obvozo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvozo.obvozo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvozo.obvozo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvozo.obvozo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvozo.obvozo.Audio509962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvozo.obvozo.Audio509962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvozo.obvozo.Audio509962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvozo.obvozo.Audio509962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvozo.obvozo.Audio509962.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBarAndControls(); // also sets up the progress callback
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return pageHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Callers pass an item URI. Null always gives false; any other value gives true unless it
     * equals lastFailedUrl.
     */
    private boolean isNewFailedUrl(String url)
    {
        return url != null
            && !url.equals(lastFailedUrl);
    }

    /**
     * Formats "title (artist, album, year)" with absent parts left out, adds the URI for remote
     * items, falls back to the URI when there is no title, and wraps the result in listening_to.
     * Example: title "Song", no artist, album "Live", no year gives "Song (Live)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // "title (artist, album, year)" with only the parts that are present
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty here, so a remote item always gets a space between the title
                // and its URI.
                text = item.isRemote()
                    ? (title.length() > 0 ? title + " " : title) + item.uri
                    : title;
            }
            else
            {
                // Without a title the URI is used. With neither, text stays "" and listening_to is
                // formatted with that.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Clears the pending fetch at once, then on the main thread through handler closes the
     * progress dialog, fills the info fields and opens the info dialog. onPrepareDialog also calls
     * it directly, with empty metadata, for a live stream whose URI matches lastFailedUrl.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult metadata)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog, rather than dismiss, discards the managed dialog, so the next
                    // showDialog builds a fresh progress dialog through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by reference with DownloadResult.empty(). The empty value shows
                    // only the item title, with no stream section.
                    if (metadata != null
                        && metadata != DownloadResult.empty())
                    {
                        // pull the streaming audio info
                        String endl = System.getProperty("line.separator");
                        // A stream's current song title goes two line breaks below the item title
                        // when it is not empty.
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                            ? item.title + endl + endl + metadata.getSongTitle()
                            : item.title;

                        // A non-zero status reads online and zero reads offline.
                        String offlineStatusStr = getString((metadata.status != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast =
                            offlineStatusStr +
                            endl +
                            getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                            endl +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            endl +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            endl +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // clear the rest
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A newly filled dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Only for an expandable list: when the manager last finished an expansion, the list is
     * expanded again; when it last saved, the saved file is reloaded if older than 24 hours.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status =
                Audio509962_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(1000L * 60 * 60 * 24);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read by refreshAdapter and savePlaybackPosition to restore and store the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Dispatches control buttons by view id. Play, pause and stop go to the service when it is
     * known. Prev and next go to the service only while it plays this list; otherwise they just
     * move the list's selection and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // forces a reload to the current index
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    Audio509962.this,
                    audioService.getClass ());

                // Plays from the screen list's current index, or from 0 when there is no list.
                int autoTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra(
                    "com.obvozo.obvozo.extra.TRACK_INDEX", autoTrackIndex);
                playIntent.putExtra(
                    "com.obvozo.obvozo.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(
                    audioService.getPauseAction(), null,
                    Audio509962.this,
                    audioService.getClass ());
                startService(pauseIntent);
            }
        }
        else
        if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(
                    audioService.getStopAction(), null,
                    Audio509962.this,
                    audioService.getClass ());
                startService(stopIntent);
            }
        }
        else
        if (viewId == R.id.prev)
        {
            // isPlayingThisPlaylist is true only with a non-null audioService, so the intent below
            // can use it.
            if (isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(
                    audioService.getPreviousAction(), null,
                    Audio509962.this,
                    audioService.getClass ());
                startService(prevIntent);
            }
            else
            {
                // not playing this list - just move the selection
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(
                    audioService.getSkipAction(), null,
                    Audio509962.this,
                    audioService.getClass ());
                startService(nextIntent);
            }
            else
            {
                // not playing this list - just move the selection
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two orders and shows a toast naming the new
            // state.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast at each step.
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

    /**
     * Shows exactly one of play or pause. Pause shows only when playing and the service plays this
     * list, so while another list plays, play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById (R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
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
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // update the play/pause buttons and the progress
    private void updateSeekBarAndControls()
    {
        // The seek bar is looked up on every call. When the service plays this list, the bar is
        // enabled, its max and position come from the service, polling starts if playing, and the
        // seek listener is installed. Otherwise everything resets to the no-track state. Without a
        // seek bar in the layout nothing happens.
        final AudioService service;
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null
                && isPlayingThisPlaylist())
            {
                service = audioService;
                seekBar.setEnabled(true);

                if (service.hasTrack())
                {
                    int duration = service.getDuration();
                    seekBar.setMax(duration);

                    // The title is rewritten only when the view was dropped, nothing is recorded,
                    // or no-track is showing, so a title set by broadcasts stays.
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        // reconnected - the stop may have come while away
                        setTrackTitle(service.getNowPlayingText());
                    }

                    int position = service.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    // Duration is read again for the total label, and -1 shows 0:00.
                    duration = service.getDuration();
                    if (duration != -1)
                    {
                        setTimeTotal(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTimeTotal("0:00");
                    }

                    if (service.isPlaying())
                    {
                        // Starts the one-second polling loop in progressUpdater, which stops by
                        // itself once the service is no longer playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Only user drags seek. The service is asked to seek only while it
                            // plays this list, but the current-time label follows the drag either
                            // way.
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    if (isPlayingThisPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setTimeCurrent(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    }
                );

                // updatePlayPauseButtons combines this value with the same-list check again.
                updatePlayPauseButtons(service.isPlaying());
            }
            else
            {
                // don't allow seek
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                hideTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The gate used by the receivers and controls. It is true only with a service, a screen list,
     * and a service list that isSamePlaylist accepts, which need not be the same object.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Views cached by the setters below and looked up lazily. onStop clears trackTitleView and
     * seekBar so they are found again after a restart.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar  seekBar;
    private TextView trackTitleView;

    private void setTimeCurrent(String currentTime)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById (R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText (currentTime);
        }
    }

    private void setTimeTotal(String totalTime)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById (R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText (totalTime);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when the view is missing, so saved state and the no-track
        // comparisons see the latest text.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById (R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText (trackTitle);
        }
    }

    private void hideTitleBlink()
    {
        // Nothing happens until setTimeCurrent has found timeCurrentView, so a blink can only be
        // stopped once the label is known.
        if (blinkRunner != null && timeCurrentView != null)
        {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    protected RecyclerView recyclerView;
    /**
     * The screen's list. It is replaced when the manager delivers a list or when the connected
     * service already holds the same list, and it is shared with the adapter and CacheSyncTask.
     */
    private Playlist playlist;
    /**
     * Null before the menu is created and whenever the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Hands the manager a list built without tracks, carrying folder, modes and id, through a
     * static setter, plus the four resource array ids. The manager expands and then saves; the
     * result returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent("com.obvozo.obvozo.Audio509962.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio509962_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);

        playlistExpander.folder = "Audio509962/playlist_950750_739462_509962";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.playbackOrder = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();

        Audio509962_PlaylistManager.setPlaylist(playlistExpander.build());

        managerIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509962_track_files);
        managerIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509962_track_titles);
        managerIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509962_track_descriptions);
        managerIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509962_track_types);
        managerIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", "Audio509962_playlist.json");
        managerIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        // The spinner stays until the PLAYLIST_EXPANDED or ERROR broadcast calls
        // hideRefreshProgress, or until onStop.
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on the first call or gives it the current list, restores the scroll row
     * saved by savePlaybackPosition, and then uses up any autoplay request if the service is
     * known.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            // try again later
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio509962));
        }
        else
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                AudioListAdapter alAdapter = (AudioListAdapter) adapter;
                alAdapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in the activity's own preferences, separate from the getPrefs file that
        // holds the modes. The default 0 scrolls to the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int dataIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(dataIndex);
            }
        }

        if (playlist != null
            && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThisPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts only when the service is stopped, or paused on a different list,
                // so it never interrupts this list's playback. autoPlayTrack is cleared even when
                // playback was skipped.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            if (autoPlayFirst)
            {
                boolean playingThisPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            // autoPlayFirst is cleared only when both list and service are present; otherwise it
            // waits for onServiceConnected.
            autoPlayFirst = false;
        }
    }

    /**
     * A named preference file for the shuffle and repeat modes, distinct from the activity-private
     * file used for scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.obvozo.obvozo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Both keys store enum constant names, read back with valueOf.
     */
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";

    /**
     * Reads the stored name, with OFF as the default. valueOf throws on an unknown name and never
     * returns null, so the fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode ret = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString(
                REPEAT_MODE_PREFS_KEY,
                Playlist.RepeatMode.OFF.name());
            ret = Playlist.RepeatMode.valueOf(name);
        }

        if (ret == null)
        {
            if (playlist != null)
            {
                ret = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                ret = audioService.getRepeatMode();
            }
            else
            {
                ret = Playlist.RepeatMode.OFF;
            }
        }

        return ret;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the stored PLAYLIST_MODE
     * name.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        Playlist.PlaybackOrder ret = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString(
                PLAYLIST_MODE_PREFS_KEY,
                Playlist.PlaybackOrder.SEQUENTIAL.name());
            ret = Playlist.PlaybackOrder.valueOf(name);
        }

        if (ret == null)
        {
            if (playlist != null)
            {
                ret = playlist.playbackOrder;
            }
            else if (audioService != null)
            {
                ret = audioService.getPlaybackOrder();
            }
            else
            {
                ret = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return ret;
    }

    /**
     * Saves the info dialog's text and scroll, the pending fetch item, lastFailedUrl, the spinner,
     * refresh and expandable flags, and the title text; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is saved only while the info dialog is showing; otherwise onCreate
        // falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            // capture any changes by the user
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Runs each time the screen leaves the foreground, so the scroll row and current track are
     * stored before any possible teardown.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) as listIndex, plus the
     * list's player state and current index. Without a layout manager nothing is saved.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int dataIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (dataIndex == -1)
            {
                dataIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null)
                {
                    prefsEd.putInt("listIndex", dataIndex);
                    if (playlist != null)
                    {
                        // playerState must be non-null whenever a list exists, because name() is
                        // called on it.
                        prefsEd.putString("playerState", playlist.playerState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called during a configuration change, which marks this instance as being retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds both services, unregisters the
     * receivers and drops cached views. audioService keeps its reference until onDestroy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding this list.
        if (playlistExpandable
            && !Audio509962_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // disconnect from the media player service, also while the bind is pending or after the
        // service disconnected
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // progressUpdater and the position receiver read seekBar, so clearing it also ends the
        // polling loop at its next run.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any running info fetch before the activity goes away, and drops the service
     * reference so nothing uses it afterwards.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The list travels to the manager through the static setter, not through the intent, so it is
     * set before the save request starts.
     */
    private void savePlaylist()
    {
        Intent managerIntent = new Intent("com.obvozo.obvozo.Audio509962.PlaylistManager.action.SAVE", null, this, Audio509962_PlaylistManager.class);
        managerIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", "Audio509962_playlist.json");
        Audio509962_PlaylistManager.setPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * On connect, the cache service is pointed at its files, and then CacheSyncTask reconciles the
     * records with this screen's list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // Both calls finish on this thread before the sync task is created, so the task runs
            // against the state they leave.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndLoad("Audio509962_cache.dat");

            // The task needs cacheService, which was set just above; it reads audioService and
            // playlist as they stand when it runs.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio509962.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingInfoLoader = null;
        }

    };

    /**
     * A color of -1 leaves the controls background as it is. The text color goes to
     * applyToolbarColors, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout buttons = (LinearLayout)findViewById(R.id.music_controls);
            if (buttons != null)
            {
                buttons.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private int toolbarColor;

    /**
     * accentColor colors play, pause, prev, next and the text labels. tintColor, the theme's
     * secondary color derived from the accent, colors shuffle and repeat in their off state.
     */
    private void applyToolbarColors(int textColor)
    {
        // With -1 and no toolbar theme attribute, accentColor keeps its previous value.
        if (textColor == -1)
        {
            // take the text color from the toolbar theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeId));
                accentColor = textColor;
            }
        }
        else
        {
            accentColor = textColor;
        }

        // tintColor starts equal to accentColor and is replaced only when the toolbar theme
        // resolves.
        tintColor = accentColor;
        {
            // also set the tint color
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), accentColor);
            }
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(accentColor);
        }
        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
        {
            timeCurrentText.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shufflePlay = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shufflePlay != null)
        {
            shufflePlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatPlay = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatPlay != null)
        {
            repeatPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
        {
            timeTotalText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * 50 is the request code of the write-settings screen opened by
     * ensureWriteSettingsAndSetRingtone. If the permission is now granted, the pending request
     * moves on to the storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1
                    && pendingTrackIndex != -1)
                {
                    ensureStorageAndSetRingtone(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * goes through playTrack.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id carries the track position, and
     * onContextItemSelected decodes both. Group 6 is info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The ringtone entry appears only on devices with phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final int    order = 0;

            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, order,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, position, order,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, order,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, order,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, order,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the track from the item id. Groups 1 to 6 come from
     * onCreateTrackContextMenu; groups 11 to 19 cover download with autoplay, download only,
     * cancel, play, pause, stop, restart and delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 6:
            {
                // track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    // The system settings permission is checked first and storage permission
                    // second. The settings route comes back through onActivityResult with request
                    // code 50.
                    if (canWriteSettings())
                    {
                        ensureStorageAndSetRingtone(1, itemId);
                    }
                    else
                    {
                        ensureWriteSettingsAndSetRingtone(1, itemId);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStorageAndSetRingtone(2, itemId);
                    }
                    else
                    {
                        ensureWriteSettingsAndSetRingtone(2, itemId);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStorageAndSetRingtone(3, itemId);
                    }
                    else
                    {
                        ensureWriteSettingsAndSetRingtone(3, itemId);
                    }
                }
                break;
            }
            case 4:
            {
                if (shareMenuEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String message = buildNowPlayingText(audioItem);
                            String shareMessage = message.length() == 0
                                ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes))
                                : message;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 11:
            {
                // download, then play when done
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // PendingIntent matching ignores extras, so a fresh request code keeps
                        // this play intent from reusing one made earlier for another track.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.obvozo.obvozo.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.obvozo.obvozo.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.obvozo.obvozo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.obvozo.obvozo.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio509962_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.obvozo.obvozo.extra.TITLE", title);
                        }
                        // The play intent also carries a pending intent that loads the saved list
                        // file, along with the list id and manager prefix.
                        Intent loadIntent = Audio509962_PlaylistManager.createLoadIntent(this,
                            "Audio509962_playlist.json");
                        playIntent.putExtra("com.obvozo.obvozo.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly.
                        // Otherwise an intent carrying the same URI, autoplay flag and pending
                        // intent starts the service.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.obvozo.obvozo.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obvozo.obvozo.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.obvozo.obvozo.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.obvozo.obvozo.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12:
            {
                // download only
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.requestDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.obvozo.obvozo.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obvozo.obvozo.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.obvozo.obvozo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
            {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause and stop act only on the current item of the list the service is playing;
                // for any other row nothing is sent.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18:
            {
                // restart from the beginning
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the playing item, playback seeks to 0 and its stored progress is reset.
                    // For any other item only the stored progress is reset, and only when the
                    // cache service is known.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getCacheKey(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getCacheKey(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            // The file is deleted through the bound service when available,
                            // otherwise by starting the service with a DELETE intent.
                            cacheService.deleteFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.obvozo.obvozo.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obvozo.obvozo.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing manager
     * counts as having phone service.
     */
    private boolean hasPhoneService()
    {
        boolean ret = true;

        TelephonyManager telephonyManager =
            (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null
            && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            ret = false;
        }

        return ret;
    }

    /**
     * Settings.System.canWrite exists from Android M; on earlier versions this returns true
     * without a check.
     */
    private boolean canWriteSettings()
    {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * Records the pending request, then checks storage permission. If it is missing, a rationale
     * dialog is shown first when the system asks for one, and the request code equals requestType
     * so onRequestPermissionsResult knows which type to set. If it is already granted, the sound
     * is set at once.
     */
    private void ensureStorageAndSetRingtone(
        int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int btnIndex)
                    {
                        switch (btnIndex)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses pendingRequestType, set at the start of the method and
                                // still holding requestType while the dialog is open.
                                ActivityCompat.requestPermissions(Audio509962.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType);
            }
        }
        else
        {
            // permission already granted
            switch (requestType)
            {
                // A requestType outside 1 to 3 sets nothing, and the pending fields are still
                // cleared below.
                case 1:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need in a dialog, then opens the system's write-settings screen for this
     * package with request code 50; the flow continues in onActivityResult.
     */
    private void ensureWriteSettingsAndSetRingtone(
        int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // modifying system settings isn't a run-time permission;
        // the user has to allow it on the system settings screen
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int btnIndex)
            {
                switch (btnIndex)
                {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.obvozo.obvozo"));
                    startActivityForResult(intent, 50);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. Back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Managed dialogs are built once per id until removeDialog. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog can refill it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog ret = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);

                ret = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Closing by OK or cancel clears showingTrackInfo, so
                            // onSaveInstanceState stops capturing its scroll position.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        // Cancelling acts only while a fetch is pending. Removing the dialog makes
                        // the next request build a fresh one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                ret = dialog;
                break;
            }

            default:
            {
                ret = super.onCreateDialog(id);
                break;
            }
        }

        return ret;
    }

    /**
     * Runs on every show of a managed dialog. The info dialog fills each section and hides those
     * with empty text; the progress dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(
        int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo
                    && trackInfoView != null)
                {
                    View titleView;
                    View artistLine;
                    View artistHeading;
                    View artistText;
                    View albumLine;
                    View albumHeading;
                    View albumText;
                    View yearLine;
                    View yearHeading;
                    View yearText;
                    View shoutcastLine;
                    View shoutcastHeading;
                    View shoutcastText;
                    View descriptionLine;
                    View descriptionHeading;
                    View descriptionText;

                    // An empty or missing title shows the no-title string instead of an empty
                    // line.
                    titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        ((TextView)titleView).setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section's heading, rule line and text share one visibility: all shown
                    // with the text when it is non-empty, all hidden otherwise.
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            ((TextView)artistText).setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            ((TextView)albumText).setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            ((TextView)yearText).setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            ((TextView)shoutcastText).setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            ((TextView) descriptionText).setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // restore the scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog's layout. It applies
                                // only when a description is present.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO :
            {
                // The fetch starts here, each time the managed dialog is shown, including after a
                // rotation restores pendingItem. A live stream whose URI equals lastFailedUrl skips
                // the fetch and shows empty metadata at once.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewFailedUrl(item.uri))
                        {
                            pendingItem = item;
                            final Fetcher.Listener streamListener = new Audio509962_StreamInfoListener(this, item);
                            Fetcher streamTask = new Fetcher(streamListener);
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                            break;
                        }
                        showTrackInfo(item, DownloadResult.empty());
                        break;
                    }

                    pendingItem = item;
                    final TrackInfoListener listener = new Audio509962_TrackInfoListener(this, item);
                    // Asset items are opened from the list's folder joined with "/" and the item
                    // URI; for example folder "A" and URI "t.mp3" open "A/t.mp3". An IOException
                    // clears the pending fetch and posts an item-only runnable instead.
                    if (item.isAsset())
                    {
                        final AssetFileTask assetTask = new AssetFileTask(listener);
                        pendingTask = assetTask;
                        try
                        {
                            String audioUri = item.uri;
                            // playlist must be set here, because its folder is read without a null
                            // test.
                            String folder = playlist.folder;

                            String separator = "/";
                            if (folder != null
                                && !"".equals(folder))
                            {
                                audioUri = folder +
                                    separator + audioUri;
                            }

                            assetTask.execute(getAssets().openFd(audioUri));
                        }
                        catch (IOException iex)
                        {
                            iex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio509962_ItemInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Items that are neither live streams nor assets are fetched by URI with
                        // RemoteTrackInfoTask, which reports to the same listener.
                        final RemoteTrackInfoTask httpTask = new RemoteTrackInfoTask(listener);
                        pendingTask = httpTask;
                        httpTask.execute(item.uri);
                    }
                }
                else
                {
                    // With no pending item, a runnable is posted instead of starting a fetch.
                    if (handler != null)
                    {
                        handler.post(new Audio509962_NoTrackInfoRunnable(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to accentColor and keeps the current drawable. Any other order
     * restores the shuffle drawable with tintColor.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
        ImageButton playOrderButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playOrderButton != null) {
            switch (playbackOrder) {
                case SHUFFLE:
                    playOrderButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    playOrderButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    playOrderButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    playOrderButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    playOrderButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat drawable with tintColor, ONE_TRACK the repeat-one drawable with
     * accentColor, and ALL_TRACKS the repeat drawable with accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call replaces this one, so accentColor is the
                    // filter that stays.
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
}
