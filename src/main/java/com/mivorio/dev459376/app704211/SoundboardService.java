/*
 * An AudioService subclass that handles playback commands sent as start intents, whose action
 * strings select play, pause, skip, stop, rewind, URL playback, and conditional pause or resume.
 * onStartCommand dispatches each action to the inherited playback methods. onPrepared completes an
 * asynchronous prepare by marking the state as playing, updating the notification and starting the
 * player. The action getters return the same strings, so intents built from them route back to the
 * matching branch.
 */
package com.mivorio.dev459376.app704211;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService  {
    // Android callback methods for Service and AudioService

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /***
     Вызывается каждый раз при запуске сервиса
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is ignored, and the call only returns the start mode.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev459376.app704211.soundboard.action.PLAY".equals(action)) {
                playFromIntent(intent);
            } else if ("com.mivorio.dev459376.app704211.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev459376.app704211.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev459376.app704211.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev459376.app704211.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev459376.app704211.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev459376.app704211.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev459376.app704211.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
           // The media file is prepared. Start the playback process.
        setPlaybackState(PlaybackState.Playing);         //Устанавливаем состояние проигрывателя
        // The notification shows the current title followed by the localized playing label in
        // parentheses, and it is updated before the player actually starts.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    final void resetPlaybackState() {
        // Focus is requested only when it is not already held and a helper exists; the state
        // changes to Focused only if the request is granted.
        if (focusState != FocusState.Focused
            && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    @Override
    final void playFromIntent(Intent intent) {
        if ((playbackState == PlaybackState.Playing) && (player != null)
            && player.isCommandAvailable(AudioPlayer.PlayerCommand.SEEK_TO)) // если уже играет, перематываем в начало
            player.seekTo(0);
        // The inherited handling runs in every case, after any seek.
        super.playFromIntent(intent);
    }

    @Override
    final int getSourceType() {
        return 1;
    }

    @Override
    final int getFallbackType() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev459376.app704211.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev459376.app704211.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev459376.app704211.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev459376.app704211.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev459376.app704211.soundboard.action.REWIND";
    }

    /**
     * These playback event hooks take no action in this service.
     */
    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackComplete() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onSourceChanged(String source) {

    }

    @Override
    protected final void onSeekTimed(String url, long position) {

    }
}
