package com.velledex.web.dom;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Convenience methods for XML processing.
 */
public final class DomHelper {
	/** Attribute name for class. */
	public static final String ATTRNAME_CLASS = "class";
	/** Attribute name for id. */
	public static final String ATTRNAME_ID = "id";
	/** Attribute name for target. */
	public static final String ATTRNAME_TARGET = "target";
	/**
	 * Not instantiatable.
	 */
	private DomHelper() {
		throw new AssertionError(); // Cannot happen.
	}
	/**
	 * Deletes elements with a given tag name.
	 *
	 * @param elem the document to modify
	 * @param tag the tag name to delete
	 * @return the number of deleted elements
	 */
	public static int deleteElementsWithTag(final Document elem,
			final String tag) {
		// Since we are actively deleting elements from the DOM while still
		// iterating through those same matched elements, we need to deal
		// with the fact that the matching collection (returned by
		// getElementsByTagName()) gets shortened during the process.
		// Consequently, that prevents us from using an index through
		// such a collection to match all the elements as they shrink with
		// deletion.  So the search & deletion is repeated with a fresh search.
		int result = 0;
		while (true) {
			// Search for new matches on the most up-to-date DOM.
			NodeList matched = elem.getElementsByTagName(tag);
			if ((matched == null) || (matched.getLength() <= 0)) {
				break; // All done; no more matches.
			} else {
				// Do the removals, counting as we go.
				int currLength = matched.getLength();
				// currLength is fixed before any removal, but the live list shrinks with each one.
				// Later indexes then return null and are skipped, and the outer loop picks those
				// elements up. For example, with 4 matches the first pass removes 2, the second
				// removes 1 and the third removes the last.
				for (int i = 0; i < currLength; i++) {
					Node next = matched.item(i);
					if (next != null) {
						next.getParentNode().removeChild(next);
						result += 1;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Deletes elements matching one or more XPath expressions. Matched
	 * attributes are removed from their elements but not counted.
	 *
	 * @param elem the document to modify
	 * @param xpaths the XPath expressions to match
	 * @return the number of deleted nodes
	 *
	 * @throws XPathExpressionException if an expression is invalid
	 */
	public static int deleteElementsWithXpaths(final Document elem,
			final String[] xpaths) throws XPathExpressionException {
		int result = 0;
		for (String nextXpath : xpaths) {
			NodeList matched = getElementsByXpath(elem, nextXpath);
			for (int j = 0; j < matched.getLength(); j++) {
				Node next = matched.item(j);
				if (next != null) {
					// An Attr has no parent node in the DOM, so it is removed through its owner
					// element and left out of the count.
					if (next instanceof Attr) {
						Attr attr = (Attr) next;
						attr.getOwnerElement().removeAttributeNode(attr);
					} else {
						next.getParentNode().removeChild(next);
						result += 1;
					}
				}
			}
		}
		return result;
	}
	/**
	 * Extracts the latest DOM content in string form.
	 *
	 * @param document the document to serialize
	 * @return the serialized content without an XML declaration
	 *
	 * @throws SAXException if the transformation fails
	 */
	public static String getContent(final Document document)
			throws SAXException {
		StringWriter sw = new StringWriter();
		try {
			Transformer transformer = TransformerFactory.newInstance().
					newTransformer();
			// Without the declaration, the output starts directly with the root markup.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
					"yes");
			transformer.transform(new DOMSource(document),
					new StreamResult(sw));
		} catch (TransformerConfigurationException e) {
			throw new SAXException(e);
		} catch (TransformerException e) {
			throw new SAXException(e);
		}
		return sw.getBuffer().toString();
	}
	/**
	 * Retrieves elements with a certain attribute.
	 *
	 * @param dom the document to search
	 * @param attrname the attribute name
	 * @param attrvalue the attribute value, compared ignoring case
	 * @return the matching elements, in reverse document order
	 */
	public static List<Element> getElementsWithAttr(final Document dom,
			final String attrname, final String attrvalue) {
		List<Element> ret = new ArrayList<Element>();
		NodeList list = dom.getElementsByTagName("*");
		// getElementsByTagName("*") lists elements in document order, so walking it backwards
		// gives the reverse order the Javadoc promises.
		for (int i = list.getLength() - 1; i >= 0; i--) {
			Node next = list.item(i);
			if (next instanceof Element) {
				Element element = (Element) next;
				// hasAttribute is checked first because getAttribute returns an empty string for
				// an absent attribute. Otherwise an empty attrvalue would match every element. A
				// null attrvalue never matches.
				if (element.hasAttribute(attrname) &&
						element.getAttribute(attrname).equalsIgnoreCase(attrvalue)) {
					ret.add(element);
				}
			}
		}
		return ret;
	}
	/**
	 * Retrieves the element of the document matching the class and id of
	 * the given element.
	 *
	 * @param document the document to search
	 * @param elem the element to match
	 * @return the matching element
	 * @throws NotFoundException if no element matches
	 */
	public static Element getElementByElement(final Document document,
			final Element elem) throws NotFoundException {
		List<Element> matches = new LinkedList<Element>();
		String classname = null;
		String idname = null;
		try {
			// A unique class match is returned at once. The id is only consulted when the class
			// matches no element or several.
			classname = getAttr(elem, ATTRNAME_CLASS);
			List<Element> matched = getElementsWithAttr(document,
					ATTRNAME_CLASS, classname);
			if (matched.size() == 1) {
				return matched.get(0);
			}
			if (matched.size() > 0) {
				matches.addAll(matched);
			}
		} catch (NotFoundException ignore) { } // Fine
		try {
			idname = getAttr(elem, ATTRNAME_ID);
			List<Element> matched = getElementsWithAttr(document,
					ATTRNAME_ID, idname);
			if (matched.size() == 1) {
				return matched.get(0);
			}
			if (matched.size() > 0) {
				// Candidates from class and from id are pooled, so an element may appear twice.
				// This does no harm, since the first full match returns.
				matches.addAll(matched);
			}
		} catch (NotFoundException ignore) { } // Fine
		// A candidate here must match both class and id, ignoring case. If elem lacks either
		// attribute, its value stays null, equalsIgnoreCase(null) is false, and the method ends in
		// NotFoundException.
		for (int i = 0; i < matches.size(); i++) {
			Object objMatch = matches.get(i);
			if (objMatch instanceof Element) {
				Element matched = (Element) objMatch;
				String matchClass;
				try {
					matchClass = getAttr(matched, ATTRNAME_CLASS);
					if (matchClass.equalsIgnoreCase(classname)) {
						String matchId = getAttr(matched, ATTRNAME_ID);
						if (matchId.equalsIgnoreCase(idname)) {
							return matched;
						}
					}
				} catch (NotFoundException ignore) {
					// No-op
				}
			}
		}
		throw new NotFoundException("Not matching element: " + elem);
	}
	/**
	 * Retrieves element given an XPath expression.
	 *
	 * @param elem the document to search
	 * @param element the XPath expression
	 * @return the first matching element
	 *
	 * @throws XPathExpressionException if the expression is invalid
	 */
	public static Element getElementByXpath(final Document elem,
			final String element) throws XPathExpressionException {
		Element result = null;
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		// XPath NODE yields the first match in document order, or null when nothing matches. A
		// selected node that is not an Element fails this cast.
		result = (Element) xpath.evaluate(element, elem,
				XPathConstants.NODE);
		return result;
	}
	/**
	 * Retrieves elements given an XPath expression.
	 *
	 * @param elem the document to search
	 * @param element the XPath expression
	 * @return the matching nodes
	 *
	 * @throws XPathExpressionException if the expression is invalid
	 */
	public static NodeList getElementsByXpath(final Document elem,
			final String element) throws XPathExpressionException {
		NodeList result = null;
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		// With no match, the result is an empty list rather than null.
		result = (NodeList) xpath.evaluate(element, elem,
				XPathConstants.NODESET);
		return result;
	}
	/**
	 * Retrieve all specified attributes.
	 *
	 * @param node the node to inspect
	 * @return attribute names mapped to their values
	 */
	public static Map<String, String> getAttrs(final Node node) {
		Map<String, String> result = new HashMap<String, String>();
		try {
			NamedNodeMap map = node.getAttributes();
			for (int i = 0; i < map.getLength(); i++) {
				Attr attr = (Attr) map.item(i);
				try {
					// Only attributes present in the markup are collected, not defaulted ones. An
					// attribute that fails individually is skipped.
					if (attr.getSpecified()) {
						result.put(attr.getName(), attr.getValue());
					}
				} catch (Exception ignore) { // Continue...
				}
			}
		} catch (Exception ignore) {
			// Nodes without attributes yield what was collected so far.
		}
		return result;
	}
	/**
	 * Retrieves a given attribute's value.
	 *
	 * @param nodes the node to inspect
	 * @param attrName the attribute name
	 * @return the attribute value
	 *
	 * @throws NotFoundException if the attribute is not specified
	 */
	public static String getAttr(final Node nodes, final String attrName)
			throws NotFoundException {
		String result = null;
		// Elements use a direct lookup. Other nodes go through the NamedNodeMap variant, which
		// also ends in NotFoundException when the node has no attributes.
		if (nodes instanceof Element) {
			Element element = (Element) nodes;
			try {
				Attr attribute = element.getAttributeNode(attrName);
				if (attribute != null && attribute.getSpecified()) {
					result = attribute.getValue();
				} else {
					throw new NotFoundException("Attribute not specified: "
							+ attrName);
				}
			} catch (Exception ioe) {
				throw new NotFoundException("Attribute not specified: "
						+ attrName);
			}
		} else {
			result = getAttr(nodes.getAttributes(), attrName);
		}
		return result;
	}
	/**
	 * Retrieves a given attribute's value.
	 *
	 * @param map the attributes to search
	 * @param attrName the attribute name
	 * @return the attribute value
	 *
	 * @throws NotFoundException if the attribute is not found
	 */
	public static String getAttr(final NamedNodeMap map,
			final String attrName) throws NotFoundException {
		String result = null;
		boolean found = false;
		try {
			// Stops at the first specified attribute with that name. The name comparison is
			// case-sensitive, unlike the value comparisons elsewhere in this class.
			for (int i = 0; !found && i < map.getLength(); i++) {
				Attr attr = (Attr) map.item(i);
				if (attr.getSpecified()) {
					String currName = attr.getName();
					if (attrName.equals(currName)) {
						found = true;
						result = attr.getValue();
					}
				}
			}
		} catch (Exception ioe) {
			throw new NotFoundException(ioe);
		}
		if (!found) {
			throw new NotFoundException("Attribute not found: " + attrName);
		}
		return result;
	}
	/**
	 * Retrieves DOM title.
	 *
	 * @param dom the document to inspect
	 * @return the trimmed title
	 *
	 * @throws NotFoundException if no title is found
	 */
	public static String getTitle(final Document dom)
			throws NotFoundException {
		String result = null;
		NodeList matchedName = dom.getElementsByTagName("title");
		// The first title with non-empty text wins. If every title's text is empty, the last one
		// read is returned as an empty string instead of throwing.
		for (int i = 0; i < matchedName.getLength(); i++) {
			Node nameNode = matchedName.item(i);
			if (nameNode.getFirstChild() != null) {
				result = nameNode.getFirstChild().getNodeValue();
				if (result.length() > 0) {
					break;
				}
			}
		}
		if (result == null) {
			throw new NotFoundException("No title found");
		}
		return result.trim();
	}
	/**
	 * Determines if attribute exists.
	 *
	 * @param names the attributes to search
	 * @param attr the attribute name
	 * @return true if the attribute is specified
	 */
	public static boolean hasAttr(final NamedNodeMap names, final String attr) {
		try {
			// Any failure, including a null map, is reported as false.
			getAttr(names, attr);
			return true;
		} catch (NotFoundException nfe) {
			return false;
		}
	}
	/**
	 * Retrieves node info, such as name and attribute values.
	 *
	 * @param node the node to describe
	 * @return the node description
	 */
	public static String getNodeInfo(final Node node) {
		StringBuilder result = new StringBuilder("");
		result.append("<").append(node.getNodeName());
		Map<String, String> attrs = getAttrs(node);
		// HashMap order is unspecified, so attributes may appear in any order. Values are written
		// unquoted, for example <a href=x id=y>.
		for (Map.Entry<String, String> nextEntry : attrs.entrySet()) {
			result.append(" ").append(nextEntry.getKey()).append("=").
					append(nextEntry.getValue());
		}
		result.append(">");
		return result.toString();
	}
	/**
	 * Navigate DOM.
	 *
	 * @param toNode the node to start from
	 * @param nodeType the node type to match
	 * @param walker decides which nodes match and which are visited
	 * @return the number of matched nodes
	 */
	public static int walkDom(final Node toNode, final short nodeType,
			final DomWalker walker) {
	    // Pre-order walk returning how many nodes of nodeType the walker accepts. match is only
	    // called for nodes of that type. visitChild, visitSibling and visitParent decide where the
	    // walk may go.
	    int result = 0;
	    Node firstPoint = toNode;
	    Node point = firstPoint;
	    while (point != null) {
	            if ((point.getNodeType() == nodeType)
	                            && (walker.match(point))) {
	                    ++result;
	            }
	            Node next = point.getFirstChild();
	            if (next == null || !walker.visitChild(next)) {
	                    // Climb up until a sibling may be visited.
	                    while (point != null) {
	                            // toNode's own siblings lie outside the walk
	                            next = point == firstPoint ? null : point.getNextSibling();
	                            if (next != null && walker.visitSibling(next)) {
	                                    break;
	                            }
	                            Node parent = point.getParentNode();
	                            // The walk ends when the climb reaches toNode, when visitParent
	                            // refuses, or when a node has no parent. Moving up does not count
	                            // the parent again; only its next sibling is tried.
	                            if (parent != null && (point == firstPoint
	                                            || !walker.visitParent(parent))) {
	                                    point = null;
	                            } else {
	                                    point = parent;
	                            }
	                    }
	                    if (point == null) {
	                            break;
	                    }
	            }
	            point = next;
	    }
	    return result;
	}
}
