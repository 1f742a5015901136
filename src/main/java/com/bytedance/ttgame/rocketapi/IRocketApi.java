/*
 * Declares the single entry-point contract a game calls: initialisation, device and channel
 * identifiers, event reporting, login and account management with and without UI, payment and
 * goods queries, and device-state checks such as battery and headset. Most operations report
 * results through typed callbacks, while identifiers and simple flags are returned directly.
 * Several optional members have empty default bodies, so an implementation that leaves them out
 * quietly does nothing for those calls.
 */
package com.bytedance.ttgame.rocketapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.bytedance.ttgame.framework.module.callback.ICallback;
import com.bytedance.ttgame.framework.module.spi.IReleasable;
import com.bytedance.ttgame.framework.module.spi.IService;
import com.bytedance.ttgame.rocketapi.account.ChainPermissionResult;
import com.bytedance.ttgame.rocketapi.account.ExtraData;
import com.bytedance.ttgame.rocketapi.account.IAccountCallback;
import com.bytedance.ttgame.rocketapi.account.ISwitchCallback;
import com.bytedance.ttgame.rocketapi.account.PeerNetworkUserInfoResult;
import com.bytedance.ttgame.rocketapi.account.SuccessionCodeInfo;
import com.bytedance.ttgame.rocketapi.account.SuccessionCodeResult;
import com.bytedance.ttgame.rocketapi.account.UserInfoResult;
import com.bytedance.ttgame.rocketapi.callback.IEmulatorCallback;
import com.bytedance.ttgame.rocketapi.callback.InitCallback;
import com.bytedance.ttgame.rocketapi.callback.QuerySdkOpenIdCallback;
import com.bytedance.ttgame.rocketapi.callback.StateChangedCallback;
import com.bytedance.ttgame.rocketapi.minors.IMinorsCallback;
import com.bytedance.ttgame.rocketapi.pay.IPayCallback;
import com.bytedance.ttgame.rocketapi.pay.IQueryProductsCallback;
import com.bytedance.ttgame.rocketapi.pay.QueryGoodsParams;
import com.bytedance.ttgame.rocketapi.pay.RocketGoods;
import com.bytedance.ttgame.rocketapi.pay.RocketPayInfo;
import com.bytedance.ttgame.rocketapi.pay.RocketPayResult;
import com.bytedance.ttgame.rocketapi.privacy.IPermissionReqListener;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keep stops code shrinking from removing or renaming this interface, so its name and members
 * survive minified release builds.
 */
@Keep
public interface IRocketApi extends IReleasable {
    /**
     * The services varargs may be empty; the overload below is the same entry with an extra
     * appName argument.
     */
    void init(Context context, InitCallback callback, IService... services);

    void init(Context context, String appName, InitCallback callback, IService... services);

    void initAfterAttachBaseContext(Context context);

    void requestPermission(Activity activity, String[] permissionList, IPermissionReqListener listener);

    /**
     * Parameters follow the shape of an activity's permission-result callback; both arrays are
     * annotated non-null, and grants are read by index against permissions.
     */
    void dispatchPermissionResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grants);

    Map<String, String> getBasicData(Context context);

    String getDeviceID(Context context);

    String getInstallID(Context context);

    String getSdkOpenId(Context context);

    String getChannel(Context context);

    String getChannelOp(Context context);

    String getGSDKVersion();

    void onEvent(String event, JSONObject params);

    void monitorEvent(String tag, JSONObject logTypeJsonObj, JSONObject params, JSONObject extra);

    void appWillOpenUrl(Uri uri, Context context);

    void onEventWithAdjust(String event, String adjustToken, JSONObject params);

    void login(Activity activity, IAccountCallback<UserInfoResult> callback);

    void logout(Context context, IAccountCallback<UserInfoResult> callback);

    /**
     * Unlike login, this returns an int as well as reporting through the callback, so callers get
     * a value before the callback result arrives.
     */
    int bindUser(Activity activity, IAccountCallback<UserInfoResult> callback);

    boolean isLogin();

    void switchLogin(Activity activity, ISwitchCallback<UserInfoResult> callback);

    void pay(Activity activity, RocketPayInfo payInfo, IPayCallback<RocketPayResult> payCallback);

    /**
     * The default body ignores the callback, so an extra payment listener is dropped unless the
     * implementation overrides this.
     */
    default void registerExtraPayCallback(IPayCallback<RocketPayResult> payCallback) {
    }

    void queryGoods(Context context, QueryGoodsParams params, IPayCallback<RocketGoods> callback);

    /**
     * The default body never invokes the callback, so a caller waiting on it hears nothing unless
     * the implementation overrides this.
     */
    default void queryProducts(List<String> iapIdList, IQueryProductsCallback callback) {
    }

    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    void receivePreregisterAwards(Context context, RocketPayInfo payInfo, IPayCallback<RocketPayResult> callback);

    default void changeLanguage(Context context, String languageCode) {
    }

    /**
     * Returns null for every class by default; callers must null-check the result unless the
     * implementation supplies components.
     */
    default <T> T getComponent(Class<T> clazz) {
        return null;
    }

    void isEmulator(IEmulatorCallback<Boolean> callback);

    void loginNoUI(Activity act, int authType, IAccountCallback<UserInfoResult> accountCallback);

    void createVisitor(Activity act, IAccountCallback<UserInfoResult> accountCallback);

    void getHistoryAccount(IAccountCallback<List<ExtraData>> historyCallback);

    void deleteHistoryAccount(long userId, IAccountCallback<Boolean> deleteResult);

    void switchAccountNoUI(long toUserId, ISwitchCallback<UserInfoResult> switchCallback);

    /**
     * A direct boolean check, while autoLoginNoUI below reports its outcome only through its
     * callback.
     */
    boolean isCanAutoLoginNoUI();

    void autoLoginNoUI(IAccountCallback<UserInfoResult> autoLoginCallback);

    void autoLoginWithPoorNetwork(Activity act, IAccountCallback<PeerNetworkUserInfoResult> autoLoginCallback);

    void authBindNoUI(Activity activity, int platformType, IAccountCallback<UserInfoResult> userCallback);

    void lastAccountLogin(IAccountCallback<UserInfoResult> loginCallback);

    void connectAccount(Activity activity, int platformType, IAccountCallback<UserInfoResult> connectCallback);

    void unBindNoUI(Activity activity, int platformType, IAccountCallback<UserInfoResult> unbindResult);

    void createSuccessionCode(IAccountCallback<SuccessionCodeResult> accountCallback);

    void loginNoUIWithSuccessionCode(Activity activity, SuccessionCodeInfo codeInfo, IAccountCallback<UserInfoResult> accountCallback);

    void querySuccessionCode(IAccountCallback<SuccessionCodeResult> accountCallback);

    void changeSuccessionCode(Activity activity, String authToken, IAccountCallback<SuccessionCodeResult> accountCallback);

    void forceRebindNoUI(Activity activity, int idType, int changeType, IAccountCallback<UserInfoResult> accountCallback);

    /**
     * Gives IReleasable's release hook an empty default, so implementations need not override it.
     */
    @Override
    default void onRelease() {
    }

    void initOnHomeActivity(Context context);

    /**
     * This and getMinorLimit default to empty bodies that never call the supplied callback.
     */
    default void setMinorLimit(String openId, String time, String types, IMinorsCallback callback) {
    }

    default void getMinorLimit(String appId, String openId, IMinorsCallback callback) {
    }

    /**
     * Empty by default, so forwarding a new intent has no effect unless overridden.
     */
    default void onNewIntent(Activity activity, Intent intent) {
    }

    int getCurrentNetState(Context applicationContext);

    void setGMPatchVersion(Context context, String gmPatchVersion);

    void onLaunchEvent(Activity activity);

    void setGameInfo(Context context, JSONObject info);

    void setupFacebookAutoEnabled(boolean enabled);

    void verifyActivationCodeWithoutUI(String code, IAccountCallback<UserInfoResult> callback);

    void hasOpenFriendChainPermission(int scope, ICallback<ChainPermissionResult> callback);

    boolean isHeadsetPlugged(Context context);

    /**
     * Pairs with headsetUnregisterReceiver below, which takes only the context; the battery
     * methods follow the same register and unregister pattern.
     */
    void headsetRegisterReceiver(Context context, StateChangedCallback callback);

    void headsetUnregisterReceiver(Context context);

    boolean isCharging(Context context);

    void batteryRegisterReceiver(Context context, StateChangedCallback callback);

    void batteryUnregisterReceiver(Context context);

    double getBatteryLevel(Context context);

    /**
     * This and the next two setters each take an application context and a boolean flag and return
     * nothing.
     */
    void setDebug(Context applicationContext, boolean isDebug);

    void setBoe(Context applicationContext, boolean isBoe);

    void setSandbox(Context applicationContext, boolean isSandbox);

    /**
     * The userId here is a String, whereas deleteHistoryAccount and switchAccountNoUI identify
     * users by long.
     */
    void querySdkOpenIdWithUserId(String userId, long appId, QuerySdkOpenIdCallback querySdkOpenIdCallback);
}
