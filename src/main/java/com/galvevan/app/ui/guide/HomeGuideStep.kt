/*
 * Defines the ordered home guide steps. Each step carries its target key plus the title,
 * description and example text shown for it. Declaration order is the order of entries that
 * fromKey searches.
 */
package com.galvevan.app.ui.guide

/**
 * 首页导引的各步骤。[key] 同时用作 reveal 靶点键。
 */
enum class HomeGuideStep(val key: String, val title: String, val body: String, val example: String) {
    SearchPreview(
        "home_search_preview", "搜索预览",
        "查档案、看线路、选点定位：按点位/线路搜索，再进拓扑总览与 3D 预览。",
        "例：点「搜索预览」→「拓扑总览」，选线路 172虎尾线路 浏览。",
    ),
    InspectionWork(
        "home_inspection_work", "巡检作业",
        "现场作业入口：开始巡视进入 AR 巡检，或查看巡检记录。",
        "例：点「巡检作业」→「开始巡视」进入 AR 巡检。",
    ),
    Standards(
        "home_standards", "标准检索",
        "检索规范标准库：关键词搜索 + 分类筛选，随时查验收标准。",
        "例：输入「CJJ」检索城镇管线相关标准。",
    ),
    MoreTools(
        "home_more_tools", "更多工具",
        "点开收起次要入口：数据与同步、设备自检、RTK 连接配置。",
        "例：点「更多工具」展开「数据与同步 / 设备自检 / RTK 连接配置」。",
    ),
    Settings(
        "home_settings", "设置",
        "右上齿轮：设备自检、RTK 连接配置、版本与更新说明，以及使用导引的开关与重置。",
        "例：点右上齿轮进设置，可开关「使用导引」或「重置」。",
    ),
    ReleaseNotes(
        "home_release_notes", "更新说明",
        "查看当前版本、检查更新与历史发行说明。",
        "例：点底部「更新说明」核对当前版本号。",
    );

    /**
     * fromKey accepts Any? so a raw reveal key can be passed in; a non-String or unknown key
     * matches no entry and yields null.
     */
    companion object {
        /** 按 key 查找步骤（key 不属于本导引时返回 null）。 */
        fun fromKey(key: Any?): HomeGuideStep? = entries.firstOrNull { it.key == key }
    }
}
