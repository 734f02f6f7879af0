/*
 * Drives the login screen through its WebView with Robolectric shadows. It reads the URL the
 * screen loaded, fires the WebViewClient callbacks that a real page would trigger, and checks what
 * the base class's login callback receives. The tests cover a successful code exchange, the Apple
 * flag, settings that reach the URL, each failure path and its error code, the back button,
 * dismissal, and the keyboard script sent after a layout change. Error fields in result are
 * cleared before each case, so that a value left by an earlier step cannot satisfy a later check.
 */
package com.solvevia.vietidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class LoginTest extends SdkTestBase {

    @Test
    public void loginStoresTheTokenAndSavesTheDeviceSession() throws Exception {
        VietIdAuthenActivity screen = openLoginScreen();
        String url = shadowOf(webView(screen)).getLastLoadedUrl();
        // client-1 comes from initialisation, and Demo app is the host label set by the base
        // class, URL-encoded as app_name.
        assertTrue(url, url.startsWith("http://localhost/oauth/login?client_id=client-1&app_name=Demo%20app"));
        assertTrue(url, url.endsWith("&appleID=false"));

        // A redirect that carries a code and a state counts as success. The token given to the
        // callback must equal the stored current token.
        String token = finishLogin(screen, "login-1");
        assertEquals(token, sdk.getCurrentToken());
        assertTrue(sdk.checkTokenOnLocal());
        assertTrue(sdk.isStateLogin());
        // The signed-in user's email must now appear in the list of device accounts.
        assertTrue(sdk.getArrayAccount().toString().contains("\"" + userEmail() + "\""));
    }

    @Test
    public void loginWithAppleIdMarksTheScreenAndTheUrl() {
        sdk.loginWithAppleId();
        // loginWithAppleId starts the login screen with TYPE 5 in its intent; getIntExtra gives 0
        // if the extra is missing.
        assertEquals(5, startedScreen(VietIdAuthenActivity.class).getIntExtra("TYPE", 0));

        // The flag is set after that call, and the next login URL ends in appleID=true instead of
        // false.
        sdk.isEnableLoginAppleId(true);
        String url = shadowOf(webView(openLoginScreen())).getLastLoadedUrl();
        assertTrue(url, url.endsWith("&appleID=true"));
    }

    @Test
    public void settingsReachTheService() {
        // With these three settings the URL is expected to use the v2 path, lang=zh for CN, and
        // disable_phone=1.
        sdk.setDebug(true).setLanguageDisplay(VietIdController.BuilderConfig.CN).setDisableAuthViaPhone(true);
        VietIdAuthenActivity screen = openLoginScreen();
        String url = shadowOf(webView(screen)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://localhost/v2/oauth/login?"));
        assertTrue(url, url.contains("&lang=zh&"));
        assertTrue(url, url.contains("&disable_phone=1"));

        // The invalid-app notice on the second host gives the same error 100 as on the first.
        pageStarted(screen, "https://oauth.vietidv2.net/notice/invalidApp");
        assertEquals(100, result.error.getErrorCode());
    }

    @Test
    public void loginScreenReportsEachFailure() {
        // Each redirect closes the screen with its own code: 100 for the invalid-app notice, 401
        // for a state with no code, and 505 for a code with no state.
        assertEquals(100, failureOf("https://oauth.vietid.net/notice/invalidApp"));
        assertEquals(401, failureOf(REDIRECT + "?state=s1"));
        assertEquals(505, failureOf(REDIRECT + "?code=c1"));

        VietIdAuthenActivity screen = openLoginScreen();
        WebView view = webView(screen);
        result.error = null;
        // The older overload, which takes an int code, reports that code as the error and closes
        // the screen.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", REDIRECT);
        assertEquals(WebViewClient.ERROR_HOST_LOOKUP, result.error.getErrorCode());
        assertTrue(screen.isFinishing());

        screen = openLoginScreen();
        view = webView(screen);
        result.error = null;
        // With the newer overload, a failed sub-resource is ignored: there is no error and the
        // screen stays open. A main-frame failure reports its code and finishes the screen.
        shadowOf(view).getWebViewClient().onReceivedError(view, request(false), error(WebViewClient.ERROR_FILE_NOT_FOUND));
        assertFalse(screen.isFinishing());
        assertNull(result.error);
        shadowOf(view).getWebViewClient().onReceivedError(view, request(true), error(WebViewClient.ERROR_CONNECT));
        assertEquals(WebViewClient.ERROR_CONNECT, result.error.getErrorCode());
        assertTrue(screen.isFinishing());

        // An empty client secret makes the code exchange end in 404, and no token reaches the
        // callback.
        sdk.getConfig().setClientSecret("");
        assertEquals(404, failureOf(REDIRECT + "?code=c1&state=s1"));
        assertNull(result.token);

        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, login reports 503 at once, before any wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sdk.login();
        assertEquals(503, result.error.getErrorCode());
    }

    /** A request for the page itself or for one of its images or scripts. */
    private static WebResourceRequest request(final boolean mainFrame) {
        // A dynamic proxy returns the given flag for isForMainFrame and null for every other
        // method.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("isForMainFrame") ? mainFrame : null;
                    }
                });
    }

    private static WebResourceError error(final int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "load failed";
            }
        };
    }

    /**
     * Clears the last error, opens a fresh screen, sends url as a page start, waits for the
     * callback, checks that the screen is closing, and returns the error code.
     */
    private int failureOf(String url) {
        result.error = null;
        VietIdAuthenActivity screen = openLoginScreen();
        pageStarted(screen, url);
        awaitLoginResult();
        assertTrue(screen.isFinishing());
        return result.error.getErrorCode();
    }

    @Test
    public void backAsksThePageOrCancelsOnApple() {
        VietIdAuthenActivity screen = openLoginScreen();
        WebView view = webView(screen);
        // On the login page, back is passed to the page as a javascript URL, and the screen stays
        // open.
        screen.onBackPressed();
        assertEquals("javascript:getBackPhysic('bienpx');", shadowOf(view).getLastLoadedUrl());
        assertFalse(screen.isFinishing());

        // Once the Apple sign-in page has finished loading, back closes the screen and reports a
        // cancel.
        showApplePage(view);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(result.cancelled);
    }

    @Test
    public void backIsDisabledByTheAppOrThePage() {
        VietIdAuthenActivity screen = openLoginScreen();
        View back = screen.findViewById(R.id.imageview_back);
        ((JsBridge) shadowOf(webView(screen)).getJavascriptInterface("KingBridgeHandler")).blockGoBack();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, back.getVisibility());

        // When the app disables exit, the back icon is hidden. Back then does nothing, even on the
        // Apple page, and no cancel is reported.
        sdk.setDisableExitLogin(true);
        screen = openLoginScreen();
        showApplePage(webView(screen));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.imageview_back).getVisibility());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertFalse(result.cancelled);
    }

    /**
     * Loads the Apple URL and reports it as finished, so the screen sees that page as the loaded
     * one.
     */
    private static void showApplePage(WebView view) {
        String url = "https://appleid.apple.com/auth/authorize";
        view.loadUrl(url);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    @Test
    public void dismissClosesTheLoginScreen() {
        VietIdAuthenActivity screen = openLoginScreen();
        // The main looper is run so that the dismissal can take effect before the check.
        sdk.dismisVietIdActivity();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void layoutChangeTellsThePageTheKeyboardShare() {
        WebView view = webView(openLoginScreen());
        // The page must finish first. The global layout event then sends the keyboard share to the
        // page as a javascript URL.
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:onResizeScrollKeyBoardFromNative('"));
    }
}
