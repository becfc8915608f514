/*
 * Base for interstitial ads that holds back a caller's action until the ad has closed or could not
 * be shown. show stores the action and either runs it at once or leaves it for onAdClosed or
 * onAdFailed, which subclasses call from their ad callbacks; each of these paths ends in
 * AdHelper.onInterstitialDone. Static members are shared by all instances and manage one broadcast
 * receiver that can capture the audio item reported when playback pauses.
 */
package com.mivorio.dev634306.app653003;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
	static boolean interstitialShown = false;
	
	static Context appContext;
	
	static AudioItem pausedItem = null;
	
	/**
	 * Set this to request a capture; the receiver clears it after storing the next paused item, so
	 * each request takes only one item.
	 */
	static boolean awaitingPausedItem = false;
	
	private static AudioServiceReceiver audioReceiver = null;
	
	static void registerReceiver(Context context)
	{
		// The null check keeps a single receiver registered; further calls do nothing until
		// unregisterReceiver clears the field.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev634306.app653003.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			AudioCacheService.registerAppReceiver(context, audioReceiver, filter);
		}
	}
	
	static void unregisterReceiver(Context context)
	{
		if (audioReceiver != null)
		{
			try
			{
				context.unregisterReceiver(audioReceiver);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			
			// Cleared even when Android reports the receiver as not registered, so
			// registerReceiver can add a fresh one later.
			audioReceiver = null;
		}
	}
	
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null)
			{
				String action = intent.getAction();
				
				if ("com.mivorio.dev634306.app653003.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.mivorio.dev634306.app653003.extra.STATE");
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					
					switch (playbackState)
					{
						case Paused:
							if (awaitingPausedItem)
							{
								pausedItem = intent.getParcelableExtra("com.mivorio.dev634306.app653003.extra.CURRENT_ITEM");
								awaitingPausedItem = false;
							}
							break;
					}
				}
			}
		}
	}
	
	boolean canShow = true;
	
	protected abstract int getState();
	
	protected abstract boolean isAdLoaded(Activity activity);
	
	protected abstract boolean isAdAvailable();
	
	protected abstract boolean showAd(Activity activity);
	
	private Runnable pendingAction;
	
	protected void onBeforeShow(Activity activity)
	{
		// Subclasses may override.
	}
	
	private void runPendingAction()
	{
		if (pendingAction != null)
		{
			pendingAction.run();
			// Cleared after running so a later close or failure callback cannot run the same
			// action a second time.
			pendingAction = null;
		}
	}
	
	protected final void onAdClosed()
	{
		// A close runs the action in NONE or SHOWING, while a failure below runs it only in
		// SHOWING; in any other state the action stays stored.
		if (getState() == State.NONE || getState() == State.SHOWING)
		{
			runPendingAction();
		}
		AdHelper.onInterstitialDone();
	}
	
	protected final void onAdFailed()
	{
		if (getState() == State.SHOWING)
		{
			runPendingAction();
		}
		AdHelper.onInterstitialDone();
	}
	
	public final boolean show(Activity activity, Runnable action)
	{
		pendingAction = action;
		
		// While the ad is still loading it is not shown: the action runs immediately and false is
		// returned.
		if (getState() == State.LOADING)
		{
			runPendingAction();
			AdHelper.onInterstitialDone();
			return false;
		}
		
		boolean shown = showAd(activity);
		
		// If the ad was shown and the state is no longer LOADED, the action waits for onAdClosed
		// or onAdFailed; otherwise it runs now.
		if (!shown || getState() == State.LOADED)
		{
			runPendingAction();
			AdHelper.onInterstitialDone();
		}
		
		return shown;
	}
}
