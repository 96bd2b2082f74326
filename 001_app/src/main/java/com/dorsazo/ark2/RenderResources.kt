/*
 * Loads a render package from disk and indexes its price text for later lookup. Loader.load reads
 * JSON files under path/package and decodes them with kotlinx serialization. It returns null only
 * when render-params cannot be read; the other files fall back to empty or default values. On
 * construction, buildPriceEntries and then groupPriceMappings run in property order. Both write
 * originalText, and the second also writes children, on the same PriceMapping text objects from
 * the manifest, so for mappings that both handle, the second one's values remain. The getters turn
 * keys into file paths under the package folders and cache typefaces.
 */
package com.dorsazo.ark2

import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import util.DataHelper

/**
 * equals, hashCode and copy use only the constructor values. The body properties below are rebuilt
 * on every construction, copy included.
 */
data class RenderResources(
    val rootPath: String,
    @JvmField val root: Root,
    @JvmField val animation: List<Animation2>,
    val images: Map<String, String>,
    val videos: Map<String, String>,
    val fonts: Map<String, FontInfo>,
    val manifest: Manifest,
    val productPrice: ProductPrice,
) {
    companion object Loader {
        /**
         * Any decode failure propagates as a serialization exception instead of returning null.
         */
        fun load(path: String, pretty: Boolean = true): RenderResources? {
            val json = Json {
                configureJson(pretty, this)
            }
            // render-params is the only required file; when both the plain and the JSONP variant
            // are absent, the whole load returns null.
            val root = readJsonFile("$path/package/render-params.json")?.let {
                json.decodeFromString(Root.serializer(), it)
            } ?: return null
            val animation = readJsonFile("$path/package/animation.json")?.let {
                json.decodeFromString(ListSerializer(Animation2.serializer()), it)
            } ?: emptyList()
            val stringMapSerializer = MapSerializer(String.serializer(), String.serializer())
            // An existing but empty images or videos manifest yields an empty map instead of a
            // decode error.
            val images: Map<String, String> = readJsonFile("$path/package/images/manifest.json")?.takeIf {
                it.isNotEmpty()
            }?.let {
                json.decodeFromString(stringMapSerializer, it)
            } ?: emptyMap()
            val videos: Map<String, String> = readJsonFile("$path/package/videos/manifest.json")?.takeIf {
                it.isNotEmpty()
            }?.let {
                json.decodeFromString(stringMapSerializer, it)
            } ?: emptyMap()
            val fontsStr = readJsonFile("$path/package/fonts/manifest.json")
            // An empty or missing fonts manifest both give an empty map, so getTypeface then
            // returns null for every key.
            val fonts = if (fontsStr.isNullOrEmpty()) emptyMap() else {
                json.decodeFromString(MapSerializer(String.serializer(), FontInfo.serializer()), fontsStr)
            }
            // A missing file is parsed as "{}"; only an empty file falls back to the default instance.
            val manifest = (readJsonFile("$path/package/manifest.json") ?: "{}")
                .takeIf {
                    it.isNotEmpty()
                }?.let {
                    json.decodeFromString(Manifest.serializer(), it)
                } ?: Manifest.getDefault()
            // Follows the same missing-versus-empty rule as the manifest above: a missing file
            // decodes "{}", an empty one gives defaultInstance.
            val productPrice = (readJsonFile("$path/package/product-price.json") ?: "{}")
                .takeIf {
                    it.isNotEmpty()
                }?.let {
                    json.decodeFromString(ProductPrice.Companion.serializer(), it)
                } ?: ProductPrice.Companion.defaultInstance
            return RenderResources(
                rootPath = path,
                root = root,
                animation = animation,
                images = images,
                videos = videos,
                fonts = fonts,
                manifest = manifest,
                productPrice = productPrice,
            )
        }

        private fun configureJson(isDebug: Boolean, engineProvider: JsonBuilder) {
            // The pretty argument of load is what turns on ignoreUnknownKeys; with pretty false,
            // an unknown key fails decoding.
            engineProvider.ignoreUnknownKeys = isDebug
        }

        /**
         * Tries the exact file name first, then the same name with "p" appended.
         */
        private fun readJsonFile(fn: String): String? {
            DataHelper.readOrNull(File(fn))?.let {
                return it
            }
            // Fall back to the JSONP variant and strip its wrapper call.
            DataHelper.readOrNull(File("${fn}p"))?.let {
                if (it.startsWith("__arkie_kfc_price_jsonp__(")) {
                    // Drops the 26-character wrapper prefix and the final character, leaving only
                    // the JSON argument.
                    return it.substring(26, it.length - 1)
                }
            }
            // Reached when neither file can be read, or when the JSONP file lacks the expected
            // prefix.
            return null
        }
    }
    /**
     * Handler bound to the main thread's looper.
     */
    @JvmField val mainHandler: Handler = Handler(Looper.getMainLooper())
    @JvmField val animationIndex = stateCounts(animation)
    private val typefaceCache = HashMap<String, Typeface>()
    /**
     * Must be initialised before priceGroups, because both mutate the same manifest text objects
     * and groupPriceMappings is meant to write last.
     */
    private val priceEntries: Map<String, PriceItem> = buildPriceEntries()
    var priceGroups: Map<String, List<PriceMapping>> = groupPriceMappings()
        private set
    @JvmField var initialized = false

    fun getTypeface(key: String): Typeface? {
        // getOrPut is inline, so the return null leaves getTypeface itself and nothing is cached
        // for an unknown key.
        return typefaceCache.getOrPut(key) {
            val fontInfo = fonts[key] ?: return null
            Typeface.createFromFile("$rootPath/package/fonts/${fontInfo.filename}")
        }
    }
    fun getImagePath(key: String): String? {
        val file = images[key] ?: return null
        return "$rootPath/package/images/$file"
    }
    fun getVideoPath(key: String): String? {
        val file = videos[key] ?: return null
        return "$rootPath/package/videos/$file"
    }
    fun getPriceEntry(key: String) = priceEntries[key]

    private fun buildPriceEntries(): Map<String, PriceItem> {
        // Identity comparison: only the exact shared default Manifest instance counts as absent.
        if(manifest === Manifest.getDefault() || manifest.priceMappings.isEmpty()) {
            return emptyMap()
        }
        val memo = HashMap<String, PriceItem>()
        for (pm in manifest.priceMappings) {
            val mps = productPrice.menuItems.itemsByKey[pm.linkId]
            // Parts left as the shared default TextData instance are treated as not present and
            // get no entry.
            if (pm.currencyText !== TextData.getDefault()) {
                //設置原始內容
                val fallbackPrice = mps?.fallbackPrice
                // A non-empty fallbackPrice replaces the price. Currency shows that text and the
                // other three parts are blanked; for example, fallback "Seasonal" leaves integer,
                // dot and decimals as "".
                if(mps != null && fallbackPrice != null && fallbackPrice.isNotEmpty()) {
                    pm.currencyText.originalText = fallbackPrice
                }
                // Part codes 1 to 4 mark currency, integer, dot and decimals; entries are keyed by
                // text id, so a repeated id keeps the last mapping.
                memo[pm.currencyText.id] = PriceItem(pm, 0x0001, mps)
            }
            if (pm.integerText !== TextData.getDefault()) {
                //設置原始內容
                val fallbackPrice = mps?.fallbackPrice
                if(mps != null && fallbackPrice != null && fallbackPrice.isNotEmpty()) {
                    pm.integerText.originalText = ""
                }else{
                    pm.integerText.originalText = mps?.wholePrice?.toString() ?: ""
                }
                memo[pm.integerText.id] = PriceItem(pm, 0x0002, mps)
            }
            if (pm.dotText !== TextData.getDefault()) {
                //設置原始內容
                val fallbackPrice = mps?.fallbackPrice
                if(mps != null && fallbackPrice != null && fallbackPrice.isNotEmpty()) {
                    pm.dotText.originalText = ""
                }else if(mps != null && mps.decimalPart.isEmpty() == true) {
                    pm.dotText.originalText = ""
                }else{
                    pm.dotText.originalText = "."
                }
                memo[pm.dotText.id] = PriceItem(pm, 0x0003, mps)
            }
            if (pm.decimalsText !== TextData.getDefault()) {
                //設置原始內容
                val fallbackPrice = mps?.fallbackPrice
                if(mps != null && fallbackPrice != null && fallbackPrice.isNotEmpty()) {
                    pm.decimalsText.originalText = ""
                }else{
                    pm.decimalsText.originalText = mps?.decimalPart?.toString() ?: ""
                }
                memo[pm.decimalsText.id] = PriceItem(pm, 0x0004, mps)
            }
        }
        return memo
    }

    override fun toString(): String {
        return "ArkRes(rootPath=$rootPath, root=$root," +
                " animation=$animation, images=$images, videos=$videos," +
                " fonts=$fonts, manifest=$manifest, productPrice=$productPrice)"
    }

    /**
     * Same matching as collectFromTree, used as the entry point for product render trees.
     */
    private fun collectFromNode(
        node: RenderParams,
        id: String,
        memo: HashMap<String, List<RenderParams>>
    ) {
        if (node.data !== Data.empty() && node.data.id == id) {
            if (node.children.isNotEmpty()) {
                // On a match, the first child's children are stored, skipping one wrapper level; a
                // childless match stores an empty list.
                memo[id] = node.children[0].children
            } else {
                memo[id] = node.children
            }

        }
        // The search continues below a match, so a deeper node with the same id overwrites the
        // stored list.
        node.children.forEach {
            collectFromTree(it, id, memo)
        }
    }

    private fun collectFromTree(node: RenderParams, id: String, memo: HashMap<String, List<RenderParams>>) {
        if (node.data !== Data.empty() && node.data.id == id) {
            if (node.children.isNotEmpty()) {
                memo[id] = node.children[0].children
            } else {
                memo[id] = node.children
            }

        }
        node.children.forEach {
            collectFromTree(it, id, memo)
        }
    }

    private fun collectFromAnimations(id: String, memo: HashMap<String, List<RenderParams>>) {
        for(anim in animation) {
            for(prod in anim.products) {
                collectFromNode(prod.renderParams, id, memo)
            }
        }
    }

    /**
     * Groups mappings by linkId and fills each text part's display text and child render nodes.
     */
    private fun groupPriceMappings(): Map<String, List<PriceMapping>> {
        if(manifest === Manifest.getDefault() || manifest.priceMappings.isEmpty()) {
            return emptyMap()
        }
        val result = HashMap<String, MutableList<PriceMapping>>()
        manifest.priceMappings.forEach { pm ->
            if (isDigitString(pm.linkId) && productPrice.menuItems.itemsByKey.contains(pm.linkId)) {
                val mps = productPrice.menuItems.itemsByKey[pm.linkId]
                //預設值
                if(mps != null && mps.fallbackPrice != null && mps.fallbackPrice.isNotEmpty()) {
                    pm.currencyText.originalText = ""
                    pm.integerText.originalText = mps.fallbackPrice
                    pm.dotText.originalText = ""
                    pm.decimalsText.originalText = ""
                }else{
                    if(mps != null && mps.decimalPart.isEmpty() == true) {
                        pm.dotText.originalText = ""
                    }else{
                        pm.dotText.originalText = "."
                    }
                    // The currency symbol is fixed here, overwriting any originalText from the
                    // manifest.
                    pm.currencyText.originalText = "¥"
                    pm.integerText.originalText = mps?.wholePrice.toString()
                    pm.decimalsText.originalText = mps?.decimalPart.toString()
                }

                // One memo is shared by all four parts of a mapping, so parts with the same id
                // reuse the first lookup.
                val memo = HashMap<String, List<RenderParams>>()
                collectFromTree(root.entry, pm.currencyText.id, memo)
                // Animation products are searched only when the main tree holds no node with this
                // id.
                if (memo[pm.currencyText.id] == null) {
                    collectFromAnimations(pm.currencyText.id, memo)
                }
                pm.currencyText.children = memo[pm.currencyText.id] ?: emptyList()
                collectFromTree(root.entry, pm.integerText.id, memo)
                if (memo[pm.integerText.id] == null) {
                    collectFromAnimations(pm.integerText.id, memo)
                }
                pm.integerText.children = memo[pm.integerText.id] ?: emptyList()
                collectFromTree(root.entry, pm.dotText.id, memo)
                if (memo[pm.dotText.id] == null) {
                    collectFromAnimations(pm.dotText.id, memo)
                }
                pm.dotText.children = memo[pm.dotText.id] ?: emptyList()
                collectFromTree(root.entry, pm.decimalsText.id, memo)
                if (memo[pm.decimalsText.id] == null) {
                    collectFromAnimations(pm.decimalsText.id, memo)
                }
                pm.decimalsText.children = memo[pm.decimalsText.id] ?: emptyList()
                // Starts a new list when the linkId is absent or its list is empty; otherwise it
                // appends, keeping the manifest order.
                if(result[pm.linkId] == null || (result[pm.linkId]!!.isEmpty() && result[pm.linkId]!!.size < 1)) {
                    val list = ArrayList<PriceMapping>()
                    list.add(pm)
                    result[pm.linkId] = list
                }else{
                    result[pm.linkId]!!.add(pm)
                }
            }
        }
        return result
    }
}
