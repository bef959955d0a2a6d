/*
 * Checks MainActivity's behaviour under Robolectric, along with the helpers it relies on. For the
 * activity this covers the launch screen result, link handling at start and on resume, the menu
 * items and the action bar on rotation. The helpers are the URL rules, the two activity result
 * contracts, SecurityCheckResult and the immutable list index checks. Activity tests go through
 * startMain, which prepares a secured phone so that no security dialog interferes. They drive the
 * activity with its ActivityController and judge page changes by the last URL the shadow WebView
 * was asked to load.
 */
package com.nokia.android.digitalassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;

import app.collections.AbstractImmutableList;
import app.contract.RequestMultiplePermissions;
import app.contract.StartActivityForResult;
import app.security.SecurityCheckResult;
import app.security.UrlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Calls setUp on every start, so each test gets a device that passes the security checks; the
     * returned controller is already past create, start and resume.
     */
    private static ActivityController<MainActivity> startMain(Intent intent) {
        SecuredPhone.setUp();
        return SecuredPhone.start(intent);
    }

    /**
     * Reads only the last URL handed to loadUrl on the shadow WebView, so a later loadUrl call by
     * the test itself also counts as loaded.
     */
    private static String loaded(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /**
     * Limiting the intent to the app's package makes resolution consider only the app's own intent
     * filters, as a link tapped elsewhere would reach it.
     */
    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void backOnLaunchScreenFinishesTheApp() {
        MainActivity main = startMain(SecuredPhone.launchIntent()).get();
        // At start MainActivity launches the launch screen for a result; the intent is taken from
        // the shadow and started separately, because the shadow only records it.
        Intent launchIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        LaunchScreenActivity launch = (LaunchScreenActivity) SecuredPhone.start(launchIntent).get();
        launch.onBackPressed();
        assertTrue(launch.isFinishing());
        // Back on the launch screen finishes it with result code 2020.
        assertEquals(2020, shadowOf(launch).getResultCode());

        // Fed back to MainActivity, code 2020 finishes it too, while RESULT_OK below leaves a
        // fresh MainActivity running.
        shadowOf(main).receiveResult(launchIntent, 2020, null);
        assertTrue(main.isFinishing());

        MainActivity other = startMain(SecuredPhone.launchIntent()).get();
        shadowOf(other).receiveResult(shadowOf(other).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertFalse(other.isFinishing());
    }

    @Test
    public void portalLinkIsLoadedAtStartAndOtherLinksAreIgnored() {
        // No filter of the app matches another host, so such a link never reaches the app.
        assertNull(link("https://other.example/page").resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        // The portal link resolves even with its host in capitals, and the URL is loaded exactly
        // as given.
        assertEquals("https://PORTAL.example/tasks/7", loaded(startMain(link("https://PORTAL.example/tasks/7")).get()));

        // setClass makes the intent explicit and so bypasses the filters; MainActivity then
        // ignores the foreign data and loads the portal root.
        Intent other = link("https://other.example/page").setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        assertEquals("https://portal.example/", loaded(startMain(other).get()));
    }

    @Test
    public void linkToRunningAppIsLoadedOnResumeOnce() {
        ActivityController<MainActivity> controller = startMain(SecuredPhone.launchIntent());
        MainActivity main = controller.get();
        // A link that arrives while paused is loaded on the next resume.
        controller.pause().newIntent(link("https://portal.example/inbox")).resume();
        assertEquals("https://portal.example/inbox", loaded(main));

        ((WebView) main.findViewById(R.id.web_view)).loadUrl("https://portal.example/other");
        // A later pause and resume does not load the link again, so the page loaded meanwhile
        // stays; the link is used once.
        controller.pause().resume();
        assertEquals("https://portal.example/other", loaded(main));

        // Only a view intent counts as a link: ACTION_MAIN with portal data changes nothing.
        controller.pause().newIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("https://portal.example/x"))).resume();
        assertEquals("https://portal.example/other", loaded(main));
    }

    @Test
    public void menuItemsFollowThePageAndDoTheirJob() {
        MainActivity main = startMain(SecuredPhone.launchIntent()).get();
        WebView webView = main.findViewById(R.id.web_view);
        Menu menu = new RoboMenu(main);
        // The items are created once here; onMenuOpened below recomputes their state from the
        // current page, so it is called again after each load.
        assertTrue(main.onCreateOptionsMenu(menu));

        webView.loadUrl("https://portal.example/tasks");
        main.onMenuOpened(0, menu);
        assertTrue(menu.findItem(R.id.action_logout).isEnabled());
        assertTrue(menu.findItem(R.id.action_main).isVisible());
        assertFalse(menu.findItem(R.id.action_sso).isVisible());

        // On a login page (a host under company.example here), logout is disabled, the main item
        // is hidden and the sso item shows. Choosing the sso item loads the portal root.
        webView.loadUrl("https://bfed.company.example/login");
        main.onMenuOpened(0, menu);
        assertFalse(menu.findItem(R.id.action_logout).isEnabled());
        assertFalse(menu.findItem(R.id.action_main).isVisible());
        assertTrue(menu.findItem(R.id.action_sso).isVisible());
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_sso)));
        assertEquals("https://portal.example/", loaded(main));
        webView.loadUrl("https://portal.example/tasks");
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_main)));
        assertEquals("https://portal.example/", loaded(main));

        // A cookie is set first so the test can see that logout removes cookies as well as
        // clearing the cache and history, and that it then returns to the portal root.
        CookieManager.getInstance().setCookie("https://portal.example/", "session=1");
        webView.loadUrl("https://portal.example/tasks");
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_logout)));
        assertNull(CookieManager.getInstance().getCookie("https://portal.example/"));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertEquals("https://portal.example/", loaded(main));

        // Drops the intent queued at start, so the next pop returns the one sent by the about
        // item.
        shadowOf(main).getNextStartedActivity();
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.action_about)));
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = (AboutActivity) SecuredPhone.start(about).get();
        TextView number = aboutActivity.findViewById(R.id.about_number_text);
        // The about number text is the about_number format filled with about_version.
        assertEquals(main.getString(R.string.about_number, main.getString(R.string.about_version)), number.getText().toString());
        // The about screen shows an up arrow whose parent is MainActivity.
        assertTrue((aboutActivity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MainActivity.class.getName(), aboutActivity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void landscapeHidesActionBarAndPortraitShowsIt() {
        // Qualifiers set before start apply to the first layout; landscape starts with the action
        // bar hidden.
        RuntimeEnvironment.setQualifiers("land");
        ActivityController<MainActivity> controller = startMain(SecuredPhone.launchIntent());
        MainActivity main = controller.get();
        assertFalse(main.getSupportActionBar().isShowing());
        RuntimeEnvironment.setQualifiers("port");
        controller.configurationChange();
        // The same instance survives the change, so the activity handles the configuration itself
        // and toggles the bar without being recreated.
        assertSame(main, controller.get());
        assertTrue(main.getSupportActionBar().isShowing());
        RuntimeEnvironment.setQualifiers("land");
        controller.configurationChange();
        assertFalse(main.getSupportActionBar().isShowing());
    }

    @Test
    public void urlRules() {
        // The host must match exactly: a longer host that merely begins with the login host is
        // rejected, while a port on an accepted host is ignored.
        assertTrue(UrlUtils.isMicrosoftLoginUrl("https://login.microsoftonline.com/common"));
        assertTrue(UrlUtils.isMicrosoftLoginUrl("https://aad-bridge.company.example:8443/x"));
        assertFalse(UrlUtils.isMicrosoftLoginUrl("https://login.microsoftonline.com.evil.example/"));
        assertTrue(UrlUtils.isSsoUrl("https://online.company.example/"));
        // The SSO rule requires https; the same kind of host over http does not count.
        assertFalse(UrlUtils.isSsoUrl("http://login.company.example/"));
        assertTrue(UrlUtils.isExtraFedUrl("https://ssoauth.company.example/a"));
        assertFalse(UrlUtils.isExtraFedUrl("https://portal.example/"));

        // A download must sit under the /rest/ path and end in a document extension, compared
        // without regard to case; a query string after the name is ignored, an image extension is
        // not a download, and text that is no URL is rejected.
        assertTrue(UrlUtils.isDownloadUrl("https://assistant.company.example/rest/storage/a/b.DocX"));
        assertTrue(UrlUtils.isDownloadUrl("https://assistant.company.example/rest/files/sheet.xls?v=2"));
        assertFalse(UrlUtils.isDownloadUrl("https://assistant.company.example/rest/files/photo.png"));
        assertFalse(UrlUtils.isDownloadUrl("https://assistant.company.example/other/report.pdf"));
        assertFalse(UrlUtils.isDownloadUrl("not a url.pdf"));

        assertTrue(UrlUtils.shouldLoadInApp("https://portal.example/tasks"));
        // shouldLoadInApp turns down null, the assistant host, the portal's account pages, and the
        // SSO, federation and authentication hosts, so these load elsewhere.
        assertFalse(UrlUtils.shouldLoadInApp(null));
        assertFalse(UrlUtils.shouldLoadInApp("https://assistant.company.example/"));
        for (String page : new String[]{"login", "userforgotpwd", "userregister", "useractivate", "userresetpwd"}) {
            assertFalse(page, UrlUtils.shouldLoadInApp("https://portal.example/" + page));
        }
        assertFalse(UrlUtils.shouldLoadInApp("https://online.company.example/home"));
        assertFalse(UrlUtils.shouldLoadInApp("https://extrafed.company.example/home"));
        assertFalse(UrlUtils.shouldLoadInApp("https://aadcdn.msauth.net/x"));
    }

    @Test
    public void contractsPassThroughAndParsePermissionResults() {
        MainActivity main = startMain(SecuredPhone.launchIntent()).get();
        StartActivityForResult start = new StartActivityForResult();
        Intent intent = new Intent("pick");
        // StartActivityForResult hands the input intent on unchanged, never answers synchronously,
        // and wraps the result code and data as given.
        assertSame(intent, start.createIntent(main, intent));
        assertNull(start.getSynchronousResult(main, intent));
        ActivityResult result = start.parseResult(Activity.RESULT_OK, intent);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertSame(intent, result.getData());

        RequestMultiplePermissions permissions = new RequestMultiplePermissions();
        String[] asked = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        Intent request = permissions.createIntent(main, asked);
        // The permission request uses the androidx request action, so the system permission flow
        // handles it.
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.getAction());
        // An empty request answers at once with an empty map, while a partly granted request
        // returns null and must be launched; once all are granted, it answers at once with every
        // permission mapped to true.
        assertEquals(Map.of(), permissions.getSynchronousResult(main, new String[0]).getValue());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertNull(permissions.getSynchronousResult(main, asked));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(Map.of(asked[0], true, asked[1], true), permissions.getSynchronousResult(main, asked).getValue());

        // parseResult pairs each requested permission with its grant result by position.
        Intent answer = new Intent().putExtra("androidx.activity.result.contract.extra.PERMISSIONS", asked)
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(Map.of(asked[0], true, asked[1], false), permissions.parseResult(Activity.RESULT_OK, answer));
        // A cancelled result, missing data or a missing grant array each give an empty map rather
        // than failing.
        assertEquals(Map.of(), permissions.parseResult(Activity.RESULT_CANCELED, answer));
        assertEquals(Map.of(), permissions.parseResult(Activity.RESULT_OK, null));
        assertEquals(Map.of(), permissions.parseResult(Activity.RESULT_OK, new Intent().putExtra(
                "androidx.activity.result.contract.extra.PERMISSIONS", asked)));
    }

    @Test
    public void contractsWorkThroughRegisterForActivityResult() {
        MainActivity main = startMain(SecuredPhone.launchIntent()).get();
        List<Object> results = new ArrayList<>();
        // Registering with the activity's registry routes launch through requestPermissions, so
        // the result comes back through onRequestPermissionsResult with the request code the
        // shadow recorded.
        ActivityResultLauncher<Object> permissions = main.getActivityResultRegistry()
                .register("permissions", new RequestMultiplePermissions(), results::add);
        String[] asked = {Manifest.permission.RECORD_AUDIO};
        permissions.launch(asked);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(Map.of(asked[0], false)), results);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Already granted, the second launch delivers its answer on the main thread without
        // asking; idling the looper is needed before the second result appears.
        permissions.launch(asked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map.of(asked[0], true), results.get(1));
    }

    @Test
    public void securityCheckResultsCompareByFlagAndMessage() {
        // Equality compares both the flag and the message, and a null message is not equal to an
        // empty one.
        assertEquals(new SecurityCheckResult(true, "CODE_004_ISSUE"), new SecurityCheckResult(true, "CODE_004_ISSUE"));
        assertFalse(new SecurityCheckResult(true, "").equals(new SecurityCheckResult(false, "")));
        assertFalse(new SecurityCheckResult(false, null).equals(new SecurityCheckResult(false, "")));
        assertEquals(new SecurityCheckResult(false, null), new SecurityCheckResult(false, null));
        // hashCode is fixed for a given pair, so this pins its formula; any change to it shows up
        // here.
        assertEquals(9247, new SecurityCheckResult(false, null).hashCode());
        assertEquals("SecurityCheckResult(issueDetected=true, issueMsg=CODE_001_ISSUE)",
                new SecurityCheckResult(true, "CODE_001_ISSUE").toString());
    }

    @Test
    public void immutableListIndexChecks() {
        // checkElementIndex accepts 0 to size minus 1 and checkPositionIndex accepts 0 to size;
        // anything outside throws IndexOutOfBoundsException. With size 3, index 3 is rejected as
        // an element but accepted as a position.
        AbstractImmutableList.Companion checks = AbstractImmutableList.Companion;
        checks.checkElementIndex(0, 3);
        checks.checkElementIndex(2, 3);
        assertThrows(IndexOutOfBoundsException.class, () -> checks.checkElementIndex(3, 3));
        assertThrows(IndexOutOfBoundsException.class, () -> checks.checkElementIndex(-1, 3));
        checks.checkPositionIndex(0, 3);
        checks.checkPositionIndex(3, 3);
        assertThrows(IndexOutOfBoundsException.class, () -> checks.checkPositionIndex(4, 3));
        assertThrows(IndexOutOfBoundsException.class, () -> checks.checkPositionIndex(-1, 3));
    }
}
