/*
 * Drives the floating assist ball under Robolectric against the test game's platform server. Each
 * test starts the game, seeds server state such as coupons, messages or a delayed coupon for a
 * named player, and logs that player in. It then finds the ball window and feeds it synthetic
 * touch events. touch and tap build the events, and waitForPop polls with Game.until until the pop
 * window exists. Assertions read the activities the game's shadow recorded as started, the
 * controller's stored position and the latest toast.
 */
package cn.m4399.operate.ui.widget.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.CenterSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import platform.AntiRoutes;
import platform.CenterRoutes;
import platform.PayRoutes;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class AssistBallTest {

    /**
     * Builds a one-pointer event whose down time and event time are both the current uptime, with
     * metaState 0, and dispatches it straight to the view. The coordinates are passed as given, so
     * a caller can drop the ball anywhere on screen.
     */
    private static void touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static void tap(View v) {
        // A down and an up at the same point with no move between them, so the ball sees a click
        // rather than a drag.
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 10, 10);
    }

    /** After login the ball floats over the game with its coupon dot; a tap opens the user center and pops the message. */
    @Test
    public void ballShownAfterLoginAndTapOpensUserCenter() throws Exception {
        final Activity game = Game.start();
        // The player's uid is fetched before login so the coupon and message below are already on
        // the server when login's queries run.
        String uid = CenterSession.player("ballMsg");
        PayRoutes.grantCoupon(uid, OperateSession.getInstance().getGameInfo().getGameKey(), 5, -1);
        CenterRoutes.sendMessage(uid, "新活动", "签到领礼包", Game.server().root() + "/h5/activity");
        // Login comes after the seeding; the ball shows once login is done and picks up the seeded
        // data.
        CenterSession.login("ballMsg");

        final AssistView ball = CenterSession.window(game, AssistView.class);
        // The notice view turns visible only after the ball's data arrives, so the test waits for
        // it instead of asserting at once.
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ball.findViewById(ResourceUtils.getId("m4399_ope_ball_notice")).getVisibility() == View.VISIBLE;
            }
        });

        tap(ball);
        // getNextStartedActivity consumes the recorded intent, so the call further down sees only
        // the intent started from the pop.
        Intent center = shadowOf(game).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), center.getComponent().getClassName());

        // The pop first shows a summary prompt; the next button moves to the message's title and
        // content, and a click on the content opens the message URL with ACTION_VIEW.
        AssistPopView pop = waitForPop(game);
        assertEquals("您有新消息，点击查看", CenterSession.text(pop, "m4399_ope_pop_content"));
        pop.findViewById(ResourceUtils.getId("m4399_ope_pop_next")).performClick();
        assertEquals("新活动", CenterSession.text(pop, "m4399_ope_pop_title"));
        assertEquals("签到领礼包", CenterSession.text(pop, "m4399_ope_pop_content"));
        pop.findViewById(ResourceUtils.getId("m4399_ope_pop_content")).performClick();
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Game.server().root() + "/h5/activity", page.getDataString());
    }

    /** Dragging shows the close area; a drop beside it docks the ball to the nearer edge with the clock
     * prompt, a drop on it closes the ball with a toast. */
    @Test
    public void dragDocksOrClosesTheBall() {
        Activity game = Game.start();
        CenterSession.login("ballDrag");
        AssistBallController controller = OperateSession.getInstance().getFloatBall();
        AssistView ball = CenterSession.window(game, AssistView.class);
        // width minus 20 drops the ball near the right edge, so docking must snap x to width minus
        // the ball's width; for example, with width 480 and a 60 px ball, x becomes 420.
        int width = game.getResources().getDisplayMetrics().widthPixels;

        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, width - 20, 100);
        // The close area is checked during the move, before the finger lifts.
        assertEquals(View.VISIBLE, CenterSession.window(game, CloseAreaView.class).getVisibility());
        touch(ball, MotionEvent.ACTION_UP, width - 20, 100);
        assertEquals(width - ball.getWidth(), controller.getPosition().getX());
        assertEquals(ResourceUtils.getString("m4399_ope_pop_clock_prompt"), CenterSession.text(waitForPop(game), "m4399_ope_pop_title"));

        // The close rect is read before the second drag, because closing clears the position and
        // getPosition then returns null.
        android.graphics.Rect close = controller.getPosition().getCloseRect();
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, close.centerX(), close.centerY());
        touch(ball, MotionEvent.ACTION_UP, close.centerX(), close.centerY());
        // Dropping on the close rect's centre removes the ball window and clears the stored
        // position.
        assertNull(CenterSession.window(game, AssistView.class));
        assertNull(controller.getPosition());
        assertEquals(ResourceUtils.getString("m4399_ope_pop_close_warning"), ShadowToast.getTextOfLatestToast());
    }

    /** A coupon that arrives later in play pops beside the ball with the minutes left once the ball is tapped;
     * hiding the ball hides its pop too. */
    @Test
    public void delayedCouponPops() throws Exception {
        Activity game = Game.start();
        // The delayed coupon is seeded before login; the pop text after the tap carries the
        // minutes left.
        AntiRoutes.grantDelayCoupon(CenterSession.player("ballDelay"), "D1", 5, 600);
        CenterSession.login("ballDelay");
        AssistView ball = CenterSession.window(game, AssistView.class);
        tap(ball);
        AssistPopView pop = waitForPop(game);
        assertTrue(CenterSession.text(pop, "m4399_ope_pop_content").startsWith("您有优惠券将在10分钟后到账"));
        // Hiding leaves the views attached and marks them GONE, so the references taken earlier
        // still read the new visibility.
        OperateSession.getInstance().getFloatBall().hide();
        assertEquals(View.GONE, ball.getVisibility());
        assertEquals(View.GONE, pop.getVisibility());
    }

    /**
     * Polls until a pop window exists, then looks it up again, because the callable can only
     * report true or false.
     */
    private static AssistPopView waitForPop(final Activity game) {
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CenterSession.window(game, AssistPopView.class) != null;
            }
        });
        return CenterSession.window(game, AssistPopView.class);
    }
}
