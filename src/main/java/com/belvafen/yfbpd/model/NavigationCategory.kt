/*
 * Lists navigation categories, each carrying the string resource id used for its display name.
 */
package com.belvafen.yfbpd.model

import com.belvafen.yfbpd.R

enum class NavigationCategory(val displayNameResId: Int) {
    SOCIAL(R.string.nav_category_social),
    VIDEO(R.string.nav_category_video),
    NEWS(R.string.nav_category_news),
    OTHER(R.string.nav_category_other)
}
