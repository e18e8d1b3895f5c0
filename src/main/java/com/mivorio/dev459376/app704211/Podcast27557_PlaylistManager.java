/*
 * An IntentService that loads a playlist from a private file, expands the current playlist from
 * string-array resources, and saves it back, one request at a time on its worker thread. The
 * current playlist lives in a static field, so it is shared by every instance and by callers of
 * the static getters. Each step writes its status to SharedPreferences through setStatus, so other
 * components can poll it with readStatus and the is* helpers, and each outcome is sent as a
 * broadcast with the default category. CANCEL is caught in onStartCommand on the main thread,
 * which sets flags that the worker checks after its load or build returns.
 */
package com.mivorio.dev459376.app704211;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev459376.app704211.Playlist.PlaylistBuilder;
import com.mivorio.dev459376.app704211.Playlist.PlaylistBuilder.PlaylistBuilderState;
import com.mivorio.dev459376.app704211.Playlist.PlaylistFile;
import com.mivorio.dev459376.app704211.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast27557_PlaylistManager extends IntentService
{
    /**
     * Set only after a successful load or expansion, and read by the EXPAND and SAVE branches,
     * which need an earlier load to have filled it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status;

    /**
     * Held in fields, not locals, so that onStartCommand and onDestroy can mark the running load,
     * build or save as cancelled.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder playlistBuilder;

    private volatile boolean cancelled;

    public Podcast27557_PlaylistManager() {
        super("Podcast27557_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result is used, because a cancelled load
                    // may still return a playlist.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bi = new Intent();
                                bi.setAction("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bi.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                bi.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(bi);
                            }
                        } else {
                            Intent bi = new Intent();
                            bi.setAction("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING; if the file's state was ERROR with no exception
                            // thrown, the status is still LOADING.
                            bi.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.STATUS", status.name());
                            bi.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bi);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist that an earlier LOAD or EXPAND stored;
                // without one, the last else branch reports ERROR_EXPANDING with no ids.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                playlist = null;
                if (sourcePlaylist != null) {
                    String sourcePlaylistID = sourcePlaylist.id;
                    // Each of these four extras must name a string-array resource, since
                    // getStringArray is called with them as given and the default 0 is not a
                    // resource ID.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpansion = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before build() runs, so a CANCEL that arrives
                            // during the build can reach it.
                            playlistBuilder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.sourceUrl);
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final PlaylistBuilder builder = playlistBuilder;
                                builder.title = sourcePlaylist.title;
                                builder.description = sourcePlaylist.description;
                                builder.subtitle = sourcePlaylist.subtitle;
                                builder.language = sourcePlaylist.language;
                                playlist = builder
                                        .setArrays(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled build is checked ahead of success, so it is reported as
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            bi.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(bi);
                        }

                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.FILENAME");
                // With no current playlist, this reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If the service is destroyed while a file is being loaded or written, the file is flagged
        // cancelled, but not while the service status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.state == PlaylistFileState.LOADING || playlistFile.state == PlaylistFileState.SAVING)) {
            playlistFile.state = PlaylistFileState.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.state == PlaylistBuilderState.BUILDING || playlistBuilder.state == PlaylistBuilderState.CANCELLED)) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy; the intent is then queued as usual and does
        // nothing in onHandleIntent.
        if (intent != null && "com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = PlaylistFileState.CANCELLED;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (playlistFile.isCancelled() || (playlistFile.state == PlaylistFileState.ERROR)) {
                    playlist = null;
                } else {
                    long age = now - playlistFile.timestamp;
                    // A maxAgeMillis of 0 or less turns the age check off. A timestamp in the
                    // future counts as stale. For example, with a one-day maximum and a file saved
                    // two days ago, age is 172800000, which is more than 86400000, so the result
                    // is STALE and null.
                    if ((maxAgeMillis > 0) && ((age < 0L) || (age > maxAgeMillis))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * On success, this broadcasts PLAYLIST_SAVED and returns early. Bad arguments or an
     * IOException fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new PlaylistFile(playlist);
            final PlaylistFile file = playlistFile;
            try {
                if (file != null) {
                    file.state = PlaylistFileState.SAVING;
                    DataOutputStream stream = null;
                    try {
                        stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        file.write(stream);
                        file.state = PlaylistFileState.COMPLETE;
                    } catch (IOException ioe) {
                        // The file is marked ERROR before the exception is rethrown to the outer
                        // catch, which then leads to the error broadcast.
                        file.state = PlaylistFileState.ERROR;
                        throw ioe;
                    } finally {
                        // The stream is flushed and then closed even if writing failed, and close
                        // still runs if flush throws.
                        if (stream != null) {
                            try {
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);

                    Intent bi = new Intent();
                    bi.setAction("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(bi);
                }

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status field, so setStatus has to be called before this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bi.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bi.putExtra("com.mivorio.dev459376.app704211.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(bi);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes at once, so a readStatus that follows in the same process sees
                // the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev459376.app704211.Podcast27557.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // valueOf needs a stored enum name; only setStatus writes this key.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts as saving too, since an expansion may end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
