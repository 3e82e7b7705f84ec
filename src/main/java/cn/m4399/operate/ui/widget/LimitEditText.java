/*
 * Screens real-name and ID-number input. Every chunk the input method commits or composes is
 * checked against what the field would hold afterwards, and a rejected chunk is dropped with a
 * toast. Type 1, the default, allows name characters up to 15 in total. Type 2 builds an
 * 18-character ID of 17 digits followed by a digit, X or x. The field is kept single-line, and
 * Enter key events do nothing.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringHelper;
import cn.m4399.operate.ToastUtils;

/**
 * 实名认证输入框，用来限制姓名与身份证输入
 */
public class LimitEditText extends EditText {
    /**
     * 1 selects the name rule and 2 the ID rule; any other value turns checking off.
     */
    private int limitType = 1;

    public LimitEditText(Context context) {
        super(context);
        initView();
    }

    public LimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LimitEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Only text arriving through the input-method connection is screened; setText calls bypass
        // the checks.
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new LimitInputConnection(connection, true);
    }

    public void setLimitType(int type) {
        limitType = type;
    }

    private void initView() {
        this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter key events are consumed so nothing happens. A null event, as sent for the
                // keyboard's action button, falls through to default handling.
                if (event != null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        return true;
                    }
                }
                return false;
            }
        });

        this.setSingleLine(true);
        this.setEllipsize(TextUtils.TruncateAt.END);
    }


    private class LimitInputConnection extends InputConnectionWrapper {
        public LimitInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {

            // A rejected chunk returns false without reaching the wrapped connection, because the
            // short-circuit keeps super from running.
            return !checkInput(text) && super.commitText(text,
                    newCursorPosition);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {

            // Composing text is checked too, so a toast can appear partway through composition.
            return !checkInput(text) && super.setComposingText(text,
                    newCursorPosition);
        }
    }

    // 分别对姓名和身份证进行限制
    private boolean checkInput(CharSequence text) {
        switch (limitType) {
            case 1:
                // 实名姓名，长度不超过15个字符，可以输入大小写字符与汉字
                String nameCh = keptText() + text.toString();

                // The length check uses the text that stays after replacement plus the new chunk.
                // An empty chunk skips the character test but still goes through the length limit.
                if (!(TextUtils.isEmpty(text.toString()))) {
                    if (!(StringHelper.matches("^[A-Za-z\\u4e00-\\u9fa5|']+$", text.toString()))) {

                        ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit"));
                        return true;
                    }
                }
                if (nameCh.length() > 15) {
                    ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_real_name_max"));
                    return true;
                }
                break;
            case 2:
                // 前17位必须是数字，第18位可以是数字，x，X。
                String str = keptText() + text.toString();
                // Lengths 1 to 17 must be all digits. At 18 the first 17 must be digits and the
                // last must pass the final-character pattern, so "12345678901234567X" is accepted.
                // Longer text runs the same checks and is then rejected with the maximum-length
                // toast. An empty result is accepted.
                if (str.length() > 0 && str.length() <= 17) {
                    if (checkNumeric(str)) {
                        return true;
                    }
                } else if (str.length() == 18) {
                    if (checkNumeric(str.substring(0, 17))) {
                        return true;
                    }
                    if (!StringHelper.matches(
                            "[0-9|X|x]", str.substring(17, 18))) {
                        ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_last"));
                        return true;
                    }
                } else if (str.length() > 18) {
                    if (checkNumeric(str.substring(0, 17))) {
                        return true;
                    }
                    if (!StringHelper.matches("[0-9|X|x]",
                            str.substring(17, 18))) {
                        ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_last"));
                        return true;
                    }
                    ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_max"));
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    // 输入法的文字替换正在组合的文字，没有组合文字时替换选中的文字：只计算留下的部分
    private String keptText() {
        // The composing span is what the next commit or composing call replaces; without one, the
        // selection is replaced. For example, "abcdef" with selection 2 to 4 and no composing span
        // leaves "abef". Math.min and Math.max allow start and end in either order.
        String current = getText().toString();
        int start = BaseInputConnection.getComposingSpanStart(getText());
        int end = BaseInputConnection.getComposingSpanEnd(getText());
        if (start < 0 || end < 0) {
            start = Math.max(getSelectionStart(), 0);
            end = Math.max(getSelectionEnd(), 0);
        }
        return current.substring(0, Math.min(start, end)) + current.substring(Math.max(start, end));
    }

    /**
     * Returns true, meaning reject, after showing the toast, which matches checkInput's convention
     * that true means blocked.
     */
    private boolean checkNumeric(String string) {

        if (!StringHelper.matches("[0-9]+", string)) {
            ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_bind_id_card_limit"));
            return true;
        }
        return false;
    }

}
