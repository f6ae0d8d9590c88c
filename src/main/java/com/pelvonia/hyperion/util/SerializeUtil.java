/*
 * Converts lists and maps to and from small XML documents, plus a comma-separated text form for
 * integer lists. Each XML serializer walks its collection with an Android XmlSerializer writing
 * UTF-8. Each XML deserializer runs a namespace-aware SAX parse with a private handler that
 * rebuilds the collection from start-element, text and end-element events. Writers and handlers
 * share the element-name constants below, so data stays readable only while both sides use the
 * same tag names. Most public methods report failure by logging under TAG and returning null or
 * false, while the OutputStream overloads pass exceptions to their caller. The serializers that
 * return bytes or a string return null for a null or empty collection instead of writing an empty
 * document.
 */
package com.pelvonia.hyperion.util;

import android.util.Log;
import android.util.Xml;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class SerializeUtil {
    /**
     * Used only as the log tag for every failure message in this class.
     */
    private static final String TAG = "Twitcal.ArraySerializer";

    // string array
    private static final String E_STRINGS = "strings";
    /**
     * Wraps one element of a string list, a long list, or the string list held as a value inside a
     * typed map, so three formats and three handlers share this one name.
     */
    private static final String E_ITEM = "item";

    // long array
    private static final String E_LONGS = "longs";

    // string map
    private static final String E_MAPS = "maps";
    /**
     * Holds one key element and at most one value element. The handlers create a pending entry
     * when it opens and commit it to the map when it closes.
     */
    private static final String E_ENTRY = "entry";
    /**
     * Used only by the map-array format, where each map element holds the entries of one map and
     * the root is still E_MAPS.
     */
    private static final String E_MAP = "map";
    private static final String E_KEY = "key";
    private static final String E_VALUE = "value";

    // typed map
    private static final String E_STRING = "string";
    /**
     * In typed maps the value's tag records its Java type, so a Long comes back as a Long and an
     * Integer as an Integer. For example, 7 stored as an Integer is written as <int>7</int>, not
     * <long>7</long>.
     */
    private static final String E_LONG = "long";
    private static final String E_INTEGER = "int";
    private static final String E_BOOLEAN = "boolean";

    /**
     * Collects the text of every item element, in document order, into a fresh list. The root
     * element's name is never checked, so any root whose children are item elements is accepted.
     */
    private static class StringArrayHandler extends DefaultHandler {
        private List<String> _array;
        /**
         * Holds the text seen since the last element ended. It is cleared only at element ends, so
         * the text of an item is everything between the previous end tag and its own end tag. The
         * writers below put no whitespace between tags, so what they write reads back exactly.
         */
        private StringBuilder _builder = new StringBuilder();

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            // A SAX parser may deliver one text node in several characters calls, so the chunks
            // are appended here and read as a whole only when the element ends.
            _builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);
            // The match is on localName, which the parser fills reliably only because the factory
            // is namespace-aware. It is case-insensitive, so ITEM also counts. An item with no
            // text yields "", never null.
            if (localName.equalsIgnoreCase(E_ITEM)) {
                _array.add(_builder.toString());
            }
            // Cleared after every end tag, including the root, so text from one element never
            // leaks into the next item.
            _builder.setLength(0);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            // A new list per document means a parse always starts from an empty list, and an empty
            // strings root yields an empty list rather than null.
            _array = new ArrayList<String>();
        }

        public List<String> getStringArray() {
            // Returns null if no document has been parsed yet, because the list is created only in
            // startDocument.
            return _array;
        }
    }

    /**
     * Reads a string list from a file written by serializeStringArray(List, File). A parser
     * configuration, XML or I/O failure, including a missing file, is logged and turns into a null
     * result.
     */
    public static List<String> deserializeStringArray(File file) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Needed so that handlers receive a filled localName, which they use for every tag match.
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            StringArrayHandler content_handler = new StringArrayHandler();
            reader.setContentHandler(content_handler);
            InputSource source = new InputSource(new FileInputStream(file));
            // The parse runs the handler's callbacks synchronously, so the list is complete when
            // this returns.
            reader.parse(source);
            return content_handler.getStringArray();
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize string array", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize string array", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize string array", e);
        }
        return null;
    }

    /**
     * Same as the file overload but reads from memory. A null array returns null at once, which
     * mirrors serializeStringArray(List) returning null for an empty list, so an empty list
     * round-trips to null rather than to an empty list.
     */
    public static List<String> deserializeStringArray(byte[] data) {
        if (data == null)
            return null;
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            StringArrayHandler content_handler = new StringArrayHandler();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(content_handler);
            InputSource source = new InputSource(stream);
            reader.parse(source);
            return content_handler.getStringArray();
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize string array", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize string array", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize string array", e);
        }
        return null;
    }

    /**
     * Produces the bytes of a strings document, for example ["a","b"] gives
     * <strings><item>a</item><item>b</item></strings> after the XML declaration. A null or empty
     * list gives null without building any document.
     */
    public static byte[] serializeStringArray(List<String> array) {
        if (array == null || array.size() == 0)
            return null;
        boolean result;
        byte[] bytes;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The stream overload does all the writing. Its result is true whenever it completes,
            // so null from this method comes from the empty check or from one of the caught
            // exceptions.
            result = SerializeUtil.serializeStringArray(array, output);
            bytes = output.toByteArray();
            // toByteArray is taken before close, and closing a ByteArrayOutputStream does not
            // discard its buffer, so the order is harmless either way.
            output.close();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to serialize string array", e);
            return null;
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to serialize string array", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize string array", e);
            return null;
        }
        if (!result) {
            return null;
        }
        return bytes;
    }

    /**
     * Writes the list to a file, creating or overwriting it, and returns false after logging if
     * opening, writing or closing fails. Unlike the byte overload, it has no empty check, so an
     * empty list writes a document with an empty strings root.
     */
    public static boolean serializeStringArray(List<String> array, File file) {
        try {
            BufferedOutputStream output = new BufferedOutputStream(
                    new FileOutputStream(file));
            try {
                // The return value is decided first, and the finally block then closes the
                // buffered stream, which flushes it to the file. An IOException from close is
                // caught below and turns the result into false.
                return SerializeUtil.serializeStringArray(array, output);
            } finally {
                output.close();
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to serialize string array : "
                    + file.getAbsolutePath(), e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to serialize string array : "
                    + file.getAbsolutePath(), e);
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize string array : "
                    + file.getAbsolutePath(), e);
        }
        return false;
    }

    /**
     * Core writer shared by the byte and file overloads. It writes the declaration, a strings root
     * and one item per element in iteration order, then ends the document. It always returns true
     * when it finishes, and any serializer failure surfaces as one of the declared exceptions.
     */
    public static boolean serializeStringArray(List<String> array,
                                               OutputStream output) throws IllegalArgumentException,
            IllegalStateException, IOException {
        XmlSerializer serializer = Xml.newSerializer();
        // The same encoding is named in the declaration on the next line, so the bytes and the
        // declared encoding match when a SAX parser reads them back.
        serializer.setOutput(output, "utf-8");
        // The second argument marks the document standalone in its XML declaration.
        serializer.startDocument("utf-8", true);
        serializer.startTag(null, E_STRINGS);
        for (String i : array) {
            serializer.startTag(null, E_ITEM);
            // The serializer escapes markup characters such as < and &, so item text may contain
            // them and still parse back to the same string.
            serializer.text(i);
            serializer.endTag(null, E_ITEM);
        }
        serializer.endTag(null, E_STRINGS);
        serializer.endDocument();
        return true;
    }

    /**
     * Parses a comma-separated list such as "3,14,15" into [3, 14, 15]. A token that is not an int
     * is logged and skipped rather than failing the whole call, so "3,x,15" gives [3, 15].
     */
    public static List<Integer> deserializeIntegerArray(String s) {
        if (s == null)
            return null;
        List<Integer> array = new ArrayList<Integer>();

        // StringTokenizer never returns empty tokens, so "3,,15" and ",3,15," both give [3, 15].
        // Tokens are not trimmed, so "3, 15" logs a failure for " 15" and gives [3].
        StringTokenizer tokenizer = new StringTokenizer(s, ",");
        while (tokenizer.hasMoreTokens()) {
            String str = tokenizer.nextToken();
            try {
                int i = Integer.parseInt(str);
                array.add(i);
            } catch (NumberFormatException e) {
                Log.e(TAG, "failed to deserialize integer array", e);
            }
        }
        // A null input gives null, while "" gives an empty list. serializeIntegerArray writes
        // null, never "", for an empty list.
        return array;
    }

    /**
     * Joins the values with commas and no spaces, for example [1, -2, 30] gives "1,-2,30", which
     * deserializeIntegerArray reads back to the same list. A null or empty list gives null.
     */
    public static String serializeIntegerArray(List<Integer> array) {
        if (array == null || array.size() == 0)
            return null;
        StringBuffer s = new StringBuffer();
        for (int i : array) {
            // A comma goes in front of every element except the first. Since every appended int
            // adds at least one character, a non-zero length means something was already written.
            if (s.length() > 0)
                s.append(',');
            s.append(i);
        }
        return s.toString();
    }

    /**
     * Works like StringArrayHandler, but converts each item's text to a long when the item ends,
     * so the list holds Long values in document order.
     */
    private static class LongArrayHandler extends DefaultHandler {
        private List<Long> _array;
        private StringBuilder _builder = new StringBuilder();

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            _builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);
            if (localName.equalsIgnoreCase(E_ITEM)) {
                // Long.parseLong throws NumberFormatException, which is not a SAXException. It
                // leaves reader.parse unchanged, which is why deserializeLongArray catches it
                // separately. An item such as "" or "1.5" aborts the whole parse.
                _array.add(Long.parseLong(_builder.toString()));
            }
            _builder.setLength(0);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            _array = new ArrayList<Long>();
        }

        public List<Long> getLongArray() {
            return _array;
        }
    }

    /**
     * Rebuilds a list of longs from bytes written by serializeLongArray. A null input, or any
     * parse, format or I/O failure, gives null rather than a partial list.
     */
    public static List<Long> deserializeLongArray(byte[] data) {
        if (data == null)
            return null;
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            LongArrayHandler content_handler = new LongArrayHandler();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(content_handler);
            InputSource source = new InputSource(stream);
            reader.parse(source);
            return content_handler.getLongArray();
        } catch (NumberFormatException e) {
            Log.e(TAG, "failed to deserialize long array", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize long array", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize long array", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize long array", e);
        }
        return null;
    }

    /**
     * Writes a longs root with one decimal item per value. For example [1, -2] gives
     * <longs><item>1</item><item>-2</item></longs> after the declaration. A null or empty list
     * gives null.
     */
    public static byte[] serializeLongArray(List<Long> array) {
        if (array == null || array.size() == 0)
            return null;
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            serializer.setOutput(output, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, E_LONGS);
            for (long i : array) {
                serializer.startTag(null, E_ITEM);
                serializer.text(String.valueOf(i));
                serializer.endTag(null, E_ITEM);
            }
            serializer.endTag(null, E_LONGS);
            serializer.endDocument();
            // The document is complete after endDocument, so the bytes are copied out here. Any
            // serializer failure before this point skips to the catches and yields null.
            byte[] data = output.toByteArray();
            output.close();
            return data;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to serialize long array", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to serialize long array", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize long array", e);
        }
        return null;
    }

    // map ///////////////////////////////

    private static class StringMapHandler extends DefaultHandler {
        /**
         * Rebuilds a map of strings from a maps document. Entry start creates a pending MapEntry,
         * key and value ends fill it from the text buffer, and entry end puts it into this map.
         * Tags outside an entry are ignored, apart from key and value, which throw. The map is
         * created in startDocument, so it is null until a parse starts.
         */
        private Map<String, String> _map;

        /**
         * Holds the key and value of the entry being read. Both stay null until their elements
         * end, and a null value is what an entry without a value element stores.
         */
        private static class MapEntry {
            private String _key;
            private String _value;
        }

        /**
         * Non-null only between an entry's start and end tags. The key and value checks use this
         * to reject those tags anywhere outside an entry.
         */
        private MapEntry _entry;
        private StringBuilder _builder = new StringBuilder();

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            _builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);
            // A key is required, but an empty key element gives "" and passes this check. A
            // missing value leaves null, so <entry><key>a</key></entry> stores "a" mapped to null.
            if (localName.equalsIgnoreCase(E_ENTRY)) {
                if (_entry._key == null) {
                    throw new SAXException(
                            "missing <key> within <entry>");
                }
                // HashMap.put keeps the last value for a repeated key, so duplicate entries do not
                // fail. The later one wins.
                _map.put(_entry._key, _entry._value);
                _entry = null;
            } else if (localName.equalsIgnoreCase(E_KEY)) {
                if (_entry == null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                _entry._key = _builder.toString();
            } else if (localName.equalsIgnoreCase(E_VALUE)) {
                if (_entry == null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                _entry._value = _builder.toString();
            }
            _builder.setLength(0);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            this._map = new HashMap<String, String>();
        }

        @Override
        public void startElement(String uri, String localName, String name,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
            if (localName.equalsIgnoreCase(E_ENTRY)) {
                // Starting a new entry replaces any pending one, so the entry fields never carry
                // over from one entry to the next.
                this._entry = new MapEntry();
            }
        }

        public Map<String, String> getStringMap() {
            return _map;
        }
    }

    /**
     * Parses bytes from serializeStringMap into a HashMap, so the original iteration order is not
     * kept. A missing key, a key or value outside an entry, or malformed XML is logged and gives
     * null.
     */
    public static Map<String, String> deserializeStirngMap(byte[] data) {
        if (data == null)
            return null;
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            StringMapHandler content_handler = new StringMapHandler();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(content_handler);
            InputSource source = new InputSource(stream);
            reader.parse(source);
            return content_handler.getStringMap();
        } catch (NumberFormatException e) {
            Log.e(TAG, "failed to deserialize string map", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize string map", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize string map", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize string map", e);
        }
        return null;
    }

    /**
     * Writes one entry per mapping, in the map's iteration order. For example {"a":"1","b":null}
     * gives <maps><entry><key>a</key><value>1</value></entry><entry><key>b</key></entry></maps>
     * after the declaration. A null or empty map gives null.
     */
    public static byte[] serializeStringMap(Map<String, String> map) {
        if (map == null || map.size() == 0)
            return null;
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            serializer.setOutput(output, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, E_MAPS);
            for (Entry<String, String> i : map.entrySet()) {
                serializer.startTag(null, E_ENTRY);

                serializer.startTag(null, E_KEY);
                serializer.text(i.getKey());
                serializer.endTag(null, E_KEY);

                // A null value is written by leaving the value element out. deserializeStirngMap
                // then stores null for that key, so the mapping survives the round trip.
                if (i.getValue() != null) {
                    serializer.startTag(null, E_VALUE);
                    serializer.text(i.getValue());
                    serializer.endTag(null, E_VALUE);
                }

                serializer.endTag(null, E_ENTRY);
            }
            serializer.endTag(null, E_MAPS);
            serializer.endDocument();
            byte[] data = output.toByteArray();
            output.close();
            return data;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to serialize string map", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to serialize string map", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize string map", e);
        }
        return null;
    }

    // typed map ////////////////////////////////////////////////////////////////

    private static class StringObjectMapHandler extends DefaultHandler {
        /**
         * Rebuilds a map whose values are String, Long, Integer, Boolean or a list of strings.
         * startElement checks where each tag may appear and opens lists, and endElement converts
         * the buffered text by the tag's type and commits entries. Parsing stops with an exception
         * at the first misplaced tag.
         */
        private Map<String, Object> _map;

        /**
         * The value is null until a typed element ends, or until a strings element opens, at which
         * point it becomes an empty ArrayList. That non-null state is what the duplicate-value
         * checks test.
         */
        private static class MapEntry {
            private String _key;
            private Object _value;
        }

        private MapEntry _entry;
        private StringBuilder _builder = new StringBuilder();

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            _builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);
            // Commits the pending entry. The key check guards against an entry with no key, and an
            // entry with a key but no typed value stores null, which is how
            // serializeStringObjectMap's unsupported value types come back.
            if (localName.equalsIgnoreCase(E_ENTRY)) {
                if (_entry._key == null) {
                    throw new SAXException(
                            "missing <key> within <entry>");
                }
                _map.put(_entry._key, _entry._value);
                _entry = null;
            } else if (localName.equalsIgnoreCase(E_KEY)) {
                if (_entry == null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                _entry._key = _builder.toString();
            } else if (localName.equalsIgnoreCase(E_STRING)) {
                // The end-tag check repeats the start-tag check. A value element that closes after
                // another value was set in between fails here too.
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                _entry._value = _builder.toString();
            } else if (localName.equalsIgnoreCase(E_LONG)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                // Long.parseLong throws NumberFormatException, which escapes the parse and is
                // caught by the deserializers, so one bad number loses the whole map.
                _entry._value = Long.parseLong(_builder.toString());
            } else if (localName.equalsIgnoreCase(E_INTEGER)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                // A value outside the int range fails here even though it would fit a long, for
                // example <int>3000000000</int> gives a NumberFormatException and a null result.
                _entry._value = Integer.parseInt(_builder.toString());
            } else if (localName.equalsIgnoreCase(E_BOOLEAN)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                // Boolean.parseBoolean never throws: "true" in any letter case gives true and
                // every other text, including "yes" or "", gives false.
                _entry._value = Boolean.parseBoolean(_builder.toString());
            } else if (localName.equalsIgnoreCase(E_ITEM)) {
                // Items are allowed only once a strings element has put a list into the entry's
                // value. Each item's text is appended in document order.
                if (_entry == null || (_entry._value instanceof List) == false) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                ((List<String>) _entry._value).add(_builder.toString());
            }
            _builder.setLength(0);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            this._map = new HashMap<String, Object>();
        }

        @Override
        public void startElement(String uri, String localName, String name,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
            // Checks placement as each tag opens, before its text is read, so a second key or
            // value element in one entry is rejected as soon as it starts.
            if (localName.equalsIgnoreCase(E_ENTRY)) {
                this._entry = new MapEntry();
            } else if (localName.equalsIgnoreCase(E_KEY)) {
                // A key may appear only inside an entry and only once in it, so
                // <entry><key>a</key><key>b</key></entry> is rejected.
                if (_entry == null || _entry._key != null)
                    throw new SAXException("unexcpected <" + localName
                            + ">");
            } else if (localName.equalsIgnoreCase(E_STRING)) {
                // Each scalar value tag needs an open entry with no value yet, which limits an
                // entry to one typed value.
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
            } else if (localName.equalsIgnoreCase(E_LONG)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
            } else if (localName.equalsIgnoreCase(E_INTEGER)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
            } else if (localName.equalsIgnoreCase(E_BOOLEAN)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
            } else if (localName.equalsIgnoreCase(E_STRINGS)) {
                if (_entry == null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                // The list is created when strings opens, so an empty strings element still gives
                // an empty list rather than null, and the following items have somewhere to go.
                _entry._value = new ArrayList<String>();
            } else if (localName.equalsIgnoreCase(E_ITEM)) {
                if (_entry == null || (_entry._value instanceof List) == false) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
            }
        }

        public Map<String, Object> getStringObjectMap() {
            return _map;
        }
    }

    /**
     * Reads a typed map from a file written by serializeStringObjectMap(Map, File). A bad number,
     * misplaced tag, malformed XML or I/O failure, including a missing file, is logged and gives
     * null.
     */
    public static Map<String, Object> deserializeStirngObjectMap(File file) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            StringObjectMapHandler content_handler = new StringObjectMapHandler();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(content_handler);
            InputSource source = new InputSource(new FileInputStream(file));
            reader.parse(source);
            return content_handler.getStringObjectMap();
        } catch (NumberFormatException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        }
        return null;
    }

    /**
     * Same as the file overload but reads from memory, and a null array gives null without
     * parsing. The map comes back as a HashMap, and any collection value comes back as an
     * ArrayList of strings.
     */
    public static Map<String, Object> deserializeStirngObjectMap(byte[] bytes) {
        if (bytes == null)
            return null;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            StringObjectMapHandler content_handler = new StringObjectMapHandler();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(content_handler);
            InputSource source = new InputSource(new ByteArrayInputStream(
                    bytes));
            reader.parse(source);
            return content_handler.getStringObjectMap();
        } catch (NumberFormatException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize string/object map", e);
        }
        return null;
    }

    /**
     * Writes the typed map into memory and returns the bytes, or null when the map is null or
     * empty, when a collection holds a non-string, or when an IOException occurs. Other exceptions
     * from the serializer are not caught here and reach the caller.
     */
    public static byte[] serializeStringObjectMap(Map<String, Object> map) {
        if (map == null || map.size() == 0)
            return null;
        boolean result;
        byte[] bytes;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // A false result means writing stopped at a collection with a non-string element. The
            // partial bytes are then dropped by the check below.
            result = SerializeUtil.serializeStringObjectMap(map, output);
            bytes = output.toByteArray();
            output.close();
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize string/object map", e);
            return null;
        }
        if (!result) {
            return null;
        }
        return bytes;
    }

    /**
     * Writes the typed map to a file and closes the buffered stream in finally, which flushes it.
     * The result is false after an IOException from opening, writing or closing, or when the core
     * writer meets a non-string collection element.
     */
    public static boolean serializeStringObjectMap(Map<String, Object> map,
                                                   File file) {
        try {
            BufferedOutputStream output = new BufferedOutputStream(
                    new FileOutputStream(file));
            try {
                return SerializeUtil.serializeStringObjectMap(map, output);
            } finally {
                output.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize string/object map: "
                    + file.getAbsolutePath(), e);
        }
        return false;
    }

    /**
     * Core typed-map writer. Each entry gets a key element and then one element named after the
     * value's type. It returns false as soon as a collection holds a non-string element, and true
     * otherwise.
     */
    public static boolean serializeStringObjectMap(Map<String, Object> map,
                                                   OutputStream output) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(output, "utf-8");

        serializer.startDocument("utf-8", true);
        serializer.startTag(null, E_MAPS);

        for (Entry<String, Object> entry : map.entrySet()) {
            serializer.startTag(null, E_ENTRY);

            serializer.startTag(null, E_KEY);
            serializer.text(entry.getKey());
            serializer.endTag(null, E_KEY);

            Object o = entry.getValue();
            // Dispatch is by runtime type, so the tag records whether a number was a Long or an
            // Integer. For example {"n": 5L} gives <entry><key>n</key><long>5</long></entry>.
            if (o instanceof String) {
                serializer.startTag(null, E_STRING);
                serializer.text((String) o);
                serializer.endTag(null, E_STRING);
            } else if (o instanceof Long) {
                serializer.startTag(null, E_LONG);
                serializer.text(String.valueOf((Long) o));
                serializer.endTag(null, E_LONG);
            } else if (o instanceof Integer) {
                serializer.startTag(null, E_INTEGER);
                serializer.text(String.valueOf((Integer) o));
                serializer.endTag(null, E_INTEGER);
            } else if (o instanceof Boolean) {
                serializer.startTag(null, E_BOOLEAN);
                serializer.text(String.valueOf((Boolean) o));
                serializer.endTag(null, E_BOOLEAN);
            } else if (o instanceof Collection<?>) {
                serializer.startTag(null, E_STRINGS);
                for (Object i : (Collection<?>) o) {
                    if (i instanceof String == false) {
                        Log.e(TAG,
                                "failed to serialize string/object map: unsupported type of array");
                        // Returns without closing the open tags or ending the document. The
                        // callers treat false as failure and do not use what was written.
                        return false;
                    }
                    serializer.startTag(null, E_ITEM);
                    serializer.text((String) i);
                    serializer.endTag(null, E_ITEM);
                }
                serializer.endTag(null, E_STRINGS);
            }

            // A value of any other type, or null, falls through all the branches and leaves the
            // entry with only its key. For example {"f": 1.5} reads back as "f" mapped to null.
            serializer.endTag(null, E_ENTRY);
        }
        serializer.endTag(null, E_MAPS);
        serializer.endDocument();
        return true;
    }

    // array of typed map
    private static class StringObjectMapArrayHandler extends DefaultHandler {
        /**
         * Collects one map per map element in document order. It is created in startDocument, so
         * the list is null until a parse starts.
         */
        private List<Map<String, Object>> _array;
        /**
         * The map being filled. It is non-null only between a map's start and end tags, and
         * entries must close while it is set.
         */
        private Map<String, Object> _map;

        private static class MapEntry {
            private String _key;
            private Object _value;
        }

        private MapEntry _entry;
        private StringBuilder _builder = new StringBuilder();

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            super.characters(ch, start, length);
            _builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String name)
                throws SAXException {
            super.endElement(uri, localName, name);
            // The finished map goes into the list, even when it has no entries. The field is then
            // cleared so that a stray entry after this point fails the check below.
            if (localName.equalsIgnoreCase(E_MAP)) {
                _array.add(_map);
                _map = null;
            } else if (localName.equalsIgnoreCase(E_ENTRY)) {
                // Unlike StringObjectMapHandler, entries here are accepted only inside a map
                // element, so a plain typed-map document is rejected by this handler.
                if (_map == null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                if (_entry._key == null) {
                    throw new SAXException(
                            "missing <key> within <entry>");
                }
                _map.put(_entry._key, _entry._value);
                _entry = null;
            } else if (localName.equalsIgnoreCase(E_KEY)) {
                if (_entry == null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                _entry._key = _builder.toString();
            } else if (localName.equalsIgnoreCase(E_STRING)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                _entry._value = _builder.toString();
            } else if (localName.equalsIgnoreCase(E_LONG)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                _entry._value = Long.parseLong(_builder.toString());
            } else if (localName.equalsIgnoreCase(E_INTEGER)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                _entry._value = Integer.parseInt(_builder.toString());
            } else if (localName.equalsIgnoreCase(E_BOOLEAN)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                _entry._value = Boolean.parseBoolean(_builder.toString());
            } else if (localName.equalsIgnoreCase(E_ITEM)) {
                if (_entry == null || (_entry._value instanceof List) == false) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                ((List<String>) _entry._value).add(_builder.toString());
            }
            _builder.setLength(0);
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            this._array = new ArrayList<Map<String, Object>>();
        }

        @Override
        public void startElement(String uri, String localName, String name,
                                 Attributes attributes) throws SAXException {
            super.startElement(uri, localName, name, attributes);
            if (localName.equalsIgnoreCase(E_MAP)) {
                // A fresh HashMap per map element keeps entries from one map out of the next.
                this._map = new HashMap<String, Object>();
            } else if (localName.equalsIgnoreCase(E_ENTRY)) {
                this._entry = new MapEntry();
            } else if (localName.equalsIgnoreCase(E_KEY)) {
                if (_entry == null || _entry._key != null)
                    throw new SAXException("unexcpected <" + localName
                            + ">");
            } else if (localName.equalsIgnoreCase(E_STRING)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
            } else if (localName.equalsIgnoreCase(E_LONG)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
            } else if (localName.equalsIgnoreCase(E_INTEGER)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
            } else if (localName.equalsIgnoreCase(E_BOOLEAN)) {
                if (_entry == null || _entry._value != null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
            } else if (localName.equalsIgnoreCase(E_STRINGS)) {
                if (_entry == null) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
                _entry._value = new ArrayList<String>();
            } else if (localName.equalsIgnoreCase(E_ITEM)) {
                if (_entry == null || (_entry._value instanceof List) == false) {
                    throw new SAXException("unexcpected <" + localName
                            + ">");
                }
            }
        }

        public List<Map<String, Object>> getStringObjectMapArray() {
            return _array;
        }
    }

    /**
     * Parses bytes from serializeStringObjectMapArray into a list of HashMaps, one per map element
     * and in order. The per-entry value rules match deserializeStirngObjectMap, and a null input
     * or any failure gives null.
     */
    public static List<Map<String, Object>> deserializeStirngObjectMapArray(
            byte[] bytes) {
        if (bytes == null)
            return null;
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            StringObjectMapArrayHandler content_handler = new StringObjectMapArrayHandler();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(content_handler);
            InputSource source = new InputSource(new ByteArrayInputStream(
                    bytes));
            reader.parse(source);
            return content_handler.getStringObjectMapArray();
        } catch (NumberFormatException e) {
            Log.e(TAG, "failed to deserialize array of string/object map", e);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, "failed to deserialize array of string/object map", e);
        } catch (SAXException e) {
            Log.e(TAG, "failed to deserialize array of string/object map", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to deserialize array of string/object map", e);
        }
        return null;
    }

    /**
     * Writes a maps root holding one map element per list element. Each map element contains
     * entries in the same typed form as serializeStringObjectMap. A null or empty list gives null,
     * while an empty map inside the list is written as an empty map element and reads back as an
     * empty map.
     */
    public static byte[] serializeStringObjectMapArray(
            List<Map<String, Object>> array) {
        if (array == null || array.size() == 0)
            return null;
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            serializer.setOutput(output, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, E_MAPS);
            for (Map<String, Object> map : array) {
                // Order is kept across maps, since the list is walked in order and the handler
                // appends each map as it closes. Entry order within a map follows that map's
                // iteration order.
                serializer.startTag(null, E_MAP);
                for (Entry<String, Object> entry : map.entrySet()) {
                    serializer.startTag(null, E_ENTRY);

                    serializer.startTag(null, E_KEY);
                    serializer.text(entry.getKey());
                    serializer.endTag(null, E_KEY);

                    Object o = entry.getValue();
                    if (o instanceof String) {
                        serializer.startTag(null, E_STRING);
                        serializer.text((String) o);
                        serializer.endTag(null, E_STRING);
                    } else if (o instanceof Long) {
                        serializer.startTag(null, E_LONG);
                        serializer.text(String.valueOf((Long) o));
                        serializer.endTag(null, E_LONG);
                    } else if (o instanceof Integer) {
                        serializer.startTag(null, E_INTEGER);
                        serializer.text(String.valueOf((Integer) o));
                        serializer.endTag(null, E_INTEGER);
                    } else if (o instanceof Boolean) {
                        serializer.startTag(null, E_BOOLEAN);
                        serializer.text(String.valueOf((Boolean) o));
                        serializer.endTag(null, E_BOOLEAN);
                    } else if (o instanceof Collection<?>) {
                        serializer.startTag(null, E_STRINGS);
                        for (Object i : (Collection<?>) o) {
                            if (i instanceof String == false) {
                                Log.e(TAG,
                                        "failed to serialize string array map: unsupported type of array");
                                // A non-string collection element anywhere in any map abandons the
                                // whole document, so the caller gets null rather than the maps
                                // written so far.
                                return null;
                            }
                            serializer.startTag(null, E_ITEM);
                            serializer.text((String) i);
                            serializer.endTag(null, E_ITEM);
                        }
                        serializer.endTag(null, E_STRINGS);
                    }

                    serializer.endTag(null, E_ENTRY);
                }
                serializer.endTag(null, E_MAP);
            }
            serializer.endTag(null, E_MAPS);
            serializer.endDocument();
            byte[] data = output.toByteArray();
            output.close();
            // Reached only after every map has been written and the document ended. Serializer and
            // stream failures instead go to the catches below and give null.
            return data;

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "failed to serialize array of string/object map", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "failed to serialize array of string/object map", e);
        } catch (IOException e) {
            Log.e(TAG, "failed to serialize array of string/object map", e);
        }
        return null;
    }
}
