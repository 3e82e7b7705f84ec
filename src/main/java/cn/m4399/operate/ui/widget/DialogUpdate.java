/*
 * Shows an app update or install prompt built on DialogCommon, filling in the title, description,
 * buttons and a content view with the update time and package size from an UpdateInfo. showUpdate
 * only binds content; a caller then shows the dialog with showForced, which hides the negative
 * button and blocks cancelling, or with showWithProgress. For forced updates, the back key shows a
 * hint and schedules a check that exits the process if back is pressed again within two seconds.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.UpdateInfo;
import cn.m4399.operate.ResourceUtils;

public class DialogUpdate extends DialogCommon {

    Handler handler = new Handler();

    /**
     * Counts back presses on forced updates, compared with the exit task's own run count.
     */
    private int backPressCount = 0;

    private UpdateInfo updateInfo;

    /**
     * Each delayed run bumps exitCount. With one press, both counters are 1, so nothing happens.
     * With two presses inside 2 s, the first run sees backPressCount 2 against exitCount 1 and
     * calls System.exit(0).
     */
    private Runnable exitTask = new Runnable() {
        private int exitCount = 0;

        @Override
        public void run() {
            exitCount++;
            // back was pressed again before this task ran
            if (backPressCount != exitCount) {
                System.exit(0);
            }
        }
    };

    @Override
    public void onBackPressed() {
        if (updateInfo != null && updateInfo.isForced()) {
            Toast.makeText(context, ResourceUtils.getString("m4399_ope_update_force_hint"),
                    Toast.LENGTH_SHORT).show();

            // A second back press within the delay exits the application
            backPressCount++;
            handler.postDelayed(exitTask, 2000);
        }
        // Dialog's default back handling cancels only when the dialog is cancelable. After
        // showForced sets it non-cancelable, back only triggers the hint and exit logic above.
        super.onBackPressed();
    }

    public DialogUpdate(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
    }

    /**
     * An already-downloaded package gets the install title and action text; otherwise the update
     * texts are used. The version fills the title's format placeholder.
     */
    private void bindContent(UpdateInfo info) {
        updateInfo = info;
        DialogInfo dialogInfo = new DialogInfo();

        String actionKey;
        String titleKey;
        if (info.isDownloaded()) {
            actionKey = "m4399_ope_install_now";
            titleKey = "m4399_ope_dialog_install_title";
        } else {
            actionKey = "m4399_ope_update_now";
            titleKey = "m4399_ope_dialog_update_title";
        }
        dialogInfo.title = String.format(ResourceUtils.getString(titleKey), info.getVersion());
        dialogInfo.message = info.getDescription();
        dialogInfo.buttons = new String[]{
                ResourceUtils.getString("m4399_ope_action_next_time"),
                ResourceUtils.getString(actionKey)
        };
        applyOptions(dialogInfo);

        LinearLayout content = (LinearLayout) contentRoot.findViewById(
                ResourceUtils.getId("dialog_content")
        );

        int contentLayoutId = ResourceUtils.getLayoutId("m4399_ope_dialog_update_content");
        // The update-specific content is appended into DialogCommon's dialog_content container, so
        // calling bindContent twice adds a second copy.
        View contentView = LayoutInflater.from(context).inflate(contentLayoutId, null);
        content.addView(contentView);
        fillViews(contentView, info);
    }

    public void showWithProgress() {
        negativeButton.setVisibility(View.VISIBLE);
        show();
    }

    private void fillViews(View contentView, UpdateInfo info) {
        TextView uptimeTv = (TextView) contentView.findViewById(
                ResourceUtils.getId("m4399_ope_dialog_update_time"));
        TextView newSizeTv = (TextView) contentView.findViewById(
                ResourceUtils.getId("dialog_content_size"));
        TextView originTv = (TextView) contentView.findViewById(
                ResourceUtils.getId("dialog_content_size_original"));

        // upgrade time
        uptimeTv.setText(String.format(
                ResourceUtils.getString("m4399_ope_dialog_update_time"), info.getUpdateTime()));

        // The diff package size is shown when one is available
        boolean isDiffPackage = info.isDiffPackage();
        // The headline size is the diff size when a diff package exists, otherwise the full size.
        Float newSize = Float.valueOf(isDiffPackage ? info.getDiffSize() : info.getFullSize());
        // The struck-through full size is shown only for a diff package that is not yet
        // downloaded.
        if (isDiffPackage && !info.isDownloaded()) {
            // Strike through the full package size
            String origin = String.format("(%.1fM)",
                    Float.valueOf(info.getFullSize()));
            SpannableString spannableString = new SpannableString(origin);
            // The span runs from index 1 to length - 1, so the parentheses stay unstruck. For
            // example, 12.46 gives "(12.5M)", with "12.5M" struck through.
            spannableString.setSpan(
                    new StrikethroughSpan(),
                    1,
                    origin.length() - 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            originTv.setText(spannableString);
        }
        // A downloaded package gets a download-complete note appended after the size.
        String format = info.isDownloaded() ? "%.1fM(下载完成)" : "%.1fM";
        newSizeTv.setText(String.format(format, newSize));
    }

    public void showForced() {
        negativeButton.setVisibility(View.GONE);

        // Cannot cancel
        setCancelable(false);
        show();
    }

    /**
     * Only binds content and does not show the dialog.
     */
    public void showUpdate(UpdateInfo updateSubject) {
        bindContent(updateSubject);
    }
}
