/*
 * Checks XPathElement lookups on a small document: misses give null or an empty list, and an
 * element returned by getElements answers relative paths from itself.
 */
package biz.taltara.fuelandconsumerandroid.xpathelement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Test;

import java.util.List;

public class XPathElementTest {
    @Test
    public void missingElementsGiveNullOrAnEmptyListAndLookupsAreRelativeToTheElement() throws Exception {
        XPathElement doc = new XPathElement("<r><store><name>A</name></store><store><name>B</name></store></r>");
        assertNull(doc.getSingleElement("//responseCode"));
        assertEquals(0, doc.getElements("//customerStore").size());
        // The whole document's toString gives null.
        assertNull(doc.toString());
        List<XPathElement> stores = doc.getElements("//store");
        // A relative name from the second store finds B, not the first store's A.
        assertEquals("B", stores.get(1).getSingleElement("name").toString());
        assertNull(stores.get(1).getSingleElement("url"));
        // An absolute path that matches two names returns the first.
        assertEquals("A", doc.getSingleElement("//store/name").toString());
    }
}
