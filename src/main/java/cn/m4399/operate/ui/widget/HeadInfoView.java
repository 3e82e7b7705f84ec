/*
 * Builds the account-center header: the signed-in user's name and rounded avatar, a balance bar,
 * an unread-message dot, a ping badge and optional gift and website entries. The constructor
 * inflates the layout, wires clicks, fills the views from the session's cached user and then
 * starts an account revalidation. The validation and unread-message callbacks each hide the
 * progress controller, so setPgController must be called before they arrive. updateLinks stores
 * the gift and site URLs that onClick later hands to AppLauncher. The floating ball pushes network
 * delays into onPingChanged once initView has registered this view as its receiver.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.User;
import cn.m4399.operate.UnreadMessageChecker;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.control.accountcenter.AccountValidator;
import cn.m4399.operate.control.accountcenter.AccountCenterHelper;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.EventStats;
import cn.m4399.operate.UnreadMessage;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.IndexLinks;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.StringHelper;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.ui.fragment.AppLauncher;
import cn.m4399.operate.ui.fragment.PersonalSettingFragment;
import cn.m4399.operate.ui.widget.ball.AssistView;
import cn.m4399.operate.ProgressController;
import cn.m4399.operate.ActivityGuard;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import cn.m4399.recharge.ui.widget.InquiryBar;

/**
 * Implements the ball's ping receiver so that delay readings arrive through onPingChanged and are
 * not polled here.
 */
public class HeadInfoView extends RelativeLayout
        implements View.OnClickListener, AssistView.PingReceiver {
    // Children in root-view.
    private View rootView, lineOneView, lineTwoView;
    private ImageView avatarView;
    private ImageView msgDot;
    // Views
    private TextView userNameView, siteView, pingValueView;
    private LinearLayout msgView, giftView, qqView, pingLayout;
    private UserInfo user;
    private RelativeLayout avatarContainer;
    // Balance Indicator.
    private InquiryBar inquiryBar = null;

    /**
     * Supplied by the host through setPgController and hidden when revalidation or the unread
     * check finishes; those callbacks dereference it, so it has to be set before they fire.
     */
    private ProgressController pgController;
    /**
     * Looks up unread messages to drive msgDot; created in initView before refreshUserInfo first
     * uses it.
     */
    private UnreadMessageChecker validator;

    /**
     * Available gift bag's url.
     * <p/>
     * Gift will not be included if it's empty.
     */
    private String giftUrl, siteUrl, giftMsg;

    /**
     * initView has to run first because bindClicks and refreshUserInfo use the views and checker
     * it assigns; revalidateUser runs last and only starts an asynchronous request.
     */
    public HeadInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
        bindClicks();

        refreshUserInfo();
        revalidateUser();
    }

    private FragmentActivity getActivity() {
        // Throws ClassCastException if the view is inflated with a context that is not a
        // FragmentActivity.
        return (FragmentActivity) getContext();
    }

    @Override
    public void onClick(View view) {
        // View ids are looked up by resource name at runtime, so they are compared in an if chain
        // and cannot be switch constants.
        final int id = view.getId();

        if (id == ResourceUtils.getId("index_client_qq")) {
            AccountCenterNavigator.openFeedback(getActivity());

        } else if (id == ResourceUtils.getId("index_head_avater_view")) {
            // The statistic is recorded before the activity check, so it is counted even when the
            // navigation is then skipped.
            EventStats.onEvent(6);
            if (ActivityGuard.isInvalid(getActivity())) return;
            // Goes to the personal setting
            AccountCenterHelper.replaceFragment(getActivity(),
                    new PersonalSettingFragment());

        } else if (id == ResourceUtils.getId("index_msg_view")) {
            // 点击之后将消息箭头消除
            if (ActivityGuard.isInvalid(getActivity())) return;
            // The dot is hidden as soon as the entry is tapped, before the link request returns.
            msgDot.setVisibility(View.INVISIBLE);
            AccountCenterHelper.requestLink(getActivity(), ApiUrls.MESSAGE_CENTER_URL, ApiUrls.MESSAGE_CENTER_ACTION,
                    new AccountCenterHelper.LinkCallback() {
                        @Override
                        public void onLink(String link, String ext) {
                            new AppLauncher.Builder(getActivity())
                                    .setStatId(9)
                                    .setData(link)
                                    .setTitle(ResourceUtils.getString("m4399_ope_usercenter_information_center"))
                                    .build();
                        }
                    });

        } else if (id == ResourceUtils.getId("index_gift")) {
            // giftUrl and giftMsg hold whatever updateLinks last stored, and stay null if it has
            // not yet run with a non-empty URL.
            new AppLauncher.Builder(getActivity())
                    .setStatId(10)
                    .setWebUrl(giftUrl)
                    .setData(giftMsg)
                    .setTitle(ResourceUtils.getString("m4399_ope_index_gift"))
                    .setImage(ResourceUtils.getDrawableId("m4399_ope_dialog_img_gift_bag"))
                    .setInstallHint(ResourceUtils.getString("m4399_ope_pop_gift_bag_msg"))
                    .build();

        } else if (id == ResourceUtils.getId("index_site")) {
            new AppLauncher.Builder(getActivity())
                    .setStatId(11)
                    .setWebUrl(siteUrl)
                    .setTitle(ResourceUtils.getString("m4399_ope_index_website"))
                    .setImage(ResourceUtils.getDrawableId("m4399_ope_dialog_img_website"))
                    .setInstallHint(ResourceUtils.getString("m4399_ope_pop_website_msg"))
                    .build();

        }

    }

    public void setPgController(ProgressController pgController) {
        this.pgController = pgController;
    }

    /**
     * 初始化布局元素.
     *
     * @param context
     */
    private void initView(Context context) {
        // Passing this as the parent attaches the inflated layout to this view and returns this
        // view, so rootView.findViewById and plain findViewById search the same tree.
        rootView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(
                "m4399_ope_index_base_info"), this);
        ImageView vipArrowView = (ImageView) rootView.findViewById(ResourceUtils
                .getId("index_vip_arrow"));
        userNameView = (TextView) rootView.findViewById(ResourceUtils
                .getId("index_user_name"));
        avatarView = (ImageView) rootView.findViewById(ResourceUtils
                .getId("index_user_avater"));
        msgView = (LinearLayout) rootView.findViewById(ResourceUtils
                .getId("index_msg_view"));
        giftView = (LinearLayout) rootView.findViewById(ResourceUtils.getId("index_gift"));
        qqView = (LinearLayout) rootView.findViewById(ResourceUtils.getId("index_client_qq"));
        TextView customerServiceView = (TextView) rootView.findViewById(ResourceUtils.getId
                ("customer_service"));
        ImageView customService = (ImageView) findViewById(ResourceUtils.getId("customerServiceImg"));
        siteView = (TextView) rootView.findViewById(ResourceUtils.getId("index_site"));
        lineOneView = rootView.findViewById(ResourceUtils.getId("index_line_one"));
        lineTwoView = rootView.findViewById(ResourceUtils.getId("index_line_two"));
        avatarContainer = (RelativeLayout) rootView.findViewById(ResourceUtils
                .getId("index_head_avater_view"));
        msgDot = (ImageView) rootView.findViewById(ResourceUtils.getId("index_msg_dot"));
        pingLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId("ping_view"));
        // The ping badge is shown only when the game's configuration enables ping; onPingChanged
        // still updates its text while it is gone.
        pingLayout.setVisibility(OperateSession.getInstance().getGameInfo().isPingEnabled() ?
                View.VISIBLE : View.GONE);

        pingValueView = (TextView) rootView.findViewById(ResourceUtils.getId("ping_value_tv"));

        validator = new UnreadMessageChecker();
        inquiryBar = (InquiryBar) rootView.findViewById(ResourceUtils.getId("inquiry_bar"));
        inquiryBar.setTextSize(12);

        // Registers with the session's floating ball; the ping views are assigned above, before
        // any reading can be delivered through this registration.
        OperateSession.getInstance().getFloatBall().setPingReceiver(this);
    }

    /**
     * 绑定点击事件.
     */
    private void bindClicks() {
        qqView.setOnClickListener(this);
        avatarContainer.setOnClickListener(this);
        msgView.setOnClickListener(this);
        giftView.setOnClickListener(this);
        siteView.setOnClickListener(this);
    }

    private boolean isActivityFinished() {
        // A null context casts to null without throwing, so getActivity can return null here; both
        // null and finishing count as finished, and asynchronous callbacks then leave the views
        // alone.
        if (getActivity() == null || getActivity().isFinishing()) {
            Logger.debug("IndexFragment's activity is finished!");

            return true;
        }

        return false;
    }

    /**
     * 重新请求UserInfo
     */
    private void revalidateUser() {
        // invalidated hides the progress controller without the finished check, while validated
        // checks first and returns early, leaving the controller as it is when the activity is
        // finishing.
        new AccountValidator().startValidate(
                getActivity(),
                true,
                new AccountValidator.ValidateCallback() {
                    @Override
                    public void invalidated(int code, String message, String error) {
                        pgController.hide();
                    }

                    @Override
                    public void validated(User user) {
                        if (isActivityFinished()) {
                            return;
                        }

                        pgController.hide();
                        Logger.debug("reValidateUser finished");
                    }
                });
    }

    /**
     * Public so the host can redraw after the session's user changes; the cached user must be
     * non-null because its fields are read directly.
     */
    public void refreshUserInfo() {
        // Refresh session from cache
        user = OperateSession.getInstance().getUserInfo();

        // The balance query is issued with the uid, access token and game key together.
        inquiryBar.inquireBalance(
                user.getUid(),
                user.getAccessToken(),
                OperateSession.getInstance().getGameInfo().getGameKey());

        // Show the red-dot when there are unread messages
        validator.check(new UnreadMessageChecker.Callback() {
            @Override
            public void onResult(boolean result, UnreadMessage data) {
                // The result arrives asynchronously; this check keeps a finished activity's views
                // untouched.
                if (isActivityFinished()) {
                    return;
                }

                pgController.hide();
                if (result) {
                    msgDot.setVisibility(View.VISIBLE);
                } else {
                    msgDot.setVisibility(View.INVISIBLE);
                }
            }
        });


        String nick = user.getNick();
        String username = user.getUsername();

        // The nick takes precedence over the username. A name longer than 13 characters is cut to
        // its first 14 characters plus "...", so a 20-character nick shows 14 characters and the
        // ellipsis. If both are blank, the view keeps whatever text it had.
        if (!StringHelper.isBlank(nick)) {
            userNameView.setText(nick.length() > 13
                    ? nick.substring(0, 14) + "..." : nick);
        } else if (!StringHelper.isBlank(username)) {
            userNameView.setText(username.length() > 13
                    ? username.substring(0,
                    14) + "..." : username);
        }

        // *Round* the avatar
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(
                        360))
                .showImageForEmptyUri(ResourceUtils
                        .getDrawableId("m4399_ope_avatar_default"))
                .showImageOnFail(ResourceUtils
                        .getDrawableId("m4399_ope_avatar_default"))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // RoundedBitmapDisplayer takes a corner radius in pixels, so 360 turns any avatar up to
        // 720 pixels across into a full circle. The default drawable covers both an empty URL and
        // a failed load, and loaded images are cached in memory and on disk, so repeated refreshes
        // can be served from cache.
        ImageLoader.getInstance().displayImage(
                user.getAvatarUrl(), avatarView, options);
    }

    public void updateLinks(IndexLinks links) {
        // With neither URL the whole first line is hidden and the previously stored URLs are kept.
        // Otherwise all three values are replaced, even when one of them is empty.
        if (TextUtils.isEmpty(links.getGiftUrl()) && TextUtils.isEmpty(links.getSiteUrl())) {
            lineOneView.setVisibility(View.GONE);
        } else {
            siteUrl = links.getSiteUrl();
            giftUrl = links.getGiftUrl();
            giftMsg = links.getGiftMessage();

            lineOneView.setVisibility(View.VISIBLE);

            // Each entry is shown or hidden on its own, so a gift URL without a site URL shows
            // only the gift entry.
            if (TextUtils.isEmpty(links.getGiftUrl())) {
                giftView.setVisibility(View.GONE);
            } else {
                giftView.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(links.getSiteUrl())) {
                siteView.setVisibility(View.GONE);
                // The second divider is hidden together with the site entry; this method does not
                // set it visible again.
                lineTwoView.setVisibility(View.GONE);
            } else {
                siteView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPingChanged(int delay) {
        // Returns without any change if either ping view is missing.
        if (pingValueView == null || pingLayout == null) {
            return;
        }

        // A delay at or below zero means there is no reading. Positive delays fall into green,
        // orange or red bands set by the game's two limits, and each limit is the exclusive upper
        // bound of its band. For example, with a fluent limit of 100 and a normal limit of 200, a
        // delay of 150 shows the normal text on orange, while 200 shows the unsmooth text on red.
        if (delay <= 0) {

            pingValueView.setText(ResourceUtils.getString("m4399_ope_ping_no_value"));
            pingLayout.setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_ping_gray_bg"));
        } else if (delay < OperateSession.getInstance().getGameInfo().getPingFluentLimit()) {

            // The resource string is a format with one integer slot, which is filled by the delay.
            pingValueView.setText(String.format(
                    ResourceUtils.getString("m4399_ope_ping_fluent"), delay));
            pingLayout.setBackgroundResource(ResourceUtils
                    .getDrawableId("m4399_ope_ping_green_bg"));
        } else if (delay < OperateSession.getInstance().getGameInfo().getPingNormalLimit()) {

            pingValueView.setText(String.format(
                    ResourceUtils.getString("m4399_ope_ping_normal"), delay));
            pingLayout.setBackgroundResource(ResourceUtils
                    .getDrawableId("m4399_ope_ping_orange_bg"));
        } else {

            pingValueView.setText(String.format(
                    ResourceUtils.getString("m4399_ope_ping_unsmooth"), delay));
            pingLayout.setBackgroundResource(ResourceUtils
                    .getDrawableId("m4399_ope_ping_red_bg"));
        }
    }
}
