/*
 * Tests the DOM helpers against one small HTML page: lookups by XPath, attribute and element, then
 * deletions, serialisation and a counted walk. Each test builds its own Document from PAGE, since
 * the second test changes the tree.
 */
package com.velledex.web.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.LibrarySetup;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DomTest {
    /**
     * Two divs carry class values that differ only in case, and the title has spaces on both
     * sides, so the tests can check case handling and trimming.
     */
    private static final String PAGE = "<html><head><title> My Page </title></head><body>"
            + "<div id='main' class='box'><p>one</p><p>two</p><a href='x' target='_blank'>link</a></div>"
            + "<div class='BOX'>other</div></body></html>";

    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    @Test
    public void queriesHtmlAsADomByXpathAttributeAndElement() throws Exception {
        Document doc = DocFactory.newInstance(PAGE, true);
        // The title text " My Page " comes back trimmed.
        assertEquals("My Page", DomHelper.getTitle(doc));
        Element main = DomHelper.getElementByXpath(doc, "//div[@id='main']");
        assertEquals("box", DomHelper.getAttr(main, DomHelper.ATTRNAME_CLASS));
        assertEquals(2, DomHelper.getElementsByXpath(doc, "//div[@id='main']/p").getLength());
        // A miss by XPath yields null, whereas getAttr below throws NotFoundException for a
        // missing attribute.
        assertNull(DomHelper.getElementByXpath(doc, "//table"));

        // Both 'box' and 'BOX' match, so the value comparison ignores case; the test expects the
        // second div first.
        List<Element> boxes = DomHelper.getElementsWithAttr(doc, "class", "box");
        assertEquals("other", boxes.get(0).getTextContent());
        assertEquals(main, boxes.get(1));
        assertEquals(main, DomHelper.getElementByElement(doc, main));
        Element link = (Element) main.getElementsByTagName("a").item(0);
        assertEquals(Map.of("href", "x", "target", "_blank"), DomHelper.getAttrs(link));
        // Attribute names, unlike the class value above, are matched with case.
        assertTrue(DomHelper.hasAttr(link.getAttributes(), "target"));
        assertFalse(DomHelper.hasAttr(link.getAttributes(), "TARGET"));
        try {
            DomHelper.getAttr(link, "title");
            throw new AssertionError("an attribute that is not there");
        } catch (NotFoundException expected) {
            // not specified
        }

        HttpResponse response = new HttpResponse("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n");
        response.setBody(PAGE.getBytes(StandardCharsets.UTF_8));
        // Here the document is built from the response's body rather than from a string.
        assertEquals("My Page", DomHelper.getTitle(DocFactory.newInstance(response, true)));
    }

    @Test
    public void editsTheDomAndWalksIt() throws Exception {
        Document doc = DocFactory.newInstance(PAGE, true);
        // The number returned counts the elements removed, here both p elements.
        assertEquals(2, DomHelper.deleteElementsWithTag(doc, "p"));
        // Selecting an attribute removes it, since the serialised link below has no target, yet it
        // adds nothing to the count.
        assertEquals(0, DomHelper.deleteElementsWithXpaths(doc, new String[] { "//a/@target" }));
        // Counts add up over the XPaths; //table matches nothing, so the total is 1.
        assertEquals(1, DomHelper.deleteElementsWithXpaths(doc, new String[] { "//div[@class='BOX']", "//table" }));
        String content = DomHelper.getContent(doc);
        // getContent writes attributes in double quotes, whatever quotes the source used.
        assertTrue(content, content.contains("<a href=\"x\">link</a>"));
        assertFalse(content.contains("other"));

        assertEquals(6, walk(doc.getDocumentElement(), null)); // html, head, title, body, div, a
        assertEquals(3, walk(doc.getDocumentElement(), "body")); // no further than the refused sibling
        assertEquals(2, walk(doc.getElementsByTagName("head").item(0), null)); // head, title: not body, its sibling
        try {
            DomHelper.getTitle(DocFactory.newInstance("<p>untitled</p>", true));
            throw new AssertionError("a title in a page without one");
        } catch (NotFoundException expected) {
            // none
        }
    }

    /** Counts the elements that a walk from the node reaches, not visiting the sibling named refused. */
    private static int walk(Node from, String refused) {
        // walkDom returns how many nodes of the given type match; match accepts every node, so the
        // result counts every element reached. With refused null, equals(null) is false and no
        // sibling is refused.
        return DomHelper.walkDom(from, Node.ELEMENT_NODE, new DomWalker() {
            @Override
            public boolean match(Node node) {
                return true;
            }

            @Override
            public boolean visitChild(Node node) {
                return true;
            }

            @Override
            public boolean visitSibling(Node node) {
                return !node.getNodeName().equals(refused);
            }

            @Override
            public boolean visitParent(Node node) {
                return true;
            }
        });
    }
}
