/*
 * Holds an XML document as a tree of Element nodes and converts it to and from text. The parse
 * methods run an XmlParser over the input and feed its events to mDocHandler. That handler builds
 * the tree, using mCurrentElement as the open element, and leaves the root in mTopElement. Output
 * takes two routes: toString, writeTo and saveTo produce tab-indented text through asString, while
 * the serializeTo methods walk the same tree through an XmlSerializer.
 */
package com.ralvetia.android.lib.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlDoc {
    public static final String DEFAULT_ENCODING = "utf-8";
    /**
     * Fixed declaration used by toString; it names DEFAULT_ENCODING whatever setEncoding has set.
     */
    private static final String HEADER_STRING = "<?xml version=\"1.0\" encoding=\"" + DEFAULT_ENCODING + "\"?>";

    /**
     * During parsing, the most recent element whose start tag is still open; null before the root
     * starts and again after it closes.
     */
    Element mCurrentElement;
    /**
     * Root of the tree after a complete parse, or whatever setTopElement supplied.
     */
    Element mTopElement;
    /**
     * Read only by serializeTo(XmlSerializer, String).
     */
    private String mEncoding = DEFAULT_ENCODING;

    public static class Element {
        /**
         * Both collections are created lazily by getAttributes and getElements, so they stay null
         * until first used.
         */
        Map<String, String> mAttributes;
        List<Element> mElements;
        String mName;
        StringBuilder mContent;
        Element mParent;
        /**
         * Set only by the parse handler from the pull parser's depth; elements built by hand keep
         * 0.
         */
        int mDepth;

        public Element(String name) {
            mName = name;
            mContent = new StringBuilder();
        }

        public Element(String name, Element parent) {
            this(name);
            mParent = parent;
        }

        public String getName() {
            return mName;
        }

        /**
         * Appends without any check, unlike setContent.
         */
        public Element addContent(String str) {
            mContent.append(str);
            return this;
        }

        /**
         * Returns null for empty content. Whitespace-only content is returned as it is, even
         * though hasContent reports false for it.
         */
        public String getContent() {
            String str = mContent.toString();
            if (str == null || str.length() <= 0) {
                str = null;
            }
            return str;
        }

        public boolean hasContent() {
            return mContent != null && mContent.toString().trim().length() > 0;
        }

        public int getDepth() {
            return mDepth;
        }

        public Element getParent() {
            return mParent;
        }

        /**
         * Replaces rather than appends, and ignores null or blank text so whitespace between tags
         * does not wipe earlier content.
         */
        public Element setContent(String content) {
            if (content != null && content.trim().length() > 0) {
                mContent = new StringBuilder(content);
            }
            return this;
        }

        /**
         * The child's parent and depth are not updated.
         */
        public Element add(Element elem) {
            getElements().add(elem);
            return this;
        }

        public Element putAttribute(String name, String value) {
            getAttributes().put(name, value);
            return this;
        }

        public Element removeAttribute(String name) {
            getAttributes().remove(name);
            return this;
        }

        public String getAttributeValue(String name) {
            return getAttributes().get(name);
        }

        /**
         * Looks only at direct children; an absent child or one with empty content yields
         * defValue.
         */
        public String getElementContent(String elemName, String defValue) {
            Element e = findFirstElement(elemName);
            return e == null || e.getContent() == null ? defValue : e.getContent();
        }

        public List<Element> getElements() {
            if (mElements == null) {
                mElements = new ArrayList<>();
            }
            return mElements;
        }

        public Map<String, String> getAttributes() {
            if (mAttributes == null) {
                mAttributes = new HashMap<>();
            }
            return mAttributes;
        }

        /**
         * Searches direct children only, in insertion order, and returns null when none matches.
         */
        public Element findFirstElement(String name) {
            Element element = null;
            List<Element> elems = getElements();
            int len = elems.size();
            for (int i = 0; i < len; i++) {
                Element e = elems.get(i);
                if (e.getName().equals(name)) {
                    element = e;
                    break;
                }
            }
            return element;
        }

        public List<Element> findElementsByName(String name) {
            List<Element> result = new ArrayList<>();
            List<Element> elems = getElements();
            int len = elems.size();
            for (int i = 0; i < len; i++) {
                Element e = elems.get(i);
                if (e.getName().equals(name)) {
                    result.add(e);
                }
            }
            return result;
        }

        public String toString() {
            return asString(this, 0);
        }
    }

    /**
     * Writes the attributes, then the text content, then the children recursively, before the end
     * tag. Tags use the given namespace but attributes are written without one.
     */
    public void serializeTo(XmlSerializer serializer, String namespace, Element element) throws XmlPullParserException, IOException {
        serializer.startTag(namespace, element.getName());
        for (String key : element.getAttributes().keySet()) {
            serializer.attribute(null, key, element.getAttributeValue(key));
        }
        if (element.getContent() != null) {
            serializer.text(element.getContent());
        }
        List<Element> elems = element.getElements();
        int len = elems.size();
        for (int i = 0; i < len; i++) {
            serializeTo(serializer, namespace, elems.get(i));
        }
        serializer.endTag(namespace, element.getName());
    }

    private final XmlParser.Handler mDocHandler = new XmlParser.Handler() {
        public void startDocument(XmlPullParser xpp) {
        }

        public void processingInstruction(XmlPullParser xpp) {
        }

        public void entityRef(XmlPullParser xpp) {

        }

        // Links the new element to the currently open one as child and parent, copies its
        // attributes, and makes it the open element until its end tag.
        public void startTag(XmlPullParser xpp) {
            Element current = mCurrentElement;
            Element elem = new Element(xpp.getName(), current);
            elem.mDepth = xpp.getDepth();

            if (mCurrentElement == null) {
                mCurrentElement = elem;
            }
            int count = xpp.getAttributeCount();
            for (int i = 0; i < count; i++) {
                String name = xpp.getAttributeName(i);
                String value = xpp.getAttributeValue(i);
                elem.getAttributes().put(name, value);
            }
            if (current != null) {
                current.add(elem);
            }
            mCurrentElement = elem;
        }

        public void text(XmlPullParser xpp) {
            if (mCurrentElement != null) {
                // Because setContent replaces, an element whose text arrives in several non-blank
                // chunks keeps only the last one.
                mCurrentElement.setContent(xpp.getText());
            }
        }

        public void endTag(XmlPullParser xpp) {
            // Records the element being closed as top, so once the root's end tag arrives
            // mTopElement holds the root and mCurrentElement returns to null.
            mTopElement = mCurrentElement;
            mCurrentElement = mCurrentElement.mParent;
        }

        public void whitespace(XmlPullParser xpp) {
        }

        public void endDocument(XmlPullParser xpp) {
        }

        public void docDecl(XmlPullParser xpp) {
        }
    };

    /**
     * Indents one tab per nesting level. Elements without content or children are self-closed.
     * Trimmed content goes inline right after the start tag. Content and attribute values are
     * escaped, so they parse back the same.
     */
    private static String asString(Element elem, int indent) {
        String indentedString = indentString(indent);
        String newline = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder(String.format("%s<%s", indentedString, elem.getName()));
        // Attribute order follows the HashMap and is not fixed.
        for (String key : elem.getAttributes().keySet()) {
            sb.append(String.format(" %s=\"%s\"", key, TextUtils.htmlEncode(elem.getAttributeValue(key))));
        }

        if (!elem.hasContent() && elem.getElements().size() <= 0) {
            sb.append("/>" + newline);
        } else {
            sb.append(">");
            // Content and children can both be present: the content comes first, then the indented
            // children, and the closing tag follows without indentation. Example: an element "a"
            // holding " x " with no children renders as "<a>x</a>" plus a newline.
            if (elem.hasContent()) {
                sb.append(TextUtils.htmlEncode(elem.mContent.toString().trim()));
            } else {
                sb.append(newline);
            }
            List<Element> elems = elem.getElements();
            int len = elems.size();
            for (int i = 0; i < len; i++) {
                sb.append(asString(elems.get(i), indent + 1));
            }
            sb.append((elem.hasContent() ? String.format("</%s>", elem.getName()) : String.format("%s</%s>", indentedString, elem.getName())) + newline);
        }
        return sb.toString();
    }

    private static String indentString(int indent) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            sb.append("\t");
        }
        return sb.toString();
    }

    public String getEncoding() {
        return mEncoding;
    }

    public XmlDoc setEncoding(String encoding) {
        mEncoding = encoding;
        return this;
    }

    public Element getTopElement() {
        return mTopElement;
    }

    public XmlDoc setTopElement(Element top) {
        mTopElement = top;
        return this;
    }

    public XmlDoc parse(Reader reader) throws XmlPullParserException, IOException {
        XmlParser parser = new XmlParser();
        XmlPullParser pull = parser.parse(reader);
        // Cleared first so that a parse finding no elements leaves null rather than the previous
        // root.
        mTopElement = null;
        parser.process(pull, mDocHandler);
        return this;
    }

    public XmlDoc parse(InputStream inStream, String encoding) throws XmlPullParserException, IOException {
        XmlParser parser = new XmlParser();
        XmlPullParser pull = parser.parse(inStream, encoding);
        mTopElement = null;
        parser.process(pull, mDocHandler);
        return this;
    }

    public String toString() {
        // Returns "(empty)" when there is no root; otherwise the header on its own line, followed
        // by the indented tree.
        return mTopElement != null ? String.format("%s\n%s", HEADER_STRING, mTopElement.toString()) : "(empty)";
    }

    public XmlDoc serializeTo(XmlSerializer serializer, String namespace) throws XmlPullParserException, IOException {
        serializer.startDocument(mEncoding, true);
        if (mTopElement != null) {
            serializeTo(serializer, namespace, mTopElement);
        }
        serializer.endDocument();
        return this;
    }

    public XmlDoc writeTo(OutputStream out) throws IOException {
        // Encodes with the platform default charset.
        out.write(toString().getBytes());
        return this;
    }

    public XmlDoc saveTo(File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            writeTo(out);
        } finally {
            // Flush and close run even when the write throws.
            out.flush();
            out.close();
        }
        return this;
    }

    /**
     * The declaration uses the encoding argument instead of mEncoding, on a fresh serializer bound
     * to writer.
     */
    public XmlDoc serializeTo(String namespace, String encoding, Writer writer) throws XmlPullParserException, IOException {
        XmlSerializer serializer = new XmlParser().newSerializer();
        serializer.setOutput(writer);
        serializer.startDocument(encoding, true);
        if (mTopElement != null) {
            serializeTo(serializer, namespace, mTopElement);
        }
        serializer.endDocument();
        return this;
    }
}
