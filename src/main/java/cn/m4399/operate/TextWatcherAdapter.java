package cn.m4399.operate;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher 适配器：默认不处理任何回调，子类只覆盖需要的方法。
 */
public class TextWatcherAdapter implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // 默认不处理
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 默认不处理
    }

    @Override
    public void afterTextChanged(Editable s) {
        // 默认不处理
    }
}
