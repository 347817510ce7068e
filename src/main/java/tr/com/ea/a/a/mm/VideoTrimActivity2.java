/*
 * Base activity for trimming a video: it plays a local file in ExoPlayer and keeps a clipped
 * window of it, counted in tenths of a second, in step with a range seek bar, two time-picker
 * dialogs, a progress bar and a time label. setupPlayer must run first, because it creates the
 * player, views, listeners and dialogs the other methods use. The first time the player is ready,
 * the range is set to the whole video. Each later range change, by touch or through
 * notifyRangeChanged, rebuilds the clipping source and restarts playback, while a daemon timer
 * drives progressHandler to move the bar and label.
 */
package tr.com.ea.a.a.mm;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import melterix.util.TimeFormat;
import melterix.util.TimePicker;
import melterix.util.TimePickerDialog;

public abstract class VideoTrimActivity2 extends BaseVideoActivity {
    RangeSeekBar<Integer> rangeSeekBar;
    SeekBar progressBar;
    /**
     * Start of the trimmed range in tenths; the progress bar and its label count from here.
     */
    int minValue;
    TextView timeLabel;
    Uri videoUri;
    ClippingMediaSource clippingSource;
    MediaSource mediaSource;
    SimpleExoPlayer player;
    PlayerView playerView;
    int maxValue;
    /**
     * Position inside the clip, in tenths, last picked by dragging the progress bar.
     */
    int currentPosition = 0;
    /**
     * Full length in tenths; it stays 0 until the first STATE_READY, and that zero is what marks
     * the first ready event.
     */
    int durationTenths = 0;
    TimePickerDialog minPicker;
    TimePickerDialog maxPicker;
    Timer updateTimer;
    RangeSeekBar.OnRangeSeekBarChangeListener<Integer> rangeListener;

    @Override
    void releaseStickers() {
        // The player is released and the timer cancelled before the base class's own release, so
        // no further progress ticks are scheduled.
        if (player != null) player.release();
        if (this.updateTimer != null) this.updateTimer.cancel();
        super.releaseStickers();
    }

    int getMaxValue() {
        return maxValue;
    }

    int getMinValue() {
        return minValue;
    }

    /**
     * playerViewId 0 skips attaching a PlayerView. isPlaying decides whether playback starts as
     * soon as the source is prepared.
     */
    public void setupPlayer(String videoPath, int rangeSeekBarId, int playerViewId, int durationId, int progressBarId, boolean isPlaying) {
        videoUri = Uri.fromFile(new File(videoPath));
        player = ExoPlayerFactory.newSimpleInstance(this);
        if (playerViewId != 0) {
            playerView = findViewById(playerViewId);
            playerView.setPlayer(player);
        }

        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Melterix"));
        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        // An end of Long.MIN_VALUE is ExoPlayer's end-of-source marker, so at first the whole
        // video plays.
        clippingSource = new ClippingMediaSource(mediaSource, 0, Long.MIN_VALUE);

        player.setPlayWhenReady(isPlaying);

        // Repeat-all makes the clip loop, so the chosen range plays again after its end.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.prepare(clippingSource);

        rangeSeekBar = (RangeSeekBar) findViewById(rangeSeekBarId);
        timeLabel = findViewById(durationId);
        progressBar = findViewById(progressBarId);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The bar counts from the clip start, so minValue is added for the label:
                    // dragging to 30 with minValue 20 shows tenth 50.
                    currentPosition = progress;
                    timeLabel.setText(TimeFormat.formatTimeWithTenths(currentPosition + getMinValue()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback pauses while dragging. On release it seeks once and then resumes, even
                // if it was paused before.
                player.setPlayWhenReady(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Multiplying tenths by defaultValue turns them back into player milliseconds;
                // positions are relative to the clipped window.
                player.seekTo(currentPosition * TimeFormat.defaultValue);
                player.setPlayWhenReady(true);
            }
        });

        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_READY) {
                    if (VideoTrimActivity2.this.durationTenths == 0) {
                        // First time in this state: initialise the range from the video's duration
                        setMinValue(0);
                        // Duration in milliseconds divided by defaultValue gives tenths. If the
                        // video is shorter than defaultValue milliseconds, this stays 0 and the
                        // block runs again on every ready event.
                        VideoTrimActivity2.this.durationTenths = (int) (player.getDuration() / TimeFormat.defaultValue);
                        setMaxValue(VideoTrimActivity2.this.durationTenths);
                        rangeSeekBar.setRangeValues(getMinValue(), getMaxValue());
                        rangeSeekBar.invalidate();
                        progressBar.setMax(getMaxValue());
                    }
                }
            }
        });

        rangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // A negative minimum is clamped to 0. When neither end differs from the stored
                // values, nothing happens, so repeated notifications with unchanged values don't
                // restart playback.
                if (minValue < 0) minValue = 0;
                boolean updateMin = VideoTrimActivity2.this.getMinValue() != minValue;
                boolean updateMax = VideoTrimActivity2.this.getMaxValue() != maxValue;

                if (updateMin || updateMax) {
                    try {
                        VideoTrimActivity2.this.setMinValue(minValue);
                        VideoTrimActivity2.this.setMaxValue(maxValue);

                        player.setPlayWhenReady(false);
                        // A clipping source has fixed bounds, so the player is stopped and a fresh
                        // source is built instead of changing the old one.
                        player.stop();

                        ExtractorMediaSource source = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);

                        // ClippingMediaSource takes microseconds: tenths times defaultValue gives
                        // milliseconds, and times 1000L gives microseconds in long arithmetic.
                        clippingSource = new ClippingMediaSource(source, minValue * TimeFormat.defaultValue * 1000L, maxValue * TimeFormat.defaultValue * 1000L);

                        player.prepare(clippingSource);
                        player.setPlayWhenReady(true);
                    } catch (IllegalArgumentException x) {
                        // If the clip can't be built, minValue and maxValue keep the new values
                        // set above even though no new clip was prepared.
                        player.setPlayWhenReady(true);
                    }
                }
            }
        };
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeListener);

        // Views may only be touched on the UI thread, so the timer task just posts message 1 to
        // progressHandler, which does the updates on the thread it was created on. Timer(true)
        // makes the timer thread a daemon, and ticks come every 100 ms, one tenth.
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                try {
                    progressHandler.obtainMessage(1).sendToTarget();
                } catch (Exception x) {
                }
            }
        };
        updateTimer = new Timer(true);
        updateTimer.schedule(t, 100, 100);

        minPicker = new TimePickerDialog(VideoTrimActivity2.this,
                new TimePickerDialog.OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(TimePicker picker, int hour, int minute, int second, int tenths) {
                        int value = TimeFormat.toTenths(hour, minute, second, tenths);
                        // Accepts a minimum in [0, maxValue): with maxValue 50, 49 is taken and 50
                        // ignored. Either way, the dialog then closes.
                        if (value >= 0 && value < VideoTrimActivity2.this.maxValue) {
                            VideoTrimActivity2.this.rangeSeekBar.setSelectedMinValue(value);
                            notifyRangeChanged();
                        }

                        VideoTrimActivity2.this.minPicker.dismiss();
                    }
                }, 0, 0, 0, 0);

        maxPicker = new TimePickerDialog(VideoTrimActivity2.this,
                new TimePickerDialog.OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(TimePicker picker, int hour, int minute, int second, int tenths) {
                        int value = TimeFormat.toTenths(hour, minute, second, tenths);
                        // The maximum must be in (minValue, durationTenths], so it always stays
                        // above the minimum.
                        if (value > VideoTrimActivity2.this.minValue && value <= durationTenths) {
                            VideoTrimActivity2.this.rangeSeekBar.setSelectedMaxValue(value);
                            notifyRangeChanged();
                        }

                        VideoTrimActivity2.this.maxPicker.dismiss();
                    }
                }, 0, 0, 0, 0);
    }

    /**
     * The range seek bar tells its listener only about touches, so a value set from a time picker
     * is passed on here.
     */
    void notifyRangeChanged() {
        rangeListener.onRangeSeekBarValuesChanged(rangeSeekBar, rangeSeekBar.getSelectedMinValue(), rangeSeekBar.getSelectedMaxValue());
    }

    void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    /**
     * Updates only while playback is wanted. The maximum is reset on every tick because the range
     * can change between ticks, and minValue is added back because getCurrentPosition counts from
     * the clip start. Exceptions, such as those raised before setupPlayer has set the fields, are
     * swallowed.
     */
    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (player.getPlayWhenReady()) {
                    progressBar.setMax(getMaxValue() - getMinValue());
                    // The cast applies before the division, so the millisecond position is cut to
                    // int first.
                    int tenthsPlayed = (int) player.getCurrentPosition() / TimeFormat.defaultValue;
                    progressBar.setProgress(tenthsPlayed);
                    timeLabel.setText(TimeFormat.formatTimeWithTenths(tenthsPlayed + getMinValue()));
                }
            } catch (Exception x) {
            }
        }
    };

    @Override
    protected void onDestroy() {
        releaseStickers();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        releaseStickers();
        // Back goes up to the parent activity rather than the default back behaviour, after the
        // player and timer are released.
        NavUtils.navigateUpFromSameTask(this);
    }

    public void onMaxClick(View v) {
        // load the animation
        v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));

        // maxValue in tenths is split into hours, minutes, seconds and tenths, so the dialog opens
        // on the current end.
        this.maxPicker.setTime(TimeFormat.hoursOfTenths(maxValue), TimeFormat.minutesOfTenths(maxValue), TimeFormat.secondsOfTenths(maxValue), TimeFormat.tenthOf(maxValue));
        this.maxPicker.show();
    }

    public void onMinClick(View v) {
        // load the animation
        v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));

        // The same split for minValue, so the dialog opens on the current start.
        this.minPicker.setTime(TimeFormat.hoursOfTenths(minValue), TimeFormat.minutesOfTenths(minValue), TimeFormat.secondsOfTenths(minValue), TimeFormat.tenthOf(minValue));
        this.minPicker.show();
    }
}
