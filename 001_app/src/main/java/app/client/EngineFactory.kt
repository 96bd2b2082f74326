/*
 * Runs builderAction on a JsonBuilder seeded from from, returning a ConfiguredEngine of its
 * results.
 */
package app.client

fun build(from: Json = Json.Default, builderAction: JsonBuilder.() -> Unit): Json {
    val builder = JsonBuilder(from)
    builder.builderAction()
    val configuration = builder.buildConfiguration()
    return ConfiguredEngine(configuration, builder.module)
}
