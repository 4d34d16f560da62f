/*
 * Pairs a row title with its ordered list of VodItem entries.
 */
package com.elvodex.tv.ui.home

data class VodRow(
    val title: String,
    val items: List<VodItem>
)
