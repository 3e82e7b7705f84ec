/*
 * Runs the guest-account flow against the test server. Config overrides turn the feature on, the
 * game starts, and the test polls the .hadUsedSuid properties file until a suid appears. One test
 * then logs a formal account in through the SSO path and checks that the server tied the suid to
 * it and that the file marks this package. The other test takes the guest service down and expects
 * "-1" with no temp_key request. tearDown clears the overrides and the down flag, which are static
 * and would otherwise carry into later tests.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import cn.m4399.operate.control.accountcenter.LoginUrlHandler;

import com.tallanex.codeworld.m4399.SdkProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import platform.AccountRoutes;
import platform.LoginRoutes;
import testsupport.Game;

/** Guest (temp) account: the device's suid from the guest-account service, kept by SuidStore. */
@RunWith(RobolectricTestRunner.class)
public class GuestAccountTest {

    @After
    public void tearDown() {
        AccountRoutes.configOverrides.remove("support_temp_user");
        AccountRoutes.configOverrides.remove("suid_enabled");
        LoginRoutes.guestServiceDown = false;
    }

    /** Starts a game whose config enables guest accounts, and waits until SuidStore has saved a suid. */
    private static Activity startWithGuestAccounts() throws Exception {
        AccountRoutes.configOverrides.put("support_temp_user", true).put("suid_enabled", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Thread.sleep(1100); // TempUserManagerImpl ignores a request within one second of the previous one
        Activity game = Game.start();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Polled because the suid is fetched and saved after start returns; saved()
                // reloads the file on each check.
                return saved().getProperty("suid") != null;
            }
        });
        return game;
    }

    private static Properties saved() throws Exception {
        Properties p = new Properties();
        // A missing file yields empty Properties, so the poll keeps waiting instead of failing.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "m4399SDK/.hadUsedSuid");
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            p.load(in);
            in.close();
        }
        return p;
    }

    @Test
    public void guestAccountSuidSentWithSsoLogin() throws Exception {
        startWithGuestAccounts();
        String suid = saved().getProperty("suid");
        // A real suid is all digits, which rules out the "-1" failure marker.
        assertTrue(suid, suid.matches("\\d+"));
        assertTrue(Game.server().accounts.user(suid).optString("username").startsWith("游客"));

        // 正式账号 SSO 登录（如游戏盒子授权后）时带上游客 suid，平台认领后 SuidStore 记为已使用
        String uid = Game.server().accounts.createUser("formal").getString("uid");
        SdkProvider.login();
        // Calls the SSO success callback directly with a new server session for the formal uid.
        new LoginUrlHandler(Game.loginPage()).onSSOLoginSuccess(Game.server().accounts.newSession(uid), uid, "4399", false);
        Game.js("C1993_OnLoginCallback(true, 16");
        assertEquals(suid, Game.server().accounts.user(uid).optString("suid"));
        // This package's name set to "true" in the same file records that the suid has been
        // claimed for this app.
        assertEquals("true", saved().getProperty(RuntimeEnvironment.getApplication().getPackageName()));
    }

    @Test
    public void guestServiceFailureMarksSuidFailed() throws Exception {
        LoginRoutes.guestServiceDown = true;
        startWithGuestAccounts();
        assertEquals("-1", saved().getProperty("suid"));
        // No request carries temp_key, so after the failure nothing is sent with a guest key.
        assertFalse(Game.server().requests().toString().contains("temp_key"));
    }
}
