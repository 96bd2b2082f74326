/*
 * Resolves a Lookup.Node into a ResolvedNode, reporting failure as NetCoreException.
 */
package com.dorsazo.net;

import com.dorsazo.data.Lookup;

import app.lookup.ResolvedNode;

public interface NodeResolver {
    ResolvedNode resolve(Lookup.Node node) throws NetCoreException;
}
