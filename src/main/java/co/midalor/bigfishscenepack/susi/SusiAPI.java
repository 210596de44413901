/*
 * Runs account requests (password reset, sign-in, sign-up, username) against the account server
 * without blocking the caller. Each public method wraps its work in a Runnable. runTask runs that
 * Runnable on an AsyncTask worker thread, where it builds the request and makes a blocking call
 * through the SusiServer singleton. The parsed result then goes to sendResponse, which posts the
 * listener callback to the Handler created with this instance. A request that SusiServer fails to
 * complete or parse reaches the listener as a null response.
 */
package co.midalor.bigfishscenepack.susi;

import android.os.AsyncTask;
import android.os.Handler;

import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.ResponseListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.listener.UsernameListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.bigfishscenepack.susi.model.UsernameResponse;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.util.logger.RaveLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SusiAPI {

	private static final String TAG = "SusiAPI";
	
	/**
	 * Created on the first getInstance call, which also creates the Handler field, so the Handler
	 * binds to that caller's thread.
	 */
	private static SusiAPI instance;

	private String token;
	/**
	 * new Handler() binds to the Looper of the thread that builds the singleton, and Android
	 * throws if that thread has none. Every listener callback later runs on that thread.
	 */
	private Handler handler = new Handler();

	private SusiAPI() {}

	public static SusiAPI getInstance() {
		if (instance == null) {
			instance = new SusiAPI();
		}
		return instance;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void forgotPassword(final String email, final ForgotPasswordListener listener) {
		runTask(new Runnable() {

			@Override
			public void run() {
				// The email is URL-encoded into the query string, and r is null if the request or
				// the JSON mapping failed.
				ForgotPasswordResponse r = SusiServer.getInstance().get("/sallig/forgotpass/post?action=forgot_pass&email_forgot=" + enc(email), ForgotPasswordResponse.class);
				sendResponse(r, listener);
			}
		});
	}

	public void signIn(final String email, final String password, final SignInListener listener) {
		runTask(new Runnable() {

			@Override
			public void run() {
				// Both values travel as encoded query parameters of a GET, and SusiServer.get
				// appends responseformat=json after persistent=yes.
				SignInResponse r = SusiServer.getInstance()
						.get("/sallig/signin/post?action=login&email_login=" + enc(email) + "&pass=" + enc(password) + "&persistent=yes", SignInResponse.class);
				sendResponse(r, listener);
			}
		});
	}
	
	/**
	 * Builds the sign-up JSON from the email, a locale tag, the newsletter name from settings and
	 * the password. The tag is language + "_" + upper-cased region, so en and us give en_US. Any
	 * Throwable is logged and yields null, which post then sends as a request with no body.
	 */
	private JSONObject packSignUpData(final String email, final String pw) {
		JSONObject body = new JSONObject();
        try {
        	body.put("email", email);
        	RaveLocale locale = MidaLor.getLocale();
        	body.put("locale", locale.getLanguage() + "_" + locale.getRegion().toUpperCase());
        	body.put("newsletter", RaveSettings.get("BigFishSettings.General.NewsletterName"));
        	body.put("pass", pw);
        } catch(Throwable t) {
        	body = null;
            RaveLog.e(TAG, "Error creating request JSON", t);
        }
        return body;
	}
	

	public void signUp(final String email, final String pw,	final SignUpListener listener) {
		runTask(new Runnable() {

			@Override
			public void run() {
				// packSignUpData runs here on the worker thread, not on the caller's thread.
				SignUpResponse r = SusiServer.getInstance()
						.post("/api/rave/signup", packSignUpData(email, pw), SignUpResponse.class);
				sendResponse(r, listener);
			}
		});
	}

	public void signUp(final String email, final String pw,	final boolean optIn, final SignUpListener listener) {
		runTask(new Runnable() {

			@Override
			public void run() {
				// If packSignUpData returned null, the put below throws and the catch leaves body
				// null. The request still goes out, with no entity. optIn true is sent as "yes".
				JSONObject body = packSignUpData(email, pw);
		        try {
		        	body.put("optIn", optIn ? "yes" : "no");
		        } catch(Throwable t) {
		        	body = null;
		            RaveLog.e(TAG, "Error creating request JSON", t);
		        }
				SignUpResponse r = SusiServer.getInstance()
						.post("/api/rave/signup", 
								body,
								SignUpResponse.class);
				sendResponse(r, listener);
			}
		});
	}

	public void userName(final String username, final UsernameListener listener) {
		runTask(new Runnable() {

			@Override
			public void run() {
				UsernameResponse r = SusiServer.getInstance()
						.get("/sallig/username/post?action=upgrade&step=2&username=" + enc(username), UsernameResponse.class);
				sendResponse(r, listener);
			}
		});

	}

	private String enc(String s) {
		try {
			s = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			RaveLog.e(TAG, "Unsupported Encoding", e);
		}
		return s;
	}

	/**
	 * Runs task on an AsyncTask worker via the default executor. No result is kept, and an
	 * exception thrown by task is not caught here.
	 */
	public void runTask(final Runnable task) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				task.run();
				return null;
			}
		}.execute();
	}

	/**
	 * Posting through handler moves the callback from the worker thread to the Handler's thread. A
	 * null listener drops the response, and response itself may be null.
	 */
	private <T> void sendResponse(final T response, final ResponseListener<T> listener) {
		if (listener != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.onResponse(response);
				}
			});
		}
	}

}
