/*
 * Shows an emergency HTML message full screen and closes itself when
 * RemoteCommandHandler.emergencyMessage becomes empty or when the arrow and enter keys spell CODE.
 * onKeyDown turns each key into a letter and publishes the newest CODE.length letters through
 * codeInputFlow. A coroutine started in onCreate compares that flow's value with CODE. A second
 * coroutine keeps the web view's content in step with the message flow. Both run in the
 * lifecycle's coroutine scope, so they stop when the activity is destroyed.
 */
package tv.evtaro.android.common.utils

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

// Key sequence that closes the alert screen.
private const val CODE = "LRDLO"
class AlertActivity: ComponentActivity() {

    /**
     * Holds at most CODE.length letters. An empty value means no sequence is in progress, and the
     * collector ignores it.
     */
    private val codeInputFlow = MutableStateFlow<String>("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Keeping focus off the web view and its children, and on the content root, lets key
        // presses reach onKeyDown instead of the page.
        webView.isFocusable = false
        webView.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        setContentView(webView)
        findViewById<View>(android.R.id.content).requestFocus()

        lifecycle.coroutineScope.launch {
            codeInputFlow
                    .filter { it.isNotEmpty() }
                    .collectLatest {
                        if (it == CODE) {
                            finish()
                        } else {
                            // Reset the entered sequence after a pause in input.
                            delay(3000)
                            codeInputFlow.value = ""
                        }
                    }
        }
        lifecycle.coroutineScope.launch {
            RemoteCommandHandler.emergencyMessage.collect {
                // An empty message means the alert is over.
                if (it.isEmpty()) {
                    finish()
                } else {
                    webView.loadDataWithBaseURL(null, it, "text/html", "UTF-8", null)
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Keys not listed below leave the sequence unchanged. Back is consumed, so it cannot leave
        // this screen.
        var tempCode = codeInputFlow.value
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT -> {
                tempCode += "L"
            }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT -> {
                tempCode += "R"
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN -> {
                tempCode += "D"
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP -> {
                tempCode += "U"
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                tempCode += "O"
            }
            KeyEvent.KEYCODE_BACK -> {
                return true
            }
        }
        // Only the newest letters count. A sixth key drops the first letter, so the code still
        // matches after any number of wrong keys.
        codeInputFlow.value = tempCode.takeLast(CODE.length)
        return super.onKeyDown(keyCode, event)
    }

}
