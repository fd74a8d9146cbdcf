/*
 * Keeps one shared instance that compiles each distinct XPath string once and returns the stored
 * compiled expression on later requests.
 */
package biz.taltara.fuelandconsumerandroid.xpathelement;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class XPathCache {
	private static XPathCache instance;

	private XPathCache() {
	}

	public static synchronized XPathCache getInstance() {
		if (instance == null) {
			instance = new XPathCache();
		}
		return instance;
	}

	Map<String, XPathExpression> expMap = new HashMap<String, XPathExpression>();

	public XPathExpression compile(String expression)
			throws XPathExpressionException {
		// A string that fails to compile throws before put, so it is tried again on the next call
		// instead of being cached.
		if (!expMap.containsKey(expression)) {
			XPath xtools = XPathFactory.newInstance().newXPath();
			XPathExpression exp = xtools.compile(expression);
			expMap.put(expression, exp);
		}

		return expMap.get(expression);
	}
}
