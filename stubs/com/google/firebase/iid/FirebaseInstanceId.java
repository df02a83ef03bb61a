// Stand-in for Firebase Instance ID: makes a random token for this install locally; no server.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** An already successful task with this install's token, kept until deleteInstanceId(). */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) token = UUID.randomUUID().toString();
        return Task.forResult(new InstanceIdResult(token));
    }

    /** Forgets the token, so the next getInstanceId() makes a new one. */
    public synchronized void deleteInstanceId() {
        token = null;
    }
}
