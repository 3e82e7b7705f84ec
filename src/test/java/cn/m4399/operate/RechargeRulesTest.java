/*
 * Checks recharge rules against the pay config that opening the recharge screen loads for a 10
 * yuan order: card number and password lengths, amount ranges and dialog builders. Each test
 * starts from a fresh RechargeActivity opened by the @Before method. The card tests write into the
 * shared Order singleton and then read the latest toast for the reason a card was refused.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import testsupport.Payer;

/** Rules the recharge flows rest on, with the pay config the recharge start loaded for a 10 yuan order. */
@RunWith(RobolectricTestRunner.class)
public class RechargeRulesTest {
    /**
     * Set before each test; the validator and dialog builders need it as their context.
     */
    RechargeActivity act;

    @Before
    public void openRecharge() {
        // Logs in and opens recharge for "10", so the loaded config is the one for a 10 yuan order
        // until a test applies another.
        act = Payer.open(Payer.login(), "10", null).get();
    }

    /**
     * Builds a serial and password of the given lengths from fixed digit strings, e.g. (161, 16,
     * 18) gives a 16-digit serial and an 18-digit password. It stores them on the Order singleton
     * and returns the validator's answer for that card type. Lengths above 19 would throw from
     * substring.
     */
    boolean card(int type, int serialLength, int passwordLength) {
        Order.getInstance().setExtraInfo("1234567890123456789".substring(0, serialLength));
        Order.getInstance().setRemark("9876543210987654321".substring(0, passwordLength));
        return new RechargeInputValidator().validate(act, Order.getInstance(), type);
    }

    @Test
    public void cardSerialAndPasswordLengths() {
        assertTrue(card(160, 16, 16));
        assertFalse(card(161, 16, 18));
        assertEquals("移动卡卡号应为17位", ShadowToast.getTextOfLatestToast());
        assertFalse(card(162, 15, 18));
        assertEquals("联通卡密码应为19位", ShadowToast.getTextOfLatestToast());
        // A length of 0 gives an empty serial, which is refused with the empty serial/password
        // message rather than a length message.
        assertFalse(card(160, 0, 16));
        assertEquals(ResourceUtils.getString("m4399_rec_empty_serial_passwd"), ShadowToast.getTextOfLatestToast());
        assertFalse(card(999, 16, 16));  // a card type the platform does not offer
    }

    @Test
    public void amountRanges() {
        RechargeConfigLoader.applyPayConfig("60000");
        // After a 60000 config, type 2 reports position -1.
        assertEquals(-1, PayIcoList.findByType(2).getPosition());  // above 1-50000: not supported
        assertEquals(2, PayIcoList.findByType(160).getPosition());  // card page picks its own face value
        RechargeConfigLoader.applyPayConfig("10");
        // Re-applying the 10 config moves type 2 back to position 1.
        assertEquals(1, PayIcoList.findByType(2).getPosition());
        assertTrue(PayIcoList.findByType(79).allowsMoney("30"));
        assertFalse(PayIcoList.findByType(79).allowsMoney("31"));
        assertTrue(PayIcoList.findByType(149).allowsMoney("20"));
        assertFalse(PayIcoList.findByType(149).allowsMoney("15"));
        assertTrue(PayIcoList.findByType(163).allowsMoney("20"));  // cards share one row: 162's 20 counts
        // The shared row accepts 20 for 163 while 163's own model does not count 20 as in range.
        assertFalse(RechargeConfigLoader.getModel(163).isInRange("20"));
    }

    @Test
    public void dialogBuildersKeepTheirOwnSettings() {
        BaseDialog.Builder first = new BaseDialog.Builder(act);
        BaseDialog.Builder second = new BaseDialog.Builder(act);
        first.setMessage("维护说明");
        second.setMessage("订单号已复制");
        BaseDialog dialog = first.create();
        dialog.show();
        assertEquals("维护说明", ((TextView) dialog.findViewById(ResourceUtils.getId("base_dialog_default_content"))).getText().toString());
    }
}
