/*
 * Holds the game's single result listener. Notifier.dispatch takes the listener and clears the
 * field before calling it, so only the first result after each setListener reaches the game.
 */
package cn.m4399.operate;

/**
 * 把一次充值的结果交给发起充值的游戏；每次充值只交付第一个结果
 */
public final class PayReporter {
    private static Listener listener;

    public interface Listener {
        void onRechargeFinished(boolean success, int resultCode, String message);
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    public static final class Notifier {

        public static void dispatch(boolean success, int resultCode, String message) {
            Listener l = listener;
            // Cleared before the call, so any later dispatch, including one made from inside the
            // listener, only logs.
            listener = null;
            Logger.debug("Recharge finished: %s, %d, %s", success, resultCode, message);
            if (l != null) {
                l.onRechargeFinished(success, resultCode, message);
            }
        }

        private Notifier() {
        }
    }

    private PayReporter() {
    }
}
