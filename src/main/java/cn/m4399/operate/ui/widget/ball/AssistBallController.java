/*
 * Runs a floating assist ball over an activity, together with a close area and three pops: popView
 * for clock prompts, promptPopView for login and message prompts, and delayPopView for coupon
 * delays. show() creates the views once and only shows them again on later calls. TouchDetector
 * feeds touch actions into onEvent, which moves the AssistState machine and drags, drops or closes
 * the ball; MessageObserver feeds messages into onMessage. The prompt and coupon pops open only
 * when all three pops are dismissed, and a dismissal starts the next one (assist or delay pop to
 * showPromptPop, clock pop to startCountdown). Pops auto-hide through tasks posted on
 * delayHandler.
 */
package cn.m4399.operate.ui.widget.ball;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.AssistState;
import cn.m4399.operate.AuthResult;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.EventStats;
import cn.m4399.operate.GameInfo;
import cn.m4399.operate.Logger;
import cn.m4399.operate.MessageObserver;
import cn.m4399.operate.NormalState;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.PopMessage;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.control.accountcenter.AccountCenterHelper;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.recharge.coupon.Coupon;
import cn.m4399.recharge.coupon.NewCouponRequest;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistBallController implements TouchDetector.TouchListener, MessageObserver.Listener {

    /**
     * Set from the login flag in onMessage; while true, showPromptPop shows the login prompt
     * instead of the pending message, and refreshAssistView keeps the notice dot on. Cleared once
     * the login prompt is shown.
     */
    private boolean firstShow;
    /**
     * Pending message from the observer, or null when none. Cleared when its pop is clicked,
     * closed or dismissed, and in releasePops.
     */
    private PopMessage popInfo;
    private Activity activity;
    private AssistView assistView;
    private CloseAreaView closeArea;
    private AssistPopView popView;
    /**
     * Replaced in onEvent only when next() returns a state that is not equal to it;
     * initStateMachine resets it to a NormalState.
     */
    private AssistState currentState;
    private MessageObserver observer;
    /**
     * how long player game time
     */
    private ClockTimer timer;

    /**
     * promptPopView shows the login prompt or a pending message; delayPopView shows the coupon
     * delay prompt.
     */
    private AssistPopView promptPopView;
    private AssistPopView delayPopView;
    /**
     * Uid joined with the newest coupon id, for example uid "u1" and coupon id 7 give "u17". It
     * stays null until the coupon request succeeds. onBallClicked saves it under clickKeyName.
     */
    private String couponKey;
    /**
     * handler is passed to the states and TouchDetector through bind, and is cleared on every
     * touch event, in showUserCenter and in destroy. delayHandler holds only the auto-hide tasks.
     */
    private Handler handler;
    private Handler delayHandler;
    /**
     * Set when the ball is dropped on the close area, so onEvent runs no more state transitions.
     */
    private boolean closeTriggered = false;
    /**
     * Lets one queued hidePromptTask skip its dismissal after showPendingPop swaps content.
     * Example: prompt shown at 0 s queues a hide at 5 s; tapping next at 2 s queues another at 7
     * s; the 5 s run only clears the flag, and the 7 s run dismisses.
     */
    private boolean customShown;
    /**
     * Keeps the delay pop to one showing; reset when delayCoupon succeeds, so it can appear again.
     */
    private boolean countdownStarted = false;
    /**
     * Session storage key for the coupon key last seen by a ball click.
     */
    private String clickKeyName = "index_click_ball_key";
    Runnable hideDelayPopTask = new Runnable() {
        @Override
        public void run() {
            delayPopView.dismiss();
        }
    };
    Runnable hidePromptTask = new Runnable() {
        @Override
        public void run() {
            if (!customShown) {
                promptPopView.dismiss();
            }
            customShown = false;
        }
    };
    Runnable hideFirstPopTask = new Runnable() {
        @Override
        public void run() {
            popView.dismiss();
        }
    };
    /**
     * Used while promptPopView shows a custom message; every exit path drops popInfo so the
     * message is not shown again.
     */
    private AssistPopView.PopClickListener pendingPopListener = new AssistPopView.PopClickListener() {
        @Override
        public void onContentClick() {
            EventStats.reportEvent(4);
            openPendingUrl();
            popInfo = null;
            promptPopView.dismiss();
        }

        @Override
        public void onNextClick() {
        }

        @Override
        public void onDismiss() {
            popInfo = null;
        }

        @Override
        public void onCloseClick() {
            popInfo = null;
            promptPopView.dismiss();
        }

    };
    /**
     * Used for the login prompt. A content click with no pending message dismisses the pop; with a
     * message waiting, it resets the ball to the normal look and keeps the pop open in
     * NormalState. In both cases it then opens the user center message page.
     */
    private AssistPopView.PopClickListener assistPopListener = new AssistPopView.PopClickListener() {
        @Override
        public void onContentClick() {
            EventStats.reportEvent(3);
            refreshAssistView();
            if (popInfo == null) {
                promptPopView.dismiss();
            } else {
                assistView.resetState();
                assistView.applyAppearance(new NormalState().getAppearance());
                promptPopView.updateState(new NormalState());
            }
            showUserCenter();
        }

        @Override
        public void onNextClick() {
            showPendingPop();
        }

        @Override
        public void onDismiss() {
            // firstShow is already false here, so this shows the pending message, if any.
            showPromptPop();
        }

        @Override
        public void onCloseClick() {
            promptPopView.dismiss();
        }
    };
    private AssistPopView.PopClickListener delayPopListener = new AssistPopView.PopClickListener() {
        @Override
        public void onContentClick() {
            AccountCenterNavigator.openCouponList(activity, OperateSession.getInstance().getGameInfo().getGameKey());
            // for user enter user center and delay prompt disappear invoke directly
            delayPopView.dismiss();
        }

        @Override
        public void onNextClick() {
        }

        @Override
        public void onDismiss() {
            // Lets a waiting message appear once the coupon pop closes.
            showPromptPop();
        }

        @Override
        public void onCloseClick() {
            // for user enter user center and delay prompt disappear invoke directly
            delayPopView.dismiss();
        }
    };
    /**
     * Used for the clock pop in popView; closing it leads into the coupon countdown pop.
     */
    private AssistPopView.PopClickListener promptListener = new AssistPopView.PopClickListener() {
        @Override
        public void onContentClick() {

        }

        @Override
        public void onNextClick() {

        }

        @Override
        public void onDismiss() {
            startCountdown();
        }

        @Override
        public void onCloseClick() {
            popView.dismiss();
        }
    };

    /**
     * Both handlers use the main looper, so posted tasks run on the UI thread. Views are built
     * later, by show().
     */
    public AssistBallController(Activity ctx) {
        handler = new Handler(Looper.getMainLooper());
        delayHandler = new Handler(Looper.getMainLooper());
        activity = ctx;
    }

    /**
     * Acts only when all three pops exist and are dismissed, so prompts never stack. Both branches
     * queue hidePromptTask to auto-hide after 5000 ms.
     */
    private void showPromptPop() {
        if (null != popView
                && null != promptPopView
                && null != delayPopView
                && popView.isDismissed()
                && promptPopView.isDismissed()
                && delayPopView.isDismissed()) {
            if (firstShow) {
                firstShow = false;
                promptPopView.showWithState(activity, assistView, currentState);
                promptPopView.setViewClickListener(assistPopListener);
                // The second resource string is wrapped in a font color tag, and Html.fromHtml
                // turns the whole string into a styled Spanned.
                String origin = ResourceUtils.getString("m4399_ope_pop_msg_prompt")
                        + "<font color='#ff9515'>" +
                        ResourceUtils.getString("m4399_ope_pop_click_look") +
                        "</font>";

                // The last argument sets the next indicator: 1 when a message waits (reached
                // through onNextClick), 0 otherwise.
                if (popInfo == null) {
                    showPromptContent("", Html.fromHtml(String.format(origin)), 0);
                } else {
                    showPromptContent("", Html.fromHtml(String.format(origin)), 1);
                }
                delayHandler.postDelayed(hidePromptTask, 5000);
            } else {
                if (popInfo != null) {
                    promptPopView.showWithState(activity, assistView, currentState);
                    promptPopView.setViewClickListener(pendingPopListener);
                    promptPopView.setCustomContent(popInfo);

                    delayHandler.postDelayed(hidePromptTask, 5000);
                }
            }
        }
    }

    private void openUserCenter() {
        Intent intent = new Intent(activity, UserCenterActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing UserCenterActivity in the task and
        // finishes the activities above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, 0);
        Logger.info(intent.toString());
    }

    /**
     * Swaps the close area for a freshly inflated one, hidden with GONE until a drag shows it.
     * When the activity is blocked it returns early and keeps the existing view. Removal failures
     * are only printed, and the field is replaced regardless.
     */
    private void ensureCloseArea() {
        WindowManager manager = null != closeArea ? closeArea.getWindowManager() : null;
        if (null != closeArea && null != manager && ActivityGuard.isAlive(activity)) {
            if (ActivityGuard.isBlocked(activity)) {
                return;
            }
            try {
                manager.removeViewImmediate(closeArea);
            } catch (Exception e) {
                e.printStackTrace();
            }
            closeArea = null;
        }
        closeArea = (CloseAreaView) LayoutInflater.from(activity)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_ball_close_area_view"), null);
        if (null != closeArea) {
            if (ActivityGuard.isAlive(activity)) {
                closeArea.attach(activity);
            }
            closeArea.setVisibility(View.GONE);
        }
    }

    /**
     * Resets to a fresh NormalState and applies its appearance and content. The cast requires
     * NormalState to implement BallState, otherwise it throws ClassCastException.
     */
    private void initStateMachine() {
        currentState = new NormalState();
        assistView.applyAppearance(currentState.getAppearance());
        assistView.resetState();
        ((BallState) currentState).bind(this, handler);
        assistView.applyContent(currentState.getContent());
    }

    /**
     * The timer is keyed by the current uid, and the three pops are separate instances of the same
     * layout. assistView is assigned before the try, so even when attaching fails, later show()
     * calls take the showViews branch instead of creating again.
     */
    private void createViews() {
        firstShow = false;
        closeTriggered = false;
        customShown = false;

        observer = new MessageObserver();
        String memberId = OperateSession.getInstance().getUserInfo().getUid();
        timer = new ClockTimer(memberId);

        if (closeArea == null) {
            closeArea = (CloseAreaView) LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId("m4399_ope_ball_close_area_view"), null);
        }
        assistView = (AssistView) LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId("m4399_ope_ball_assist_view"), null);
        popView = (AssistPopView) LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId("m4399_ope_ball_pop_view"), null);
        promptPopView = (AssistPopView) LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId("m4399_ope_ball_pop_view"), null);
        delayPopView = (AssistPopView) LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId("m4399_ope_ball_pop_view"), null);

        final TouchDetector touchDetector = new TouchDetector();
        touchDetector.bind(this, handler);

        if (null != activity && !activity.isFinishing()) {
            try {
                ensureCloseArea();

                // The BallClickListener callback runs registerListeners, which does the clock
                // check, the coupon delay and the message query.
                assistView.attach(activity, touchDetector, closeArea.getPosition(), new AssistView.BallClickListener() {
                    @Override
                    public void onClick() {
                        registerListeners();
                    }
                });

                NewCouponRequest.requestNewCoupon(new NewCouponRequest.NewCouponCallback() {
                    @Override
                    public void onSuccess(Coupon coupon) {
                        couponKey = OperateSession.getInstance().getUserInfo().getUid() + coupon.id;
                        String clickedKey = OperateSession.getInstance().getString(clickKeyName, "");
                        // The notice dot appears only when this coupon's key differs from the key
                        // saved by the last ball click.
                        if (!TextUtils.isEmpty(couponKey) && !clickedKey.equals(couponKey) && null != assistView) {
                            assistView.showNotice();
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });
                initStateMachine();
                refreshAssistView();
            } catch (Exception e) {
                JSONObject objParams = new JSONObject();
                try {
                    objParams.put("params", activity.getClass().getSimpleName());
                    RequestParams params = new RequestParams();
                    params.put("stacktrack", e.toString());
                    objParams.put("response", params.toString());
                    EventReporter.report("operate.popwindow.create", objParams);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                Logger.warn("WARNING: create AssistFSM error for: %s", e.getMessage());
            }
        } else {
            Logger.warn("activity is null or finished,can not create for activity invalid");
        }
    }

    /**
     * False when the user info is invalid, or when the VIP state is 2 while the session is not
     * ready.
     */
    private boolean isUserReady() {
        boolean login =
                OperateSession.getInstance().getUserInfo().getVipState() == 2
                && !(OperateSession.getInstance().isReady());
        boolean real = OperateSession.getInstance().getUserInfo().isValid();
        return real && !login;
    }

    /**
     * The dot stays on while firstShow is set; it is off when the VIP state is 0 or the VIP dot
     * pop was already shown; otherwise it is on.
     */
    private void refreshAssistView() {
        if (firstShow) {
            assistView.showNotice();
        } else if (OperateSession.getInstance().getUserInfo().getVipState() == 0
                || OperateSession.getInstance().getUserInfo().isVipDotPopShown()) {
            assistView.hideNotice();
        } else {
            assistView.showNotice();
        }
    }

    private void updatePopState() {
        promptPopView.updateState(currentState);
    }

    /**
     * A finished timer is stopped first, so the closing clock prompt appears only once.
     */
    private void registerListeners() {
        if (timer.isFinished()) {
            timer.stop();
            showClockPop(ResourceUtils.getString("m4399_ope_pop_close_prompt"),
                    ResourceUtils.getString("m4399_ope_pop_close_prompt_content"));
        }

        OperateSession.getInstance().getCoupon().delayCoupon(new ResultCallback() {
            @Override
            public void onResult(AuthResult result) {
                // The observer gets its listener only inside this callback, and it gets it whether
                // or not the delay succeeded.
                observer.setListener(AssistBallController.this);
                if (result.isSuccess()) {
                    countdownStarted = false;
                    startCountdown();
                }
            }
        });

        observer.query(new ResultCallback() {
            @Override
            public void onResult(AuthResult result) {
                if (result.isSuccess() && null != assistView) {
                    assistView.showNotice();
                }
            }
        });
    }

    private void showCloseArea() {
        if (null != closeArea && closeArea.getVisibility() == View.GONE) {
            closeArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the coupon delay pop only when the ball and all three pops exist, every pop is
     * dismissed and coupons exist, and only once until countdownStarted is reset.
     */
    private void startCountdown() {
        if (null != assistView && null != popView && null != promptPopView && null != delayPopView && popView.isDismissed()
                && promptPopView.isDismissed() && delayPopView.isDismissed()
                && OperateSession.getInstance().getCoupon().hasCoupons()) {
            if (!countdownStarted) {
                countdownStarted = true;
                delayPopView.show(activity, assistView);
                delayPopView.setViewClickListener(delayPopListener);

                delayHandler.postDelayed(hideDelayPopTask, 5000);

                int time = getDelaySeconds();
                if (time <= 0) {
                    String origin = ResourceUtils.getString("m4399_ope_pop_delay_prompt_righnow")
                            + "<font color='#ff9515'>" +
                            ResourceUtils.getString("m4399_ope_pop_click_look") +
                            "</font>";

                    delayPopView.setContent(Html.fromHtml(origin));
                } else {
                    String origin = ResourceUtils.getString("m4399_ope_pop_delay_prompt")
                            + "<font color='#ff9515'>" +
                            ResourceUtils.getString("m4399_ope_pop_click_look") +
                            "</font>";
                    // Seconds become whole minutes with a floor of 1: 45 s gives 45/60 = 0, shown
                    // as 1; 150 s gives 2.
                    delayPopView.setContent(Html.fromHtml(String.format(origin, time / 60 == 0 ? 1 : time / 60)));
                }
            }
        }
    }

    /**
     * Used while dragging, so no pop floats at the ball's old position.
     */
    private void hideAllPops() {
        popView.dismiss();
        promptPopView.dismiss();
        delayPopView.dismiss();
    }

    private void releasePops() {
        firstShow = false;
        popInfo = null;
        // Queued auto-hide tasks are dropped before the pop fields are nulled, because those tasks
        // dereference the fields.
        delayHandler.removeCallbacksAndMessages(null);
        if (null != popView) {
            popView.dismiss();
            popView = null;
        }

        if (null != promptPopView) {
            promptPopView.dismiss();
            promptPopView = null;
        }

        if (null != delayPopView) {
            delayPopView.dismiss();
            delayPopView = null;
        }
    }

    /**
     * Read as seconds: startCountdown divides it by 60 for minutes, and any value of 0 or less
     * means right now.
     */
    private int getDelaySeconds() {
        return OperateSession.getInstance().getCoupon().minDelay();
    }

    private void showUserCenter() {
        // Cancels queued state callbacks before leaving for the user center.
        handler.removeCallbacksAndMessages(null);
        AccountCenterHelper.requestLink(activity, ApiUrls.MSG_LINK, ApiUrls.MSG_LINK_KEY, new AccountCenterHelper.LinkCallback() {
            @Override
            public void onLink(String title, String url) {
                Intent intent = new Intent(activity, UserCenterActivity.class);
                // Starts UserCenterActivity only after the link callback fires, with the
                // callback's title under MSG_URL and FRG_TYPE 2.
                intent.putExtra("MSG_URL", title);
                intent.putExtra("FRG_TYPE", 2);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * <p>show prompt pop immediately</p>
     */
    private void showPendingPop() {
        // Swaps the content of the prompt pop in place, without showing it again; nothing happens
        // when no message is pending.
        if (popInfo == null) {
            return;
        }
        customShown = true;
        promptPopView.setCustomContent(popInfo);
        promptPopView.setViewClickListener(pendingPopListener);
        delayHandler.postDelayed(hidePromptTask, 5000);
    }

    private void openPendingUrl() {
        if (popInfo == null) {
            return;
        }
        Intent intent = new Intent();
        // ACTION_VIEW on the message URL lets the system pick the handler.
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(popInfo.getUrl()));
        activity.startActivity(intent);
    }

    /**
     * show float ball
     */
    public void show() {
        // Creation needs canShowBall and isUserReady to pass; existing views only get a new close
        // area and are made visible again.
        if (null == activity || activity.isFinishing()) {
            return;
        }

        if (null != assistView) {
            ensureCloseArea();
            showViews();
        } else {
            if (canShowBall(activity)) {
                boolean ready = isUserReady();
                if (!ready) {
                    Logger.debug("isUserReady is false,can't create");
                } else {
                    createViews();
                }
            } else {
                Logger.warn("isContextAndConfigPermit is false,can't create");
            }
        }
    }

    /**
     * Nulling assistView lets a later show() build everything again. The close area is removed
     * only while the activity is not finishing. If any step throws, the steps after it are skipped
     * and only a warning is logged.
     */
    public void destroy() {
        try {
            if (null != assistView && null != assistView.getWindowManager()) {
                assistView.release();
                assistView.getWindowManager().removeViewImmediate(assistView);
                assistView = null;
            }

            if (null != closeArea && null != closeArea.getWindowManager() && activity != null && !activity.isFinishing()) {
                closeArea.getWindowManager().removeViewImmediate(closeArea);
                closeArea = null;
            }

            handler.removeCallbacksAndMessages(null);
            releasePops();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn("destroy mAssistView and mCloseArea and popView fail");
        }

        Logger.debug("destroy mAssistView and mCloseArea and popView");
    }

    public AssistState getState() {
        return currentState;
    }

    public Activity getActivity() {
        return activity;
    }

    public BallPosition getPosition() {
        // Null before creation and after destroy.
        if (null == assistView) {
            return null;
        }
        return assistView.getPosition();
    }

    public ClockTimer getTimer() {
        return timer;
    }

    /**
     * hide ball and all the pop view
     */
    public void hide() {
        if (null != assistView) {
            assistView.setVisibility(View.GONE);
        }

        if (null != popView && !popView.isDismissed()) {
            popView.setVisibility(View.GONE);
        }
        if (null != promptPopView && !promptPopView.isDismissed()) {
            promptPopView.setVisibility(View.GONE);
        }

        if (null != delayPopView && !delayPopView.isDismissed()) {
            delayPopView.setVisibility(View.GONE);
        }
    }

    /**
     * Saving couponKey keeps the coupon dot from returning for the same coupon. Marking the VIP
     * dot pop as shown makes refreshAssistView hide the dot afterward.
     */
    public void onBallClicked() {
        EventStats.reportEvent(5);
        OperateSession.getInstance().saveString(clickKeyName, couponKey);
        assistView.resetState();
        openUserCenter();
        popView.dismiss();
        assistView.hideNotice();
        if (OperateSession.getInstance().getUserInfo().getVipState() != 0) {
            OperateSession.getInstance().getUserInfo().setVipDotPopShown(true);
        }
    }

    /**
     * Needs the pops to exist, so it is called only after createViews. Only pops that are still
     * open become visible.
     */
    public void showViews() {
        if (null != assistView) {
            assistView.setVisibility(View.VISIBLE);
        }
        if (!popView.isDismissed()) {
            popView.setVisibility(View.VISIBLE);
        }
        if (!promptPopView.isDismissed()) {
            promptPopView.setVisibility(View.VISIBLE);
        }
        if (!delayPopView.isDismissed()) {
            delayPopView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clicks act only while the machine is in NormalState.
     */
    private void handleClickEvent(TouchDetector.TouchAction event) {
        if (!(currentState instanceof NormalState)) {
            return;
        }

        if (event == TouchDetector.TouchAction.Click) {
            onBallClicked();
        }
    }

    /**
     * Needs game info and config, the load-on-start flag, a logged-in session and an activity that
     * is not finishing.
     */
    private boolean canShowBall(Activity instance) {
        GameInfo gameInfo = OperateSession.getInstance().getGameInfo();
        if (gameInfo == null || OperateCenter.getInstance().getConfig() == null) {
            return false;
        }
        boolean isAssistLoadOnStart = OperateSession.getInstance().getGameInfo().isAssistLoadOnStart();
        boolean isActivityOK = instance != null && instance instanceof Activity && !instance.isFinishing();
        return isAssistLoadOnStart && OperateCenter.getInstance().isLogin() && isActivityOK;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEvent(final TouchDetector.TouchAction event) {
        // state machine for ball
        // 状态机改变会触发 assistView 改变血条
        final AssistState newState = currentState.next(event);
        boolean consumed = false;

        Logger.debug("mCurrentState=" + currentState.getClass() + ",newState=" + newState.getClass());
        // if it is click event,deal with event directly
        handleClickEvent(event);

        handler.removeCallbacksAndMessages(null);

        // After destroy() the views are null, so events are refused here.
        if (assistView == null || closeArea == null) {
            Logger.debug("accept mAssistView has been destroy");
            return false;
        }

        // 设置血条
        if (newState instanceof BallState) {
            ((BallState) newState).bind(this, handler);
        }

        // Relies on the states' equals(): an unchanged state means the event is rejected and no
        // touch handling runs.
        consumed = !newState.equals(currentState);
        if (consumed) {
            handleTouchEvent(event);
        }

        // handleTouchEvent runs first, so a drop on the close area sets closeTriggered and skips
        // the animation on a ball that destroy() just removed.
        if (!closeTriggered && consumed) {
            currentState
                    .transitTo(assistView, newState, new AssistState.TransitionCallback() {
                        @Override
                        public void onFinish() {
                            // 状态改变后更新未显示的提示框状态
                            if (!popView.isDismissed()) {
                                popView.updateState(newState);
                            }
                            if (!promptPopView.isDismissed()) {
                                promptPopView.updateState(newState);
                            }
                            if (!delayPopView.isDismissed()) {
                                delayPopView.updateState(newState);
                            }
                        }
                    }); // compose animation of this state
            // 状态机改变
            currentState = newState;
        }

        if (consumed) {
            currentState = newState;
        } else {
            System.out.println("--------- State machine reject event ---------- \n");
        }

        return consumed;
    }

    /**
     * Next indicator 0: clock prompts offer no follow-up message.
     */
    private void showFirstPop(String title, String content) {
        popView.setTitle(title);
        popView.setContent(content);
        popView.setNext(0);
    }

    private void showPromptContent(String title, Spanned content, int nextMsg) {
        promptPopView.setTitle(title);
        promptPopView.setContent(content);
        promptPopView.setNext(nextMsg);
    }

    /**
     * Auto-hides after 5000 ms; its dismissal reaches promptListener.onDismiss, which starts the
     * coupon countdown.
     */
    private void showClockPop(String title, String content) {
        if (null == assistView) {
            return;
        }
        popView.show(activity, assistView);
        popView.setViewClickListener(promptListener);
        delayHandler.postDelayed(hideFirstPopTask, 5000);
        showFirstPop(title, content);
    }

    /**
     * Touch replaces the close area. Drag hides the pops, shows the close area and highlights it
     * while the raw point is inside closeRect. Drop inside closeRect destroys the ball; any other
     * drop settles it.
     */
    private void handleTouchEvent(TouchDetector.TouchAction event) {
        BallPosition position = assistView.getPosition();
        if (event == TouchDetector.TouchAction.Touch) {
            ensureCloseArea();
        }

        if (event == TouchDetector.TouchAction.Drag) {
            EventStats.reportEvent(1);
            hideAllPops();
            showCloseArea();
            if (position.getCloseRect().contains(event.getX(), event.getY())) {
                closeArea.setHovered();
            } else {
                closeArea.setNormal();
            }
            assistView.moveTo(event.getX(), event.getY());
        } else if (event == TouchDetector.TouchAction.Drop) {
            ensureCloseArea();
            if (position.getCloseRect().contains(event.getX(), event.getY())) {
                EventStats.reportEvent(2);
                destroy();
                closeTriggered = true;
                ToastUtils.show(activity, ResourceUtils.getString("m4399_ope_pop_close_warning"));
            } else {
                assistView.dropAt(event.getX(), event.getY());
                // 开始计时
                if (!timer.isStarted()) {
                    timer.start();
                    // 显示第一条提示框
                    if (!timer.isPrompted()) {
                        showClockPop(ResourceUtils.getString("m4399_ope_pop_clock_prompt"),
                                ResourceUtils.getString("m4399_ope_pop_clock_prompt_content"));
                    }
                } else {
                    showPromptPop();
                }
            }
        }
    }

    /**
     * Rebuilds the state machine, then pushes the pending message and the new state into the
     * prompt pop; does nothing before creation.
     */
    public void reload() {
        if (null == assistView) {
            return;
        }

        initStateMachine();
        showPendingPop();
        updatePopState();
    }

    public void setPingReceiver(AssistView.PingReceiver pingReceiver) {
        if (null != assistView) {
            assistView.setPingReceiver(pingReceiver);
        }
    }

    /**
     * passes the member id to the timer and returns it
     */
    public ClockTimer updateTimer(String memberId) {
        // timer is created in createViews, so this needs show() to have built the views first.
        timer.setUid(memberId);
        return timer;
    }

    /**
     * resets the state machine and shows the clock prompt once if the timer has not started
     */
    public void restart() {
        // Marking the prompt before the start check keeps the first drop in handleTouchEvent from
        // showing the clock prompt again.
        if (null == assistView) {
            return;
        }

        initStateMachine();
        if (!timer.isPrompted()) {
            timer.markPrompted();
            if (!timer.isStarted()) {
                showClockPop(ResourceUtils.getString("m4399_ope_pop_clock_prompt"),
                        ResourceUtils.getString("m4399_ope_pop_clock_prompt_content"));
            }
        }
        updatePopState();
    }

    @Override
    public void onMessage(boolean login, PopMessage info) {
        // Ignored when the ball may not show or is not built. If a pop is open, showPromptPop does
        // nothing and popInfo waits for a dismissal chain to show it.
        if (!canShowBall(activity)) {
            return;
        }

        if (null == assistView) {
            return;
        }
        if (login) {
            assistView.showNotice();
        }
        firstShow = login;
        popInfo = info;
        showPromptPop();
    }
}
