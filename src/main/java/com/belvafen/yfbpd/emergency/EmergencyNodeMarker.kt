/*
 * Empty internal class; EmergencyNodeStore constructs one to pass into the repository.
 */
package com.belvafen.yfbpd.emergency

internal class EmergencyNodeMarker
