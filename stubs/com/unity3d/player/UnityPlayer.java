/*
 * Stand-in for the Unity engine's player view, which is not part of this project. It draws nothing
 * and keeps what the host activity hands it.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends View
{
	public final List<InputEvent> events = new ArrayList<InputEvent>();
	public Configuration configuration = null;
	public boolean hasFocus = false;
	public boolean paused = false;
	public boolean quit = false;
	private final Bundle settings = new Bundle();

	public UnityPlayer(Context context)
	{
		super(context);
	}

	public Bundle getSettings() { return settings; }

	public boolean injectEvent(InputEvent event)
	{
		events.add(event);
		return true;
	}

	public void configurationChanged(Configuration newConfig) { configuration = newConfig; }
	public void windowFocusChanged(boolean focus) { hasFocus = focus; }
	public void pause() { paused = true; }
	public void resume() { paused = false; }
	public void quit() { quit = true; }
}
