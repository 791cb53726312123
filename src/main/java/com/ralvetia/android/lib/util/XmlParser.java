/*
 * Builds XmlPull parsers and serializers from a new factory set up with this object's namespace
 * and validation flags, then walks a parser through its events, passing each one to a
 * caller-supplied Handler. The setters return this, so configuring, parsing and processing can be
 * chained. The flags are read only when a factory is made.
 */
package com.ralvetia.android.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlParser {

	/**
	 * Each call makes its own factory, so a flag change affects only parsers created after it.
	 */
	public XmlPullParser parse(Reader r) throws XmlPullParserException {
		XmlPullParser parser = newFactory().newPullParser();
		parser.setInput(r);
		return parser;
	}
	
	public XmlPullParser parse(InputStream in, String inputEncoding) 
	throws XmlPullParserException {
		XmlPullParser parser = newFactory().newPullParser();
		parser.setInput(in, inputEncoding);
		return parser;
	}
	
	public XmlSerializer newSerializer() throws XmlPullParserException {
		return newFactory().newSerializer();
	}
	
	/**
	 * Starts from the parser's current event, so a fresh parser begins at START_DOCUMENT. The loop
	 * advances with next() until END_DOCUMENT, and parse or IO errors propagate to the caller.
	 * Because next() rather than nextToken() is used, later events are only tags, text and the end
	 * of the document.
	 */
	public XmlParser process(XmlPullParser parser, Handler handler) 
	throws XmlPullParserException, IOException {
		int event = parser.getEventType();
		
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				handler.startDocument(parser);
				break;
			case XmlPullParser.END_DOCUMENT:
				handler.endDocument(parser);
				break;
			case XmlPullParser.START_TAG:
				handler.startTag(parser);
				break;
			case XmlPullParser.END_TAG:
				handler.endTag(parser);
				break;
			case XmlPullParser.TEXT:
				handler.text(parser);
				break;
			case XmlPullParser.IGNORABLE_WHITESPACE:
				handler.whitespace(parser);
				break;
			case XmlPullParser.ENTITY_REF:
				handler.entityRef(parser);
				break;
			case XmlPullParser.PROCESSING_INSTRUCTION:
				handler.processingInstruction(parser);
				break;
			case XmlPullParser.DOCDECL:
				handler.docDecl(parser);
				break;
			}
			
			event = parser.next();
		}
		
		return this;
	}
	
	public boolean isValidating() {
		return mValidating;
	}
	
	public XmlParser setValidating(boolean val) {
		mValidating = val;
		return this;
	}
	
	public boolean isNamespaceAware() {
		return mNamespaceAware;
	}
	
	public XmlParser setNamespaceAware(boolean aware) {
		mNamespaceAware = aware;
		return this;
	}
	
	/**
	 * The flags are copied onto a new factory on every call. The defaults give namespace-aware,
	 * non-validating parsers.
	 */
	public XmlPullParserFactory newFactory() throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(mNamespaceAware);
		factory.setValidating(mValidating);
		return factory;
	}
	
	/**
	 * Each callback gets the parser while it sits on the event, so names, attributes or text must
	 * be read during the call.
	 */
	public interface Handler {
		void startDocument(XmlPullParser parser);
		void endDocument(XmlPullParser parser);
		void startTag(XmlPullParser parser);
		void endTag(XmlPullParser parser);
		void text(XmlPullParser parser);
		void whitespace(XmlPullParser parser);
		void entityRef(XmlPullParser parser);
		void processingInstruction(XmlPullParser parser);
		void docDecl(XmlPullParser parser);
	}
	
	private boolean mNamespaceAware = true;
	private boolean mValidating = false;
}
