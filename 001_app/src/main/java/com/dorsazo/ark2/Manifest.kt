/*
 * Serializable list of price mappings, indexed by each mapping's linkId for lookup.
 */
package com.dorsazo.ark2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Suppress("PROVIDED_RUNTIME_TOO_LOW")
@Serializable
@SerialName("com.dorsazo.ark.Manifest")
data class Manifest(var priceMappings: List<PriceMapping> = listOf()) {
    companion object {
         private val EMPTY = Manifest()

         fun getDefault(): Manifest {
            return EMPTY
        }
    }
    /**
     * Built once at construction, so reassigning priceMappings leaves it stale; a duplicate linkId
     * keeps the last mapping.
     */
    @Transient
    val mappingsByKey = priceMappings.associateBy { it.linkId }
}
