/*
 * Builds the account-center home page: a header, an entry grid, a video grid and a
 * recommended-games grid. `loadPageData` requests the index data; on code 0 it parses and binds
 * the data, and certain failure codes swap this fragment for a `NetworkFragment` error page. Once
 * data has loaded, the inflated root view is cached and handed back on later `onCreateView` calls.
 * The host activity drives `refresh` and the progress methods through the `Refreshable` interface.
 * Clicks become stat-tagged `AppLauncher` builds, web pages or account-center screens.
 */
package cn.m4399.operate.ui.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.AuthResult;
import cn.m4399.operate.control.accountcenter.AccountCenterHelper;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.EventStats;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.IndexDataRequest;
import cn.m4399.operate.GameItem;
import cn.m4399.operate.VideoItem;
import cn.m4399.operate.IndexInfo;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.EntryItem;
import cn.m4399.operate.Logger;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.operate.screenshot.ScreenshotSaver;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.GameCircleView;
import cn.m4399.operate.ui.widget.GridView4ScrollView;
import cn.m4399.operate.ui.widget.HeadInfoView;
import cn.m4399.operate.ui.widget.VideoGridAdapter;
import cn.m4399.operate.ui.widget.GameGridAdapter;
import cn.m4399.operate.ui.widget.EntryGridAdapter;
import cn.m4399.operate.ProgressController;
import cn.m4399.operate.ActivityGuard;
import cn.m4399.recharge.coupon.Coupon;
import cn.m4399.recharge.coupon.NewCouponRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IndexFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, UserCenterActivity.SwitchUserListener,
        UserCenterActivity.Refreshable {
    /**
     * Preference key under which a coupon-entry tap saves the user's uid concatenated with the
     * coupon title.
     */
    public static String CLICK_COUPON_KEY = "index_click_coupon_key";

    private GridView4ScrollView recommendGrid;
    private GridView4ScrollView videoGrid;
    private GridView4ScrollView gameGrid;
    private TextView recommendReasonText;

    private LinearLayout moreVideoLayout;
    private LinearLayout moreGameLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout gameLayout;

    /**
     * `videoList` and `gameList` are replaced on each bind; `onItemClick` indexes into them by
     * grid position, so they must stay the lists last handed to the adapters.
     */
    private List<VideoItem> videoList = new ArrayList<>();
    private VideoGridAdapter videoAdapter;
    private List<GameItem> gameList = new ArrayList<>();
    private GameGridAdapter gameAdapter;

    private ProgressController pageController;
    private HeadInfoView headInfoView;
    private GameCircleView circleView;
    private ImageView shareView;
    private LinearLayout dynamicView;

    private IndexInfo indexInfo;
    private View rootView;
    /**
     * Set false when a request starts and true only on a code-0 result; the cached root view is
     * reused only while this is true.
     */
    private boolean dataLoaded;

    @Override
    public void showProgress() {
        pageController.show();
    }

    @Override
    public void refresh() {
        headInfoView.refreshUserInfo();
        loadPageData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With an invalid activity, no page is built and the base implementation's view is
        // returned.
        if (ActivityGuard.isInvalid(getActivity())) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // should not recreate the root view.
        if (null != rootView && dataLoaded) {
            // A view can have only one parent, so the cached view is detached from its old
            // container before being returned again.
            if (rootView.getParent() instanceof ViewGroup) {
                // support-v4 keeps the old view inside its NoSaveStateFrameLayout wrapper
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }

        rootView = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_fragment_personal_index"), container, false);

        recommendGrid = (GridView4ScrollView) rootView.findViewById(ResourceUtils.getId("index_gv"));
        videoGrid = (GridView4ScrollView) rootView.findViewById(ResourceUtils.getId("index_video_gv"));
        gameGrid = (GridView4ScrollView) rootView.findViewById(ResourceUtils.getId("index_game_gv"));
        recommendReasonText = (TextView) rootView.findViewById(ResourceUtils.getId("index_recommend_reason_tv"));
        moreVideoLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId("index_more_video"));
        moreGameLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId("index_more_game"));
        videoLayout = (RelativeLayout) rootView.findViewById(ResourceUtils.getId("index_video_re"));
        gameLayout = (RelativeLayout) rootView.findViewById(ResourceUtils.getId("index_game_re"));
        circleView = (GameCircleView) rootView.findViewById(ResourceUtils.getId("circle_view"));
        circleView.setVisibility(GameCircleView.GONE);

        // `initHeadInfo` must run before `loadPageData`, because the request callback dismisses
        // the `pageController` it creates.
        initShareAndCircle();
        initHeadInfo();
        initNavView();
        loadPageData();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Clears the support `Fragment`'s private child manager by reflection so the next view
            // creation starts without the previous one. A missing field is only logged, while an
            // access failure is rethrown.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            Logger.debug("no child fragment manager to reset: %s", e.getMessage());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onResume() {
        // Toggling visibility forces the entry grid to be laid out again each time the page
        // resumes.
        recommendGrid.setVisibility(View.GONE);
        recommendGrid.setVisibility(View.VISIBLE);
        super.onResume();
    }

    private void initHeadInfo() {
        pageController = new ProgressController(rootView, 3);
        headInfoView = (HeadInfoView) rootView.findViewById(ResourceUtils.getId("head_info_view"));
        headInfoView.setPgController(pageController);
    }

    private void initNavView() {
        CommonNavView navView = (CommonNavView) rootView.findViewById(ResourceUtils.getId("index_nav"));
        navView.setLeftText(ResourceUtils.getString("m4399_ope_index_title"));
        navView.setINavListener(new CommonNavView.NavListener() {
            @Override
            public void onClickLeft() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
                // The float ball is shown again whenever the page is left through the left nav
                // button.
                OperateSession.getInstance().getFloatBall().show();
            }

            @Override
            public void onClickRight() {
                EventStats.reportEvent(7);
                if (!ActivityGuard.isInvalid(getActivity())) {
                    // The anti-fraud timer is paused before the result-returning launch for the
                    // switch-user action.
                    OperateSession.getInstance().getAntiFraud().pauseTimer();
                    new AppLauncher.Builder(getActivity()).setStartForResult(true)
                            .setImage(ResourceUtils.getDrawableId("m4399_ope_dialog_img_user_account"))
                            .setInstallHint(ResourceUtils.getString("m4399_ope_pop_user_center_msg"))
                            .setPackageName("com.m4399.gamecenter.action.SWITCH_USER")
                            .build();
                }
            }
        });
    }

    private void initShareAndCircle() {
        shareView = (ImageView) rootView.findViewById(ResourceUtils.getId("index_share"));
        // The share and dynamic views are both shown only when the game info has sharing enabled.
        shareView.setVisibility(OperateSession.getInstance().getGameInfo().isShareEnabled() ?
                View.VISIBLE : View.GONE);
        dynamicView = (LinearLayout) rootView.findViewById(ResourceUtils.getId("index_dynamic"));
        dynamicView.setVisibility(OperateSession.getInstance().getGameInfo().isShareEnabled() ?
                View.VISIBLE : View.GONE);
    }

    private void loadPageData() {
        // The adapters are rebuilt over the current lists on every load, so a refresh re-attaches
        // grids before new data arrives.
        videoAdapter = new VideoGridAdapter(getActivity(), videoList);
        videoGrid.setAdapter(videoAdapter);
        gameAdapter = new GameGridAdapter(getActivity(), gameList);
        gameGrid.setAdapter(gameAdapter);

        if (!DeviceUtil.isNetworkAvailable(getActivity())) {
            // With no network, the error page of type 1 replaces this fragment and no request is
            // made.
            showErrorPage(IndexFragment.this, 1);

        } else {
            dataLoaded = false;

            IndexDataRequest loader = new IndexDataRequest(getActivity(), new IndexDataRequest.Callback() {
                @Override
                public void onResult(AuthResult result) {
                    // The callback can outlive the page; a null or finishing activity means
                    // nothing is touched.
                    if (isActivityFinished()) {
                        return;
                    }

                    pageController.dismiss();
                    // Code 0 binds the data, code 5 shows error type 2 and code 2 shows error type
                    // 1. Any other code only dismisses the progress indicator.
                    if (result.getCode() == 0) {
                        dataLoaded = true;
                        bindData(result.getData());

                    } else if (result.getCode() == 5) {
                        showErrorPage(IndexFragment.this, 2);

                    } else if (result.getCode() == 2) {
                        showErrorPage(IndexFragment.this, 1);
                    }
                }
            });
            JSONObject object = loader.buildParams();
            loader.request(ApiUrls.INDEX_URL, object);
        }
    }

    private boolean isActivityFinished() {
        if (getActivity() == null || getActivity().isFinishing()) {
            Logger.log("IndexFragment's activity is finished!");
            return true;
        }
        return false;
    }

    private void bindData(JSONObject data) {
        if (data == null) {
            return;
        }
        indexInfo = new IndexInfo(data);
        // The entry grid is filled asynchronously in either coupon callback; failure passes null
        // id and title. The video and game sections below bind immediately, without waiting for
        // it.
        NewCouponRequest.requestNewCoupon(new NewCouponRequest.NewCouponCallback() {
            @Override
            public void onSuccess(Coupon coupon) {
                bindEntries(coupon.id, coupon.title,
                        EntryItem.parseList(data.optJSONObject("enter_config")));
            }

            @Override
            public void onFailure() {
                bindEntries(null, null,
                        EntryItem.parseList(data.optJSONObject("enter_config")));
            }
        });

        bindVideoList(data);
        bindRecommendList(data);

        headInfoView.updateLinks(indexInfo);
        circleView.setCircleInfo(indexInfo);
        circleView.bindData(data);

        // Click listeners are attached only after `indexInfo` is set, because `onClick` reads its
        // URLs.
        bindClickListeners();
    }

    private void bindClickListeners() {
        moreVideoLayout.setOnClickListener(this);
        moreGameLayout.setOnClickListener(this);
        shareView.setOnClickListener(this);
        dynamicView.setOnClickListener(this);
        videoGrid.setOnItemClickListener(this);
        gameGrid.setOnItemClickListener(this);
    }

    private boolean isPortraitOrientation() {
        // Config orientation 1 or 7 counts as portrait; every other value lays the grids out as
        // landscape.
        return OperateCenter.getInstance().getConfig().getOrientation() == 1
                || OperateCenter.getInstance().getConfig().getOrientation() == 7;
    }

    /**
     * Gives each known entry type its string key, and only coupon entries get the coupon id and
     * title. In portrait the grid uses 3 columns, so 5 entries wrap into two rows. In landscape
     * the column count equals the entry count, so all entries sit in one row.
     */
    private void bindEntries(String couponId, String couponTitle,
                             List<EntryItem> entries) {
        int columnCount = 3;
        for (EntryItem entry : entries) {
            switch (entry.getType()) {
                case "circle":
                    // Types other than the five listed keep whatever name key parsing gave them.
                    entry.setNameKey("m4399_ope_game_circle");
                    break;
                case "strategy":
                    entry.setNameKey("m4399_ope_strategy");
                    break;
                case "coupon":
                    entry.setNameKey("m4399_ope_coupon");
                    entry.setCouponId(couponId);
                    entry.setCouponTitle(couponTitle);
                    break;
                case "service":
                    entry.setNameKey("m4399_ope_problem");
                    break;
                case "feedback":
                    entry.setNameKey("m4399_ope_complaint");
                    break;
            }
        }

        EntryGridAdapter gridAdapter = new EntryGridAdapter(getActivity(), entries);
        recommendGrid.setAdapter(gridAdapter);
        recommendGrid.setNumColumns(isPortraitOrientation() ? columnCount : entries.size());
        recommendGrid.setOnItemClickListener(this);
    }

    private void bindVideoList(JSONObject data) {
        // The column count, 2 or 4, is passed to the parser along with the `vedio_list` array; an
        // empty result hides the whole video section.
        int numColumns = isPortraitOrientation() ? 2 : 4;
        videoList = VideoItem.parseList(data.optJSONArray("vedio_list"),
                numColumns);
        videoAdapter.setData(videoList);
        videoLayout.setVisibility(videoList.size() == 0 ? View.GONE : View
                .VISIBLE);
    }

    private void bindRecommendList(JSONObject data) {
        // At most 4 recommended games in portrait or 10 in landscape are parsed, and an empty list
        // hides the section.
        int maxCount = isPortraitOrientation() ? 4 : 10;
        gameList = GameItem.parseList(data.optJSONArray("recommend_list"),
                maxCount);
        gameAdapter.setData(gameList);
        String recommendReason = data.optString("recommend_reason");
        recommendReasonText.setText(recommendReason);
        gameLayout.setVisibility(gameList.size() == 0 ? View.GONE : View
                .VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == ResourceUtils.getId("index_more_video")) {
            if (!ActivityGuard.isInvalid(getActivity())) {
                new AppLauncher.Builder(getActivity()).setStatId(18)
                        .setTitle(ResourceUtils.getString("m4399_ope_index_more_videos"))
                        .setWebUrl(indexInfo.getMoreVideosUrl())
                        .build();
            }

        } else if (id == ResourceUtils.getId("index_more_game")) {
            if (!ActivityGuard.isInvalid(getActivity())) {
                new AppLauncher.Builder(getActivity()).setStatId(21)
                        .setTitle(ResourceUtils.getString("m4399_ope_index_more_games"))
                        .setWebUrl(indexInfo.getMoreGamesUrl())
                        .build();
            }

        } else if (id == ResourceUtils.getId("index_share")) {
            EventStats.reportEvent(28);
            // On API 21 and above the share flow only marks a screenshot as pending and closes the
            // activity. Older versions open the share dialog directly. Either way the last
            // screenshot path is cleared first.
            ScreenshotSaver.setLastPath(null);
            if (Build.VERSION.SDK_INT >= 21) {
                UserCenterActivity.screenshotPending = true;
                getActivity().finish();
            } else {
                ShareDialog.showShareDialog(getActivity(), true);
            }

        } else if (id == ResourceUtils.getId("index_dynamic")) {
            new AppLauncher.Builder(getActivity()).setStatId(27)
                    .setPackageName("com.m4399.gamecenter.action.ZONE_TOPIC")
                    .setImage(ResourceUtils.getDrawableId("m4399_ope_dialog_img_game_circle"))
                    .setInstallHint(ResourceUtils.getString("m4399_ope_pop_game_circle_msg"))
                    .build();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Item clicks are routed by the id of the grid that was tapped.
        if (parent.getId() == ResourceUtils.getId("index_gv")) {
            EntryGridAdapter adapter = (EntryGridAdapter) parent.getAdapter();
            EntryItem entry = adapter.getItem(position);
            onEntryClicked(adapter, entry);

        } else if (parent.getId() == ResourceUtils.getId("index_video_gv")) {
            EventStats.reportEvent(17);
            // `position` indexes the current field lists, which are the same lists passed to the
            // adapters in `bindVideoList` and `bindRecommendList`.
            String url = videoList.get(position).getUrl();
            String title = videoList.get(position).getTitle();
            Intent intent = new Intent(getActivity(), CustomWebActivity.class);
            intent.putExtra("custom.web.url", url);
            intent.putExtra("custom.web.title", title);
            startActivity(intent);

        } else if (parent.getId() == ResourceUtils.getId("index_game_gv")) {
            String url = gameList.get(position).getUrl();
            String title = gameList.get(position).getTitle();
            new AppLauncher.Builder(getActivity()).setStatId(19)
                    .setTitle(title).setWebUrl(url)
                    .build();
        }
    }

    private void onEntryClicked(EntryGridAdapter adapter, EntryItem entry) {
        switch (entry.getType()) {
            case "circle":
                new AppLauncher.Builder(getActivity()).setStatId(13)
                        .setPackageName(indexInfo.getCirclePackage())
                        .setWebUrl(indexInfo.getCircleUrl())
                        .setTitle(ResourceUtils.getString("m4399_ope_index_game_circle"))
                        .setImage(ResourceUtils.getDrawableId("m4399_ope_dialog_img_game_circle"))
                        .setInstallHint(ResourceUtils.getString("m4399_ope_pop_game_circle_msg"))
                        .build();
                break;
            case "strategy":
                new AppLauncher.Builder(getActivity()).setStatId(14)
                        .setPackageName(indexInfo.getStrategyPackage())
                        .setWebUrl(indexInfo.getStrategyUrl())
                        .setTitle(ResourceUtils.getString("m4399_ope_index_strategy"))
                        .setImage(ResourceUtils.getDrawableId("m4399_ope_dialog_raiders"))
                        .setInstallHint(ResourceUtils.getString("m4399_ope_pop_user_raiders_msg"))
                        .build();
                break;
            case "coupon":
                EventStats.reportEvent(12);
                AccountCenterNavigator.openCouponList(getActivity(),
                        OperateSession.getInstance().getGameInfo().getGameId());
                OperateSession.getInstance().saveString(CLICK_COUPON_KEY,
                        OperateSession.getInstance().getUserInfo().getUid() + entry.getCouponTitle());
                // Redraws the entry grid right after the clicked-coupon key is saved.
                adapter.notifyDataSetChanged();
                break;
            case "service":
                EventStats.reportEvent(35);
                AccountCenterNavigator.openCustomerService(getActivity());
                break;
            case "feedback":
                openFeedback();
                break;
        }
    }

    private void openFeedback() {
        if (ActivityGuard.isInvalid(getActivity())) {
            return;
        }

        AccountCenterHelper.requestLink(getActivity(), ApiUrls.LINK_URL, ApiUrls.FEEDBACK_TYPE, new AccountCenterHelper.LinkCallback() {
            @Override
            public void onLink(String link, String pkgName) {
                // The link from `requestLink` gets a `tab=question` query and the SDK version
                // appended before it opens as a web page.
                new AppLauncher.Builder(getActivity()).setStatId(16).setWebUrl(
                        link + "?tab=question" + "&sdk_version=" + OperateSession.getInstance().getSdkVersion())
                        .setTitle(ResourceUtils.getString("m4399_ope_feedback"))
                        .build();
            }
        });
    }

    /**
     * Swaps the `framelayout` container for a `NetworkFragment` that is given this fragment, the
     * error type and the container id. Commits with state loss allowed, since the call can come
     * from an async callback after state is saved, where `commit()` would throw.
     */
    public void showErrorPage(Fragment root, int errorType) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        NetworkFragment networkFragment = new NetworkFragment();
        networkFragment.setContentFragment(root);
        Bundle bundle = new Bundle();
        bundle.putInt("error_type", errorType);
        bundle.putString("nav_title", ResourceUtils.getString("m4399_ope_index_title"));

        bundle.putInt("container_id", ResourceUtils.getId("framelayout"));
        networkFragment.setArguments(bundle);
        fragmentTransaction.replace(ResourceUtils.getId("framelayout"), networkFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void showProgressFor(int callerId) {
        // Progress shown for a specific caller id, as opposed to the plain `show()` used by
        // `showProgress`.
        pageController.showFor(callerId);
    }

    @Override
    public void hideProgress() {
        pageController.dismiss();
    }
}
