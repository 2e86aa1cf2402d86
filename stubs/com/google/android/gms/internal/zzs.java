// Stand-in for Play services' internal zzs, which comes with the cloud services this machine lacks:
// only its TAG, which CDLog uses as its log tag; the value is a plain tag chosen here.
package com.google.android.gms.internal;

public final class zzs {
    public static final String TAG = "CDLog";

    private zzs() {
    }
}
