/*
 * Bridges SdkBase to the 4399 operate package. init configures and starts OperateCenter from the
 * game's properties, and the nt* calls that open UI post their work to the UI thread by casting
 * the context to Activity. A successful login, or an account switch, stores the user's uid, state,
 * the device id and the game key as string properties, then reports 0. Payment results set the
 * order's status and reason before going to the order listener, and the quit dialog leads to
 * exitApp or continueGame.
 */
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.control.core.ControlHub;

/** The 4399 channel: carries the game's SDK calls to the operate package and its answers back to the game. */
public class SdkM4399 extends SdkBase {
    private final OperateCenter center = OperateCenter.getInstance();

    /**
     * Shared by every ntLogin call; on failure the 4399 code reaches the game unchanged.
     */
    private final OperateCenter.OnLoginFinishedListener loginListener = new OperateCenter.OnLoginFinishedListener() {
        public void onLoginFinished(boolean ok, int code, User user) {
            if (ok) {
                loggedIn(user);
            } else {
                loginDone(code);
            }
        }
    };

    SdkM4399(Context ctx) {
        super(ctx);
        // These three are the features this channel turns on for hasFeature.
        setFeature("FEATURE_HAS_MANAGER", true);
        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_EXIT_VIEW", true);
    }

    public String getChannel() {
        return "m4399";
    }

    public String getPlatform() {
        return "ad";
    }

    public String getSDKVersion(String channel) {
        return OperateCenter.getVersion();
    }

    /**
     * The properties are set before loginDone(0), so the game's listener can read UIN and SESSION
     * right away.
     */
    private void loggedIn(User user) {
        setPropStr("UIN", user.getUid());
        setPropStr("SESSION", user.getState());
        setPropStr("DEVICE_ID", getUdid());
        setPropStr("CPID", OperateCenter.getGameKey());
        loginDone(0);
    }

    /** SCR_ORIENTATION: 1 portrait, 2 landscape; FLOAT_BTN_POS: 1 left, 2 right, 3 top, 4 bottom. */
    protected void init(final OnFinishInitListener listener) {
        // Positions 1 to 4 map to array index 0 to 3, and any other value, such as 0 or 7, falls
        // back to left. Example: 3 gives index 2, POS_TOP.
        int pos = getPropInt("FLOAT_BTN_POS", 1);
        OperateCenterConfig.PopWinPosition[] positions = {OperateCenterConfig.PopWinPosition.POS_LEFT,
                OperateCenterConfig.PopWinPosition.POS_RIGHT, OperateCenterConfig.PopWinPosition.POS_TOP,
                OperateCenterConfig.PopWinPosition.POS_BOTTOM};
        // Only SCR_ORIENTATION 1 selects portrait; a missing or other value gives landscape.
        center.setConfig(new OperateCenterConfig.Builder(myCtx)
                .setOrientation(getPropInt("SCR_ORIENTATION", 2) == 1 ? OperateCenterConfig.SCREEN_ORIENTATION_PORTRAIT
                        : OperateCenterConfig.SCREEN_ORIENTATION_LANDSCAPE)
                .setPopWinPosition(positions[pos >= 1 && pos <= 4 ? pos - 1 : 0])
                .build());
        center.init(myCtx, new OperateCenter.OnInitGloabListener() {
            public void onInitFinished(boolean success, User user) {
                // Reports 0 whatever success holds, so ntInit goes on to start the RetrieveUser
                // requests.
                listener.finishInit(0);
            }

            public void onSwitchUserAccountFinished(User user) {
                // A switch of account inside the 4399 UI is handled as a new login and goes to the
                // login listener.
                loggedIn(user);
            }

            public void onUserAccountLogout(boolean isLogout, int code) {
                // Only a real logout is reported; a false flag is ignored.
                if (isLogout) {
                    logoutDone(0);
                }
            }
        });
    }

    protected void upLoadUserInfo() {
        // Passes the USERINFO_HOSTNAME property, which is null if the game never set it.
        center.setServer(getPropStr("USERINFO_HOSTNAME"));
    }

    /**
     * The context must be an Activity or the cast throws; the login UI is started on the UI
     * thread.
     */
    public void ntLogin() {
        ((Activity) myCtx).runOnUiThread(new Runnable() {
            public void run() {
                center.login(myCtx, loginListener);
            }
        });
    }

    public void ntLogout() {
        center.logout();
    }

    public void ntOpenManager() {
        ControlHub.openUserCenter(myCtx);
    }

    public void ntSetFloatBtnVisible(final boolean visible) {
        ((Activity) myCtx).runOnUiThread(new Runnable() {
            public void run() {
                if (visible) {
                    ControlHub.getInstance().show();
                } else {
                    ControlHub.getInstance().hidePopWindow();
                }
            }
        });
    }

    public void ntCheckOrder(final OrderInfo orderInfo) {
        ((Activity) myCtx).runOnUiThread(new Runnable() {
            public void run() {
                // The cast cuts the price to a whole number: 6.5 becomes 6. An unregistered
                // product sends 0 and a null name.
                center.recharge(myCtx, (int) orderInfo.getProductCurrentPrice(), orderInfo.getProductName(),
                        orderInfo.getOrderId(), new OperateCenter.OnRechargeFinishedListener() {
                            public void onRechargeFinished(boolean ok, int code, String message) {
                                // 9001 processing, 9002 submitted: the server holds the order unpaid for now
                                orderInfo.setOrderStatus(code == 9001 || code == 9002 ? OrderInfo.ORDER_STATUS_CHECKING
                                        : ok ? OrderInfo.ORDER_STATUS_CHECK_OK : OrderInfo.ORDER_STATUS_CHECK_ERR);
                                // The message is stored only on failure, so a success keeps the
                                // earlier reason, empty or the unregistered-product note.
                                if (!ok) {
                                    orderInfo.setOrderErrReason(message);
                                }
                                // Runs inside the recharge callback and hands the game the same
                                // OrderInfo object it passed in.
                                checkOrderDone(orderInfo);
                            }
                        });
            }
        });
    }

    public void ntOpenExitView() {
        ((Activity) myCtx).runOnUiThread(new Runnable() {
            public void run() {
                center.shouldQuitGame(myCtx, new OperateCenter.OnQuitGameListener() {
                    public void onQuitGame(boolean quit) {
                        // true leads to exitApp, false to continueGame.
                        if (quit) {
                            exitApp();
                        } else {
                            continueGame();
                        }
                    }
                });
            }
        });
    }

    public void exit() {
        // Releases OperateCenter only; no listener is called.
        center.destroy();
    }
}
