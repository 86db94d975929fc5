/*
 * Builds an in-memory directory lookup for an entry from its index records. The constructor first
 * collects block runs and secondary runs from the 0x90 record and, when present, the 0xA0 record.
 * It then adds headers from the 0x90 record set, and, if bit value 1 is set in that set's info
 * flags, from each 0xA0 index record that the 0xB0 bitmap marks. The lookup maps each kept
 * header's extended key to an IndexEntry holding its address, and uses -1 for keys a walker
 * visited but no kept header supplied.
 */
package com.dalralin.backup.server.fs.node;

import com.dalralin.backup.server.fs.DirectoryEntries;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.BlockSource;
import com.dalralin.backup.server.fs.FileContentStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecordIndex implements DirectoryEntries {
   protected EntryAttributes attributes;
   /**
    * runs holds block runs from the primary sources of the 0x90 then 0xA0 records; holes holds the
    * same records' secondary sources in the same order.
    */
   protected List runs;
   protected List holes;
   /**
    * Maps extended key to IndexEntry; filled once by buildLookup and returned as is by getLookup.
    */
   protected Map lookup;
   private static final String name;

   public RecordIndex(EntryAttributes attributes) throws FsException, IOException {
      this.attributes = attributes;
      // Construction does all the work; no later call rebuilds runs or lookup.
      this.loadEntries();
      this.buildLookup();
   }

   private void loadEntries() {
      this.runs = new ArrayList();
      this.holes = new ArrayList();
      // The 0x90 record is used without a null check here and in buildLookup, so the entry must
      // have one.
      Iterator i = this.attributes.findRecord('\u0090', name).getBlockSource().iterator();

      while(i.hasNext()) {
         this.runs.add(i.next());
         if (AbstractEntry.strictMode) {
            break;
         }
      }

      i = this.attributes.findRecord('\u0090', name).getSecondarySource().iterator();

      while(i.hasNext()) {
         this.holes.add(i.next());
         if (AbstractEntry.strictMode) {
            break;
         }
      }

      // The 0xA0 record is optional; without it only the 0x90 runs and holes are kept.
      AttributeRecord indexAllocation = this.attributes.findRecord('\u00A0', name);
      if (indexAllocation != null) {
         i = indexAllocation.getBlockSource().iterator();

         while(i.hasNext()) {
            this.runs.add(i.next());
            if (AbstractEntry.strictMode) {
               break;
            }
         }

         i = indexAllocation.getSecondarySource().iterator();

         // Returns from the method once the secondary iterator is exhausted, or after one item
         // when strictMode is set.
         do {
            if (!i.hasNext()) {
               return;
            }

            this.holes.add(i.next());
         } while(!AbstractEntry.strictMode);

      }
   }

   /**
    * Deduplicates by header address: the first header for an address is kept unless the stored one
    * has extended kind 2, in which case a later header replaces it.
    */
   private void addRecord(Map records, RecordHeader hdr) {
      IndexEntry key = new IndexEntry(hdr.getAddress());
      RecordHeader rec = (RecordHeader)records.get(key);
      if (rec == null || rec.getExtended().getKind() == 2) {
         records.put(key, hdr);
      }

   }

   /**
    * Collects headers by address from the root record set, and from allocated index records when
    * flagged, then turns them into the lookup.
    */
   private void buildLookup() throws FsException, IOException {
      this.lookup = new HashMap();
      Map records = new HashMap();
      Set visited = new HashSet();
      BlockSource source = this.attributes.findRecord('\u0090', name).getBlockSource();
      RecordSet rs = new RecordSet();
      rs.setReader(this.attributes.getReader());
      rs.setSource(source);
      Iterator i = rs.getRecords().iterator();

      RecordHeader rh;
      while(i.hasNext()) {
         rh = (RecordHeader)i.next();
         // Headers with flag value 2 set are skipped and never reach the lookup.
         if ((rh.getFlags() & 2) == 0) {
            this.addRecord(records, rh);
         }

         if (AbstractEntry.strictMode) {
            break;
         }
      }

      // The 0xA0 records are walked only when bit value 1 is set in the record set's info flags;
      // the bitmap is the 0xB0 record, written as the character U+00B0.
      if ((rs.getInfo().getFlags() & 1) != 0) {
         source = this.attributes.findRecord('\u00A0', name).getBlockSource();
         FileContentStream bitmap = this.attributes.findRecord('°', name).getBlockSource();
         // recId starts at -1 and is incremented before each bit test, so bit 0 of the first byte
         // is record 0.
         int recId = -1;

         loop3:
         do {
            int val;
            do {
               // read() returning -1 ends the bitmap and the whole scan.
               if ((val = bitmap.read()) == -1) {
                  break loop3;
               }

               // Each set bit in the bitmap marks an allocated index record.
               for(int cnt = 0; cnt < 8; ++cnt) {
                  ++recId;
                  // Bits are tested from low to high: a first byte of 0x05 selects records 0 and
                  // 2, and bit 0 of the second byte is record 8.
                  if ((val & 1 << cnt) != 0) {
                     RecordWalker walker = new RecordWalker(this.attributes.getVolume());
                     walker.setReader(this.attributes.getReader());
                     // One visited set is shared by every walker, so keys seen in any index record
                     // build up for the placeholder pass below.
                     walker.setVisited(visited);
                     // Record recId starts at recId times the root record size; with a size of
                     // 4096, record 2 is at 8192.
                     source.seek(recId * rs.getRecordSize());
                     walker.setSource(source);
                     Iterator it = walker.getRecords().iterator();

                     do {
                        if (!it.hasNext()) {
                           break;
                        }

                        rh = (RecordHeader)it.next();
                        if ((rh.getFlags() & 2) == 0) {
                           this.addRecord(records, rh);
                        }
                     } while(!AbstractEntry.strictMode);
                  }

                  if (AbstractEntry.strictMode) {
                     break loop3;
                  }
               }
            } while(!AbstractEntry.strictMode);

            break;
         } while(!AbstractEntry.strictMode);

      }

      // Each kept header maps its extended key to an IndexEntry of its address; when two headers
      // share a key, only the one iterated last remains.
      i = records.values().iterator();

      while(i.hasNext()) {
         rh = (RecordHeader)i.next();
         this.lookup.put(rh.getExtended().getKey(), new IndexEntry(rh.getAddress()));
         if (AbstractEntry.strictMode) {
            break;
         }
      }

      i = visited.iterator();

      // Visited keys that no kept header supplied are mapped to IndexEntry(-1), which differs from
      // keys absent from the map, where get returns null.
      while(i.hasNext()) {
         String key = (String)i.next();
         if (this.lookup.get(key) == null) {
            this.lookup.put(key, new IndexEntry(-1L));
         }

         if (AbstractEntry.strictMode) {
            break;
         }
      }

   }

   public int getFlags() {
      return 0;
   }

   public String getName() {
      return "";
   }

   /**
    * Each call builds a new FileContentStream with the entry's block size over the shared runs
    * list.
    */
   public FileContentStream getBlockStreamA() {
      return new FileContentStream(this.attributes.getBlockSize(), this.runs);
   }

   /**
    * Same as getBlockStreamA, but over holes.
    */
   public FileContentStream getBlockStreamB() {
      return new FileContentStream(this.attributes.getBlockSize(), this.holes);
   }

   @Override
   public Map getLookup() {
      // Returns the internal map itself, so a caller's changes are seen by every other holder.
      return this.lookup;
   }

   // Reverses the XOR masking applied to the stored name.
   private static String decode(String text) {
      // Position i uses the mask chosen by i % 5, with this class's own five masks.
      char[] chars = text.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 18;
               break;
            case 1:
               mask = 59;
               break;
            case 2:
               mask = 23;
               break;
            case 3:
               mask = 107;
               break;
            default:
               mask = 126;
               break;
         }
         chars[i] = (char)(chars[i] ^ mask);
      }
      return new String(chars).intern();
   }

   static {
      // Computed once at class load and passed as the record name to every findRecord call in this
      // class.
      name = decode("");
   }
}
