/*
 * Maps the numeric status code of a heartbeat response to the cases the client acts on, with
 * further values for local request failures.
 */
package cn.m4399.operate.control.anti;

// Code for heart beat client.
enum AntiCode {
    ANTI_DISABLE, // 对应 100.
    ANTI_ENABLE, // 对应 200.
    ANTI_CD_TOAST, // 对应 201.
    ANTI_CD10, // 对应 202.
    ANTI_NOGAME, // 对应 203.
    // Error
    ARG_ERR,
    TOKEN_ERR,
    SERVER_ERR,
    NETWORK_ERR,
    JSON_ERR,
    OTHER;

    /**
     * Unlisted codes, for example 0 from a missing field or 404, fall through to OTHER;
     * NETWORK_ERR and JSON_ERR are never returned here and are set directly by the HTTP client.
     */
    static AntiCode fromCode(int code) {
        AntiCode c = OTHER;
        switch (code) {
            case 100:
                c = ANTI_DISABLE;
                break;
            case 200:
                c = ANTI_ENABLE;
                break;
            case 201:
                c = ANTI_CD_TOAST;
                break;
            case 202:
                c = ANTI_CD10;
                break;
            case 203:
                c = ANTI_NOGAME;
                break;
            case 401:
                c = ARG_ERR;
                break;
            case 402:
                c = TOKEN_ERR;
                break;
            case 403:
                c = SERVER_ERR;
                break;
        }
        return c;
    }
}
