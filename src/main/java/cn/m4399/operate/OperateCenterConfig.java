/*
 * Immutable settings built with Builder before init: debug flag, screen orientation,
 * floating-window logo style and side, the excess flag and the game key. It keeps only the
 * application context.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * 运营中心配置（由游戏在 init 前设置，之后不再改变）
 */
public class OperateCenterConfig {

    /** 悬浮窗 logo 样式 */
    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO
    }

    /** 悬浮窗停靠方向 */
    public enum PopWinPosition {
        POS_LEFT, POS_RIGHT
    }

    private final Context appContext;
    private final boolean debugEnabled;
    private final int orientation;
    private final PopLogoStyle popLogoStyle;
    private final PopWinPosition popWinPosition;
    private final boolean supportExcess;
    private final String gameKey;

    private OperateCenterConfig(Builder builder) {
        // The application context is taken so that the config does not hold on to an Activity
        // passed to the Builder.
        appContext = builder.context.getApplicationContext();
        debugEnabled = builder.debugEnabled;
        orientation = builder.orientation;
        popLogoStyle = builder.popLogoStyle;
        popWinPosition = builder.popWinPosition;
        supportExcess = builder.supportExcess;
        gameKey = builder.gameKey;
    }

    public Context getAppContext() {
        return appContext;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public int getOrientation() {
        return orientation;
    }

    // 登录页与游戏同方向
    public int getLoginOrientation() {
        return orientation;
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    public String getGameKey() {
        return gameKey;
    }

    public static class Builder {
        private Context context;
        private boolean debugEnabled;
        private int orientation;
        /**
         * Defaults used when no setter is called: logo style one on the left side. orientation is
         * 0 and gameKey is null unless they are set.
         */
        private PopLogoStyle popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
        private PopWinPosition popWinPosition = PopWinPosition.POS_LEFT;
        private boolean supportExcess;
        private String gameKey;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setPopLogoStyle(PopLogoStyle popLogoStyle) {
            this.popLogoStyle = popLogoStyle;
            return this;
        }

        public Builder setPopWinPosition(PopWinPosition popWinPosition) {
            this.popWinPosition = popWinPosition;
            return this;
        }

        public Builder setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
            return this;
        }

        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        /**
         * Every call builds a new config from the Builder's current values.
         */
        public OperateCenterConfig build() {
            return new OperateCenterConfig(this);
        }
    }
}
