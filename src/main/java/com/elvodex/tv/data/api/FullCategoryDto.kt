/*
 * Holds one category's id and name, with parent_id defaulting to 0 when not passed.
 */
package com.elvodex.tv.data.api

data class FullCategoryDto(
    val id: String,
    val name: String,
    val parent_id: Int = 0
)
