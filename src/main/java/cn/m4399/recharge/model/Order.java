/*
 * Keeps the current recharge order as a lazily created singleton. updateFrom copies a request map
 * into it and resets the coupon helper and pay status, while the getters and setters change single
 * fields. getDisplayAmount subtracts the selected coupon from the amount. sign combines that
 * reduced amount with game, user and token values into a short digest. buildRequest turns the
 * fields into a HistoryOrder, and clone makes a separate Order whose session id setter still
 * writes through to the singleton.
 */
package cn.m4399.recharge.model;

import android.util.Base64;

import cn.m4399.operate.RechargeSettings;
import cn.m4399.operate.Logger;
import cn.m4399.operate.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class Order {

    /**
     * Every field starts as an empty string. updateFrom can leave some as null, because
     * HashMap.get returns null for a key the map lacks.
     */
    private String token, uname, uid, server, mark, amount, subject, deviceId,
            extraInfo, remark, attach;

    // 支付详情
    private CouponHelper payInfo;
    /**
     * Null after construction and after updateFrom. getDisplayAmount reads it only once a coupon
     * is selected.
     */
    private PayIco status;

    private String sessionId;

    /**
     * Created on first use by getInstance or updateFrom. setSessionId on any Order also writes
     * into this shared instance.
     */
    private static Order instance;

    private boolean refreshable = true;

    private Order() {
        token = "";
        uname = "";
        uid = "";
        server = "";
        mark = "";
        amount = "";
        subject = "";
        deviceId = "";
        extraInfo = "";
        remark = "";
        attach = "";

        // The coupon helper starts from the empty amount; updateFrom rebuilds it with the real
        // amount.
        payInfo = new CouponHelper(amount);
        status = null;
    }

    /**
     * 获取充值信息，不可空。
     */
    public static Order getInstance() {
        if (instance == null) {
            instance = new Order();
        }

        return instance;
    }

    /**
     * 用请求参数更新单例的充值信息。
     *
     * @param args
     *         充值请求参数
     * @return 返回单例 Order
     */
    public Order updateFrom(HashMap<String, String> args) {
        // Writes go to the singleton, not to the receiver, and the singleton is what comes back.
        if (instance == null) {
            instance = new Order();
        }

        instance.token = args.get("token");
        instance.uname = args.get("uname");
        instance.uid = args.get("uid");
        instance.server = args.get("server");
        instance.mark = args.get("mark");
        // The amount is read from the "je" key.
        instance.amount = args.get("je");
        instance.subject = args.get("subject");
        // deviceId is taken from RechargeSettings' game name, not from the map.
        instance.deviceId = RechargeSettings.getInstance().getGameName();
        instance.refreshable = true;
        // 重置支付信息和支付状态
        instance.payInfo = new CouponHelper(instance.amount);
        instance.status = null;

        return instance;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public CouponHelper getPayInfo() {
        return payInfo;
    }

    public String getDisplayAmount() {
        // The selected coupon is subtracted unless status is preferred or listed. An amount of
        // "100" with a 20 coupon returns "80". A result of zero or less, such as an unparsable
        // amount read as -1 minus 20, falls back to the raw amount string.
        Coupon detail = getPayDetail();
        if (detail != null && !(status.preferred || status.isListed())) {
            int displayAmount = StringUtils.toInt(amount, -1)
                    - getPayDetail().getAmount();
            if (displayAmount > 0) {
                return String.valueOf(displayAmount);
            }
        }

        return amount;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getMark() {
        return mark;
    }

    public String getAmount() {
        return amount;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    @Override
    public String toString() {
        return "Order: [" + token + ", " + uname + ", " + uid + ", " + server
                + ", " + mark + ", " + amount + ", " + subject + ", "
                + deviceId + ", " + extraInfo + ", " + remark + ", "
                + attach + "]";
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 拷贝出新对象
     */
    @Override
    public Order clone() {
        // The private constructor goes through setSessionId, so cloning also writes this session
        // id into the singleton.
        Order order = new Order(getToken(), getUname(), getUid(), getServer(),
                getMark(), getAmount(), getSubject(), getSessionId(),
                getDeviceId(), getExtraInfo(), getRemark(), getAttach());

        order.refreshable = this.refreshable;
        // payInfo is rebuilt through copyWithMoney against the clone's amount, while status is
        // assigned by reference.
        order.payInfo = payInfo.copyWithMoney(order.getAmount());
        order.setStatus(this.status);

        return order;
    }


    public PayIco getStatus() {
        return status;
    }

    /**
     * 获取具体支付的支付对象
     *
     * @return 支付详情
     */
    public Coupon getPayDetail() {
        // getDisplayAmount treats a null result here as no discount.
        return payInfo.findSelectedCoupon();
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public int getAmountValue() {
        // Passes -1 to toInt as the fallback for an amount that does not parse.
        return StringUtils.toInt(amount, -1);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        // Keeps the singleton's session id in step with whichever Order was set last.
        instance.sessionId = sessionId;
    }

    public String getAttach() {
        return attach;
    }

    public String getServer() {
        return server;
    }

    public String getSubject() {
        return subject;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    /**
     * 构造充值请求
     *
     * @param channel 支付方式
     * @param category 支付类型
     * @return 充值请求
     */
    public HistoryOrder buildRequest(String channel, String category) {

        // Game name and union are read from RechargeSettings on each call, so a change in settings
        // shows up in the next request.
        String gameId = RechargeSettings.getInstance().getGameName();
        String gameCode = RechargeSettings.getInstance().getGameUnion();

        return new HistoryOrder(uid, uname, gameId, gameCode, "", channel,
                mark, amount, subject, category,
                3
        );
    }

    /**
     * <p>
     * 订单签名按顺序拼接为：
     * </p>
     * <p>
     * gameUnion, cardId, 显示金额, mark, uid, URLEncode 后的 uname, token 合并成字符串，
     * 经 Base64 编码并摘要后，取其中[8:24]位，为订单的签名。
     * </p>
     *
     * @param cardId
     *         参与签名的附加码
     * @return 返回订单签名
     */
    public String sign(String cardId) {
        String username = uname;

        try {
            username = URLEncoder.encode(username, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the raw uname stays in use and only a log line is written.
            Logger.log("URLEncode use name failed: %s", e.getMessage());
        }

        // The display amount is part of the input, so selecting or clearing a coupon changes the
        // signature. StringBuffer appends a null field as the text "null".
        String stringSum = new StringBuffer()
                .append(RechargeSettings.getInstance().getGameUnion())
                .append(cardId)
                .append(getDisplayAmount())
                .append(mark)
                .append(uid)
                .append(username)
                .append(token).toString();

        // Keeps the 16 characters at indexes 8 to 23 of the digest, so the digest string must be
        // at least 24 characters long.
        return StringUtils.digest(
                Base64.encodeToString(stringSum.getBytes(), 10)).substring(8,
                24);
    }

    private Order(String token, String username, String uid, String server,
                 String mark, String amount, String subject, String sessionId,
                 String deviceId, String extraInfo, String remark, String attach) {
        setToken(token);
        setUname(username);
        setUid(uid);
        setServer(server);
        setMark(mark);
        setAmount(amount);
        setSubject(subject);
        setSessionId(sessionId);
        setDeviceId(deviceId);
        setExtraInfo(extraInfo);
        setRemark(remark);
        setAttach(attach);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setStatus(PayIco status) {
        this.status = status;
    }
}
