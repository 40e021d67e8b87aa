/*
 * Plays one local audio file inside a compound view with play/pause, rewind, an on/off toggle, a
 * seek bar and a time label. Child views are bound on the first loadAudio, which then prepares the
 * MediaPlayer asynchronously. onPrepared sizes the bar and then starts playback in one of three
 * cases: play was pressed early, a reload restores the saved state, or the player is enabled.
 * ProgressHandler polls the position every 50 ms while playing, and seek bar changes rewrite the
 * label. saveStateAndRelease records the position and playing state, and reload uses them. The
 * static accessors let the handler and listeners reach private state.
 */
package com.meldetec.rutando.jg.JGView_00;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldetec.rutando.visitaVillanueva.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import app.params.TextManager;
import app.params.ViewUtils;

public class JGAudioPlayer extends ConstraintLayout {

    // Refreshes the progress bar every 50 ms while the audio is playing.
    private static class ProgressHandler extends Handler {
        private static final int UPDATE_PROGRESS = 1;
        /**
         * The view is held weakly, so queued messages do not keep a detached player view
         * reachable, and messages are dropped once it is gone.
         */
        private final WeakReference playerRef;

        public ProgressHandler(JGAudioPlayer player) {
            playerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            JGAudioPlayer audioPlayer = (JGAudioPlayer) playerRef.get();
            if (audioPlayer == null) {
                return;
            }
            if (msg.what == UPDATE_PROGRESS) {
                // The chain reschedules itself only while playing and not dragging. Once either
                // check fails, no new message is queued and startProgressUpdates must restart it.
                // Example: a position of 125000 ms is set on the bar, whose max is the duration in
                // ms.
                if(isPlaying(audioPlayer) && !isSeeking(audioPlayer)) {
                    updateProgress(
                            audioPlayer,
                            getMediaPlayer(audioPlayer).getCurrentPosition()
                    );
                    sendMessageDelayed(obtainMessage(UPDATE_PROGRESS), 50);
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the view, so the ticks run
     * there.
     */
    private final ProgressHandler progressHandler = new ProgressHandler(this);
    /**
     * Views are bound on the first loadAudio, not in the constructor; this flag makes bindViews
     * run once.
     */
    private boolean initialized = false;
    /**
     * Position in ms and the playing flag captured by saveStateAndRelease; onPrepared applies them
     * only when autoPlayOnPrepared is true, as set by reload.
     */
    private int savedPosition = 0;
    private boolean playingBeforeRelease;
    /**
     * Set by each initPlayer call and read later in onPrepared, because the listener is created
     * once and reused across loads.
     */
    private boolean autoPlayOnPrepared;

    private ImageButton rewindButton;
    private ImageButton playButton;
    private ImageButton toggleButton;
    private SeekBar progressBar;
    private TextView progressName;
    private MediaPlayer mediaPlayer;
    private File audioFile;

    /**
     * prepared guards the MediaPlayer calls that need a prepared player; playing records the
     * requested state and may be true before preparation finishes.
     */
    private boolean prepared;
    private boolean playing;
    private boolean playerEnabled;
    /**
     * True while the user drags the seek bar; it ends the handler's update chain so the bar is not
     * moved under the finger.
     */
    private boolean seeking;

    /**
     * Template taken from the label's layout text; formatHasPlaceholder selects how
     * formatProgressText fills it.
     */
    private String timeFormat;
    private boolean formatHasPlaceholder;
    /**
     * Total time as m:ss, set in onPrepared; durationSeconds stays 0 when the player reports no
     * positive duration.
     */
    private String durationText;
    private int durationSeconds;
    /**
     * Last whole second written to the label; it is -1 after each load so the next bar change
     * always repaints, even at 0.
     */
    private int displayedSeconds;





    // ---------------------------------------------------------------------------------------------
    // static methods.

    static boolean isSeeking(JGAudioPlayer audioPlayer) {
        return audioPlayer.seeking;
    }
    static int getDurationSeconds(JGAudioPlayer audioPlayer) {
        return audioPlayer.durationSeconds;
    }
    static int getDisplayedSeconds(JGAudioPlayer audioPlayer) {
        return audioPlayer.displayedSeconds;
    }
    static MediaPlayer getMediaPlayer(JGAudioPlayer audioPlayer) {
        return audioPlayer.mediaPlayer;
    }
    static boolean isPlayerEnabled(JGAudioPlayer audioPlayer) {
        return audioPlayer.playerEnabled;
    }
    static boolean isPlaying(JGAudioPlayer audioPlayer) {
        return audioPlayer.playing;
    }
    static boolean isPrepared(JGAudioPlayer audioPlayer) {
        return audioPlayer.prepared;
    }
    static SeekBar getProgressBar(JGAudioPlayer audioPlayer) {
        return audioPlayer.progressBar;
    }
    static TextView getProgressName(JGAudioPlayer audioPlayer) {
        return audioPlayer.progressName;
    }
    static boolean wasPlaying(JGAudioPlayer audioPlayer) {
        return audioPlayer.playingBeforeRelease;
    }
    static int getSavedPosition(JGAudioPlayer audioPlayer) {
        return audioPlayer.savedPosition;
    }






    static void setSeeking(JGAudioPlayer audioPlayer, boolean seeking) {
        audioPlayer.seeking = seeking;
    }
    static void setDurationSeconds(JGAudioPlayer audioPlayer, int durationSeconds) {
        audioPlayer.durationSeconds = durationSeconds;
    }
    static void setDisplayedSeconds(JGAudioPlayer audioPlayer, int displayedSeconds) {
        audioPlayer.displayedSeconds = displayedSeconds;
    }
    static void setPrepared(JGAudioPlayer audioPlayer, boolean prepared) {
        audioPlayer.prepared = prepared;
    }
    static void setDurationText(JGAudioPlayer audioPlayer, String text) {
        audioPlayer.durationText = text;
    }
    static void updateProgress(JGAudioPlayer audioPlayer, int pos) {
        audioPlayer.setProgress(pos);
    }
    static String formatProgress(JGAudioPlayer audioPlayer, int seconds, int totalSeconds) {
        return audioPlayer.formatProgressText(seconds, totalSeconds);
    }
    static String formatTimeOf(JGAudioPlayer audioPlayer, int seconds) {
        return audioPlayer.formatTime(seconds);
    }
    static void refreshProgress(JGAudioPlayer audioPlayer) {
        audioPlayer.startProgressUpdates();
    }












    // ---------------------------------------------------------------------------------------------
    // other private methods.
    private String formatProgressText(int seconds, int totalSeconds) {
        // With a %s template the label shows the current and total time as m:ss strings (125 s of
        // a 210 s file gives 2:05 and 3:30) and stays empty until durationText is set. Otherwise
        // the template receives the raw seconds as two integers.
        if (formatHasPlaceholder) {
            return TextManager.isEmpty(durationText)?
                    "" :
                    String.format(
                            timeFormat,
                            formatTime(seconds), durationText
                    );
        }
        return String.format(
                timeFormat,
                seconds,
                totalSeconds
        );
    }














    /**
     * Minutes and zero-padded seconds, e.g. 125 gives 2:05 and 59 gives 0:59; minutes are not
     * wrapped into hours, so 3700 gives 61:40.
     */
    private String formatTime(int totalSeconds) {
        return String.format(
                Locale.getDefault(),
                "%d:%02d",
                totalSeconds / 60,
                totalSeconds % 60
        );
    }

    /**
     * Any child may be absent from the layout, so each lookup is null-checked and later code
     * treats a null view as missing.
     */
    private void bindViews() {
        initialized = true;
        seeking = false;

        formatHasPlaceholder = false;
        progressName = findViewById(R.id.audioProgressName);
        if (progressName != null) {
            // The label's layout text is the format template; the label is cleared so the raw
            // template never shows.
            timeFormat = progressName.getText().toString();
            formatHasPlaceholder = timeFormat.contains("%s");
            progressName.setText(null);
        }

        playButton = findViewById(R.id.btnPlayPause);
        toggleButton = findViewById(R.id.btnOnOff);
        rewindButton = findViewById(R.id.btnRewind);
        // Applies the current flags to the buttons found only now, since play or setPlayerEnabled
        // may have run before binding.
        ViewUtils.setSelectedState(playButton, playing);
        ViewUtils.setSelectedState(toggleButton, playerEnabled);
        if(rewindButton != null) {
            rewindButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An unprepared player is not sought. If playback is already on, play does
                    // nothing and the seek alone restarts the file.
                    if (isPrepared(JGAudioPlayer.this)) {
                        getMediaPlayer(JGAudioPlayer.this).seekTo(0);
                    }
                    play();
                }
            });
        }

        if(playButton != null) {
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlaying(JGAudioPlayer.this)) {
                        pause();
                    } else {
                        play();
                    }
                }
            });
        }

        if(toggleButton != null) {
            toggleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning on starts playback, or queues it until prepared; turning off stops
                    // and rewinds to 0.
                    setPlayerEnabled(!isPlayerEnabled(JGAudioPlayer.this));
                    if (isPlayerEnabled(JGAudioPlayer.this)) {
                        play();
                    } else {
                        stop();
                    }
                }
            });
        }

        progressBar = findViewById(R.id.progressBar);
        if(progressBar != null) {
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (getProgressName(JGAudioPlayer.this) != null) {
                        // Progress is in ms because onPrepared sets the bar's max to the duration
                        // in ms. The label changes only when the whole second does, e.g. 125400
                        // and 125900 both give 125.
                        int displaySeconds = progress / 1000;
                        if (displaySeconds != getDisplayedSeconds(JGAudioPlayer.this)) {
                            setDisplayedSeconds(JGAudioPlayer.this, displaySeconds);
                            TextView label = getProgressName(JGAudioPlayer.this);
                            label.setText(
                                    formatProgress(
                                        JGAudioPlayer.this,
                                        displaySeconds, getDurationSeconds(JGAudioPlayer.this)
                                    )
                            );
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The next handler tick then skips its reschedule, ending automatic bar
                    // updates during the drag.
                    setSeeking(JGAudioPlayer.this, true);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    // A positive or zero target is only sent to the player once prepared.
                    if (progress > 0 && isPrepared(JGAudioPlayer.this)) {
                        getMediaPlayer(JGAudioPlayer.this).seekTo(progress);
                    } else if (isPrepared(JGAudioPlayer.this)) {
                        getMediaPlayer(JGAudioPlayer.this).seekTo(0);
                    }
                    // Releasing the bar always resumes playback. seeking is cleared before
                    // refreshProgress, so the restarted chain is not cut off at its first tick.
                    play();
                    setSeeking(JGAudioPlayer.this, false);
                    refreshProgress(JGAudioPlayer.this);
                }
            });

        }

    }





    private void loadAudio(boolean autoPlay) {

        // Stopping first halts the current file and zeroes the bar before the player is reset or
        // released.
        stop();
        if (!initialized) {
            bindViews();
        }
        if(progressBar != null) {
            // Disabled until onPrepared, which re-enables it according to playerEnabled.
            progressBar.setEnabled(false);
        }

        prepared = false;
        displayedSeconds = -1;

        // A null file releases the player entirely; a later load builds a new one in initPlayer.
        if(audioFile == null) {
            release();
        } else {
            initPlayer(autoPlay);
            try {
                FileInputStream fileInputStream = new FileInputStream(audioFile);
                // The stream is closed once setDataSource returns. prepareAsync returns at once,
                // and the rest of the load happens in onPrepared.
                mediaPlayer.setDataSource(fileInputStream.getFD());
                fileInputStream.close();
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                // Any I/O failure, including a missing file, releases the player; with no player
                // the buttons only change flags.
                release();
            }
        }
    }




















    /**
     * Builds the player and its listeners once; later loads reuse it after reset(), keeping the
     * listeners. The listener reads the autoPlay value stored by the latest call.
     */
    private void initPlayer(boolean autoPlay) {
        autoPlayOnPrepared = autoPlay;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    synchronized (this) {
                        if (getProgressBar(JGAudioPlayer.this) != null) {
                            // A positive duration sets the bar's range in ms. A zero or negative
                            // one hides the bar and label and leaves durationSeconds at 0, so
                            // durationText becomes 0:00.
                            int durationMs = mp.getDuration();
                            if (durationMs > 0) {
                                setDurationSeconds(JGAudioPlayer.this, durationMs / 1000);
                                ViewUtils.setVisibilityValue(
                                        getProgressBar(JGAudioPlayer.this),
                                        View.VISIBLE
                                );
                                ViewUtils.setVisibilityValue(
                                        getProgressName(JGAudioPlayer.this),
                                        View.VISIBLE
                                );
                                getProgressBar(JGAudioPlayer.this).setMax(durationMs);
                                getProgressBar(JGAudioPlayer.this).setEnabled(
                                        isPlayerEnabled(JGAudioPlayer.this)
                                );
                            } else {
                                setDurationSeconds(JGAudioPlayer.this, 0);
                                ViewUtils.setVisibilityValue(
                                        getProgressBar(JGAudioPlayer.this),
                                        View.INVISIBLE
                                );
                                ViewUtils.setVisibilityValue(
                                        getProgressName(JGAudioPlayer.this),
                                        View.INVISIBLE
                                );
                            }
                            setDurationText(JGAudioPlayer.this, formatTimeOf(
                                    JGAudioPlayer.this,
                                    getDurationSeconds(JGAudioPlayer.this))
                            );
                        }
                        // Set before the start and seek calls below, because play checks it.
                        setPrepared(JGAudioPlayer.this, true);
                        // Play pressed during preparation only set the flag, so start here.
                        if (isPlaying(JGAudioPlayer.this)) {
                            mp.start();
                            refreshProgress(JGAudioPlayer.this);
                        }
                        // Only reload sets this. It restores the saved offset (42000 ms moves the
                        // player and bar to 42 s) and resumes only if audio was playing before
                        // release. A plain load instead plays whenever the player is enabled.
                        if (autoPlayOnPrepared) {
                            if (getSavedPosition(JGAudioPlayer.this) > 0) {
                                getMediaPlayer(JGAudioPlayer.this).seekTo(
                                        getSavedPosition(JGAudioPlayer.this)
                                );
                                updateProgress(JGAudioPlayer.this, getSavedPosition(JGAudioPlayer.this));
                            }
                            if (wasPlaying(JGAudioPlayer.this)) {
                                play();
                            }
                        } else if (isPlayerEnabled(JGAudioPlayer.this)) {
                            play();
                        }
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The end of the file rewinds to 0 and clears the playing state, so the next
                    // play starts over.
                    stop();
                }
            });
        } else {
            // Reset returns the reused player to the idle state so setDataSource can be called
            // again; the listeners stay attached.
            mediaPlayer.reset();
        }
    }
















    private void startProgressUpdates() {
        // Without a bar or label there is nothing to refresh.
        if (progressBar == null && progressName == null) {
            return;
        }
        progressHandler.sendEmptyMessage(ProgressHandler.UPDATE_PROGRESS);
    }














    private void stopProgressUpdates() {
        // Removes any queued tick, ending the chain at once rather than at its next check.
        progressHandler.removeMessages(ProgressHandler.UPDATE_PROGRESS);
    }

    public synchronized void pause() {
        // A pause before preparation only clears the flag, so onPrepared will not start playback.
        if (playing) {
            playing = false;
            ViewUtils.setSelectedState(playButton, false);
            if(mediaPlayer != null && prepared) {
                mediaPlayer.pause();
                stopProgressUpdates();
            }
        }
    }

    /**
     * If not yet prepared, only the flag and button change. onPrepared then starts the player
     * because the flag is already set.
     */
    public synchronized void play() {
        if (!playing) {
            playing = true;
            ViewUtils.setSelectedState(playButton, true);
            if (mediaPlayer != null && prepared) {
                mediaPlayer.start();
                startProgressUpdates();
            }
        }
    }

    public synchronized void release() {
        if (mediaPlayer != null) {
            // stop runs first, while the player still exists, to clear the playing state and the
            // bar.
            stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
    }

    public synchronized void reload() {
        if (audioFile != null) {
            // autoPlay true makes onPrepared restore the savedPosition and playing state recorded
            // by the last saveStateAndRelease.
            loadAudio(true);
        }
    }

    public synchronized void saveStateAndRelease() {
        playingBeforeRelease = playing;
        // With no player, or a disabled one, position 0 is saved, so reload starts from the
        // beginning.
        if(mediaPlayer == null || (!playerEnabled)) {
            savedPosition = 0;
        } else {
            savedPosition = mediaPlayer.getCurrentPosition();
        }
        release();
    }

    public void loadAudioFile(File file, boolean enabled) {
        // The flag is set before loading so onPrepared can start playback when enabled is true.
        setPlayerEnabled(enabled);
        audioFile = file;
        loadAudio(false);
    }

    public synchronized void stop() {
        // Unlike pause, the rewind and the zeroed bar happen even when nothing was playing.
        if (playing) {
            playing = false;
            ViewUtils.setSelectedState(playButton, false);
            if (mediaPlayer != null && prepared) {
                stopProgressUpdates();
                mediaPlayer.pause();
            }
        }
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
        }
        setProgress(0);
    }

    public JGAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setProgress(int progress) {
        if(this.progressBar != null) {
            this.progressBar.setProgress(progress);
        }
    }

    /**
     * Always loads disabled, so the new file is prepared but does not start by itself.
     */
    public synchronized void setAudioFile(File audioFile) {
        setPlayerEnabled(false);
        this.audioFile = audioFile;
        loadAudio(false);
    }

    public void setPlayerEnabled(boolean enabled) {
        // Changes only the flag and control states; callers start or stop playback themselves, as
        // the toggle listener does.
        this.playerEnabled = enabled;
        ViewUtils.setSelectedState(toggleButton, enabled);
        ViewUtils.setEnabledState(rewindButton, enabled);
        ViewUtils.setEnabledState(playButton, enabled);
        ViewUtils.setEnabledState(progressBar, enabled);
    }
}
