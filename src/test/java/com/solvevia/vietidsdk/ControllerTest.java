/*
 * Checks the controller calls that open no screen: setting up the shared instance, user-info
 * lookups against the service, logout, and the app version and foreground package read from the
 * system. Each test starts from the initialised SDK and host activity that the base class
 * prepares. Answers that need the network arrive later, so those tests loop with await and
 * answered until a Response holds a value or an error before they check it. Answers given without
 * a request are checked at once, with no wait.
 */
package com.solvevia.vietidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.solvevia.vietidsdk.entities.AccessToken;
import com.solvevia.vietidsdk.entities.ResponseUserInfo;

import java.util.Arrays;

import org.junit.Test;

public class ControllerTest extends SdkTestBase {

    @Test
    public void initialisingNeedsAClientIdAndSecret() throws Exception {
        // Clears the instance the base class set up, so the checks below start with no controller
        // in place.
        resetStatic("instance");
        assertInitFails("", "secret-1", R.string.str_error_clientid_empty);
        assertInitFails("client-1", "", R.string.str_error_clientsecret_empty);
        // Once both values are non-empty, the object returned must be the same one that shared()
        // hands out.
        assertSame(VietIdController.initialized(host, "client-1", "secret-1"), VietIdController.shared());
    }

    /**
     * Expects initialisation to throw NullPointerException whose message is the given string
     * resource. If the call returns normally, fail ends the test.
     */
    private void assertInitFails(String clientId, String clientSecret, int message) {
        try {
            VietIdController.initialized(host, clientId, clientSecret);
            fail("initialised without a client id or secret");
        } catch (NullPointerException e) {
            assertEquals(host.getString(message), e.getMessage());
        }
    }

    @Test
    public void userInfoAnswersTheLoggedInUser() {
        loginWith("info-1");
        Response<ResponseUserInfo> async = new Response<>();
        sdk.getUserInfo(async);
        await(answered(async));
        assertEquals(1, async.value.getSignal());
        String email = userEmail();
        assertEquals(email, async.value.getDataVietId().get("email").getAsString());

        Response<ResponseUserInfo> server = new Response<>();
        sdk.checkTokenOnServer(server);
        await(answered(server));
        assertEquals(email, server.value.getDataVietId().get("email").getAsString());
    }

    @Test
    public void userInfoFailsWithoutAValidToken() {
        Response<ResponseUserInfo> noToken = new Response<>();
        sdk.getUserInfo(noToken);
        // With no token stored, both calls answer at once, with no await: getUserInfo with 500 and
        // checkTokenOnServer with 404.
        assertEquals(500, noToken.error.getErrorCode());
        Response<ResponseUserInfo> notLoggedIn = new Response<>();
        sdk.checkTokenOnServer(notLoggedIn);
        assertEquals(404, notLoggedIn.error.getErrorCode());

        // This token was never issued, so a request goes out and the test must wait; the service
        // answers 401 with the message checked below.
        AccessToken.setAccessToken(host, AccessToken.convertToObj("{\"access_token\":\"never-issued\"}"));
        Response<ResponseUserInfo> refused = new Response<>();
        sdk.getUserInfo(refused);
        await(answered(refused));
        assertEquals(401, refused.error.getErrorCode());
        assertEquals("Access token is invalid", refused.error.getMessage());
    }

    @Test
    public void logoutClearsTheTokenAndTheServiceRefusesIt() {
        String token = loginWith("logout-1");
        // After logout nothing is stored locally. The old token is then put back by hand to show
        // that the service no longer accepts it.
        sdk.logout();
        assertFalse(sdk.checkTokenOnLocal());
        assertFalse(sdk.isStateLogin());

        AccessToken.setAccessToken(host, AccessToken.convertToObj("{\"access_token\":\"" + token + "\"}"));
        // The blocking overload of getUserInfo reports the refusal as a returned signal of 0, not
        // through onFailed.
        assertEquals(0, sdk.getUserInfo().getSignal());

        Response<String> async = new Response<>();
        // logoutAsync with a token the service already dropped still answers with the success text
        // and leaves no local token.
        sdk.logoutAsync(async);
        await(answered(async));
        assertEquals("Logout successfully.", async.value);
        assertFalse(sdk.checkTokenOnLocal());
    }

    @Test
    public void appVersionAndTopPackageComeFromTheSystem() {
        // The shadow package manager holds the version name that getVersionApp is expected to
        // return.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).versionName = "2.5.0";
        assertEquals("2.5.0", sdk.getVersionApp());

        // Only com.top pairs importance 100 with processState 2. com.service shares its importance
        // but has state 4, and the test expects com.top to be picked.
        ActivityManager.RunningAppProcessInfo background = process("com.background", 400, 2);
        ActivityManager.RunningAppProcessInfo service = process("com.service", 100, 4);
        ActivityManager.RunningAppProcessInfo top = process("com.top", 100, 2);
        ActivityManager manager = (ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Arrays.asList(background, service, top));
        assertEquals("com.top", sdk.getCurrentPkgName(host));
    }

    /**
     * Builds a process entry with pid 1 and no package list, setting only importance and
     * processState.
     */
    private static ActivityManager.RunningAppProcessInfo process(String name, int importance, int state) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, 1, null);
        info.importance = importance;
        info.processState = state;
        return info;
    }
}
