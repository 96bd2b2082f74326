package app.lookup

import com.dorsazo.data.Lookup
import java.net.InetAddress

/** A lookup node with the addresses its host resolved to. */
class ResolvedNode(val node: Lookup.Node, val addresses: List<InetAddress>)
