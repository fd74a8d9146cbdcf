/*
 * Wraps a DOM node, either given or parsed from an XML string, and runs XPath queries against it
 * through the shared compile cache. Each result node is wrapped again, so queries can be chained
 * from results.
 */
package biz.taltara.fuelandconsumerandroid.xpathelement;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XPathElement {
	private Node node;

	public XPathElement(Node node) {
		this.node = node;
	}

	public XPathElement(String xml) throws ParserConfigurationException,
			IOException, SAXException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// never load external entities referenced by the document
		db.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
					throws SAXException, IOException {
				// An empty reader is returned for every referenced entity, so parsing continues as
				// if that entity had no content.
				return new InputSource(new StringReader(""));
			}
		});
		node = db.parse(new InputSource(new StringReader(xml)));

	}

	public List<XPathElement> getElements(String expression)
			throws XPathExpressionException {
		XPathExpression xp = XPathCache.getInstance().compile(expression);
		// NODESET makes evaluate return a NodeList, and an expression whose result cannot become a
		// node set throws here.
		NodeList ls = (NodeList) xp.evaluate(node, XPathConstants.NODESET);
		ArrayList<XPathElement> xLs = new ArrayList<XPathElement>();
		for (int i = 0; i < ls.getLength(); i++) {
			xLs.add(new XPathElement(ls.item(i)));
		}
		return xLs;
	}

	public XPathElement getSingleElement(String expression)
			throws XPathExpressionException {
		List<XPathElement> xLs = getElements(expression);
		// Takes the first match in document order, or null when nothing matches, so callers must
		// check for null.
		return xLs.size() > 0 ? xLs.get(0) : null;
	}

	public Node asNode() {
		return node;
	}

	@Override
	public String toString() {
		return node.getTextContent();
	}
}
