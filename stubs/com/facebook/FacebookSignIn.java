/*
 * Stand-in for the Facebook sign-in service (not its real SDK): log in, log out and the friends
 * list, with only what RaveFacebookConnectPlugin calls.
 */
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Signs the user of this device in to Facebook. A login gives an access token
 * "<user id>:<nonce>" and the user id; the token is valid while that user is the device's account,
 * until logOut. Every answer is posted to
 * the main thread. The device state (the account and its friends) and the outcome of the next
 * logins are set through the test hooks below.
 */
public final class FacebookSignIn {

    public enum Outcome {
        SUCCESS, CANCEL, ERROR
    }

    /** A Facebook friend of the signed-in user. */
    public static final class Friend {
        public final String id;

        public Friend(String id) {
            this.id = id;
        }
    }

    public interface LoginCallback {
        void onSuccess(String accessToken, String userId);

        void onCancel();

        void onError(String message);
    }

    public interface FriendsCallback {
        /** friends is null when error is not null. */
        void onComplete(List<Friend> friends, String error);
    }

    /** Test hook: the Facebook user id of the account on this device, or null for none. */
    public static volatile String userId;
    /** Test hook: that user's friends. */
    public static final List<Friend> friends = new ArrayList<Friend>();
    /** Test hook: what the user does in the login dialog (SUCCESS by default). */
    public static volatile Outcome outcome = Outcome.SUCCESS;

    private static final Set<String> issuedTokens = new HashSet<String>();
    private static final Set<String> revokedTokens = new HashSet<String>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private FacebookSignIn() {
    }

    public static void logIn(Activity activity, final LoginCallback callback) {
        final Outcome result = outcome;
        final String uid = userId;
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (result == Outcome.CANCEL) {
                    callback.onCancel();
                } else if (result == Outcome.ERROR) {
                    callback.onError("Facebook login failed");
                } else if (uid == null) {
                    callback.onError("No Facebook account on this device");
                } else {
                    String token = uid + ":" + new BigInteger(64, RANDOM).toString(16);
                    synchronized (issuedTokens) {
                        issuedTokens.add(token);
                    }
                    callback.onSuccess(token, uid);
                }
            }
        });
    }

    /**
     * Ends the session: every token handed out so far stops being valid.
     */
    public static void logOut() {
        synchronized (issuedTokens) {
            revokedTokens.addAll(issuedTokens);
            issuedTokens.clear();
        }
    }

    /**
     * The friends of the user the access token belongs to.
     */
    public static void fetchFriends(final String accessToken, final FriendsCallback callback) {
        final boolean valid;
        synchronized (issuedTokens) {
            valid = accessToken != null && accessToken.lastIndexOf(':') > 0 && !revokedTokens.contains(accessToken)
                    && accessToken.substring(0, accessToken.lastIndexOf(':')).equals(userId);
        }
        final List<Friend> copy;
        synchronized (friends) {
            copy = new ArrayList<Friend>(friends);
        }
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    callback.onComplete(copy, null);
                } else {
                    callback.onComplete(null, "Invalid or expired access token");
                }
            }
        });
    }
}
