/*
 * Immutable value holder for one pre-login outcome: a numeric result code, the masked phone number
 * as given, and an operator type that the constructor derives once from an operator string. The
 * string "CM" maps to Mobile, "CU" to Unicom and "CT" to Telecom. Anything else becomes Other,
 * including null, because each comparison calls equals on the literal rather than on the argument.
 */
package cn.m4399.operate.control.onekey.api;

import android.support.annotation.NonNull;

public class PreLoginStatus {
    public static final int Mobile = 0;
    public static final int Unicom = 1;
    public static final int Telecom = 2;
    public static final int Other = 3;
    private final long code;
    private final int operatorType;
    private final String desensitisedPhone;

    public PreLoginStatus(long code, String operator, String desensitisedPhone) {
        this.code = code;
        this.desensitisedPhone = desensitisedPhone;
        this.operatorType = toOperatorCode(operator);
    }

    private static int toOperatorCode(String operator) {
        if ("CM".equals(operator)) return Mobile;
        if ("CU".equals(operator)) return Unicom;
        if ("CT".equals(operator)) return Telecom;
        return Other;
    }

    public long code() {
        return code;
    }

    public String desensitisedPhone() {
        return desensitisedPhone;
    }

    public int operatorType() {
        return operatorType;
    }

    @NonNull
    @Override
    public String toString() {
        return "PreLoginStatus{" +
                "code=" + code +
                ", operatorType=" + operatorType +
                ", desensitisedPhone='" + desensitisedPhone + '\'' +
                '}';
    }
}
