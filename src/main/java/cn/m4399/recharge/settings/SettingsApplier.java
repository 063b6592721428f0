/*
 * Applies collected settings. applySettings switches logging by the debug flag and binds the
 * params object itself to the RechargeSettings singleton, so later changes to that object reach
 * every settings reader. SettingsParams is a plain holder of the game, display and payment options
 * that the Builder fills.
 */
package cn.m4399.recharge.settings;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * Applies the recharge settings: switches logging and binds the
 * parameters to RechargeSettings.
 */
public final class SettingsApplier {

    /**
     * Logging is switched first, so the log line that create writes afterwards already follows the
     * new debug flag.
     */
    public void applySettings(SettingsParams initialParams) {
        // Enable log
        FtnnLog.setLogEnabled(initialParams.isDebugEnabled());

        // Bind to RechargeSettings
        RechargeSettings.getSettings().setSettingsParams(initialParams);
    }

    /**
     * Store customer's settings.
     *
     */
    public static class SettingsParams {

        private boolean debugEnabled;

        private String gameUnion;
        private String gameName;
        private PayCurrency gameCurrency;

        private int orientation;

        private boolean supportExcess;

        /**
         * Only a positive value takes effect, in RechargeCenter.updateConfigs.
         */
        private int primarySms;

        private String server;

        /**
         * The strings and the currency stay null and primarySms stays 0 unless the Builder sets
         * them.
         */
        public SettingsParams() {
            debugEnabled = false;
            orientation = RechargeSettings.PORTRAIT;
            supportExcess = false;
        }

        public boolean isDebugEnabled() {
            return debugEnabled;
        }

        public void setDebugEnabled(boolean enabled) {
            debugEnabled = enabled;
        }

        public String getGameUnion() {
            return gameUnion;
        }

        public void setGameUnion(String gameUnion) {
            this.gameUnion = gameUnion;
        }

        public String getGameName() {
            return gameName;
        }

        public void setGameName(String gameName) {
            this.gameName = gameName;
        }

        public PayCurrency getGameCurrency() {
            return gameCurrency;
        }

        public void setGameCurrency(PayCurrency gameCurrency) {
            this.gameCurrency = gameCurrency;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public boolean isSupportExcess() {
            return supportExcess;
        }

        /**
         * Also changed at run time through RechargeCenter.setSupportExcess.
         */
        public void setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
        }

        public String getServer() {
            return server;
        }

        public void setServer(String serverId) {
            server = serverId;
        }

        public int getPrimarySms() {
            return primarySms;
        }

        public void setPrimarySms(int sms) {
            primarySms = sms;
        }
    }
}
