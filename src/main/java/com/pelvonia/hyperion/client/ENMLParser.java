/*
 * Turns ENML markup into plain text with a SAX parser. parseENML gets a handler from
 * getSAXHandler, parses the string, and returns the shared text buffer, which each handler clears
 * in startDocument; parse errors give an empty string. The base handler copies all character data
 * and adds line breaks at block-level tags. FoodENMLParser swaps in a handler that keeps only
 * sections whose style attribute names a place, meal review or caption, tracked by a step counter.
 */
package com.pelvonia.hyperion.client;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ENMLParser {
	
	private static final String TAG = "SnapCal.ENMLParser";

	public static class FoodENMLParser extends ENMLParser {
				
		protected DefaultHandler getSAXHandler() {
			return new FoodENMLHandler();
		}
		
		private class FoodENMLHandler extends DefaultHandler {

			/* (non-Javadoc)
			 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
			 */
			@Override
			public void startDocument() throws SAXException {
				// The step fields live on the parser, so they must be reset here for a second
				// parse on the same instance.
				text.setLength(0);
				nlCount = 0;
				elemName = null;
				step = FDSTEP_START;
				foundCharCount = 0;
				hasCaption = false;
			}

			/* (non-Javadoc)
			 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
			 */
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				String styleValue = attributes.getValue("style");
				if (styleValue == null)
					return;
				
				// Style values are matched as whole strings against styleNames, so the list index
				// is the step; only indices 2 to 4 open a section, and the tag's local name is
				// kept so its close can be found.
				int s = styleNames.indexOf(styleValue);
				switch (s) {
				case FDSTEP_PLACENAME:
				case FDSTEP_MEALREVIEW:
				case FDSTEP_CAPTION:
					elemName = localName;
					step = s;
					foundCharCount = 0;
					break;
					
				default:
					break;
				}
			}

			/* (non-Javadoc)
			 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
			 */
			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (localName.equalsIgnoreCase("br")) {
					switch (step) {
					case FDSTEP_MEALREVIEW:
					case FDSTEP_CAPTION:
					case FDSTEP_PLACENAME_END:
						text.append('\n');
						break;
					}
				}
				else if (FDSTEP_TITLE < step && step < FDSTEP_END &&
						localName.equals(elemName)) {
					// hasCaption is never cleared within a document, so once any caption had text,
					// every later caption close appends '>'.
					if (step == FDSTEP_CAPTION && hasCaption)
						text.append('>');
					// The first end tag with the remembered local name closes the section, even
					// one from a nested element of the same name. Adding FDSTEP_END turns 2, 3 and
					// 4 into 7, 8 and 9, and of these only 7 still collects text.
					step += FDSTEP_END;
					elemName = null;
				}
			}	

			/* (non-Javadoc)
			 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
			 */
			@Override
			public void characters(char[] aTxt, int aStart, int aLength) throws SAXException {
				if (aLength > 0) {
					// Text inside the place-name element is dropped; place-name text is collected
					// after that element closes, until another styled section begins.
					switch (step) {
					case FDSTEP_MEALREVIEW:
					case FDSTEP_CAPTION:
					case FDSTEP_PLACENAME_END:
						break;
						
					default:
						return;
					}
					
					String s = new String(aTxt, aStart, aLength);
					// Chunks are trimmed and joined with no separator, so chunks "Great " and
					// "food" become "Greatfood".
					s = s.trim();
					if (s.length() > 0) {
						// The first nonblank chunk of a section opens it with a blank line, and a
						// caption also with '<', so a caption reads as \n\n<text> once its close
						// adds '>'.
						if (foundCharCount == 0) {
							if (step == FDSTEP_CAPTION) {
								text.append("\n\n<");
								hasCaption = true;
							}
							else if (step == FDSTEP_MEALREVIEW) {
								text.append("\n\n");
							}
						}
						
						text.append(s);
						++foundCharCount;
					}
				}

			}
			
		}
		
		private int step;
		private String elemName;
		private int foundCharCount;
		private boolean hasCaption;
		
		/**
		 * A style's index in this list equals its FDSTEP value, which startElement relies on.
		 */
		private static List<String> styleNames;
		
		/*
		 * element style-name of ENML for FoodEvent
		 */
		private static final int FDSTEP_START		= 0;
		private static final int FDSTEP_TITLE		= 1;
		private static final int FDSTEP_PLACENAME	= 2;
		private static final int FDSTEP_MEALREVIEW	= 3;
		private static final int FDSTEP_CAPTION		= 4;

		private static final int FDSTEP_END		= 5;
		/**
		 * Equals FDSTEP_PLACENAME + FDSTEP_END, the step endElement produces when a place-name
		 * section closes.
		 */
		private static final int FDSTEP_PLACENAME_END	= 7;

		static {
			String[] tmpArray = 
				{"step-start",				// FDSTEP_START
					"x-evernote:title",		// FDSTEP_TITLE
					"x-evernote:place-name",// FDSTEP_PLACENAME
					"x-evernote:meal-review",// FDSTEP_MEALREVIEW
					"x-evernote:caption-text"// FDSTEP_CAPTION
			};
			
			styleNames = Arrays.asList(tmpArray);
		}

	}
	
	public String parseENML(String xml) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes localName available, which both handlers compare against.
		spf.setNamespaceAware(true);
		try {
			// ENML never needs external general entities, nor the DTD its DOCTYPE names, which
			// the JVM's parser would fetch from the network
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// the parser does not support this feature
		}
		try {
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(xml)), getSAXHandler());
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "fail to parse ENML, "+e.getLocalizedMessage());
			return "";
		} catch (SAXException e) {
			Log.e(TAG, "fail to parse ENML, "+e.getLocalizedMessage());
			return "";
		} catch (IOException e) {
			Log.e(TAG, "fail to parse ENML, "+e.getLocalizedMessage());
			return "";
		}
		
		return text.toString();
	}
	
	protected DefaultHandler getSAXHandler() {
		return new ENMLHandler();
	}

    /**
     * Shared by whichever handler runs, so a parse's result is read from here after parsing ends.
     */
    protected StringBuilder text = new StringBuilder();
	
	private class ENMLHandler extends DefaultHandler {

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
		 */
		@Override
		public void startDocument() throws SAXException {
			text.setLength(0);
			nlCount = 0;
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			// if this is a block level element, append line separator
			if (Arrays.binarySearch(blockElements, localName) >= 0) {
				// nlCount counts newlines since the last text, so block tags and lone '\n' chunks
				// together add at most two in a row; the third is skipped.
				if (text.length() > 0 && ++nlCount < 3)
					text.append('\n');
			}
			
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (length > 0) {
				// Only a chunk that is exactly one '\n' counts; any other chunk, including longer
				// whitespace, is copied and resets nlCount.
				if (length == 1 && ch[start] == '\n') {
					if (++nlCount < 3)
						text.append('\n');
				}
				else {
					text.append(ch, start, length);
					nlCount = 0;
				}
			}
		}
		
	}
	
	protected int nlCount = 0;

    private static String[] blockElements = {
        "address",  "area",   "blockquote", "h1", "h2",
        "h3",       "h4",     "h5",         "h6", "hr",
        "table",    "p",      "pre",        "ul", "ol",
        "dl",       "div",    "br"
    };

    static {
    	// startElement uses binarySearch, which needs the array sorted.
    	Arrays.sort(blockElements);
    }
}
