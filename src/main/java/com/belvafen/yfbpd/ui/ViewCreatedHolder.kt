/*
 * Holds one HomeFragment reference and nothing more.
 */
package com.belvafen.yfbpd.ui

class ViewCreatedHolder (
    val fragment: HomeFragment,
)
