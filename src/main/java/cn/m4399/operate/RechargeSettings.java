/*
 * Singleton that reads game info from OperateSession and the excess flag from the OperateCenter
 * config. It also keeps a configured flag, which RechargeConfigLoader sets after a successful
 * load.
 */
package cn.m4399.operate;

/**
 * 充值所需的游戏信息与开关；充值配置加载成功后才算就绪
 */
public class RechargeSettings {
    private static final RechargeSettings instance = new RechargeSettings();

    /**
     * False until a config load succeeds; nothing in this class resets it.
     */
    private boolean configured;

    public static RechargeSettings getInstance() {
        return instance;
    }

    public String getGameUnion() {
        return OperateSession.getInstance().getGameInfo().getGameUnion();
    }

    public String getGameName() {
        return OperateSession.getInstance().getGameInfo().getGameName();
    }

    /** 是否允许充值卡面额超出订单金额（游戏在 OperateCenterConfig 中设置） */
    public boolean isSupportExcess() {
        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        // False when no config has been set.
        return config != null && config.isSupportExcess();
    }

    public boolean isConfigured() {
        return configured;
    }

    public boolean isReady() {
        // Same result as isConfigured.
        return isConfigured();
    }

    void setConfigured(boolean configured) {
        this.configured = configured;
    }
}
