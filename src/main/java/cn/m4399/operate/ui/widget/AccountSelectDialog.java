/*
 * Shows a full-screen dialog that lists candidate accounts so the user can pick one for quick
 * sign-in. The constructor only stores the title, the candidate list and the cancel callback.
 * onCreate inflates the layout, fills the title and a tip formatted with the candidate count, and
 * attaches AccountAdapter, which reads the same candidates list. Tapping a row's login view runs
 * that candidate's onSelected and dismisses the dialog, while the close icon cancels it, so only
 * the close path reaches the cancel callback.
 */
package cn.m4399.operate.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.onekey.api.AccountCandidate;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class AccountSelectDialog extends AlertDialog {
    private String title;
    /**
     * Held by reference and shared with the adapter, which reads it on every getCount, getItem and
     * getView call.
     */
    private List<AccountCandidate> candidates;
    /**
     * Installed in onCreate as the dialog's cancel listener. dismiss() does not invoke it, so it
     * fires only when the dialog is cancelled.
     */
    private DialogInterface.OnCancelListener cancelListener;

    public AccountSelectDialog(@NonNull Context context, String title, List<AccountCandidate> candidates, DialogInterface.OnCancelListener cancelListener) {
        super(context, ResourceUtils.style("m4399FullscreenTheme"));

        this.title = title;
        this.candidates = candidates;
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(ResourceUtils.layout("m4399_ope_dialog_quick_auth"));

        findViewById(ResourceUtils.id("m4399_ope_id_iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() runs the listener installed just below and then dismisses. The listener
                // is attached within the same onCreate, so it is in place before any click can
                // arrive.
                cancel();
            }
        });
        // 取消快速登录专用的回调
        this.setOnCancelListener(this.cancelListener);

        ((TextView) findViewById(ResourceUtils.id("m4399_ope_id_tv_title"))).setText(this.title);
        ((TextView) findViewById(ResourceUtils.id("m4399_ope_id_tv_content"))).setText(String.format(ResourceUtils.string("m4399_ope_quick_auth_choice_tip"), candidates.size()));

        ListView listView = (ListView) findViewById(ResourceUtils.id("m4399_ope_id_lv"));

        // 为listview增加footer
        RelativeLayout footer = new RelativeLayout(this.getContext());
        // The empty footer contributes only its bottom padding, leaving blank space below the last
        // account. applyDimension converts the 20dp to pixels for the current display density.
        footer.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.getContext().getResources().getDisplayMetrics()));
        listView.addFooterView(footer);

        listView.setAdapter(new AccountAdapter());
    }

    private class AccountAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // ListView counts footer views itself, so this count covers only the candidates.
            return candidates.size();
        }

        @Override
        public Object getItem(int position) {
            return candidates.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because the adapter has no other key per row.
            return position;
        }

        // 减少 findviewById 消耗
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            View cell = convertView;
            // A recycled row already carries its ViewHolder as its tag, so view lookups happen
            // only when a new row is inflated.
            if (cell == null) {
                holder = new ViewHolder();

                cell = LayoutInflater.from(parent.getContext())
                        .inflate(ResourceUtils.layout("m4399_ope_dialog_quick_auth_item"), parent, false);
                holder.avatar = (ImageView) cell.findViewById(ResourceUtils.id("m4399_ope_id_img_avatar"));
                holder.title = (TextView) cell.findViewById(ResourceUtils.id("m4399_ope_id_tv_title"));
                holder.beforeLogin = (TextView) cell.findViewById(ResourceUtils.id("m4399_ope_id_tv_before_login"));
                holder.login = (TextView) cell.findViewById(ResourceUtils.id("m4399_ope_id_tv_login"));

                cell.setTag(holder);
            } else {
                holder = (ViewHolder) cell.getTag();
            }

            final AccountCandidate candidate = candidates.get(position);

            // Make photo round
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(360))
                    .showImageForEmptyUri(ResourceUtils.drawable("m4399_ope_avatar_default"))
                    .showImageOnFail(ResourceUtils.drawable("m4399_ope_avatar_default"))
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            // The avatar loads asynchronously into the holder's view. An empty URI or a failed
            // load shows the default avatar, and the large corner radius of 360 draws the bitmap
            // rounded.
            ImageLoader.getInstance().displayImage(candidate.avatar(), holder.avatar, options);

            holder.title.setText(candidate.nick());
            // 仅第一项显示，其余项不可见但保留占位
            holder.beforeLogin.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);

            // Register click listener
            holder.login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is reported before dismiss(), and dismissing does not trigger the
                    // cancel callback.
                    candidate.onSelected();
                    dismiss();
                }
            });

            return cell;
        }
    }

    /**
     * Cached child views of one row, stored as that row's tag.
     */
    private static class ViewHolder {
        private ImageView avatar;
        private TextView title;
        private TextView beforeLogin;
        private TextView login;
    }
}
