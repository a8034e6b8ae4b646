/*
 * Cordova plugin that plays a video in a floating, non-focusable dialog placed at caller-given
 * coordinates. It also copies a bundled asset video to a file and answers status queries. execute
 * dispatches on the action string. The play action hands off to playVideo on the UI thread, which
 * wires a seek bar, a play/pause button, a tap-to-toggle control bar and a once-per-second
 * progress timer. The dialog, video view, timer executor, last play context and the flag,
 * errorFlag and isPause values are static and shared. closeDialog stops the timer and dismisses
 * the dialog; it runs before each new play, on completion and on error.
 */
package com.brabetor.plugins.openmz;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.brabetor.edustore.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoPlugin extends CordovaPlugin {
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_CLOSE = "close";
	public static final String ACTION_FLAG = "flag";
	public static final String ACTION_ERROR_FLAG = "errorFlag";
	public static final String ACTION_INIT = "init";
	public static final String ACTION_PAUSE_FLAG = "pauseFlag";
	
	public static final String ACTION_WINDOW_FLAG="windowFlag";
	/**
	 * True once playVideo finishes setup, false after closeDialog dismisses a showing dialog;
	 * reported by the windowFlag action.
	 */
	public static boolean flag = false;
	/**
	 * Set by the player's error listener and reset to false at the start of each play.
	 */
	public static boolean errorFlag = false;
	public static boolean isPause = false;
	
	private LinearLayout progress;
	private boolean mediaControllerVisible = false;
	private ImageView playButton;
	private View mediaControllerLayout;
	private SeekBar videoSeekBar;
	private TextView totaltime;
	private static VideoView videoView;
	private FrameLayout vLayout;
	public static Dialog dialog;
	private Handler handler;
	/**
	 * Static and set by every play call. The completion and error listeners of the video that is
	 * playing report to the context of the play call that started it.
	 */
	private static CallbackContext cc;
	
	private static ScheduledExecutorService scheduledExecutorService;
	@Override
	public boolean execute(String action, final JSONArray data,
			CallbackContext callbackContext) {
		if (ACTION_PLAY.equals(action)) {
			// Only play replaces the context that playback events are sent to; the status queries
			// leave it to the playing video.
			cc = callbackContext;
			try {
				// Arguments in order: name, type ("0" remote path, "1" local URI), left, top,
				// height, width. A missing or mistyped entry throws JSONException and leads to the
				// error result below.
				final String videoName = data.getString(0);
				final String type = data.getString(1);//type为1,表示本地，为0表示远程
				final int left=data.getInt(2);
				final int top=data.getInt(3);
				final int height=data.getInt(4);
				final int width=data.getInt(5);
				Intent it=new Intent("android.video.play");
				it.putExtra("videofilename", videoName) ;

				it.putExtra("left", left+500) ;
				it.putExtra("top", top+500) ;
				it.putExtra("height", height);
				it.putExtra("width", width);
				it.putExtra("type", type);

				// The views must be built on the UI thread, so execute returns true before
				// playback has started or failed.
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						playVideo(left,top,height,width,type, videoName);
					}
				});
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				PluginResult result = new PluginResult(
						PluginResult.Status.ERROR, "播放出错！");
				callbackContext.sendPluginResult(result);
				callbackContext.error("播放出错！");
			}
		}else if (ACTION_INIT.equals(action)) {
			try {
				// Copies the asset named inFileName to outFileName only when the output file does
				// not exist yet, creating its parent directories first.
				String inFileName=data.getString(0);
				String outFileName=data.getString(1);
				File f=new File(outFileName);
				if(!f.exists()){
					// The parent is everything before the last "/", so "/sdcard/v/a.mp4" gives
					// "/sdcard/v". A name with no "/" makes substring throw, which the catch turns
					// into the error result.
					String path=outFileName.substring(0,outFileName.lastIndexOf("/"));
					File d=new File(path);
					if(!d.exists()){
						d.mkdirs();
					}
					this.copyVideoFile(inFileName,outFileName);
				}
				
				PluginResult result = new PluginResult(PluginResult.Status.OK,true);
				callbackContext.sendPluginResult(result);
				callbackContext.success();
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				PluginResult result = new PluginResult(
						PluginResult.Status.ERROR,false);
				callbackContext.sendPluginResult(result);
				callbackContext.error("初始化失败！");
			}
		}else if (ACTION_CLOSE.equals(action)) {
			this.closeDialog();
			PluginResult result = new PluginResult(
					PluginResult.Status.OK);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
		} else if (ACTION_FLAG.equals(action)) {
			// Reports whether the current video view is playing; false before any play.
			PluginResult result = new PluginResult(
					PluginResult.Status.OK, this.isPlaying());
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		}else if(ACTION_ERROR_FLAG.equals(action)){
			PluginResult result = new PluginResult(
					PluginResult.Status.OK, errorFlag);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		}else if(ACTION_PAUSE_FLAG.equals(action)){
			PluginResult result = new PluginResult(
					PluginResult.Status.OK, isPause);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		}else if(ACTION_WINDOW_FLAG.equals(action)){
			PluginResult result = new PluginResult(
					PluginResult.Status.OK, flag);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		}else {
			PluginResult result = new PluginResult(
					PluginResult.Status.ERROR, "无效的动作！");
			callbackContext.sendPluginResult(result);
			callbackContext.error("无效的动作！");
		}
		return false;

	}
	/**
	 * 播放视频
	 */

	public synchronized void playVideo(int left,int top,int height,int width,final String type, final String videoPath) {

		// Any exception during setup is only logged, so the play caller then gets no result.
		try {
			// A video that is still showing is closed first, with its timer.
			closeDialog();
			errorFlag = false;
			isPause = false;
			LayoutInflater inflater = cordova.getActivity().getLayoutInflater();
			View localView = inflater.inflate(R.layout.video, null);

			videoView = (VideoView) localView.findViewById(R.id.videoView);

			// A new two-thread timer executor is made for each play; closeDialog shuts down the
			// previous one.
			scheduledExecutorService = Executors.newScheduledThreadPool(2);

			// Created on the UI thread, so the timer's posted updates touch the views on that
			// thread.
			handler = new Handler();

			this.progress = (LinearLayout) localView
					.findViewById(R.id.progress);
			totaltime = (TextView) localView.findViewById(R.id.totaltime);
			videoSeekBar = (SeekBar) localView
					.findViewById(R.id.videoSeekBar);

			videoSeekBar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Only user drags seek. The target is progress/max × duration; for
							// example, 50 of 100 on a 120000 ms video seeks to 60000 ms.
							if (fromUser) {
								videoView.seekTo((int) (progress * 1.0
										/ seekBar.getMax() * videoView
										.getDuration()));
								seekBar.setProgress(progress);
							}
						}
					});

			playButton = (ImageView) localView.findViewById(R.id.playButton);
			playButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (videoView.isPlaying()) {
						videoView.pause();
						isPause = true;
						playButton.setImageResource(R.drawable.vp_play_shadow);
					} else {
						videoView.start();
						isPause = false;
						playButton.setImageResource(R.drawable.vp_pause_shadow);
					}
				}
			});
			mediaControllerLayout = localView
					.findViewById(R.id.mediaControllerLayout);

			vLayout = (FrameLayout) localView.findViewById(R.id.vLayout);

			vLayout.setOnClickListener(videoViewOnClickListener);
			// 准备视频
			videoView
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							// Playback starts as soon as the video is prepared. The sleep then
							// blocks the UI thread for 400 ms before the loading indicator is
							// hidden.
							mp.start();
							// 准备完毕隐藏进度条
							try {
								Thread.sleep(400);
								progress.setVisibility(View.INVISIBLE);
								// The first tick is 1 s after preparation, then one every second;
								// each tick posts to the handler and updates only while the video
								// is playing.
								scheduledExecutorService
										.scheduleAtFixedRate(new Runnable() {
											public void run() {
												handler.post(new Runnable() {
													public void run() {
														if (videoView
																.isPlaying()) {
															float currPs = videoView
																	.getCurrentPosition();
															int duration = videoView
																	.getDuration();
															totaltime
																	.setText(getTimeFormatValue(duration));
															// currPs is a float, so the division is not
															// truncated to zero; 30000 of 120000 ms on a max of
															// 100 sets progress 25.
															videoSeekBar
																	.setProgress((int) (currPs
																			/ duration * videoSeekBar
																			.getMax()));
														}
													}
												});
											}
										}, 1000, 1000, TimeUnit.MILLISECONDS);
							} catch (Exception e) {
								closeDialog();
								cc.error("1");
								e.printStackTrace();
							}
						}
					});
			// 播放完毕
			videoView
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// On completion the dialog is closed and the last play context
							// receives OK with the value 1.
							closeDialog();
							PluginResult result = new PluginResult(
									PluginResult.Status.OK, 1);
							cc.sendPluginResult(result);
							cc.success();
						}
					});

			

			dialog = new Dialog(cordova.getActivity(),
					android.R.style.Theme_Translucent_NoTitleBar);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(localView);

			Window mwindow = dialog.getWindow();
			WindowManager.LayoutParams lp = mwindow.getAttributes();
			

	        // With LEFT|TOP gravity, x and y are offsets from the screen's top-left corner.
	        lp.x = left;//电影窗口在窗口的左边
	        lp.y = top;//电影窗口在窗口的顶部
	        lp.height = height;
	        lp.width = width;

	       
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			// Assigns rather than adds, so any flags the window had are replaced by
			// FLAG_NOT_FOCUSABLE alone.
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; 
			// FLAG_NOT_FOCUSABLE 视频窗口不获取焦点，按键事件交给后面的窗口

			mwindow.setAttributes(lp);
			dialog.show();

			// The source is set after the dialog is shown. A type other than "0" or "1" sets no
			// source, so nothing plays.
			if("0".equals(type)){
				// 远程
				videoView.setVideoPath(videoPath);
			}else if ("1".equals(type)) {
				// 本地
				String newvideostr = videoPath;
				// The "#packagename#" placeholder in a local path is replaced with this app's
				// package name before parsing it as a URI.
				if (videoPath.contains("#packagename#")) {
					String PACKAGE_NAME = cordova.getActivity()
							.getPackageName();
					newvideostr = videoPath.replace("#packagename#",
							PACKAGE_NAME);
				}
				videoView.setVideoURI(Uri.parse(newvideostr));
			}
			
			// The control bar is hidden unless height is exactly 40; a tap on the frame then
			// starts the toggle from hidden.
			if (height != 40) {
				mediaControllerLayout.setVisibility(View.INVISIBLE);
				mediaControllerVisible = false;
			}

			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					if ("1".equals(type)) {
						closeDialog();
					} else {
						closeDialog();
					}
					// Reports "1" to the last play context. Returning true marks the error
					// handled, so MediaPlayer does not also call the completion listener.
					cc.error("1");
					errorFlag = true;
					return true;
				}
			});

			videoView.setFocusable(true);

			videoView.requestFocus();

			// Reached only when every setup step succeeded; an exception above leaves flag
			// unchanged.
			flag = true;
		} catch (Exception e) {
			Log.e("视频播放错误", e.toString());
		}
	}

	

	/**
	 * A tap on the video frame shows or hides the control bar, tracking its state in
	 * mediaControllerVisible.
	 */
	View.OnClickListener videoViewOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (mediaControllerVisible) {
				mediaControllerLayout.setVisibility(View.INVISIBLE);
				mediaControllerVisible = false;
			} else {
				mediaControllerLayout.setVisibility(View.VISIBLE);
				mediaControllerVisible = true;
			}
		}
	};
	/**
	 * Formats milliseconds as hh:mm:ss; 3723000 ms gives 3723 s, so hours 1, minutes 62 % 60 = 2,
	 * seconds 3, giving "01:02:03".
	 */
	private static String getTimeFormatValue(long ms) {
		return MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}",
				ms / 1000 / 60 / 60, (ms / 1000 / 60) % 60, ms / 1000 % 60);
	}

	/**
	 * Acts only when a dialog exists and is showing, so calling it again or before any play does
	 * nothing. Exceptions are logged, not thrown.
	 */
	public static void closeDialog() {
		try {
			if (dialog != null && dialog.isShowing()) {
				scheduledExecutorService.shutdown();
				dialog.dismiss();
				flag = false;
			}

		} catch (Exception e) {
			Log.e("视频关闭错误", e.toString());
		}
	}

	/**
	 * False before any play, when no video view exists yet.
	 */
	public static boolean isPlaying() {
		if (videoView != null) {
			return videoView.isPlaying();
		} else {
			return false;
		}
	}
	
	/**
	 * Streams the asset in 1024-byte chunks; the loop ends when read returns 0 or -1.
	 */
	private void copyVideoFile(String fromFileName, String toFileName) throws IOException {
		InputStream myInput = cordova.getActivity().getAssets().open(fromFileName);
		OutputStream myOutput = new FileOutputStream(toFileName);
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
}
