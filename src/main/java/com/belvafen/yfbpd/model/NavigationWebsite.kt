/*
 * Holds a fixed catalog of sixteen link entries, each pairing a string id with a name string
 * resource, a URL, a drawable icon resource, one NavigationCategory and a list of WebsiteTag
 * values. getAllWebsites builds the catalog from literal constructor calls, and
 * getWebsitesForCategory reuses it by filtering on the category field. No state is kept between
 * calls, so callers may use either method in any order. Entries come back in declaration order,
 * with four each under NEWS, SOCIAL, VIDEO and OTHER.
 */
package com.belvafen.yfbpd.model

import com.belvafen.yfbpd.R

/**
 * Being a data class, equals, hashCode and copy use all six properties, so the contents and order
 * of tags count toward equality. The name and icon are resource ids, not text or images, and must
 * be resolved against the app's resources before display.
 */
data class NavigationWebsite(
    val id: String,
    val nameResId: Int,
    val url: String,
    val iconResId: Int,
    val category: NavigationCategory,
    val tags: List<WebsiteTag>
) {
    /**
     * Declares no fields, only functions, so nothing here is cached or shared between callers.
     */
    companion object {
        /**
         * Allocates sixteen new instances in a fresh read-only list on every call, so callers
         * always get the full catalog in the same order. Tag lists range from one to four entries,
         * and a tag is not tied to a category: SOCIAL_GRAPH appears on one SOCIAL entry and one
         * OTHER entry, and COMMUNITIES does the same.
         */
        fun getAllWebsites(): List<NavigationWebsite> {
            // List position is the only ordering the catalog has, so moving an entry changes where
            // it appears for any caller that uses the list unsorted.
            return listOf(
                // News websites
                NavigationWebsite(
                    id = "google",
                    nameResId = R.string.website_google,
                    url = "https://www.google.com",
                    iconResId = R.drawable.nav_icon_google,
                    category = NavigationCategory.NEWS,
                    tags = listOf(WebsiteTag.WEB_SEARCH)
                ),
                NavigationWebsite(
                    id = "wikipedia",
                    nameResId = R.string.website_wikipedia,
                    url = "https://www.wikipedia.org",
                    iconResId = R.drawable.nav_icon_wiki,
                    category = NavigationCategory.NEWS,
                    tags = listOf(WebsiteTag.ENCYCLOPEDIA, WebsiteTag.AUTHORITATIVE)
                ),
                NavigationWebsite(
                    id = "bbc",
                    nameResId = R.string.website_bbc,
                    url = "https://www.bbc.com",
                    iconResId = R.drawable.nav_icon_bbc,
                    category = NavigationCategory.NEWS,
                    tags = listOf(WebsiteTag.GLOBAL_NEWS, WebsiteTag.BREAKING_NEWS)
                ),
                NavigationWebsite(
                    id = "nytimes",
                    nameResId = R.string.website_nytimes,
                    url = "https://www.nytimes.com",
                    iconResId = R.drawable.nav_icon_ny,
                    category = NavigationCategory.NEWS,
                    tags = listOf(WebsiteTag.QUALITY_JOURNALISM, WebsiteTag.INVESTIGATIONS, WebsiteTag.OPINION)
                ),
                
                // Social websites
                NavigationWebsite(
                    id = "facebook",
                    nameResId = R.string.website_facebook,
                    url = "https://www.facebook.com",
                    iconResId = R.drawable.nav_icon_facebook,
                    category = NavigationCategory.SOCIAL,
                    tags = listOf(WebsiteTag.SOCIAL_GRAPH, WebsiteTag.GROUPS, WebsiteTag.FEED)
                ),
                NavigationWebsite(
                    id = "twitter",
                    nameResId = R.string.website_twitter,
                    url = "https://www.x.com",
                    iconResId = R.drawable.nav_icon_twitter,
                    category = NavigationCategory.SOCIAL,
                    tags = listOf(WebsiteTag.REALTIME, WebsiteTag.NEWS, WebsiteTag.DISCOURSE, WebsiteTag.TRENDING)
                ),
                NavigationWebsite(
                    id = "instagram",
                    nameResId = R.string.website_instagram,
                    url = "https://www.instagram.com",
                    iconResId = R.drawable.nav_icon_instagram,
                    category = NavigationCategory.SOCIAL,
                    tags = listOf(WebsiteTag.VISUAL, WebsiteTag.REELS, WebsiteTag.INFLUENCERS)
                ),
                NavigationWebsite(
                    id = "reddit",
                    nameResId = R.string.website_reddit,
                    url = "https://www.reddit.com",
                    iconResId = R.drawable.nav_icon_reddit,
                    category = NavigationCategory.SOCIAL,
                    tags = listOf(WebsiteTag.COMMUNITIES, WebsiteTag.DISCUSSIONS, WebsiteTag.QA)
                ),
                
                // Video websites
                NavigationWebsite(
                    id = "youtube",
                    nameResId = R.string.website_youtube,
                    url = "https://www.youtube.com",
                    iconResId = R.drawable.nav_icon_youtube,
                    category = NavigationCategory.VIDEO,
                    tags = listOf(WebsiteTag.LONGFORM, WebsiteTag.SEARCH)
                ),
                NavigationWebsite(
                    id = "tiktok",
                    nameResId = R.string.website_tiktok,
                    url = "https://www.tiktok.com",
                    iconResId = R.drawable.nav_icon_tiktok,
                    category = NavigationCategory.VIDEO,
                    tags = listOf(WebsiteTag.SHORTFORM, WebsiteTag.TRENDS)
                ),
                NavigationWebsite(
                    id = "netflix",
                    nameResId = R.string.website_netflix,
                    url = "https://www.netflix.com",
                    iconResId = R.drawable.nav_icon_netflix,
                    category = NavigationCategory.VIDEO,
                    tags = listOf(WebsiteTag.ON_DEMAND, WebsiteTag.ORIGINAL_SERIES)
                ),
                NavigationWebsite(
                    id = "twitch",
                    nameResId = R.string.website_twitch,
                    url = "https://www.twitch.tv",
                    iconResId = R.drawable.nav_icon_twitch,
                    category = NavigationCategory.VIDEO,
                    tags = listOf(WebsiteTag.LIVE_STREAMING, WebsiteTag.GAMING_FIRST, WebsiteTag.REALTIME_CHAT)
                ),
                
                // Other websites
                NavigationWebsite(
                    id = "github",
                    nameResId = R.string.website_github,
                    url = "https://github.com",
                    iconResId = R.drawable.nav_icon_github,
                    category = NavigationCategory.OTHER,
                    tags = listOf(WebsiteTag.OPEN_SOURCE, WebsiteTag.SOCIAL_GRAPH)
                ),
                NavigationWebsite(
                    id = "tumblr",
                    nameResId = R.string.website_tumblr,
                    url = "https://www.tumblr.com",
                    iconResId = R.drawable.nav_icon_tumblr,
                    category = NavigationCategory.OTHER,
                    tags = listOf(WebsiteTag.MICROBLOGGING, WebsiteTag.FANDOM_CULTURE, WebsiteTag.COMMUNITIES)
                ),
                NavigationWebsite(
                    id = "spotify",
                    nameResId = R.string.website_spotify,
                    url = "https://open.spotify.com",
                    iconResId = R.drawable.nav_icon_spotify,
                    category = NavigationCategory.OTHER,
                    tags = listOf(WebsiteTag.MUSIC_STREAMING, WebsiteTag.PODCASTS)
                ),
                NavigationWebsite(
                    id = "binance",
                    nameResId = R.string.website_binance,
                    url = "https://www.binance.com",
                    iconResId = R.drawable.nav_icon_binance,
                    category = NavigationCategory.OTHER,
                    tags = listOf(WebsiteTag.CRYPTO_TRADING, WebsiteTag.WEB3, WebsiteTag.EXCHANGE)
                )
            )
        }
        
        /**
         * Rebuilds the whole catalog on each call and keeps matching entries in their original
         * relative order. For example, VIDEO yields the four video entries in declaration order,
         * and a category value with no entries yields an empty list rather than null.
         */
        fun getWebsitesForCategory(category: NavigationCategory): List<NavigationWebsite> {
            // Enum constants are singletons, so this equality check matches exactly one category
            // value.
            return getAllWebsites().filter { it.category == category }
        }
    }
}
