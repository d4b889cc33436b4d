/*
 * Error value that the plug-in serializes with Gson into the callbacks' JSON payloads, as
 * {"code":"NOT_INSTALLED_WALLET","message":"Cannot find wallet okx"}.
 */
package world.iskra.android.unity.plugin.data

data class Error(
    val code: String,
    val message: String
)
