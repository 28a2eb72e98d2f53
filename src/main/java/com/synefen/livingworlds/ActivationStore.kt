/*
 * Persists the activation code and the approved device id in private shared preferences, using
 * commit so each write reports whether it succeeded.
 */
package com.synefen.livingworlds

import android.content.Context
import java.security.SecureRandom

class ActivationStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("avalon_activation", Context.MODE_PRIVATE)

    fun getOrCreateCode(): String {
        preferences.getString("activation_code", null)?.let { return it }
        // 32 characters with I, O, 0 and 1 left out; twelve picks grouped in fours give codes like
        // ABCD-EFGH-JKLM.
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom()
        val rawCode = (1..12).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        val code = rawCode.chunked(4).joinToString("-")
        // A failed commit removes the key so a code that never persisted is not handed out later,
        // then check throws IllegalStateException.
        val saved = preferences.edit().putString("activation_code", code).commit()
        if (!saved) preferences.edit().remove("activation_code").commit()
        check(saved) { "Unable to persist activation code" }
        return code
    }

    fun getDeviceId(): String? = preferences.getString("device_id", null)
        ?.takeIf { isApprovedDevice(it) }

    fun saveDeviceId(deviceId: String): Boolean {
        if (!isApprovedDevice(deviceId)) return false
        val saved = preferences.edit().putString("device_id", deviceId).commit()
        if (!saved) preferences.edit().remove("device_id").commit()
        return saved
    }

    companion object {
        /**
         * matches needs the whole string: device_042 passes, device_12 and device_042x fail.
         */
        private val DEVICE_ID_PATTERN = Regex("device_[0-9]{3,12}")

        fun isApprovedDevice(deviceId: String): Boolean =
            DEVICE_ID_PATTERN.matches(deviceId)
    }
}
