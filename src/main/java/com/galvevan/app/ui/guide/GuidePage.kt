/*
 * The pages that have a guide besides Home: each with its id (the seen flag), the route it lives
 * on, its display name and its ordered steps, whose keys are the targets the page's composables
 * mark. Result has no page of its own: its segment opens in modeling.
 */
package com.galvevan.app.ui.guide

/** 各页面的使用导引定义。 */
enum class GuidePage(val id: String, val route: String, val displayName: String, val steps: List<GuideStep>) {
    SearchPreview(
        "searchpreview", "searchpreview", "搜索预览",
        listOf(
            GuideStep("sp_topology", "拓扑总览", "按线路浏览管段与节点的连接关系。", "点「拓扑总览」查看所选线路。", placeBelow = true),
            GuideStep("sp_preview3d", "预览 3D", "立体查看管线埋深与走向。", "点「预览 3D」旋转查看管段。", placeBelow = true),
            GuideStep("sp_modeling", "现场纠偏", "编辑管段平面走向并提交纠偏。", "选中管段后点「现场纠偏」。", placeBelow = true),
            GuideStep("sp_drill", "钻取", "沿线路演练，查看里程与偏距。", "点「钻取」选一条线路开始。"),
            GuideStep("sp_pipeline", "历史", "管线目录：列表查看全部管段与节点。", "点「历史」按名称浏览。"),
        ),
    ),
    Topology(
        "topology", "topology", "拓扑总览",
        listOf(
            GuideStep("top_route", "线路菜单", "按线路与区段筛选显示。", "点线路名展开区段菜单。", placeBelow = true),
            GuideStep("top_pick", "点选管段", "点地图上的管段或节点查看详情。", "点一段管线查看其属性。"),
            GuideStep("top_basemap", "底图", "切换底图或关闭底图。", "点底图按钮选择「无底图」。"),
            GuideStep("topology.more", "更多操作", "回路开关、适配视野与同沟配置。", "点右上按钮打开更多操作。", placeBelow = true),
        ),
    ),
    Pipeline(
        "pipeline", "pipeline", "管线目录",
        listOf(GuideStep("pl_import", "导入数据", "数据库为空时导入演示管线数据。", "点「导入」载入演示数据。", placeBelow = true)),
    ),
    Preview(
        "preview", "preview", "3D 预览",
        listOf(GuideStep("pv_layers", "图层", "按类型、介质与埋深筛选显示的管线。", "点「图层」只看燃气管。", placeBelow = true)),
    ),
    Modeling(
        "modeling", "modeling", "管段建模",
        listOf(
            GuideStep("mod_rtk", "RTK 状态", "固定解时才能采集端点与轨迹。", "等待状态显示「固定解」再采点。", placeBelow = true),
            GuideStep("mod_edit", "编辑折线", "拖动、插入、延伸或删除折线点。", "长按折线插入一个点。"),
            GuideStep("mod_submit", "提交纠偏", "保存修订并记录变更，同步时上传。", "编辑完成后点「提交纠偏」。", placeBelow = true),
        ),
    ),
    Drill(
        "drill", "drill", "现场演练",
        listOf(
            GuideStep("drill_status", "定位状态", "仅在 RTK 固定解或浮点解时可开始。", "状态栏显示「固定解」后开始。", placeBelow = true),
            GuideStep("drill_map", "演练地图", "显示线路、轨迹与虚拟点。", "拖动地图查看当前位置。", placeBelow = true),
            GuideStep("drill_start", "开始演练", "开始后显示里程与横向偏距。", "点「开始」沿线路行走。"),
        ),
    ),
    InspectionWork(
        "inspectionwork", "inspectionwork", "巡检作业",
        listOf(
            GuideStep("iw_patrol", "开始巡视", "进入 AR 巡检，记录轨迹并标记缺陷。", "点「开始巡视」进入 AR 巡检。", placeBelow = true),
            GuideStep("iw_records", "巡检记录", "查看、导出巡检点与缺陷记录。", "点「巡检记录」查看已记录的点。", placeBelow = true),
        ),
    ),
    Inspection(
        "inspection", "inspection", "巡检记录",
        listOf(
            GuideStep("insp_add", "添加缺陷", "为巡检点记录缺陷、测量值与照片。", "点「添加缺陷」填写缺陷类型。", placeBelow = true),
            GuideStep("insp_export", "导出与报告", "导出全部记录或生成 PDF 报告并分享。", "点「导出」生成交换文件。", placeBelow = true),
        ),
    ),
    Data(
        "data", "data", "数据与同步",
        listOf(
            GuideStep("data_counts", "数据统计", "本机数据条数与导出目录占用。", "查看巡检点与缺陷数量。", placeBelow = true),
            GuideStep("data_sync", "一键同步", "上传巡检与建模变更，拉取主数据。", "填写服务器地址与令牌后点「一键同步」。"),
        ),
    ),
    Standards(
        "standards", "standards", "标准检索",
        listOf(GuideStep("std_search", "检索标准", "关键词搜索，按分类与标签筛选。", "输入「CJJ」检索城镇管线相关标准。", placeBelow = true)),
    ),
    Settings(
        "settings", "settings", "设置",
        listOf(GuideStep("set_guide", "使用导引", "开关自动导引，或重置已看记录。", "点「重置」后各页面重新播放导引。", placeBelow = true)),
    ),
    SelfCheck(
        "selfcheck", "selfcheck", "设备自检",
        listOf(
            GuideStep("sc_overall", "总体结论", "各项检查的汇总结果。", "全部通过时显示「正常」。", placeBelow = true),
            GuideStep("sc_items", "检查项", "ARCore、相机、传感器、存储与 RTK 会话等。", "点「重新检查」刷新结果。"),
        ),
    ),
    RtkConfig(
        "rtkconfig", "rtkconfig", "RTK 连接配置",
        listOf(
            GuideStep("rtk_channel", "接收机通道", "选择 USB 串口或蓝牙及波特率。", "选「USB」并设波特率 115200。", placeBelow = true),
            GuideStep("rtk_correction", "差分改正", "NTRIP 或中继改正源的地址与账号。", "填写 NTRIP 主机、端口与挂载点。", placeBelow = true),
        ),
    ),
    ReleaseNotes(
        "releasenotes", "releasenotes", "更新说明",
        listOf(
            GuideStep("rel_check", "检查更新", "与版本源比较当前版本。", "点「检查更新」。", placeBelow = true),
            GuideStep("rel_download", "下载新版", "有新版本时打开发布页下载。", "点「下载」打开发布页。", placeBelow = true),
            GuideStep("rel_history", "历史版本", "各版本的更新内容。", "向下滚动查看 1.1.8 的说明。"),
        ),
    ),
    AR(
        "ar", "ar", "AR 巡检",
        listOf(
            GuideStep("ar_patrol", "开始巡视", "记录巡视轨迹，结束后可导出。", "点「开始巡视」后沿管线行走。", placeBelow = true),
            GuideStep("ar_mark", "标记缺陷", "在当前位置记录巡检点与缺陷。", "点「标记」选择缺陷类型。"),
        ),
    ),
    Result("result", "modeling", "管段结果", emptyList());

    companion object {
        /** 按 key 找 [page] 的步骤（key 不属于该页时返回 null）。 */
        fun stepFor(page: GuidePage, key: Any?): GuideStep? = page.steps.firstOrNull { it.key == key }
    }
}
