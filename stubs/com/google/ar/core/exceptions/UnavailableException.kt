// Stand-in for ARCore's unavailability exceptions (com.google.ar.core.exceptions): why no session can start.
package com.google.ar.core.exceptions

open class UnavailableException(message: String) : Exception(message)

class UnavailableUserDeclinedInstallationException : UnavailableException("ARCore installation was declined")

class UnavailableArcoreNotInstalledException : UnavailableException("ARCore is not installed")
