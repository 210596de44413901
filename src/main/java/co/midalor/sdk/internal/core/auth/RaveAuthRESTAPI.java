/*
 * Builds the SDK's authentication requests and turns the JSON answers into users, session IDs,
 * merge UUIDs and connect states. Server calls go through the static request method. It queues the
 * HTTP exchange on one daemon thread, so requests run one at a time in submission order, and it
 * posts the result to the main looper. execute does the HTTP work and maps error statuses or an
 * error object into RaveException. The private adapters userListener, sidListener and
 * connectStateListener convert the data object for the typed listeners. Instance methods use the
 * core authentication only for the session ID and the meta user.
 */
package co.midalor.sdk.internal.core.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.dao.User;
import co.midalor.util.logger.RaveLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The server calls for authentication. Requests run on a background thread; each listener is
 * called exactly once, on the main thread.
 */
public class RaveAuthRESTAPI {

    private static final String TAG = "RaveAuthRESTAPI";

    /**
     * One single-thread executor serialises the requests of every instance; its daemon thread does
     * not keep the process alive.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RaveREST");
            thread.setDaemon(true);
            return thread;
        }
    });

    public interface AuthUserListener {
        void onComplete(User user, RaveException exception);
    }

    public interface AuthSidListener {
        void onComplete(String sid, RaveException exception);
    }

    public interface AuthMergeListener {
        void onComplete(String uuid, RaveException exception);
    }

    public interface AuthConnectStateListener {
        void onComplete(User user, Collection<String> changeSet, RaveConnectPlugin.ConnectState state,
                RaveException exception);
    }

    /**
     * Result of one REST call: the "data" object on success, or the error.
     */
    public interface RESTListener {
        void onComplete(JSONObject data, RaveException exception);
    }

    /**
     * The session ID is read from it at each call, not cached, so a changed session applies to the
     * next request.
     */
    private RaveCoreAuthentication core;

    public RaveAuthRESTAPI(Context context, RaveCoreAuthentication core) {
        this.core = core;
    }

    /** The requests need no context; kept for the authentication manager's setContext. */
    public void setContext(Context context) {
    }

    /**
     * The request is registered under the current session; the listener receives only the error or
     * null, and the response data is ignored.
     */
    public void registerDeviceId(String deviceId, final RaveCompletionListener listener) {
        request("POST", "/devices", core.getSessionID(), json("device_id", deviceId), new RESTListener() {

            @Override
            public void onComplete(JSONObject data, RaveException exception) {
                if (listener != null) {
                    listener.onComplete(exception);
                }
            }
        });
    }

    /**
     * Sent with no session. The new user comes back through userListener, which needs a user
     * object in the response data.
     */
    public void registerAnonymous(String extUserId, AuthUserListener listener) {
        request("POST", "/users/anonymous", null, json("ext_user_id", extUserId), userListener(listener));
    }

    public void registerUsingConnectPlugin(RaveConnectPlugin plugin, AuthUserListener listener) {
        request("POST", "/users", null, identity(plugin), userListener(listener));
    }

    /**
     * Creates a session for that user. A non-null otherSid must be a live session of the same user
     * (cross-app login).
     */
    public void createSession(String otherSid, String raveUuid, AuthSidListener listener) {
        // Both names always go into the body; json sends a null otherSid as JSON null rather than
        // leaving it out.
        request("POST", "/sessions", null, json("sid", otherSid, "uuid", raveUuid), sidListener(listener));
    }

    public void createSessionUsingConnectPlugin(RaveConnectPlugin plugin, AuthSidListener listener) {
        request("POST", "/sessions/plugin", null, identity(plugin), sidListener(listener));
    }

    public void deleteSession(final RaveCompletionListener listener) {
        request("DELETE", "/sessions", core.getSessionID(), null, new RESTListener() {

            @Override
            public void onComplete(JSONObject data, RaveException exception) {
                if (listener != null) {
                    listener.onComplete(exception);
                }
            }
        });
    }

    /**
     * Connects the plugin's account to the current user. A plugin with neither a Rave auth key nor
     * a third-party source has nothing to send: it counts as connected to the current user.
     */
    public void connectViaPlugin(RaveConnectPlugin plugin, boolean force, AuthConnectStateListener listener) {
        if (plugin.getRaveAuthKey() == null && plugin.getThirdPartySource() == null) {
            RaveConnectPlugin.ConnectState state = new RaveConnectPlugin.ConnectState();
            state.isConnected = true;
            // This path answers synchronously on the calling thread, not on the main thread
            // through request. It passes the stored user, no change set and a state with
            // isConnected set.
            listener.onComplete(core.getMetaUser().getUser(), null, state, null);
            return;
        }
        JSONObject body = identity(plugin);
        try {
            // If put fails, the error is only logged and the request still goes out without the
            // force flag.
            body.put("force", force);
        } catch (JSONException e) {
            RaveLog.e(TAG, "Error building request", e);
        }
        request("POST", "/me/connect", core.getSessionID(), body, connectStateListener(plugin, listener));
    }

    public void disconnectViaPlugin(RaveConnectPlugin plugin, AuthConnectStateListener listener) {
        request("POST", "/me/disconnect", core.getSessionID(), identity(plugin), connectStateListener(plugin, listener));
    }

    public void fetchConnectStateOf(RaveConnectPlugin plugin, AuthConnectStateListener listener) {
        request("POST", "/me/connect_state", core.getSessionID(), identity(plugin), connectStateListener(plugin, listener));
    }

    public void mergeAccountWith(RaveConnectPlugin plugin, final AuthMergeListener listener) {
        request("POST", "/me/merge", core.getSessionID(), identity(plugin), new RESTListener() {

            @Override
            public void onComplete(JSONObject data, RaveException exception) {
                String uuid = null;
                if (exception == null) {
                    // optString with a null fallback yields null when the response has no uuid.
                    // That reaches the listener as a success with a null uuid, not as an error.
                    uuid = data.optString("uuid", null);
                }
                listener.onComplete(uuid, exception);
            }
        });
    }

    /**
     * Fetches the user of that session (GET /me).
     */
    public void fetchCurrentUser(String sid, AuthUserListener listener) {
        request("GET", "/me", sid, null, userListener(listener));
    }

    /**
     * The plugin's identity in a request body: its auth key and dictionary, or its third-party
     * source and token.
     */
    private static JSONObject identity(RaveConnectPlugin plugin) {
        // The auth key takes precedence, so a plugin with both an auth key and a third-party
        // source sends only the key and its dictionary. A null dictionary is sent as an empty
        // object.
        if (plugin.getRaveAuthKey() != null) {
            return json("auth_key", plugin.getRaveAuthKey(), "auth", plugin.getRaveAuthDictionary() == null
                    ? new JSONObject() : new JSONObject(plugin.getRaveAuthDictionary()));
        }
        return json("third_party_source", plugin.getThirdPartySource(), "token", plugin.getCurrentToken());
    }

    /**
     * A JSON object from name/value pairs; a null value is sent as JSON null.
     */
    public static JSONObject json(Object... namesAndValues) {
        JSONObject body = new JSONObject();
        try {
            // Expects an even number of arguments, each name followed by its value. Example:
            // json("sid", null, "uuid", "u1") gives {"sid":null,"uuid":"u1"}.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                Object value = namesAndValues[i + 1];
                // JSONObject.put with a Java null would drop the key, so NULL is substituted to
                // keep the name in the body.
                body.put((String) namesAndValues[i], value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException e) {
            RaveLog.e(TAG, "Error building request", e);
        }
        return body;
    }

    /**
     * The values of a JSON object as strings by name; JSON nulls are left out.
     */
    public static Map<String, String> toMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> names = json.keys();
        while (names.hasNext()) {
            String name = names.next();
            // Keys whose value is JSON null are skipped, so they are absent from the map rather
            // than mapped to null.
            if (!json.isNull(name)) {
                map.put(name, json.getString(name));
            }
        }
        return map;
    }

    private static RESTListener userListener(final AuthUserListener listener) {
        return new RESTListener() {

            @Override
            public void onComplete(JSONObject data, RaveException exception) {
                User user = null;
                if (exception == null) {
                    try {
                        // A response without a user object becomes a RaveException, and the
                        // listener gets a null user.
                        user = new User(data.getJSONObject("user"));
                    } catch (JSONException e) {
                        exception = new RaveException(e);
                    }
                }
                listener.onComplete(user, exception);
            }
        };
    }

    private static RESTListener sidListener(final AuthSidListener listener) {
        return new RESTListener() {

            @Override
            public void onComplete(JSONObject data, RaveException exception) {
                String sid = null;
                if (exception == null) {
                    // A success response with no sid is turned into an error, so callers never get
                    // a null session together with a null exception.
                    sid = data.optString("sid", null);
                    if (sid == null) {
                        exception = new RaveException("No session in the response");
                    }
                }
                listener.onComplete(sid, exception);
            }
        };
    }

    private static RESTListener connectStateListener(final RaveConnectPlugin plugin, final AuthConnectStateListener listener) {
        return new RESTListener() {

            @Override
            public void onComplete(JSONObject data, RaveException exception) {
                User user = null;
                RaveConnectPlugin.ConnectState state = null;
                if (exception == null) {
                    try {
                        // The user is parsed before the plugin maps the state, so a missing user
                        // object skips mapConnectResponse and both come back null with the error.
                        user = new User(data.getJSONObject("user"));
                        state = plugin.mapConnectResponse(data);
                    } catch (JSONException e) {
                        exception = new RaveException(e);
                    }
                }
                // A null change set means the whole user.
                listener.onComplete(user, null, state, exception);
            }
        };
    }

    /**
     * Sends one request to the server on the REST thread and reports on the main thread. The
     * body is a JSONObject (sent as JSON), a byte[] of image data, or null.
     */
    public static void request(final String method, final String path, final String sid, final Object body,
            final RESTListener listener) {
        // The handler is created on the calling thread but bound to the main looper, so results
        // reach the main thread whichever thread made the call.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                JSONObject data = null;
                RaveException exception = null;
                try {
                    // Only RaveException is caught here; execute turns IO and JSON failures into
                    // one.
                    data = execute(method, path, sid, body);
                } catch (RaveException e) {
                    exception = e;
                }
                final JSONObject resultData = data;
                final RaveException resultException = exception;
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Listener exceptions are logged here, so a failing listener does not
                            // crash the main thread.
                            listener.onComplete(resultData, resultException);
                        } catch (Throwable t) {
                            RaveLog.e(TAG, "Error calling listener for " + method + " " + path, t);
                        }
                    }
                });
            }
        });
    }

    private static JSONObject execute(String method, String path, String sid, Object body) throws RaveException {
        // The path is appended to the configured base URL exactly as given, with no separator
        // added.
        String base = RaveSettings.get(RaveSettings.General.ServerURL);
        if (base == null) {
            throw new RaveException("No server URL set (" + RaveSettings.General.ServerURL + ")");
        }
        HttpURLConnection connection = null;
        int status;
        String text;
        try {
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod(method);
            // The timeouts are 15 seconds to connect and 30 seconds to read. A timeout is an
            // IOException and so is reported as no network.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            if (sid != null) {
                connection.setRequestProperty("X-Rave-Sid", sid);
            }
            if (body != null) {
                byte[] bytes;
                if (body instanceof byte[]) {
                    bytes = (byte[]) body;
                    // A byte[] body is treated as image data. Any other body is sent as its
                    // toString in UTF-8, which for a JSONObject is its JSON text.
                    connection.setRequestProperty("Content-Type", "image/*");
                } else {
                    bytes = body.toString().getBytes("UTF-8");
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            status = connection.getResponseCode();
            // From status 400 up, the body is read from the error stream, which can be null; an
            // empty body is then parsed as {}.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            text = in == null ? "" : new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            RaveLog.e(TAG, method + " " + path + " failed", e);
            // Every IO failure, including an unreachable host or a read timeout, is reported as
            // RaveNoNetworkException with a fixed message string, not the IO message.
            throw new RaveNoNetworkException("RSNoInternetConnectionErrorStr");
        } finally {
            if (connection != null) {
                // disconnect runs in finally, after errors too, so the connection is released
                // before parsing starts.
                connection.disconnect();
            }
        }

        try {
            JSONObject response = new JSONObject(text.length() == 0 ? "{}" : text);
            // An error object counts even with a 2xx status. Example: status 404 with body {}
            // gives "HTTP error 404" with code 404. Status 200 with error {message: "Bad", code:
            // 7} gives message Bad and code 7.
            if (status >= 400 || response.has("error")) {
                JSONObject error = response.optJSONObject("error");
                if (error == null) {
                    throw new RaveException("HTTP error " + status, status, null);
                }
                JSONArray list = error.optJSONArray("messages");
                String[] messages = null;
                if (list != null) {
                    messages = new String[list.length()];
                    for (int i = 0; i < list.length(); i++) {
                        messages[i] = list.optString(i);
                    }
                }
                // A missing message or code falls back to the HTTP status, and messages stays null
                // when the error has no messages array.
                throw new RaveException(error.optString("message", "HTTP error " + status),
                        error.optInt("code", status), messages);
            }
            JSONObject data = response.optJSONObject("data");
            // A success without a data object returns an empty object, so the adapters' optString
            // and optBoolean reads still work.
            return data == null ? new JSONObject() : data;
        } catch (JSONException e) {
            // A body that is not a JSON object, such as an HTML error page, ends here with the
            // HTTP status as its code, whether or not the status was an error.
            throw new RaveException("Bad response to " + method + " " + path + " (HTTP " + status + ")", status, null);
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 only at the end of the stream; each chunk of up to 4096 bytes is copied
        // as it is read.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // The stream is closed here, so callers must not use it afterwards.
        in.close();
        return out.toByteArray();
    }
}
