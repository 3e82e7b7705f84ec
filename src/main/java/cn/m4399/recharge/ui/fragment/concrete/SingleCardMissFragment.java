/*
 * Card recharge page with serial and password inputs whose pay button stays disabled until both
 * fields hold text. onCreateView inflates the layout and binds the inputs. onActivityCreated
 * disables the button and attaches one shared watcher to both fields. pay copies the inputs and
 * the shown sum into the order and then hands on to the inherited pay.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.RechargeSettings;

public class SingleCardMissFragment extends SmsMissFragment {
    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Rechecked on every edit of either field; an empty serial or password disables the
            // button.
            if (isInputEmpty()) {
                gotoPayButton.disable();
            } else {
                gotoPayButton.setEnabled(true);
            }
        }
    };
    protected EditText serialInput;
    protected EditText passwordInput;

    private boolean isInputEmpty() {
        String serialNumber = serialInput.getText().toString();
        String cardNumer = passwordInput.getText().toString();
        return (TextUtils.isEmpty(serialNumber)) || (TextUtils.isEmpty(cardNumer));
    }

    @Override
    protected TextView getRoleInfoView() {
        return (TextView) findView("role_info");
    }

    @Override
    protected void pay() {
        order.setExtraInfo(serialInput.getText().toString());
        order.setRemark(passwordInput.getText().toString());
        order.setAmount(sumView.getText().toString());
        super.pay();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must follow super, which binds gotoPayButton in initClickListeners; the input fields
        // were already bound in onCreateView.
        gotoPayButton.disable();
        serialInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (finishIfExpired()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        rootView = inflater.inflate(getLayoutId("m4399_rec_page_sup_single_card_miss"), container, false);
        initViews();
        initInputs();
        return rootView;
    }

    @Override
    protected void initAmountOptions() {
        // Without excess support, the only amount offered is the order's own amount; with it, the
        // inherited options apply.
        final boolean supportExcess = RechargeSettings.getInstance().isSupportExcess();
        if (supportExcess) {
            super.initAmountOptions();
        } else {
            amountOptions = new String[]{order.getAmount()};
        }
    }

    protected void initInputs() {
        serialInput = (EditText) findView("serial");
        passwordInput = (EditText) findView("passwd");
    }
}
