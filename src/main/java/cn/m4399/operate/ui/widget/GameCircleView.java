/*
 * Renders a game-circle panel with a title row and two lists, one of forum posts and one of Q&A
 * items, each row carrying a label and an unread dot. The host calls setCircleInfo and then
 * bindData. bindData parses the JSON into the two item lists, attaches adapters and sets
 * visibility from the list sizes and the circle name. Tapping the title opens the circle through
 * AppLauncher. Tapping a row reports a stat event, clears its unread dot, opens the item through
 * an installed app's router intent or AppLauncher, and sends a signed click report to the server.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.control.accountcenter.AccountCenterHelper;
import cn.m4399.operate.EventStats;
import cn.m4399.operate.CircleItem;
import cn.m4399.operate.RequestSigner;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.CircleInfo;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.ApiHttpClient;
import cn.m4399.operate.ui.fragment.AppLauncher;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view that shows the latest posts and questions of the game circle
 */
public class GameCircleView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * circleName and circleDesc are passed to AppLauncher as the package name and web URL
     * respectively; when both are empty the title tap does nothing.
     */
    private String circleName;
    private String circleDesc;
    /**
     * Filled by bindData; the item-click handler indexes into these lists by row position.
     */
    private List<CircleItem> forums;
    private List<CircleItem> questions;
    private CircleItemAdapter forumAdapter;
    private CircleItemAdapter questionAdapter;
    private ListView4ScrollView dynamicList;
    private ListView4ScrollView questionList;
    private View dynamicListView;
    public LinearLayout titleLayout;

    public GameCircleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        // bindListeners relies on initViews having found titleLayout and both lists; swapping the
        // two calls would throw NullPointerException.
        bindListeners();
    }

    private void initViews(Context context) {
        // Passing this as the root attaches the inflated layout directly to this LinearLayout, so
        // the returned view is this view itself.
        dynamicListView = LayoutInflater.from(context)
                .inflate(ResourceUtils.getLayoutId("m4399_ope_game_circle"), this);
        dynamicList = (ListView4ScrollView) dynamicListView.findViewById(ResourceUtils.getId("dynamic_lv"));
        questionList = (ListView4ScrollView) dynamicListView.findViewById(ResourceUtils.getId("question_lv"));
        titleLayout = (LinearLayout) dynamicListView.findViewById(ResourceUtils.getId("circle_title"));
    }

    /**
     * Does nothing before bindData has created the adapter.
     */
    private void refreshForums() {
        if (forumAdapter != null) {
            forumAdapter.setItems(forums);
            forumAdapter.notifyDataSetChanged();
        }
    }

    private void refreshQuestions() {
        if (questionAdapter != null) {
            questionAdapter.setItems(questions);
            questionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Cache data for later loading
     */
    private void setData(JSONObject data) {
        // forum
        forums = CircleItem.fromJsonArray(data.optJSONArray("forums_list"));
        // Question and answer
        questions = CircleItem.fromJsonArray(data.optJSONArray("qa_list"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getId("circle_title") &&
                (!TextUtils.isEmpty(circleName) || !TextUtils.isEmpty(circleDesc))) {
            // The launcher is given statId 29 and the same title, image and install hint that
            // openDetail uses for single items.
            new AppLauncher.Builder(getContext())
                    .setPackageName(circleName)
                    .setWebUrl(circleDesc)
                    .setTitle(ResourceUtils.getString("m4399_ope_index_game_circle"))
                    .setImage(ResourceUtils.getDrawableId("m4399_ope_dialog_img_game_circle"))
                    .setInstallHint(ResourceUtils.getString("m4399_ope_pop_game_circle_msg"))
                    .setStatId(29)
                    .build();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list is told apart by its view id, so each branch uses its own list and stat event
        // (33 or 34).
        if (parent.getId() == ResourceUtils.getId("dynamic_lv")) {
            EventStats.reportEvent(33);
            // Marking the item read and then refreshing rebinds the rows, so its red dot
            // disappears before the item is opened.
            forums.get(position).setUnread(false);
            refreshForums();
            reportItemClick(forums.get(position));
        } else if (parent.getId() == ResourceUtils.getId("question_lv")) {
            EventStats.reportEvent(34);
            questions.get(position).setUnread(false);
            refreshQuestions();
            reportItemClick(questions.get(position));
        }
    }

    /**
     * Set community related data
     */
    public void setCircleInfo(CircleInfo circle) {
        // Must be called before bindData, which reads circleName to decide whether the whole view
        // and its title are visible.
        circleName = circle.getName();
        circleDesc = circle.getDescription();
    }

    /**
     * Open the clicked item and report the click
     */
    private void reportItemClick(final CircleItem subject) {
        // The check is on the router action string. If it passes, the item opens through that
        // action with the post id and the game's forums id as extras.
        if (AccountCenterHelper.isAppInstalled("com.m4399.gamecenter.action.ROUTER")) {
            // The game box opens the post through its router
            Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
            intent.putExtra("routerUrl", "gamehub/post_detail");
            intent.putExtra("intent.extra.gamehub.post.id", subject.getId());
            // A forums id that StringUtils.parseInt cannot parse is sent as its default, 0.
            intent.putExtra("intent.extra.gamehub.forums.id",
                    StringUtils.parseInt(
                            OperateSession.getInstance().getGameInfo().getForumsId(),
                            0)
            );
            getContext().startActivity(intent);
        } else {
            // Open the page guide to download and open
            openDetail(subject);
        }
        // The click is reported on both branches, after the item has been opened.
        final String updateItemClickUrl = ApiUrls.CIRCLE_ITEM_CLICK;
        // Report item click
        new ApiHttpClient()
                .get(
                        updateItemClickUrl,
                        RequestSigner.buildSignedParams(new HashMap<String, String>() {
                                                            {
                                                                put("uid", OperateSession.getInstance().getUserInfo()
                                                                        .buildJsonWithUserUid());
                                                                put("forum_id", subject.getId() + "");
                                                            }
                                                        },
                                updateItemClickUrl
                        ), new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                Logger.debug("record item click dynamic or question failure");
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // HTTP success alone is not enough; success is logged only when
                                // the JSON body's code field is 200.
                                if (response.optInt("code") == 200)
                                    Logger.debug("record item click dynamic or question successfully");
                                else
                                    Logger.debug("record item click dynamic or question failure");
                            }

                            // Covers failures whose body parsed as a JSON array, alongside the
                            // plain-string failure overload above.
                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  Throwable throwable, JSONArray errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                Logger.debug("record item click dynamic or question failure");
                            }
                        });
    }

    /**
     * Binding event listener
     */
    private void bindListeners() {
        titleLayout.setOnClickListener(this);
        dynamicList.setOnItemClickListener(this);
        questionList.setOnItemClickListener(this);
    }

    /**
     * Bind data to display, such as putting related community data into the list
     */
    public void bindData(JSONObject data) {
        this.setData(data);
        // Adapters are always created, so the refresh methods work afterwards, but each is
        // attached only when its list has items.
        forumAdapter = new ForumAdapter(forums);
        questionAdapter = new QuestionAdapter(questions);
        if (forums.size() > 0) {
            dynamicList.setAdapter(forumAdapter);
        }
        if (questions.size() > 0) {
            questionList.setAdapter(questionAdapter);
        }

        // Show each list only when it has items
        dynamicList.setVisibility(forums.size() > 0 ? VISIBLE : GONE);
        questionList.setVisibility(questions.size() > 0 ? VISIBLE : GONE);
        // The panel is hidden when circleName is empty, whatever the list sizes.
        setVisibility(TextUtils.isEmpty(circleName) ? GONE : VISIBLE);

        // Without a circle name, neither the view nor its title is displayed
        titleLayout.setVisibility(TextUtils.isEmpty(circleName) ? GONE : VISIBLE);
    }

    /**
     * Open the interface to download or open the community
     */
    private void openDetail(CircleItem subject) {
        // Unlike the title tap, only the item's URL is passed here, with no package name or stat
        // id.
        new AppLauncher.Builder(getContext())
                .setWebUrl(subject.getUrl())
                .setTitle(ResourceUtils.getString("m4399_ope_index_game_circle"))
                .setImage(ResourceUtils.getDrawableId("m4399_ope_dialog_img_game_circle"))
                .setInstallHint(ResourceUtils.getString("m4399_ope_pop_game_circle_msg"))
                .build();
    }

    /**
     * Basic adapter, adapter for list display
     */
    private abstract class CircleItemAdapter extends BaseAdapter {
        /**
         * Shares its list with the outer view; setItems replaces the reference and does not copy
         * it.
         */
        private List<CircleItem> items;

        public CircleItemAdapter(List<CircleItem> data) {
            this.items = data;
        }

        protected abstract int labelBackground();

        protected abstract String labelText();

        protected void setItems(List<CircleItem> data) {
            this.items = data;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the CircleItem; getItemId is always 0, so
            // callers should look items up by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row shows the item title, the subclass's label text and background, and a red
            // dot only while the item is unread.
            CircleItem item = items.get(position);
            View view = LayoutInflater.from(GameCircleView.this.getContext())
                    .inflate(ResourceUtils.getLayoutId("m4399_ope_dynamic_question_item"), null);
            TextView labelTv = (TextView) view.findViewById(ResourceUtils.getId("label_tv"));
            TextView titleTv = (TextView) view.findViewById(ResourceUtils.getId("title_tv"));
            LinearLayout circleRedpoint = (LinearLayout) view.findViewById(ResourceUtils.getId("index_circle_dot"));

            // Controlling the display and hiding of red dots
            if (item.isUnread()) circleRedpoint.setVisibility(VISIBLE);
            else circleRedpoint.setVisibility(GONE);
            titleTv.setText(item.getTitle());

            labelTv.setBackgroundResource(labelBackground());
            labelTv.setText(labelText());
            return view;
        }
    }

    /**
     * Dynamic list adapter, inherited from {@link CircleItemAdapter}
     */
    public class ForumAdapter extends CircleItemAdapter {

        public ForumAdapter(List<CircleItem> subjects) {
            super(subjects);
        }

        @Override
        protected int labelBackground() {
            return ResourceUtils.getDrawableId("m4399_ope_question_item_label_bg");
        }

        @Override
        protected String labelText() {
            // The forum list's label is the single character "荐" on its drawable background.
            return "荐";
        }
    }

    /**
     * Q&A list adapter, inherited from {@link CircleItemAdapter}
     */
    private class QuestionAdapter extends CircleItemAdapter {
        public QuestionAdapter(List<CircleItem> subjects) {
            super(subjects);
        }

        @Override
        protected int labelBackground() {
            return ResourceUtils.getDrawableId("m4399_ope_dynamic_item_label_bg");
        }

        @Override
        protected String labelText() {
            // The Q&A list's label is the single character "问".
            return "问";
        }
    }
}
