/*
 * Returns the same fragment it was built with on every call.
 */
package com.belvafen.yfbpd.ui

import androidx.fragment.app.Fragment

class FragmentSelfProvider(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
