/*
 * Bundles day and night icon ids, a background id and an ARGB color.
 */
package com.drarotix.tqlhl.qqweather

class SkyconRes(val dayIcon: Int,
                val nightIcon: Int,
                val bg: Int,
                val color: Int)
