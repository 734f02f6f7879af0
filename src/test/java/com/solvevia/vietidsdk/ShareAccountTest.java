/*
 * Tests sharing accounts from another installed app. A fake content provider, registered under an
 * authority built from that app's package name, returns one account row. The login screen in share
 * mode reads it when the page finishes, then passes the JSON both to the app's OnShareAcc and to
 * the page as a script. The tests also cover a blank package, a package that is not installed, and
 * a provider that throws SecurityException. In that last case the screen starts the other app for
 * a result, and the account arrives once RESULT_OK comes back. The provider's static refuse flag
 * is shared state, so it is reset before each test.
 */
package com.solvevia.vietidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ShareAccountTest extends SdkTestBase {
    private static final String OTHER_APP = "com.other.app";
    /**
     * Records what the SDK passes back. The no-argument onSuccess is not checked by these tests.
     */
    private final ShareResult share = new ShareResult();

    static class ShareResult implements OnShareAcc {
        String json;
        VietIdException error;

        @Override
        public void onSuccess() {
        }

        @Override
        public void onSuccess(String userSyncJson) {
            json = userSyncJson;
        }

        @Override
        public void onFail(VietIdException exception) {
            error = exception;
        }
    }

    /** The other app's shared-account provider: one account, or a refusal until access is granted. */
    public static class SharedAccountsProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance from its class. Tests set it to
         * make query throw.
         */
        static boolean refuse;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (refuse) throw new SecurityException("no read permission");
            MatrixCursor cursor = new MatrixCursor(new String[] {"id", "uuid", "name", "avatar", "phone", "email",
                    "create_at", "update_at"});
            cursor.addRow(new Object[] {7, "uuid-7", "Shared User", "", "0900000007", "shared@other.app", "t1", "t2"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void installOtherApp() {
        SharedAccountsProvider.refuse = false;
        // Registers the provider under the other app's package name plus
        // .CookieSyncContentProvider. A package record is then installed so that the app counts as
        // present.
        Robolectric.setupContentProvider(SharedAccountsProvider.class, OTHER_APP + ".CookieSyncContentProvider");
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER_APP;
        shadowOf(host.getPackageManager()).installPackage(info);
        sdk.setOnVietIdShareAcc(share);
    }

    @Test
    public void sharedAccountsGoToThePageAndTheApp() {
        // update starts the login screen in share mode, marked by a boolean extra that defaults to
        // false.
        sdk.update();
        assertTrue(startedScreen(VietIdAuthenActivity.class).getBooleanExtra("IS_LOGIN_LOTUS_SHARE_ACC", false));

        WebView view = webView(openShareScreen(OTHER_APP));
        // In share mode the loaded URL carries linkhay_chat=true.
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("&linkhay_chat=true"));
        // Accounts are read when the page finishes: the app gets the JSON, and the page gets it
        // through evaluateJavascript.
        pageFinished(view);
        assertTrue(share.json, share.json.contains("shared@other.app"));
        String script = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("getDataLotusNative(") && script.contains("shared@other.app"));
    }

    @Test
    public void shareFailsWithoutAnInstalledPackage() {
        // A blank package and one that is not installed fail with different messages. The second
        // also sends the page an empty list by loadUrl.
        pageFinished(webView(openShareScreen("")));
        assertEquals("Package share is null", share.error.getMessage());

        share.error = null;
        WebView view = webView(openShareScreen("com.missing.app"));
        pageFinished(view);
        assertEquals("Package share not installed yet", share.error.getMessage());
        assertEquals("javascript:getDataLotusNative('[]');", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void refusingProviderAsksTheOtherAppForAGrant() {
        SharedAccountsProvider.refuse = true;
        Activity screen = openShareScreen(OTHER_APP);
        pageFinished(webView(screen));
        // A refused query makes the screen start an activity of the other app for a result, with
        // request code 200.
        ShadowActivity.IntentForResult grant = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(200, grant.requestCode);
        assertEquals(OTHER_APP, grant.intent.getComponent().getPackageName());

        SharedAccountsProvider.refuse = false;
        // With the provider now allowing reads, a RESULT_OK answer delivers the account to the
        // app.
        shadowOf(screen).receiveResult(grant.intent, Activity.RESULT_OK, new Intent());
        assertTrue(share.json, share.json.contains("shared@other.app"));

        // With no share listener set, the grant path still sends the account to the page.
        sdk.setOnVietIdShareAcc(null);
        SharedAccountsProvider.refuse = true;
        screen = openShareScreen(OTHER_APP);
        pageFinished(webView(screen));
        grant = shadowOf(screen).getNextStartedActivityForResult();
        SharedAccountsProvider.refuse = false;
        shadowOf(screen).receiveResult(grant.intent, Activity.RESULT_OK, new Intent());
        String script = shadowOf(webView(screen)).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("shared@other.app"));
    }

    private Activity openShareScreen(String packageName) {
        sdk.setPackageShareAcc(packageName);
        sdk.loginLotusShareAcc();
        return startedLoginScreen();
    }

    private static void pageFinished(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
    }
}
