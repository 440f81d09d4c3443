/*
 * Runs a runtime-permission request for SDK code that has the application context but no Activity
 * of its own. permission(...) and callback(...) build a request. When every permission is already
 * held, request() answers straight away. Otherwise it puts itself in the static pending slot and
 * starts PermissionActivity in a new task. That activity takes the pending request, asks the
 * system, clears the slot, and hands the result to onResult. onResult sorts each permission into
 * granted, denied or permanently denied before it calls the callback. The static slot holds one
 * request at a time.
 */
package com.quanozo.saassdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quanozo.saassdk.EllaReaderApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Permissions already granted answer onGranted at once; otherwise PermissionActivity asks the
 * system for them and the answer comes with the system's result.
 */
public class PermissionUtils {
    // The request that PermissionActivity is asking for.
    private static PermissionUtils pending;

    /**
     * The array is passed to the system exactly as the caller gave it.
     */
    private final String[] permissions;
    private FullCallback callback;

    private PermissionUtils(String... permissions) {
        this.permissions = permissions;
    }

    public static PermissionUtils permission(String... permissions) {
        return new PermissionUtils(permissions);
    }

    public PermissionUtils callback(FullCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        Context context = EllaReaderApi.getInstance().getApplicationContext();
        for (String permission : permissions) {
            // The loop stops at the first permission that is not held and asks for the whole array
            // again, held ones included. With an empty array the loop never runs, so onGranted
            // gets an empty list.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                pending = this;
                // FLAG_ACTIVITY_NEW_TASK is required because an activity is started from the
                // application context rather than from an Activity.
                context.startActivity(new Intent(context, PermissionActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
        // With a null callback, a request whose permissions are all held ends silently.
        if (callback != null) {
            callback.onGranted(Arrays.asList(permissions));
        }
    }

    /**
     * A denied permission whose rationale the system will not show again is denied for good.
     */
    private void onResult(Activity activity, String[] requested, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        List<String> permanentlyDenied = new ArrayList<>();
        // Results are matched to permissions by index. A permission with no result entry, such as
        // when the system returns an empty array, falls through to the rationale check and counts
        // as denied or permanently denied.
        for (int i = 0; i < requested.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(requested[i]);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requested[i])) {
                denied.add(requested[i]);
            } else {
                permanentlyDenied.add(requested[i]);
            }
        }
        if (callback == null) {
            return;
        }
        // One refusal is enough to send the call to onDenied, and the permissions that were
        // granted are then not reported at all.
        if (denied.isEmpty() && permanentlyDenied.isEmpty()) {
            callback.onGranted(granted);
        } else {
            callback.onDenied(permanentlyDenied, denied);
        }
    }

    /**
     * Each request that reaches onResult or is fully held calls exactly one of these methods.
     */
    public interface FullCallback {
        void onGranted(List<String> granted);

        void onDenied(List<String> permanentlyDenied, List<String> denied);
    }

    /**
     * Asks the system for the pending request's permissions and hands the result back.
     */
    public static class PermissionActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With no request pending there is nothing to ask, so the activity closes without
            // showing anything.
            if (pending == null) {
                finish();
                return;
            }
            // The request code is fixed at 1, and onRequestPermissionsResult does not check it.
            ActivityCompat.requestPermissions(this, pending.permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // The slot is cleared before the result is delivered. A callback that starts a new
            // request can therefore set pending again without it being wiped afterwards.
            PermissionUtils request = pending;
            pending = null;
            if (request != null) {
                request.onResult(this, permissions, grantResults);
            }
            finish();
        }
    }
}
