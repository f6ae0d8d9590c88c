package com.pelvonia.hyperion.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A server reply. An XML body is read into dict: each child element of the root is stored under
 * its name as a map that holds the element's attributes under their own names, its text under
 * "content" and its child elements in the same form. Repeated elements become a list of such maps.
 */
public class XMLResponse {

	public interface Creator {
		XMLResponse create(Exception e);
		XMLResponse create(HttpResponse r) throws IOException;
	}

	protected Map<String, Object> dict;
	protected Exception error;
	private int _statusCode;
	private byte[] _content;

	public XMLResponse() {
	}

	/**
	 * The body is read in full here, which frees the requester's connection. parseEntity gets a
	 * copy of it and the bare MIME type, without parameters such as charset.
	 */
	public XMLResponse(HttpResponse aResponse) throws IOException {
		_statusCode = aResponse.getStatusLine().getStatusCode();
		dict = new HashMap<String, Object>();

		HttpEntity entity = aResponse.getEntity();
		if (entity == null)
			return;
		_content = EntityUtils.toByteArray(entity);
		if (_content == null)
			_content = new byte[0];

		Header contentTypeHeader = entity.getContentType();
		String contentType = null;
		if (contentTypeHeader != null) {
			contentType = contentTypeHeader.getValue();
			int pos = contentType.indexOf(';');
			if (pos != -1)
				contentType = contentType.substring(0, pos);
			contentType = contentType.trim().toLowerCase(Locale.US);
		}

		ByteArrayEntity copy = new ByteArrayEntity(_content);
		copy.setContentType(contentTypeHeader);
		copy.setContentEncoding(entity.getContentEncoding());
		parseEntity(copy, contentType);
	}

	public XMLResponse(Exception aError) {
		error = aError;
	}

	/**
	 * Bodies of other types are left out of dict. A body that is not well-formed XML throws.
	 */
	protected void parseEntity(HttpEntity aEntity, String aContentType) throws IOException {
		if (aContentType == null ||
				!(aContentType.equals("text/xml") || aContentType.equals("application/xml") ||
				aContentType.endsWith("+xml")))
			return;

		InputStream input = aEntity.getContent();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setCoalescing(true);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support the feature; continue with its defaults
			}
			Document document = factory.newDocumentBuilder().parse(input);
			addChildElements(dict, document.getDocumentElement(), null);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		} finally {
			input.close();
		}
	}

	private static Map<String, Object> mapFromElement(Element aElement) {
		Map<String, Object> map = new HashMap<String, Object>();
		NamedNodeMap attributes = aElement.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			map.put(attribute.getNodeName(), attribute.getNodeValue());
		}

		StringBuilder text = new StringBuilder();
		boolean hasChildElements = addChildElements(map, aElement, text);
		// The whitespace between child elements is not content.
		if (!hasChildElements || text.toString().trim().length() != 0)
			map.put("content", text.toString());
		return map;
	}

	/**
	 * Returns whether aParent has child elements. Text is collected into aText when it is given.
	 */
	private static boolean addChildElements(Map<String, Object> aMap, Element aParent,
			StringBuilder aText) {
		boolean found = false;
		for (Node node = aParent.getFirstChild(); node != null; node = node.getNextSibling()) {
			short type = node.getNodeType();
			if (type == Node.ELEMENT_NODE) {
				found = true;
				putValue(aMap, node.getNodeName(), mapFromElement((Element) node));
			} else if (aText != null &&
					(type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)) {
				aText.append(node.getNodeValue());
			}
		}
		return found;
	}

	@SuppressWarnings("unchecked")
	private static void putValue(Map<String, Object> aMap, String aKey, Object aValue) {
		Object current = aMap.get(aKey);
		if (current == null) {
			aMap.put(aKey, aValue);
		} else if (current instanceof List) {
			((List<Object>) current).add(aValue);
		} else {
			List<Object> list = new ArrayList<Object>();
			list.add(current);
			list.add(aValue);
			aMap.put(aKey, list);
		}
	}

	public boolean success() {
		return error == null && _statusCode >= 200 && _statusCode < 300;
	}

	public int statusCode() {
		return _statusCode;
	}

	public Exception error() {
		return error;
	}

	public byte[] content() {
		return _content;
	}

	/**
	 * Returns dict[aKey] followed along aPath, whose parts are separated by '/'. For example
	 * ("status", "content") gives the text of the status element. Where a value is a list, the
	 * result is the list of each entry's value. Null when a part is missing.
	 */
	public Object valueForKeyPath(String aKey, String aPath) {
		if (dict == null)
			return null;

		Object value = dict.get(aKey);
		if (aPath == null)
			return value;
		for (String name : aPath.split("/")) {
			value = valueForName(value, name);
		}
		return value;
	}

	private static Object valueForName(Object aValue, String aName) {
		if (aValue instanceof Map) {
			return ((Map<?, ?>) aValue).get(aName);
		} else if (aValue instanceof List) {
			List<Object> values = new ArrayList<Object>();
			for (Object entry : (List<?>) aValue) {
				values.add(valueForName(entry, aName));
			}
			return values;
		}
		return null;
	}
}
