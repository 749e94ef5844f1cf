// Stand-in for Kuikly Compose (com.tencent.kuikly.compose.ui.semantics), handed on to Jetpack
// Compose.
package com.tencent.kuikly.compose.ui.semantics

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics as xclearAndSetSemantics
import androidx.compose.ui.semantics.onClick as xonClick
import androidx.compose.ui.semantics.role as xrole
import androidx.compose.ui.semantics.selected as xselected
import androidx.compose.ui.semantics.semantics as xsemantics

typealias Role = androidx.compose.ui.semantics.Role

fun Modifier.semantics(mergeDescendants: Boolean = false, properties: SemanticsPropertyReceiver.() -> Unit): Modifier =
    xsemantics(mergeDescendants, properties)
fun Modifier.clearAndSetSemantics(properties: SemanticsPropertyReceiver.() -> Unit): Modifier =
    xclearAndSetSemantics(properties)

fun SemanticsPropertyReceiver.onClick(label: String? = null, action: (() -> Boolean)?) = xonClick(label, action)

var SemanticsPropertyReceiver.role: Role
    get() = xrole
    set(value) { xrole = value }
var SemanticsPropertyReceiver.selected: Boolean
    get() = xselected
    set(value) { xselected = value }
