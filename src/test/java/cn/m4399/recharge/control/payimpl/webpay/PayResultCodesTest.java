/*
 * Feeds pay implementations canned pay-page answers and records what the game listener hears and
 * which result page the host callback receives. answer installs the listener and passes the URL
 * and the parsed JSON (or null) to handlePayResult. It then drains the main looper so posted
 * reports run, and returns the last report. The web channel and the card channel run against the
 * same RechargeActivity and Order singleton. The card cases show that a msg parameter in the URL
 * changes both the code and the message for the same JSON body.
 */
package cn.m4399.recharge.control.payimpl.webpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.PayCallback;
import cn.m4399.operate.PayReporter;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import testsupport.Payer;

/** What the game and the result page get for each answer of the pay pages (web and card). */
@RunWith(RobolectricTestRunner.class)
public class PayResultCodesTest {
    /**
     * Simple class names of the fragments given to onResult or onCancel, in call order. Both
     * callbacks append, so the list shows which page each answer chose but not which callback
     * fired.
     */
    final List<String> pages = new ArrayList<>();
    /**
     * A one-slot array lets the anonymous listener overwrite the value; only the latest report is
     * kept, so each answer is checked before the next one is sent.
     */
    final String[] told = new String[1];

    final PayReporter.Listener game = new PayReporter.Listener() {
        @Override
        public void onRechargeFinished(boolean success, int resultCode, String message) {
            // Report format is "success code message"; for example, a failed 7001 with a given
            // message reads "false 7001 " followed by that message.
            told[0] = success + " " + resultCode + " " + message;
        }
    };

    String answer(WebPayImpl pay, String url, String json) throws Exception {
        PayReporter.setListener(game);
        // A null json is passed on as null rather than parsed, which is how the missing-answer
        // case reaches handlePayResult.
        pay.handlePayResult(url, json == null ? null : new JSONObject(json));
        // The report is posted to the main looper; without this idle, told would still hold the
        // previous answer's report.
        shadowOf(Looper.getMainLooper()).idle();
        return told[0];
    }

    @Test
    public void resultCodes() throws Exception {
        RechargeActivity act = Payer.open(Payer.login(), "10", null).get();
        PayCallback host = new PayCallback() {
            @Override
            public void onResult(BaseFragment fragment, int payChannel) {
                pages.add(fragment.getClass().getSimpleName());
            }

            @Override
            public void onCancel(BaseFragment fragment, int payChannel) {
                pages.add(fragment.getClass().getSimpleName());
            }
        };
        String display = "http://pay/?ac=display&order=1";
        Order.getInstance().setSessionId("100金币");  // the product name, as the pay pages set it
        NormalWebPayImpl web = new NormalWebPayImpl(act, 2);
        web.pay(Order.getInstance(), host);
        assertEquals("true 9000 " + PayResult.messageOf(9000), answer(web, display, "{stat:'success',order_stat:'1'}"));
        // A success stat with order_stat 0 reports failure with code 0 and an empty message.
        assertEquals("false 0 ", answer(web, display, "{stat:'success',order_stat:'0'}"));
        assertEquals("false 7001 余额不足", answer(web, display + "&msg=e1", "{stat:'fail',msg:'余额不足'}"));
        assertEquals("false 7001 " + PayResult.messageOf(7001), answer(web, display, null));
        // Four web answers: the first went to the success page and the other three to the plain
        // result page.
        assertEquals("[PaySuccessFragment, PayResultFragment, PayResultFragment, PayResultFragment]", pages.toString());

        CardPay card = new CardPay(act, 160);
        card.pay(Order.getInstance(), host);  // no card number typed: stops before ordering
        // The card answers differ only in the URL's msg, card-99 or card-01; the first reports
        // success 9001 with the delay tip, the second failure 7001 with the error tip. The body's
        // own msg text is not what the game hears.
        assertEquals("true 9001 " + ResourceUtils.getString("m4399_rec_card_delay_tips"),
                answer(card, display + "&msg=card-99", "{stat:'success',order_stat:'0'}"));
        assertEquals("false 7001 " + ResourceUtils.getString("m4399_rec_card_error_tips"),
                answer(card, display + "&msg=card-01", "{stat:'success',order_stat:'0',msg:'卡号或密码错误'}"));
        assertEquals("true 9000 " + PayResult.messageOf(9000), answer(card, display, "{stat:'success',order_stat:'1'}"));

        // onLeave is called directly rather than through answer, so the listener is set here and
        // the looper drained by hand.
        PayReporter.setListener(game);
        web.webCallback.onLeave();  // the player leaves the pay page: pending
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true 9002 " + ResourceUtils.getString("m4399_rec_result_leave_wap"), told[0]);
    }
}
