package com.velledex.web.dom;

import org.w3c.dom.Node;

/**
 * Decides, for DomHelper.walkDom, which nodes match and where the walk may go.
 */
public interface DomWalker {
    /** Whether the node, of the walked node type, counts as a match. */
    boolean match(Node node);

    /** Whether the walk may go down to this first child. */
    boolean visitChild(Node node);

    /** Whether the walk may go on to this next sibling. */
    boolean visitSibling(Node node);

    /** Whether the walk may climb back to this parent. */
    boolean visitParent(Node node);
}
