/*
 * Three states, Pending, Active and Done, for one setup checklist item.
 */
package com.elvodex.tv.ui.login

internal enum class SetupChecklistState { Pending, Active, Done }
