/*
 * Parses the whole document into memory in the constructor, then answers XPath queries against it.
 * Each query builds a new XPath object, and every failure comes out as ParserException.
 */
package co.melnoria.components.xparser;

import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Parses an XML document and finds elements in it by XPath.
 */
public class XPathParser {

	private final Document document;

	public XPathParser(Reader reader) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Turns on the JAXP secure-processing feature, which limits resource use while
			// parsing. Entity references are also left unexpanded.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setExpandEntityReferences(false);
			document = factory.newDocumentBuilder().parse(new InputSource(reader));
		} catch (Exception e) {
			// Any failure, such as a malformed document or an I/O error from the reader, becomes
			// ParserException with the original exception as its cause.
			throw new ParserException("Error parsing XML document: " + e.getMessage(), e);
		}
	}

	/**
	 * The first element the expression selects.
	 */
	public XNode evalNode(String expression) {
		try {
			// With NODE the result is the first match in document order, or null when nothing
			// matches.
			Object node = XPathFactory.newInstance().newXPath().evaluate(expression, document, XPathConstants.NODE);
			// A null result and a non-element result, such as an attribute or text node, both give
			// the "No element" error.
			if (!(node instanceof Element)) {
				throw new ParserException("No element found for " + expression, null);
			}
			return new XNode((Element) node);
		} catch (XPathExpressionException e) {
			throw new ParserException("Error evaluating " + expression + ": " + e.getMessage(), e);
		}
	}
}
