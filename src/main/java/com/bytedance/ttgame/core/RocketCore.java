/*
 * Implements the game SDK API as a thin client. Account, payment, event and code calls go through
 * post, which merges device and app identifiers with call-specific fields, sends the JSON on one
 * background thread and hands the parsed reply back on the main thread. A successful reply
 * carrying a user updates the in-memory user, the saved token and a JSON login history in shared
 * preferences, which later token, switch and offline logins read. Device queries read system
 * services directly, and headset and battery receivers are registered and released in pairs.
 * initAfterAttachBaseContext, directly or through init, must run before any call that touches
 * prefs or context.
 */
package com.bytedance.ttgame.core;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.*;
import android.os.*;
import android.provider.Settings;
import android.util.Log;

import com.bytedance.ttgame.framework.module.callback.ICallback;
import com.bytedance.ttgame.framework.module.spi.IService;
import com.bytedance.ttgame.rocketapi.IRocketApi;
import com.bytedance.ttgame.rocketapi.account.*;
import com.bytedance.ttgame.rocketapi.callback.*;
import com.bytedance.ttgame.rocketapi.pay.*;
import com.bytedance.ttgame.rocketapi.privacy.IPermissionReqListener;
import com.google.gson.*;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.json.JSONObject;

public class RocketCore implements IRocketApi {
    private static final String TAG = "RocketCore";
    /**
     * Request code passed to requestPermissions; dispatchPermissionResult ignores results with any
     * other code, so other requests made by the same activity never reach the listener.
     */
    private static final int PERMISSION_REQUEST = 0x52C;

    /**
     * Extra key/value pairs (app name, patch version, game info and flags) copied into every
     * request body by getBasicData; a later put for the same key replaces the earlier value.
     */
    private final Map<String, String> settings = new HashMap<>();
    /**
     * A single thread, so requests are sent and replies parsed one at a time in submission order.
     */
    private final Executor worker = Executors.newSingleThreadExecutor();
    /**
     * Callbacks, and every change to user made from a reply, run on the main looper through this
     * handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private Context context;
    /**
     * Services given to init, searched in order by getComponent; empty until init runs.
     */
    private IService[] services = {};
    /**
     * Holds install_id, the current login token and the JSON login history.
     */
    private SharedPreferences prefs;
    /**
     * Set by a successful reply whose data is a UserInfoResult and cleared by logout; null means
     * not logged in.
     */
    private UserInfoResult user;
    /**
     * Listener of the latest requestPermission call; each new request replaces it.
     */
    private IPermissionReqListener permissionListener;
    private BroadcastReceiver headsetReceiver, batteryReceiver;
    /**
     * When true, post logs every request with its reply.
     */
    private boolean debug;

    public void init(Context context, InitCallback callback, IService... services) {
        // Uses the package name as the app name.
        init(context, context.getPackageName(), callback, services);
    }

    public void init(Context context, String appName, InitCallback callback, IService... services) {
        // Sets context and prefs first, because getBasicData and post read both.
        initAfterAttachBaseContext(context);
        settings.put("app_name", appName);
        this.services = services;
        // Reports success at once; no step here reports failure, short of an exception.
        callback.onSuccess();
    }

    public void initAfterAttachBaseContext(Context context) {
        // Keeps the application context rather than the given one, so the long-lived core does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The install id is created only when absent, so it stays the same across restarts until
        // the app data is cleared.
        if (!prefs.contains("install_id")) {
            prefs.edit().putString("install_id", UUID.randomUUID().toString()).apply();
        }
    }

    public <T> T getComponent(Class<T> clazz) {
        // Returns the first service that is an instance of clazz, in the order given to init, or
        // null if none matches; asking for IService returns the first service of all.
        return Arrays.stream(services).filter(clazz::isInstance).map(clazz::cast).findFirst().orElse(null);
    }

    public void requestPermission(Activity activity, String[] permissionList, IPermissionReqListener listener) {
        permissionListener = listener;
        // The system answers through the activity's permission result callback, which must be
        // forwarded to dispatchPermissionResult for the listener to hear it.
        activity.requestPermissions(permissionList, PERMISSION_REQUEST);
    }

    public void dispatchPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grants) {
        if (requestCode == PERMISSION_REQUEST) {
            // True only if every grant is PERMISSION_GRANTED: {GRANTED, DENIED} gives false, and
            // an empty array gives true because allMatch on an empty stream is true.
            permissionListener.onResult(Arrays.stream(grants).allMatch(grant -> grant == PackageManager.PERMISSION_GRANTED));
        }
    }

    public Map<String, String> getBasicData(Context context) {
        // Starts from a copy of settings, so the fixed keys below overwrite any setting of the
        // same name and the shared map stays unchanged.
        Map<String, String> data = new HashMap<>(settings);
        data.put("app_id", BuildConfig.APP_ID);
        data.put("sdk_version", getGSDKVersion());
        data.put("device_id", getDeviceID(context));
        data.put("install_id", getInstallID(context));
        data.put("channel", getChannel(context));
        data.put("channel_op", getChannelOp(context));
        // Null until a user is logged in.
        data.put("sdk_open_id", getSdkOpenId(context));
        return data;
    }

    public String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getInstallID(Context context) {
        // Reads the id stored by initAfterAttachBaseContext; the context argument is not used.
        return prefs.getString("install_id", null);
    }

    public String getSdkOpenId(Context context) {
        return user == null ? null : user.sdkOpenId;
    }

    public String getChannel(Context context) {
        return metaData(context, "channel");
    }

    public String getChannelOp(Context context) {
        return metaData(context, "channel_op");
    }

    /**
     * Reads a string from the manifest's application meta-data; returns null when there is no
     * meta-data bundle, no string under that name, or the package is not found.
     */
    private String metaData(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getGSDKVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public void onEvent(String event, JSONObject params) {
        // Events are posted without a callback, so the reply is logged at most and never changes
        // the user.
        post("event", null, null, "event", event, "params", json(params));
    }

    public void monitorEvent(String tag, JSONObject logTypeJsonObj, JSONObject params, JSONObject extra) {
        post("event", null, null, "event", tag, "log_type", json(logTypeJsonObj), "params", json(params), "extra", json(extra));
    }

    public void appWillOpenUrl(Uri uri, Context context) {
        post("event", null, null, "event", "open_url", "url", String.valueOf(uri));
    }

    public void onEventWithAdjust(String event, String adjustToken, JSONObject params) {
        post("event", null, null, "event", event, "adjust_token", adjustToken, "params", json(params));
    }

    public void onLaunchEvent(Activity activity) {
        post("event", null, null, "event", "launch", "activity", activity.getClass().getName());
    }

    public void initOnHomeActivity(Context context) {
        post("event", null, null, "event", "home_activity");
    }

    private Object json(JSONObject jsonObject) {
        // Converts the org.json object into a Gson tree so it nests as JSON in the body instead of
        // as a quoted string; a null object becomes a JSON null.
        return JsonParser.parseString(String.valueOf(jsonObject));
    }

    public void login(Activity activity, IAccountCallback<UserInfoResult> callback) {
        // Login and switchLogin send the same request; a successful reply replaces the current
        // user.
        showLoginPanel(activity, "account/login", callback);
    }

    public void switchLogin(Activity activity, ISwitchCallback<UserInfoResult> callback) {
        showLoginPanel(activity, "account/login", callback);
    }

    public int bindUser(Activity activity, IAccountCallback<UserInfoResult> callback) {
        // Returns -1 after calling onFailed when nobody is logged in, otherwise 0 once the panel
        // is shown; the bind result arrives later through the callback.
        if (user == null) {
            callback.onFailed(1, "not logged in");
            return -1;
        }
        showLoginPanel(activity, "account/bind", callback);
        return 0;
    }

    private void showLoginPanel(Activity activity, String path, ICallback<UserInfoResult> callback) {
        // The index of the tapped item is sent as type, so the second item sends type 1.
        new AlertDialog.Builder(activity).setItems(new String[] {"Guest", "Google", "Facebook"},
                (dialog, type) -> post(path, UserInfoResult.class, callback, "type", type)).show();
    }

    public void logout(Context context, IAccountCallback<UserInfoResult> callback) {
        if (user == null) {
            callback.onFailed(1, "not logged in");
            return;
        }
        // Keeps the old user to report it after the field is cleared; the history is kept, so
        // lastAccountLogin and switchAccountNoUI still work after logout.
        UserInfoResult left = user;
        user = null;
        prefs.edit().remove("token").apply();
        callback.onSuccess(left);
    }

    public boolean isLogin() {
        return user != null;
    }

    public void loginNoUI(Activity act, int authType, IAccountCallback<UserInfoResult> accountCallback) {
        post("account/login", UserInfoResult.class, accountCallback, "type", authType);
    }

    public void createVisitor(Activity act, IAccountCallback<UserInfoResult> accountCallback) {
        post("account/visitor", UserInfoResult.class, accountCallback);
    }

    public boolean isCanAutoLoginNoUI() {
        // True while a token from an earlier successful login is saved and logout has not removed
        // it.
        return prefs.contains("token");
    }

    public void autoLoginNoUI(IAccountCallback<UserInfoResult> autoLoginCallback) {
        // Sends the saved token, or null if none is saved.
        post("account/token", UserInfoResult.class, autoLoginCallback, "token", prefs.getString("token", null));
    }

    public void lastAccountLogin(IAccountCallback<UserInfoResult> loginCallback) {
        List<UserInfoResult> history = history();
        // Uses the last history entry, because post appends each newly logged-in user at the end;
        // an empty history sends a null token.
        post("account/token", UserInfoResult.class, loginCallback, "token", history.isEmpty() ? null : history.get(history.size() - 1).token);
    }

    public void autoLoginWithPoorNetwork(Activity act, IAccountCallback<PeerNetworkUserInfoResult> autoLoginCallback) {
        // Tries the saved token against the server; when the request fails with code -1, it falls
        // back to a history entry holding the same token.
        String token = prefs.getString("token", null);
        PeerNetworkUserInfoResult peer = new PeerNetworkUserInfoResult();
        post("account/token", UserInfoResult.class, new IAccountCallback<UserInfoResult>() {
            public void onSuccess(UserInfoResult result) {
                peer.userInfo = result;
                autoLoginCallback.onSuccess(peer);
            }

            public void onFailed(int code, String message) {
                // offline is true only for the -1 reply post builds when the connection fails; a
                // server refusal with any other code goes straight to onFailed.
                peer.offline = code == -1;
                for (UserInfoResult entry : history()) {
                    if (peer.offline && entry.token.equals(token)) {
                        // Calls this anonymous callback's onSuccess, so the cached entry is
                        // reported with offline true but without setting user or the saved token.
                        onSuccess(entry);
                        return;
                    }
                }
                autoLoginCallback.onFailed(code, message);
            }
        }, "token", token);
    }

    public void getHistoryAccount(IAccountCallback<List<ExtraData>> historyCallback) {
        // Reads the history as ExtraData, so only userId, sdkOpenId and userType reach the caller
        // and the token is left out.
        historyCallback.onSuccess(gson.fromJson(prefs.getString("history", "[]"), new TypeToken<List<ExtraData>>() {}.getType()));
    }

    public void deleteHistoryAccount(long userId, IAccountCallback<Boolean> deleteResult) {
        List<UserInfoResult> history = history();
        // Removes every entry with that id and reports whether any was removed; the history is
        // written back even when nothing changed.
        boolean deleted = history.removeIf(entry -> entry.userId == userId);
        prefs.edit().putString("history", gson.toJson(history)).apply();
        deleteResult.onSuccess(deleted);
    }

    public void switchAccountNoUI(long toUserId, ISwitchCallback<UserInfoResult> switchCallback) {
        // Sends the stored token of the first entry with that id; an id not in history fails with
        // code 2 and sends no request.
        for (UserInfoResult entry : history()) {
            if (entry.userId == toUserId) {
                post("account/token", UserInfoResult.class, switchCallback, "token", entry.token);
                return;
            }
        }
        switchCallback.onFailed(2, "not in history");
    }

    private List<UserInfoResult> history() {
        // Read fresh from prefs on each call; with no saved history the text "[]" gives an empty
        // list.
        return gson.fromJson(prefs.getString("history", "[]"), new TypeToken<List<UserInfoResult>>() {}.getType());
    }

    public void authBindNoUI(Activity activity, int platformType, IAccountCallback<UserInfoResult> userCallback) {
        post("account/bind", UserInfoResult.class, userCallback, "type", platformType);
    }

    public void connectAccount(Activity activity, int platformType, IAccountCallback<UserInfoResult> connectCallback) {
        post("account/connect", UserInfoResult.class, connectCallback, "type", platformType);
    }

    public void unBindNoUI(Activity activity, int platformType, IAccountCallback<UserInfoResult> unbindResult) {
        post("account/unbind", UserInfoResult.class, unbindResult, "type", platformType);
    }

    public void forceRebindNoUI(Activity activity, int idType, int changeType, IAccountCallback<UserInfoResult> accountCallback) {
        post("account/rebind", UserInfoResult.class, accountCallback, "type", idType, "change_type", changeType);
    }

    public void hasOpenFriendChainPermission(int scope, ICallback<ChainPermissionResult> callback) {
        post("account/chain", ChainPermissionResult.class, callback, "scope", scope);
    }

    public void createSuccessionCode(IAccountCallback<SuccessionCodeResult> accountCallback) {
        post("code/create", SuccessionCodeResult.class, accountCallback);
    }

    public void querySuccessionCode(IAccountCallback<SuccessionCodeResult> accountCallback) {
        post("code/query", SuccessionCodeResult.class, accountCallback);
    }

    public void changeSuccessionCode(Activity activity, String authToken, IAccountCallback<SuccessionCodeResult> accountCallback) {
        post("code/change", SuccessionCodeResult.class, accountCallback, "auth_token", authToken);
    }

    public void loginNoUIWithSuccessionCode(Activity activity, SuccessionCodeInfo codeInfo, IAccountCallback<UserInfoResult> accountCallback) {
        post("code/login", UserInfoResult.class, accountCallback, "code", codeInfo.code, "password", codeInfo.password);
    }

    public void verifyActivationCodeWithoutUI(String code, IAccountCallback<UserInfoResult> callback) {
        post("account/activate", UserInfoResult.class, callback, "code", code);
    }

    public void querySdkOpenIdWithUserId(String userId, long appId, QuerySdkOpenIdCallback querySdkOpenIdCallback) {
        // The reply's data is read as a plain String.
        post("account/open_id", String.class, querySdkOpenIdCallback, "user_id", userId, "query_app_id", appId);
    }

    public void queryGoods(Context context, QueryGoodsParams params, IPayCallback<RocketGoods> callback) {
        post("pay/goods", RocketGoods.class, callback, "productIds", params.productIds);
    }

    public void pay(Activity activity, RocketPayInfo payInfo, IPayCallback<RocketPayResult> payCallback) {
        post("pay/order", RocketPayResult.class, payCallback, "productId", payInfo.productId);
    }

    public void receivePreregisterAwards(Context context, RocketPayInfo payInfo, IPayCallback<RocketPayResult> callback) {
        post("pay/preregister", RocketPayResult.class, callback, "productId", payInfo.productId);
    }

    /**
     * Builds the body on the calling thread, sends it on the worker and calls back on the main
     * thread. fields alternate key and value, so ("type", 1, "change_type", 2) adds type=1 and
     * change_type=2; each key must be a String.
     */
    private <T> void post(String path, Class<T> type, ICallback<T> callback, Object... fields) {
        Map<String, Object> body = new HashMap<>(getBasicData(context));
        // The token is null when nobody is logged in.
        body.put("token", user == null ? null : user.token);
        // Call-specific fields are put last, so they override basic data under the same key.
        for (int i = 0; i < fields.length; i += 2) {
            body.put((String) fields[i], fields[i + 1]);
        }
        // Serialized now, so later changes to user or settings do not affect this request.
        String request = gson.toJson(body);
        worker.execute(() -> {
            String reply;
            try {
                URLConnection connection = new URL(System.getProperty("rocketapi.server.url", BuildConfig.SERVER_URL) + path).openConnection();
                // Enabling output makes an HTTP connection send a POST.
                connection.setDoOutput(true);
                connection.getOutputStream().write(request.getBytes("UTF-8"));
                // The \A delimiter makes the scanner return the whole reply as one token.
                reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            } catch (IOException e) {
                // An IO failure becomes a reply with code -1 and the quoted exception text as
                // message, so callers see it through onFailed like a server error.
                reply = "{\"code\": -1, \"message\": " + gson.toJson(e.toString()) + "}";
            }
            if (debug) {
                Log.d(TAG, path + " " + request + " -> " + reply);
            }
            JsonObject answer = gson.fromJson(reply, JsonObject.class);
            if (callback != null) {
                main.post(() -> {
                    // Code 0 means success; any other code, including -1 from a failed connection,
                    // goes to onFailed with the reply's message.
                    int code = answer.get("code").getAsInt();
                    if (code != 0) {
                        callback.onFailed(code, answer.get("message").getAsString());
                        return;
                    }
                    T result = gson.fromJson(answer.get("data"), type);
                    // Any successful reply holding a user, whether login, bind, token or code
                    // login, becomes the current user and moves to the end of history: history [A,
                    // B] and a login as A gives [B, A], so lastAccountLogin then picks A.
                    if (result instanceof UserInfoResult) {
                        user = (UserInfoResult) result;
                        List<UserInfoResult> history = history();
                        history.removeIf(entry -> entry.userId == user.userId);
                        history.add(user);
                        // The saved token is what isCanAutoLoginNoUI and autoLoginNoUI use.
                        prefs.edit().putString("token", user.token).putString("history", gson.toJson(history)).apply();
                    }
                    callback.onSuccess(result);
                });
            }
        });
    }

    public void isEmulator(IEmulatorCallback<Boolean> callback) {
        // Answers at once on the calling thread from the build fingerprint, hardware and model
        // strings.
        callback.onSuccess(Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.matches("goldfish|ranchu")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for"));
    }

    public int getCurrentNetState(Context applicationContext) {
        NetworkInfo network = applicationContext.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // -1 when there is no active network or it is not connected, otherwise the
        // ConnectivityManager type constant such as TYPE_WIFI.
        return network == null || !network.isConnected() ? -1 : network.getType();
    }

    public boolean isHeadsetPlugged(Context context) {
        return context.getSystemService(AudioManager.class).isWiredHeadsetOn();
    }

    public void headsetRegisterReceiver(Context context, StateChangedCallback callback) {
        // A nonzero state extra means a headset is plugged, so the callback gets true.
        headsetReceiver = register(context, AudioManager.ACTION_HEADSET_PLUG, "state", callback);
    }

    public void headsetUnregisterReceiver(Context context) {
        // Unregisters if registered and clears the field, so a second call does nothing.
        headsetReceiver = unregister(context, headsetReceiver);
    }

    public boolean isCharging(Context context) {
        return context.getSystemService(BatteryManager.class).isCharging();
    }

    public void batteryRegisterReceiver(Context context, StateChangedCallback callback) {
        // EXTRA_PLUGGED is 0 on battery and nonzero on any power source, so the callback gets true
        // while a charger is connected.
        batteryReceiver = register(context, Intent.ACTION_BATTERY_CHANGED, BatteryManager.EXTRA_PLUGGED, callback);
    }

    public void batteryUnregisterReceiver(Context context) {
        batteryReceiver = unregister(context, batteryReceiver);
    }

    public double getBatteryLevel(Context context) {
        // Capacity percentage from 0 to 100, widened to double.
        return context.getSystemService(BatteryManager.class).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Maps the intent's int extra to a boolean, 0 to false and anything else to true; a missing
     * extra counts as 0. Both actions used are sticky broadcasts, so the current state can arrive
     * right after registering.
     */
    private BroadcastReceiver register(Context context, String action, String extra, StateChangedCallback callback) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                callback.onStateChanged(intent.getIntExtra(extra, 0) != 0);
            }
        };
        context.registerReceiver(receiver, new IntentFilter(action));
        return receiver;
    }

    private BroadcastReceiver unregister(Context context, BroadcastReceiver receiver) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        // Returns null so callers clear their field in the same assignment.
        return null;
    }

    public void setGMPatchVersion(Context context, String gmPatchVersion) {
        // Settings reach the server in every later request through getBasicData.
        settings.put("gm_patch_version", gmPatchVersion);
    }

    public void setGameInfo(Context context, JSONObject info) {
        // Stored as the JSON text of info, or the text "null" when info is null.
        settings.put("game_info", String.valueOf(info));
    }

    public void setupFacebookAutoEnabled(boolean enabled) {
        settings.put("facebook_auto_enabled", String.valueOf(enabled));
    }

    public void setDebug(Context applicationContext, boolean isDebug) {
        // Only switches request logging in post; nothing is sent.
        debug = isDebug;
    }

    public void setBoe(Context applicationContext, boolean isBoe) {
        // Sent to the server as the string "true" or "false".
        settings.put("boe", String.valueOf(isBoe));
    }

    public void setSandbox(Context applicationContext, boolean isSandbox) {
        settings.put("sandbox", String.valueOf(isSandbox));
    }
}
