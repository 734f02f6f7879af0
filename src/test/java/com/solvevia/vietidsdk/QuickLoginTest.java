/*
 * Tests quick login, which signs a device account back in through its own screen. A prior login
 * saves the account, getArrayAccount lists it, and quickLogin starts the quick screen with a URI.
 * openQuickLoginScreen builds that screen and plays the page start of its URI. Failures come
 * either at once from quickLogin or after the screen runs.
 */
package com.solvevia.vietidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class QuickLoginTest extends SdkTestBase {

    @Test
    public void deviceAccountSignsInAtOnce() {
        loginWith("quick-1");
        String email = userEmail();
        sdk.logout();
        result.token = null;

        assertTrue(sdk.getArrayAccount().toString().contains("\"" + email + "\""));
        // After logout the list still holds the email. A quick login with that email stores a
        // token, marks the state logged in, and closes the screen.
        sdk.quickLogin("", email);
        Activity screen = openQuickLoginScreen();
        assertNotNull(result.token);
        assertTrue(sdk.checkTokenOnLocal());
        assertTrue(sdk.isStateLogin());
        assertTrue(screen.isFinishing());
        assertEquals(email, userEmail());

        sdk.logout();
        // Even with no callback set, a quick login still stores a token and finishes the screen.
        sdk.setOnVietIdLoginCallback(null);
        sdk.getArrayAccount();
        sdk.quickLogin("", email);
        assertTrue(openQuickLoginScreen().isFinishing());
        assertTrue(sdk.checkTokenOnLocal());
    }

    @Test
    public void quickLoginFailsWithoutACodeOrAToken() {
        // With no getArrayAccount call first, quickLogin fails at once with 300. After that call,
        // an unknown email fails only once the screen runs, with 400 and no token.
        sdk.quickLogin("", "user@vietid.test");
        assertEquals(300, result.error.getErrorCode());

        result.error = null;
        sdk.getArrayAccount();
        sdk.quickLogin("", "nobody@vietid.test");
        openQuickLoginScreen();
        assertEquals(400, result.error.getErrorCode());
        assertEquals(null, result.token);
    }

    /** Builds the quick login screen and lets its page reach the URL that the service answered. */
    private Activity openQuickLoginScreen() {
        Intent intent = startedScreen(VietIdQuickLoginActivity.class);
        Activity screen = Robolectric.buildActivity(VietIdQuickLoginActivity.class, intent).setup().get();
        WebView view = (WebView) screen.findViewById(R.id.webview_login);
        String url = shadowOf(view).getLastLoadedUrl();
        // The screen must load exactly the URI extra that the SDK put in its intent.
        assertEquals(intent.getStringExtra("URI"), url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        return screen;
    }
}
