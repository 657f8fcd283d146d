/*
 * Has the same shape as Moat: an enabled flag and an account_code typed Any, which leaves the
 * code's type unchecked at compile time.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Mux(
    val account_code: Any,
    val enabled: Boolean
)
