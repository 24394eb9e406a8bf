/*
 * Collects decryption records, one per key id and IV pair, from custom playlist tags while a
 * playlist is parsed, and links each media segment to the record of the key tag before it.
 * parseLine stores the raw text of each header tag in protectedHeaders under its key id. For each
 * key tag it finds or creates a KeyExtensionInformation, fills its header, method, URL and base IV
 * from the stored header, and makes it current; any other line goes to the parent parser.
 * onSegment then adds each segment to the current record, keyed by URI and byte range. onUrlOpened
 * must run before any key tag is handled, and each header tag must come before the key tags that
 * use it.
 */
package com.obmelia.drmagent.v2.internal.keyextensions;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.hls.MediaSegment;
import com.obmelia.drmagent.v2.internal.hls.parser.AttributeUtils;
import com.obmelia.drmagent.v2.internal.media.hls.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.hls.parser.PlaylistParserCallback;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.utils.Base64;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Playlist parser callback collecting key extension information from Cisco, Krypton and PlayReady
 * playlist tags.
 */
public final class KeyExtensionsParserCallback extends PlaylistParserCallback
{
   /**
    * Key id used for the init tags that have no ID attribute, for key tags of that family with no
    * ID, and for the bare header tag; they all share one protectedHeaders entry.
    */
   private final String defaultKeyId = "00000000-0000-0000-0000-000000000000";

   /**
    * Set by the VERSION tag and read by the matching KEY tag; if a KEY tag arrives before any
    * VERSION tag, this is still null.
    */
   private String kryptonVersion;

   private List<KeyExtensionInformation> keyExtensions = new ArrayList<KeyExtensionInformation>();

   /**
    * Maps a key id to its header line, or for the bare header tag to the Base64 text alone. The
    * first header seen for an id wins and later duplicates are only logged.
    */
   private Map<String, String> protectedHeaders = new HashMap<String, String>();

   /**
    * Record that following segments are added to. It is cleared when a key tag has no stored
    * header, so segments after that tag are not recorded until the next key tag succeeds.
    */
   private KeyExtensionInformation currentExtension = null;

   /**
    * Number of coming segments to leave unrecorded, set by the CLEAR-TEXT tag; onSegment counts it
    * down by one per segment.
    */
   private int clearTextSegments = 0;

   /**
    * Segment position since the last key tag; both key-tag branches reset it to zero.
    */
   private int segmentIndex = 0;
   
   /**
    * Extra offset added to a segment's position. It is reset by a new URL, a parsed tag or a key
    * tag, and incremented through incrementOffset.
    */
   private int offsetCounter = 0;
   
   /**
    * URL of every opened playlist, in order; key tags take the last entry as the URL of a new
    * record.
    */
   private List<String> segmentUrls = new ArrayList<String>();

   private final List<String> supportedVersions = Arrays.asList("2.0");
   
   private boolean kryptonDetected = false;
   
   public KeyExtensionsParserCallback()
   {
   }

   /**
    * Seeds the list with earlier records, so key tags whose key id plus IV match an existing
    * informationId reuse that record and its header instead of creating a new one.
    */
   public KeyExtensionsParserCallback(List<KeyExtensionInformation> kex)
   {
      keyExtensions.addAll(kex);
   }

   @Override
   public final void onUrlOpened(final URL url, final int uriCounter)
   {
      // A new playlist starts with no offset; its URL is recorded before its lines are parsed, so
      // key tags can read it.
      offsetCounter = 0;
      segmentUrls.add(url.toString());
      super.onUrlOpened(url, uriCounter);
   }

   @Override
   public final void onTagParsed(final HlsPlaylist2 tag)
   {
      offsetCounter = 0;
      super.onTagParsed(tag);
   }

   @Override
   public final void incrementOffset()
   {
      // Replaces the parent behaviour without calling super; each call adds one to the offset used
      // by the next segment.
      ++offsetCounter;
   }

   @Override
   public final void onSegment(final MediaSegment segment)
   {
      // While clear-text segments remain, the segment is skipped but segmentIndex still advances.
      // For example, CLEAR-TEXT:2 leaves the next two segments unrecorded, and the third gets
      // index 2 plus any offset.
      if (clearTextSegments == 0)
      {
         if (currentExtension != null)
         {
            // With the default IV the entry stores the sequence number minus the offset, e.g.
            // sequence 105 with offset 2 gives 103. Otherwise it stores the position after the key
            // tag plus the offset, e.g. index 3 with offset 1 gives 4.
            if (currentExtension.usesDefaultIv)
            {
               // Use relative sequence number
               final int relSeq = segment.getSequenceNumber() - offsetCounter;
               currentExtension.addMediaSegmentEntry(segmentKey(segment), relSeq);
            }
            else
            {
               // adding segment index to current entry
               final int index = segmentIndex + offsetCounter;
               currentExtension.addMediaSegmentEntry(segmentKey(segment), index);
            }

         }
      }
      else
      {
         --clearTextSegments;
      }

      ++segmentIndex;

      // The segment is always passed to the parent after counting, whether or not it was recorded.
      super.onSegment(segment);
   }

   private static String segmentKey(final MediaSegment segment)
   {
      // A byte range is appended after '@', so two ranges of one file get separate entries while a
      // file without a range is keyed by its URI alone.
      if (segment.hasByteRange())
      {
         return segment.getUri().toString() + '@' + segment.getByteRange();
      }
      return segment.getUri().toString();
   }

   @Override
   public final void parseLine(final String entry)
   {
      try
      {
         // Header tags are matched under two prefix spellings. Each must carry a KID and, if
         // DRM-TYPE is given, the value checked by applyHeaderAttributeRules.
         if (entry.startsWith("#EXT-X-CISCO-PROT-HEADER") || entry.startsWith("#EXT-CISCO-PROT-HEADER"))
         {
            final Map<String, HlsPlaylist2.PlaylistAttribute> headerAttributes = HlsPlaylist2.parseAttributes(entry);
    
            applyHeaderAttributeRules(headerAttributes, false);
    
            final HlsPlaylist2.PlaylistAttribute headerIdAttr = headerAttributes.get("KID");
            if (headerIdAttr != null)
            {
               if (protectedHeaders.containsKey(headerIdAttr.value))
               {
                  DRMAgentLogger.w("KeyExtensionsParserCallback", "Found another protected header with key id: " + headerIdAttr);
               }
               else
               {
                  protectedHeaders.put(headerIdAttr.value, entry);
               }
            }
            else
            {
               DRMAgentLogger.w("KeyExtensionsParserCallback", "No KID attribute found in attributes: " + headerAttributes);
            }
         }
         else if (entry.startsWith("#EXT-X-CISCO-KEY") || entry.startsWith("#EXT-CISCO-X-KEY"))
         {
            final Map<String,HlsPlaylist2.PlaylistAttribute> attributes = HlsPlaylist2.parseAttributes(entry);
            
            // A key tag starts a new run of segments, so position and offset counting restart from
            // zero.
            segmentIndex = 0;
            offsetCounter = 0;

            applyKeyAttributeRules(attributes, false);

            // Append IV to allow different "IV-tracks" with same KID
            final String keyId = extractKid(attributes);
            if (keyId != null)
            {
               // Without an IV attribute a fixed IV string is used as the surrogate, and the
               // record is marked so onSegment stores relative sequence numbers.
               String surrogateIv = AttributeUtils.getValue(attributes, "IV", null);
               boolean defaultIv = false;
               if (surrogateIv == null)
               {
                  surrogateIv = "0x00000000000000000000000000000000";
                  defaultIv = true;
               }
               
               // The record is identified by key id plus IV text, so one key id with different IVs
               // gives separate records.
               final KeyExtensionInformation extension = getOrCreateExtension(keyId, surrogateIv);
               extension.usesDefaultIv = defaultIv;
               
               if (extension == null)
               {
                  DRMAgentLogger.e("KeyExtensionsParserCallback", "Suddenly no key extension created for: " + keyId);
               }
               else
               {
                  // Header, method and URL are filled only when a record is first set up; a reused
                  // record keeps them, while base IV, type and the current pointer are refreshed
                  // on every key tag.
                  if (extension.drmHeader == null)
                  {
                     DRMAgentLogger.v("KeyExtensionsParserCallback", "No header available for " + keyId + "/" + surrogateIv + ", will be adding one");
                     final String rawHeader = protectedHeaders.get(keyId);
                     // The header tag must appear before the key tag. Returning here clears
                     // currentExtension and leaves the new extension listed without a header.
                     if (rawHeader == null)
                     {
                        DRMAgentLogger.e("KeyExtensionsParserCallback", "No corresponding DRM header found for: " + keyId);
                        currentExtension = null;
                        return;
                     }
                     
                     // The header line is parsed again and its DRM attribute Base64-decoded into
                     // the header bytes. METHOD falls back to AES-128-CTR when absent.
                     extension.drmHeader = Base64.decode(AttributeUtils.getValue(HlsPlaylist2.parseAttributes(rawHeader), "DRM"));
                     extension.encryptionMethod = AttributeUtils.getValue(attributes, "METHOD", "AES-128-CTR"); 
                     extension.url = this.segmentUrls.get(this.segmentUrls.size() - 1);
                  }

                  extension.baseIv = ivToBytes(surrogateIv);
                  extension.headlessType = KeyExtensionManager.HeadlessType.CISCO;
                  currentExtension = extension;
                  
                  if (DRMAgentLogger.isLoggableV())
                  {
                     extension.uriEntries.entrySet().toArray();
                  }
               }
            }
            else
            {
               DRMAgentLogger.w("KeyExtensionsParserCallback", "No KID attribute found in attributes: " + attributes);
            }
         }
         else if (entry.startsWith("#EXT-X-KRYPTON-VERSION"))
         {
            // Everything after the first ':' is the version, and only the listed value "2.0" is
            // accepted. The exception thrown here is caught at the end of this method and rethrown
            // wrapped as a parse error.
            kryptonVersion = tagValue(entry);
            if(!supportedVersions.contains(kryptonVersion))
            {
               throw new DRMAgentException("Not supported version of KRYPTON found (" + entry + "); supported versions: " + supportedVersions + ".", DRMError.UNEXPECTED_CONTENT_ERROR);
            }
            kryptonDetected = true;
         }
         else if (entry.startsWith("#EXT-X-KRYPTON-INIT"))
         {
            final Map<String,HlsPlaylist2.PlaylistAttribute> headerAttributes = HlsPlaylist2.parseAttributes(entry);
            applyHeaderAttributeRules(headerAttributes, true);
            // Init tags are keyed by their ID attribute and must carry SYSTEM and PAYLOAD.
            final HlsPlaylist2.PlaylistAttribute headerIdAttr = headerAttributes.get("ID");
            if (headerIdAttr != null)
            {
               if (protectedHeaders.containsKey(headerIdAttr.value))
               {
                  DRMAgentLogger.w("KeyExtensionsParserCallback", "Found another protected header with key id: " + headerIdAttr);
               }
               else
               {
                  protectedHeaders.put(headerIdAttr.value, entry);
               }
            }
            else
            {
               // no id given, bind the header to the default key id
               DRMAgentLogger.w("KeyExtensionsParserCallback", "No ID attribute found for init tag in attributes: " + headerAttributes + " will use default.");
               if (!protectedHeaders.containsKey(defaultKeyId))
               {
                  protectedHeaders.put(defaultKeyId, entry);
               }
            }
         }
         else if (entry.startsWith("#EXT-X-KRYPTON-KEY"))
         {
            final Map<String,HlsPlaylist2.PlaylistAttribute> attributes = HlsPlaylist2.parseAttributes(entry);
            segmentIndex = 0;
            offsetCounter = 0;

            applyKeyAttributeRules(attributes, true);

            // Append IV to allow different "IV-tracks" with same KID
            final String iv = AttributeUtils.getValue(attributes, "IV");
            if (iv == null)
            {
               DRMAgentLogger.w("KeyExtensionsParserCallback", "No IV attribute found in attributes: " + attributes);
               DRMAgentLogger.e("KeyExtensionsParserCallback", "Error while parsing entry - no IV found for: " + attributes + " for entry: " + entry);
               throw new DRMAgentException("Error while parsing entry: " + entry, com.obmelia.drmagent.v2.DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
            }
            // For version 2.0, an IV whose last 16 hex digits (8 bytes) are all zero is rejected.
            if(kryptonVersion.equals("2.0") && iv.endsWith("0000000000000000"))
            {
               throw new DRMAgentException("8-bytes IV not supported for Krytpon V " + kryptonVersion + "; found IV (" + iv + ").", DRMError.UNEXPECTED_CONTENT_ERROR);
            }
            final String keyId = AttributeUtils.getValue(attributes, "ID", defaultKeyId);
            
            final KeyExtensionInformation extension = getOrCreateExtension(keyId, iv);
            if (extension == null)
            {
               DRMAgentLogger.e("KeyExtensionsParserCallback", "Suddenly no key extension created for: " + iv);
            }
            else
            {
               if (extension.drmHeader == null)
               {
                  final String rawHeader = protectedHeaders.get(keyId);
                  if (rawHeader == null)
                  {
                     DRMAgentLogger.e("KeyExtensionsParserCallback", "No corresponding DRM header found for: " + keyId);
                     currentExtension = null;
                     return;
                  }
                  
                  // For this family the header bytes come from the Base64 PAYLOAD attribute of the
                  // stored init tag, and the method is always AES-128-CTR.
                  extension.drmHeader = Base64.decode(AttributeUtils.getValue(HlsPlaylist2.parseAttributes(rawHeader), "PAYLOAD"));
                  extension.encryptionMethod = "AES-128-CTR"; // default
                  extension.url = this.segmentUrls.get(this.segmentUrls.size() - 1);
               }
               
               extension.baseIv = ivToBytes(iv);
               extension.headlessType = KeyExtensionManager.HeadlessType.KRYPTON;
               currentExtension = extension;
            }
         }
         else if (entry.startsWith("#EXT-X-KRYPTON-CLEAR-TEXT"))
         {
            // The tag value must be a plain integer; anything else makes parseInt throw, which
            // becomes a parse error below.
            final int noOfSegments = Integer.parseInt(tagValue(entry));

            DRMAgentLogger.w("KeyExtensionsParserCallback", "EXT-X-KRYPTON-CLEAR-TEXT found, setting clearTextSegments=" + noOfSegments);

            clearTextSegments = noOfSegments;
         }
         else if (entry.startsWith("#EXT-X-PLAYREADYHEADER"))
         {
            // A special case of PlayReady header which was integrated into the "playlist"
            //
            // The format for which we have to consider is "#EXT-X-PLAYREADYHEADER:" followed by Base64 representation of the header
            
            DRMAgentLogger.v("KeyExtensionsParserCallback", "Found MS-PR protection header: " + entry);
            
            // will be bound to default id, make sure we have the same mapping that we create a key extension for:
            if (!protectedHeaders.containsKey(defaultKeyId))
            {
               // Only the text after the first ':' is stored, because this tag carries the Base64
               // header directly rather than as an attribute.
               protectedHeaders.put(defaultKeyId, entry.substring(entry.indexOf(":") + 1));
            }
            
            // The empty IV gives an informationId of the default key id alone, so repeated tags of
            // this kind reuse one record; no base IV is set for it.
            final KeyExtensionInformation extension = getOrCreateExtension(defaultKeyId, "");
            if (extension == null)
            {
               DRMAgentLogger.e("KeyExtensionsParserCallback", "Suddenly no key extension created for: " + defaultKeyId);
            }
            else
            {
               if (extension.drmHeader == null)
               {
                  final String rawHeader = protectedHeaders.get(defaultKeyId);
                  if (rawHeader == null)
                  {
                     DRMAgentLogger.e("KeyExtensionsParserCallback", "No corresponding DRM header found for: " + defaultKeyId);
                     return;
                  }
                  
                  // raw header in playlist is Base64 already
                  extension.drmHeader = Base64.decode(rawHeader);
                  extension.encryptionMethod = "AES-128-CTR"; // default
                  extension.url = this.segmentUrls.get(this.segmentUrls.size() - 1);
               }
               
               extension.headlessType = KeyExtensionManager.HeadlessType.MS_PR_HLS;
               currentExtension = extension;
            }
         }
         else
         {
            // Lines that match none of the prefixes go to the parent parser.
            super.parseLine(entry);
         }
      }
      catch (Exception e)
      {
         // Every failure in the branches above, including exceptions already thrown here, is
         // logged and rethrown as a MEDIA_DESCRIPTOR_PARSE_ERROR carrying the cause.
         DRMAgentLogger.e("KeyExtensionsParserCallback", "Error while parsing entry: " + entry, e);
         throw new DRMAgentException("Error while parsing entry: " + entry, com.obmelia.drmagent.v2.DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e);
      }
   }

   private static String tagValue(final String entry)
   {
      // Returns the text after the first ':', e.g. "#EXT-X-KRYPTON-CLEAR-TEXT:3" gives "3". With
      // no ':', indexOf returns -1 and the whole line is returned.
      return entry.substring(entry.indexOf(":") + 1);
   }

   private static void applyKeyAttributeRules(final Map<String, HlsPlaylist2.PlaylistAttribute> attributes, boolean krypton)
   {
      // Both families require their identifying attribute; the first also checks DRM-TYPE against
      // AES-128-CTR, using that value when the attribute is absent.
      if(krypton)
      {
         AttributeUtils.requireAttribute(attributes, "IV");
      }
      else
      {
         AttributeUtils.requireAttribute(attributes, "URI");
         AttributeUtils.checkAttributeValue("DRM-TYPE", "AES-128-CTR", attributes, "AES-128-CTR");
      }
   }

   private static void applyHeaderAttributeRules(final Map<String, HlsPlaylist2.PlaylistAttribute> attributes, boolean krypton)
   {
      if(krypton)
      {
         AttributeUtils.requireAttribute(attributes, "SYSTEM");
         AttributeUtils.requireAttribute(attributes, "PAYLOAD");
      }
      else
      {
         AttributeUtils.checkAttributeValue("DRM-TYPE", "PLAYREADY", attributes, "PLAYREADY");
         AttributeUtils.requireAttribute(attributes, "DRM");
         AttributeUtils.requireAttribute(attributes, "KID");
      }
   }

   private KeyExtensionInformation getOrCreateExtension(final String keyId, final String iv)
   {
      // The id is the key id and IV joined without a separator, e.g. key id "abc" and IV "0x01"
      // give "abc0x01"; a null IV adds nothing.
      final String keyIvId = keyId + (iv == null ? "" : iv);
      if (DRMAgentLogger.isLoggableV())
      {
         for (int s=0;s< keyExtensions.size();++s)
         {
            final KeyExtensionInformation extension = keyExtensions.get(s);
            extension.uriEntries.entrySet().toArray();
         }
      }
      // New records are appended at the end, so the list keeps the order in which key tags were
      // first seen.
      KeyExtensionInformation extension = findExtension(keyId, iv);
      
      if (extension == null)
      {
         extension = new KeyExtensionInformation();
         extension.informationId = keyIvId;
         extension.keyId = keyId;
         keyExtensions.add(extension);
      }

      return extension;
   }

   private KeyExtensionInformation findExtension(final String keyId, final String iv)
   {
      final String keyIvId = keyId + (iv == null ? "" : iv);
      for (KeyExtensionInformation extension : keyExtensions)
      {
         // Linear search by exact string match; the first match wins.
         if (extension.informationId.equals(keyIvId))
         {
            return extension;
         }
      }
      
      return null;
   }

   /**
    * @param attributes Attributes in which to search for key id (either a KID attribute or a KID query parameter of the URI attribute)
    * @return the key id, or null if none was found.
    */
   private static String extractKid(final Map<String,HlsPlaylist2.PlaylistAttribute> attributes)
   {
      try
      {
         // A KID attribute takes precedence. Otherwise the first query parameter of the URI that
         // starts with "KID" is used, and its value is the text after '='.
         if (attributes.containsKey("KID"))
         {
            return attributes.get("KID").value;
         }
         else
         {
            // otherwise look for a KID query parameter in the URI attribute
            final HlsPlaylist2.PlaylistAttribute uriAttr = attributes.get("URI");
            if (uriAttr != null)
            {
               final URI uri = new URI(uriAttr.value);
               final String [] params = uri.getQuery().split("&");
               for(String param : params)
               {
                  if(param.startsWith("KID"))
                  {
                     return param.substring(param.indexOf("=") + 1);
                  }
               }
            }
         }
      }
      catch (Exception e)
      {
         com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
      }

      // Null is returned when neither source yields a key id, including when URI parsing fails or
      // the URI has no query.
      return null;
   }

   private static byte[] ivToBytes(final String iv)
   {
      // Drops the leading "0x" and converts the remaining hex digits, so 32 digits give 16 bytes;
      // a null IV gives 16 zero bytes.
      return iv == null ? new byte[16] : DRMAgentUtils.hexToBytes(iv.substring(2));
   }

   final public boolean hasExtensions()
   {
      return !keyExtensions.isEmpty();
   }

   public final List<KeyExtensionInformation> getExtensions()
   {
      // Returns the internal list itself, not a copy, so callers see later additions and their
      // changes affect this parser.
      return this.keyExtensions;
   }
}
