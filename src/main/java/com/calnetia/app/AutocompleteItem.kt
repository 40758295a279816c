/*
 * One autocomplete row; AutocompleteAdapter shows count only when type is "suggestion".
 */
package com.calnetia.app

data class AutocompleteItem(
    val label: String,
    val desc: String,
    val uri: String,
    val date: String,
    val type: String,
    val count: Int
)
