package pro.zalvidor.screencast.tv.core

/** Provenance of the parameters behind a connect attempt. */
enum class ParamsSource { LINK, INVITE, MANUAL, STORAGE, EXTRAS }
