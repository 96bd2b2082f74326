package app.base;

import node.PlayerNode;

public abstract class BaseListener extends PlayerNode.PlayerNodeBase {

    /**
     * Builds the base node with a null first argument and zero.
     */
    protected BaseListener() {
        super(null, 0);
    }
}
