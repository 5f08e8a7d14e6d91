/*
 * Forwards hardware key events to script callers as "onKeyDown" and "onKeyUp" events, but only for
 * the directions a caller has asked to watch. Four registered methods set or clear the two watch
 * flags, and onKeyEvent reads those flags on every event. The key event receiver is registered in
 * the constructor, dropped in onPause and registered again in onResume. Each forwarded event
 * carries the key code and the state of six modifier keys, built by createKeyEventMap.
 */
package com.fenmero.app.api.keyboard;

import android.content.Context;
import android.view.KeyEvent;

import com.fenmero.app.api.core.ApiBase;

import java.util.HashMap;

import org.json.JSONObject;

public class Keyboard extends ApiBase
{
	/**
	 * Both flags start false, so no key events are forwarded until a watch method is called.
	 */
	private boolean watchingKeyDown = false;
	private boolean watchingKeyUp = false;
	public Keyboard(Context context)
	{
		super(context);
		registerMethod("watchKeyDown", (transactionId, params) -> watchKeyDown(transactionId, params));
		registerMethod("clearWatchKeyDown", (transactionId, params) -> clearWatchKeyDown(transactionId, params));
		registerMethod("watchKeyUp", (transactionId, params) -> watchKeyUp(transactionId, params));
		registerMethod("clearWatchKeyUp", (transactionId, params) -> clearWatchKeyUp(transactionId, params));
		registerKeyEventReceiver();
	}

	/**
	 * A new map is built for each event, and the booleans give the modifier state recorded in that
	 * event rather than the current keyboard state.
	 */
	private static HashMap createKeyEventMap(KeyEvent event)
	{
		HashMap eventJson = new HashMap();
		eventJson.put("keyCode", event.getKeyCode());
		eventJson.put("shiftKey", event.isShiftPressed());
		eventJson.put("altKey", event.isAltPressed());
		eventJson.put("functionKey", event.isFunctionPressed());
		eventJson.put("ctrlKey", event.isCtrlPressed());
		eventJson.put("symKey", event.isSymPressed());
		eventJson.put("metaKey", event.isMetaPressed());
		return eventJson;
	}

	private boolean clearWatchKeyDown(String transactionId, JSONObject params)
	{
		watchingKeyDown = false;
		return true;
	}
	private boolean clearWatchKeyUp(String transactionId, JSONObject params)
	{
		watchingKeyUp = false;
		return true;
	}
	private boolean watchKeyDown(String transactionId, JSONObject params)
	{
		watchingKeyDown = true;
		return true;
	}
	private boolean watchKeyUp(String transactionId, JSONObject params)
	{
		watchingKeyUp = true;
		return true;
	}

	@Override
	protected final void onPause()
	{
		unregisterKeyEventReceiver();
	}
	@Override
	protected final void onResume()
	{
		registerKeyEventReceiver();
	}
	@Override
	protected final void onKeyEvent(KeyEvent event)
	{
		// Actions other than ACTION_UP and ACTION_DOWN, such as ACTION_MULTIPLE, match neither
		// branch and are dropped.
		if (KeyEvent.ACTION_UP == event.getAction() && watchingKeyUp)
		{
			fireEventWithData("onKeyUp", createKeyEventMap(event));
		}
		else if (KeyEvent.ACTION_DOWN == event.getAction() && watchingKeyDown)
		{
			fireEventWithData("onKeyDown", createKeyEventMap(event));
		}
	}

}
