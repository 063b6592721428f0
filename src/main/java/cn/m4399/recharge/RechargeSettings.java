/*
 * Process-wide settings holder. Builder collects values into a SettingsParams, and create passes
 * them to SettingsApplier, which binds that object to the lazily made singleton. Every getter
 * reads through the bound params, so the settings must be created through a Builder before any
 * getter or toString is used. Each create replaces the whole params object rather than merging
 * values into the previous one.
 */
package cn.m4399.recharge;

import android.content.pm.ActivityInfo;

import cn.m4399.recharge.model.PayCurrency;
import cn.m4399.recharge.settings.SettingsApplier;
import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * Make this recharge settings available for entire process.
 */
public class RechargeSettings {

    /**
     * PORTRAIT and LANDSCAPE are accepted by setOrientation along with the two sensor orientations
     * of ActivityInfo. PORTRAIT is the default in SettingsParams.
     */
    public static final int PORTRAIT = 0;

    public static final int LANDSCAPE = 1;

    private static RechargeSettings instance;
    private SettingsApplier.SettingsParams settingsParams;

    private RechargeSettings() {
    }

    /**
     * Creates the single instance on first call. It holds no params until setSettingsParams runs.
     */
    public static RechargeSettings getSettings() {
        if (null == instance) {
            instance = new RechargeSettings();
        }
        return instance;
    }

    /**
     * The public interfaces.
     */

    public final String getGameUnion() {
        return settingsParams.getGameUnion();
    }

    public final String getGameName() {
        return settingsParams.getGameName();
    }

    public final PayCurrency getGameCurrency() {
        return settingsParams.getGameCurrency();
    }

    public final int getOrientation() {
        return settingsParams.getOrientation();
    }

    public final boolean isSupportExcess() {
        return settingsParams.isSupportExcess();
    }

    /**
     * Writes into the bound params object, so every later read of the settings sees the change.
     */
    public void setSupportExcess(boolean support) {
        settingsParams.setSupportExcess(support);
    }

    public final int getPrimarySms() {
        return settingsParams.getPrimarySms();
    }

    public final String getServer() {
        return settingsParams.getServer();
    }

    /**
     * Keeps the given object itself, so a Builder that still holds it can change the live settings
     * through its setters after create.
     */
    public void setSettingsParams(SettingsApplier.SettingsParams params) {
        settingsParams = params;
    }

    /**
     * Format as a string.
     */
    @Override
    public String toString() {
        return "RechargeSettings: {gameUnion: " + getGameUnion()
                + ", gameName" + getGameName()
                + ", gameCurrency: " + getGameCurrency()
                + ", orientation: " + getOrientation()
                + ", supportExcess: " + isSupportExcess()
                + ", primarySms: " + getPrimarySms()
                + ", serverId: " + getServer() + "}";
    }

    /**
     * Builds the RechargeSettings step by step.
     */
    public static class Builder {

        /**
         * params start with the SettingsParams defaults: debug off, portrait, excess off.
         */
        private SettingsApplier applier;
        private SettingsApplier.SettingsParams params;

        public Builder() {
            applier = new SettingsApplier();
            params = new SettingsApplier.SettingsParams();
        }

        public Builder setDebugEnabled(boolean enable) {
            params.setDebugEnabled(enable);
            return this;
        }

        public Builder setGameUnion(String union) {
            params.setGameUnion(union);
            return this;
        }

        public Builder setGameName(String name) {
            params.setGameName(name);
            return this;
        }

        public Builder setGameCurrency(String name, int rate) {
            params.setGameCurrency(new PayCurrency(name, rate));
            return this;
        }

        /**
         * Any value other than these four is dropped silently, leaving the earlier orientation in
         * place. Example: SCREEN_ORIENTATION_SENSOR_LANDSCAPE is kept, while 4 is ignored and
         * portrait remains.
         */
        public Builder setOrientation(int ori) {
            if (ori == PORTRAIT
                    || ori == LANDSCAPE
                    || ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || ori == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                params.setOrientation(ori);
            return this;
        }

        public Builder setSupportExcess(boolean excess) {
            params.setSupportExcess(excess);
            return this;
        }

        public Builder setPrimarySms(int sms) {
            params.setPrimarySms(sms);
            return this;
        }

        public Builder setServer(String serverId) {
            params.setServer(serverId);
            return this;
        }

        /**
         * Applies the collected params: logging follows the debug flag and the params become the
         * live settings. The builder keeps its reference, so setter calls after create still alter
         * those settings.
         */
        public void create() {
            applier.applySettings(params);

            // Log the settings just applied.
            FtnnLog.v("RehcargeSettings.Builder", "After RechargeSettings created: " + getSettings());
        }
    }
}
