/*
 * Robolectric tests that launch the game activity and check what launch sets up: the static
 * instance and platform tag, the agent's context, app key and stored user id, the player view,
 * fullscreen, version and init state. They then check that input, focus, configuration and
 * lifecycle reach the player, the channel SDK stub and the agent session, that PlatformHelper
 * queries and failed switches leave the helper usable, and that VideoActivity plays and closes.
 * Static state such as SiriusActivity.instance, AgentCore.config and SFOnlineHelper.calls carries
 * over between launches, so tests clear it before reading it.
 */
package com.renrotec.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renrotec.sirius.UnityPlayerActivity;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.testin.agent.core.AgentCore;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launchReadsSettingsStartsAgentPlayerAndSdk() throws Exception
	{
		// setup() takes the activity through create, start and resume and makes it visible, so
		// everything launch does has run by the next line.
		YijieSiriusActivity activity = Robolectric.buildActivity(YijieSiriusActivity.class).setup().get();
		assertSame(activity, SiriusActivity.instance);
		assertEquals("Yijie", PlatformHelper.GetPlatformTag());
		assertSame(activity, AgentCore.config.getContext());
		assertEquals("sirius", AgentCore.config.getAppKey());
		File guid = new File(activity.getFilesDir(), "guid.temp");
		// The user id given to the agent must be exactly the text kept in guid.temp, read as
		// UTF-8.
		assertEquals(new String(Files.readAllBytes(guid.toPath()), "utf-8"), AgentCore.config.getUserInfo());
		// The player must be the first child of the content frame, which means the activity set it
		// as the content view.
		assertSame(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("1.0", activity.versionName);
		assertEquals("1", activity.versionCode);
		assertEquals(1, PlatformHelper.GetInitState());
		// "op" is empty in platform.json: no opening video.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void userIdIsKeptFromOneLaunchToTheNext()
	{
		// Two launches in one test: the second must reuse the id rather than make a new one.
		Robolectric.buildActivity(YijieSiriusActivity.class).setup();
		String first = AgentCore.config.getUserInfo();
		Robolectric.buildActivity(YijieSiriusActivity.class).setup();
		// The id is 36 characters long.
		assertEquals(36, first.length());
		assertEquals(first, AgentCore.config.getUserInfo());
	}

	@Test
	public void unityActivityNameLaunchesWithoutChannelSdk()
	{
		// calls is a static list shared by every test, so it is cleared to count only this
		// launch's calls.
		SFOnlineHelper.calls.clear();
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		assertSame(activity, SiriusActivity.instance);
		assertSame(activity, AgentCore.config.getContext());
		assertEquals("Yijie", PlatformHelper.GetPlatformTag());
		assertSame(activity.mUnityPlayer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// Launching under the Unity activity name sets up the player and agent but never calls the
		// SDK's onCreate.
		assertFalse(SFOnlineHelper.calls.contains("onCreate"));
	}

	@Test
	public void inputAndLifecycleReachPlayerSdkAndAgent()
	{
		ActivityController<YijieSiriusActivity> controller = Robolectric.buildActivity(YijieSiriusActivity.class).setup();
		YijieSiriusActivity activity = controller.get();
		UnityPlayer player = activity.mUnityPlayer;
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
		// This constructor builds an ACTION_MULTIPLE event carrying the text "ab", a different
		// path from a single key press.
		KeyEvent multiple = new KeyEvent(0, "ab", 0, 0);
		long now = SystemClock.uptimeMillis();
		MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
		// A hover move goes through dispatchGenericMotionEvent, not the touch path.
		MotionEvent motion = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 10, 10, 0);
		activity.dispatchKeyEvent(key);
		activity.dispatchKeyEvent(multiple);
		activity.dispatchTouchEvent(touch);
		activity.dispatchGenericMotionEvent(motion);
		assertTrue(player.events.contains(key));
		assertTrue(player.events.contains(multiple));
		assertTrue(player.events.contains(touch));
		assertTrue(player.events.contains(motion));
		// The agent's collector records the touch's action name followed by the activity's simple
		// class name.
		assertEquals("ACTION_DOWN YijieSiriusActivity", AgentCore.collector.action);
		activity.onWindowFocusChanged(true);
		assertTrue(player.hasFocus);
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric delivers the changed configuration to the activity, and the player must get
		// the same orientation.
		controller.configurationChange(config);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, player.configuration.orientation);

		SFOnlineHelper.calls.clear();
		// Set to null so that pause is seen to set it and resume to clear it again.
		AgentCore.sessionEnd = null;
		controller.pause();
		assertTrue(player.paused);
		assertNotNull(AgentCore.sessionEnd);
		controller.resume();
		assertFalse(player.paused);
		assertNull(AgentCore.sessionEnd);
		assertEquals(YijieSiriusActivity.class.getName(), AgentCore.collector.activity);
		// The SDK stub logs only these six callbacks, so the exact list also shows that each
		// lifecycle step reached the SDK once, in order.
		controller.pause().stop().restart().destroy();
		assertTrue(player.quit);
		assertEquals("[onPause, onResume, onPause, onStop, onRestart, onDestroy]", SFOnlineHelper.calls.toString());
	}

	@Test
	public void platformQueriesAndSwitching()
	{
		Robolectric.buildActivity(YijieSiriusActivity.class).setup();
		assertEquals("ws://localhost:810", PlatformHelper.GetPlatformAddress());
		assertEquals("{}", PlatformHelper.GetJsonPaymentId());
		assertEquals("http://localhost:8080/pay/notify", PlatformHelper.GetCustomData("NotifyUri"));
		// A key that is missing gives the empty string, not null.
		assertEquals("", PlatformHelper.GetCustomData("missing"));
		assertFalse(PlatformHelper.GetDebugMode());
		assertFalse(PlatformHelper.GetStoreDebugMode());
		assertEquals("1.0", PlatformHelper.GetGameVersion());
		assertTrue(PlatformHelper.Valid());
		assertEquals(1, PlatformHelper.GetInitStoreState());
		// Every name is followed by a comma, so a single platform still ends in one.
		assertEquals("Yijie,", PlatformHelper.GetLoginPlatformNames());
		assertEquals("Yijie", PlatformHelper.GetLoginPlatformCurrentName());
		assertEquals("Yijie", PlatformHelper.GetStorePlatformCurrentName());
		// An unknown tag leaves the helper in place.
		assertFalse(PlatformHelper.ChangeLoginPlatform("Nope"));
		// The store switch fails the same way for an unknown tag.
		assertFalse(PlatformHelper.ChangeStorePlatform("Nope"));
		assertEquals("Yijie", PlatformHelper.GetLoginPlatformCurrentName());
		assertTrue(PlatformHelper.Valid());
		assertEquals(1, PlatformHelper.GetInitState());
		// Repeating init and the other calls after launch, with null bundle and intent, must leave
		// the init state at 1.
		PlatformHelper.InitSDK();
		PlatformHelper.InitStore();
		PlatformHelper.EnterUserCenter();
		PlatformHelper.GameEntry();
		PlatformHelper.SetUserId("42");
		PlatformHelper.CallCreate(null);
		PlatformHelper.CallActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(1, PlatformHelper.GetInitState());
	}

	@Test
	public void extraDataIsStoredAndMissingKeyGivesEmpty()
	{
		// Setting the same key twice keeps the later value; this test needs no launched activity.
		PlatformHelper.SetExtraData("nickname", "Bob");
		PlatformHelper.SetExtraData("nickname", "Ann");
		PlatformHelper.SetServerId("3");
		assertEquals("Ann", PlatformHelper.GetExtraData("nickname"));
		assertEquals("3", PlatformHelper.server_id);
		assertEquals("", PlatformHelper.GetExtraData("never set"));
	}

	/**
	 * Every data source reports a 3000 ms duration, and the game starts the video through
	 * PlayVideo. The next started intent then builds a VideoActivity. The fake holder never
	 * creates a surface by itself, so surfaceCreated is called on each callback by hand; without
	 * it the player would not start.
	 */
	private static VideoActivity playVideo(String path, boolean skip)
	{
		// MediaInfo(3000, 0): a duration of 3000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Activity game = Robolectric.buildActivity(YijieSiriusActivity.class).setup().get();
		VideoActivity.PlayVideo(game, path, skip);
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video.findViewById(R.id.surfaceview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		return video;
	}

	@Test
	public void videoPlaysOnSurfaceAndClosesOnCompletionOrError()
	{
		// platform.json is used only as a file that exists to play from.
		VideoActivity video = playVideo("platform.json", false);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(video.mediaplayer).getState());
		// Coming back recreates the surface; the same player goes on.
		MediaPlayer player = video.mediaplayer;
		video.surfaceCreated(video.holder);
		assertSame(player, video.mediaplayer);
		// Running the main looper for the full 3000 ms reaches completion, which closes the video.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertTrue(video.isFinishing());

		video = playVideo("platform.json", false);
		// An error (what 1, extra 0) closes the video at once.
		shadowOf(video.mediaplayer).invokeErrorListener(1, 0);
		assertTrue(video.isFinishing());
		// A path that cannot be found finishes the activity straight away.
		assertTrue(playVideo("missing.mp4", false).isFinishing());
	}

	@Test
	public void videoTapClosesOnlyWithSkipAndBackIsSwallowed()
	{
		VideoActivity video = playVideo("platform.json", false);
		video.findViewById(R.id.surfaceview).performClick();
		// Back returns true, so the key is used up, and it does not close the video either.
		assertTrue(video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(video.isFinishing());

		// With skip set, the same tap closes the video.
		video = playVideo("platform.json", true);
		video.findViewById(R.id.surfaceview).performClick();
		assertTrue(video.isFinishing());
	}
}
