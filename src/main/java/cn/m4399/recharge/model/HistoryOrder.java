/*
 * Records one payment order as a set of string fields plus a PayState. The shorter constructor
 * stamps the current time, and the longer one builds through it and then replaces that time.
 * toArray flattens the fields into a fixed positional order.
 */
package cn.m4399.recharge.model;

public final class HistoryOrder {

    /**
     * Kept as plain strings; money stays in whatever text form the caller passed.
     */
    private String money, uid, uname, gname, gunion, server, ctype, mark;
    private String subject;
    private String ptime;
    private String porder;
    private PayState state;

    public HistoryOrder() {
    }

    public String getMoney() {
        return money;
    }

    public String getPorder() {
        return porder;
    }

    public String getPtime() {
        return ptime;
    }

    public PayState getState() {
        return state;
    }

    /**
     * The layout follows the longer constructor's parameter order, with state replaced by its
     * numeric code: index 9 is ptime, 10 is porder and 11 is the state code.
     */
    public Object[] toArray() {
        Object[] args = {uid, uname, gname, gunion, server, ctype, mark,
                money, subject, ptime, porder, state.getCode()};
        return args;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("HistoryOrder [uid=").append(uid).append(", uname=")
                .append(uname).append(", gname=").append(gname)
                .append(", gunion=").append(gunion).append(", server=")
                .append(server).append(", ctype=").append(ctype)
                .append(", mark=").append(mark).append(", money=").append(money)
                .append(", subject=").append(subject).append(", ptime=")
                .append(ptime).append(", porder=").append(porder)
                .append(", state=").append(state).append("]");
        return builder.toString();
    }

    /**
     * ptime becomes the current time in milliseconds as a decimal string, and the int state is
     * converted through PayState.fromCode.
     */
    public HistoryOrder(String uid, String uname, String gname, String gunion,
                        String server, String ctype, String mark, String money,
                        String subject, String porder, int state) {
        this.uid = uid;
        this.uname = uname;
        this.gname = gname;
        this.gunion = gunion;
        this.server = server;
        this.ctype = ctype;
        this.mark = mark;
        this.money = money;
        this.subject = subject;
        this.ptime = String.valueOf(System.currentTimeMillis());
        this.porder = porder;
        this.state = PayState.fromCode(state);
    }

    /**
     * Delegates to the shorter constructor, then overwrites its generated timestamp with the given
     * ptime.
     */
    public HistoryOrder(String uid, String uname, String gname, String gunion,
                        String server, String ctype, String mark, String money,
                        String subject, String ptime, String porder, int state) {
        this(uid, uname, gname, gunion, server, ctype, mark, money, subject,
                porder, state);
        this.ptime = ptime;
    }
}
