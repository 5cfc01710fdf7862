/*
 * Walks the body that jsoup parses from the fragment and appends text nodes in document order. br
 * writes a newline directly, and block elements call newLine on entry and exit. The spaces and
 * tabs left around line breaks are then stripped and the result is trimmed.
 */
package co.melnoria.plantview.local.components.hotspots.csv.export;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Turns HTML notes into plain text: text is kept, br and block elements become line breaks, all
 * markup is dropped and entities are decoded.
 */
public class HtmlToPlainText {

	public static String format(String html) {
		StringBuilder text = new StringBuilder();
		NodeTraversor.traverse(new NodeVisitor() {
			@Override
			public void head(Node node, int depth) {
				if (node instanceof TextNode) {
					text.append(((TextNode) node).text());
				} else if ("br".equals(node.nodeName())) {
					text.append('\n');
				} else if (isBlock(node)) {
					newLine(text);
				}
			}

			@Override
			public void tail(Node node, int depth) {
				if (isBlock(node)) newLine(text);
			}
		}, Jsoup.parseBodyFragment(html).body());
		// Example: "<p>a</p> <p>b</p>" builds "a\n \nb\n". The regex collapses "\n " and "\n" to
		// "\n\n", and trim gives "a\n\nb".
		return text.toString().replaceAll("[ \\t]*\\n[ \\t]*", "\n").trim();
	}

	private static boolean isBlock(Node node) {
		// The traversal root is body itself, so it is excluded and never adds breaks of its own.
		return node instanceof Element && ((Element) node).isBlock() && !"body".equals(node.nodeName());
	}

	private static void newLine(StringBuilder text) {
		// Breaks only after text that does not already end in one, so nested blocks do not stack
		// blank lines and the output never starts with a break.
		if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') text.append('\n');
	}
}
