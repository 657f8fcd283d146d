/*
 * Small stateless helpers: a connectivity check that branches on API level, a wrapper that builds
 * and shows an alert dialog with mixed-case buttons, and two device probes that read build fields
 * and the UI mode service.
 */
package am.mediastre.mediastreamplatformsdkandroid.utils

import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

/**
 * Returns true only when the active network uses Wi-Fi, cellular or Ethernet; no active network or
 * any other transport gives false.
 */
fun Context.isInternetAvailable(): Boolean {
    var result = false
    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // API 23 and later read NetworkCapabilities; older releases use the deprecated NetworkInfo
    // type codes for the same three kinds.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network = connectivityManager.activeNetwork ?: return false
        val actNw = connectivityManager.getNetworkCapabilities(network) ?: return false
        result = when {
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    } else {
        connectivityManager.activeNetworkInfo?.run {
            result = when (type) {
                ConnectivityManager.TYPE_WIFI -> true
                ConnectivityManager.TYPE_MOBILE -> true
                ConnectivityManager.TYPE_ETHERNET -> true
                else -> false
            }
        }
    }
    return result
}

fun showAlertDialog(
    context: Context,
    title: String?,
    message: String?,
    positiveButton: String?,
    negativeButton: String?,
    onPositiveButton: (dialog: DialogInterface) -> Unit,
    onNegativeButton: (dialog: DialogInterface) -> Unit,
    cancelable: Boolean = true
) {
    val builder = AlertDialog.Builder(context)
    builder.setTitle(title)
    builder.setMessage(message)
    builder.setCancelable(cancelable)
    // The positive button is always added, even with null text; the negative one is added only for
    // non-empty text.
    builder.setPositiveButton(positiveButton) { dialog, which -> onPositiveButton(dialog) }
    if (!negativeButton.isNullOrEmpty()) {
        builder.setNegativeButton(negativeButton) { dialog, which -> onNegativeButton(dialog) }
    }
    val dialog = builder.create()
    // Buttons exist only once the dialog is shown, so all-caps is turned off in the show listener,
    // not before show().
    dialog.setOnShowListener {
        val dialogNegativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        dialogNegativeButton.isAllCaps = false
        val dialogPositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        dialogPositiveButton.isAllCaps = false
    }
    dialog.show()
}

fun Context.isFireOS(): Boolean {
    // Both brand and manufacturer must be amazon, compared in lower case.
    return Build.BRAND.lowercase() == "amazon" && Build.MANUFACTURER.lowercase() == "amazon"
}

fun Context.isDeviceTV(): Boolean {
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}
