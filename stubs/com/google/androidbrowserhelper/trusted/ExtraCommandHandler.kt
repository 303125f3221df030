// Stand-in for androidbrowserhelper's ExtraCommandHandler (not in the served 2.0.0): answers one kind of
// extra command from the browser; the result has KEY_SUCCESS true when the command was handled.
package com.google.androidbrowserhelper.trusted

import android.content.Context
import android.os.Bundle
import androidx.browser.trusted.TrustedWebActivityCallbackRemote

fun interface ExtraCommandHandler {
    fun handleExtraCommand(context: Context, commandName: String, args: Bundle, callback: TrustedWebActivityCallbackRemote?): Bundle
}
