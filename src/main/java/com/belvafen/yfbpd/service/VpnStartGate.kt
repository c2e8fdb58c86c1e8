package com.belvafen.yfbpd.service

/**
 * Decides whether startV2rayPoint may start the core. PROCEED needs a service, a selected config
 * and a stopped core. Otherwise a normal start returns silently, while an emergency start is
 * reported at once so the recovery coordinator does not wait out its timeout: a missing config as
 * a node failure (try the next node), a missing service or an already running core as an
 * environment failure (the node was not at fault).
 */
object VpnStartGate {
    enum class Outcome {
        PROCEED,
        RETURN_SILENTLY,
        SIGNAL_EMERGENCY_ENVIRONMENT_FAILURE,
        SIGNAL_EMERGENCY_NODE_FAILURE
    }

    fun evaluate(isEmergency: Boolean, hasService: Boolean, hasSelectedConfig: Boolean, isRunning: Boolean): Outcome =
        when {
            hasService && hasSelectedConfig && !isRunning -> Outcome.PROCEED
            !isEmergency -> Outcome.RETURN_SILENTLY
            hasService && !hasSelectedConfig -> Outcome.SIGNAL_EMERGENCY_NODE_FAILURE
            else -> Outcome.SIGNAL_EMERGENCY_ENVIRONMENT_FAILURE
        }
}
