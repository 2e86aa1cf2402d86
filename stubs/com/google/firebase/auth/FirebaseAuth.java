// Stand-in for Firebase Authentication, a cloud service this machine lacks: anonymous sign-in
// returns a completed, successful task that carries nothing; no account or token exists.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task signInAnonymously() {
        return new Task(null);
    }
}
