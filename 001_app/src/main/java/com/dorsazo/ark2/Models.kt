/*
 * Tallies, per id, the text-typed nodes across the render trees of every product in the given
 * groups.
 */
package com.dorsazo.ark2

import android.util.Log

/**
 * Returns true for an empty string, since the loop never runs.
 */
internal fun isDigitString(s:String):Boolean {
    for (i in s.indices) {
        if (!Character.isDigit(s[i])) {
            return false
        }
    }
    return true
}

internal fun stateCounts(groups: List<Animation2>):HashMap<String, Int> {
    val state = hashMapOf<String, Int>()
    for (group in groups) {
        for (m in group.products) {
            // All trees share one map, so counts for the same id add up across products and
            // groups.
            countTextNodes(m.renderParams, state)
        }
    }
    Log.d("Models.kt", "state.size() = ${state.size}")
    return state
}

// Counts, per key, the text nodes in the render tree rooted at m.
private fun countTextNodes(m: RenderParams, state: HashMap<String, Int>) {
    if (m.data.type == "text") {
        val count = state[m.data.id]
        // The first occurrence of an id starts its count at 1.
        if (count == null) {
            state[m.data.id] = 1
        } else {
            state[m.data.id] = count + 1
        }
    }
    for (m2 in m.children) {
        countTextNodes(m2, state)
    }
}
