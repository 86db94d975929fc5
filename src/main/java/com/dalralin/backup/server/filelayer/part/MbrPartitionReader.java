/*
 * Works out how many bytes of a disk a finished backup image actually uses. It looks up the set
 * and the incremental through the peer clients, then opens the incremental's image file in the set
 * directory. Record 0 is parsed as an MBR, and the furthest partition end becomes the first
 * estimate. Every stored slot is then scanned and can push that estimate further. The reader is
 * reset and the file closed in a finally block, so cleanup runs on success and on failure alike.
 */
package com.dalralin.backup.server.filelayer.part;

import com.dalralin.backup.server.filelayer.DataFile;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MbrPartitionReader {
	
	/**
	 * Returns the largest byte offset reached either by a partition end or by the end of a stored
	 * block. A failed set or incremental lookup, or an unfinished incremental, becomes a
	 * ServerException before any file is opened.
	 */
	public static Long getUsedDiskBytes(Host host, Disk disk, Long setId, Long incrementalId) throws ServerException {
		List<PartitionTableEntry> list = new ArrayList<PartitionTableEntry>();
		Set set;
		try {
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId, host);
		} catch (OMException e) {
			throw new ServerException(lookupStrings[10], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(lookupStrings[2] + setId + lookupStrings[6], e);
		}
		// The set is needed first, because both this directory and the incremental lookup below
		// depend on it.
		File setDir = PartitionFileLayer.getSetDir(host,set, set.getStorageDisk(), true);
		Incremental incremental;
		try {
			incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetByPK(incrementalId,set, disk);
		} catch (OMException e) {
			throw new ServerException(lookupStrings[11] + incrementalId + lookupStrings[9] + disk.getDevicePath() + "");
		} catch (OMNotFoundException e) {
			throw new ServerException(lookupStrings[4] + incrementalId + lookupStrings[1] + disk.getDevicePath() + "");
		}
		// Only finished incrementals are read, so the image file is expected to be complete.
		if( !incremental.isIncrementalFinished() ) {
			throw new ServerException(lookupStrings[3] + incrementalId + lookupStrings[12] + setId + lookupStrings[7] + disk.getDevicePath() + lookupStrings[8]);
		}
		long maxUsedBytes = 0;
		DataFile file = null;
		ImageReader reader = null;
		try {
			File imageFile;
			try {
				imageFile = new File(setDir, incremental.getFileName()+lookupStrings[5]);
			} catch (NullPointerException e) {
				throw new ServerException(lookupStrings[0], e);
			}
			file = new DataFile( imageFile, "", true);
			reader = new ImageReader(file);
			reader.reload();
			
			// The buffer is sized to the reader's data capacity, and the first record is expected
			// to hold the disk's first sector with its partition table.
			SectorBuffer buffer = new SectorBuffer((int)reader.getDataCapacity());
			reader.readRecord(0L, buffer);
			
			// the MBR partition table starts at offset 446: four entries of 16 bytes each
			ByteBuffer bb = buffer.getBuffer();
			byte[] partitionTable = new byte[64];
			bb.position(446);
			bb.get(partitionTable, 0, 64);
			ByteBuffer tableBuffer = ByteBuffer.wrap(partitionTable);
			// Runs four times, at offsets 0, 16, 32 and 48, one pass per table entry.
			for( int i=0; i<partitionTable.length; i+=16) {
				tableBuffer.position(i);
				byte[] entryArray = new byte[16];
				tableBuffer.get(entryArray, 0, 16);
				ByteBuffer entryBuffer = ByteBuffer.wrap(entryArray);
				// The mask keeps bytes of 0x80 and above positive, so 0x80 becomes 128 and not
				// -128.
				Short statusByte = (short) (entryBuffer.get() & 0xFF);
				byte[] startCHS = new byte[3];
				entryBuffer.get(startCHS, 0, 3);
				long[] startChs = decodeChs(startCHS);
				
				Short sysid = (short) (entryBuffer.get() & 0xFF);
				byte[] endCHS = new byte[3];
				entryBuffer.get(endCHS, 0, 3);
				long[] endChs = decodeChs(endCHS);
				// The start sector and sector count are each read as four little-endian bytes.
				Long firstSector = readUnsignedInt(entryBuffer);
				Long lengthInSectors = readUnsignedInt(entryBuffer);
				PartitionTableEntry entry = new PartitionTableEntry(statusByte, startChs, sysid, endChs, firstSector, lengthInSectors, reader.getDataCapacity());
				list.add( entry);
			}
			for( PartitionTableEntry entry: list) {
				// For example, first sector 2048 and length 4096 with a sector size of 512 give
				// (2048+4096)*512 = 3,145,728 bytes; an all-zero entry contributes 0.
				long t =(entry.getFirstSector()+entry.getLengthInSectors())*entry.getSectorSize();
				maxUsedBytes = Math.max(maxUsedBytes, t);
			}
			// Each slot's record value is a block position: on Linux hosts it is scaled by the
			// data capacity, otherwise it is used as it stands. For example, value 10 with
			// capacity 4096 gives 40960, and adding one block makes the end 45056.
			for( long i=0; i<reader.getSlotCount(); i++) {
				SectorBuffer dataBuffer = new SectorBuffer((int)reader.getDataCapacity());
				reader.readRecord(i, dataBuffer);
				long blockPosition =dataBuffer.getValue(); 
				if (host.isLinuxHost()) {
					blockPosition = blockPosition *reader.getDataCapacity();
				}
				long maxFsUsed = blockPosition + reader.getDataCapacity();
				maxUsedBytes = Math.max(maxUsedBytes, maxFsUsed);
			}
		}finally {
			// The null checks cover failures that happen before the file or reader was created.
			if (reader != null) {
				reader.resetState();
			}
			if (file!= null) {
				file.close();
			}
		}
		return maxUsedBytes;
	}
	/**
	 * Bits are taken least significant first within each byte. The result is {bits 14 to 23, the
	 * first byte, the low six bits of the second byte}. For example, bytes 0x01, 0x02, 0x03 give
	 * {12, 1, 2}, because the third byte 3 lands two bits up.
	 */
	protected static long[] decodeChs(byte encodedChsTriplet[])
    {
        long decodedChs[] = new long[3];
        boolean bits[] = toBits(encodedChsTriplet);
        List charBits = new ArrayList();
        charBits.add(0, new boolean[8]);
        charBits.add(1, new boolean[6]);
        charBits.add(2, new boolean[10]);
        for(int i = 0; i < 24; i++)
        {
            if(i < 8)
                ((boolean[])charBits.get(0))[i] = bits[i];
            else
            if(i >= 8 && i < 14)
            {
                ((boolean[])charBits.get(1))[i - 8] = bits[i];
            } else
            {
                ((boolean[])charBits.get(2))[i - 14] = bits[i];
            }
        }

        decodedChs[0] = bitsToLong((boolean[])charBits.get(2));
        decodedChs[1] = bitsToLong((boolean[])charBits.get(0));
        decodedChs[2] = bitsToLong((boolean[])charBits.get(1));
        return decodedChs;
    }
    /**
     * Array index i sets bit i, so {true, false, true} gives 5.
     */
    protected static Long bitsToLong(boolean bits[])
    {
        Long l = Long.valueOf(0L);
        for(int i = 0; i < bits.length; i++)
            if(bits[i])
                l = Long.valueOf(l.longValue() | (1L << i));

        return l;
    }
    /**
     * For example, bytes 00 08 00 00 give 2048. Building the value in a long and masking it keeps
     * values of 2^31 and above positive.
     */
    protected static Long readUnsignedInt(ByteBuffer bb)
    {
        int b[] = new int[4];
        for(int i = 0; i < 4; i++)
            b[i] = bb.get() & 0xff;

        return Long.valueOf(((long) b[3] << 24 | b[2] << 16 | b[1] << 8 | b[0]) & 0xffffffffL);
    }
    /**
     * Bit j of byte i lands at index i*8+j, so each byte contributes its bits lowest first.
     */
    protected static boolean[] toBits(byte data[])
    {
        boolean bits[] = new boolean[data.length * 8];
        for(int i = 0; i < data.length; i++)
        {
            boolean dataBits[] = byteToBits(Byte.valueOf(data[i]));
            for(int j = 0; j < dataBits.length; j++)
                bits[i * 8 + j] = dataBits[j];

        }

        return bits;
    }
    protected static boolean[] byteToBits(Byte aByte)
    {
        boolean[] bits = new boolean[8];

        for(int bit = 0; bit < 8; ++bit) 
        {
            // The shift binds tighter than the &, so this tests the single bit at position bit.
            bits[bit] = (aByte & 1 << bit) != 0;
        }

        return bits;
    }


	/**
	 * Filled once by the static initializer and read only through the fixed indexes in the error
	 * messages above.
	 */
	private static final String lookupStrings[];

	// decodes the message strings with a five-byte repeating XOR key
	static
	{
		String encoded[] = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String decoded[] = new String[encoded.length];
		for(int index = 0; index < encoded.length; index++)
		{
			char chars[] = encoded[index].toCharArray();
			int pos = 0;
			while(pos < chars.length)
			{
				int key;
				// The key cycles with the character position modulo 5, so positions 2 and 7 share
				// the same key.
				switch(pos % 5)
				{
				case 0:
					key = 51;
					break;

				case 1:
					key = 75;
					break;

				case 2:
					key = 74;
					break;

				case 3:
					key = 77;
					break;

				default:
					key = 3;
					break;
				}
				chars[pos] = (char)(chars[pos] ^ key);
				pos++;
			}
			// Interning lets equal message strings share one instance.
			decoded[index] = (new String(chars)).intern();
		}
		lookupStrings = decoded;
	}
}
