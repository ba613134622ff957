/*
 * Boots GameApplication as a Robolectric activity, then drives the Platform instance found in
 * Platform._this through doAction and checks its state, its result and what reached SYSDKPlatform
 * and SPluginWrapper. Those recording lists live in a singleton or a static field, so boot clears
 * them before each test. Agent and Channel are set to -1 first so that awaitConfig can see when
 * the frame thread has applied the configuration, which sets both to 1. Tests whose steps need
 * that configuration call awaitConfig before acting, and close tears the activity down after each
 * test.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import adapter.Host;

import android.view.KeyEvent;

import com.sdk.agent.GameApplication;
import com.sy.framework.SPluginWrapper;
import com.sy.framework.platform.SYSDKPlatform;

import engine.Settings;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * Arguments for LoginSubmit as the assertions read them: role id, role name, zone id, zone
     * name, then level "12"; the new-role report still shows level "1".
     */
    private static final Object[] ROLE = { "r7", "Alice", "s2", "East", "12", "", "", "", "", "", "1700000000" };

    private final SYSDKPlatform sy = SYSDKPlatform.getInstance();
    private ActivityController<GameApplication> controller;
    private GameApplication app;
    private Platform platform;

    @Before
    public void boot() {
        // Without these clears, counts such as roleReports.size() == 2 would include entries left
        // by earlier tests.
        SPluginWrapper.calls.clear();
        sy.roleReports.clear();
        sy.levelUpgrades.clear();
        sy.payRequests.clear();
        sy.answers.clear();
        // -1 differs from the configured value 1, so awaitConfig cannot pass on a value left from
        // a previous test.
        Settings.putInt("Agent", -1);
        Settings.putInt("Channel", -1);
        controller = Robolectric.buildActivity(GameApplication.class).setup();
        app = controller.get();
        platform = Platform._this;
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Waits until the frame thread has applied the InitializeConfig command. */
    private void awaitConfig() throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds, before the assertion below
        // fails.
        for (int i = 0; i < 500 && Settings.getInt("Agent") != 1; i++)
            Host.idle(10);
        assertEquals(1, Settings.getInt("Agent"));
    }

    @Test
    public void initHandshakeAppliesAgentAndChannelToSettings() throws Exception {
        awaitConfig();
        assertEquals(1, Settings.getInt("Channel"));
        assertEquals(Platform.STATE_READY, platform.getState());
    }

    @Test
    public void loginGivesUserToScripts() {
        // Login needs no awaitConfig; the result carries two non-empty strings.
        platform.doAction("Login", null);
        assertEquals(Platform.STATE_LOGIN, platform.getState());
        Object[] result = platform.getResult();
        assertEquals(2, result.length);
        assertTrue(((String) result[0]).length() > 0);
        assertTrue(((String) result[1]).length() > 0);
    }

    @Test
    public void accountSwitchRestartsGameAndSkipsNextLogin() throws Exception {
        awaitConfig();
        platform.doAction("Login", null);
        Object first = platform.getResult()[0];
        Settings.putBoolean("AppWillCheckExit", true);
        platform.doAction("Logout", null);
        // RestartGame reruns config.cs, which turns the flag off again
        for (int i = 0; i < 500 && Settings.getBoolean("AppWillCheckExit"); i++)
            Host.idle(10);
        assertFalse(Settings.getBoolean("AppWillCheckExit"));
        // the switched-to account is signed in by the SDK itself
        assertEquals(Platform.STATE_LOGIN, platform.getState());
        // The switch signed in a different user, so the first user id does not come back.
        assertNotEquals(first, platform.getResult()[0]);
        // The answer count stands for requests reaching the SDK: the first Login after the switch
        // adds none, and only the second one signs in again.
        int answers = sy.answers.size();
        platform.doAction("Login", null);
        assertEquals(answers, sy.answers.size());
        platform.doAction("Login", null);
        assertEquals(answers + 1, sy.answers.size());
    }

    @Test
    public void newRoleIsReportedTwiceThenAsKnownRole() {
        // Before CreateRole, LoginSubmit reports nothing; after it, one LoginSubmit gives two
        // reports, first as a new role at level 1, then as a known one.
        platform.doAction("LoginSubmit", ROLE);
        assertTrue(sy.roleReports.isEmpty());
        platform.doAction("CreateRole", null);
        platform.doAction("LoginSubmit", ROLE);
        assertEquals(2, sy.roleReports.size());
        Map<String, String> report = sy.roleReports.get(0);
        assertEquals(Arrays.asList("1", "r7", "Alice", "s2", "East", "1"), Arrays.asList(report.get("isNewRole"),
                report.get("roleId"), report.get("roleName"), report.get("zoneId"), report.get("zoneName"),
                report.get("roleLevel")));
        assertEquals("0", sy.roleReports.get(1).get("isNewRole"));

        // SubmitGameInfo reports the known role again with ROLE's level 12.
        platform.doAction("SubmitGameInfo", new Object[] { "1" });
        assertEquals("12", sy.roleReports.get(2).get("roleLevel"));
        assertEquals("0", sy.roleReports.get(2).get("isNewRole"));
        // The level recorded is 12, the stored one, not the argument "13".
        platform.doAction("LevelUP", new Object[] { "13" });
        assertEquals(Arrays.asList(12), sy.levelUpgrades);
    }

    @Test
    public void payBuildsRequestFromGameTypeSlotsAndStaysUnpaid() {
        platform.doAction("LoginSubmit", ROLE);
        // extendInfo here is arguments 0, 2, 4 and 6 ("tok", "p60", "pk", "s2") joined by
        // underscores, followed by "1" and "1".
        platform.doAction("Pay", new Object[] { "tok", "ord9", "p60", "6", "pk", "Alice", "s2", "East", "m", "6",
                "1", "acc", "key" });
        Map<String, String> pay = sy.payRequests.get(0);
        assertEquals("20006", pay.get("productId"));
        assertEquals("6", pay.get("productPrice"));
        assertEquals("tok_p60_pk_s2_1_1", pay.get("extendInfo"));
        assertEquals("r7", pay.get("roleId"));
        assertEquals("12", pay.get("roleLevel"));
        // Answer 8 means not paid, so the state stays STATE_PAY and the result holds only the
        // order id, argument 1.
        assertEquals(Integer.valueOf(8), sy.answers.get(sy.answers.size() - 1));
        assertEquals(Platform.STATE_PAY, platform.getState());
        assertArrayEquals(new Object[] { "ord9" }, platform.getResult());
    }

    @Test
    public void backWithPlatformExitEndsActivity() throws Exception {
        awaitConfig();
        // With this flag on, the back key ends the activity instead of being handled in the game.
        Settings.putBoolean("AppWillCheckExit", true);
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(app.isFinishing());
    }

    @Test
    public void lifecycleReachesPluginWrapper() {
        // setup already gave onStart and onResume; restart adds onRestart followed by a second
        // onStart before onResume.
        controller.pause().stop().restart().resume();
        assertEquals(Arrays.asList("onStart", "onResume", "onPause", "onStop", "onRestart", "onStart", "onResume"),
                SPluginWrapper.calls);
    }
}
