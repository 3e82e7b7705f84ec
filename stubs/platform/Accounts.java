/*
 * Part of the platform's servers stand-in (see PlatformServer): the accounts and login sessions it keeps in memory.
 * A user is a JSONObject of the fields the platform answers with; a session state names one user until it ends.
 */
package platform;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Accounts {
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private int nextUid = 100001;

    /** Creates a user with the given login name; its uid is new. */
    public synchronized JSONObject createUser(String username) {
        try {
            String uid = String.valueOf(nextUid++);
            JSONObject user = new JSONObject()
                    .put("uid", uid)
                    .put("username", username)
                    .put("nick", username);
            users.put(uid, user);
            return user;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONObject user(String uid) {
        return users.get(uid);
    }

    public synchronized JSONObject userByName(String username) {
        for (JSONObject u : users.values()) {
            if (username.equals(u.optString("username"))) {
                return u;
            }
        }
        return null;
    }

    /** Starts a session for the user and returns its state. */
    public synchronized String newSession(String uid) {
        String state = UUID.randomUUID().toString().replace("-", "");
        sessions.put(state, uid);
        return state;
    }

    /** The user of a live session, or null when the state is unknown or ended (expired). */
    public synchronized JSONObject userOfState(String state) {
        String uid = sessions.get(state);
        return uid == null ? null : users.get(uid);
    }

    public synchronized boolean endSession(String state) {
        return sessions.remove(state) != null;
    }
}
