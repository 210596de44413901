// Stand-in for the publisher's accounts server and the SDK's REST server, which cannot be had here:
// a small in-memory HTTP server on 127.0.0.1 that answers both from what was sent to it.
package accounts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the accounts paths that SusiAPI calls (/sallig/..., /api/rave/signup) and the SDK's REST
 * calls (users, sessions, me, contacts, picture, devices) from one port. Everything is kept in
 * memory and lost on stop. Handlers are synchronized on the server.
 */
public class AccountsServer implements HttpHandler {

    /** The cookie that marks a signed-in accounts client. */
    private static final String COOKIE = "usertoken";

    private final int requestedPort;
    private HttpServer server;

    /** Accounts by lower-cased email. */
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    /** Accounts tokens handed out by sign-in, to the account's email. */
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** SDK users by uuid, in creation order. */
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    /** Live sessions: sid to uuid. */
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** Uploaded pictures by id: content type and bytes. */
    private final Map<String, Object[]> pictures = new HashMap<String, Object[]>();

    /** A publisher account made by sign-up. */
    private static class Account {
        String email, pass, locale, newsletter, optIn, username;
    }

    /** An SDK user. Links map a provider name (gplus, facebook, bigfish, ...) to its uid. */
    private static class User {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        String displayName, email, birthdate, pictureUrl, extUserId;
        Map<String, String> links = new LinkedHashMap<String, String>();
        Set<String> friends = new LinkedHashSet<String>();
        Set<String> devices = new LinkedHashSet<String>();
    }

    /** A provider account named in a request body. uid is null when the token could not be read. */
    private static class Identity {
        String provider, uid;
    }

    /** A failed request: HTTP status = code. */
    private static class ApiError extends Exception {
        final int code;
        final String[] messages;

        ApiError(int code, String message, String... messages) {
            super(message);
            this.code = code;
            this.messages = messages;
        }
    }

    /**
     * @param port the port to listen on, 0 for a free one
     */
    public AccountsServer(int port) {
        this.requestedPort = port;
    }

    /**
     * Starts listening on 127.0.0.1.
     */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * Stops listening at once.
     */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The base address, e.g. "http://127.0.0.1:8080" (no trailing slash).
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * For tests: the user JSON of a uuid plus "friends" (uuids) and "devices", or null if unknown.
     */
    public synchronized JSONObject userById(String uuid) {
        User u = users.get(uuid);
        if (u == null) {
            return null;
        }
        try {
            JSONObject json = userJson(u);
            json.put("friends", new JSONArray(u.friends));
            json.put("devices", new JSONArray(u.devices));
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/sallig/") || path.equals("/api/rave/signup")) {
                JSONObject answer = accountsCall(ex, path, query(ex.getRequestURI().getRawQuery()), body);
                send(ex, answer == null ? 404 : 200, answer == null ? new JSONObject() : answer);
            } else if (method.equals("GET") && path.startsWith("/pictures/")) {
                Object[] pic = pictures.get(path.substring("/pictures/".length()));
                if (pic == null) {
                    send(ex, 404, error(new ApiError(404, "No such picture")));
                } else {
                    ex.getResponseHeaders().set("Content-Type", (String) pic[0]);
                    write(ex, 200, (byte[]) pic[1]);
                }
            } else {
                try {
                    JSONObject data = restCall(ex, method, path, body);
                    send(ex, 200, new JSONObject().put("data", data));
                } catch (ApiError e) {
                    send(ex, e.code, error(e));
                }
            }
        } catch (Exception e) {
            try {
                send(ex, 500, error(new ApiError(500, String.valueOf(e))));
            } catch (Exception ignored) {
                ex.close();
            }
        }
    }

    // ---------------------------------------------------------------- accounts (publisher) paths

    /**
     * Answers an accounts path in the shapes of the susi.model classes, or null for an unknown path.
     */
    private JSONObject accountsCall(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws JSONException {
        JSONObject r = new JSONObject();
        if (path.equals("/sallig/signin/post")) {
            Account a = accounts.get(lower(q.get("email_login")));
            if (a == null) {
                r.put("success", false).put("email_login", msg("There is no account with that email address"));
            } else if (!a.pass.equals(q.get("pass"))) {
                r.put("success", false).put("pass", msg("The password is incorrect"));
            } else {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, a.email);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
                r.put("success", true).put("usertoken", token).put("useremail", a.email)
                        .put("username", a.username != null ? a.username : a.email.substring(0, a.email.indexOf('@')));
            }
        } else if (path.equals("/sallig/forgotpass/post")) {
            if (accounts.containsKey(lower(q.get("email_forgot")))) {
                r.put("success", true);
            } else {
                r.put("success", false).put("forgotPassword", msg("There is no account with that email address"));
            }
        } else if (path.equals("/sallig/username/post")) {
            String name = q.get("username");
            Account a = accounts.get(lower(tokens.get(cookie(ex))));
            if (a == null) {
                r.put("success", false).put("username", msg("Please sign in first"));
            } else if (name == null || !name.matches("[A-Za-z0-9_.-]{3,20}")) {
                r.put("success", false).put("username", msg("A username has 3 to 20 letters, digits, '_', '.' or '-'"));
            } else if (usernameTaken(name, a)) {
                r.put("success", false).put("username", msg("That username is already taken"));
            } else {
                a.username = name;
                r.put("success", true);
            }
        } else if (path.equals("/api/rave/signup")) {
            JSONObject in = parse(body);
            String email = str(in, "email");
            String pass = str(in, "pass");
            r.put("success", false);
            boolean ok = true;
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                r.put("email", msg("Please enter a valid email address"));
                ok = false;
            } else if (accounts.containsKey(lower(email))) {
                r.put("email", msg("That email address is already in use"));
                ok = false;
            }
            if (pass == null || pass.length() < 5 || pass.length() > 12) {
                r.put("pass", msg("The password must have 5 to 12 characters"));
                ok = false;
            }
            if (ok) {
                Account a = new Account();
                a.email = email;
                a.pass = pass;
                a.locale = str(in, "locale");
                a.newsletter = str(in, "newsletter");
                a.optIn = str(in, "optIn");
                accounts.put(lower(email), a);
                r.put("success", true);
            }
        } else {
            return null;
        }
        return r;
    }

    private boolean usernameTaken(String name, Account self) {
        for (Account other : accounts.values()) {
            if (other != self && name.equalsIgnoreCase(other.username)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject msg(String text) throws JSONException {
        return new JSONObject().put("msg", text);
    }

    /** The value of the accounts cookie sent by the client, or null. */
    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE)) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- SDK REST paths

    /**
     * Answers one REST call with the "data" object, or throws the error to send.
     */
    private JSONObject restCall(HttpExchange ex, String method, String path, byte[] raw) throws ApiError, JSONException {
        String sid = ex.getRequestHeaders().getFirst("X-Rave-Sid");
        String call = method + " " + path;
        JSONObject r = new JSONObject();
        if (call.equals("POST /users/anonymous")) {
            User u = newUser();
            u.extUserId = str(parse(raw), "ext_user_id");
            return r.put("user", userJson(u));
        }
        if (call.equals("POST /users")) {
            Identity id = identity(parse(raw), true);
            if (linked(id) != null) {
                throw new ApiError(445, "That " + id.provider + " account is already in use");
            }
            User u = newUser();
            link(u, id);
            return r.put("user", userJson(u));
        }
        if (call.equals("POST /users/exists")) {
            Account a = accounts.get(lower(str(parse(raw), "email")));
            return r.put("exists", a != null).put("has_password", a != null && a.pass != null && a.pass.length() > 0);
        }
        if (call.equals("POST /sessions")) {
            JSONObject in = parse(raw);
            String other = str(in, "sid");
            User u = users.get(str(in, "uuid"));
            if (other != null && (u == null || !u.uuid.equals(sessions.get(other)))) {
                throw new ApiError(401, "That session is not a live session of that user");
            }
            if (u == null) {
                throw new ApiError(404, "No such user");
            }
            return newSession(u);
        }
        if (call.equals("POST /sessions/plugin")) {
            Identity id = identity(parse(raw), true);
            User u = linked(id);
            if (u == null) {
                throw new ApiError(404, "No user is linked to that " + id.provider + " account");
            }
            return newSession(u);
        }
        if (call.equals("POST /devices")) {
            User u = users.get(sessions.get(sid));
            String device = str(parse(raw), "device_id");
            if (u != null && device != null) {
                u.devices.add(device);
            }
            return r;
        }
        if (!path.startsWith("/me") && !call.equals("DELETE /sessions")) {
            throw new ApiError(404, "Unknown call " + call);
        }
        // every other call needs a session
        User me = users.get(sessions.get(sid));
        if (me == null) {
            throw new ApiError(401, "Invalid session");
        }
        if (call.equals("DELETE /sessions")) {
            sessions.remove(sid);
            return r;
        }
        if (call.equals("GET /me")) {
            return r.put("user", userJson(me));
        }
        if (call.equals("PUT /me")) {
            return r.put("user", userJson(updateMe(me, parse(raw))));
        }
        if (call.equals("POST /me/connect")) {
            JSONObject in = parse(raw);
            Identity id = identity(in, true);
            User owner = linked(id);
            if (owner != null && owner != me && !in.optBoolean("force")) {
                throw new ApiError(442, "That " + id.provider + " account belongs to another user");
            }
            String mine = me.links.get(id.provider);
            if (mine != null && !mine.equals(id.uid)) {
                throw new ApiError(445, "This user already has another " + id.provider + " account");
            }
            if (owner != null && owner != me) {
                owner.links.remove(id.provider);
            }
            link(me, id);
            return connectState(me, id.provider, true);
        }
        if (call.equals("POST /me/disconnect")) {
            Identity id = identity(parse(raw), false);
            me.links.remove(id.provider);
            return connectState(me, id.provider, false);
        }
        if (call.equals("POST /me/connect_state")) {
            Identity id = identity(parse(raw), false);
            String mine = me.links.get(id.provider);
            return connectState(me, id.provider, mine != null && (id.uid == null || mine.equals(id.uid)));
        }
        if (call.equals("POST /me/merge")) {
            Identity id = identity(parse(raw), true);
            User target = linked(id);
            if (target == null) {
                throw new ApiError(404, "No user is linked to that " + id.provider + " account");
            }
            if (target == me) {
                throw new ApiError(459, "Cannot merge a user into itself");
            }
            merge(me, target);
            return r.put("uuid", target.uuid);
        }
        if (call.equals("POST /me/contacts")) {
            return r.put("contacts", contacts(me, parse(raw)));
        }
        if (call.equals("POST /me/picture")) {
            if (raw.length == 0) {
                throw new ApiError(400, "No picture sent");
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String pid = String.valueOf(pictures.size() + 1);
            pictures.put(pid, new Object[] { type != null ? type : "image/jpeg", raw });
            me.pictureUrl = getUrl() + "/pictures/" + pid;
            return r.put("picture_url", me.pictureUrl);
        }
        throw new ApiError(404, "Unknown call " + call);
    }

    private User newUser() {
        User u = new User();
        users.put(u.uuid, u);
        return u;
    }

    private JSONObject newSession(User u) throws JSONException {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.uuid);
        return new JSONObject().put("sid", sid).put("user", userJson(u));
    }

    /**
     * Links a provider account; a BigFish account also gives the user its email if none is set
     * and no other user has it.
     */
    private void link(User u, Identity id) {
        u.links.put(id.provider, id.uid);
        if (id.provider.equals("bigfish") && u.email == null && userWithEmail(id.uid, u) == null) {
            u.email = accounts.get(lower(id.uid)).email;
        }
    }

    private JSONObject connectState(User me, String provider, boolean connected) throws JSONException {
        return new JSONObject().put(provider, new JSONObject().put("connected", connected)).put("user", userJson(me));
    }

    /**
     * Sets the fields present in the body; 440 if another user has the email.
     */
    private User updateMe(User me, JSONObject in) throws ApiError {
        if (in.has("email")) {
            String email = empty(str(in, "email"));
            if (email != null && userWithEmail(email, me) != null) {
                throw new ApiError(440, "Validation failed", "email is already used");
            }
            me.email = email;
        }
        if (in.has("display_name")) {
            me.displayName = empty(str(in, "display_name"));
        }
        if (in.has("birthdate")) {
            String date = empty(str(in, "birthdate"));
            if (date != null && !date.matches("\\d{4}-\\d{2}-\\d{2}")) {
                throw new ApiError(440, "Validation failed", "birthdate must be yyyy-MM-dd");
            }
            me.birthdate = date;
        }
        return me;
    }

    /**
     * Merges `from` into `to`: links, friends, sessions and empty fields move to `to`; `from` is
     * removed.
     */
    private void merge(User from, User to) {
        for (Map.Entry<String, String> e : from.links.entrySet()) {
            if (!to.links.containsKey(e.getKey())) {
                to.links.put(e.getKey(), e.getValue());
            }
        }
        users.remove(from.uuid);
        to.friends.addAll(from.friends);
        to.friends.remove(to.uuid);
        to.devices.addAll(from.devices);
        for (User u : users.values()) {
            if (u.friends.remove(from.uuid) && u != to) {
                u.friends.add(to.uuid);
            }
        }
        for (Map.Entry<String, String> e : sessions.entrySet()) {
            if (e.getValue().equals(from.uuid)) {
                e.setValue(to.uuid);
            }
        }
        if (to.displayName == null) {
            to.displayName = from.displayName;
        }
        if (to.email == null) {
            to.email = from.email;
        }
        if (to.birthdate == null) {
            to.birthdate = from.birthdate;
        }
        if (to.pictureUrl == null) {
            to.pictureUrl = from.pictureUrl;
        }
    }

    /**
     * The known users matching the sent emails or provider ids, who become friends of me. With
     * neither list: for Google+ the people visible to my Google account, else my friends linked to
     * that source's provider.
     */
    private JSONArray contacts(User me, JSONObject in) throws ApiError, JSONException {
        String source = str(in, "source");
        String provider = "gplus".equals(source) || "facebook".equals(source) ? source : null;
        if (source == null) {
            throw new ApiError(400, "No contacts source");
        }
        JSONArray emails = in.optJSONArray("emails");
        JSONArray ids = in.optJSONArray("ids");
        if (emails == null && ids == null && "gplus".equals(provider)) {
            ids = visibleToGoogleAccount(me.links.get("gplus"));
        }
        Set<User> found = new LinkedHashSet<User>();
        if (emails == null && ids == null) {
            for (String f : me.friends) {
                User u = users.get(f);
                if (u != null && provider != null && u.links.containsKey(provider)) {
                    found.add(u);
                }
            }
        }
        for (int i = 0; emails != null && i < emails.length(); i++) {
            User u = userWithEmail(emails.optString(i), me);
            if (u != null) {
                found.add(u);
            }
        }
        for (int i = 0; ids != null && provider != null && i < ids.length(); i++) {
            Identity id = new Identity();
            id.provider = provider;
            id.uid = ids.optString(i);
            User u = linked(id);
            if (u != null && u != me) {
                found.add(u);
            }
        }
        JSONArray out = new JSONArray();
        for (User u : found) {
            me.friends.add(u.uuid);
            out.put(new JSONObject().put("uuid", u.uuid).put("display_name", orNull(u.displayName))
                    .put("picture_url", orNull(u.pictureUrl)).put("email", orNull(u.email)));
        }
        return out;
    }

    /**
     * The ids of the people visible to that Google account, read from the Google stand-in, which
     * holds the circles of the account signed in on the device; empty for another account.
     */
    private static JSONArray visibleToGoogleAccount(String gplusUid) {
        JSONArray ids = new JSONArray();
        Person account = Plus.currentPerson;
        if (account != null && account.getId().equals(gplusUid)) {
            synchronized (Plus.visiblePeople) {
                for (Person person : Plus.visiblePeople) {
                    ids.put(person.getId());
                }
            }
        }
        return ids;
    }

    /**
     * Reads the plugin identity of a body: "auth_key" + "auth": {"token"}, or "third_party_source" +
     * "token". A BigFish token must be one handed out by sign-in (uid = account email); other tokens
     * are "uid:nonce". With needUid false an unreadable token leaves uid null instead of failing.
     */
    private Identity identity(JSONObject in, boolean needUid) throws ApiError {
        Identity id = new Identity();
        String token;
        if (str(in, "auth_key") != null) {
            id.provider = str(in, "auth_key");
            token = str(in.optJSONObject("auth") != null ? in.optJSONObject("auth") : new JSONObject(), "token");
        } else {
            id.provider = str(in, "third_party_source");
            token = str(in, "token");
        }
        if (id.provider == null) {
            throw new ApiError(400, "No auth_key or third_party_source");
        }
        if (token != null) {
            if (id.provider.equals("bigfish")) {
                id.uid = tokens.get(token);
            } else if (token.lastIndexOf(':') > 0) {
                id.uid = token.substring(0, token.lastIndexOf(':'));
            }
        }
        if (needUid && id.uid == null) {
            throw new ApiError(403, "Invalid " + id.provider + " token");
        }
        return id;
    }

    /** The user linked to that provider account, or null. */
    private User linked(Identity id) {
        for (User u : users.values()) {
            if (id.uid != null && id.uid.equals(u.links.get(id.provider))) {
                return u;
            }
        }
        return null;
    }

    /** A user other than `except` with that email (ignoring case), or null. */
    private User userWithEmail(String email, User except) {
        for (User u : users.values()) {
            if (u != except && email != null && email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    private static JSONObject userJson(User u) throws JSONException {
        boolean linked = !u.links.isEmpty();
        String state = linked ? "authenticated" : u.displayName != null || u.email != null ? "personalized" : "anonymous";
        return new JSONObject().put("uuid", u.uuid).put("display_name", orNull(u.displayName))
                .put("email", orNull(u.email)).put("birthdate", orNull(u.birthdate))
                .put("picture_url", orNull(u.pictureUrl)).put("state", state)
                .put("fb_uid", orNull(u.links.get("facebook"))).put("gp_uid", orNull(u.links.get("gplus")))
                .put("tw_uid", orNull(u.links.get("twitter"))).put("third_party_id", orNull(u.links.get("bigfish")));
    }

    private static JSONObject error(ApiError e) throws JSONException {
        JSONArray messages = new JSONArray();
        for (String m : e.messages) {
            messages.put(m);
        }
        return new JSONObject().put("error", new JSONObject().put("code", e.code).put("message", e.getMessage())
                .put("messages", messages));
    }

    // ---------------------------------------------------------------- plumbing

    private static Object orNull(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    /** A string value, or null when missing or JSON null. */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private static String empty(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }

    /** The body as a JSON object; empty or unreadable bodies give an empty object. */
    private static JSONObject parse(byte[] body) {
        try {
            String text = new String(body, "UTF-8").trim();
            return text.length() == 0 ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        write(ex, status, json.toString().getBytes("UTF-8"));
    }

    private static void write(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
