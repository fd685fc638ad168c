/*
 * Runs a playlist screen: a RecyclerView of tracks with play, pause, previous, next, shuffle and
 * repeat controls, backed by a bound AudioService for playback and a bound AudioCacheService for
 * downloaded copies. The playlist is either built in place from resource arrays or, when
 * expandable, loaded or expanded by the Audio509961_PlaylistManager service, which hands the
 * result back through a static slot and a local broadcast that PlaylistManagerReceiver installs
 * and passes on to the audio service. onStart binds both services and registers the local
 * broadcast receivers, and onStop saves the playlist, cancels the cache sync task, unbinds and
 * unregisters. A track's context menu offers track info, sharing, caching actions and setting the
 * track as ringtone, notification or alarm sound, the last three passing through write-settings
 * and storage permission steps first. Repeat and shuffle choices persist in shared preferences and
 * override whatever a loaded playlist carries.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for the track list; refreshPlaylistView passes this for all three roles
 * when it creates the AudioListAdapter.
 */
public class Audio509961 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Group ids of the track context menu. The ringtone, notification and alarm values also serve
     * as permission request codes, matched by cases 1, 2 and 3 of onRequestPermissionsResult, so
     * those values must stay in step with that switch.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: one dialog shows the
     * collected track info, the other is the progress dialog shown while that info is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code passed to startActivityForResult for the system write-settings screen;
     * onActivityResult matches it to resume a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS_DIALOG = 50;

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance of this screen and created once by the static initializer below;
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker reachability;

    static {
        reachability = new AndromoActivity.ParentChecker();
    }

    private int musicControlsColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameRes, and the share
     * actions use the app name it yields when there is no track text to share.
     */
    int titleResId = -1;
    private String statusText;
    /**
     * The sound type and track index of a ringtone, notification or alarm request waiting on a
     * permission step; -1 means none. They carry the request across the confirm dialog, the system
     * permission prompt and the write-settings screen, and every outcome resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * The inflated body of the track-info dialog, kept so onPrepareDialog can fill its sections
     * and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info fields below hold the dialog's content; setTrackInfo fills them,
     * onPrepareDialog shows them, and they are saved and restored with the instance state so the
     * dialog reappears with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), read by onPrepareDialog to start the fetch, and
     * cleared when results arrive, when the progress dialog is cancelled or in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running background fetch for the track-info dialog, held so a cancel of the progress
     * dialog or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The one stream URL that isNewFailedUrl rejects; a live stream with this URL gets an empty
     * info dialog instead of a new fetch. Being volatile, a write from any thread is seen by the
     * next read on another.
     */
    volatile String lastFailedUrl;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceStartRequested turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending.
     * onStop clears both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when Playlist.isExpandable reports the resource playlist needs expanding. It chooses
     * between loading through the playlist manager and building the playlist in place, and gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    /**
     * Switches for the context-menu entries and the share action in the options menu; each is
     * checked both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * The visibility the blink runnable applies on its next run; it flips after each run.
     */
    private boolean timeTextVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the refresh action once the options menu exists, or null. refreshSpinning
     * records that a spinner was asked for before the menu was ready, so onCreateOptionsMenu can
     * start it. needRefreshAction decides whether the refresh action is kept in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity; showTrackInfo and the info fetch paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    boolean showingTrackInfo;
    private int lastRotation = -1;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, after which changes made here act on the object the
     * service plays.
     */
    private Playlist playlist;
    /**
     * A track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private AudioCacheController audioCacheBinding;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colors start at the same fixed packed ARGB value until applyThemeColors replaces them
     * from the toolbar theme or the toolbar swatch.
     */
    private int iconColor = -536870913;
    private int indicatorColor = -536870913;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * The running cache reconciliation, started each time the cache service connects and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Makes the current-time label blink while playback is paused: each run applies
     * timeTextVisible and then flips it, so successive runs alternate hidden and shown. The Paused
     * broadcast and onServiceConnected start it; stopTitleBlink stops it and forces the label
     * visible.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the label has been looked up by setTimeCurrent, so the flag
            // only flips once there is a view to change.
            if (timeCurrentView != null) {
                if (timeTextVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: it copies the position to the seek bar and
     * current-time label, then reschedules itself only if the service still reports playing, so a
     * pause or stop ends the polling on the next tick. refreshPlaybackUi starts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the label then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Receives the bound AudioService. ServiceBinder holds the service behind serviceRef, whose
     * get() result may be null, hence the null checks that follow.
     */
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    // The UI is refreshed first so the seek bar, times and buttons reflect the
                    // service before any playlist reconciliation or auto-play below.
                    refreshPlaybackUi();
                    // A service already paused on this playlist gets the blinking time label right
                    // away, as the Paused broadcast would have done had the screen been listening.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                    // Reconciles playlists: if the service holds a non-empty playlist that
                    // isSamePlaylist matches, the activity adopts the service's instance and gives
                    // it to the adapter; if the service holds none or an empty one, it receives
                    // the activity's playlist. A different non-empty playlist in the service is
                    // left alone.
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                AudioListAdapter adapter =
                                        (AudioListAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                        }
                        // A pending auto-play track is played once here and reset to -1, so
                        // refreshPlaylistView does not play it a second time when the playlist
                        // arrives later.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayFirst = false;
                        } else if (autoPlayFirst) {
                            playTrack(0);
                            autoPlayFirst = false;
                        }
                    }
                    // The indicators follow the stored preferences rather than the service, so the
                    // icons match what getShuffleMode and getRepeatMode will report.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };
    /**
     * Receives the bound cache service, points it at the shared cache file, merges in this
     * screen's own cache file, and then starts CacheSyncTask to reconcile the stored cache states
     * with the current playlist. The switch comes before the merge so the merge lands in the
     * shared file.
     */
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheServiceBound = true;
                    cacheService.switchToFile("audio_cache.dat");
                    cacheService.mergeAndLoad("Audio509961_cache.dat");
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio509961.this;
                    cacheSyncTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // The cache binding reference is dropped together with the flag, so nothing
                    // keeps using a disconnected service's binding.
                    cacheServiceBound = false;
                    audioCacheBinding = null;
                }
            };

    /**
     * Builds the share text for one item: the title followed by whichever of album, artist and
     * year are non-empty, in that order, inside parentheses, then the URI for a remote item. With
     * no title the URI alone is used, and with neither the listening_to format gets an empty
     * string. For example, title "Song", no album, artist "Ann", year "1999" gives "Song (Ann,
     * 1999)", and a remote item appends a space and its URI.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String formattedText = "";
        if (audioItem != null) {
            String value = audioItem.title;
            if (value != null && value.length() > 0) {
                String albumName = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    value += " (";
                    if (hasAlbum) {
                        value += albumName;
                        if (hasArtist) {
                            value += ", " + artist;
                        }
                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasArtist) {
                        value += artist;
                        if (hasYear) {
                            value += ", " + year;
                        }
                    } else if (hasYear) {
                        value += year;
                    }
                    value += ")";
                }
                formattedText = value;
                if (audioItem.isRemote()) {
                    if (formattedText.length() > 0) {
                        formattedText += " ";
                    }
                    formattedText += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                formattedText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, formattedText);
    }

    /**
     * Sets a ringtone, notification or alarm sound once storage write permission is held. The type
     * and index are stored first because the rationale dialog and onRequestPermissionsResult read
     * them back later; without permission the method returns and the request resumes in
     * onRequestPermissionsResult.
     */
    private void checkPermissionAndSetSound(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        // A result other than PERMISSION_GRANTED means storage access is missing. The request
        // code is the permission type, so onRequestPermissionsResult can tell which sound to set.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first and only its OK button triggers the system prompt; otherwise the prompt is
            // requested directly below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // Any other button, or a cancel,
                                    // drops the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio509961.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        return;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }
        // Permission is already held: the context-menu type maps onto the matching RingtoneManager
        // type. Any other type, such as CONTEXT_MENU_SHARE, starts nothing, and the pending values
        // are cleared either way.
        switch (permissionType) {
            case CONTEXT_MENU_RINGTONE:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_NOTIFICATION:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_ALARM:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist saved in Audio509961_playlist.json,
     * passing the age limit along. onCreate passes 0 when a track-info dialog is showing or
     * pending and PLAYLIST_MAX_AGE_MILLISECS otherwise; onRestart passes the latter. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.obvozo.obvozo.Audio509961.PlaylistManager.action.LOAD", null, this,
                Audio509961_PlaylistManager.class);
        intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", "Audio509961_playlist.json");
        intent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and an optional stream result. Only a result that is
     * neither null nor the same object as DownloadResult.empty() adds content: the title gains the
     * stream's song title after a blank line when one exists, and a header lists status, current
     * and unique listeners, peak, maximum and bitrate, one per line. A status of 0 picks the
     * offline text, anything else online.
     */
    private void setTrackInfo(AudioItem audioItem, DownloadResult downloadResult) {
        String headerText;
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = downloadResult.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle()
                    : audioItem.title;
            headerText =
                    getString(
                            downloadResult.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            downloadResult.currentListeners,
                            downloadResult.uniqueListeners)
                    + lineSeparator
                    + getString(
                            R.string.metadata_peak_listeners, downloadResult.peakListeners)
                    + lineSeparator
                    + getString(
                            R.string.metadata_max_listeners, downloadResult.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, downloadResult.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            headerText = "";
        }
        trackInfoShoutcast = headerText;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections;
        // only title, header and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Delivers fetched info to the dialog. The task and pending item are cleared at once, so a
     * later cancel of the progress dialog finds no task to stop. The rest is posted to the
     * handler, so dialog calls run on the handler's thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a fresh one; the flag is set before showDialog because
                    // onPrepareDialog fills the view only while showingTrackInfo is true.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, downloadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the indicator color and SHUFFLE tints the current image
     * with the icon color; any other value resets the drawable, tints it with the indicator color
     * and returns early. A missing button leaves nothing to do.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
        int color;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a playback order to both playlists and persists it. The activity's playlist is
     * reshuffled on SHUFFLE; the service's playlist is reshuffled only when there is no activity
     * playlist or hasSameOrder says the two orders differ, so when both are one object it is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String messageText) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Written synchronously with commit under PLAYLIST_MODE; getShuffleMode reads it back with
        // valueOf, so only enum names may be stored.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Indicator buttons pass a message and get a toast; the options-menu items pass null and
        // get none.
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the indicator color, ONE_TRACK the repeat-one icon in the
     * icon color, and ALL_TRACKS the plain repeat icon; any other value falls back to the plain
     * icon in the indicator color and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the activity's playlist, so both carry the new mode before
     * the icon and the stored REPEAT_MODE preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by which, where
     * DialogInterface.BUTTON_POSITIVE marks OK; dismissing with back or a touch outside reaches
     * only the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener yesNoClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoClickListener).setNegativeButton(android.R.string.cancel, yesNoClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only while the service plays and that playback belongs to this playlist, and
     * play otherwise; exactly one of the two is visible. The buttons are looked up once and then
     * reused.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise the path is
     * turned into the cached file's location by the cache service and checked on disk.
     * CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl; while lastFailedUrl is null
     * every non-null URL counts as new.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing the track it is on.
     * If the service's playlist is a different playlist by isSamePlaylist, the method returns and
     * the service keeps it. If it is an equal playlist in a separate instance, the current index
     * is carried over into newPlaylist, and the player state is copied whenever the service holds
     * a playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is searched in newPlaylist, first as
                    // an item and then by URI. For example, a track at index 3 of the old copy
                    // that sits at index 5 after expansion is found by indexOf and index 5 becomes
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // The service receives newPlaylist even when it held none before, and its retry count
            // is reset for the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored, so nothing plays and nothing is reported.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts a track through the service: the index is set on the playlist, the item is looked up
     * through the adapter, and only if both it and the service exist is the playlist handed over
     * and a play intent with TRACK_INDEX sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem playerItem = adapter != null ? adapter.getItem(position) : null;
        if (playerItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.obvozo.obvozo.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi take the title from the
            // service again, because it refreshes the title whenever trackTitleView is null.
            trackTitleView = null;
            // A service instance that is not bound, for example after its connection dropped, is
            // bound again; onServiceConnected then refreshes the UI, so the direct refresh is
            // skipped.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Menu items carry the action in their group id and the track index in their item id, which
     * onContextItemSelected reads back. Nothing is added for an invalid index; the info entry
     * needs a non-null item, and the ringtone entry also needs a device with a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                        CONTEXT_MENU_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(
                        CONTEXT_MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes a context-menu choice by group id, with the item id as the track index. An item id of
     * -1 and unknown groups go to the base class. Known groups that break out of the switch
     * without acting still return true at the end, so the choice counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Only records the item and opens the progress dialog; onPrepareDialog starts the actual
        // fetch for pendingTrackItem.
        if (groupId == CONTEXT_MENU_INFO) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // The three sound entries share one path: with write-settings access the storage
            // permission check runs at once; without it the system settings screen is offered
            // first, and onActivityResult resumes the request with the saved type and index.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(CONTEXT_MENU_RINGTONE, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, trackIndex);
                    return true;
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(CONTEXT_MENU_NOTIFICATION, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, trackIndex);
                    return true;
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(CONTEXT_MENU_ALARM, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(CONTEXT_MENU_ALARM, trackIndex);
                    return true;
                }
                break;
            // Shares the track's text through the system chooser for ACTION_SEND with plain text;
            // a missing playlist or item shows an error toast instead.
            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    Intent share = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, this.titleResId))
                                    : nowPlayingText;
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                break;
            // Downloads a non-live, downloadable track into the cache and lets the cache service
            // start playback when it finishes, by handing it a PendingIntent that starts
            // AudioService with this track and playlist. A nested PendingIntent carries the
            // playlist load request so the service can load the playlist itself.
            case 11:
                // download the track and play it once it is cached
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh code from RequestCodes.next():
                        // PendingIntents are matched by action, data, component and request code
                        // but not by extras, so reusing a code with flags 0 would return an
                        // earlier PendingIntent still holding an older track index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.obvozo.obvozo.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.obvozo.obvozo.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.obvozo.obvozo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.obvozo.obvozo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio509961_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obvozo.obvozo.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio509961_PlaylistManager.createLoadIntent(this,
                                "Audio509961_playlist.json");
                        playIntent.putExtra("com.obvozo.obvozo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with the same URI and autoplay intent starts it.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obvozo.obvozo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obvozo.obvozo.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obvozo.obvozo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obvozo.obvozo.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a non-live, downloadable track for download without autoplay, directly or
            // through a DOWNLOAD intent when the cache service is unbound.
            case 12:
                // queue the track for caching
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.obvozo.obvozo.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.obvozo.obvozo.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.obvozo.obvozo.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // stop a running download
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups simply play the chosen track, like a tap on the row.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // pause the current track
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                // stop the current track
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Rewinds a track to its start. For the track the service is on, playback seeks to 0
            // and the stored progress is cleared; for any other track only the cache service's
            // stored progress, keyed by getCacheKey, is reset. The list is redrawn so rows show
            // the reset.
            case 18:
                // rewind the track to its start
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getCacheKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getCacheKey(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // delete the cached file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.obvozo.obvozo.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.obvozo.obvozo.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * These preferences are opened by name, unlike getPreferences, which savePlaylistState and
     * refreshPlaylistView use for state tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        // Repeat and shuffle choices are stored in this file.
        return getSharedPreferences("com.obvozo.obvozo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF when nothing is stored; valueOf throws for
     * any string that is not a RepeatMode name. Only when no preferences object is available does
     * it fall back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE: stored value first, SEQUENTIAL when absent,
     * and the playlist, service and SEQUENTIAL fallbacks only without a preferences object.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackOrder mode;
        if (prefs != null) {
            mode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            mode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Remembers the first fully visible row, using 0 when no row is fully visible, along with the
     * playlist's player state and current index, in the per-activity preferences;
     * refreshPlaylistView scrolls back to the stored listIndex. Without a layout manager nothing
     * is written.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleTrack == -1) {
                firstVisibleTrack = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleTrack);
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
     * Reconciles the cache service's record of each playlist track with what is on disk and with
     * current playback, on a background thread, reading the activity's fields directly through
     * activity. Whether any record changed is returned so onPostExecute can redraw the list. The
     * loops check isCancelled, so the cancel in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio509961 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Storage permission for cached files and permission to download automatically,
                // read once per run from CacheSettings.
                boolean storageAvailable = CacheSettings.isCacheUpgradeAllowed();
                boolean downloadAllowed = CacheSettings.isAutoDownloadAllowed();
                // With a connected audio service the records are also matched against playback;
                // the else branch below only reconciles files.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared against
                    // AudioItem.empty() instead of a real current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayerTrack = item.isSame(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Pinned cached items lose the pin when storage may not be used or
                                // the file is gone. Items marked DOWNLOADED but not pinned become
                                // pinned when their file exists, and fall back to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State status = cacheItem.state;
                                // Queued items are requested again when automatic download is
                                // allowed and the track is downloadable and not live; a PLAYING or
                                // STREAMING mark on any track other than the one the service is
                                // playing from this playlist becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING)
                                        && (!playingThisPlaylist || !isPlayerTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; any other service state leaves its record
                            // as it is.
                            if (playingThisPlaylist && isPlayerTrack) {
                                CacheItem.State newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.State.STREAMING;
                                    } else {
                                        newStatus = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.State.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only file consistency is checked, with the same
                    // pinning and NONE rules as above; records that need no change are skipped by
                    // continue so they do not count as changes.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The test that gates most playback UI: the service exists, a playlist exists, and the
     * service's playlist is the same playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony service counts as a phone; only a reported PHONE_TYPE_NONE means none.
     * The answer hides the ringtone menu entry and refuses ringtone requests in
     * startSetRingtoneService.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh action present the spinner replaces its icon now; otherwise the request is
     * parked in refreshSpinning for onCreateOptionsMenu to honour when the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    private void refreshPlaybackUi() {
        // playing stays true only when the service reports playing, so the one-second progress poll
        // is scheduled only during playback.
        boolean playing = true;
        // The seek bar is looked up again on every call because onStop drops the cached reference;
        // when the layout has none, nothing here changes.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service plays this playlist, the seek bar is enabled and ranged to the
            // duration, the time labels and title are refreshed, and a drag listener is attached;
            // otherwise every control falls back to the no-track state further below.
            if (audioService != null
                    && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was dropped, no
                    // status text exists yet, or the status still shows the no-track text, so an
                    // error or cleared title set by a broadcast is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeCurrent(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    // A duration of -1 means none is known, shown as 0:00.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTimeTotal(TimeFormatter.format(totalTime));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (!audioService.isPlaying()) {
                        playing = false;
                    }
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // With no track loaded the bar resets to 0 but stays enabled with the drag
                    // listener attached.
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service still plays this
                // playlist; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setTimeCurrent(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {}
                        });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not playing this playlist: the controls are reset to the no-track state, the blink
            // stops, and the list is redrawn so no row stays marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself travels through the manager's
     * static setCurrentPlaylist slot, which must be set before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.obvozo.obvozo.Audio509961.PlaylistManager.action.SAVE", null, this,
                        Audio509961_PlaylistManager.class);
        saveIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", "Audio509961_playlist.json");
        Audio509961_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Forcing the label visible keeps it from staying hidden when the blink stops on its invisible
     * phase.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both time setters look the view up once and then reuse it; without the view the text is
     * dropped.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509961_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent screen can be reached, passing the fixed key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Mirrors the audio service's local broadcasts onto the controls, but only while the service
     * plays this playlist, so playback started from another playlist leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.obvozo.obvozo.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be an exact State name. valueOf throws on any other
                // string and on null.
                AudioService.State state =
                        AudioService.State.valueOf(
                                intent.getStringExtra("com.obvozo.obvozo.extra.STATE"));
                intent.getIntExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets progress, Stopped resets progress
                // and blanks the title unless it shows the no-track text, Playing runs a full
                // refresh, and Paused starts the blinking time label. Every state change then
                // redraws the list so row markers follow.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obvozo.obvozo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.obvozo.obvozo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.obvozo.obvozo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obvozo.obvozo.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.obvozo.obvozo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obvozo.obvozo.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obvozo.obvozo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Turns the playlist manager's broadcasts into the activity's playlist: a loaded or expanded
     * playlist is read from the manager's static slot, given the stored repeat and shuffle modes,
     * synced to the service and shown. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean autoStart;
            String action = intent.getAction();
            if ("com.obvozo.obvozo.Audio509961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old playlist: the service gets the loaded list when it has
                // none or was already playing the same one.
                autoStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio509961_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preferences override the modes saved in the file, so the user's
                    // latest choice always wins.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back at once through savePlaylist, with the
                    // modes set above.
                    savePlaylist();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
                return;
            } else if ("com.obvozo.obvozo.Audio509961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved, the playlist is rebuilt from the resource arrays; the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            } else if ("com.obvozo.obvozo.Audio509961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                autoStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio509961_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            } else if (!"com.obvozo.obvozo.Audio509961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obvozo.obvozo.Audio509961.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.obvozo.obvozo.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                // The STATUS extra must be a PlaylistStatus name. A null extra returns before
                // valueOf is reached.
                PlaylistStatus operationStatus = PlaylistStatus.valueOf(statusName);
                switch (operationStatus) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvozo.obvozo.SetRingtoneService.RINGTONE_SET".equals(action)) return;

            "com.obvozo.obvozo.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Return from the system write-settings screen. Still without access, the pending request is
     * dropped; with access and a complete pending request, it continues to the storage permission
     * step. super always runs afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_DIALOG) {
            if (!canWriteSettings()) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            } else if (pendingPermissionType != -1) {
                if (pendingTrackIndex != -1) {
                    checkPermissionAndSetSound(pendingPermissionType, pendingTrackIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the screen and chooses where the playlist comes from: a load or expansion already
     * running in the manager, a saved playlist file when the playlist is expandable, or the
     * resource arrays directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hasPendingTrackItem;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio509961_activity_title);
        // The controls are inflated from a stub; View.NO_ID keeps the id the inflated layout
        // declares instead of giving it the stub's inflated id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The control buttons all route to onClick; any of them may be absent from the layout.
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
        // setHasFixedSize tells the RecyclerView that content changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (titleResId == -1) {
            titleResId = AppUtils.getAppNameRes(this);
        }
        hasPendingTrackItem = false;
        // Restores the info-dialog state and the pending fetch item so a screen recreated
        // mid-fetch or with the dialog open can resume, plus the last title text and the
        // refresh-action flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasPendingTrackItem = pendingTrackItem != null;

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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // A screen recreated from saved state (a rotation) does not autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is already loading or expanding, the answer will arrive as a
        // broadcast, so nothing new is started. On a fresh start the expandable flag and refresh
        // action are computed here; a recreated screen kept them from saved state.
        if (Audio509961_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio509961_track_types,
                        R.array.Audio509961_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio509961_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio509961_track_types,
                    R.array.Audio509961_track_files);
            // An expandable playlist is loaded from its saved file; a max age of 0 is passed when
            // a track-info dialog is showing or its fetch is pending, and the manager's default
            // age otherwise.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (showingTrackInfo || hasPendingTrackItem) ? 0L
                        : Audio509961_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS;

                loadPlaylistIfStale(maxAge);
            } else {
                // A fixed playlist is built right away from the resource arrays, with tracks under
                // the folder given here, the stored modes, and the class name as id, and shown
                // without involving the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio509961/playlist_950750_739462_509961";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio509961_track_files,
                        R.array.Audio509961_track_titles, R.array.Audio509961_track_descriptions,
                        R.array.Audio509961_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        // The hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Colors the controls. -1 derives the icon color from the text color of the toolbar theme when
     * that theme attribute resolves, and keeps the previous icon color when it does not; any other
     * value is used as given. The indicator color starts equal to it and is replaced by the
     * theme's secondary color when the theme resolves.
     */
    private void applyThemeColors(int accentColor) {
        int toolbarThemeId;
        if (accentColor == -1) {
            toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarThemeId));
            }
        } else {
            iconColor = accentColor;
        }
        indicatorColor = iconColor;
        toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarThemeId), iconColor);
        }
        // Play, pause, previous, next and both time and title labels take the icon color; the
        // shuffle and repeat indicators take the indicator color, which updateShuffleIcon and
        // updateRepeatIcon also use for their off states.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(iconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(iconColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position; both ways of closing the
                // dialog clear showingTrackInfo so it is not shown again after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog so the next request
                // builds a fresh one; with no task running, the cancel leaves the pending state
                // alone.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is kept and always shown in the toolbar when enabled, and removed
        // otherwise.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only when needRefreshAction is set; a spinner requested before
        // the menu existed is started now that the item is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The background fetch is cancelled and the service reference dropped; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar and overflow choices. Repeat choices need a playlist, the shuffle choices
     * are not marked handled so the base class still sees them, and anything else goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Prefers the service's current track: its now-playing text unless empty or the
            // no-track text, plus the URI for a remote item. Without a service track, the
            // playlist's current item is used through getNowPlayingText, and with neither the app
            // name fills the listening_to text.
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null
                        && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = nowPlayingText.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getAppName(this, titleResId))
                    : nowPlayingText;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saving here keeps the list position and current track even if the process is stopped later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Called by the platform on each showDialog. For the info dialog it fills each section and
     * hides any whose text is empty; for the progress dialog it starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Sections are filled only while showingTrackInfo is set and the view exists;
            // otherwise the dialog keeps its previous content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // otherwise the saved offset could exceed the content height of the moment
                        // and be clamped.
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
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get their stream status fetched by a Fetcher, unless the URL equals
                // lastFailedUrl, in which case the dialog opens at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewFailedUrl(item.uri)) {
                        pendingTrackItem = item;
                        Fetcher fetcher = new Fetcher(new Audio509961_StreamInfoListener(this, item));
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoListener listener = new Audio509961_TrackInfoListener(this, item);
                // Bundled assets are opened under the playlist folder: folder
                // "Audio509961/playlist_950750_739462_509961" and URI "a.mp3" give
                // "Audio509961/playlist_950750_739462_509961/a.mp3", while a null or empty folder
                // leaves just "a.mp3".
                if (item.isAsset()) {
                    AssetFileTask assetFileTask = new AssetFileTask(listener);
                    trackInfoTask = assetFileTask;
                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetFileTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio509961_ItemInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item is read from its URI by a RemoteTrackInfoTask, whose listener
                // later delivers the result.
                RemoteTrackInfoTask remoteFileTask = new RemoteTrackInfoTask(listener);
                trackInfoTask = remoteFileTask;
                remoteFileTask.execute(new String[] {item.uri});
                return;
            }
            // With no pending item, a runnable without an item is posted instead of a fetch.
            if (handler != null) {
                handler.post(new Audio509961_NoTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Marks the shuffle and repeat submenu entries that match the stored modes, so the menu
     * reflects the preferences rather than any playlist value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from checkPermissionAndSetSound. A grant starts
     * the ringtone service for the pending track; a denial does nothing. The pending values are
     * cleared afterwards whatever the result, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status from the manager
     * triggers a new expansion, a SAVED status a reload if the file is stale, and any other status
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio509961_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(Audio509961_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to build the playlist from the resource arrays. An empty shell with folder,
     * modes and id is put in the manager's static slot first, the intent names the arrays, and
     * SAVE_AFTER_EXPANDING makes the manager write the result to the playlist file. The result
     * arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.obvozo.obvozo.Audio509961.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio509961_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio509961.this);
        builder.folder = "Audio509961/playlist_950750_739462_509961";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio509961_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio509961_track_files);
        expandIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio509961_track_titles);
        expandIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio509961_track_descriptions);
        expandIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio509961_track_types);
        expandIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.FILENAME", "Audio509961_playlist.json");
        expandIntent.putExtra("com.obvozo.obvozo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The dialog's live scroll position is read only while it is
     * showing; otherwise the last known trackInfoScrollY stays in the field but is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the services and registers the receivers that onStop releases, then refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is only bound here, with a START action; playTrack and onClick later
        // send it play intents through startService.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent serviceIntent = new Intent("com.obvozo.obvozo.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound; the flag holds bindService's return value
        // and is set again when the connection arrives.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so there is at most one registration per receiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvozo.obvozo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvozo.obvozo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvozo.obvozo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvozo.obvozo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvozo.obvozo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvozo.obvozo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvozo.obvozo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvozo.obvozo.Audio509961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obvozo.obvozo.Audio509961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obvozo.obvozo.Audio509961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obvozo.obvozo.Audio509961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvozo.obvozo.Audio509961.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // audioService keeps the instance from the last connection until onDestroy, so this
        // refresh can show its state before the new bind completes; onServiceConnected refreshes
        // again.
        refreshPlaybackUi();
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved first unless the manager is
     * already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio509961_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, so its loop stops
        // checking the service early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // A bind still pending, or one whose service disconnected, is released too. Unbinding
        // resets both flags so the next onStart binds afresh.
        if (serviceBound || serviceStartRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped so the next refresh looks them up again,
        // and the spinner stops since the menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarForegroundColor) {
        // -1 means no background color; the foreground color is passed on as given, and -1 there
        // makes applyThemeColors derive the colors from the theme.
        if (toolbarBackgroundColor != -1) {
            musicControlsColor = toolbarBackgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(toolbarForegroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the control buttons. Previous and next go to the service only while it plays this
     * playlist; otherwise they move the playlist's own index and redraw the list, or show an error
     * toast with no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // Without a playlist the service is asked for track 0.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.obvozo.obvozo.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.obvozo.obvozo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; the repeat
                // indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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

    /**
     * statusText is kept even when the view is missing, because refreshPlaybackUi and the
     * broadcast handlers compare it with the no-track text and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Names the sound type in error toasts; callers pass only the three RingtoneManager types used
     * here, and any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index with an item,
     * not a live stream, and for ringtones a device with a phone. Each failure shows its own
     * toast; success starts SetRingtoneService with the item, the playlist folder and the sound
     * type.
     */
    private void startSetRingtoneService(int trackIndex, int soundType) {
        // Every storage state other than mounted shows the
        // no-external-storage message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvozo.obvozo.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.obvozo.obvozo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvozo.obvozo.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Records the request and offers the system screen for this package's write-settings access;
     * the result returns to onActivityResult under REQUEST_WRITE_SETTINGS_DIALOG, while cancelling
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvozo.obvozo"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_DIALOG);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is created and then reused, so repeated messages replace its text instead of
     * queueing separate toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows the current playlist, creating the adapter once and later only swapping its playlist,
     * then scrolls to the row saved by savePlaylistState.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio509961));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleTrack = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleTrack);
            }
        }
        // Auto-play waits for both a playlist and a service. A pending track plays only when the
        // service is stopped, or paused on another playlist, so playback already running here is
        // not restarted; the request is cleared even when it does not play.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending auto-play starts only when the service is stopped, or is paused on a
                // different playlist. The request is cleared even when it does not start.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }
}
