/*
 * Decodes a map from string keys to lists of lookup nodes.
 */
package com.dorsazo.data

import kotlinx.serialization.Serializable

@Serializable
data class LookupRst(val data: Map<String, List<LookupNode>>) {
    companion object;
}
