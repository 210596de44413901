/*
 * Bridges calls from Unity scripts to the Big Fish scene pack and sends each outcome back to Unity
 * with UnitySendMessage. Every entry point takes a target object name, a method name and a pid,
 * and the pid is the first field of the pipe-delimited reply. Scene and initialization work is
 * posted to the Android UI thread, so these methods return before anything is shown or reported.
 * Login, account-info and sign-up scenes reply through UnitySignUpCallback with their sign-up
 * data. The other paths reply through the MidaLorStatics helpers or UnityCALEventListener.
 */
package co.midalor.unity;

import android.app.Activity;

import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishSignUpListener;
import co.midalor.bigfishscenepack.ui.scene.impl.FindFriendsScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.ui.RaveSceneListener;

import com.unity3d.player.UnityPlayer;

public class BigFishStatics 
{
	// Serializes a BigFish sign up data instance into a delimited string
	public static String BigFishSignUpDataToString(BigFishSignUpData data)
	{
		// A null instance becomes the literal NULL, so the third field of a sign-up reply is never
		// empty just because the scene returned no data.
		if (data == null) return "NULL";
		StringBuilder builder = new StringBuilder();
		
		// The same token goes with each of the three values, always in the order newsletter, COPPA
		// check, birth year, so any reader on the Unity side must split them in that order.
		String token = "<BigFishSignUpData>";
		MidaLorStatics.SafeAppend(builder, MidaLorStatics.BoolToString(data.acceptedNewsletter), token);
		MidaLorStatics.SafeAppend(builder, MidaLorStatics.BoolToString(data.passedCoppaCheck), token);
		MidaLorStatics.SafeAppend(builder, data.birthYear, token);
		
		return builder.toString();
	}
	
	// Callback helper for scenes that report sign up data
	public static void UnitySignUpCallback(String module, String method, String pid, RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception)
	{
		// The reply has four fields, pid|result ordinal|sign-up data|error. For example, pid 7, a
		// result whose ordinal is 0 and null data give 7|0|NULL| followed by the error text. The
		// result must not be null, because ordinal() is called on it. The number depends on the
		// enum's declaration order, so reordering RaveCallbackResult changes what Unity receives.
		UnityPlayer.UnitySendMessage(module, method, String.format("%s|%s|%s|%s", 
																   pid, 
																   result.ordinal(), 
																   BigFishSignUpDataToString(signUpData),
																   MidaLorStatics.ErrorToString(exception)));
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Makes the initializeScenePack(...) call 
	///////////////////////////////////////////////////////////////////////////
	
	public static void BigFishInitialize(final String module, final String method, final String pid) 
	{
		// Initialization runs later on the UI thread, and its outcome reaches Unity only when the
		// completion listener fires.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
		    public void run() 
		    {
		        BigFishScenePack.initializeScenePack(UnityPlayer.currentActivity.getApplicationContext(), new RaveCompletionListener() 
		        {
					@Override
					public void onComplete(RaveException error)
					{
						// The error may be null on success, and MidaLorStatics turns it into the
						// reply string.
						MidaLorStatics.UnityCompletionCallback(module, method, pid, error);
					}
				});
		        // The game's activity started before the SDK tracked activities; it is the current one.
		        MidaLor.onStart(UnityPlayer.currentActivity);
		    }
		});
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Big Fish specific scenes
	///////////////////////////////////////////////////////////////////////////
	
	// Shows the login scene
	public static void BigFishShowLoginScene(final String module, final String method, final String pid)
	{
		// The activity is read once, at call time, so the scene is built on that activity even if
		// another one becomes current before the runnable runs.
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() 
		{
		    public void run() 
		    {
		    	RaveLoginScene scene = new RaveLoginScene(activity);
		    	scene.setListener(new BigFishSignUpListener()
				{	
					@Override
					public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signupData, RaveException exception)
					{
						UnitySignUpCallback(module, method, pid, result, signupData, exception);
					}
				});
		    	scene.show();
		    }
		});
	}
	
	/**
	 * Shows the account info scene and reports its result and sign-up data just as the login scene
	 * does.
	 */
	public static void BigFishShowAccountInfoScene(final String module, final String method, final String pid)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() 
		{
		    public void run() 
		    {
		    	RaveAccountInfoScene scene = new RaveAccountInfoScene(activity);
		    	scene.setListener(new BigFishSignUpListener()
				{	
					@Override
					public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signupData, RaveException exception)
					{
						UnitySignUpCallback(module, method, pid, result, signupData, exception);
					}
				});
		    	scene.show();
		    }
		});
	}
	
	// Shows the find friends scene
	public static void BigFishShowFindFriendsScene(final String module, final String method, final String pid)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() 
		{
		    public void run() 
		    {
		    	FindFriendsScene scene = new FindFriendsScene(activity);
				scene.setListener(new RaveSceneListener()
				{
					@Override
					public void onSceneComplete(boolean canceled, RaveException error)
					{
						// Only the error is forwarded; the canceled flag never reaches Unity.
						MidaLorStatics.UnitySceneCallback(module, method, pid, error);
					}
				});
				scene.show();
		    }
		});
	}
	
	/**
	 * Returns true without checking anything.
	 */
	public static boolean BigFishShouldShowFindFriendsScene()
	{
		return true;
	}
	
	// Shows the sign up email scene
	public static void BigFishShowSignUpEmailScene(final String module, final String method, final String pid)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() 
		{
		    public void run() 
		    {
		    	RaveSignUpEmailScene scene = new RaveSignUpEmailScene(activity, null);
		    	scene.setListener(new BigFishSignUpListener()
				{	
					@Override
					public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signupData, RaveException exception)
					{
						UnitySignUpCallback(module, method, pid, result, signupData, exception);
					}
				});
		    	scene.show();
		    }
		});
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Cross app login support
	///////////////////////////////////////////////////////////////////////////
	
	// Sets the cross app login callback listener
	public static void MidaLorRegisterCALEventListener(final String module, final String method, final String pid)
	{
		// Registration runs on the calling thread, not the UI thread. Every later event is sent to
		// the module, method and pid captured here.
		BigFishScenePack.registerCALEventListener(new BigFishScenePack.BFCALEventListener()
		{
			@Override
			public void onEvent(String event)
			{
				UnityCALEventListener(module, method, pid, event);
			}
		});
	}
	
	// Handles cross app login events
	private static void UnityCALEventListener(String module, String method, String pid, String event)
	{
		// The reply has two fields; for example, pid 3 and event x are sent as 3|x.
		UnityPlayer.UnitySendMessage(module, method, String.format("%s|%s", pid, event));
	}
	
	// Checks for a cross app login
	public static void MidaLorCheckCrossAppLogin(final String module, final String method, final String pid)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
		    public void run() 
		    {
		    	// The listener comes from MidaLorStatics, so this check reports back to Unity in
		    	// the same way as other completion results.
		    	BigFishScenePack.checkCrossAppLogin(MidaLorStatics.CompletionCallback(module, method, pid));
		    }
		});
	}
}
