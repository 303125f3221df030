// Stand-in for androidbrowserhelper's newer DelegationService (the served 2.0.0 has no extra-command
// handlers): a TrustedWebActivityService that hands each extra command to the registered handlers.
package com.google.androidbrowserhelper.trusted

import android.os.Bundle
import androidx.browser.trusted.TokenStore
import androidx.browser.trusted.TrustedWebActivityCallbackRemote
import androidx.browser.trusted.TrustedWebActivityService

open class DelegationService : TrustedWebActivityService() {
    private val handlers = mutableListOf<ExtraCommandHandler>()

    override fun getTokenStore(): TokenStore = SharedPreferencesTokenStore(this)

    fun registerExtraCommandHandler(handler: ExtraCommandHandler) {
        handlers += handler
    }

    override fun onExtraCommand(commandName: String, args: Bundle, callbackRemote: TrustedWebActivityCallbackRemote?): Bundle {
        for (handler in handlers) {
            val result = handler.handleExtraCommand(this, commandName, args, callbackRemote)
            if (result.getBoolean(KEY_SUCCESS)) return result
        }
        return Bundle().apply { putBoolean(KEY_SUCCESS, false) }
    }
}
