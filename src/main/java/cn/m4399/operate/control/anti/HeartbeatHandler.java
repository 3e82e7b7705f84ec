/*
 * Turns heartbeat responses into actions on an AntiControl and keeps the per-user session state
 * the server works with. sendHeartbeat sends the token, uid and elapsed seconds; onResult stops on
 * disable or error codes, then updates the interval and shows popups for each code. It also stores
 * a new token, restoring persisted time on the first token, and clears the persisted counter. The
 * showing, pending-bubble and dialog-mode flags keep popups from stacking: resume() clears them
 * when a dialog closes and shows any held bubble.
 */
package cn.m4399.operate.control.anti;

import android.text.TextUtils;

import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.GameInfo;
import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.control.initilize.NoticeManager;

import org.json.JSONObject;

public class HeartbeatHandler implements HeartbeatClient.HeartbeatCallback {
    private final HeartbeatClient heartbeatClient = new HeartbeatClient();
    private final AntiControl listener;
    private final HeartbeatClient.RequestBuilder request;

    /**
     * True while a dialog is on screen; the manager stops counting time while it is set.
     */
    boolean showing;
    /**
     * Seconds between heartbeats; the server may replace it with any positive value.
     */
    int interval = 300;
    /**
     * Set after a countdown starts; from then on only a no-game result with a dialog or page
     * config is acted on.
     */
    private boolean inDialogMode;
    /**
     * Tells resume() to reset the timer and show pendingBubble.
     */
    private boolean hasPending;
    // Pending popup bubble
    private BubbleInfo pendingBubble;
    // heartbeat token
    private String token = "";
    private long uid = -1;

    /**
     * Set when saved time is restored, so the next result is dropped and not handled twice.
     */
    private boolean skipNext = false;

    HeartbeatHandler(AntiControl control) {
        listener = control;
        request = new HeartbeatClient.RequestBuilder()
                .setUrl(cn.m4399.operate.ApiUrls.ANTI_HEARTBEAT_URL)
                .putLongParam("ptid", 2)
                .setCallback(this);
    }

    /**
     * Shows the announcement once per uid change and records the new uid.
     */
    private void checkUidChange() {
        String old = OperateSession.getInstance().getString("last_heartbeat_uid", "");
        String uid = OperateSession.getInstance().getUserInfo().getUid();
        if (!uid.equals(old)) {
            NoticeManager.getInstance().showAnnouncement();
            OperateSession.getInstance().saveString("last_heartbeat_uid", uid);
        }
    }

    /**
     * Returns silently without a session, game info or game id; a non-numeric game id throws
     * NumberFormatException.
     */
    void sendHeartbeat(int timeLast) {
        OperateSession session = OperateSession.getInstance();
        if (session == null) {
            return;
        }

        GameInfo gameInfo = session.getGameInfo();
        if (gameInfo == null) {
            return;
        }
        String gameId = gameInfo.getGameId();
        if (gameId == null) {
            return;
        }
        int id = Integer.parseInt(gameId);

        request.putStringParam("token", token)
                .putLongParam("gid", id)
                .putLongParam("uid", uid)
                .putLongParam("duration", timeLast)
                .putLongParam("version", 2)
                .putStringParam("sdk_version", session.getSdkVersion())
                .putLongParam("rich_text_tip", 1);
        AntiLog.log("request params gid=%s,uid=%s,duration=%s",
                id, uid, timeLast);

        heartbeatClient.sendHeartbeat(request);
    }

    /**
     * Clears popup state but keeps token and uid; resetAll clears those as well.
     */
    void resetState() {
        skipNext = false;

        inDialogMode = false;
        hasPending = false;
        showing = false;
        pendingBubble = null;
    }

    void resetAll() {
        token = "";
        uid = -1;

        skipNext = false;

        inDialogMode = false;
        hasPending = false;
        showing = false;
        pendingBubble = null;
    }

    String uidString() {
        return String.valueOf(uid);
    }

    /**
     * Example: uid -1 and session uid "123" give true and clear the token; a second call gives
     * false; a non-numeric uid throws.
     */
    boolean updateUid() {
        String toastUserID = OperateSession.getInstance().getUserInfo().getUid();
        AntiLog.log("olduid=%s,newUID=%s", uid, toastUserID);
        if (TextUtils.isEmpty(toastUserID)) {
            return false;
        }

        long newUid = Long.parseLong(toastUserID);
        if (uid != newUid) {
            uid = newUid;
            token = "";
            return true;
        }

        return false;
    }

    void setDialogMode(boolean dialogMode) {
        inDialogMode = dialogMode;
    }

    /**
     * Called when a dialog closes; with nothing pending it only clears showing and checks the uid.
     */
    void resume() {
        showing = false;
        checkUidChange();
        if (!hasPending) {
            return;
        }
        hasPending = false;

        listener.resetTime();
        // Show popup
        BubbleInfo msg = pendingBubble;
        if (msg != null) {
            listener.onBubbleShow(msg);
        }

        pendingBubble = null;
    }

    @Override
    public void onResult(AntiCode code, JSONObject result) {
        if (code == AntiCode.ANTI_DISABLE) {
            listener.stop();

            // Mark user to check announcement
            checkUidChange();

            return;
        }

        // Server error codes clear the token on TOKEN_ERR and skip the rest of the handling.
        if (code == AntiCode.ARG_ERR || code == AntiCode.TOKEN_ERR || code == AntiCode.SERVER_ERR) {
            onError(code, "");

            // Mark user to check announcement
            checkUidChange();

            return;
        }

        // The result is dropped before the interval, token and persisted counter are touched.
        if (skipNext) {
            skipNext = false;
            return;
        }

        HeartbeatResult r = new HeartbeatResult();
        r.parse(result);

        AntiLog.log("code=%s,%s", code, r);

        // In dialog mode only a no-game result is shown.
        if (inDialogMode) {
            boolean hasValidV1Data = code == AntiCode.ANTI_NOGAME && r.getDialog() != null
                    && r.getDialog().isValid();
            // Stops timing, shows the no-game dialog and marks it pending so a later resume
            // restarts the timer.
            if (hasValidV1Data) {
                listener.stop();
                listener.onDialogShow(r.getDialog());

                // Assign to continue to count down when dialog dismissed.
                hasPending = true;
                showing = true;
            } else if (code == AntiCode.ANTI_NOGAME && r.getPageConfig() != null) {
                listener.stop();
                listener.onDialogShowWithData(r.getPageConfig(), r.getPageData());

                // Assign to continue to count down when dialog dismissed.
                hasPending = true;
                showing = true;
            }
            return;
        }

        // update interval.
        if (r.getInterval() > 0 && r.getInterval() != interval) {
            AntiLog.log("interval update =%s", interval);
            interval = r.getInterval();
        }

        // Handle with different codes.
        if (code == AntiCode.ANTI_CD_TOAST) {
            // Play popup once when inDialogMode is false.
            handleResult(r);

        } else if (code == AntiCode.ANTI_CD10 && !inDialogMode) {
            AntiLog.log("start countdown1");
            // Countdown starts only when both the dialog and the bubble schedule are present;
            // otherwise just the popups show.
            if (r.getCountdownDialog() != null && r.getCountdownBubbles() != null) {
                AntiLog.log("start countdown2");
                listener.startCountdown(r.getCountdownDialog(), r.getCountdownBubbles(), r.getCountdownSeconds());
                // Dialog mode on.
                setDialogMode(true);
            }

            // Play popup once.
            handleResult(r);

        } else if (code == AntiCode.ANTI_NOGAME) {
            // Play popup once and pause timeLast.
            handleResult(r);

            listener.pause();
        }

        if (!TextUtils.isEmpty(r.getToken())) {
            int savedTime = AntiPrefs.getInt(uidString());
            // First token with saved time, for example 120 seconds: the token is stored, the next
            // result is skipped and 120 is added to the timer with an immediate heartbeat.
            if (TextUtils.isEmpty(token) && savedTime > 0) {

                // Restore the saved time and skip the next result.
                token = r.getToken();
                skipNext = true;

                listener.addDirtyTime(savedTime);
            } else {
                token = r.getToken();
            }
        }

        // The persisted counter is zeroed after every handled result, so only time since the last
        // response is restored.
        AntiPrefs.putInt(uidString(), 0);

        // Mark user to check announcement
        if (!showing
                && !OperateSession.getInstance().getUserInfo().getUid().equals(
                OperateSession.getInstance().getString("last_heartbeat_uid", ""))) {
            NoticeManager.getInstance().showAnnouncement();
            OperateSession.getInstance().saveString(
                    "last_heartbeat_uid", OperateSession.getInstance().getUserInfo().getUid());
        }

    }

    /**
     * With no token yet and both a dialog (or page config) and a bubble, the bubble is held in
     * pendingBubble until resume(); otherwise each present popup is shown at once.
     */
    private void handleResult(HeartbeatResult r) {
        // Without a token yet, show the dialog first and hold the bubble until it is dismissed.

        boolean mergeShow = (r.getDialog() != null || r.getPageConfig() != null)
                && r.getBubble() != null && token.isEmpty();

        if (mergeShow) {
            hasPending = true;
            showing = true;
            pendingBubble = r.getBubble();

            if (r.getDialog() != null) {
                listener.onDialogShow(r.getDialog());
            } else {
                listener.onDialogShowWithData(r.getPageConfig(), r.getPageData());
            }
            return;
        }

        if (r.getDialog() != null) {
            showing = true;
            listener.onDialogShow(r.getDialog());
        }

        if (r.getPageConfig() != null) {
            showing = true;
            listener.onDialogShowWithData(r.getPageConfig(), r.getPageData());
        }

        if (r.getBubble() != null) {
            listener.onBubbleShow(r.getBubble());
        }
    }

    // Handle errors
    @Override
    public void onError(AntiCode code, String msg) {
        skipNext = false;

        if (code == AntiCode.TOKEN_ERR) { // Token error, clear it
            token = "";
        }
    }
}
