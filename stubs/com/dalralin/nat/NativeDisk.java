// Stand-in for the native disk library (com.dalralin.nat): reads this machine's mounted file
// systems through java.nio.file.FileStore instead of native calls.
package com.dalralin.nat;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** One mounted file system: mount path, device, sizes and kind. */
public class NativeDisk {
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_LOCAL = 1;
	public static final int TYPE_NETWORK = 2;
	public static final int TYPE_MEMORY = 3;

	private final String path;
	private final String device;
	private final long capacityBytes;
	private final long freeBytes;
	private final int type;

	private NativeDisk(FileStore store) throws IOException {
		String text = store.toString();
		int at = text.lastIndexOf(" (");
		this.path = at > 0 ? text.substring(0, at) : text;
		this.device = store.name();
		this.capacityBytes = store.getTotalSpace();
		this.freeBytes = store.getUsableSpace();
		this.type = typeOf(store.type());
	}

	public static NativeDisk[] getDisks() throws NativeException {
		List disks = new ArrayList();
		for (Iterator i = FileSystems.getDefault().getFileStores().iterator(); i.hasNext();) {
			FileStore store = (FileStore) i.next();
			try {
				disks.add(new NativeDisk(store));
			} catch (IOException e) {
				// a file system that cannot be queried (e.g. not readable) is left out
			}
		}
		return (NativeDisk[]) disks.toArray(new NativeDisk[disks.size()]);
	}

	public static NativeDisk getVolume(String pathName) throws NativeException, VolumeNotFoundException {
		Path path;
		try {
			path = Paths.get(pathName);
		} catch (InvalidPathException e) {
			throw new VolumeNotFoundException("Not a path: " + pathName);
		}
		if (!Files.exists(path)) {
			throw new VolumeNotFoundException("No file system holds " + pathName);
		}
		try {
			return new NativeDisk(Files.getFileStore(path));
		} catch (IOException e) {
			throw new NativeException("Cannot read the file system of " + pathName, e);
		}
	}

	private static int typeOf(String fsType) {
		String t = fsType == null ? "" : fsType.toLowerCase();
		if (t.startsWith("nfs") || t.startsWith("cifs") || t.startsWith("smb") || t.startsWith("fuse.sshfs")) {
			return TYPE_NETWORK;
		}
		if (t.equals("tmpfs") || t.equals("ramfs") || t.equals("devtmpfs")) {
			return TYPE_MEMORY;
		}
		return t.length() > 0 ? TYPE_LOCAL : TYPE_UNKNOWN;
	}

	/** True for a file system that can hold data: a local or network one. */
	public boolean isValidType() {
		return type == TYPE_LOCAL || type == TYPE_NETWORK;
	}

	public String getPath() {
		return path;
	}

	public String getDevice() {
		return device;
	}

	public long getCapacityBytes() {
		return capacityBytes;
	}

	public long getUsageBytes() {
		return capacityBytes - freeBytes;
	}

	public long getFreeBytes() {
		return freeBytes;
	}

	public int getType() {
		return type;
	}
}
