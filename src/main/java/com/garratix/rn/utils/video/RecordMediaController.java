/*
 * Replaces the stock MediaController UI with a custom control bar for a VideoView and drives
 * playback, volume, speed, seeking and full-screen toggling from it. Everything is wired in
 * setAnchorView, which must run before setDuration, setProgress, startPlay, pause or
 * finishProcess, because those touch views found there. The VideoView's prepared callback captures
 * the MediaPlayer, sets the seek bar maximum to the duration in milliseconds and starts playback.
 * A Handler runnable then copies the playback position into the seek bar once a second while
 * playing. The seek bar's progress also serves as the finished test against the duration, and full
 * screen is delegated to the hosting RecordDetailActivity.
 */
package com.garratix.rn.utils.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.garratix.rn.R;
import com.garratix.rn.device.detail.RecordDetailActivity;

public class RecordMediaController extends MediaController {

  private ImageView fullScreenBtn;
  private TextView speedBtn;
  private ImageView playBtn;
  private ImageView pauseBtn;
  private ImageView volumeBtn;
  private TextView secondToEnd;
  private SeekBar seekBar;
  private boolean isFullScreen;
  /**
   * Null until the VideoView is prepared; the volume, speed and seek handlers check for null
   * before using it.
   */
  private MediaPlayer mediaPlayer; // use to control speed
  private final VideoView videoView;
  /**
   * Stays 0 until setDuration runs, so isFinish reports true before preparation, since progress 0
   * >= 0.
   */
  private int duration; // in ms
  private boolean isMuted;
  /**
   * The no-argument Handler binds to the looper of the thread that constructs the controller, so
   * the progress runnable runs on that thread.
   */
  private final Handler handler = new Handler();
  private final Runnable playProcess = new Runnable() {
    @Override
    public void run() {
      Log.d(RecordDetailActivity.class.getName(), "videoView.isPlaying:" + videoView.isPlaying());
      // The runnable reschedules itself only while playing, so pausing or completion ends the
      // chain. startPlay starts it again.
      if(videoView.isPlaying()){
        int currentPosition = videoView.getCurrentPosition();
        Log.d(RecordDetailActivity.class.getName(), "Current Position: " + currentPosition);
        setProgress(currentPosition);
        handler.postDelayed(this, 1000);
      }
    }
  };

  public RecordMediaController(Context context, AttributeSet attrs, VideoView videoView) {
    super(context, attrs);

    this.videoView = videoView;
  }

  public RecordMediaController(Context context, VideoView videoView) {
    super(context);

    this.videoView = videoView;
  }

  public RecordMediaController(Context context, boolean useFastForward, VideoView videoView) {
    super(context, useFastForward);

    this.videoView = videoView;
  }

  /**
   * In either orientation, the video view is sized to the full physical display from getRealSize,
   * which does not subtract the system bars.
   */
  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // 横屏
    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
      Log.d("ScreenRotation", "切换为横屏");

      Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      Point size = new Point();
      display.getRealSize(size); // or getSize(size)
      int screenHeight = size.y;
      int screenWidth = size.x;
      // Mutates the existing params and hands them back through setLayoutParams so that a new
      // layout pass is requested.
      ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
      layoutParams.height = screenHeight;
      layoutParams.width = screenWidth;
      videoView.setLayoutParams(layoutParams);
      // 重新绘制视图布局
      videoView.invalidate();

    }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
      Log.d("ScreenRotation", "切换为竖屏");

      Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      Point size = new Point();
      display.getRealSize(size); // or getSize(size)
      int screenHeight = size.y;
      int screenWidth = size.x;
      ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
      layoutParams.height = screenHeight;
      layoutParams.width = screenWidth;
      videoView.setLayoutParams(layoutParams);
      // 重新绘制视图布局
      videoView.invalidate();
    }
  }

  /**
   * 隐藏系统Action Bar
   */
  private void actionBarHide(Activity activity){
    if (activity.getActionBar() != null){
      activity.getActionBar().hide();
    }
  }

  @Override
  public void setAnchorView(View view) {

    // The superclass sets up its own control views; removeAllViews below discards them so that
    // only the inflated custom layout remains.
    super.setAnchorView(view);

    LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent, so the root's XML layout params are ignored; the explicit
    // MATCH_PARENT params on addView take their place.
    View v = inflate.inflate(R.layout.video_controller, null);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    removeAllViews();
    addView(v, layoutParams);

    seekBar = v.findViewById(R.id.seekBar);
    secondToEnd = v.findViewById(R.id.secondToEnd);
    playBtn = v.findViewById(R.id.play_btn);
    pauseBtn = v.findViewById(R.id.pause_btn);
    volumeBtn = v.findViewById(R.id.volume);
    speedBtn = v.findViewById(R.id.speed_btn);
    fullScreenBtn = v.findViewById(R.id.full_screen_btn);

    // used to control speed. setting listener and get media player.
    // !!!this module only work for API >= 23!!!
    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(RecordDetailActivity.class.getName(), "some error when play video. what:"+what+" extra:"+extra);
        // Returning false leaves the error unhandled here, so VideoView's own error handling
        // proceeds.
        return false;
      }
    });
    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mediaPlayer) {

        // Kept for the volume toggle, speed changes and precise seeking, which VideoView does not
        // expose.
        RecordMediaController.this.mediaPlayer = mediaPlayer;

        // get video total duration
        int duration = videoView.getDuration();
        Log.i(RecordDetailActivity.class.getName(), "duration:"+duration);
        // From here on, seek bar units are milliseconds, matching getCurrentPosition and seekTo.
        setDuration(duration);

        // do play action
        startPlay();
      }
    });
    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mediaPlayer) {

        // Current Position
        int currentPosition = videoView.getCurrentPosition();
        Log.i(RecordDetailActivity.class.getName(), "complete the video. ");
        Log.d(RecordDetailActivity.class.getName(), "Current Position: " + currentPosition);
        // The seek bar is forced to the end, which leaves isFinish true for the next startPlay.
        finishProcess();
      }
    });

    // 设置监听动作
    playBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startPlay();
      }
    });

    pauseBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        pause();
      }
    });

    volumeBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {

        // Taps before preparation are ignored and do not flip the mute flag.
        if (mediaPlayer == null) {
          return;
        } else {
          if (isMuted) {
            mediaPlayer.setVolume(1f, 1f);
          } else {
            mediaPlayer.setVolume(0f, 0f);
          }
          // The flag flips only after the volume change, and the icon then shows the new state:
          // mute icon when silenced.
          isMuted = !isMuted;
          if (isMuted) {
            volumeBtn.setForeground(getContext().getDrawable(R.drawable.volume_mute));
          } else {
            volumeBtn.setForeground(getContext().getDrawable(R.drawable.volume_high));
          }
        }
      }
    });

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      private boolean playFinished;
      private boolean isTouching;

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Skips updates made by code, such as the once-a-second setProgress, which would otherwise
        // seek to where playback already is.
        if (!fromUser) {
          return;
        }

        // do some operations
        Log.d(RecordMediaController.class.getName(), "progress from seekBar:" + progress);


        // SEEK_CLOSEST needs API 26 and lands on the exact frame; otherwise VideoView.seekTo is
        // used.
        if (mediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          mediaPlayer.seekTo(progress, MediaPlayer.SEEK_CLOSEST);  // use different seekTo function according to API level.
        } else {
          videoView.seekTo(progress);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        isTouching = true;
        // Records whether playback was at the end when dragging began, so the release handler can
        // tell whether the drag crossed the end.
        playFinished = isFinish();
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

        isTouching = false;
        boolean nowFinished = isFinish();
        Log.i(RecordMediaController.class.getName(), "playFinished:" + playFinished);
        Log.i(RecordMediaController.class.getName(), "nowFinished:" + nowFinished);
        // Example: a finished video dragged back to the middle gives playFinished true and
        // nowFinished false, so the replay icon reverts to play.
        if (playFinished != nowFinished) {
          if (nowFinished) {
            // now the video is finished, change forground icon to 'replay'
            playBtn.setForeground(getContext().getDrawable(R.drawable.replay));
          } else {
            playBtn.setForeground(getContext().getDrawable(R.drawable.play));
          }
        }

      }
    });

    speedBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {

        // The current speed is parsed from the button label, e.g. "1.5x" gives 1.5, so the label
        // must stay a number with an optional x.
        float currentSpeed = Float.parseFloat(speedBtn.getText().toString().replace("x", ""));

        // show speed dialog.
        SpeedSelector speedSelector = new SpeedSelector(getContext(), currentSpeed);

        speedSelector.setOnClickListener(new OnClickListener(){

          @Override
          public void onClick(View view) {
            // setting the speed and close the dialog.
            String text = ((TextView) view).getText().toString();
            float picked = Float.parseFloat(text.replace("x", ""));
            // The dialog closes only when a different speed is applied; picking the current speed,
            // or picking one before the player exists, leaves it open.
            if (picked != currentSpeed && mediaPlayer != null) {

              // audio effect cannot be enabled when state is not playing
              if(mediaPlayer.isPlaying()){
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(picked));
              }else{
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(picked));
                // when the media play is paused after the playback parameter setting will cause play continuely.
                // so it's needed to pause player again.
                mediaPlayer.pause();
              }

              speedBtn.setText(text);

              speedSelector.dismiss();
            }
          }
        });

        // popup dialog
        speedSelector.setClickedView(speedBtn).show();
      }
    });

    fullScreenBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // 隐藏状态栏和导航栏
        if (getContext() instanceof Activity) {
          ((Activity) getContext()).getWindow().getDecorView().setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
          // Only runs when hosted by an Activity, and switchFullScreen further requires that
          // Activity to be a RecordDetailActivity.
          switchFullScreen();
        }
      }
    });
  }

  @Override
  public void hide() {
    // Do nothing here! The action of hide is to avoid media controller disappear automatically.
  }

  /**
   * 切换全屏/竖屏方向
   */
  public void switchFullScreen(){

    // Throws ClassCastException if the controller lives in any other context.
    RecordDetailActivity context = (RecordDetailActivity) getContext();

    // Starts false, so the first tap enters full screen; the icon below tracks the new state.
    isFullScreen = ! isFullScreen;

    // 改变视频展示为全屏还是尺寸为宽充满，然后高自适应。
    context.setFullScreen(isFullScreen);
    Log.d(RecordMediaController.class.getName(), "isFullScreen:"+isFullScreen);

    // 变更图标样式
    if (isFullScreen) {
      fullScreenBtn.setForeground(context.getResources().getDrawable(R.drawable.full_screen_exit));
    } else {
      fullScreenBtn.setForeground(context.getResources().getDrawable(R.drawable.full_screen_enter));
    }
  }

  /**
   * Needs setAnchorView to have run, since seekBar is null before that.
   */
  public void setDuration(int duration){
    this.duration = duration;
    // update the seekBar maximum value
    seekBar.setMax(duration);
  }

  /**
   * The remaining-time label is recomputed from the seek bar, which clamps progress to its
   * maximum.
   */
  public void setProgress(int progress){
    seekBar.setProgress(progress);
    setSecondToEnd();
  }

  public void startPlay(){
    Log.d(RecordDetailActivity.class.getName(), "isPlaying:"+videoView.isPlaying());
    // Both branches call start(); the finished branch also restores the play icon in place of
    // replay. On first preparation, progress 0 is below the duration, so the resume branch runs.
    if(isFinish()){
      // 重头开始
      Log.d(RecordDetailActivity.class.getName(), "do start");
      videoView.start();
      playBtn.setForeground(getContext().getDrawable(R.drawable.play));
    }else{
      Log.d(RecordDetailActivity.class.getName(), "do resume");
      videoView.start();
    }
    Log.d(RecordDetailActivity.class.getName(), "after resume.");
    playBtn.setVisibility(View.GONE);
    pauseBtn.setVisibility(View.VISIBLE);

    // start thread to change progress every second.
    handler.postDelayed(playProcess,0);
  }

  public void pause(){
    Log.d(RecordDetailActivity.class.getName(), "pauseBtn  isPlaying:"+videoView.isPlaying());
    // playProcess is not removed here; it stops itself on its next tick because isPlaying is then
    // false.
    videoView.pause();
    playBtn.setVisibility(View.VISIBLE);
    pauseBtn.setVisibility(View.GONE);
  }

  public void finishProcess(){

    // setting progress
    seekBar.setProgress(duration);
    // hide pause icon, show play icon
    secondToEnd.setText("0:00");
    playBtn.setVisibility(View.VISIBLE);
    pauseBtn.setVisibility(View.GONE);
    playBtn.setForeground(getContext().getDrawable(R.drawable.replay));
  }

  private void setSecondToEnd(){

    int current = this.seekBar.getProgress();
    // Integer division truncates: duration 125000 ms with progress 3000 gives 122 s, shown as
    // "2:02".
    int secondsToEnd = (this.duration - current)/1000;
    int minutes = secondsToEnd / 60;
    int seconds = secondsToEnd % 60;
    String timeString = String.format("%d:%02d", minutes, seconds);

    this.secondToEnd.setText(timeString);
  }

  private boolean isFinish(){
    // Both values are 0 before setDuration, so this returns true until the video is prepared.
    return this.seekBar.getProgress()>=this.duration;
  }
}
