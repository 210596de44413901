package co.midalor.bigfishscenepack.susi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import co.midalor.KitTest;
import co.midalor.bigfishscenepack.susi.listener.ForgotPasswordListener;
import co.midalor.bigfishscenepack.susi.listener.ResponseListener;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.listener.SignUpListener;
import co.midalor.bigfishscenepack.susi.listener.UsernameListener;
import co.midalor.bigfishscenepack.susi.model.ForgotPasswordResponse;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.sdk.RaveSettings;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * SusiAPI's signIn, signUp in both forms, forgotPassword and userName against the accounts server
 * stand-in, and SusiServer's rules: the JSONP "(...);" wrapper is stripped, and an
 * unreadable answer or a server that is down gives the listener null.
 */
public class SusiAPITest extends KitTest {

    /**
     * A fresh address for each test (JUnit makes a new instance per test method), so the first
     * sign-up in a test is for an address no other test has used.
     */
    private final String email = "susi" + System.nanoTime() + "@example.com";

    @Test
    public void signInAnswersWithTokenOrFieldMessage() throws Exception {
        // Only makes the account exist; its answer is not checked.
        answer(SignUpListener.class, l -> SusiAPI.getInstance().signUp(email, "secret1", l));
        SignInResponse in = answer(SignInListener.class, l -> SusiAPI.getInstance().signIn(email, "secret1", l));
        assertTrue(in.success);
        assertEquals(email, in.useremail);
        assertFalse(in.usertoken.isEmpty());
        in = answer(SignInListener.class, l -> SusiAPI.getInstance().signIn(email, "wrong1", l));
        assertFalse(in.success);
        assertEquals("The password is incorrect", in.getValidationText());
    }

    @Test
    public void signUpInBothForms() throws Exception {
        SignUpResponse up = answer(SignUpListener.class, l -> SusiAPI.getInstance().signUp(email, "secret1", l));
        assertTrue(up.success);
        // The same address was registered just above, so the boolean form must refuse it with the
        // server's field message.
        up = answer(SignUpListener.class, l -> SusiAPI.getInstance().signUp(email, "secret1", true, l));
        assertFalse(up.success);
        assertEquals("That email address is already in use", up.email.msg);
        // A password outside Latin-1 reaches the server as typed, so signing in with it works.
        String cyrillic = "\u0441\u0435\u043a\u0440\u0435\u0442";
        // A "b" prefix gives a second, unused address for the non-Latin password.
        up = answer(SignUpListener.class, l -> SusiAPI.getInstance().signUp("b" + email, cyrillic, false, l));
        assertTrue(up.success);
        assertTrue(answer(SignInListener.class, l -> SusiAPI.getInstance().signIn("b" + email, cyrillic, l)).success);
    }

    @Test
    public void forgotPasswordKnowsTheAccount() throws Exception {
        answer(SignUpListener.class, l -> SusiAPI.getInstance().signUp(email, "secret1", l));
        assertTrue(answer(ForgotPasswordListener.class, l -> SusiAPI.getInstance().forgotPassword(email, l)).success);
        // The "x" prefix gives an address that was never signed up.
        ForgotPasswordResponse forgot = answer(ForgotPasswordListener.class, l -> SusiAPI.getInstance().forgotPassword("x" + email, l));
        assertFalse(forgot.success);
        assertEquals("There is no account with that email address", forgot.forgotPassword.msg);
    }

    @Test
    public void userNameIsSetForTheSignedInAccount() throws Exception {
        answer(SignUpListener.class, l -> SusiAPI.getInstance().signUp(email, "secret1", l));
        answer(SignInListener.class, l -> SusiAPI.getInstance().signIn(email, "secret1", l));
        String name = "n" + System.nanoTime();
        assertTrue(answer(UsernameListener.class, l -> SusiAPI.getInstance().userName(name, l)).success);
    }

    /**
     * SusiServer reads its address once, when its singleton is made, and statics last as long as
     * the Robolectric sandbox: a config no other test has gives this test a sandbox of its own, in
     * which the address set here is the one read.
     */
    @Test
    @Config(instrumentedPackages = "co.midalor.bigfishscenepack.susi")
    public void jsonpIsUnwrappedAndFailuresGiveNull() throws Exception {
        // Kept in an array so the handler lambda sees the body swapped in later. The newlines
        // inside the wrapper and the unknown "extra" field must not stop parsing.
        final String[] body = { "(\n{\"success\": true, \"usertoken\": \"t1\", \"extra\": 1}\n);" };
        // Port 0 lets the system pick a free port, which is then read back for the URL.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        RaveSettings.set("BigFishSettings.General.SusiServerURL", "http://127.0.0.1:" + other.getAddress().getPort());
        assertEquals("t1", answer(SignInListener.class, l -> SusiAPI.getInstance().signIn(email, "secret1", l)).usertoken);
        // Not JSON at all, so the listener gets null instead of a response.
        body[0] = "<html>Service unavailable</html>";
        assertNull(answer(SignInListener.class, l -> SusiAPI.getInstance().signIn(email, "secret1", l)));
        // With the server stopped the connection fails, and the listener must again get null.
        other.stop(0);
        assertNull(answer(ForgotPasswordListener.class, l -> SusiAPI.getInstance().forgotPassword(email, l)));
    }

    /** Runs a call with a listener of that type; returns its answer, checked to come on the main thread. */
    @SuppressWarnings("unchecked")
    private <T, L extends ResponseListener<T>> T answer(Class<L> listenerType, Consumer<L> call) throws Exception {
        // got[0] holds the answer, which may be null. got[1] stays null until onResponse runs, so
        // it also serves as the "answered" flag.
        final Object[] got = { null, null };
        call.accept((L) Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] { listenerType },
                (proxy, method, args) -> {
                    // Every other listener method the proxy receives is ignored.
                    if (method.getName().equals("onResponse")) {
                        got[0] = args[0];
                        got[1] = Looper.myLooper() == Looper.getMainLooper();
                    }
                    return null;
                }));
        await(() -> got[1] != null);
        assertEquals("answered on the main thread", true, got[1]);
        return (T) got[0];
    }
}
