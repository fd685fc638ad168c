/*
 * Shows one playlist's tracks in a RecyclerView with a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives playback through AudioService, binding it and
 * AudioCacheService in onStart and releasing both in onStop. The playlist is either built at once
 * from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio509955_PlaylistManager, which hands the result back through its static current playlist
 * plus a local broadcast that PlaylistManagerReceiver handles. AudioServiceReceiver keeps the seek
 * bar, times, title and buttons in step with the service, but only while the service plays this
 * activity's playlist. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the local playlist and the service's playlist. Track context menus encode the action as the menu
 * group and the track index as the item id, leading to track info dialogs, ringtone setting behind
 * settings and storage permissions, sharing and cache actions.
 */
package com.obvozo.obvozo;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * An activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio509955 extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * screen can be reached for the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * Set only from onToolbarSwatchReady when the swatch gives a base color other than -1, and
     * then painted onto the music controls background.
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Root of the track info dialog (id 2), inflated in onCreateDialog and refilled by
     * onPrepareDialog each time that dialog is shown; its scroll view offset is saved with the
     * instance state.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved on rotation, applied through a posted
     * scrollTo when the description is shown, and reset to 0 by showTrackInfo for each new track.
     */
    int trackInfoScrollY;

    /**
     * These six strings are what dialog 2 shows; a null or empty one hides its heading, separator
     * line and text together. All are written to and read back from the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched: set when the info entry is picked, cleared by
     * showTrackInfo, by a failed asset open or by cancelling the progress dialog. It is saved as a
     * parcelable, so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; onDestroy and the progress dialog's cancel listener cancel it with
     * interruption and drop the reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewFailedUrl: a live stream whose uri equals this value is shown from the item
     * alone without querying it. Saved under the key "LastBad7Html"; volatile makes a write
     * visible to reads on other threads.
     */
    volatile String lastFailedUrl;

    /**
     * True when the track arrays need the playlist manager; it gates saving in onStop, reloading
     * in onRestart and the refresh menu entry, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 is played once the service connects or refreshAdapter runs with both
     * playlist and service present, then the flag is cleared.
     */
    private boolean autoPlayPending;

    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry of the options menu, or null before the menu exists or when refresh was
     * removed; the indeterminate progress action view is attached to it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Means a refresh animation is owed but had no menu item to show on; onCreateOptionsMenu
     * starts it once the item exists. Saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; it is saved so a
     * rotated activity refills the re-shown dialog and records its scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen lists. onServiceConnected may swap in the service's own instance
     * when both are the same playlist, and the manager receiver replaces it after a load or
     * expansion.
     */
    private Playlist playlist;
    private AudioCacheController playlistLoadTask;

    private AudioService audioService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int appNameRes = -1;

    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index that a settings screen
     * or permission round trip is for; -1 means nothing is pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private Audio509955.CacheSyncTask cacheTask;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so each new message replaces the text on the same toast
     * object rather than queueing a fresh one per tap.
     */
    private Toast toast = null;

    /**
     * Default tint until applyThemeColors replaces it with the accent or toolbar text color.
     */
    private int primaryTint = 0xdfffffff;

    private int secondaryTint = 0xdfffffff;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack rebinds
     * when it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService has been issued but not yet connected, so onStart does not bind a
     * second time; onStop clears it along with serviceBound.
     */
    private boolean serviceBindPending = false;

    /**
     * These switches decide which context menu entries are added and whether the matching actions
     * run when picked; shareMenuEnabled decides whether the toolbar share entry is kept.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blink, so successive ticker runs alternate the current time between visible
     * and invisible.
     */
    private boolean tickerVisible = false;

    /**
     * Created on the thread that builds the activity, so runnables posted to it by showTrackInfo
     * and the info fetch fallbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra of a fresh launch, -1 for none; played when the
     * service connects or refreshAdapter runs, then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Last text handed to setTrackTitle, kept even when no title view exists; saved so the title
     * survives recreation and compared against the no_track string to decide whether the service's
     * text may overwrite it.
     */
    private String statusText;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service in serviceRef; later steps guard against a null
            // result before touching the service.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, so the seek bar, times and buttons show the
            // service's state before the playlists are reconciled.
            refreshPlaybackUi();

            // A service left paused on this playlist makes the current time blink right away, as a
            // Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.State state = audioService.getState();
                if (state == AudioService.State.Paused) {
                    if (ticker != null) {
                        ticker.start();
                    }
                }
            }

            // An empty service playlist is replaced by ours; the same playlist makes this screen
            // adopt the service's instance so both share one current index and state; a different
            // playlist being played is left untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Adopting the service's object means track changes made by the service show
                    // up in this list without copying.
                    playlist = currentPlaylist;

                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // We may want to play a specific track right away
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);

                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // The service is first pointed at the shared cache file and then merges in this
            // activity's own cache file; the sync task started next reconciles that merged state
            // with the files on disk.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndLoad("Audio509955_cache.dat");

            // A new sync runs on each connection, which happens after every onStart bind; onStop
            // cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio509955.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkHelper ticker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // With no time view yet, the blink does nothing and the visibility flag is left as it
            // was.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(tickerVisible ? View.VISIBLE : View.INVISIBLE);
                tickerVisible = !tickerVisible;
            }
        }
    });

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; anything else is
     * played through playTrack.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row: the menu group names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info) and the item id carries the track position, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is only offered when the item exists, so the group 6 handler always
                // finds one at this index.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // We can't set a ringtone if there isn't a telephony service
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the entry built for a row: the group selects the action, the item id is the track
     * index. An id of -1 or an unknown group is passed to the superclass; handled groups return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuID = item.getItemId();

        if (menuID != -1) {
            int groupID = item.getGroupId();

            switch (groupID) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without WRITE_SETTINGS the type and index are remembered and the user is
                        // sent to the system screen; onActivityResult resumes with them. Otherwise
                        // the storage permission step follows at once.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, menuID);
                        }
                        else {
                            setRingtoneWithPermission(1, menuID);
                        }

                        // True is returned even when the settings screen was only requested,
                        // because the menu pick itself was handled.
                        return true;
                    }

                    break;

                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, menuID);
                        }
                        else {
                            setRingtoneWithPermission(2, menuID);
                        }

                        return true;
                    }

                    break;

                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, menuID);
                        }
                        else {
                            setRingtoneWithPermission(3, menuID);
                        }

                        return true;
                    }

                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuID);

                            if (audioItem != null) {
                                // The shared text is built the same way as the toolbar share for
                                // the local current item, with the app name as the fallback for
                                // empty text.
                                String text = buildNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }

                    break;

                // Only records the item and shows the progress dialog (id 3); onPrepareDialog for
                // that id starts the actual fetch and clears pendingItem on failure.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuID);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                // Download then play: a PLAY intent for this track and playlist is wrapped in a
                // PendingIntent that the cache service fires after the download; a second
                // PendingIntent lets the service load the saved playlist file itself. Live streams
                // and items that cannot be downloaded are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuID);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // RequestCodes.next gives each PendingIntent its own request code, so
                            // a new one does not match and reuse an earlier PendingIntent with an
                            // equal intent.
                            int uniqueID = RequestCodes.next();
                            Playlist autoPlayList = playlist;
                            String title = audioItem.title;

                            Intent playSongIntent = new Intent("com.obvozo.obvozo.audio.action.PLAY", null, this, AudioService.class);
                            playSongIntent.putExtra("com.obvozo.obvozo.extra.TRACK_INDEX", menuID);
                            playSongIntent.putExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);

                            if (autoPlayList != null) {
                                playSongIntent.putExtra("com.obvozo.obvozo.extra.PLAYLIST_ID", autoPlayList.id);
                            }

                            playSongIntent.putExtra("com.obvozo.obvozo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio509955_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playSongIntent.putExtra("com.obvozo.obvozo.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audio509955_PlaylistManager.createLoadIntent(this, "Audio509955_playlist.json");
                            PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(
                                    this, RequestCodes.next(), loadPlaylistIntent, 0);
                            playSongIntent.putExtra("com.obvozo.obvozo.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);

                            PendingIntent pi = PendingIntent.getService(this, uniqueID, playSongIntent, 0);

                            // A bound cache service is called directly; without it the same
                            // request goes out as a DOWNLOAD intent that starts the service, with
                            // the PendingIntent as the autoplay action.
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pi);
                                } else {
                                    Intent downloadAudio = new Intent("com.obvozo.obvozo.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadAudio.putExtra("com.obvozo.obvozo.extra.FROM_URI", audioItem.uri);
                                    downloadAudio.putExtra("com.obvozo.obvozo.extra.AUTOPLAY", true);
                                    downloadAudio.putExtra("com.obvozo.obvozo.extra.AUTOPLAY_INTENT", pi);

                                    startService(downloadAudio);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                // Download without autoplay, under the same downloadable, non-live rule as group
                // 11.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuID);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri);
                            }
                            else {
                                Intent downloadAudio = new Intent("com.obvozo.obvozo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadAudio.putExtra("com.obvozo.obvozo.extra.FROM_URI", audioItem.uri);
                                downloadAudio.putExtra("com.obvozo.obvozo.extra.AUTOPLAY", false);

                                startService(downloadAudio);
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service; without it the pick does nothing.
                case 13:
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuID);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                // Both groups play the track at the item id through playTrack, exactly as tapping
                // the row does.
                case 14:
                case 15:
                    playTrack(menuID);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause applies only when the service is playing this playlist and the item id is
                // its current track; otherwise nothing is sent.
                case 16:
                    boolean controlAudio = audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuID);

                    if (controlAudio) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;

                case 17:
                    controlAudio = audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuID);

                    if (controlAudio) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;

                // Restart from zero: on the current track of the service's playlist it seeks to 0
                // and clears the stored progress; on any other track it only clears the stored
                // progress, which needs the bound cache service. The list is redrawn only if
                // something changed.
                case 18:
                    controlAudio = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuID)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getCacheKey(menuID), 0);
                            }

                            controlAudio = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getCacheKey(menuID), 0);

                            controlAudio = true;
                        }

                        if (controlAudio) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the cached file either directly through the bound service or with a
                // DELETE intent that starts it.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuID);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            }
                            else {
                                Intent deleteAudio = new Intent("com.obvozo.obvozo.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteAudio.putExtra("com.obvozo.obvozo.extra.FROM_URI", audioItem.uri);

                                startService(deleteAudio);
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
     * Handles the control bar; previous and next go through the service only when it plays this
     * playlist, otherwise they move the local index so the next play starts from the chosen row.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewID = v.getId();

            // Play hands the service this playlist and resumes at its current index, or 0 when
            // there is no playlist.
            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.obvozo.obvozo.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewID == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder currentShuffleMode = getShuffleMode();

                if (currentShuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewID == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Wires the control bar, restores saved state and either builds the playlist at once or asks
     * the playlist manager for it; the audio service is not bound yet, so autoplay waits for
     * onServiceConnected or refreshAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509955_activity_title);

        // The control bar is inflated from the ViewStub; with NO_ID the inflated root keeps the id
        // its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields and looked up only when still null, the same lazy pattern
        // updatePlayPauseButtons uses.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in several methods below, so the
        // layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppUtils.getAppNameRes(this);
        }

        // Records whether an info fetch was running before recreation, which makes the playlist
        // load below skip the day-old saved copy.
        boolean wasGettingTrackInfo = false;

        // Everything saved in onSaveInstanceState is read back here; the track info fields let
        // onPrepareDialog refill a re-shown dialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                wasGettingTrackInfo = true;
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

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // A screen recreated from saved state (a rotation) does not autoplay again.
        if (intent != null && savedInstanceState == null) {
            // -1 means the launch asked for no particular track.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file and a plain
        // one is built from the resource arrays. If it is busy, its broadcast will deliver the
        // playlist, and only a fresh start recomputes whether refresh is offered.
        if (!Audio509955_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio509955_track_types, R.array.Audio509955_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A saved playlist up to a day old is used, unless track info is being restored
                loadPlaylist(showingTrackInfo || wasGettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The asset folder is stored on the playlist; onPrepareDialog prefixes it to asset
                // names and setRingtone passes it to the ringtone service.
                builder.folder = "Audio509955/playlist_950750_739462_509955";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio509955_track_files,
                        R.array.Audio509955_track_titles, R.array.Audio509955_track_descriptions,
                        R.array.Audio509955_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.playbackOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id expandPlaylist gives, so
                // both ways of building produce the same id.
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();

                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio509955_track_types, R.array.Audio509955_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A running expansion shows the refresh progress, or marks it owed until the menu
            // exists.
            if (Audio509955_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color of the toolbar theme instead of an accent.
        applyThemeColors(-1);
    }

    /**
     * Binds both services, registers the three local receivers and shows the idle control state
     * until the audio service connects; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still waiting for its connection is not issued twice.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            Intent serviceIntent = new Intent("com.obvozo.obvozo.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Starting the cache service before binding keeps it running after onStop unbinds.
        // cacheBound takes bindService's return value, so it is true as soon as the bind is
        // accepted, before onServiceConnected.
        if (!cacheBound) {
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered with the local broadcast manager only when its
        // field is null; onStop unregisters it and nulls the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.obvozo.obvozo.broadcast.STATE_CHANGED");
            filter.addAction("com.obvozo.obvozo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvozo.obvozo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvozo.obvozo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvozo.obvozo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.obvozo.obvozo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvozo.obvozo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.obvozo.obvozo.Audio509955.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvozo.obvozo.Audio509955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvozo.obvozo.Audio509955.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvozo.obvozo.Audio509955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvozo.obvozo.Audio509955.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves the track info dialog state, refresh flags and status text so onCreate can rebuild
     * them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The running info fetch is cancelled so its listener no longer reports into a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Runs each time a dialog is shown, so dialog 2 is refilled from the trackInfo fields and
     * dialog 3 starts a fresh fetch on every display.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or null title is shown as the track_has_no_title string rather than
                    // a blank line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // the offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == 3) {
            // Progress dialog shown while the track info is being fetched
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams are queried for stream information unless their uri equals
                // lastFailedUrl, in which case the item alone is shown.
                if (item.type.isLiveStream()) {
                    // A live stream whose path equals lastFailedUrl is not queried again. Its info
                    // is shown from the item alone.
                    if (isNewFailedUrl(item.uri)) {
                        pendingItem = item;

                        // The result arrives through the stream info listener, which is expected
                        // to end in showTrackInfo.
                        Fetcher.Listener listener = new Audio509955_StreamInfoListener(this, item);

                        Fetcher task = new Fetcher(listener);
                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // DownloadResult.empty() makes showTrackInfo show only the item's title and
                    // description.
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                pendingItem = item;

                TrackInfoListener listener = new Audio509955_TrackInfoListener(this, item);

                // Tracks packed as assets are read from a file descriptor; remote tracks are read
                // from their uri by RemoteTrackInfoTask.
                if (item.isAsset()) {
                    AssetFileTask task = new AssetFileTask(listener);
                    trackInfoTask = task;

                    try {
                        String mp3Filename = item.uri;
                        // The playlist is not null here, since pendingItem came from one of its
                        // rows.
                        String musicFolder = playlist.folder;

                        if (musicFolder != null && !"".equals(musicFolder)) {
                            // A folder "A" and uri "b.mp3" give the asset path "A/b.mp3"; an empty
                            // folder leaves the uri unchanged.
                            mp3Filename = musicFolder + "/" + mp3Filename;
                        }

                        AssetFileDescriptor descriptor = this.getAssets().openFd(mp3Filename);
                        task.execute(new AssetFileDescriptor[]{descriptor});
                    } catch (IOException e) {
                        // A missing asset clears the fetch state and posts a runnable that shows
                        // the item's own information instead.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio509955_ItemInfoRunnable(this, item));
                        }
                    }
                }
                else {
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                    trackInfoTask = task;

                    task.execute(new String[]{item.uri});
                }
            }
            else {
                // Without an item, the progress dialog is replaced by a runnable reporting that no
                // track info exists.
                if (handler != null) {
                    handler.post(new Audio509955_NoTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position and the playlist's state and index each time the screen
        // leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returning to an expandable playlist reads the manager's stored status: after an expansion it
     * expands again, after a save it reloads the saved file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio509955_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart acquired.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean isSavingOrExpanding = Audio509955_PlaylistManager.isSavingOrExpanding(this);

            if (!isSavingOrExpanding) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // onServiceDisconnected is not called for an unbind, so both flags are reset here. Without
        // that, the next onStart would not bind again. A bind still pending, or one whose service
        // disconnected, is released too.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Dropping the cached views makes setTrackTitle look the title up again, and ends the
        // progress loop, which stops once seekBar is null.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Checks the submenu radio entries that match the stored shuffle and repeat modes each time
     * the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(menuItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share entry is pinned to the toolbar when enabled; the refresh entry stays only when
     * refreshNeeded, and an owed refresh animation starts as soon as that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle entries, and repeat entries picked without a playlist, leave handled false so the
     * superclass also gets the pick after the mode is applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int menuItemId = item.getItemId();

        if (menuItemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (menuItemId == R.id.share) {
            // Share text comes from the service when it holds a track (now playing text plus the
            // uri of a remote track), else from this playlist's current item; with neither it
            // names the app.
            String text = "";

            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                text = buildNowPlayingText(currentItem);
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
        }
        else if (menuItemId == R.id.refresh) {
            // The scroll position and current track are saved before the expansion replaces the
            // playlist.
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        }
        else if (menuItemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (menuItemId == R.id.shuffle_mode_on) {
            handled = false;

            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        }
        else if (menuItemId == R.id.shuffle_mode_off) {
            handled = false;

            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        }
        else if (menuItemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
        }
        else if (menuItemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
        }
        else if (menuItemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
        }
        else {
            handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettingsPermission; if writing
     * is now allowed, the remembered ringtone request continues, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only for a non-null url that differs from lastFailedUrl; a null url gives false.
     */
    private boolean isNewFailedUrl(final String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Before Android M the write settings permission is granted at install time, so only newer
     * versions ask the system.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Remembers the type and track, then asks the user; OK opens the system write settings page
     * for this package with request code 50, and any other button or a cancel clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvozo.obvozo"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio509955.this.pendingRequestCode = -1;
                                Audio509955.this.pendingTrackIndex = -1;
                                break;

                            default:
                                Audio509955.this.pendingRequestCode = -1;
                                Audio509955.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio509955.this.pendingRequestCode = -1;
                        Audio509955.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The second step after write settings: without the storage permission it asks for it, first
     * through an explanation dialog when the system advises one. The permission request code is
     * the ringtone type, so alarm (3) comes back as 3 and maps to TYPE_ALARM in
     * onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio509955.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio509955.this.pendingRequestCode = -1;
                                        Audio509955.this.pendingTrackIndex = -1;
                                        break;

                                    default:
                                        Audio509955.this.pendingRequestCode = -1;
                                        Audio509955.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio509955.this.pendingRequestCode = -1;
                                Audio509955.this.pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            // Maps the menu type 1, 2 or 3 to the RingtoneManager type and clears the pending
            // request; another value sets nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onOkClickListener).setNegativeButton(android.R.string.cancel, onOkClickListener)
                .setOnCancelListener(onCancelListener);

        alertDialogBuilder.create().show();
    }

    /**
     * Codes 1 to 3 are the ringtone types used as request codes above, and the remembered track
     * index is used for them. The pending request is cleared after every result, including codes
     * passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Lower-cases the fixed name and adds a suffix: "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";

        return eventName.toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when both exist and the service's playlist counts as the same playlist as the one
     * shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, stores its enum name
     * under "REPEAT_MODE" with a synchronous commit, and toasts feedback when given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getPrefs();

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Sets the order on the local playlist, shuffling it when shuffle is chosen, and does the same
     * for the service's playlist. The service list is reshuffled only when there is no local
     * playlist or hasSameOrder reports a difference from ours. The mode's enum name is stored
     * under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String feedback) {
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;

            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.playbackOrder = shuffleMode;

            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                boolean shuffle = false;

                if (playlist != null) {
                    // The service may be playing a different playlist than the one shown here
                    if (!serviceList.hasSameOrder(playlist)) {
                        shuffle = true;
                    }
                }
                else {
                    shuffle = true;
                }

                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sp = getPrefs();

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Shuffle on gets the primary tint; sequential keeps the plain icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int tint = secondaryTint;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    tint = primaryTint;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

                    return;
            }

            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
     * primary tint; OFF gets the plain icon in the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int tint = secondaryTint;

            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryTint;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int color = ThemeUtils.resolveColor(Audio509955.this, R.attr.colorPrimary);

                    repeatButton.setColorFilter(color);
                    tint = primaryTint;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

                    return;
            }

            repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file; the list position and player
     * state use the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obvozo.obvozo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist is handed to the manager through its static slot before the SAVE intent is
     * sent, so the manager finds it when it handles that intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.obvozo.obvozo.Audio509955.PlaylistManager.action.SAVE",
                null, this, Audio509955_PlaylistManager.class);

        saveIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", "Audio509955_playlist.json");

        Audio509955_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * The stored name wins, defaulting to OFF; Enum.valueOf throws IllegalArgumentException for a
     * name it does not know. The playlist, service and OFF fallbacks are reached only when no
     * preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            playbackOrder = Playlist.PlaybackOrder.valueOf(shuffleModeName);
        }

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            }
            else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            }
            else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * Stores the first fully visible row as "listIndex", where NO_POSITION (an empty list, or no
     * row fully visible) becomes 0, plus the playlist's player state and current index;
     * refreshAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches the progress view to the refresh entry when it exists and clears the owed flag;
     * with no entry yet, refreshAnimating stays true for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        // Without a menu item yet, the animation is started once the menu is created
        boolean animationOwed = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            animationOwed = false;
        }

        refreshAnimating = animationOwed;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshAnimating = false;
    }

    /**
     * statusText is updated even when the view is absent, so saved state and refreshPlaybackUi see
     * the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE rules ringtones
     * out.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks the seek bar up fresh, shows an idle state when the service is absent or playing
     * another playlist, and otherwise copies duration, position, title and play state from the
     * service. A new seek listener is installed on every call.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTicker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();

                seekBar.setMax(duration);

                // The service's text replaces the title only when none is shown yet or it reads
                // no_track, so an error or status text stays visible.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String currentText;

                // A position of -1 means the service has none, shown as 0:00 with the bar at 0;
                // for example 65000 ms formats through TimeFormatter.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentText = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    currentText = "0:00";
                }

                setCurrentTime(currentText);

                duration = audioService.getDuration();
                String totalText;

                if (duration != -1) {
                    totalText = TimeFormatter.format(duration);
                }
                else {
                    totalText = "0:00";
                }

                setTotalTime(totalText);

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop while the service is playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar sb) {
                }

                @Override
                public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    // Only user drags act: they seek the service when it plays this playlist, and
                    // update the time text in any case.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String time = TimeFormatter.format(progress);
                            setCurrentTime(time);
                        }
                    }
                }
            });

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = false;

        if (isPlaying && isPlayingCurrentPlaylist()) {
            show = true;
        }

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }

        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }

        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays; the loop ends when playback stops, the
     * service is gone or onStop nulls seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);

                        String text = TimeFormatter.format(currentTime);
                        setCurrentTime(text);
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets the local index, checks through the adapter that the row exists and sends a PLAY for
     * that index. Clearing titleView forces the title to be looked up again; without a bound
     * service the intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.obvozo.obvozo.extra.TRACK_INDEX", index);

                startService(serviceIntent);

                titleView = null;

                if (!serviceBound) {
                    serviceBindPending = true;

                    bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Needs mounted external storage and an existing row; live streams and, without telephony,
     * ringtones are refused with a toast. Otherwise SetRingtoneService gets the item, asset folder
     * and type, and reports back through SetRingtoneReceiver's broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // We can't set a ringtone if there isn't a telephony service
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.obvozo.obvozo.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.obvozo.obvozo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.obvozo.obvozo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers here pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resource;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resource);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
     * saved listIndex and handles any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio509955);

            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int topIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // We may want to play a specific track right away
            if (pendingAutoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Read as isStopped() or (isPaused() and not the same playlist): autoplay never
                // interrupts playing audio or a pause on this playlist. The pending index is
                // consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            }
            else {
                // With nothing pending the method returns here, leaving autoPlayPending false.
                if (!autoPlayPending) {
                    return;
                }

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
     * PlaylistManagerReceiver expand the playlist from the resource arrays instead.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.obvozo.obvozo.Audio509955.PlaylistManager.action.LOAD",
                null, this, Audio509955_PlaylistManager.class);

        intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", "Audio509955_playlist.json");
        intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    /**
     * Hands the manager an empty playlist carrying folder, modes and id through its static slot,
     * plus the resource ids of the track arrays, and asks it to save after expanding. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.obvozo.obvozo.Audio509955.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio509955_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Audio509955/playlist_950750_739462_509955";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio509955_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509955_track_files);
        expandIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509955_track_titles);
        expandIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509955_track_descriptions);
        expandIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509955_track_types);

        expandIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", "Audio509955_playlist.json");

        expandIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Re-syncs the service with a newly loaded playlist, keeping its current track selected.
     */
    private void applyLoadedPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Comparison state is prepared before the same-instance and same-playlist checks
                // below.
                Playlist.prepareCompare();

                // When the service does not already hold this object, and plays another playlist,
                // nothing changes, setPlaylist included.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    // The service's index is kept when its item there still matches the service's
                    // current item. Otherwise the current item is searched in the loaded list,
                    // first with indexOf and then by uri: a track at old index 4 now found at 5
                    // gives index 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = loaded.indexOf(current);

                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one beyond the loaded list leaves the loaded list's own
                    // current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The loaded list takes the service's player state before it replaces the
                // service's playlist.
                loaded.playerState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, adds the uri for a remote item,
     * and uses the uri alone when the title is empty; the result goes into the listening_to
     * string. Title "Song", artist "Ann" and album "Live" give "Song (Ann, Live)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;

                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;

                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) { title += ", " + album; }
                        if (hasYear) { title += ", " + year; }
                    }
                    else if (hasAlbum) {
                        title += album;

                        if (hasYear) { title += ", " + year; }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlayingText = title;
            }
            else {
                String mediaUrl = item.uri;

                if (mediaUrl != null && mediaUrl.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Ignores every broadcast unless the service plays this playlist, then maps state, position,
     * now playing text and errors onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.obvozo.obvozo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obvozo.obvozo.extra.STATE");
                intent.getIntExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);

                AudioService.State state = AudioService.State.valueOf(stateName);

                // Preparing and Playing show pause and stop the blink; Stopped resets the time and
                // play button; Paused shows play and starts blinking the current time.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTicker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTicker();

                        // On stop the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reruns refreshPlaybackUi, which also restarts the once-a-second
                    // progress loop.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTicker();
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (ticker != null) {
                            ticker.start();
                        }

                        break;
                }

                // Update the adapter so the "now playing" icon gets updated
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obvozo.obvozo.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent; the time text is only updated
                // while a seek bar is known.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obvozo.obvozo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String currentTime = TimeFormatter.format(position);
                    setCurrentTime(currentTime);
                }
            }
            else if ("com.obvozo.obvozo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obvozo.obvozo.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; new text arriving while the service is stopped is
                // blanked when a title other than no_track is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.obvozo.obvozo.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.obvozo.obvozo.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Stopping the blink forces the time visible, so it is never left hidden halfway through a
     * blink.
     */
    private void stopTicker() {
        if (ticker != null && currentTimeView != null) {
            ticker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files on disk and the
     * playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute(); doInBackground reads the playlist and both services through it.
         */
        Audio509955 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean refresh = false;

            // Without a playlist or bound cache service the task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean allowCacheUpgrade = CacheSettings.isCacheUpgradeAllowed();
                boolean allowAutoDownload = CacheSettings.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean playingAudio509955 = activity.playlist.isSamePlaylist(servicePlaylist);
                    // When the service plays another playlist, AudioItem.empty() is compared with
                    // each row instead of the service's current item.
                    AudioItem currentAudioItem = playingAudio509955 ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isPlayingCurrentAudioItem;
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each row, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String path = audioItem.uri;
                            isPlayingCurrentAudioItem = audioItem.isSame(currentAudioItem);

                            if (activity.cacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                                // A cached entry is unpinned when its file is missing. The file is
                                // checked only when cache upgrade is allowed, so with upgrade off
                                // isFileCached stays false and the entry is unpinned.
                                if (cacheItem.cached) {
                                    boolean isFileCached = false;

                                    if (allowCacheUpgrade && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getCachedFilePath(cacheItem.fileName);
                                        File file = new File(filePath);

                                        isFileCached = file.exists();
                                    }

                                    if (!isFileCached) {
                                        activity.cacheService.setPinned(path, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean isFileCached = false;

                                    if (allowCacheUpgrade && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getCachedFilePath(cacheItem.fileName);
                                        File file = new File(filePath);

                                        isFileCached = file.exists();
                                    }

                                    if (isFileCached) {
                                        activity.cacheService.setPinned(path, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(path, CacheItem.State.NONE);
                                    }

                                    refresh = true;
                                }

                                // The state is read from the cacheItem fetched before the updates
                                // above.
                                CacheItem.State itemState = cacheItem.state;

                                // Queued entries are downloaded when auto download is allowed,
                                // under the same downloadable, non-live rule as the context menu.
                                if (allowAutoDownload && itemState == CacheItem.State.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if (itemState == CacheItem.State.PLAYING
                                        || itemState == CacheItem.State.STREAMING) {
                                    if (!playingAudio509955 || !isPlayingCurrentAudioItem) {
                                        activity.cacheService.setStatus(path, CacheItem.State.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The row actually being played is marked STREAMING or PLAYING, or
                            // PAUSED, whether or not the cache tracks it.
                            if (playingAudio509955 && isPlayingCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.State.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(path, CacheItem.State.PLAYING);
                                    }

                                    refresh = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.State.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; playback marks are left
                    // as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String path = audioItem.uri;

                            if (activity.cacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);

                                if (cacheItem.cached) {
                                    boolean isFileCached = false;

                                    if (allowCacheUpgrade && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getCachedFilePath(cacheItem.fileName);
                                        File file = new File(filePath);

                                        isFileCached = file.exists();
                                    }

                                    if (!isFileCached) {
                                        activity.cacheService.setPinned(path, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean isFileCached = false;

                                    if (allowCacheUpgrade && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.cacheService.getCachedFilePath(cacheItem.fileName);
                                        File file = new File(filePath);

                                        isFileCached = file.exists();
                                    }

                                    if (isFileCached) {
                                        activity.cacheService.setPinned(path, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(path, CacheItem.State.NONE);
                                    }

                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the sync changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean refresh = ((Boolean) result).booleanValue();

            if (!isCancelled() && refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the manager's results; the loaded and expanded cases both adopt the manager's
     * playlist, reapply the stored modes and resync the service when it was playing this playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvozo.obvozo.Audio509955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameList = false;

                // Decided before playlist is replaced, so it compares the service with the list
                // shown until now; a service without a playlist also counts.
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameList = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio509955_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, with the modes just applied, is written back through
                    // the manager.
                    savePlaylist();

                    if (sameList) {
                        // Resync the playlist the service is playing
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // A loaded list can change which track the service plays, so the controls are
                    // refreshed and a paused track blinks again.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (ticker != null) {
                                ticker.start();
                            }
                        }
                    }
                }
            }

            else if ("com.obvozo.obvozo.Audio509955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }

            else if ("com.obvozo.obvozo.Audio509955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = false;

                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameList = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio509955_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameList) {
                        // Resync the playlist the service is playing
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            }

            else if ("com.obvozo.obvozo.Audio509955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.obvozo.obvozo.Audio509955.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.obvozo.obvozo.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Loading and saving errors are ignored; only an expansion error stops the
                    // refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvozo.obvozo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.obvozo.obvozo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A base color of -1 leaves the control bar background as it was; the accent, -1 included,
     * always goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int accentColor) {
        if (baseColor != -1) {
            toolbarColor = baseColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Play, pause, previous, next and the time and title texts use primaryTint, and the indicators
     * use secondaryTint. When accentColor is -1 and there is no toolbar theme, primaryTint keeps
     * its previous value.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            // Fall back to the color of the toolbar theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // When the toolbar theme resolves, its text color becomes the primary tint.
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeId));
                primaryTint = accentColor;
            }
        }
        else {
            primaryTint = accentColor;
        }

        // The secondary tint equals the primary one unless the toolbar theme derives a separate
        // secondary color from it.
        secondaryTint = primaryTint;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, themeId), primaryTint);
        }

        ImageView button;

        button = (ImageView) findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        button = (ImageView) findViewById(R.id.prev);

        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);

        if (button != null) {
            button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent check uses the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509955_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout once delayed ad loading fires.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Managed dialogs are created once and reused until removeDialog; onPrepareDialog fills them
     * on every display.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2: {
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                dialogBuilder.setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int which) {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                                // reopening the dialog after rotation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return dialogBuilder.create();
            }

            case 3: {
                // Progress dialog shown while the track info is being fetched
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next info request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            default: {
                break;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Called when a fetch ends: it clears the fetch state at once, then on the handler's thread
     * swaps the progress dialog for the info dialog filled from the item and, for streams, the
     * stream result.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 dismisses it and discards it, so the next fetch creates a
                    // new progress dialog.
                    removeDialog(3);

                    // DownloadResult.empty() is compared by identity and marks a result carrying
                    // no stream data.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = item.title;

                        if (result.getSongTitle().length() > 0) {
                            // A song title from the stream is appended after a blank line: "Radio"
                            // and "Tune" become "Radio", two line breaks, then "Tune".
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        }

                        // A non-zero status reads as online. Listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        trackInfoShoutcast =
                            getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for every track shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog for id 2, which copies the fields above
                    // into the dialog views.
                    showDialog(2);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }
}
