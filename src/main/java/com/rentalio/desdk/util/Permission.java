/*
 * Checks a set of runtime permissions and app-ops and reports the outcome through a listener. Perm
 * first collects the permissions not yet granted. If none are missing, it checks the app-ops at
 * once. Otherwise it adds a viewless Asker fragment, which requests the missing permissions,
 * removes itself when the result arrives, and then runs the same app-op check.
 */
package com.rentalio.desdk.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions and their app-ops: asks the user for the permissions not yet granted, then
 * answers ok() when all are granted and every app-op is allowed, else no().
 */
public class Permission {
    public static final String TAG = "rentalio_permission";

    public interface PermissionListener {
        void ok();

        void no();
    }

    /**
     * Must run on the main thread with a live activity, because it commits a fragment transaction.
     * executePendingTransactions runs Asker's onCreate, and so the permission request, before Perm
     * returns.
     */
    public static void Perm(Activity activity, PermissionListener listener, List<String> appOps, List<String> permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty permissions list also lands here, so with no app-ops the answer is ok at once.
        if (missing.isEmpty()) {
            answer(activity, listener, appOps);
            return;
        }
        Asker asker = new Asker();
        asker.listener = listener;
        asker.appOps = appOps;
        asker.missing = missing.toArray(new String[0]);
        activity.getFragmentManager().beginTransaction().add(asker, TAG).commit();
        activity.getFragmentManager().executePendingTransactions();
    }

    private static void answer(Activity activity, PermissionListener listener, List<String> appOps) {
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Activity.APP_OPS_SERVICE);
        for (String op : appOps) {
            // Any mode other than allowed counts as refused, ignored and default included. The
            // check stops at the first such op.
            if (ops.checkOpNoThrow(op, Process.myUid(), activity.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
                listener.no();
                return;
            }
        }
        listener.ok();
    }

    /**
     * A fragment without a view that asks for the missing permissions and takes the user's answer.
     */
    public static class Asker extends Fragment {
        PermissionListener listener;
        List<String> appOps;
        String[] missing;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(missing, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Activity activity = getActivity();
            // The activity is read before the removal is committed. The listener and app-op list
            // stay on this instance, so answering after the removal still works.
            getFragmentManager().beginTransaction().remove(this).commit();
            // An empty grantResults, which the system delivers when the request is interrupted,
            // fails this length check and answers no.
            boolean granted = grantResults.length == missing.length;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                answer(activity, listener, appOps);
            } else {
                listener.no();
            }
        }
    }
}
