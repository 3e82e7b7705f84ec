/*
 * Full-screen dialog that previews the last saved screenshot and lists share targets in a grid.
 * showShareDialog sets the static showWarning and showing flags around building it. In warning
 * mode a clickable mask covers part of the layout and tapping the preview opens an image picker,
 * while loadImage shows a picked image, makes it the last path and removes the mask. Tapping the
 * game-store entry starts the zone publish action or a download prompt; each other entry sends an
 * ACTION_SEND image intent whose stream URI comes from toMediaUri. dismiss clears showing and
 * finishes an AuthActivity host.
 */
package cn.m4399.operate.screenshot;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.control.accountcenter.AccountCenterHelper;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ShareItem;
import cn.m4399.operate.Logger;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.ui.widget.AlertDialogs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 分享弹出框
 */
public class ShareDialog extends Dialog {
    /**
     * Replaced by every showShareDialog call, even when an earlier dialog is still showing.
     */
    public static ShareDialog currentDialog;
    /**
     * Set by showShareDialog and cleared in dismiss; while true, showShareDialog builds a dialog
     * but does not show it.
     */
    public static boolean showing;
    /**
     * Read by the constructor, so it must be set before construction, as showShareDialog does.
     */
    private static boolean showWarning;
    private Activity activity;
    private GridView channelGrid;
    private ImageView shareImage;
    private RelativeLayout closeButton;
    private TextView warnText;
    private View maskView;
    private ShareAdapter adapter;
    private View rootView;
    /**
     * Order here is the grid order; the adapter and the click listener both index into this list
     * by position.
     */
    private List<ShareItem> items = new ArrayList<>();

    /**
     * The context must be an Activity since it is cast to one; a plain Context throws
     * ClassCastException.
     */
    public ShareDialog(@NonNull Context context) {
        super(context, ResourceUtils.getStyleId("m4399FullscreenTheme"));
        activity = (Activity) context;
        setCanceledOnTouchOutside(false);

        rootView = LayoutInflater.from(context).inflate(
                ResourceUtils.getLayoutId("m4399_ope_share_dialog"), null,
                false);
        setContentView(rootView);

        channelGrid = (GridView) rootView.findViewById(
                ResourceUtils.getViewId("share_channel_gv"));
        shareImage = (ImageView) rootView.findViewById(
                ResourceUtils.getViewId("share_img"));
        closeButton = (RelativeLayout) rootView.findViewById(
                ResourceUtils.getViewId("share_close"));
        warnText = (TextView) rootView.findViewById(
                ResourceUtils.getViewId("share_warn"));

        // Shows the last saved screenshot; with no recorded path the preview stays empty.
        if (!TextUtils.isEmpty(ScreenshotSaver.getLastPath())) {
            shareImage.setImageURI(
                    Uri.fromFile(new File(ScreenshotSaver.getLastPath())));
        }

        if (showWarning) {
            warnText.setVisibility(View.VISIBLE);

            // The mask is 75dp tall, aligned to the bottom of the view share_la with a 15dp bottom
            // margin, and takes its color from m4399_ope_mask_white.
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            ResourceUtils.dpToPx(75.0F));

            params.addRule(RelativeLayout.ALIGN_BOTTOM,
                    ResourceUtils.getViewId("share_la"));
            params.setMargins(0, 0, 0, ResourceUtils.dpToPx(15.0F));

            maskView = new View(activity);
            maskView.setLayoutParams(params);
            maskView.setBackgroundColor(getContext().getResources().getColor(
                    ResourceUtils.getColorId("m4399_ope_mask_white")));
            // Clickable, so taps on the mask are consumed instead of reaching the views under it.
            maskView.setClickable(true);

            ((ViewGroup) rootView).addView(maskView);

            // In warning mode the preview opens the image picker with request code 8888; loadImage
            // is what shows a picked image and removes the mask.
            shareImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    activity.startActivityForResult(intent, 8888);
                }
            });
        } else {
            warnText.setVisibility(View.GONE);
        }

        // 游戏商店
        items.add(new ShareItem("m4399_ope_game_store",
                "m4399_ope_share_gamebox_icon"));

        // Each target app gets an entry only when DeviceUtil.isAppInstalled returns true for its
        // package, so the grid holds one to four entries.
        if (DeviceUtil.isAppInstalled(activity, "com.tencent.mobileqq")) {
            items.add(new ShareItem("m4399_ope_share_qq",
                    "m4399_ope_share_qq_icon"));
        }

        if (DeviceUtil.isAppInstalled(activity, "com.sina.weibo")) {
            items.add(new ShareItem("m4399_ope_share_weibo",
                    "m4399_ope_share_weibo_icon"));
        }

        if (DeviceUtil.isAppInstalled(activity, "com.tencent.mm")) {
            items.add(new ShareItem("m4399_ope_share_wechat",
                    "m4399_ope_share_weixin"));
        }

        // One column per entry keeps every entry in a single row, e.g. four columns when all three
        // apps are found.
        channelGrid.setNumColumns(items.size());

        adapter = new ShareAdapter();
        channelGrid.setAdapter(adapter);
        bindListeners();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        showing = false;
        // When the host is an AuthActivity, closing the dialog also finishes it.
        if (activity != null && activity instanceof AuthActivity) {
            activity.finish();
        }
    }

    /**
     * Checks AccountCenterHelper.isAppInstalled for the zone publish action; if it returns true,
     * that action is started with user, game, token and device data plus the screenshot path as
     * extras, otherwise a download prompt is shown.
     */
    private void shareToZone() {
        if (AccountCenterHelper.isAppInstalled(
                "com.m4399.gamecenter.action.ZONE_PUBLISH")) {
            Intent intent = new Intent(
                    "com.m4399.gamecenter.action.ZONE_PUBLISH");
            OperateSession session = OperateSession.getInstance();
            intent.putExtra("uid", session.getUserInfo().buildJsonWithUserUid());
            intent.putExtra("game_id",
                    StringUtils.toInt(session.getGameInfo().getGameId(), 0));
            intent.putExtra("client_id", session.getGameInfo().getClientId());
            intent.putExtra("uid", session.getUserInfo().buildJsonWithUserUid());
            intent.putExtra("access_token",
                    session.getUserInfo().getAccessToken());
            intent.putExtra("device_id",
                    OperateSession.getInstance().getDeviceInfo().getDeviceId());
            // Sends the file path itself rather than a content URI.
            intent.putExtra("share_img_path", ScreenshotSaver.getLastPath());
            getContext().startActivity(intent);
        } else {
            showDownloadDialog();
        }
    }

    private void showDownloadDialog() {
        // The positive choice opens CustomWebActivity at the game box URL with
        // FLAG_ACTIVITY_NEW_TASK set; cancel and dismissal do nothing.
        AlertDialogs.show(activity,
                ResourceUtils.getString("m4399_ope_pop_title_download_gbox"),
                true, ResourceUtils.getResourceId(
                        "m4399_ope_dialog_without_gamebox"),
                ResourceUtils.getString(
                        "m4399_ope_pop_quit_without_gamebox_msg"),
                ResourceUtils.getString("m4399_ope_to_download"),
                ResourceUtils.getString("m4399_ope_cancel"),
                new AlertDialogs.DialogActionListener() {
                    @Override
                    public void onAction(boolean isPositiveClick) {
                        if (isPositiveClick) {
                            Intent intent = new Intent(getContext(),
                                    CustomWebActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("custom.web.url",
                                    OperateSession.getInstance().getGameBoxUrl());
                            activity.startActivity(intent);
                        }
                    }
                }, new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
    }

    /**
     * A new dialog is built on each call, but it is shown only when no dialog is flagged as
     * showing; the flag is set right after show.
     */
    public static void showShareDialog(Context context, boolean showWarning) {
        ShareDialog.showWarning = showWarning;
        currentDialog = new ShareDialog(context);
        if (!showing) {
            currentDialog.show();
            showing = true;
        }
    }

    private void bindListeners() {
        channelGrid.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // position matches the items index because the adapter draws items in list
                        // order; the branch is chosen by the item's title key.
                        ShareItem item = items.get(position);

                        if (item.getTitleKey().equals("m4399_ope_game_store")) {
                            shareToZone();
                        } else if (item.getTitleKey().equals("m4399_ope_share_qq")) {
                            // Each app-specific branch sends the ACTION_SEND image intent to a
                            // fixed activity or package; if the target activity is missing,
                            // ActivityNotFoundException is caught and a toast and log entry
                            // replace the share.
                            try {
                                final Intent intent = createShareIntent(
                                        activity);
                                ComponentName cn = new ComponentName(
                                        "com.tencent.mobileqq",
                                        "com.tencent.mobileqq.activity.JumpActivity");

                                intent.setComponent(cn);

                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                ToastUtils.show(activity, ResourceUtils.getString(
                                        "m4399_ope_install_qq_worn"));
                                Logger.error(
                                        "Share gamebox share exception:" + e);
                            }
                        } else if (item.getTitleKey().equals("m4399_ope_share_weibo")) {
                            try {
                                final Intent intent = createShareIntent(
                                        activity);
                                // Restricting to a package lets that app pick its own activity for
                                // the send.
                                intent.setPackage("com.sina.weibo");

                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                ToastUtils.show(activity, ResourceUtils.getString(
                                        "m4399_ope_install_sina_worn"));
                                Logger.error(
                                        "Share sina share exception:" + e);
                            }
                        } else if (item.getTitleKey().equals("m4399_ope_share_wechat")) {
                            try {
                                final Intent intent = createShareIntent(
                                        activity);
                                ComponentName comp = new ComponentName(
                                        "com.tencent.mm",
                                        "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                                intent.setComponent(comp);

                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                ToastUtils.show(activity, ResourceUtils.getString(
                                        "m4399_ope_install_wechat_worn"));
                                Logger.error(
                                        "Share wechat circle share exception:" + e);
                            }
                        }
                    }
                });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private Intent createShareIntent(Activity activity) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        if (!TextUtils.isEmpty(ScreenshotSaver.getLastPath())) {
            intent.putExtra(Intent.EXTRA_STREAM,
                    toMediaUri(activity, new File(ScreenshotSaver.getLastPath())));
        }

        return intent;
    }

    private Uri toMediaUri(Context context, File imageFile) {
        final String imagePath = imageFile.getAbsolutePath();

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { imagePath }, null);

        Uri uri = null;

        if (cursor != null) {
            // moveToFirst is false when no row matched, leaving uri null for the insert below.
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(
                        MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                uri = Uri.withAppendedPath(baseUri, "" + id);
            }
            cursor.close();
        }

        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, imagePath);
            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return uri;
    }

    /**
     * Decodes in two passes: the first reads only the bounds, the second decodes a scaled-down
     * bitmap for the preview. It then records the picked image's file path as the last path, so
     * later shares use it, and removes the warning mask.
     */
    public void loadImage(Uri uri) {
        InputStream inputStream = null;

        try {
            inputStream = activity.getContentResolver().openInputStream(uri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(inputStream, null, options);

            int raw = options.outWidth;
            int ideal = activity.getResources().getDisplayMetrics().widthPixels;

            // Whole-number ratio of image width to screen width, e.g. 2160 on a 1080-wide screen
            // gives 2; an image no wider than the screen gives 1.
            int samplesSize = raw > ideal ? (raw / ideal) : 1;

            // 再解析一次
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = false;
            // Four times that ratio: 2 gives 8 and 1 gives 4. BitmapFactory rounds inSampleSize
            // down to a power of two, so 3 gives 12 and decodes as 8.
            decodeOptions.inSampleSize = samplesSize * 4;

            // The bounds pass has consumed the stream, so it is reopened for the real decode.
            inputStream.close();
            inputStream = activity.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null,
                    decodeOptions);

            shareImage.setImageBitmap(bitmap);

            // queryImagePath returns null when the URI yields no row, which clears the last path.
            ScreenshotSaver.setLastPath(queryImagePath(uri, null));
            ((ViewGroup) rootView).removeView(maskView);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queries the given URI with where as the selection and reads the DATA column of the first
     * row; returns null on a null cursor or when there are no rows.
     */
    private String queryImagePath(Uri uri, String where) {

        Cursor cursor = activity.getContentResolver().query(uri, null, where,
                null, null);

        String path = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String column = MediaStore.Images.Media.DATA;
                path = cursor.getString(cursor.getColumnIndex(column));
            }
            cursor.close();
        }

        return path;
    }

    /**
     * Builds each cell from the m4399_ope_share_item layout using the item's string and icon
     * resource keys.
     */
    private class ShareAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            ShareItem item = items.get(position);

            View cv = LayoutInflater.from(getContext()).inflate(
                    ResourceUtils.getLayoutId("m4399_ope_share_item"), null);

            TextView shareTxt = (TextView) cv.findViewById(
                    ResourceUtils.getViewId("share_txt"));
            TextView shareLabel = (TextView) cv.findViewById(
                    ResourceUtils.getViewId("share_label"));
            ImageView shareIcon = (ImageView) cv.findViewById(
                    ResourceUtils.getViewId("share_icon"));

            shareTxt.setText(ResourceUtils.getString(item.getTitleKey()));
            shareIcon.setImageResource(
                    ResourceUtils.getResourceId(item.getIconKey()));

            if (item.getTitleKey().equals("m4399_ope_game_store")) {
                shareLabel.setVisibility(View.VISIBLE);
            } else {
                shareLabel.setVisibility(View.GONE);
            }

            return cv;
        }
    }
}
