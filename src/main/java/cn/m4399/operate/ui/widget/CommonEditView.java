/*
 * Inflates a labelled single-line input and turns it into one of five fields through a setupX
 * method, each of which sets the label, an optional hint, the input type and a length limit. The
 * nickname field becomes read-only. The birthday field becomes click-only, so touches are
 * intercepted and handled by this row's own click listener. Every text change is forwarded to the
 * optional TextChangeListener. enableInput and disableInput honour both modes, so a setupX call
 * should come first.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.TextWatcherAdapter;

/**
 * 带标签的一行输入：昵称只读，生日只能点选，其余可输入
 */
public class CommonEditView extends LinearLayout {

    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    private final TextView labelView;
    private final EditText editText;
    private boolean clickOnly;
    private boolean readOnly;
    private TextChangeListener listener;

    public CommonEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId("m4399_ope_common_edit_view"), this);
        labelView = (TextView) findViewById(ResourceUtils.getId("m4399_ope_edit_label"));
        editText = (EditText) findViewById(ResourceUtils.getId("m4399_ope_edit_content"));
        editText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onTextChanged(s.toString());
                }
            }
        });
    }

    /**
     * 只能点选的输入（生日）把触摸交给本视图自己的点击监听
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true keeps the child EditText from receiving the touch; other modes fall back
        // to the default interception.
        return clickOnly || super.onInterceptTouchEvent(ev);
    }

    public void setOnTextChangedListener(TextChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces any existing input filters with a single length limit, for example 11 characters
     * for QQ or phone numbers.
     */
    private void setup(String labelKey, String hintKey, int inputType, int maxLength) {
        labelView.setText(ResourceUtils.getString(labelKey));
        if (hintKey != null) {
            editText.setHint(ResourceUtils.getString(hintKey));
        }
        editText.setInputType(inputType);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setupNickname() {
        setup("m4399_ope_perfect_nickname", null, InputType.TYPE_CLASS_TEXT, 64);
        readOnly = true;
        editText.setEnabled(false);
    }

    public void setupRealName() {
        setup("m4399_ope_perfect_realname", "m4399_ope_perfect_realname_hint", InputType.TYPE_CLASS_TEXT, 10);
    }

    public void setupQq() {
        setup("m4399_ope_perfect_qq", "m4399_ope_perfect_qq_hint", InputType.TYPE_CLASS_NUMBER, 11);
    }

    /**
     * TYPE_NULL together with non-focusable keeps the keyboard away; clickOnly makes
     * onInterceptTouchEvent route taps to this view, whose click listener the caller sets.
     */
    public void setupBirthday() {
        setup("m4399_ope_perfect_birthday", "m4399_ope_perfect_birthday_hint", InputType.TYPE_NULL, 10);
        clickOnly = true;
        editText.setFocusable(false);
    }

    public void setupPhone() {
        setup("m4399_ope_perfect_phone", "m4399_ope_perfect_phone_hint", InputType.TYPE_CLASS_PHONE, 11);
    }

    public void setTextContent(String text) {
        editText.setText(text);
    }

    public String getContent() {
        return editText.getText().toString();
    }

    /**
     * A read-only nickname field stays disabled, and only a click-only birthday row becomes
     * clickable.
     */
    public void enableInput() {
        editText.setEnabled(!readOnly);
        setClickable(clickOnly);
    }

    public void disableInput() {
        editText.setEnabled(false);
        setClickable(false);
    }
}
