package pro.zalvidor.screencast.tv.android

/** How urgent a status line is; drives its color. */
enum class StatusLevel { INFO, WARN, BAD }
