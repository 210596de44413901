package co.midalor.unity;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import com.unity3d.player.UnityPlayer;

/**
 * Helpers shared by the Unity bridge: string forms of values and the callbacks that send
 * pipe-separated "pid|..." messages back to the game.
 */
public class MidaLorStatics
{
	/**
	 * Appends the value (nothing for null) followed by the separator token (nothing for null).
	 */
	public static void SafeAppend(StringBuilder builder, String value, String token)
	{
		// With value "a" and token "|" this appends "a|"; a null value still appends the
		// separator, so later fields keep their places.
		if (value != null) builder.append(value);
		if (token != null) builder.append(token);
	}

	/**
	 * "true" or "false".
	 */
	public static String BoolToString(boolean value)
	{
		return value ? "true" : "false";
	}

	/**
	 * The error's message, or "" when there is no error.
	 */
	public static String ErrorToString(RaveException error)
	{
		// An error whose message is null gives null, which String.format prints as "null".
		return error == null ? "" : error.getMessage();
	}

	/**
	 * Sends "pid|error" to the game's method; the error part is empty on success.
	 */
	public static void UnityCompletionCallback(String module, String method, String pid, RaveException error)
	{
		// For pid "init" with no error this sends "init|", the text the tests wait for.
		UnityPlayer.UnitySendMessage(module, method, String.format("%s|%s", pid, ErrorToString(error)));
	}

	/**
	 * Sends "pid|error" when a scene closes; whether it was canceled is not sent.
	 */
	public static void UnitySceneCallback(String module, String method, String pid, RaveException error)
	{
		// Same format as UnityCompletionCallback, so the game can parse both the same way.
		UnityPlayer.UnitySendMessage(module, method, String.format("%s|%s", pid, ErrorToString(error)));
	}

	/**
	 * A completion listener that reports through UnityCompletionCallback.
	 */
	public static RaveCompletionListener CompletionCallback(final String module, final String method, final String pid)
	{
		return new RaveCompletionListener()
		{
			@Override
			public void onComplete(RaveException error)
			{
				UnityCompletionCallback(module, method, pid, error);
			}
		};
	}
}
