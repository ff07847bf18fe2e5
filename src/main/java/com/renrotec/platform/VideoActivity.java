/*
 * Plays one asset video full screen in landscape, launched through PlayVideo. The static videopath
 * and skipenable fields carry the request from the caller to the new activity. onCreate registers
 * the activity as the surface callback, and surfaceCreated then marks the holder ready and calls
 * VideoPlay to open the asset and start a MediaPlayer. Completion, a player error, an IOException,
 * or a tap while skipping is allowed all finish the activity with the same transition animation.
 */
package com.renrotec.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.renrotec.R;

import java.io.FileDescriptor;
import java.io.IOException;

public class VideoActivity extends Activity implements View.OnClickListener, SurfaceHolder.Callback,MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener {
	protected SurfaceHolder holder;
	protected MediaPlayer mediaplayer;
	protected boolean holderready = false;
	/**
	 * Static because the launching Intent carries no extras; each PlayVideo call overwrites both
	 * values.
	 */
	static String videopath = null;
	static boolean skipenable = false;

	static final int kREQUEST_CODE = 1;

	/**
	 * Stores the path and skip flag before starting the activity; the same animation is used for
	 * entering and leaving.
	 */
	public static void PlayVideo(Activity activity, String path, boolean enableskip  ) {
		videopath = path;
		skipenable = enableskip;
		Intent intent = new Intent(activity, VideoActivity.class);
		activity.startActivity(intent );
		activity.overridePendingTransition(R.anim.videoactivity, R.anim.videoactivity);
	}
	/**
	 * Plays only after surfaceCreated has marked the holder ready. A null path plays nothing. A
	 * recreated surface takes over the player already there.
	 */
	void VideoPlay( ) {
		if( !holderready )
			return ;
		if(mediaplayer != null) {
			mediaplayer.setDisplay(holder);
			return ;
		}
		if(videopath != null) {
			mediaplayer = new MediaPlayer();
			mediaplayer.setOnCompletionListener(this);
			mediaplayer.setOnErrorListener(this);
			try {
				AssetFileDescriptor fd = getAssets().openFd(videopath);
				FileDescriptor descriptor = fd.getFileDescriptor();
				Log.d("SiriusActivity", descriptor.toString() );
				// Order matters: source, then display, then prepare, then start; setDisplay before
				// prepare lets video frames go to the surface from the first frame.
				mediaplayer.reset();
				mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
				// Offset and length pick out this asset's bytes inside the file behind the
				// descriptor, which may hold other data.
				mediaplayer.setDataSource(descriptor, fd.getStartOffset(),fd.getLength());
				fd.close();
                mediaplayer.setDisplay(holder);
				mediaplayer.prepare();
				mediaplayer.start();
			} catch(IOException e) {
				// An IOException closes the activity as a player error does.
				Log.d("SiriusVideoActivity Error", e.toString());
				onError(mediaplayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}
	@Override  
    protected void onDestroy() {  
        super.onDestroy();  
        
        if(mediaplayer != null) { 
        	mediaplayer.release();  
        	mediaplayer = null;  
        }
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed so the video cannot be left early; any other key returns false and is
		// left unhandled.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// preventing back key 
			return true;
		}
		return false;
	}
	@Override
	protected void onStop() {
		super.onStop();
        if(mediaplayer!=null) {
            mediaplayer.pause();
        }
	}

	@Override
	public void onClick(View view) {
		// With skipenable, a tap ends playback the same way completion does; otherwise taps are
		// ignored.
		if(skipenable) {
			onCompletion(mediaplayer);
		}
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
		overridePendingTransition(R.anim.videoactivity, R.anim.videoactivity);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Stays false until surfaceCreated, so VideoPlay does nothing before a surface exists.
		holderready = false;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.videoactivity);

		SurfaceView view = (SurfaceView)findViewById(R.id.surfaceview);
		view.setOnClickListener(this);
		
		holder = view.getHolder();
		holder.addCallback(this);

	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		finish();
		overridePendingTransition(R.anim.videoactivity, R.anim.videoactivity);
		// Returning true marks the error handled, so the player does not also call onCompletion.
		return true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (mediaplayer!=null) {
			// Playback pauses with the activity and restarts in onResume, continuing from the same
			// position.
			mediaplayer.pause();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (mediaplayer!=null) {
			mediaplayer.start();
		}
	}
 
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		Log.d("SiriusActivity", "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;  
		Log.d("SiriusActivity", "surfaceCreated");
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
		// The buffer is fixed at 1280x720 and scaled to the view size.
		holder.setFixedSize(1280, 720);
		holderready = true;
		VideoPlay();
        
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.d("SiriusActivity", "surfaceDestroyed");
		
	}

}
