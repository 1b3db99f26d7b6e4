// Stand-in for EasyPermissions, which no registry serves.
package pub.devrel.easypermissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object EasyPermissions {
    interface PermissionCallbacks {
        fun onPermissionsGranted(requestCode: Int, perms: List<String>)
        fun onPermissionsDenied(requestCode: Int, perms: List<String>)
    }

    fun hasPermissions(context: Context, vararg perms: String) = perms.all { ContextCompat.checkSelfPermission(context, it) == PERMISSION_GRANTED }

    /**
     * The rationale is ignored here, unlike EasyPermissions, which can show it in a dialog before
     * requesting.
     */
    fun requestPermissions(host: Activity, rationale: String, requestCode: Int, vararg perms: String) = ActivityCompat.requestPermissions(host, perms, requestCode)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray, vararg receivers: Any) {
        val granted = permissions.filterIndexed { i, _ -> grantResults[i] == PERMISSION_GRANTED }
        val denied = permissions.toList() - granted
        for (r in receivers.filterIsInstance<PermissionCallbacks>()) {
            if (granted.any()) r.onPermissionsGranted(requestCode, granted)
            if (denied.any()) r.onPermissionsDenied(requestCode, denied)
        }
    }
}
