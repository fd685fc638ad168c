/*
 * Shows a list of audio tracks in a RecyclerView above a bar of player controls, and drives a
 * bound AudioService by sending it play, pause, stop, skip and previous intents while reading its
 * state back to redraw the seek bar, title and buttons. The playlist is built straight from
 * string-array resources, or, when expandable, loaded, expanded and saved by a playlist manager
 * service that answers through local broadcasts. A bound AudioCacheService tracks downloaded
 * files, and CacheSyncTask aligns each item's cache state with files on disk and the player.
 * onStart binds both services and registers the receivers, and onStop unbinds and unregisters
 * them.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for AudioListAdapter; refreshPlaylistView passes this for all three when
 * it creates the adapter.
 */
public class Audio509960 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the main swatch colour handed to onToolbarSwatchReady, which also paints the bottom
     * control bar with it.
     */
    private int toolbarColor;

    /**
     * Last text that setTrackTitle put in the title view. refreshPlayerUi, the Stopped state and
     * the now-playing broadcast compare it with the no_track string to decide whether to overwrite
     * the title, and it is saved as "StatusText" so a recreated screen shows the same title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected and onStop leave it as it
     * is, and only onDestroy sets it to null, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Created and registered with the local broadcast manager in onStart, then unregistered and
     * set to null in onStop; the null check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from the return value of bindService in onStart and again when the connection arrives;
     * cleared on disconnect and in onStop, after which the next onStart binds again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Listens for the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts
     * between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * A new task is started on each cache-service connection; onStop cancels it, and its loops
     * check isCancelled on every item.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for the info dialog, filled in onPrepareDialog, and read in
     * onSaveInstanceState to record how far the dialog was scrolled.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is restored from the saved state, reset to 0 whenever
     * fresh info is shown, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text of the info dialog sections. metadataEntries fills them, and onSaveInstanceState and
     * onCreate carry them across recreation so a dialog that was open shows the same content
     * again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Track whose info is being loaded. It is set before the progress dialog is shown, read by
     * onPrepareDialog to pick a loader, and saved as "GettingTrackInfo"; a non-null value after
     * recreation makes onCreate treat the load as still pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running background loader for the info dialog; cancelling the progress dialog or
     * destroying the activity cancels it and sets it to null.
     */
    TrackInfoTask metadataLoader;
    /**
     * Uri of the last stream whose metadata lookup failed. That stream is not queried again.
     */
    volatile String lastFailedUrl;

    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding. It decides
     * whether the playlist comes from the manager service, and it gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true at service connection or in refreshPlaylistView, playback starts at track 0 and
     * the flag is cleared so it acts once.
     */
    private boolean pendingPlaylistSync;
    /**
     * Set while a configuration change hands over its retained object and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Looked up in onCreate; the adapter on it holds the playlist and is redrawn after most state
     * changes.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned only in onCreateOptionsMenu, and only when needRefreshAction is set.
     */
    private MenuItem refreshMenuItem; // either indeterminate progress indicator or action icon (or null)
    /**
     * True when a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu then starts it. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it follows
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; its OK button and cancel clear it. When set at creation,
     * onCreate passes age 0 to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. Service connection can replace it with the service's instance of
     * the same playlist, and the manager's loaded and expanded broadcasts replace it with the
     * manager's playlist.
     */
    private Playlist playlist;

    private AudioCacheController audioCacheSession;

    /**
     * The view fields below are looked up on first use; onStop sets seekBar and trackTitleView to
     * null so later code looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, filled from AppUtils.getAppNameRes in onCreate when still -1,
     * and used for the share text when no track can be described.
     */
    int playerSourceId = -1;

    /**
     * Menu code 1, 2 or 3 (ringtone, notification, alarm) waiting for a permission, together with
     * the track index below; both hold -1 when nothing is pending and are reset after every
     * outcome.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyThemeColors once the toolbar theme or swatch is known.
     */
    private int accentColor = 0xDFFFFFFF; // play, pause, title, time, prev, next and active mode tints
    private int tintColor = 0xDFFFFFFF; // inactive shuffle and repeat tints

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop.
     * serviceBindRequested is true from the bindService call until onStop, which stops onStart
     * from binding a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility that the next blink tick gives the current-time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from loader
     * callbacks run on the main thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastDisplayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation.
     * It is used once, at service connection or in refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service. On connect it redraws the player, restarts blinking for a
     * paused playlist, agrees with the service on which Playlist instance is used, and runs any
     * pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The service reference comes from the binder's serviceRef; the null checks that
            // follow cover a null result from get().
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The player UI is drawn from the service's state before the playlists are reconciled,
            // so the controls are correct even when no playlist is loaded yet.
            refreshPlayerUi();

            // Start the blink task if this playlist is paused.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            // When the service already holds a non-empty list that isSamePlaylist this one, the
            // activity adopts the service's instance, so the current index and order both sides
            // see are one object; the adapter is pointed at it too.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Retries are reset and auto-resume turned off, so the adopted list does
                        // not resume on its own.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list, or an empty one, so it is given the activity's
                    // list.
                    audioService.setPlaylist(playlist);

                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A requested autoplay track wins over the pending sync to track 0; both flags are
                // cleared, so at most one playTrack call happens per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistSync = false;
                } else if (pendingPlaylistSync) {
                    playTrack(0);
                    pendingPlaylistSync = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the stored preferences now that the
            // service can be consulted.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service switches to "audio_cache.dat" and merges "Audio509960_cache.dat"
            // into it before the sync task is created, so the task reads cache items from the
            // loaded state.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeAndLoad("Audio509960_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reaches the playlist and
            // both services through it.
            cacheSyncTask.owner = Audio509960.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheSession = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible; how often it runs is
     * decided by BlinkHelper. Nothing happens while the view has not been looked up.
     */
    private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then posts itself again one
     * second later while the service is playing. The chain stops as soon as the service is not
     * playing, or seekBar or audioService is null. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(getTimeText(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // reschedule this runnable for execution 1 sec
                        // in the future
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the display name of the passed {@code soundType}.
     *
     * @param soundType Alarm, Notification, or Ringtone
     * @return Display name of the passed {@code soundType}
     */
    private String getSoundTypeName(int soundType) {
        // Accepts only RingtoneManager types and throws for anything else. The menu codes 1, 2 and
        // 3 are translated by setRingtoneWithPermission first, since alarm is 3 there while
        // TYPE_ALARM is 4.
        int nameResId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(nameResId);
    }

    /**
     * Returns a "listening to" description of the passed {@code item}. If tagged, the
     * description includes artist, album and year, and the URL is appended for remote items.
     * @param item Track to describe
     * @return Description of the track
     */
    private String describeTrack(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and a
        // remote item then gets a space and its uri appended. An item with no title uses its uri
        // alone. The text always goes through the listening_to format, even when it stays empty.
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty.
                boolean tagged = false;
                if (artist != null && artist.length() > 0) {
                    tagged = true;
                }
                if (album != null && album.length() > 0) {
                    tagged = true;
                }
                if (year != null && year.length() > 0) {
                    tagged = true;
                }

                if (tagged) {
                    // Set once a part has been written, so commas go only between present parts:
                    // album and year alone give "(Album, 1999)" with no leading comma.
                    boolean commaNeeded = false;

                    title += " (";

                    if (artist != null && artist.length() > 0) {
                        title += artist;
                        commaNeeded = true;
                    }
                    if (album != null && album.length() > 0) {
                        if (commaNeeded) {
                            title += ", ";
                        }
                        title += album;
                        commaNeeded = true;
                    }
                    if (year != null && year.length() > 0) {
                        if (commaNeeded) {
                            title += ", ";
                        }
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

                description = title;
            } else {
                // An untitled item with no uri leaves the description empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * soundType is a menu code, 1, 2 or 3, not a RingtoneManager type. The pending pair is stored
     * first so the dialog and the permission result can finish the job later. With storage
     * permission granted it acts at once; otherwise it shows a rationale dialog when the platform
     * asks for one, or requests the permission directly, using soundType as the request code that
     * onRequestPermissionsResult maps back.
     */
    private void setRingtoneWithPermission(final int soundType, final int position) {
        pendingRingtoneType = soundType;
        pendingTrackIndex = position;

        final int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String description = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is read when the button is clicked,
                                        // so the request code matches the menu code stored above.
                                        ActivityCompat.requestPermissions(Audio509960.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType); // just use this value as the request id
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any button other than OK, drops the pending
                                        // request.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                this.showPermissionDialog(description, buttonListener, cancelListener);
            } else {
                // just use this value as the request id.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        } else {
            // Maps the menu code to the RingtoneManager type. Any other code sets nothing, but the
            // pending pair is still cleared below.
            switch (soundType) {
                case 1: // Ringtone
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // Notification
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // Alarm
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load "Audio509960_playlist.json"; maxAgeMillis sets how old a
     * saved list may be. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes PlaylistManagerReceiver expand the playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.obvozo.obvozo.Audio509960.PlaylistManager.action.LOAD",
                null, // no URI
                this, // context
                Audio509960_PlaylistManager.class);
        intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", "Audio509960_playlist.json");
        intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the passed item and its stream metadata.
     */
    private void metadataEntries(final AudioItem item, DownloadResult result) {
        // result is compared by reference with DownloadResult.empty(). Example: item title "Radio"
        // and song title "Live Set" give "Radio", two line separators, then "Live Set"; an empty
        // song title leaves just "Radio". The stream section lists online or offline status
        // (online when status is non-zero), listeners, peak, maximum and bitrate, one per line.
        if (result != null && result != DownloadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");

            String trackName = result.getSongTitle();
            if (trackName.length() > 0) {
                trackName = item.title + lineSeparator + lineSeparator + trackName;
            } else {
                trackName = item.title;
            }
            trackInfoTitle = trackName;

            trackName = getString((result.status != 0) ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline)
                    + lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);

            trackInfoShoutcast = trackName;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always emptied here, so onPrepareDialog hides those three
        // sections for every track shown this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for the passed {@code item} and its {@code result}
     * on the UI thread, replacing the progress dialog.
     * @param item Track the info belongs to
     * @param result Result of downloading and parsing the metadata
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Cleared at once on the calling thread, so a new info request may start and the state
        // saved from now on no longer reports a load in progress.
        metadataLoader = null;
        pendingTrackItem = null;

        if (Audio509960.this.handler != null) {
            // The dialog work is posted to the main-thread handler, so it runs on the main thread
            // whichever thread calls this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not merely dismissed, so the next showDialog
                    // for it creates it again and onPrepareDialog starts a new load.
                    Audio509960.this.removeDialog(ID_TRACK_INFO_PROGRESS);

                    metadataEntries(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ids of the two managed dialogs shown with showDialog; ID_TRACK_INFO_PROGRESS also starts the
     * metadata load in onPrepareDialog.
     */
    static final int ID_TRACK_INFO = 2;
    static final int ID_TRACK_INFO_PROGRESS = 3; // indeterminate progress while loading track info

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog runs on every
     * showDialog, and removeDialog discards the cached instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case ID_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info);
                infoBuilder.setView(trackInfoView);
                infoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closing the dialog by OK or by cancel clears the flag, so a later
                        // recreation does not open it again.
                        showingTrackInfo = false;
                    }
                });
                infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = infoBuilder.create();
                break;

            case ID_TRACK_INFO_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            pendingTrackItem = null;
                            removeDialog(ID_TRACK_INFO_PROGRESS);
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
     * Changes the shuffle indicator icon to match the passed {@code shuffleMode}.
     * @param shuffleMode Determines which icon will be displayed
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode) {
        // SHUFFLE only recolours the current drawable with the accent colour; the other modes put
        // the plain shuffle icon back and tint it with the inactive colour.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the passed shuffle mode to the playlists, the indicator and the preferences.
     * @param newShuffleMode Shuffle mode to apply
     * @param toast Message to show, or null for none
     */
    private void setShuffleMode(Playlist.PlaybackOrder newShuffleMode, String toast) {
        // Each call with SHUFFLE reshuffles the activity list, even when shuffle was already on.
        // The service's list is updated next, with the check below guarding against a second
        // shuffle.
        if (playlist != null) {
            playlist.playbackOrder = newShuffleMode;

            if (newShuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackOrder = newShuffleMode;

            if (newShuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder(playlist) is false, or
                // when the activity has no list. A list sharing the order just shuffled above is
                // not shuffled a second time.
                if (playlist != null ?
                        !audioServicePlaylist.hasSameOrder(playlist) :
                        true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(newShuffleMode);

        // The mode is stored under "PLAYLIST_MODE" by enum name, which getShuffleMode turns back
        // with valueOf; commit writes it synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        // Options-menu callers pass null, so they change the mode without a toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Changes the repeat indicator icon to match the passed {@code repeatMode}.
     * @param repeatMode Determines which icon will be displayed
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Unlike the shuffle indicator, each mode sets its drawable: the repeat-one icon for
        // ONE_TRACK and the plain repeat icon otherwise.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call replaces this one, so the accent colour is
                    // what shows for ALL_TRACKS.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode, to the activity list's field, to the
     * icon, and to "REPEAT_MODE" in the preferences, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shows a dialog asking for a permission
     * @param description A short sentence explaining what we'll be doing with
     *                    this permission if granted.
     * @param buttonListener Listener for button clicks.
     * @param cancelListener Listener for the OnCancel callback
     */
    private void showPermissionDialog(String description,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the button argument; the
        // cancel listener covers dismissal with back or a touch outside.
        new AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Hides and shows the play and pause buttons. The pause button is only shown when
     * {@code isPlaying} is true and the activity playlist is the one loaded in the service.
     * @param isPlaying Play state of the player
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // At most one of play and pause is visible. Example: the service is playing another
        // screen's playlist, so isPlaying is true but isPlayingThis is false, and the play button
        // shows.
        boolean isPlayingThis = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a connected cache service or with a null or empty path; otherwise it checks
     * whether the file at the cache service's path for it exists.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Example: with lastFailedUrl null, any non-null url counts as new; a null url never does.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    private static String getTimeText(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Stores the pending pair, then explains the need for the write-settings permission. OK opens
     * the system screen for this package with request code ACTION_SET_RINGTONE, and
     * onActivityResult carries on from there.
     */
    private void requestWriteSettingsPermission(int soundType, int track) {
        pendingRingtoneType = soundType;
        pendingTrackIndex = track;

        final String description = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.obvozo.obvozo"));
                                startActivityForResult(intent, ACTION_SET_RINGTONE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

        this.showPermissionDialog(description, buttonListener, cancelListener);
    }

    /**
     * Both callers assign the manager's list to playlist before calling, so isSameInstance asks
     * whether the service already holds that very object. If it does, only the player state is
     * copied. If it holds another instance of a different playlist, nothing changes. Otherwise the
     * track the service is playing is found in the new list and made current. In every case that
     * gets past the early return, the service is handed the new list.
     */
    private void setPlaylistFromManager(Playlist managerPlaylist) {
        if (Audio509960.this.audioService != null && managerPlaylist != null) {
            Playlist audioServicePlaylist = Audio509960.this.audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                // Called before the isSameInstance and isSamePlaylist comparisons that follow.
                Playlist.prepareCompare();
                // A service list that is not the activity's list is taken over only when it
                // isSamePlaylist the loaded list.
                if (!audioServicePlaylist.isSameInstance(Audio509960.this.playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(managerPlaylist)) {
                        // The service plays a different playlist; leave it alone.
                        return;
                    }

                    // Mark the track the service is playing in the loaded playlist.
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service's index is reused as it stands when the service list's item at
                    // it is the service's current item. Otherwise the current item is looked up in
                    // the new list, first as an object and then by uri; -1 means not found, and an
                    // invalid index leaves the new list's cursor unchanged.
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            Audio509960.this.audioService.getCurrentItem())) {
                        AudioItem activityItem = Audio509960.this.audioService.getCurrentItem();
                        if (activityItem != null) {
                            index = managerPlaylist.indexOf(activityItem);
                            if (index == -1) {
                                // Track was not found by object. Try by URL.
                                index = managerPlaylist.indexOfUri(activityItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (managerPlaylist.isValidIndex(index)) {
                        managerPlaylist.setCurrentIndex(index);
                    }
                }

                // Take over the state of the playlist currently being played.
                managerPlaylist.playerState = Audio509960.this.audioService.getState();
            }

            // This is also reached when the service had no list. retryCount is reset together with
            // the new list.
            Audio509960.this.audioService.setPlaylist(managerPlaylist);
            Audio509960.this.audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and, for ringtones only, a phone service. Each failed check shows its own toast.
     * When all pass, SetRingtoneService gets the item, the playlist folder and the type; its
     * RINGTONE_SET and ERROR actions are what SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        boolean isMediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isMediaMounted) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ?
                        this.playlist.getItem(position) : null;

                if (item != null) {
                    boolean liveStream = item.type.isLiveStream();
                    if (liveStream) {
                        Toast.makeText(
                                Audio509960.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvozo.obvozo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvozo.obvozo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.obvozo.obvozo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio509960.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * swatchAccent -1 means no swatch. The accent then comes from the toolbar theme's text colour,
     * and accentColor keeps its old value when that theme attribute is missing. tintColor starts
     * equal to the accent and becomes the theme's secondary colour when the theme exists. The
     * shuffle and repeat indicators are reset to the inactive tint here, and updateModeIcons puts
     * the accent back on active modes.
     */
    private void applyThemeColors(int swatchAccent) {

        if (swatchAccent == -1) {

            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchAccent = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
                accentColor = swatchAccent;
            }
        } else {
            accentColor = swatchAccent;
        }

        tintColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Updates the "current time", i.e., the time of the seek bar position, in the GUI
     * in a null safe manner.
     * @param text Text to assign to the "current time"
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up on first use and cached; if the layout has no such view, the text
        // is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Updates the "total time", i.e., the length of the current track, in the GUI
     * in a null safe manner.
     * @param text Text to assign to the "total time"
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Updates the GUI track title to the given value in {@code text} and remembers it
     * as the status text. The caller is responsible for determining whether the string
     * is an error message or a real title.
     * @param text Text to assign to the track title
     */
    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so a later restore or comparison
        // still sees the intended title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Request code for the write settings screen
    final static int ACTION_SET_RINGTONE = 50;

    /**
     * Play hands the activity list to the service and sends the play action with the current
     * index, or 0 without a playlist. Pause and stop only forward the command. Previous and next
     * command the service when it plays this list; otherwise they only move the activity list's
     * cursor and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, // URI
                            this, // Context context
                            audioService.getClass() // cls name of local service
                    );
                    intent.putExtra("com.obvozo.obvozo.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, // URI
                            this,// Context
                            audioService.getClass() // cls name of local service
                    );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, // URI
                            this, // Context
                            audioService.getClass() // cls name of local service
                    );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, // URI
                            this, // Context
                            audioService.getClass() // cls name of local service
                    );
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getSkipAction(),
                            null, // URI
                            this, // Context
                            audioService.getClass() // cls name of local service
                    );
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two orders, with a toast.
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
     * The item id carries the track position and the group id the action; onCreateTrackContextMenu
     * uses groups 6, 1, 2, 3 and 4, and groups 11 to 19 name the download and playback actions
     * handled below. Every handled group returns true, even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        int position = contextMenuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(contextMenuItem);
        }

        switch (contextMenuItem.getGroupId()) {
            // Only the item is recorded here; onPrepareDialog for ID_TRACK_INFO_PROGRESS picks and
            // starts the loader.
            case 6: // TRACK_INFO
                // The track info is loaded when the progress dialog is prepared.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        showDialog(ID_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // The ringtone, notification and alarm groups first need permission to write system
            // settings, which requestWriteSettingsPermission obtains through the settings screen,
            // and then storage permission inside setRingtoneWithPermission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares a text/plain intent built by describeTrack, falling back to the app name;
            // with no playlist or no item, only a toast is shown.
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String trackDescription = describeTrack(item);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, playerSourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(Audio509960.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio509960.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Only for downloadable items that are not live streams. The play intent carries the
            // track index, player type, playlist id, the manager's action prefix, the title, and a
            // PendingIntent that reloads the playlist file, so the service can start playback once
            // the download ends.
            case 11: { // DOWNLOAD_AND_PLAY
                AudioItem item = (playlist != null) ?
                        playlist.getItem(position) : null;
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    int id = RequestCodes.next();

                    Playlist currentPlaylist = this.playlist;
                    String currentTrackName = item.title;

                    Intent playIntent = new Intent(
                            "com.obvozo.obvozo.audio.action.PLAY",
                            null, // no URI
                            this, // context
                            AudioService.class);
                    playIntent.putExtra("com.obvozo.obvozo.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.obvozo.obvozo.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra("com.obvozo.obvozo.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio509960_PlaylistManager.getActionPrefix());
                    if (currentTrackName != null && !currentTrackName.isEmpty()) {
                        playIntent.putExtra("com.obvozo.obvozo.extra.TITLE", currentTrackName);
                    }

                    Intent loadIntent = Audio509960_PlaylistManager.createLoadIntent(this,
                            "Audio509960_playlist.json");
                    // Each PendingIntent takes a fresh request code from RequestCodes.next().
                    // PendingIntents are matched by request code and intent but not by extras, so
                    // a reused code with flags 0 would hand back an earlier one with stale extras.
                    playIntent.putExtra("com.obvozo.obvozo.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this, // context
                                    RequestCodes.next(), // int request code
                                    loadIntent, // Intent intent
                                    0)); // int flags

                    PendingIntent autoplayIntent =
                            PendingIntent.getService(
                                    this, // context
                                    id, // int request code
                                    playIntent, // Intent intent
                                    0); // int flags
                    if (autoplayIntent != null) {
                        // With the cache service bound, the download is requested directly;
                        // otherwise a DOWNLOAD intent with the uri, autoplay true and the autoplay
                        // PendingIntent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    item.uri,
                                    false,
                                    true,
                                    autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.obvozo.obvozo.AudioCache.action.DOWNLOAD",
                                    null, // no URI
                                    getApplicationContext(), // context
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.obvozo.obvozo.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.obvozo.obvozo.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.obvozo.obvozo.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Audio509960.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            // Same conditions as download-and-play, but with no autoplay intent; the unbound path
            // sets AUTOPLAY to false.
            case 12: { // DOWNLOAD_TRACK
                AudioItem item = (playlist != null) ?
                        playlist.getItem(position) : null;
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.requestDownload(item.uri);
                    } else {
                        // The intent-only way
                        Intent downloadIntent = new Intent("com.obvozo.obvozo.AudioCache.action.DOWNLOAD",
                                null, // no URI
                                getApplicationContext(), // context
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.obvozo.obvozo.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.obvozo.obvozo.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            }

            // Cancelling a download needs the bound cache service; there is no intent path for it
            // here.
            case 13: { // STOP_DOWNLOADING_TRACK
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            // Deletes the cached file for the item, through the bound service or a DELETE intent.
            case 19: { // DELETE_CACHED_TRACK
                AudioItem item = (playlist != null) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(item.uri);
                    } else {
                        // The intent-only way
                        Intent deleteIntent = new Intent("com.obvozo.obvozo.AudioCache.action.DELETE",
                                null, // no URI
                                getApplicationContext(), // context
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.obvozo.obvozo.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            }

            case 14:
            case 15: { // PLAY
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track; any other row is ignored.
            case 16: // PAUSE
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, // URI
                                this, // Context
                                audioService.getClass() // cls name of local service
                        );
                        startService(intent);
                    }
                }
                break;

            case 17: // STOP
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, // URI
                                this, // Context
                                audioService.getClass() // cls name of local service
                        );
                        startService(intent);
                    }
                }
                break;

            // For the current track of the playing list, the service seeks to 0 and the cached
            // progress is zeroed. For other rows only the cached progress is zeroed, which needs
            // the cache service. The rows are redrawn only when one of these happened.
            case 18: // RESET_POSITION
                if (audioService != null && playlist != null) {
                    boolean sameTrackSelected = false;

                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getCacheKey(position), 0);
                        }

                        sameTrackSelected = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getCacheKey(position), 0);

                            sameTrackSelected = true;
                        }
                    }

                    if (sameTrackSelected) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(contextMenuItem);
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509960_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The write-settings screen reports no useful result, so the permission is checked again
     * directly. When granted and a request is pending, it resumes with the storage permission
     * step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTION_SET_RINGTONE:
                if (this.canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        this.setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Does not call super, so any handling in AndromoActivity's version is skipped on this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the controls and the list, restores saved dialog and title state, then gets the
     * playlist: from the manager when expandable, straight from resources when not, or by waiting
     * for a manager load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio509960_activity_title);

        // setInflatedId(-1), which is View.NO_ID, lets the inflated control bar keep the root id
        // from its own layout.
        ViewStub bottomBar = (ViewStub) findViewById(R.id.music_controls);
        if (bottomBar != null) {
            bottomBar.setLayoutResource(R.layout.music_controls);
            bottomBar.setInflatedId(-1);
            View inflatedView = bottomBar.inflate();
            if (inflatedView == null) {
                bottomBar.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all route to onClick; a control missing
        // from the layout is skipped.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (playerSourceId == -1) {
            playerSourceId = AppUtils.getAppNameRes(this);
        }

        boolean needProgress = false;

        // Restores the dialog and title state saved by onSaveInstanceState. A saved
        // pendingTrackItem means info was still loading, which sets needProgress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needProgress = true;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A screen recreated from saved state (a rotation) does not autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistSync = false;

        // When no manager load is running, an expandable playlist is loaded from its saved file,
        // while a plain one is built from the string arrays and shown at once.
        if (!Audio509960_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio509960_track_types,
                    R.array.Audio509960_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Loads the playlist from storage, if it exists.
                // A saved playlist older than a day is expanded again.
                long age;
                if (!showingTrackInfo &&
                        !needProgress) {
                    // While track info is shown or being loaded, 0 is passed instead.
                    age = DateUtils.DAY_IN_MILLIS;
                } else {
                    age = 0L;
                }

                loadPlaylist(age);
            } else {
                // The resource list takes files, titles, descriptions and types from parallel
                // arrays, and gets its modes from the stored preferences and the activity's class
                // name as id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Folder and id match those set in expandPlaylist.
                builder.folder = "Audio509960/playlist_950750_739462_509960";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio509960_track_files,
                        R.array.Audio509960_track_titles,
                        R.array.Audio509960_track_descriptions,
                        R.array.Audio509960_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // A load is already running, for example after recreation; the flags are recomputed
            // only on first creation, since saved state restored them otherwise, and the refresh
            // animation resumes if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio509960_track_types,
                        R.array.Audio509960_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio509960_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // Colours start from the toolbar theme; onToolbarSwatchReady applies them again once a
        // swatch is known.
        applyThemeColors(-1);
    }

    /**
     * The share item is forced into the action bar, or removed when sharing is off. The refresh
     * item is kept only when needRefreshAction is set, and an animation requested before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into its layout when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any metadata loader and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so super.onOptionsItemSelected still sees them; repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;

                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                handled = true;

                String trackDescription = "";

                // The share text prefers the service's now-playing text when the service has a
                // track, followed by a space and the uri for remote items. Otherwise it uses the
                // activity's current item, and finally the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackDescription = describeTrack(currentItem);
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to,
                            AppUtils.getAppName(this, playerSourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, // URI
                            this, // Context
                            audioService.getClass() // cls name of local service
                    );
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * Saves the list position, player state and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * For the info dialog, each of artist, album, year, stream and description has a heading, a
     * divider and a text view that are shown only when its string is non-empty. For the progress
     * dialog, the metadata load for pendingTrackItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ID_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling before then would have no content height to
                                // reach.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;


            // The loader depends on the item type: live streams use Fetcher unless their last
            // lookup failed, asset files use AssetFileTask on a file descriptor, and other items
            // use RemoteTrackInfoTask on the uri. Every path ends in showTrackInfo or a posted
            // runnable that removes the progress dialog.
            case ID_TRACK_INFO_PROGRESS: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose last lookup failed is not queried again and gets an empty
                        // result at once. An item with a null uri never counts as new.
                        // Audio509960_StreamInfoListener records a failed uri in lastFailedUrl.
                        if (isNewFailedUrl(item.uri)) {
                            pendingTrackItem = item;

                            // Loads the stream metadata in the background.
                            Fetcher streamMetadataLoader = new Fetcher(new Audio509960_StreamInfoListener(this, item));
                            metadataLoader = streamMetadataLoader;
                            streamMetadataLoader.execute(new String[]{item.uri});
                        } else {
                            // The last lookup of this stream failed; show the item without metadata.
                            DownloadResult result = DownloadResult.empty();
                            showTrackInfo(item, result);
                        }
                    } else {
                        pendingTrackItem = item;

                        final AudioItem finalItem = item;

                        final TrackInfoListener asyncCallback = new Audio509960_TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            // Reads the tags from the asset file in the background.
                            AssetFileTask assetFileLoader = new AssetFileTask(asyncCallback);
                            metadataLoader = assetFileLoader;
                            try {
                                String fileName = item.uri;
                                String baseFileName = playlist.folder;
                                // Example: folder "Audio509960/playlist_950750_739462_509960" and
                                // uri "track.mp3" open
                                // "Audio509960/playlist_950750_739462_509960/track.mp3"; a null or
                                // empty folder opens the uri alone.
                                if (baseFileName != null && !"".equals(baseFileName)) {
                                    fileName = baseFileName + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetFileLoader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataLoader = null;
                                pendingTrackItem = null;

                                if (Audio509960.this.handler != null) {
                                    handler.post(new Audio509960_ItemInfoRunnable(this, finalItem));
                                }
                            }
                        } else {
                            // Loads the remote file's metadata in the background.
                            RemoteTrackInfoTask httpMetadataLoader =
                                    new RemoteTrackInfoTask(asyncCallback);
                            metadataLoader = httpMetadataLoader;
                            httpMetadataLoader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing to load, so just dismiss the progress dialog.
                    if (Audio509960.this.handler != null) {
                        handler.post(new Audio509960_NoTrackInfoRunnable(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the submenu entry for the stored modes. Example: REPEAT_MODE "ONE_TRACK" checks
     * repeat_mode_single, and anything unmatched keeps repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ?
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu codes that setRingtoneWithPermission used as
        // request ids; the index comes from pendingTrackIndex, stored before the request.
        switch (requestCode) {
            case 1: // Ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not, including codes passed
        // to super.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status runs a new expansion, SAVED
     * reloads the file with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio509960_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved playlist older than a day is expanded again.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining an instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a load is pending, which is how onCreate knows to treat the
        // load as unfinished.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored value is not written.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once per start, starts and binds the cache service, registers the
     * three local receivers, then redraws the player from whatever audioService holds; the
     * connection callback redraws again once the service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.obvozo.obvozo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the player service if it is not running; the START action
            // and player type 0 go with the bind intent.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds it.
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheServiceBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter mIntentFilter = new IntentFilter("com.obvozo.obvozo.broadcast.STATE_CHANGED");
            mIntentFilter.addAction("com.obvozo.obvozo.broadcast.NOW_PLAYING_TEXT_CHANGED"); // metadata
            mIntentFilter.addAction("com.obvozo.obvozo.broadcast.POSITION_CHANGED");
            mIntentFilter.addAction("com.obvozo.obvozo.broadcast.TRACK_CHANGED");
            mIntentFilter.addAction("com.obvozo.obvozo.broadcast.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, mIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter mIntentFilter = new IntentFilter("com.obvozo.obvozo.SetRingtoneService.RINGTONE_SET");
            mIntentFilter.addAction("com.obvozo.obvozo.SetRingtoneService.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, mIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter mIntentFilter = new IntentFilter("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mIntentFilter.addAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mIntentFilter.addAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mIntentFilter.addAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mIntentFilter.addAction("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, mIntentFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * unbinds both services, unregisters the receivers, and drops cached views so they are looked
     * up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio509960_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // An established connection, or a bind still pending or disconnected, is unbound. Both
        // flags are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // refreshPlayerUi and playTrack treat a null trackTitleView as a signal to rewrite the
        // title.
        trackTitleView = null;
        seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * Brings the cache states of the playlist items in line with the cached files
     * and the player state. Returns true when any state was changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio509960 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changes = false;

            if (playlist != null && owner.audioCacheService != null) {
                // Both settings are read once per run, not per item.
                final boolean storageAvailable = CacheSettings.isCacheUpgradeAllowed();
                final boolean downloadAllowed = CacheSettings.isAutoDownloadAllowed();

                if (owner.audioService != null) {
                    // playingThisPlaylist is true when the service plays this playlist. Only then is
                    // the service's current item looked for in the loop.
                    final boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, the value from AudioItem.empty() stands
                    // in as the current item for the isSame test.
                    final AudioItem currentAudioItem = (playingThisPlaylist) ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        boolean isCurrentAudioItem = item.isSame(currentAudioItem);

                        if (owner.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            // A pinned item whose file is gone, or whose storage is unavailable,
                            // is unpinned. A DOWNLOADED item is pinned when its file exists and
                            // reset to NONE when it does not. Either way the rows need redrawing.
                            if (cacheItem.cached) {
                                if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.audioCacheService.setPinned(url, false);

                                    changes = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setPinned(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.State.NONE);
                                }

                                changes = true;
                            }

                            CacheItem.State currentState = cacheItem.state;
                            // With downloadAllowed, queued items that are downloadable and not live
                            // streams are started. Otherwise a PLAYING or STREAMING mark on an
                            // item the service is not playing from this list becomes STOPPED.
                            if (downloadAllowed && (currentState == CacheItem.State.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.requestDownload(item.uri);
                                }
                            } else if ((currentState == CacheItem.State.PLAYING ||
                                    currentState == CacheItem.State.STREAMING) &&
                                    (!playingThisPlaylist || !isCurrentAudioItem)) {
                                owner.audioCacheService.setStatus(url, CacheItem.State.STOPPED);

                                changes = true;
                            }
                        }

                        // The service's current item is marked STREAMING or PLAYING while playing,
                        // or PAUSED while paused; in any other state the item is left alone and
                        // the change flag stays as it is.
                        if (playingThisPlaylist && isCurrentAudioItem) {
                            // Mark the item the service is playing, streaming or pausing.
                            CacheItem.State playState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    playState = CacheItem.State.STREAMING;
                                } else {
                                    playState = CacheItem.State.PLAYING;
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.State.PAUSED;
                            }
                            owner.audioCacheService.setStatus(url, playState);

                            changes = true;
                        }
                    }
                } else {
                    // Without a player, the continue statements skip items whose state already
                    // matches, so changes is set only when something was updated.
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (owner.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                owner.audioCacheService.setPinned(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.audioCacheService.setPinned(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.State.NONE);
                                }
                            }

                            changes = true;
                        }
                    }
                }
            }

            return changes;
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changes = (Boolean) result;
            if (!isCancelled() && changes && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * -1 means no swatch. A main swatch recolours the bottom control bar, and the accent swatch
     * goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchMain, int swatchAccent) {
        if (swatchMain != -1) {
            toolbarColor = swatchMain;
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }

        this.applyThemeColors(swatchAccent);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * Every entry uses the track position as item id and its action as group id. Track info is
     * offered only when the item exists, and the ringtone entry only on devices with a phone
     * service; an invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, which the adapter can report for rows without a position, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor first, then takes the item from the adapter rather than the
     * playlist. Without a connected service only the cursor moves. With one, the service gets the
     * list and a play intent for the index, and a bind is requested when no connection is up yet.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, // URI
                        this, // context
                        audioService.getClass() // cls name of local service
                );
                intent.putExtra("com.obvozo.obvozo.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes refreshPlayerUi, which the connection also
                // triggers, replace the title with the new now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist isSamePlaylist this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThis = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());

        return isPlayingThis;
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A null TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService;

        TelephonyManager tManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        hasPhoneService = (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return hasPhoneService;
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view. When the menu has not been
     * built yet, the request is remembered and onCreateOptionsMenu applies it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        } else {
            // Start it when ready.
            refreshAnimating = true;
        }
    }

    /**
     * Removing the action view brings the refresh icon back, and the pending request is dropped
     * either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Resets progress and time text to zero without touching the total time or title.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Both icons come from the stored preferences, not from the service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * When the service plays this list, the seek bar is enabled, its max set to the duration, and
     * the title, position, total time and buttons copied from the service; the progress updater
     * starts if playing. Otherwise every control is reset to an idle state and the rows are
     * redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingThisPlaylist = (audioService != null && this.isPlayingThisPlaylist());
            if (playingThisPlaylist) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached yet, no title was
                    // recorded, or the title still reads no_track, so an error message shown
                    // earlier is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text = "";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = getTimeText(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    text = "";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        text = getTimeText(totalTime);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh. User drags seek the service only
                // while it plays this list, and the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (Audio509960.this.isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress); // seek if playing
                                }
                                setCurrentTimeText(getTimeText(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, while the list position and track live in
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.obvozo.obvozo.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Enum.valueOf never returns null and throws for a stored name that is not a constant, so the
     * fallback chain below runs only when no preferences object is available.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.PlaybackOrder.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaybackOrder();
            } else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL; // default
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF; // default
            }
        }

        return repeatMode;
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist, so another
     * screen's playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingThis = isPlayingThisPlaylist();
            if (!playingThis) {
                return;
            }

            if ("com.obvozo.obvozo.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.obvozo.obvozo.extra.STATE");
                intent.getIntExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or not a state name.
                AudioService.State serviceState = AudioService.State.valueOf(value);
                switch (serviceState) {
                    // Preparing shows the pause button and resets the time to zero before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        resetBlink();
                        break;

                    // Stopped resets the seek bar and clears the title, unless it already reads
                    // no_track.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        resetBlink();

                        // Clear the title unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlink();
                        break;
                }

                // Update play-related artifacts.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvozo.obvozo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.obvozo.obvozo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(getTimeText(currentPosition));
                }
            } else if ("com.obvozo.obvozo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.obvozo.obvozo.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. Otherwise a stopped service gets an
                // empty title, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // A stopped service clears the title instead.
                    if (audioService != null) {
                        AudioService.State serviceState = audioService.getState();
                        if (serviceState == AudioService.State.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.obvozo.obvozo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obvozo.obvozo.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.obvozo.obvozo.extra.ERROR_MESSAGE");
                // Error messages replace the title; a missing message leaves it unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvozo.obvozo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvozo.obvozo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Takes over a loaded or expanded playlist for the adapter and, when the service
         * plays this playlist or none, for the audio service too.
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old activity list; a service with no list counts as playing this one.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                final Playlist managerPlaylist = Audio509960_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    // The stored modes override whatever the manager's list carries.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    setPlaylistFromManager(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    // The loaded list is saved again right away through the manager.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Start the blink task if this playlist is paused.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the manager is asked to build one from the
                // resources.
                expandPlaylist();
            } else if ("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                final Playlist managerPlaylist = Audio509960_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    setPlaylistFromManager(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Expansion is over, so the refresh animation stops even when the manager returned
                // no playlist.
                stopRefreshAnimation();
            } else if ("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obvozo.obvozo.Audio509960.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.obvozo.obvozo.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything, by stopping the animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with the activity as all three listeners, or else swaps
     * the adapter's list. It then scrolls to the saved position and runs a pending autoplay.
     * Example: the service is playing another list, so it is neither stopped nor paused and
     * autoplay does not start, yet autoPlayTrack is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio509960));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list position comes from the activity-private preferences written by
        // savePlaylistState; it defaults to the top.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingPlaylistSync = false;
            } else if (pendingPlaylistSync) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources
     * and to save it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.obvozo.obvozo.Audio509960.PlaylistManager.action.EXPAND",
                null, // no URI
                getApplicationContext(), // context
                Audio509960_PlaylistManager.class);
        // The manager is handed a playlist built from folder, id and modes only, matching those
        // built in onCreate. PLAYLIST_EXPANDED reads the manager's playlist back.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio509960/playlist_950750_739462_509960";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // The list is placed in the manager before the intent is sent, so the manager finds it
        // when it handles EXPAND.
        Audio509960_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509960_track_files);
        intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509960_track_titles);
        intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509960_track_descriptions);
        intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509960_track_types);
        intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", "Audio509960_playlist.json");
        intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        this.startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.obvozo.obvozo.Audio509960.PlaylistManager.action.SAVE",
                null, // no URI
                this, // context
                Audio509960_PlaylistManager.class);
        intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", "Audio509960_playlist.json");
        // Make sure the manager saves what this activity is displaying.
        Audio509960_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION saved as 0, plus the player state name
     * and current index of the playlist; commit writes them synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Remember the list position and the playlist state.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Blinking is stopped and the time view forced visible, since the last blink tick may have
     * left it hidden; nothing happens before the view has been looked up.
     */
    private void resetBlink() {
        BlinkHelper blinkHelper = this.blinkTask;
        if (blinkHelper != null) {
            TextView currentTime = currentTimeView;
            if (currentTime != null) {
                // Stop blinking the time and make sure it is visible again.
                blinkHelper.stop();

                currentTime.setVisibility(View.VISIBLE);
            }
        }
    }
}
