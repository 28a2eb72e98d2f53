/*
 * Gates the app behind activation: a device with a valid stored device id goes straight to
 * MyArtActivity, otherwise the screen shows a persisted activation code and waits for the user to
 * request a check. Each check fetches a JSON document on a worker thread and looks up the code in
 * its "activations" object. The result is posted back to the UI thread, which saves a valid device
 * id and opens MyArtActivity or shows why it could not.
 */
package com.synefen.livingworlds

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

class ActivationActivity : Activity() {

    private lateinit var store: ActivationStore
    private lateinit var status: TextView
    private lateinit var checkButton: Button
    /**
     * Set once in onCreate before the click listener is attached, so checkActivation can read it
     * from the worker thread.
     */
    private lateinit var code: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = ActivationStore(this)

        // getDeviceId returns null unless the stored value matches the device id pattern, so a
        // malformed value sends the user through activation again.
        if (store.getDeviceId() != null) {
            openMyArt()
            return
        }

        setContentView(R.layout.activity_activation)
        status = findViewById(R.id.activation_status)
        checkButton = findViewById(R.id.check_activation)
        // If the code cannot be read or persisted, the button is disabled and onCreate returns
        // before any listener is set, so no check can run.
        code = try {
            store.getOrCreateCode()
        } catch (_: Exception) {
            status.setText(R.string.activation_storage_error)
            checkButton.isEnabled = false
            return
        }

        findViewById<TextView>(R.id.activation_code).text = code
        checkButton.setOnClickListener { checkActivation() }
        checkButton.requestFocus()
    }

    private fun checkActivation() {
        // Stays disabled until a result is posted back, so only one check runs at a time.
        checkButton.isEnabled = false
        status.setText(R.string.activation_checking)
        Thread {
            var approved: String? = null
            try {
                // The random query value makes every request URL unique.
                val connection = URL("https://activations.example/activations.json?check=${UUID.randomUUID()}")
                    .openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000
                    connection.useCaches = false
                    connection.setRequestProperty("Cache-Control", "no-cache, no-store")
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("Check failed.")
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val map = JSONObject(body).getJSONObject("activations")
                    // A missing code leaves approved null, which is shown as not assigned. A value
                    // that is present but is not a string or fails the pattern throws and is shown
                    // as a check error.
                    if (map.has(code)) {
                        val candidate = map.get(code)
                        if (candidate is String && ActivationStore.isApprovedDevice(candidate)) approved = candidate
                        else throw IllegalStateException("Check failed.")
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    // The activity may have been closed while the request ran.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    status.setText(R.string.activation_check_error)
                    checkButton.isEnabled = true
                    checkButton.requestFocus()
                }
                return@Thread
            }

            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                val deviceId = approved
                if (deviceId != null && store.saveDeviceId(deviceId)) {
                    openMyArt()
                } else {
                    status.setText(
                        if (deviceId != null) R.string.activation_storage_error
                        else R.string.activation_not_assigned
                    )
                    checkButton.isEnabled = true
                    checkButton.requestFocus()
                }
            }
        }.start()
    }

    private fun openMyArt() {
        startActivity(Intent(this, MyArtActivity::class.java))
        finish()
    }
}
