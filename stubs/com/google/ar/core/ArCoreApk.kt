// Stand-in for ARCore's ArCoreApk (com.google.ar.core): answers from whether the ARCore package is installed.
package com.google.ar.core

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException

class ArCoreApk private constructor() {
    /**
     * Nothing is launched here: a missing ARCore only returns INSTALL_REQUESTED, whereas ARCore
     * starts its install flow.
     */
    fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus = when {
        arCoreInstalled(activity) -> InstallStatus.INSTALLED
        userRequestedInstall -> InstallStatus.INSTALL_REQUESTED
        else -> throw UnavailableUserDeclinedInstallationException()
    }

    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    companion object {
        private val instance = ArCoreApk()

        fun getInstance() = instance
    }
}

internal fun arCoreInstalled(context: Context) = try {
    context.packageManager.getPackageInfo("com.google.ar.core", 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
