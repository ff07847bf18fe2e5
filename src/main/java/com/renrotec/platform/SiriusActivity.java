/*
 * Hosts the Unity player in a NativeActivity and ties its lifecycle to PlatformHelper and the
 * Bugout crash reporter. onCreate first publishes the activity in the static instance, parses
 * platform settings and starts Bugout. It then builds the window and UnityPlayer, and may hand a
 * "op" video to VideoActivity. Input, focus and configuration changes go to mUnityPlayer. Pause,
 * resume, stop and destroy reach the player and PlatformHelper in a fixed order, and version
 * fields are read from package info at the end of onCreate.
 */
package com.renrotec.platform;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.testin.agent.Bugout;
import com.testin.agent.BugoutConfig;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

public class SiriusActivity extends NativeActivity{
	/**
	 * Set at the very start of onCreate; GetSign, VideoActivity.PlayVideo callers and YijieHelper
	 * all reach the activity through it, so none of them may run before that.
	 */
	public static SiriusActivity instance = null;
	
	protected UnityPlayer mUnityPlayer;
	public String versionCode = "";
	public String versionName = "";

	private static final char[] kHexChars = "0123456789ABCDEF".toCharArray();
	/**
	 * Builds the user id Bugout reports with. The telephony device id is the first choice and
	 * stays empty if the permission is refused. Any stored guid.temp content then replaces it. If
	 * the result is still null or empty, a fresh random UUID is written to guid.temp so later
	 * launches reuse it. If file access throws, a random UUID is used for this launch only. The
	 * app key comes from custom data "Linkin".
	 */
	private void BugoutInit() {
		String akey = PlatformHelper.GetCustomData("Linkin");
		String deviceId = ""; 
		try {
    		deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}catch(SecurityException e) {
			Log.d("SiriusActivity", "Catch This Exception");
			e.printStackTrace();
		}

		try {
			// A stored guid replaces the device id; a new one is stored when no id is available
			File f = new File(getFilesDir(), "guid.temp");
			if(f.exists()){
				FileInputStream fis = new FileInputStream(f);
				// available() stands for the file length here; an empty file leaves the telephony
				// id in place.
				int filelen = fis.available();
				if (filelen > 0) {
					byte[] buffer = new byte[filelen];
					fis.read(buffer);
					deviceId = new String(buffer,"utf-8");
				}
				fis.close();
			}
			if(deviceId == null || deviceId.length() == 0){
				FileOutputStream fos = openFileOutput("guid.temp", MODE_PRIVATE);
				deviceId = UUID.randomUUID().toString();
				fos.write(deviceId.getBytes("utf-8"));
				fos.close();
			}
		} catch(Exception e) {
			Log.d("SiriusActivity", "Catch This Exception");
			e.printStackTrace();
			deviceId = UUID.randomUUID().toString(); 
		}

		Bugout.init(new BugoutConfig.Builder(this)
		.withAppKey(akey)
		.withUserInfo(deviceId)
		.withDebugModel(true)
		.withErrorActivity(true)
		.withCollectNDKCrash(true)
		.withOpenCrash(true)
		.withOpenEx(true)
		.withReportOnlyWifi(true)
		.withReportOnBack(true)
		.withQAMaster(false)
		.withCloseOption(false)
		.withLogCat(true)
		.build());
	}
    /**
     * Emits two uppercase hex digits per byte for the first count bytes, high nibble first; the
     * 0xff mask keeps negative bytes in range. For example, {0x3F, 0xA0} with count 2 gives
     * "3FA0".
     */
    private static String Byte2HexStr(byte[] b, int count) {
        
        StringBuilder ret = new StringBuilder();
        
        for (int i = 0; i < count ; i++)
        {
            ret.append(kHexChars[(b[i] & 0xff) >> 4 ]);
            ret.append(kHexChars[b[i] & 0x0f]);
        }
        return ret.toString().trim();
    }
    /**
     * Scans every installed package for this app's package name and returns its first signature as
     * a char string, or null if no package matches; it needs instance to be set.
     */
    private static String GetSign(Context context) {
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        String packageName = null;
        Log.d("PlatformHelper","GetSign");
        for(PackageInfo info : packages) {
            packageName = info.packageName;
            Log.d("PlatformHelper",packageName);
            if(packageName.equals(SiriusActivity.instance.getPackageName())) {
            	
            	Log.d("PlatformHelper",info.signatures[0].toCharsString());
            	return info.signatures[0].toCharsString();
            }
        }
        return null;
    }

    
    /**
     * Shows a dialog that cannot be dismissed except by OK, which closes this activity.
     */
    private void showMessageBox(String content) {

    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    builder.setMessage(content)
    	           .setCancelable(false)
    	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	               public void onClick(DialogInterface dialog, int id) {
    	                    finish();
    	               }
    	           });
    	    builder.show();
    }
	/**
	 * The action is bound to this app's package, so only its own service can receive it; the
	 * bundle travels as extra "op" only when non-null.
	 */
	public void StartNotificationService( Bundle op ){
		Intent intent = new Intent("com.renrotec.platform.NotificationService");
		intent.setPackage(getPackageName());
		if(op != null){
			intent.putExtra("op", op);
		}

		startService(intent);
	}
	/**
	 * Only ACTION_MULTIPLE events go straight to Unity here; the rest take normal dispatch and
	 * reach onKeyDown or onKeyUp, which inject them as well.
	 */
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Bugout sees every touch before normal dispatch, which ends in onTouchEvent handing it to
		// Unity.
		Bugout.onDispatchTouchEvent(this, event);
		return super.dispatchTouchEvent(event);
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before anything else so code called from onCreate can use
		// SiriusActivity.instance.
		instance = this;
		PlatformHelper.ParsePlatformJson();
		// A Bugout failure is only logged and does not stop startup.
		try{
			BugoutInit();
		} catch(Exception e) {
			Log.d("SiriusActivity","Bugout Init Exception!");
			e.printStackTrace();
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		// Gives back the window surface that NativeActivity claimed in super.onCreate, so the
		// UnityPlayer view can render into the content view.
		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGBX_8888);
		mUnityPlayer = new UnityPlayer(this);
		// Fullscreen by default; only an explicit false for hide_status_bar keeps the status bar.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		String op = PlatformHelper.GetCustomData("op");
		
		// A non-empty "op" value is an asset path played once by VideoActivity, with skipping
		// turned off.
		if(op.length()>0 ) 
			VideoActivity.PlayVideo(SiriusActivity.instance, op , false);
		
		try{
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_CONFIGURATIONS);
			versionName = pi.versionName;
			// An int version code of 12 becomes "12"; if the lookup fails, both fields stay "".
			versionCode = "" + pi.versionCode;
            Log.d("PlatformHelper", "versionName:" + versionName);
            Log.d("PlatformHelper", "versionCode:" + versionCode);
		}catch(Exception e){

		}
		try{
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_SIGNATURES);
			Signature signature = pi.signatures[0];
			CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cerFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
			byte[] publickey = cert.getEncoded();
		}catch(Exception e) {

		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// The player quits after the base teardown, then PlatformHelper releases its side.
		mUnityPlayer.quit();
		PlatformHelper.Destroy();
	}

	public boolean onGenericMotionEvent(MotionEvent event)
	{
		// Generic motion, key and touch events are all given to Unity, and its result is returned
		// as the handled flag.
		return mUnityPlayer.injectEvent(event);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}

	protected void onPause() {
		super.onPause();
		// Unity pauses before PlatformHelper and Bugout; onResume follows the same order.
		mUnityPlayer.pause();
		PlatformHelper.onPause();
		Bugout.onPause(this);
	}
	
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
		PlatformHelper.onResume();
		Bugout.onResume(this);
	}

	@Override  
    protected void onStop() {  
        super.onStop(); 
        // PlatformHelper is told of the stop; the Unity player has no matching call here.
        PlatformHelper.onStop();
    } 
	
	
	public boolean onTouchEvent(MotionEvent event)
	{
		return mUnityPlayer.injectEvent(event);
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Unity needs focus changes to pause or resume its own input and audio handling.
		mUnityPlayer.windowFocusChanged(hasFocus);
	} 
}
