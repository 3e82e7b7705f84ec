/*
 * Lists payment outcomes keyed by the integer codes 1 to 3. Each outcome carries a localized
 * message that is looked up once, when the enum is initialized. fromCode maps a code back to its
 * constant, and toString returns the message.
 */
package cn.m4399.recharge.model;

import cn.m4399.operate.ResourceUtils;

public enum PayState {
    SUCCESS(1), FAILED(2), PROCESSING(3);

    private int code;
    private String message;

    /**
     * Message lookup runs in the enum constructor, so ResourceUtils must be usable before PayState
     * is first touched.
     */
    private PayState(int code) {
        this.code = code;
        switch (code) {
            case 1:
                this.message = ResourceUtils.getString("m4399_rec_refresh_pay_state_success");
                break;
            case 2:
                this.message = ResourceUtils.getString("m4399_rec_refresh_pay_state_failed");
                break;
            case 3:
                this.message = ResourceUtils.getString("m4399_rec_refresh_pay_state_processing");
                break;
        }
    }

    public static PayState fromCode(int code) {
        switch (code) {
            case 1:
                return PayState.SUCCESS;
            case 2:
                return PayState.FAILED;
            case 3:
                return PayState.PROCESSING;
        }
        // Any code outside 1 to 3 gives null.
        return null;
    }

    @Override
    public String toString() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
