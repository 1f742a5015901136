/*
 * Robolectric tests drive RocketCore against a stub server started once per class as a Python
 * process. Its first output line becomes the rocketapi.server.url property that post reads, and
 * later lines are read back to check what a request carried. Each test inits its own core on a
 * freshly built activity, and call waits for a reply by idling the main looper, where post
 * delivers callbacks.
 */
package com.bytedance.ttgame.core;

import static android.content.pm.PackageManager.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;

import com.bytedance.ttgame.framework.module.spi.IService;
import com.bytedance.ttgame.rocketapi.account.*;
import com.bytedance.ttgame.rocketapi.pay.IPayCallback;
import com.bytedance.ttgame.rocketapi.pay.RocketPayInfo;

import java.io.*;
import java.util.*;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RocketCoreTest {
    private static BufferedReader output;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RocketCore core = new RocketCore();

    /**
     * Accepts every callback type the tests use; onFailed stores the message as the result, so a
     * failure shows up as a string to compare.
     */
    static class Reply implements IAccountCallback, ISwitchCallback, IPayCallback {
        Object result;

        public void onSuccess(Object result) {
            this.result = result;
        }

        public void onFailed(int code, String message) {
            result = message;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        Process server = new ProcessBuilder("python3", "stubs/sdk_server.py", "0", "--goods", "gem").start();
        // Stops the server process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        System.setProperty("rocketapi.server.url", output.readLine());
    }

    @Before
    public void start() {
        core.init(activity, () -> { });
    }

    /**
     * Blocks until a callback fires; idling the main looper runs the callbacks RocketCore's worker
     * thread posted there.
     */
    private Object call(Consumer<Reply> call) {
        Reply reply = new Reply();
        call.accept(reply);
        while (reply.result == null) {
            shadowOf(getMainLooper()).idle();
        }
        return reply.result;
    }

    @Test
    public void startPermissionsAndNetwork() {
        IService service = new IService() { };
        core.init(activity, () -> { }, service);
        assertEquals(service, core.getComponent(IService.class));
        List<Boolean> results = new ArrayList<>();
        String[] both = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        // results::add records each boolean passed to onResult.
        core.requestPermission(activity, both, results::add);
        // Uses the request code RocketCore actually passed, so the dispatch calls below are not
        // ignored.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        core.dispatchPermissionResult(activity, code, both, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        // One denial makes the second result false, giving [true, false].
        core.dispatchPermissionResult(activity, code, both, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        // With no active network getCurrentNetState returns -1, completing the expected string.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("[true, false]-1", results.toString() + core.getCurrentNetState(activity));
    }

    @Test
    public void eventsAndLoginsReachTheServer() throws Exception {
        core.onEvent("level_up", new JSONObject().put("level", 3));
        // Reads the next line the server prints, which must be the event body's JSON carrying the
        // same install id.
        assertEquals(core.getInstallID(activity), new JSONObject(output.readLine()).getString("install_id"));
        UserInfoResult user = (UserInfoResult) call(r -> {
            core.login(activity, r);
            // Clicking item 1 sends type 1 in the login request.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        });
        // loginNoUI with type 1 must return the same user as the panel login.
        assertEquals(user.userId, ((UserInfoResult) call(r -> core.loginNoUI(activity, 1, r))).userId);
        // An id missing from history fails without sending a request.
        assertEquals("not in history", call(r -> core.switchAccountNoUI(user.userId + 1, r)));
        // The unreachable address makes the request fail with code -1, so autoLoginWithPoorNetwork
        // falls back to the history entry holding the saved token.
        String url = System.setProperty("rocketapi.server.url", "http://127.0.0.1:1/");
        PeerNetworkUserInfoResult peer = (PeerNetworkUserInfoResult) call(r -> core.autoLoginWithPoorNetwork(activity, r));
        // Restores the stub server's URL, which setProperty returned.
        System.setProperty("rocketapi.server.url", url);
        // The cached user comes back with offline set.
        assertEquals(user.userId + " true", peer.userInfo.userId + " " + peer.offline);
    }

    @Test
    public void serverRefusesABoundTypeAndPayment() {
        call(r -> core.loginNoUI(activity, 2, r));
        call(r -> core.createVisitor(activity, r));
        // After logins with type 2 and as a visitor, the stub server refuses a bind of type 2 with
        // this message.
        assertEquals("bound to another account", call(r -> core.authBindNoUI(activity, 2, r)));
        RocketPayInfo gem = new RocketPayInfo();
        gem.productId = "gem";
        // The stub server refuses this order, and its message comes back through onFailed.
        assertEquals("not paid", call(r -> core.pay(activity, gem, r)));
    }
}
