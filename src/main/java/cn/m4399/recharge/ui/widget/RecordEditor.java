/*
 * Panel for the history row's long-press dialog. It inflates the editor layout, and setEditor
 * wires its paste and cancel buttons to an EditorListener supplied by the caller.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.m4399.operate.ResourceUtils;

/**
 * 长按时的操作面板
 */
public class RecordEditor extends LinearLayout {

  public RecordEditor(Context context) {
    super(context);
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(ResourceUtils.getLayoutId("m4399_rec_sec_record_editor"), this);
  }

  /**
   * A null listener or a missing button leaves that button without a handler; calling again
   * replaces the handlers.
   */
  public void setEditor(final EditorListener listener) {
    Button btn = (Button) findViewById(ResourceUtils.getId("btn_paste"));
    if (btn != null && listener != null) {
      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onPaste();
        }
      });
    }
    btn = (Button) findViewById(ResourceUtils.getId("btn_cancel"));
    if (btn != null && listener != null) {
      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onCancel();
        }
      });
    }
  }

  public static interface EditorListener {
    void onPaste();

    void onCancel();
  }
}
