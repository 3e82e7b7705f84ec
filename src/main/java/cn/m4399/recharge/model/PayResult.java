/*
 * Parcelable value for a payment outcome: a type, a numeric code, an optional message, an order id
 * and a tip. getMessage falls back to messageOf when no message was given, and isSuccess and
 * isPending classify the code. SERVER_ERROR uses payType -1 and a null message, so its text comes
 * from messageOf(4002). The parcel form writes the five fields in constructor order so CREATOR can
 * read them straight back into the constructor.
 */
package cn.m4399.recharge.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.m4399.operate.ResourceUtils;

/**
 * 一次支付的结果
 * <p>9000 成功；9001 充值卡延迟到账、9002 处理中（含离开支付页）；7001 失败；7003 查询超时；
 * 3002 无响应；3003 结果页无法访问；4000 订单信息页；4002 服务端异常；6001 取消
 */
public class PayResult implements Parcelable {

    // 下单接口返回 4002：服务端异常，结果不确定
    public static final PayResult SERVER_ERROR = new PayResult(-1, 4002, null, "", "");

    private int payType;
    private int code;
    private String message;
    private String orderId;
    private String warmTip;

    public PayResult(int payType, int code, String message, String orderId, String warmTip) {
        this.payType = payType;
        this.code = code;
        this.message = message;
        this.orderId = orderId;
        this.warmTip = warmTip;
    }

    public static String messageOf(int code) {
        switch (code) {
            case 9000:
                return ResourceUtils.getString("m4399_rec_result_success");
            case 9001:
                return ResourceUtils.getString("m4399_rec_card_delay_tips");
            case 9002:
                return ResourceUtils.getString("m4399_rec_result_inquriying_result");
            case 7003:
                return ResourceUtils.getString("m4399_rec_result_timeout");
            case 3002:
                return ResourceUtils.getString("m4399_rec_result_no_response_result");
            case 3003:
                return ResourceUtils.getString("m4399_rec_result_error_load_wap");
            case 4000:
                return ResourceUtils.getString("m4399_rec_result_order_error");
            case 4002:
                return ResourceUtils.getString("m4399_rec_result_server_communication_error");
            case 6001:
                return ResourceUtils.getString("m4399_rec_result_cancelled");
            default:
                // 7001 and any code not listed fall through to the generic failure text.
                return ResourceUtils.getString("m4399_rec_result_failed_pay_online");
        }
    }

    public boolean isSuccess() {
        return code == 9000;
    }

    public boolean isPending() {
        // Delayed-card and still-processing codes both count as pending, and neither counts as
        // success.
        return code == 9001 || code == 9002;
    }

    public int getResultCode() {
        return code;
    }

    public String getMessage() {
        return message != null ? message : messageOf(code);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getWarmTip() {
        return warmTip;
    }

    @Override
    public String toString() {
        // warmTip is left out of this text.
        return "PayResult: [" + payType + ", " + code + ", " + message + ", " + orderId + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in createFromParcel.
        dest.writeInt(payType);
        dest.writeInt(code);
        dest.writeString(message);
        dest.writeString(orderId);
        dest.writeString(warmTip);
    }

    public static final Creator<PayResult> CREATOR = new Creator<PayResult>() {
        @Override
        public PayResult createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order exactly.
            return new PayResult(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };
}
