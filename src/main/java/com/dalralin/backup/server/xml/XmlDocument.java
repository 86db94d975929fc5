/*
 * Wraps a DOM Document that stores values as elements identified by a tag name plus one key
 * attribute, whose name is a fixed text. setElementText looks for a matching element to update and
 * otherwise appends a new child of the root. getElementText returns a match's text or an empty
 * string, and getElementLong parses that text as a long, with 0 when the text is empty. toBytes
 * serializes the document through DocumentSerializer and encodes it with a fixed charset name. The
 * instance texts and three public static strings are all built in the static initializer through
 * prepare and then decode.
 */
package com.dalralin.backup.server.xml;

import com.dalralin.backup.server.web.mysql.tree.DocumentSerializer;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.util.ServerException;

import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDocument {

  public static String primaryText;

  public static String secondaryText;

  public static String tertiaryText;
  
  protected Document document;

  public static boolean toggleFlag;

  /**
   * Entry 0 is compared in checkRootAttribute, entry 1 is the key attribute name, entries 3 and 2
   * wrap the text in the parse error, and entry 4 is the charset name.
   */
  private static final String[] TEXT;

  static {
    String[] loaded = new String[5];
    // Each entry passes through prepare and then decode. A one-char string is therefore XORed with
    // 0x17 and then with the position-0 key 15, a net XOR of 24.
    loaded[0] = decode(prepare(""));
    loaded[1] = decode(prepare(""));
    loaded[2] = decode(prepare(""));
    loaded[3] = decode(prepare(""));
    loaded[4] = decode(prepare(""));
    TEXT = loaded;

    primaryText = decode(prepare(""));
    secondaryText = decode(prepare(""));
    tertiaryText = decode(prepare(""));
  } // <clinit>
  
  public XmlDocument(final Document document) {
    this.document = document;
    
  } // XmlDocument()
  
  public Document getDocument() { return document; }
  
  /**
   * attributeValue must be non-null because equals is called on it. DOM getAttribute returns ""
   * for a missing attribute, so an element without the key attribute matches only an empty
   * attributeValue.
   */
  public void setElementText(final String elementName, final String attributeValue, final String text) {
    final boolean flag = toggleFlag;
    
    final Element rootNode;
    NodeList list;
    Node node;
    Element element;
    final Element newElement;
    
    list = document.getElementsByTagName(elementName);
 
    int i = 0;
    
    for (i = 0; i < list.getLength(); i++) {

      node = list.item(i);

      if (node.getNodeType() == Node.ELEMENT_NODE) {
        element = (Element)node;

        if (attributeValue.equals(element.getAttribute(TEXT[1]))) {
          element.setTextContent(text);
          
          // Returns after the first match, so any later elements with the same name and key keep
          // their old text.
          return;
          
        } // if
      } // if
      if (flag) {
        ScreenCounters.counter++;
        break;
      } // if
    } // for

    // getElementsByTagName searches the whole tree, but a new element is always appended as the
    // last child of the root.
    rootNode = document.getDocumentElement();
    newElement = document.createElement(elementName);
    newElement.setAttribute(TEXT[1], attributeValue);
    newElement.setTextContent(text);
    rootNode.appendChild(newElement);
    
  } // setElementText()
  
  /**
   * Returns the first match's text, or "" when nothing matches, so callers cannot tell a missing
   * element from an empty one.
   */
  public String getElementText(final String elementName, final String attributeValue) {

    final boolean flag = toggleFlag;
    
    NodeList list;
    Node node;
    Element element;
    String elementText;
    
    elementText = null;
    list = document.getElementsByTagName(elementName);

    int i = 0;
        
    for (i = 0; i < list.getLength(); i++) {

      node = list.item(i);

      if (node.getNodeType() == Node.ELEMENT_NODE) {
        element = (Element)node;

        if (attributeValue.equals(element.getAttribute(TEXT[1]))) {
          elementText = element.getTextContent();

          break;
        } // if
      } // if
    } // for
    
      if (elementText == null) {
        elementText = ""; // empty string
      } // if
    
      if (ScreenCounters.counter != 0) {
        toggleFlag = !flag;
      } // if
    
    return elementText;
  } // getElementText()
  
  /**
   * Traces: "" gives 0, "42" gives 42, and "4x" throws a ServerException with the text embedded
   * and the NumberFormatException as its cause. A leading sign is accepted, but surrounding
   * whitespace is not.
   */
  public long getElementLong(final String elementName, final String attributeValue)
     throws ServerException {
    
    String text;
    long value;
    
    value = 0L;
    text = getElementText(elementName, attributeValue);
    
    if (!text.isEmpty()) {
      try {
        value = Long.parseLong(text);
        
      } catch (NumberFormatException e) {
        
        throw new ServerException(TEXT[3] + text + TEXT[2], e);
        
      } // try
    } // if
    
    return value;
    
  } // getElementLong()
  
  public byte[] toBytes() throws UnsupportedEncodingException, TransformerException {
    
    String xml;
    
    xml = DocumentSerializer.serialize(document);
    
    // If the charset name in TEXT[4] is not supported, this throws UnsupportedEncodingException.
    return xml.getBytes(TEXT[4]);
    
  } // toBytes()
  
  public Element getRootElement() {
    
    return document.getDocumentElement();
    
  } // getRootElement()
  
  public NodeList getElementsByTagName(final String name) {
    return document.getElementsByTagName(name);
  }
  
  /**
   * Compares the root's attribute ignoring case against a fixed text; a missing attribute reads as
   * "" under DOM.
   */
  public boolean checkRootAttribute(final String attributeName) {
    
    final Element rootElement;
    String value;
    
    rootElement = document.getDocumentElement();
    value = rootElement.getAttribute(attributeName);
    return value.equalsIgnoreCase(TEXT[0]);
  } // checkRootAttribute()

  // a single-character entry gets an extra mask on its only char
  private static char[] prepare(final String s) {
    // toCharArray returns a fresh array, so decode can mutate it in place without affecting the
    // source string.
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x17;
    } // if
    return chars;
  } // prepare()

  // unmasks every char with the five-value key
  private static String decode(final char[] chars) {
    // The key repeats every five positions; for example, position 7 uses the position-2 key, 86.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 15; break;
        case 1: key = 71; break;
        case 2: key = 86; break;
        case 3: key = 68; break;
        default: key = 23; break;
      } // switch
      chars[i] = (char) (chars[i] ^ key);
    } // for
    // The result is interned, so equal decoded texts share one String instance.
    return new String(chars).intern();
  } // decode()
  
} // XmlDocument
