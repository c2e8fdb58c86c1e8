package com.belvafen.yfbpd.service

/**
 * A normal session runs the selected line; an emergency session runs a stored emergency node for
 * EmergencyVpnRecoveryCoordinator.
 */
enum class VpnSessionMode {
    NORMAL,
    EMERGENCY
}
