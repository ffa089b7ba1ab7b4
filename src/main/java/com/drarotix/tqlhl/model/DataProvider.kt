/*
 * Holds fixed in-memory lists for building the UI: three tab titles, and thirteen tool entries
 * that each pair a mipmap icon resource id with a Chinese label. Both are mutable ArrayLists held
 * in vals.
 */
package com.drarotix.tqlhl.model

import com.drarotix.tqlhl.model.bean.ToolsBean

object DataProvider {

    val tabLayoutData = arrayListOf<String>("24小时预报", "5天天气预报", "黄历")

    /**
     * Entries keep the order written here, so any grid or list built from this list shows the
     * tools in that order.
     */
    val ToolData = arrayListOf(
        ToolsBean(com.drarotix.tqlhl.R.mipmap.tool_icon_fangdai, "房贷计算"),
        ToolsBean(com.drarotix.tqlhl.R.mipmap.tool_icon_changdu, "长度转换"),
        ToolsBean(com.drarotix.tqlhl.R.mipmap.tool_icon_huilv, "汇率换算"),
        ToolsBean(com.drarotix.tqlhl.R.mipmap.tool_icon_geshui, "个税计算"),
        ToolsBean(com.drarotix.tqlhl.R.mipmap.tool_icon_daxie, "大写数字"),
        ToolsBean(com.drarotix.tqlhl.R.mipmap.tool_icon_qinqi, "亲戚称呼计算"),
        ToolsBean(com.drarotix.tqlhl.R.mipmap.tool_icon_liangjiaoqi, "量角器"),
        ToolsBean(com.drarotix.tqlhl.R.mipmap.tool_icon_jinzhi, "进制转换"),
        ToolsBean(com.drarotix.tqlhl.R.mipmap.tool_icon_juli, "距离测量"),
        ToolsBean(com.drarotix.tqlhl.R.mipmap.tool_icon_shuipingyi, "水平仪"),
        ToolsBean(com.drarotix.tqlhl.R.mipmap.tool_icon_riqi, "日期计算"),
        ToolsBean(com.drarotix.tqlhl.R.mipmap.tool_icon_jingzi, "高清镜子"),
        ToolsBean(com.drarotix.tqlhl.R.mipmap.tool_icon_chizi, "尺子"),
    )

}
