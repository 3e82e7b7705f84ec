/* Stand-in for the Cocos2d-x engine's JS bridge: keeps and prints each JS line the game would receive. */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> received = new ArrayList<>();

    public static synchronized int evalString(String js) {
        received.add(js);
        System.out.println("JS <- " + js);
        return 0;
    }

    /** Each JS line received so far, oldest first. */
    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public static synchronized void clear() {
        received.clear();
    }
}
