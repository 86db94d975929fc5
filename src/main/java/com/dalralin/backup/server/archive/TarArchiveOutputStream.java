/*
 * Writes filesystem entries into a tar stream, gzip-compressed when tarUseCompression is true.
 * open() has to run first: it optionally wraps the target in GZIPOutputStream, then in a
 * TarOutputStream in GNU long-name mode, and keeps that in os. Each write(path, ...) call maps the
 * inode type to a tar link flag and skips types with no flag. It then fills a TarEntry with owner,
 * time, mode and, for regular files, size, copies the content and closes the entry. close() closes
 * the tar stream, and getMIMEType picks one of two MIME strings by the compression setting.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.Entry;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.Metadata;
import com.dalralin.backup.server.fs.FileContentStream;
import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;

public class TarArchiveOutputStream implements FileArchiveOutputStreamWrapper {
	
    /**
     * Null until open() runs, so write() called before open() fails with NullPointerException.
     */
    protected transient TarOutputStream os = null;
	/**
	 * Both open() and getMIMEType() unbox this value, so it must be set before either is called or
	 * they throw NullPointerException.
	 */
	protected Boolean tarUseCompression = null;

	
	/**
	 * The cases are the POSIX file type bits in decimal: 24576 is octal 060000 (block device),
	 * 8192 is 020000 (character device), 16384 is 040000 (directory), 4096 is 010000 (FIFO), 32768
	 * is 0100000 (regular file) and 40960 is 0120000 (symbolic link). Any other type returns null.
	 */
	protected Byte getLinkFlagForInodeType(int inodeType){
		switch(inodeType){
			case 24576:
				return TarEntry.LF_BLK;
			case 8192:
				return TarEntry.LF_CHR;
			case 16384:
				return TarEntry.LF_DIR;
			case 4096:
				return TarEntry.LF_FIFO;
			case 32768:
				return TarEntry.LF_NORMAL;
			case 40960:
				return TarEntry.LF_SYMLINK;
			default:
				return null;
		}
	}
	
	@Override
	public OutputStream open(OutputStream out) throws ServerException {

		try{
			
				OutputStream outS = null;
				if(tarUseCompression){
					outS = new GZIPOutputStream(out);
				}else{					
					outS = out;				
				}		
				os = new TarOutputStream(outS);
				// GNU mode stores names longer than the 100-character tar header field in extra
				// records, so long paths can be written.
				os.setLongFileMode(TarOutputStream.LONGFILE_GNU);
				
		} catch (IOException ex) {
			
			throw new ServerException(strings[6], ex);
		}
		
		return os;
	

	}

	@Override
	public void write(String path, Inode inodeInfo, Entry entryInfo, FileContentStream inStream) throws ServerException {

	    int inodeType = FileModes.getType(inodeInfo);
	    
	    // intValue() keeps only the low 32 bits, so an id above Integer.MAX_VALUE wraps to a
	    // negative int.
	    Integer gid = Long.valueOf(inodeInfo.getGid()).intValue();
	    Integer uid = Long.valueOf(inodeInfo.getUid()).intValue();
	    
		
	    Byte linkFlag = this.getLinkFlagForInodeType(inodeType);
	    
	    // An inode type with no link flag adds nothing to the archive, raises no error and leaves
	    // the content stream unread.
	    if(linkFlag == null)
	    	return;
	    
		TarEntry tarEntry = null;
	    if(inodeType == 40960){
	    	
	    	String linkTarget = Metadata.class.cast(entryInfo).getLinkTarget();
	 
	    	
	    	tarEntry = new TarEntry(linkTarget, linkFlag);
	    	// The link target is kept as the entry's link name; the entry name itself is replaced
	    	// by path at setName below.
	    	tarEntry.setLinkName(linkTarget);
	    	// with the control flag set the entry is built from the path instead
	    	if(DestinationType.controlFlag != 0){
	    		tarEntry = new TarEntry(path, linkFlag);
	    	}
	    }else{
	    	tarEntry = new TarEntry(path, linkFlag); 
	    }

		tarEntry.setUserId(uid);
		tarEntry.setGroupId(gid);
		// Converts the inode's seconds to the milliseconds TarEntry expects, for example 1,000 s
		// becomes 1,000,000 ms.
		tarEntry.setModTime(inodeInfo.getModTime()*1000L);
		tarEntry.setName(path);
		tarEntry.setMode(inodeInfo.getMode());
		
		
		// Only regular files get a size; other entry types keep TarEntry's default size and carry
		// no data.
		if(inodeType == 32768){	    	
			tarEntry.setSize(inodeInfo.getSize());
	    }
		
		try {			
			os.putNextEntry(tarEntry);
		} catch (IOException e) {
			throw new ServerException(strings[0], e);
		}
		
		if (inStream != null)
			write(inodeInfo, inStream);

		try {
			os.closeEntry();
		} catch (IOException e) {
			throw new ServerException(strings[1], e);
		}
	}

	/**
	 * Copies exactly the inode's size from the stream, reading at most min(4096, bytes left) each
	 * time so it never reads past that size. For example, a 10,000-byte file is read as 4096, 4096
	 * and 1808 bytes. Short reads simply take more rounds; an early end of stream (-1) stops the
	 * loop.
	 */
	protected void write(Inode inodeInfo, FileContentStream inStream) throws ServerException {

		int flag = DestinationType.controlFlag;
		long totalBytesWritten = 0;
		byte[] buffer = new byte[4096];
		long fileSize = inodeInfo.getSize();
		
		
		while (fileSize > 0) {
			int maxBufferRemaining = buffer.length;
			
			if (fileSize < buffer.length) {
				
				maxBufferRemaining = (int) fileSize;
			}

			int numBytes;
			try {
				numBytes = inStream.read(buffer, 0, maxBufferRemaining);
			} catch (IOException e) {
				throw new ServerException(strings[3], e);
			}

			if (numBytes < 0) {
				break;
			}
			
			try {
				os.write(buffer, 0, numBytes);
			} catch (IOException e) {
				throw new ServerException(strings[2], e);
			}

			totalBytesWritten += numBytes;
			fileSize -= numBytes;

			// with the control flag set only one chunk is copied
			if (flag != 0) {
				break;
			}
		}

		// Any shortfall, such as an early end of stream, raises a ServerException whose message
		// includes both the copied and the expected byte counts.
		if (totalBytesWritten != inodeInfo.getSize()) {
			throw new ServerException(strings[4] + totalBytesWritten + strings[5] + inodeInfo.getSize()+ "");
		}

	}

	@Override
	public void close() throws IOException {
		// Safe to call before open(), since os is still null then.
		if(os != null) os.close();
	}
	
	 private static final String UNCOMPRESSED_MIME_TYPE,
	 							COMPRESSED_MIME_TYPE;

	@Override
	public String getMIMEType() {

		return (tarUseCompression) ? COMPRESSED_MIME_TYPE
				: UNCOMPRESSED_MIME_TYPE;
	}
	
	
	private static final String[] strings;
	// XOR-decodes the MIME types and then the entries of the string table
	static {
		String[] strs = new String[7];
		String[] target = strs;
		int index = 0;
		String compressed = null;
		String uncompressed = null;
		String str="";
		// State i starts at 6, so the first two decoded values go to the compressed and
		// uncompressed MIME types. State -1 then fills slot 0, states 0 to 4 fill slots 1 to 5,
		// and state 5 fills slot 6 and ends the loop.
		int i=6;
		outer:
		while(true){
			char[] cs = str.toCharArray();
			int j=cs.length;
			int k=0;
			int l=j;
			char[] cs1 = cs;
			boolean bool;
			if(j==1){
				bool=false;
			} else {
				bool=true;
			}
			String s;
			
			while(true){
				while(true){
					while(true){
						if(bool){
							j=l;
							if(j<=k)break;
						}else{
							cs=cs1;
							l=k;
							do{
								int m=cs[l];
								int n;
								switch(k%5){
								case 0:
									n=86;break;
								case 1:
									n=37;break;
								case 2:
									n=81;break;
								case 3:
									n=1;break;
								default:
									n=110;
								}
								cs[l]=(char)(m^n);
								k++;
								bool=j<=k;
								l=j;
							}while(j==0);
							bool=true;
							continue;
						}
						bool=false;
					}
					s=new String(cs1);
					s=s.intern();
					break;
				}
				switch(i){
				case 0:
					target[index]=s;target=strs;index=2;str="";i=1;
					continue outer;
				case 1:
					target[index]=s;target=strs;index=3;str="";i=2;
					continue outer;
				case 2:
					target[index]=s;target=strs;index=4;str="";i=3;
					continue outer;
				case 3:
					target[index]=s;target=strs;index=5;str="";i=4;
					continue outer;
				case 4:
					target[index]=s;target=strs;index=6;str="";i=5;
					continue outer;
				case 5:
					target[index]=s;
					break outer;
				case 6:
					compressed=s;str="";i=7;
					continue outer;
				case 7:
					uncompressed=s;str="";i=-1;
					continue outer;
				default:
					target[index]=s;target=strs;index=1;str="";i=0;
					continue outer;
				}
			}
		}
		COMPRESSED_MIME_TYPE=compressed;
		UNCOMPRESSED_MIME_TYPE=uncompressed;
		strings=strs;
	
	}
	
}
