// Stand-in for KotlinPermissions (ru.superjob:kotlin-permissions, not served here), written from
// the app's calls: with(activity).permissions(...).onAccepted{}.onDenied{}.onForeverDenied{}.ask().
package com.kotlinpermissions

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Asks for runtime permissions. If all are granted already, onAccepted runs at once; otherwise a
 * headless fragment added to the activity requests them and, from the answer, runs onAccepted
 * (all granted), onForeverDenied (some denied with "don't ask again", i.e. no rationale to show)
 * or onDenied. Each callback receives the permissions it concerns.
 */
object KotlinPermissions {

    fun with(activity: FragmentActivity): PermissionRequest = PermissionRequest(activity)

    class PermissionRequest internal constructor(private val activity: FragmentActivity) {
        private var permissions: List<String> = emptyList()
        private var accepted: (List<String>) -> Unit = {}
        private var denied: (List<String>) -> Unit = {}
        private var foreverDenied: (List<String>) -> Unit = {}

        fun permissions(vararg permissions: String): PermissionRequest = apply {
            this.permissions = permissions.toList()
        }

        fun onAccepted(callback: (List<String>) -> Unit): PermissionRequest = apply { accepted = callback }

        fun onDenied(callback: (List<String>) -> Unit): PermissionRequest = apply { denied = callback }

        fun onForeverDenied(callback: (List<String>) -> Unit): PermissionRequest =
            apply { foreverDenied = callback }

        fun ask() {
            val missing = permissions.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) {
                accepted(permissions)
                return
            }
            val fragment = PermissionFragment()
            fragment.request = this
            fragment.arguments = Bundle().apply { putStringArray(ARG_PERMISSIONS, permissions.toTypedArray()) }
            activity.supportFragmentManager.beginTransaction()
                .add(fragment, TAG)
                .commitAllowingStateLoss()
        }

        internal fun answer(fragment: Fragment, asked: Array<out String>, results: IntArray) {
            val refused = asked.filterIndexed { i, _ ->
                i >= results.size || results[i] != PackageManager.PERMISSION_GRANTED
            }
            when {
                refused.isEmpty() -> accepted(asked.toList())
                else -> {
                    val forever = refused.filter { !fragment.shouldShowRequestPermissionRationale(it) }
                    if (forever.isNotEmpty()) foreverDenied(forever) else denied(refused)
                }
            }
        }
    }

    /** Headless fragment that owns one permission request and removes itself after the answer. */
    class PermissionFragment : Fragment() {
        internal var request: PermissionRequest? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val asked = arguments?.getStringArray(ARG_PERMISSIONS)
            if (savedInstanceState != null || request == null || asked == null) {
                // Recreated without its caller: nobody waits for an answer.
                remove()
                return
            }
            requestPermissions(asked, REQUEST_CODE)
        }

        override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ) {
            if (requestCode != REQUEST_CODE) return
            // An empty answer means the request was interrupted; it counts as denied.
            val asked = if (permissions.isEmpty()) {
                arguments?.getStringArray(ARG_PERMISSIONS) ?: arrayOf()
            } else {
                permissions
            }
            val caller = request
            request = null
            caller?.answer(this, asked, grantResults)
            remove()
        }

        private fun remove() {
            if (isAdded) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    private const val TAG = "KotlinPermissions"
    private const val ARG_PERMISSIONS = "permissions"
    private const val REQUEST_CODE = 0x4B50
}
