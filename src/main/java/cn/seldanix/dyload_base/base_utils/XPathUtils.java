package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XPathUtils
{
    private static final String TAG = "XPathUtils";

    /**
     * The DOM of the XML at url (e.g. "file:///dir/a.xml"), null when it can't be read or parsed.
     */
    public static Document parseXml(String url)
    {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url);
        } catch (Exception e) {
            Log.e(TAG, "parseXml(): " + url + " " + e);
            return null;
        }
    }

    /**
     * The first node the XPath expression selects, null when none does.
     */
    public static Node getNode(Document doc, String xpath)
    {
        try {
            return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODE);
        } catch (Exception e) {
            Log.e(TAG, "getNode(): " + xpath + " " + e);
            return null;
        }
    }

    /**
     * The trimmed text of the first node the XPath expression selects, null when none does.
     */
    public static String getNodeTextContent(Document doc, String xpath)
    {
        Node node = getNode(doc, xpath);
        return node == null ? null : node.getTextContent().trim();
    }

    /**
     * The document as XML text, cut to its first 512 bytes (UTF-8).
     */
    public static String convXmlToStringCut512Byte(Document doc)
    {
        try {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            return new String(bytes, 0, Math.min(bytes.length, 512), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
