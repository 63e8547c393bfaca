// Stand-in for support-v13's FragmentCompat (android.support.v13.app.FragmentCompat): runtime
// permission calls for framework fragments. From API 23 they go to the fragment itself; below it
// permissions are granted at install, so a request is answered at once from the current grants.
package android.support.v13.app;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public class FragmentCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(final Fragment fragment, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissions, requestCode);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context context = fragment.getActivity();
                int[] grantResults = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    grantResults[i] = context != null
                            ? context.checkPermission(permissions[i], Process.myPid(), Process.myUid())
                            : PackageManager.PERMISSION_DENIED;
                }
                if (fragment instanceof OnRequestPermissionsResultCallback) {
                    ((OnRequestPermissionsResultCallback) fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return fragment.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }
}
