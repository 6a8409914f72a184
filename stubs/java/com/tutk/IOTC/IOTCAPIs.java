/*
 * Stand-in for com.tutk.IOTC.IOTCAPIs, the session half of the P2P-service SDK that StreamView
 * (P2P_Player's view) and List1 call. The SDK is a native vendor library that is not part of
 * this repository, so the app could neither compile nor run without it. This class was written
 * only from the calls in this repository and keeps only the members they use.
 *
 * There is no network here: every UID "connects" to one simulated device inside this process
 * (its login and media are in AVAPIs). A session stays open until IOTC_Session_Close or
 * IOTC_DeInitialize; the AV channels started on it (AVAPIs.avClientStart) end with it.
 *
 * Results: session ids are >= 0; a blank UID gives a negative error.
 */
package com.tutk.IOTC;

import java.util.HashMap;
import java.util.Map;

public class IOTCAPIs {

    /** Stand-in's own error code: the UID is null or blank. */
    private static final int ERR_INVALID_UID = -1;

    /** One connection to the simulated device. */
    static final class Session {
        final int sid;
        final String uid;
        boolean open = true;

        Session(int sid, String uid) {
            this.sid = sid;
            this.uid = uid;
        }
    }

    /** Guards the session table here and the channel table in AVAPIs. */
    static final Object LOCK = new Object();
    private static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private static int nextSid = 0;

    /** Opens a session to the device with this UID and returns its id (>= 0). */
    public static int IOTC_Connect_ByUID(String uid) {
        if (uid == null || uid.trim().isEmpty()) {
            return ERR_INVALID_UID;
        }
        synchronized (LOCK) {
            int sid = nextSid++;
            sessions.put(sid, new Session(sid, uid.trim()));
            return sid;
        }
    }

    /** Closes the session; AV channels still started on it can no longer be used. */
    public static void IOTC_Session_Close(int sid) {
        synchronized (LOCK) {
            Session s = sessions.remove(sid);
            if (s != null) {
                s.open = false;
                AVAPIs.sessionClosed(s);
            }
        }
    }

    /** Closes every session and every AV channel; AVAPIs.avInitialize is needed again. */
    public static int IOTC_DeInitialize() {
        synchronized (LOCK) {
            for (Session s : sessions.values()) {
                s.open = false;
                AVAPIs.sessionClosed(s);
            }
            sessions.clear();
            AVAPIs.deinitialize();
        }
        return 0;
    }

    /** The open session with this id, or null. Caller holds LOCK. */
    static Session openSession(int sid) {
        Session s = sessions.get(sid);
        return s != null && s.open ? s : null;
    }
}
