/*
 * Wraps the status reply; isOk accepts only the exact, case-sensitive string "ok".
 */
package app.lorveza.android.api.data

data class Status(val status: String) {
    fun isOk(): Boolean = status == "ok"
}
