/*
 * Maps internal negative error codes to the small positive codes returned to callers. Every
 * unlisted input, including any positive one, becomes UNKNOWN (99).
 */
package com.welvaren.tempaccount.util;

/**
 * 将模块内部的错误码（-1 ~ -99）归并为回调给调用方的结果码
 */
public class ResultCodes {
    public static final int NOT_INIT = 1;
    public static final int TIMEOUT = -2;
    public static final int TIMEOUT_RESULT = 2;
    public static final int NETWORK = 3;
    public static final int KEY = 4;
    public static final int BIND = 5;
    public static final int GAME_KEY = 6;
    public static final int UNKNOWN = 99;

    public static int toResultCode(int code) {
        switch (code) {
            case -1:
                return NOT_INIT;
            // TIMEOUT is -2, so toResultCode(-2) returns 2; -5 and -6 both give 3.
            case TIMEOUT:
                return TIMEOUT_RESULT;
            case -5:
            case -6:
                return NETWORK;
            case -20:
            case -21:
            case -22:
                return KEY;
            case -31:
                return BIND;
            case -41:
                return GAME_KEY;
            default:
                return UNKNOWN;
        }
    }
}
