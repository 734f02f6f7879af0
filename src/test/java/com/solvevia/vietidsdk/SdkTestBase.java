package com.solvevia.vietidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.solvevia.vietidsdk.entities.AccessToken;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's side of the SDK: a host activity that initialises it, a login callback that records
 * what it is told, and the screens built from the intents that the SDK starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String REDIRECT = "https://api.vietid.net";

    Activity host;
    VietIdController sdk;
    final LoginResult result = new LoginResult();

    static class LoginResult implements OnVietIdLoginCallback {
        AccessToken token;
        VietIdException error;
        boolean cancelled;

        @Override
        public void onSuccess(AccessToken accessToken) {
            token = accessToken;
        }

        @Override
        public void onFailed(VietIdException exception) {
            error = exception;
        }

        @Override
        public void onCancel() {
            cancelled = true;
        }
    }

    static class Response<T> implements OnVietIdResponse<T> {
        volatile T value;
        volatile VietIdException error;

        @Override
        public void onSuccess(T result) {
            value = result;
        }

        @Override
        public void onFailed(VietIdException exception) {
            error = exception;
        }

        boolean answered() {
            return value != null || error != null;
        }
    }

    @Before
    public void setUpSdk() throws Exception {
        resetStatic("instance");
        resetStatic("authCode");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getApplicationInfo().nonLocalizedLabel = "Demo app";
        sdk = VietIdController.initialized(host, "client-1", "secret-1");
        sdk.setOnVietIdLoginCallback(result);
    }

    static void resetStatic(String name) throws Exception {
        Field field = VietIdController.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The intent that the SDK started last, checked to open the given screen. */
    Intent startedScreen(Class<? extends Activity> screen) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    VietIdAuthenActivity openLoginScreen() {
        sdk.login();
        return startedLoginScreen();
    }

    /** The login screen built from the intent that the SDK started last. */
    VietIdAuthenActivity startedLoginScreen() {
        return Robolectric.buildActivity(VietIdAuthenActivity.class, startedScreen(VietIdAuthenActivity.class))
                .setup().get();
    }

    static WebView webView(Activity screen) {
        return (WebView) screen.findViewById(R.id.webview_login_native);
    }

    static void pageStarted(Activity screen, String url) {
        WebView view = webView(screen);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
    }

    String loginWith(String code) {
        return finishLogin(openLoginScreen(), code);
    }

    /** The login as the page ends it: the redirect with a code for the given user. */
    String finishLogin(VietIdAuthenActivity screen, String code) {
        pageStarted(screen, REDIRECT + "?code=" + code + "&state=s1");
        awaitLoginResult();
        assertNotNull("login failed: " + result.error, result.token);
        assertTrue(screen.isFinishing());
        return result.token.getAccessToken();
    }

    void awaitLoginResult() {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.token != null || result.error != null;
            }
        });
    }

    /** The signed-in user's email, as the service tells it. */
    String userEmail() {
        return sdk.getUserInfo().getDataVietId().get("email").getAsString();
    }

    /** Runs the main looper until the work that a background thread posts has answered. */
    static void await(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!done.call()) {
                if (System.currentTimeMillis() > end) fail("no answer in time");
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Callable<Boolean> answered(final Response<?> response) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return response.answered();
            }
        };
    }
}
