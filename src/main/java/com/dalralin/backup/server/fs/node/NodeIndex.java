/*
 * Gathers the attribute records of an entry that may be spread across several entries and returns
 * them keyed by type code and slot. buildNodeMap reads record references from the base entry's
 * type-32 record and resolves each one through getOrLoadNode. getOrLoadNode caches entries by
 * address in nodes and positions the shared source stream for each load. Link records that share a
 * key are merged. One specific link record of the entry at address 0 replaces that source, so
 * later loads read from it.
 */
package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.BlockSource;
import com.dalralin.backup.server.fs.FileContentStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NodeIndex {
   protected EntryAttributes attributes;
   protected BlockSource source;
   /**
    * Raw map from Long address to EntryAttributes, filled only by the constructor and
    * getOrLoadNode.
    */
   protected Map nodes;
   private static final String[] strings;
   private static Logger log = Logger.getLogger(NodeIndex.class.getName());

   public NodeIndex(EntryAttributes attributes, BlockSource source) {
      this.attributes = attributes;
      this.source = source;
      this.nodes = new HashMap();
      // Seeding the base entry means references pointing back to it reuse this object instead of
      // reading a second copy from the source.
      this.nodes.put(new Long(attributes.getAddress()), attributes);
   }

   /**
    * Returns null when the base entry has no type-32 record; otherwise it builds a new map on each
    * call, while nodes and source keep their changes across calls.
    */
   public Map buildNodeMap() throws FsException, IOException {
      Map map = new HashMap();
      List list = new ArrayList();
      AttributeRecord attrib = this.attributes.findRecord(32, "");
      if (attrib == null) {
         return null;
      } else {
         BlockSource stream = attrib.getBlockSource();
         int pos = 0;

         // pos accumulates each reference's getLength until it reaches the header's getCount.
         while(pos < attrib.getHeader().getCount()) {
            RecordRef obj = new RecordRef();
            obj.setReader(this.attributes.getReader());
            obj.setSource(stream);
            pos += obj.getLength();
            list.add(obj);
            if (AbstractEntry.strictMode) {
               break;
            }
         }

         for (RecordRef obj : (List<RecordRef>) list) {
            // Loads the referenced entry through the cache, then finds the record in it by offset
            // and slot.
            EntryAttributes node = this.getOrLoadNode(obj.getAddress());
            attrib = node.findRecordBySlot((int)obj.getOffset(), obj.getSlot());
            if (attrib == null) {
               // A reference whose offset and slot match no record aborts the whole build with
               // FsException naming the offset, slot and address.
               throw new FsException(strings[2] + obj.getOffset() + strings[1] + obj.getSlot() + strings[3] + obj.getAddress());
            }

            // Type code and slot are concatenated as decimal text: type 128 with slot 3 gives
            // "1283".
            String key = Long.toString(attrib.getTypeCode()) + "" + attrib.getSlot();
            if (attrib instanceof LinkRecord) {
               Object preRec = map.get(key);
               // A later LinkRecord under a known key is merged into the first one rather than
               // stored; a non-link record already under that key is an error.
               if (preRec != null) {
                  if (!(preRec instanceof LinkRecord)) {
                     throw new FsException(strings[0]);
                  }

                  LinkRecord lnk = (LinkRecord)preRec;
                  FileRecord srec = node.getRecord();
                  // A parent mismatch is only logged; the segment is still appended.
                  if (srec.getParentAddress() != this.attributes.getAddress()) {
                     log.warn(strings[4] + srec.getParentAddress() + strings[1] + this.attributes.getAddress() + strings[1] + key + "");
                  }

                  // Appending changes the record already in the map, so the map needs no update
                  // and the loop moves on.
                  lnk.append((LinkRecord)attrib);
                  // Only for the base entry at address 0, with type code 128 and header type 0,
                  // does the merged block source replace this.source, which getOrLoadNode then
                  // seeks in for every later load.
                  if (this.attributes.getAddress() != 0L || lnk.getTypeCode() != 128L || lnk.getHeader().getType() != 0) {
                     continue;
                  }

                  this.source = lnk.getBlockSource();
                  if (!AbstractEntry.strictMode) {
                     continue;
                  }
               }
            }

            // Reached by the first record under each key, link or not; a later non-link record
            // under an existing key overwrites the earlier one.
            map.put(key, attrib);
            if (AbstractEntry.strictMode) {
               break;
            }
         }

         return map;
      }
   }

   private EntryAttributes getOrLoadNode(long address) throws FsException, IOException {
      // A cache hit returns the stored object, so repeated references to one address share a
      // single EntryAttributes.
      EntryAttributes rec = (EntryAttributes)this.nodes.get(new Long(address));
      if (rec != null) {
         return rec;
      } else {
         rec = new EntryAttributes(this.attributes.getVolume(), this.attributes.getBlockSize(), address);
         rec.setReader(this.attributes.getReader());
         // The byte position is the address times the base entry's sector size, so address 5 with
         // size 1024 gives 5120; the seek comes before setStream, so the stream is handed over at
         // that position.
         this.source.seek(address * this.attributes.getSectorSize());
         // The cast requires the current source to be a FileContentStream, or it throws
         // ClassCastException; the same stream object is passed to every loaded entry.
         rec.setStream((FileContentStream)this.source);
         this.nodes.put(new Long(address), rec);
         return rec;
      }
   }

   // Reverses the XOR masking applied to the string table.
   private static String decode(String text) {
      // Position i uses the mask chosen by i % 5, with this class's own five masks.
      char[] chars = text.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 80;
               break;
            case 1:
               mask = 76;
               break;
            case 2:
               mask = 21;
               break;
            case 3:
               mask = 56;
               break;
            default:
               mask = 109;
               break;
         }
         chars[i] = (char)(chars[i] ^ mask);
      }
      return new String(chars).intern();
   }

   static {
      String[] table = new String[5];
      table[0] = decode("");
      table[1] = decode("");
      table[2] = decode("");
      table[3] = decode("");
      table[4] = decode("");
      strings = table;
   }
}
