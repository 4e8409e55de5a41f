package com.evnelia.app.cross.stitch

/**
 * Analytics ids: the English category names by category id and pack names by uniqueId.
 */
object AppConfigHolder {
    val categoryEventIdMap: Map<Int, String> get() = AppConfig.categoryNamesEn
    val uniqueEventIdMap: Map<Int, String> get() = AppConfig.groupNamesEn
}
