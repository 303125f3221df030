/*
 * Delegation service that registers a location-delegation extra command handler as soon as it is
 * constructed.
 */
package com.lantedor.app

import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler
import com.google.androidbrowserhelper.trusted.DelegationService

class BattaDelegationService : DelegationService() {
    init {
        registerExtraCommandHandler(LocationDelegationExtraCommandHandler())
    }
}
