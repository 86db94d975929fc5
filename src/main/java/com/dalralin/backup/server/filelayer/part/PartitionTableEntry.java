/*
 * Holds the values of one partition table entry as given to the constructor and hands back its
 * sector range and sector size.
 */
package com.dalralin.backup.server.filelayer.part;

/** One of the four entries of an MBR partition table. */
public class PartitionTableEntry {
	private final Short status;
	private final long[] startChs;
	private final Short systemId;
	private final long[] endChs;
	private final Long firstSector;
	private final Long lengthInSectors;
	private final long sectorSize;

	public PartitionTableEntry(Short status, long[] startChs, Short systemId, long[] endChs, Long firstSector,
			Long lengthInSectors, long sectorSize) {
		this.status = status;
		this.startChs = startChs;
		this.systemId = systemId;
		this.endChs = endChs;
		this.firstSector = firstSector;
		this.lengthInSectors = lengthInSectors;
		this.sectorSize = sectorSize;
	}

	public long getFirstSector() {
		// Unboxing needs the entry to have been built with a non-null firstSector; the same holds
		// for lengthInSectors below.
		return firstSector.longValue();
	}

	public long getLengthInSectors() {
		return lengthInSectors.longValue();
	}

	public long getSectorSize() {
		return sectorSize;
	}

	@Override
	public String toString() {
		// Reads the first three values of each CHS array, so both must hold at least three; null
		// boxed fields print as null.
		return "status " + status + " type " + systemId + " CHS " + startChs[0] + "/" + startChs[1] + "/" + startChs[2]
				+ " to " + endChs[0] + "/" + endChs[1] + "/" + endChs[2] + ", sectors " + firstSector + "+" + lengthInSectors;
	}
}
