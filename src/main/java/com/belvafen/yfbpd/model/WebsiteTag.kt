/*
 * Lists the tags a website can carry, each paired with the ID of a string resource that holds its
 * localized display label. The enum stores no text itself, so callers resolve the label through a
 * Context or Resources.
 */
package com.belvafen.yfbpd.model

import androidx.annotation.StringRes
import com.belvafen.yfbpd.R

enum class WebsiteTag(@StringRes val displayNameResId: Int) {
    SOCIAL_GRAPH(R.string.tag_social_graph),
    GROUPS(R.string.tag_groups),
    FEED(R.string.tag_feed),
    REALTIME(R.string.tag_realtime),
    NEWS(R.string.tag_news),

    DISCOURSE(R.string.tag_discourse),
    TRENDING(R.string.tag_trending),
    VISUAL(R.string.tag_visual),
    REELS(R.string.tag_reels),
    INFLUENCERS(R.string.tag_influencers),
    COMMUNITIES(R.string.tag_communities),

    DISCUSSIONS(R.string.tag_discussions),
    QA(R.string.tag_qa),

    VIDEO(R.string.tag_video),
    LONGFORM(R.string.tag_longform),
    SEARCH(R.string.tag_search),
    SHORTFORM(R.string.tag_shortform),

    TRENDS(R.string.tag_trends),

    /**
     * The constant name and resource key differ here: ON_DEMAND shows whatever R.string.tag_movie
     * holds.
     */
    ON_DEMAND(R.string.tag_movie),
    ORIGINAL_SERIES(R.string.tag_original_series),
    LIVE_STREAMING(R.string.tag_live_streaming),
    GAMING_FIRST(R.string.tag_gaming_first),
    REALTIME_CHAT(R.string.tag_realtime_chat),

    OPEN_SOURCE(R.string.tag_open_source),
    MICROBLOGGING(R.string.tag_microblogging),
    FANDOM_CULTURE(R.string.tag_fandom_culture),

    MUSIC_STREAMING(R.string.tag_music_streaming),
    PODCASTS(R.string.tag_podcasts),

    CRYPTO_TRADING(R.string.tag_crypto_trading),
    WEB3(R.string.tag_web3),
    EXCHANGE(R.string.tag_exchange),

    WEB_SEARCH(R.string.tag_web_search),
    ENCYCLOPEDIA(R.string.tag_encyclopedia),

    AUTHORITATIVE(R.string.tag_authoritative),
    GLOBAL_NEWS(R.string.tag_global_news),
    BREAKING_NEWS(R.string.tag_breaking_news),
    QUALITY_JOURNALISM(R.string.tag_quality_journalism),
    INVESTIGATIONS(R.string.tag_investigations),
    OPINION(R.string.tag_opinion);
}
