package io.github.jalneria.fuckaix.xposed.hooks

/**
 * Resolved names of the WhatsApp internal classes and methods this module hooks.
 */
data class WhatsAppResolvedTargets(
    val fromCache: Boolean,
    val resolveTimeMs: Long,

    // ---- Foundation: ABProps wrapper -------------------------------------

    val abPropsClass: String?,

    // ---- AI gating classes -----------------------------------------------

    val metaAiMasterGatingClass: String?,
    val metaAiEligibilityClass: String?,
    val aiFabGatingClass: String?,
    val aiHatchGatingClass: String?,
    val botProductGatingClass: String?,
    val metaAiThreadGatingClass: String?,

    // ---- Falco / FAL event proxy logging ---------------------------------

    val falcoProxyLoggerClass: String?,
    val falcoProxyMethods: Set<String>,

    // ---- AnalyticsContextHolder -----------------------------------------

    val analyticsContextClass: String?,
    val analyticsContextMethods: Set<String>,

    // ---- AI voice prewarmer ----------------------------------------------

    val aiVoicePrewarmerClass: String?,

    // ---- Waffle daily logger ---------------------------------------------

    val waffleDailyLoggerClass: String?,
)
