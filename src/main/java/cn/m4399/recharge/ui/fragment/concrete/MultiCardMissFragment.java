/*
 * Card payment page on which the user picks among several card types shown in a grid. onCreate
 * builds the list of card types that the configuration allows for the current amount, selects the
 * first one, and loads its channel model and pay handler. Picking another card notifies the host,
 * reruns the inherited loadData and rebinds the views. The pay action opens a confirmation dialog,
 * and only its positive button runs submitPay, which fills the order and starts the payment after
 * the handler and cooldown checks.
 */
package cn.m4399.recharge.ui.fragment.concrete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.PayCallback;
import cn.m4399.operate.PayFactory;
import cn.m4399.operate.PayTypeConstants;
import cn.m4399.operate.RechargeConfigLoader;
import cn.m4399.operate.RechargeSettings;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.recharge.model.CardType;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;

import java.util.ArrayList;

public class MultiCardMissFragment extends SingleCardMissFragment {
    private GridView cardGrid;
    private ArrayList<CardType> cards;

    /**
     * Walks PayTypeConstants.typeIds in order and keeps each type that has a config model and
     * accepts the current amount. The amount must be within the type's range when excess is off,
     * or within its maximum when excess is on. moveFront always equals the list size at insertion,
     * so the cards keep typeIds order. At least one type must qualify, because get(0) throws on an
     * empty list.
     */
    private void loadCardTypes() {
        final boolean supportExcess = RechargeSettings.getInstance().isSupportExcess();
        final String amount = Order.getInstance().getAmount();
        cards = new ArrayList<CardType>();

        int moveFront = 0;
        for (int i = 0; i < PayTypeConstants.typeIds.length; ++i) {
            int type = PayTypeConstants.typeIds[i];

            PayType payType = RechargeConfigLoader.getModel(type);
            if (!supportExcess && payType != null && payType.isInRange(amount)) {
                cards.add(moveFront++, new CardType(type, payType.detail.shortName));
            }
            if (supportExcess && payType != null && payType.isAmountWithinMax(amount)) {
                cards.add(moveFront++, new CardType(type, payType.detail.shortName));
            }
        }
        payType = cards.get(0).typeId;
    }

    @Override
    protected void initViews() {
        super.initViews();
        initCardGrid();
    }

    @Override
    protected void pay() {
        // Shows a warning dialog instead of paying at once; cancel only dismisses it, while
        // confirm dismisses it and then calls submitPay.
        final DialogCommon dialog     = new DialogCommon(getActivity());
        final DialogCommon.DialogInfo dialogInfo = new DialogCommon.DialogInfo();
        dialogInfo.title = ResourceUtils.getString("m4399_ope_warnning");
        dialogInfo.message = ResourceUtils.getString("m4399_rec_card_warm_tip");
        dialogInfo.buttons = new String[]{ResourceUtils.getString("m4399_ope_cancel"), ResourceUtils.getString("m4399_ope_confirm")};
        dialog.setup(dialogInfo, new DialogCommon.OnPositiveListener() {
            @Override
            public void onPositive() {
                dialog.dismiss();
                submitPay();
            }
        }, new DialogCommon.OnNegativeListener() {
            @Override
            public void onNegative() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs after the inherited creation steps, so the first eligible card replaces whatever
        // pay type, channel and handler they loaded.
        loadCardTypes();
        payChannel = RechargeConfigLoader.getModel(payType);
        payHandler = PayFactory.create(getActivity(), payType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (finishIfExpired()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // Unlike the single-card page, the inputs are bound here before initViews runs.
        rootView = inflater.inflate(BaseFragment.getLayoutId("m4399_rec_page_sup_multi_card"), container, false);
        initInputs();
        initViews();
        return rootView;
    }

    protected void initCardGrid() {
        if (cardGrid != null) {
            // On a repeat call, the old grid's child views are cleared before a fresh adapter is
            // set.
            cardGrid.removeAllViewsInLayout();
        }
        // There is no null check here, so the layout must contain card_type_gridview.
        cardGrid = (GridView) findView("card_type_gridview");
        cardGrid.setAdapter(new CardAdapter());
    }

    protected void submitPay() {
        // Serial goes into extra info, password into remark, the shown sum into amount and the
        // product-name text into session id, before the handler and cooldown checks.
        order.setExtraInfo(serialInput.getText().toString());
        order.setRemark(passwordInput.getText().toString());
        order.setAmount(sumView.getText().toString());
        order.setSessionId(productNameView.getText().toString());
        if (payHandler == null) {
            return;
        }
        if (!checkPayCooldown()) {
            return;
        }
        payHandler.pay(order, new PayCallback() {
            @Override
            public void onResult(BaseFragment fragment, int retCode) {
                host.onFragmentResult(fragment, retCode);
            }

            @Override
            public void onCancel(BaseFragment fragment, int retCode) {
                host.onFragmentResult(fragment, retCode);
            }
        });
    }

    private void selectCard(int index) {
        // The host is told the new card before the inherited loadData reloads the channel and
        // handler, and rebindViews then refreshes the page.
        payType = this.cards.get(index).typeId;
        host.setSelectedCard(this.payType);
        super.loadData();
        rebindViews();
    }

    private class CardAdapter extends BaseAdapter {
        /**
         * Index of the highlighted card; the constructor sets it to the entry whose typeId matches
         * payType and otherwise leaves it at 0.
         */
        private int selectedPos;

        public CardAdapter() {
            for (int i = 0; i < cards.size(); ++i) {
                CardType card = cards.get(i);
                if (card.typeId == payType) {
                    selectedPos = i;
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(int i) {
            return cards.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated from the item layout only when no recycled view is passed in.
                convertView = LayoutInflater.from(getActivity()).inflate(BaseFragment.getLayoutId("m4399_rec_item_card"), null);
            }
            TextView cardText = (TextView) convertView.findViewById(BaseFragment.getViewId("card_tv"));
            ImageView cardImage = (ImageView) convertView.findViewById(BaseFragment.getViewId("card_img"));
            cardText.setText(cards.get(position).name);
            if (position == selectedPos) {
                cardImage.setSelected(true);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The previous highlight, found by its index among the grid's children, is
                    // cleared before the tapped row is marked.
                    if (selectedPos != position) {
                        View oldSelectedView = parent.getChildAt(selectedPos);
                        ImageView imageView = (ImageView) oldSelectedView.findViewById(BaseFragment.getViewId("card_img"));
                        if (imageView != null) {
                            imageView.setSelected(false);
                        }
                    }
                    View newSelectedView = parent.getChildAt(position);
                    ImageView imageView2 = (ImageView) newSelectedView.findViewById(BaseFragment.getViewId("card_img"));
                    imageView2.setSelected(true);
                    // selectCard runs while selectedPos still holds the previous index, which is
                    // updated only after the reload.
                    selectCard(position);
                    selectedPos = position;
                }
            });
            return convertView;
        }
    }
}
