/*
 * Turns forecast beans into display values for the weather screen. A weather code string selects a
 * SkyconRes made of day icon, night icon, background mipmap and tint color, with the icons coming
 * from getWeatherIcon(code, isDay). Thin extension accessors expose the daily bean's raw string
 * fields. Two date helpers parse the bean's yyyy-MM-dd time against the current clock to give a
 * relative day label or a weekday name, and no helper keeps state between calls.
 */
package com.drarotix.tqlhl.qqweather

import com.drarotix.tqlhl.R
import com.drarotix.tqlhl.qqweather.WeatherBean2.Data.Forecast1hBean
import com.drarotix.tqlhl.qqweather.WeatherBean2.Data.Forecast24hBean
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Codes fall into five looks. 00 and any unmatched code get the fine background in orange; 01 and
 * 02 get the cloudy one in blue; rain codes get dark blue; snow codes get the snow background in
 * the cloudy blue; 18, 20 and 29–31 get the mai background in brown. The 0xff… literals exceed the
 * Int range, so they are Long, and toInt() keeps the low 32 bits, which turns 0xffff8239 into a
 * negative Int that Android reads as opaque ARGB.
 */
internal fun String.getSkyconInfoFromWeatherCode(): SkyconRes = when (this) {//不同weathercode 动画背景色
    "00" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_fine, 0xffff8239.toInt())
    "01" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_duoyun, 0xff2eacff.toInt())
    "02" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_duoyun, 0xff2eacff.toInt())
    "03" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "04" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "05" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "06" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_xue, 0xff2eacff.toInt())
    "07" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "08" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "09" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    // From 10 upward the keys have no leading zero, so "10" matches but "010" drops to the
    // fallback.
    "10" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "11" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "12" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "13" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_xue, 0xff2eacff.toInt())
    "14" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_xue, 0xff2eacff.toInt())
    "15" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_xue, 0xff2eacff.toInt())
    "16" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_xue, 0xff2eacff.toInt())
    "17" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_xue, 0xff2eacff.toInt())
    "18" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_mai, 0xff9c6a3f.toInt())
    "19" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "20" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_mai, 0xff9c6a3f.toInt())
    "21" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "22" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "23" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "24" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "25" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_yu, 0xff1c4560.toInt())
    "26" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_xue, 0xff2eacff.toInt())
    "27" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_xue, 0xff2eacff.toInt())
    "28" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_xue, 0xff2eacff.toInt())
    "29" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_mai, 0xff9c6a3f.toInt())
    "30" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_mai, 0xff9c6a3f.toInt())
    "31" -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_mai, 0xff9c6a3f.toInt())
    else -> SkyconRes(getWeatherIcon(this, true), getWeatherIcon(this, false), R.mipmap.home_top_bg_fine, 0xffff8239.toInt())
}

/**
 * Always looks up the daytime code, and isDay only picks the day or night variant of that icon,
 * defaulting to day.
 */
fun Forecast24hBean.getWeatherIcon(isDay: Boolean = true): Int = getWeatherIcon(day_weather_code, isDay)

/**
 * Hourly entries carry their own isDay flag, so the icon variant follows each hour.
 */
fun Forecast1hBean.getWeatherIcon(): Int {
    return getWeatherIcon(weather_code, isDay)

}

/**
 * Pass-throughs of the bean's string fields, returned unformatted.
 */
fun Forecast24hBean.getDayWeather(): String = day_weather
fun Forecast24hBean.getDayWindDirection(): String = day_wind_direction
fun Forecast24hBean.getDayWindPower(): String = day_wind_power
fun Forecast24hBean.getMaxDegree(): String = max_degree
fun Forecast24hBean.getMinDegree(): String = min_degree
fun Forecast24hBean.getNightWeather(): String = night_weather
fun Forecast24hBean.getNightWindDirection(): String = night_wind_direction
fun Forecast24hBean.getNightWindPower(): String = night_wind_power
/**
 * Splits on every '-', so a yyyy-MM-dd value gives year, month and day in that order, and a string
 * with no '-' gives a one-element list.
 */
fun Forecast24hBean.splitDate(): List<String> = time.split("-")

/**
 * 按与当前时间相差的小时数返回昨天/今天/明天，否则返回星期
 */
fun Forecast24hBean.getAliasOrWeek(): String {
    // The result depends on the clock at call time. Where range ends are shared, when takes the
    // first matching branch, so -24 gives 昨天, 0 gives 今天 and 24 gives 明天.
    val now = System.currentTimeMillis()
    // Parses to local midnight of that day. An unparsable time throws ParseException out of this
    // call.
    val d1 = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).parse(time)//定义起始日期
    // Negative once that midnight has passed; for example, today's date read at 10:00 gives about
    // -10 hours.
    val diff = d1.time - now

    // Rounded up to whole hours. For example, -90 minutes becomes -1 hour, and 23.1 hours becomes 24.
    val hour = Math.ceil(diff / 1000.0 / 60 / 60).toLong()
    // Because the time is taken from midnight and rounded up, yesterday's date lands in -47..-24,
    // today's in -23..0 and tomorrow's in 1..24. Dates further away fall back to the weekday.
    return when (hour) {
        in -48..-24 -> "昨天"
        in -24..0 -> "今天"
        in 0..24 -> "明天"
        else -> {
            // Reached only for hours outside -48..24. Calendar numbers DAY_OF_WEEK from 1 for
            // Sunday to 7 for Saturday, and the else arm returns the text "null", not a null
            // reference.
            val calendar = Calendar.getInstance()
            calendar.setTime(d1)
            val week = when (calendar.get(Calendar.DAY_OF_WEEK)) {
                1 -> "周日"
                2 -> "周一"
                3 -> "周二"
                4 -> "周三"
                5 -> "周四"
                6 -> "周五"
                7 -> "周六"
                else -> "null"
            }
            week
        }
    }
}

/**
 * Uses the same parse as getAliasOrWeek but always answers with a weekday name, so today also
 * reads as its weekday. An unparsable time throws ParseException.
 */
fun Forecast24hBean.getWeek(): String {
    val now = System.currentTimeMillis()
    val d1 = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).parse(time)//定义起始日期
    val diff = d1.time - now

    val hour = diff / 1000 / 60 / 60
    return when (hour) {
        else -> {
            // Calendar.getInstance() uses the default time zone, the same one SimpleDateFormat
            // parsed in, so the weekday belongs to the parsed date.
            val calendar = Calendar.getInstance()
            calendar.setTime(d1)
            val week = when (calendar.get(Calendar.DAY_OF_WEEK)) {
                1 -> "周日"
                2 -> "周一"
                3 -> "周二"
                4 -> "周三"
                5 -> "周四"
                6 -> "周五"
                7 -> "周六"
                else -> "null"
            }
            week
        }
    }
}
