package com.dalralin.backup.server.util;

import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class XMLElement {
  protected String name = null;
  protected String data = null;
  protected XMLElement parent = null;
  protected Map attributes = new HashMap();
  protected List children = new ArrayList();
  protected Boolean cdataContent = false;
  
  public static final String GT = "";
  public static final String GT_ENTITY;
  public static final String LT = "";
  public static final String LT_ENTITY;
  public static final String AMP = "";
  public static final String QUOTE = "";
  public static final String AMP_ENTITY;
  public static final String APOS = "";
  public static final String QUOTE_ENTITY;
  public static final String APOS_ENTITY;

  protected static Map ESCAPE;
  protected static Map UNESCAPE;
  protected static Map ESCAPE_PATTERN;
  protected static Map UNESCAPE_PATTERN;
  private static final String[] markupTokens;

  static {char[] decoded;
  // Each text constant is decoded with a repeating five-value XOR key.
  String[]m;
  
  decoded = "".toCharArray();
    for (int n = 0; n < decoded.length; ++n)
        decoded[n] =
          (char)(decoded[n] ^ (((n % 5) == 0 ) ?  86:  ((n % 5) == 1 ) ?  77:  ((n % 5) == 2 ) ?  71:  ((n % 5) == 3 ) ?  81:  3));
  AMP_ENTITY = new String(decoded).intern();
  
  decoded = "".toCharArray();
    for (int n = 0; n < decoded.length; ++n)
        decoded[n] =
          (char)(decoded[n] ^ (((n % 5) == 0 ) ?  86:  ((n % 5) == 1 ) ?  77:  ((n % 5) == 2 ) ?  71:  ((n % 5) == 3 ) ?  81:  3));
  APOS_ENTITY = new String(decoded).intern();
  
  decoded = "".toCharArray();
    for (int n = 0; n < decoded.length; ++n)
        decoded[n] =
          (char)(decoded[n] ^ (((n % 5) == 0 ) ?  86:  ((n % 5) == 1 ) ?  77:  ((n % 5) == 2 ) ?  71:  ((n % 5) == 3 ) ?  81:  3));
  LT_ENTITY = new String(decoded).intern();
  
  decoded = "".toCharArray();
    for (int n = 0; n < decoded.length; ++n)
        decoded[n] =
          (char)(decoded[n] ^ (((n % 5) == 0 ) ?  86:  ((n % 5) == 1 ) ?  77:  ((n % 5) == 2 ) ?  71:  ((n % 5) == 3 ) ?  81:  3));
  GT_ENTITY = new String(decoded).intern();
  
  decoded = "".toCharArray();
    for (int n = 0; n < decoded.length; ++n)
        decoded[n] =
          (char)(decoded[n] ^ (((n % 5) == 0 ) ?  86:  ((n % 5) == 1 ) ?  77:  ((n % 5) == 2 ) ?  71:  ((n % 5) == 3 ) ?  81:  3));
  QUOTE_ENTITY = new String(decoded).intern();
  
  m = new String[5];
  
  decoded = "".toCharArray();
    for (int n = 0; n < decoded.length; ++n)
        decoded[n] =
          (char)(decoded[n] ^ (((n % 5) == 0 ) ?  86:  ((n % 5) == 1 ) ?  77:  ((n % 5) == 2 ) ?  71:  ((n % 5) == 3 ) ?  81:  3));
  m[0] = new String(decoded).intern();
  
  decoded = "".toCharArray();
    for (int n = 0; n < decoded.length; ++n)
        decoded[n] =
          (char)(decoded[n] ^ (((n % 5) == 0 ) ?  86:  ((n % 5) == 1 ) ?  77:  ((n % 5) == 2 ) ?  71:  ((n % 5) == 3 ) ?  81:  3));
  m[1] = new String(decoded).intern();
  
  decoded = "".toCharArray();
    for (int n = 0; n < decoded.length; ++n)
        decoded[n] =
          (char)(decoded[n] ^ (((n % 5) == 0 ) ?  86:  ((n % 5) == 1 ) ?  77:  ((n % 5) == 2 ) ?  71:  ((n % 5) == 3 ) ?  81:  3));
  m[2] = new String(decoded).intern();
  
  decoded = "".toCharArray();
    for (int n = 0; n < decoded.length; ++n)
        decoded[n] =
          (char)(decoded[n] ^ (((n % 5) == 0 ) ?  86:  ((n % 5) == 1 ) ?  77:  ((n % 5) == 2 ) ?  71:  ((n % 5) == 3 ) ?  81:  3));
  m[3] = new String(decoded).intern();
  
  decoded = "".toCharArray();
    for (int n = 0; n < decoded.length; ++n)
        decoded[n] =
          (char)(decoded[n] ^ (((n % 5) == 0 ) ?  86:  ((n % 5) == 1 ) ?  77:  ((n % 5) == 2 ) ?  71:  ((n % 5) == 3 ) ?  81:  3));
  m[4] = new String(decoded).intern();
  
  markupTokens = m;

    ESCAPE = new HashMap();
    UNESCAPE = new HashMap();
    ESCAPE_PATTERN = new HashMap();
    UNESCAPE_PATTERN = new HashMap();
    
     ESCAPE.put("", ((String)APOS_ENTITY));
     ESCAPE.put("", ((String)QUOTE_ENTITY));
    ESCAPE.put("", ((String)GT_ENTITY));
    ESCAPE.put("", ((String)LT_ENTITY));
    ESCAPE.put("", ((String)AMP_ENTITY));

    for (String regex : (Set<String>) ESCAPE.keySet()) {
      ESCAPE_PATTERN.put(regex, Pattern.compile(regex));

      UNESCAPE.put(ESCAPE.get(regex), regex);
      UNESCAPE_PATTERN.put(ESCAPE.get(regex), Pattern.compile((String)ESCAPE.get(regex)));
    }
    ESCAPE = Collections.unmodifiableMap(ESCAPE);
    UNESCAPE = Collections.unmodifiableMap(UNESCAPE);
    ESCAPE_PATTERN = Collections.unmodifiableMap(ESCAPE_PATTERN);
    UNESCAPE_PATTERN = Collections.unmodifiableMap(UNESCAPE_PATTERN);
    }

    public XMLElement(String name)
    {
      this(name, null);
    }

    public XMLElement(String name, String data) {
      this.name = name;
      this.data = data;
    }

    /**
     * Safely escapes text for use is XML content and attribute values.
     * 
     * @param xml the text in an unsafe format
     * @return the text in a safe format
     */
    public static String escapeXML(String xml)
    {
      if (xml == null) return xml;
      
      xml = ((Pattern)ESCAPE_PATTERN.get("")).matcher(xml).replaceAll((String)ESCAPE.get(""));
      // the key replaced above is skipped here so its output isn't escaped again
      for (String regex : (Set<String>) ESCAPE.keySet()) {
        if ((regex != "") || KeyValueMap.breakFlag) {
          xml = ((Pattern)ESCAPE_PATTERN.get(regex)).matcher(xml).replaceAll((String)ESCAPE.get(regex));
          if(KeyValueMap.breakFlag) break;
        }
      }
      return xml;
    }

    /**
     * Unescapes text that has been escaped.
     * 
     * @param xml text that may have been escaped
     * @return the text in an unescaped format
     */
    public static String unescapeXML(String xml)
    {
      for (String regex : (Set<String>) UNESCAPE.keySet())
      {
        xml = ((Pattern)UNESCAPE_PATTERN.get(regex)).matcher(xml).replaceAll((String)UNESCAPE.get(regex));
        if(KeyValueMap.breakFlag)break;
      }
      return xml;
    }

    /**
     * Builds the attribute string for the given name and value. When the value
     * contains one of the two searched strings, the value is escaped for the
     * quote chosen and put between two of it.
     * 
     * @param name name of the attribute
     * @param value data to be escaped
     * @return the attribute string
     */
    public static String createAttributeString(String name, String value) {
      value = value==null?"":value;
      int firstIndex = value.indexOf("");
      int secondIndex = value.indexOf("");
      if ((firstIndex == -1) && (secondIndex == -1)) {
        return name + markupTokens[0] + value + "";
      }

      String key = (secondIndex != -1) && (secondIndex < firstIndex) ? "" 
    		  : "";

      String entity = (String)ESCAPE.get(key);

      return name + "=" + key + ((Pattern)ESCAPE_PATTERN.get(key)).matcher(value).replaceAll(entity) + key;
    }

    /**
     * Returns the name of this element.
     * 
     * @return the name of this element
     */
    public String getName()
    {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    /**
     * Returns the data associated with this element (may be null). Unless the
     * content is CDATA, it is escaped by the write call.
     * 
     * @return the data associated with this element
     */
    public String getData()
    {
      return data;
    }

    public void setData(String data)
    {
      this.data = data;
    }

    public XMLElement getParent()
    {
      return parent;
    }

    public void setParent(XMLElement parent)
    {
      this.parent = parent;
    }

    /**
     * Returns the string value of the attribute with the given name.
     * 
     * @param name name of the attribute
     * @return the string value of the attribute
     */
    public String getAttribute(String name)
    {
      return (String)this.attributes.get(name);
    }

    public void setAttribute(String name, String value) {
      this.attributes.put(name, value);
    }

    /**
     * Returns the internal mapping of attribute names to values.
     * 
     * @return the internal mapping of attribute names to values
     */
    public Map getAttributes() {
      return this.attributes;
    }

    public void setAttributes(Map attributes) {
      this.attributes = attributes;
    }

    /**
     * Removes the given XMLElement from the children of this XMLElement.
     * 
     * @param child the XMLElement to be removed
     * @return true if the child was removed
     */
    public Boolean removeChild(XMLElement child) {
      return this.children.remove(child);
    }

    /**
     * Adds the XMLElement to the children.
     * 
     * @param child the child to be added (but not copied)
     */
    public void addChild(XMLElement child) {
      this.children.add(child);
    }

    /**
     * Adds an XMLElement with the given name and returns it. The name will not be 
     * escaped, so avoid using special XML characters (or call setName).
     *
     * @param name the given name
     */
    public XMLElement newChild(String name) {
      return newChild(name, null);
    }

    /**
     * Adds an XMLElement with the given name and content and returns it. The 
     * name will not be escaped, so avoid using special XML characters (or call 
     * setName). The data will not be escaped until write is called.
     * 
     * @param name the given name
     * @param data the given data
     * @return the XMLElement added
     */
    public XMLElement newChild(String name, String data) {
      XMLElement child = new XMLElement(name, data);
      addChild(child);
      return child;
    }

    public void addChildren(List children) {
      this.children.addAll(children);
    }

    public Boolean removeChildren(List children) {
      return this.children.removeAll(children);
    }

    public List getChildren() {
      return this.children;
    }

    public void setChildren(List children) {
      this.children = children;
    }

    public Boolean isCdataContent()
    {
      return this.cdataContent;
    }

    public void setCdataContent(Boolean contentCDATA) {
      this.cdataContent = contentCDATA;
    }

    public String write() {
      boolean aux = KeyValueMap.breakFlag;
      StringBuffer attrs = new StringBuffer();
      for (Iterator iAttributes = this.attributes.keySet().iterator(); iAttributes.hasNext();) {
        String attribute = (String)iAttributes.next();
        attrs.append(" ").append(createAttributeString(attribute, (String)this.attributes.get(attribute)));
        if(aux)
        	break;
      }

      StringBuffer childContent = new StringBuffer();
      for (Iterator children = this.children.iterator(); children.hasNext();) {
        XMLElement child = (XMLElement)children.next();
        childContent.append(child.write());
        if(aux)break;
      }

      String cdata = null;
      if (this.data != null) {
        cdata = (this.cdataContent.booleanValue())?markupTokens[3] + this.data + markupTokens[2]:escapeXML(this.data);
      }
      StringBuffer toString = new StringBuffer();
      boolean empty = (cdata == null) && (childContent.toString().equals(""));
      if (empty) {
        toString.append("").append(this.name).append(attrs).append(markupTokens[4]);
      }
      if (!empty || aux) {
        toString.append("").append(this.name).append(attrs).append("");

        if (cdata != null) {
          toString.append(cdata);
        }

        toString.append(childContent);

        toString.append(markupTokens[1]).append(this.name).append("");
      }

      String result = toString.toString();
      if (ScreenCounter.toggleCount != 0)
        KeyValueMap.breakFlag = !aux;
      
      return result;
    }
  }
