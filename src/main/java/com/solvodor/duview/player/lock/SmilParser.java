/*
 * Reads a SMIL document as a SAX handler and keeps what it finds for later getters. startElement
 * sends each element by name: meta attributes fill the shared LockInfo, video and ref attributes
 * fill the media fields, and a param starts a new SmilParam that endElement adds to the params
 * list. Text between tags builds up in textBuffer, which each start tag resets and which only
 * debug logging reads. Elements are matched on localName, which SAX supplies when namespace
 * processing is on. After parsing, callers read the source, title, abstract, lock details and
 * param values.
 */
package com.solvodor.duview.player.lock;

import android.text.TextUtils;

import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.SearchConstants;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SmilParser extends DefaultHandler implements SearchConstants {
   /**
    * Both flags are copied from DebugLog once, in the static block at the end of the class.
    */
   public static boolean verbose;
   public static final String TAG = SmilParser.class.getSimpleName();
   public static boolean debug;
   /**
    * String fields start as "" so getters return an empty string, not null, when the document
    * lacks the attribute.
    */
   private String src = "";
   private String title = "";
   private String abstractText = "";
   private String copyright = "";
   private String duration = "";
   private String guid = "";
   private String categories = "";
   private String type = "";
   /**
    * Integer.MIN_VALUE marks a dimension that no media element supplied.
    */
   private int height = Integer.MIN_VALUE;
   private int width = Integer.MIN_VALUE;
   private LockInfo lockInfo;
   /**
    * The param whose start tag has been seen but whose end tag has not; endElement adds it to
    * params.
    */
   private SmilParam currentParam;
   private List<SmilParam> params;
   private List<Object> items;
   private StringBuilder textBuffer;

   public SmilParser() {
      this.lockInfo = new LockInfo();
      this.params = new ArrayList();
      this.items = new ArrayList();
      this.textBuffer = new StringBuilder("");
   }

   /**
    * Runs once per closing tag; seq is skipped outright, and text gathered since the last start
    * tag is only logged.
    */
   public void endElement(String uri, String localName, String qName) throws SAXException {
      super.endElement(uri, localName, qName);
      if (debug) {
         DebugLog.logDebug(TAG, "smil group: " + this.textBuffer);
      }

      if (!"seq".equals(localName)) {
         // A param joins the list only at its closing tag, after startElement has filled its name
         // and value.
         if ("param".equals(localName)) {
            if (this.params != null) {
               this.params.add(this.currentParam);
            }
         } else if ("ref".equals(localName)) {
            this.setParams(this.params);
         }
      }

   }

   /**
    * Each attribute overwrites its field only when present and non-empty. For example, a video
    * with src="a" followed by a ref without src keeps "a", while a ref with src="b" replaces it.
    * Height and width go through Integer.parseInt, so a non-numeric value throws
    * NumberFormatException out of the parse.
    */
   public void parseMedia(Attributes attributes) {
      String smilSrc = attributes.getValue("src");
      if (!TextUtils.isEmpty(smilSrc)) {
         this.setSrc(smilSrc);
      }

      String smilTitle = attributes.getValue("title");
      if (!TextUtils.isEmpty(smilTitle)) {
         this.setTitle(smilTitle);
      }

      String smilAbstract = attributes.getValue("abstract");
      if (!TextUtils.isEmpty(smilAbstract)) {
         this.setAbstractText(smilAbstract);
      }

      String smilCopyright = attributes.getValue("copyright");
      if (!TextUtils.isEmpty(smilCopyright)) {
         this.setCopyright(smilCopyright);
      }

      String smilDuration = attributes.getValue("dur");
      if (!TextUtils.isEmpty(smilDuration)) {
         this.setDuration(smilDuration);
      }

      String smilGuid = attributes.getValue("guid");
      if (!TextUtils.isEmpty(smilGuid)) {
         this.setGuid(smilGuid);
      }

      String smilCategories = attributes.getValue("categories");
      if (!TextUtils.isEmpty(smilCategories)) {
         this.setCategories(smilCategories);
      }

      String smilType = attributes.getValue("type");
      if (!TextUtils.isEmpty(smilType)) {
         this.setType(smilType);
      }

      String smilHeight = attributes.getValue("height");
      if (!TextUtils.isEmpty(smilHeight)) {
         this.setHeight(Integer.parseInt(smilHeight));
      }

      String smilWidth = attributes.getValue("width");
      if (!TextUtils.isEmpty(smilWidth)) {
         this.setWidth(Integer.parseInt(smilWidth));
      }

   }

   /**
    * SAX may split one text run across several calls, and each chunk is trimmed on its own. So
    * "foo bar" delivered as "foo " and "bar" is buffered as "foobar".
    */
   public void characters(char[] ch, int start, int length) throws SAXException {
      this.textBuffer.append((new String(ch, start, length)).trim());
      super.characters(ch, start, length);
   }

   public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      super.startElement(uri, localName, qName, attributes);
      // Clearing here means the buffer holds only text since the most recent start tag.
      this.textBuffer.setLength(0);
      if (!"seq".equals(localName)) {
         if ("meta".equals(localName)) {
            this.parseMeta(this.lockInfo, attributes);
         } else if ("video".equals(localName)) {
            this.parseMedia(attributes);
         } else if ("ref".equals(localName)) {
            this.parseMedia(attributes);
         } else if ("param".equals(localName)) {
            this.currentParam = new SmilParam();
            this.parseParam(this.currentParam, attributes);
         }
      }

   }

   /**
    * A missing or empty name or value leaves that field null; getParamValue skips params whose
    * name is null.
    */
   public void parseParam(SmilParam currentParam, Attributes attributes) {
      String paramName = attributes.getValue("name");
      if (!TextUtils.isEmpty(paramName)) {
         currentParam.setName(paramName);
      }

      String paramValue = attributes.getValue("value");
      if (!TextUtils.isEmpty(paramValue)) {
         currentParam.setValue(paramValue);
      }

   }

   /**
    * Only five meta names are recognised, and others are ignored, as is any meta with empty
    * content. For a concurrencyServiceUrl of B, the update URL becomes B/web/Concurrency/update
    * and the unlock URL B/web/Concurrency/unlock. A non-numeric updateLockInterval throws
    * NumberFormatException from setHeartbeat.
    */
   public void parseMeta(LockInfo lockInfoIn, Attributes attributes) {
      String name = attributes.getValue("name");
      if (!TextUtils.isEmpty(name)) {
         String content = attributes.getValue("content");
         if (name.equals("updateLockInterval") && !TextUtils.isEmpty(content)) {
            lockInfoIn.setHeartbeat(content.toString());
         } else if (name.equals("concurrencyServiceUrl") && !TextUtils.isEmpty(content)) {
            lockInfoIn.setUpdateUrl(content.toString() + "/web/Concurrency/update");
            lockInfoIn.setUnlockUrl(content.toString() + "/web/Concurrency/unlock");
         } else if (name.equals("lockId") && !TextUtils.isEmpty(content)) {
            lockInfoIn.setLockId(content.toString());
         } else if (name.equals("lockSequenceToken") && !TextUtils.isEmpty(content)) {
            lockInfoIn.setSequenceToken(content.toString());
         } else if (name.equals("lock") && !TextUtils.isEmpty(content)) {
            lockInfoIn.setLockEncr(content.toString());
         }
      }

   }

   public String getTitle() {
      return this.title;
   }

   public void setSrc(String src) {
      this.src = src;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public String getAbstractText() {
      return this.abstractText;
   }

   public void setAbstractText(String abstractText) {
      this.abstractText = abstractText;
   }

   public void setCopyright(String copyright) {
      this.copyright = copyright;
   }

   public void setDuration(String duration) {
      this.duration = duration;
   }

   public void setGuid(String guid) {
      this.guid = guid;
   }

   public void setCategories(String categories) {
      this.categories = categories;
   }

   public void setType(String type) {
      this.type = type;
   }

   public void setHeight(int height) {
      this.height = height;
   }

   public void setWidth(int width) {
      this.width = width;
   }

   public void setParams(List<SmilParam> params) {
      this.params = params;
   }

   public boolean hasParams() {
      return this.params.size() > 0;
   }

   public LockInfo getLockInfo() {
      return this.lockInfo;
   }

   public String getSrc() {
      return this.src;
   }

   /**
    * Scans params in document order and returns the first match's value, which may be null if that
    * param had no value; it returns "" when no name matches.
    */
   public String getParamValue(String key) {
      for (SmilParam entry : this.params) {
         if (entry.getName() != null && entry.getName().equals(key)) {
            return entry.getValue();
         }
      }

      return "";
   }

   static {
      // Read once when the class loads, so later changes to the DebugLog flags do not reach this
      // class.
      verbose = DebugLog.debugLogging;
      debug = DebugLog.featureFlags;
   }
}
