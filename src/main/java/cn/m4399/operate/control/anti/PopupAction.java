/*
 * Maps a popup button's action key to the action the popup takes.
 */
package cn.m4399.operate.control.anti;

public enum PopupAction {
    EXIT_GAME,
    IMPROVE_INFO,
    SWITCH_ACCOUNT,
    CLOSE_POPUP,
    NEW_POPUPS;

    /**
     * Unknown keys close the popup; a null key throws NullPointerException from the string switch.
     */
    public static PopupAction fromKey(String key) {
        switch (key) {
            case "exit_game":
                return EXIT_GAME;
            case "switch_account":
                return SWITCH_ACCOUNT;
            case "new_popups":
                return NEW_POPUPS;
            case "wssfxx":
                return IMPROVE_INFO;
        }

        return CLOSE_POPUP;
    }
}
