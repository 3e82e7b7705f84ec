package cn.m4399.operate.control.accountcenter;

/**
 * 投诉页提交成功
 */
public interface ComplaintListener {
    void onComplaintSubmitted();
}
