package com.calravio.webtop.server.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Rather than being an operational class, this class represents a simple data
 * container for storing Java objects as nodes in a multiway tree.
 * <p>
 * A node is represented by a MultiwayTree object.
 * <p>
 * A leaf node is represented by a MultiwayTree object with zero or one object
 * in it, and no children.
 * <p>
 * A simple tree is presented below:
 * <pre>
 *       A
 *     / | \
 *    B  C  D
 *   / \
 *  E   F
 *      |
 *      G
 * </pre>
 * <p>
 * The multiway tree being a composite structure represents this nicely:
 * <pre>
 *       &lt;A&gt; 
 *           &lt;B&gt;
 *               &lt;E&gt;&lt;/E&gt;
 *               &lt;F&gt;
 *                   &lt;G&gt;&lt;/G&gt;
 *               &lt;/F&gt;
 *           &lt;/B&gt;
 *           &lt;C&gt;&lt;/C&gt;
 *           &lt;D&gt;&lt;/D&gt;
 *       &lt;/A&gt;
 * </pre>
 * <p>
 * 
 */
public class MultiwayTree
{

    ////////////////
    // FIELDS //
    ////////////////

    private Object m_rootData;

    /**
     * Stays null until the first non-null child is added, so a childless node returns null from
     * getChildNodes, not an empty collection.
     */
    private Collection /*MultiwayTrees*/m_listOfChildren;

    ////////////////////
    // CONSTRUCTORS //
    ////////////////////

    /**
     * Creates a new multiway tree associated with the specified object.
     * 
     * @param a_data the object to be kept as data by this tree.
     * @ensure getRootData() == a_data;
     * 
     */
    public MultiwayTree(Object a_data)
    {
        // this() sets nothing, so the child list is still null after construction.
        this();
        m_rootData = a_data;
    }
    
    /**
     * Creates a new, empty multiway tree.
     * 
     */
    public MultiwayTree()
    {
    }

    /////////////////////////
    // SCOPE OPERATIONS //
    /////////////////////////

    /**
     * Returns the data object associated with this tree.
     * 
     * @return the data object associated with this tree, or null if this tree
     *         does not have any object associated.
     * 
     */
    public Object getRootData()
    {
        return m_rootData;
    }

    /**
     * Does this tree have an object associated with it.
     * 
     * @return true if and only if this tree has an object associated.
     * 
     */
    public boolean hasRootdata()
    {
        return getRootData() != null;
    }

    /**
     * Adds the specified child to this node.
     * <p>
     * 
     * Preference order is based on the order in which this method is called.
     * 
     * @param a_childNode the child to be registered.
     * @ensure getChildNodes().contains(a_childNode);
     * 
     */
    public void add(MultiwayTree a_childNode)
    {
        // Null children are ignored, so the list never holds null. The same node may be added
        // twice, and fill then visits it twice.
        if (a_childNode != null)
        {
            if (m_listOfChildren == null)
            {
                // Created on the first add only, which lets hasChildNodes() treat a non-null list
                // as at least one child.
                m_listOfChildren = new ArrayList();
            }
            m_listOfChildren.add(a_childNode);
        }
    }

    /**
     * Returns all child nodes registered for this node (null if there are
     * none).
     * 
     * @return a collection of tree nodes.
     * 
     */
    public Collection getChildNodes()
    {
        return m_listOfChildren;
    }

    /**
     * Does this node have child nodes registered ?
     * 
     * @return true if and only if this node has one or more child nodes.
     * 
     */
    public boolean hasChildNodes()
    {
        return getChildNodes() != null;
    }

    /**
     * Fills the specified collection with all values encountered in a preorder
     * traversal<br>
     * of the multiway tree and its subtrees. Any MultiwayTree object without a
     * data object<br>
     * associated with it will not be reflected in the collection.
     * 
     * @param a_collection [out] the collection to be filled with values.
     * @invar a_collection != null;
     * @invar a_collection.containsAll(preorder traversal of getChildNodes());
     * 
     */
    public void fill(Collection a_collection)
    {
        // Preorder: this node's data comes before its children, and children follow insertion
        // order. For the tree in the class comment the values come out A, B, E, F, G, C, D. A node
        // without data adds nothing, but its children are still visited.
        if (hasRootdata())
        {
            a_collection.add(getRootData());
        }

        if (hasChildNodes())
        {
            for (Iterator i = getChildNodes().iterator(); i.hasNext();)
            {
                MultiwayTree childNode = (MultiwayTree) i.next();
                // Recursion depth equals tree depth. The tree must contain no cycle, since a node
                // added below its own descendant recurses without end.
                childNode.fill(a_collection);
            }
        }
    }

    
    public String toString()
    {
        // Each node prints as "<" + data + children + ">", and a node without data prints "<null".
        // A with leaf children B and C gives "<A<B><C>>".
        String result = "<" + m_rootData;
        
        if ( m_listOfChildren != null ) {
        	for ( Iterator i = m_listOfChildren.iterator(); i.hasNext(); ) {
        		result += i.next().toString();
        	}
        }
        
        result += ">";
        
        return result;
    }
}
