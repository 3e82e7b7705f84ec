/*
 * One row of the order history list. The record constructor inflates the row, picks a background
 * by position parity, fills time, order id, state and money, and attaches a long-press handler. A
 * long press opens a BaseDialog holding a RecordEditor. Its paste action copies the full order id
 * to the clipboard, closes the dialog and shows a toast, and its cancel action only closes the
 * dialog. The XML constructor only inflates the layout, so such rows have no record and no
 * long-press handler.
 */
package cn.m4399.recharge.ui.widget;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.TimeUtils;
import cn.m4399.recharge.model.HistoryOrder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 订单明细界面的充值记录单元格
 */
public class OrderRecordRow extends LinearLayout {

    private HistoryOrder record;

    /**
     * 86,400,000 ms, used to split times into today, yesterday and future windows.
     */
    private long oneDayMillis = 1000 * 3600 * 24;
    @SuppressLint("NewApi")
    private OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final RecordEditor editor = new RecordEditor(OrderRecordRow.this.getContext());
            final BaseDialog dialog = new BaseDialog.Builder(OrderRecordRow.this.getContext())
                    .setThemeId(ResourceUtils.getStyleId("m4399WhiteDialogStyle"))
                    .setCustomView(editor)
                    .setCancelable(true)
                    .create();
            editor.setEditor(new RecordEditor.EditorListener() {
                @Override
                public void onPaste() {
                    ClipboardManager clipboardManager = (ClipboardManager) OrderRecordRow.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // ClipData and setPrimaryClip need API 11; older devices use the plain-text
                    // setter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ClipData clipData = ClipData.newPlainText(localize("m4399_rec_record_editor_paste_label"), record.getPorder());
                        clipboardManager.setPrimaryClip(clipData);
                    } else {
                        clipboardManager.setText(record.getPorder());
                    }
                    dialog.dismiss();
                    Toast.makeText(OrderRecordRow.this.getContext(), localize("m4399_rec_record_editor_operation_result"), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
            // Returning false leaves the long press reported as not consumed.
            return false;
        }
    };

    public OrderRecordRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ResourceUtils.getLayoutId("m4399_rec_item_record_row"), this);
    }

    public OrderRecordRow(Context context, HistoryOrder record, int position) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceUtils.getLayoutId("m4399_rec_item_record_row"), this);
        // Odd positions use the header background and even ones the gray body, e.g. row 0 gray,
        // row 1 header.
        if (position % 2 == 1) {
            view.setBackgroundResource(ResourceUtils.getDrawableId("m4399_rec_record_header_bg"));
        } else {
            view.setBackgroundResource(ResourceUtils.getDrawableId("m4399_rec_record_body_gray_bg"));
        }
        this.record = record;
        this.setItemText(position);
        this.setOnLongClickListener(longClickListener);
    }

    /**
     * ptime is epoch ms as a string, so a non-numeric value throws NumberFormatException. With T
     * the start of today: [T, T+day) uses the today template, [T-day, T) yesterday, and above
     * T+day the future one. Anything else, including exactly T+day, keeps the before-yesterday
     * template. The result is formatted with Locale.CHINA.
     */
    private String getFormattedTime() {
        long currentTime = TimeUtils.startOfTodayMillis(getContext());
        long recordTime = Long.valueOf(record.getPtime());
        String recordTemplate = localize("m4399_rec_time_formatter_before_yestorday");
        if (recordTime > (currentTime + oneDayMillis)) {
            // 未来的时间
            recordTemplate = localize("m4399_rec_time_formatter_after_today");
        } else if (recordTime < (currentTime + oneDayMillis) && recordTime >= currentTime) {
            // 今天
            recordTemplate = localize("m4399_rec_time_formatter_today");
        } else if (recordTime < currentTime && recordTime >= (currentTime - oneDayMillis)) {
            // 刚过去的一天
            recordTemplate = localize("m4399_rec_time_formatter_yestoday");
        }
        SimpleDateFormat yearsFormatter = new SimpleDateFormat(recordTemplate, Locale.CHINA);
        return yearsFormatter.format(new Date(Long.valueOf(record.getPtime())));
    }

    /**
     * 设置单元格文本，并按单元格的索引交替背景色
     */
    private void setItemText(int position) {
        // 设置时间
        TextView tx = (TextView) findViewById(ResourceUtils.getId("tv_record_ptime"));
        setRowColor(tx, position);
        if (tx != null) {
            tx.setText(getFormattedTime());
        }
        // 设置订单号
        tx = (TextView) findViewById(ResourceUtils.getId("tv_record_porder"));
        setRowColor(tx, position);
        if (tx != null) {
            // Shows characters 6 to 17 of the order id; the id must be at least 18 characters
            // long.
            tx.setText(record.getPorder().substring(6, 18));
        }
        // 设置订单状态
        tx = (TextView) findViewById(ResourceUtils.getId("tv_record_pstate"));
        setRowColor(tx, position);
        if (tx != null) {
            tx.setText(record.getState().toString());
            // 状态码为 3 时改用黄色
            if (record.getState().getCode() == 3) {
                tx.setTextColor(getContext().getResources().
                        getColor(ResourceUtils.getColorId("m4399_rec_color_yellow")));
            }
        }
        // 设置订单金额
        tx = (TextView) findViewById(ResourceUtils.getId("tv_record_pmoney"));
        setRowColor(tx, position);
        if (tx != null) {
            tx.setText(record.getMoney());
        }
    }

    /**
     * Odd index gets the white color resource, even index the f6f6f6 one, matching the background
     * parity in the constructor.
     */
    private void setRowColor(TextView textView, int index) {
        if (index % 2 == 1) {
            textView.setBackgroundColor(getContext().getResources().
                    getColor(ResourceUtils.getColorId("m4399_rec_color_white")));
        } else {
            textView.setBackgroundColor(getContext().getResources().
                    getColor(ResourceUtils.getColorId("m4399_rec_color_black_f6f6f6")));
        }
    }

    private String localize(String resName) {
        return ResourceUtils.getString(resName);
    }

}
