/*
 * Pairs an enabled flag with an account_code typed Any, so using the code as anything more
 * specific needs a cast or type check.
 */
package am.mediastre.mediastreamplatformsdkandroid.model.config

data class Moat(
    val account_code: Any,
    val enabled: Boolean
)
