/*
 * Writes filesystem entries into a zip stream, deflated when zipCompressionLevel is set and stored
 * otherwise. open() wraps the target in a ZipOutputStream and sets its method and level; write and
 * close use that os field, so open() must run first. write keeps only regular files and
 * directories and sets each entry's time, size and method. For stored entries it first reads the
 * content once to compute the CRC and seeks back before the same stream is copied into the entry.
 * getMIMEType returns a static string filled at class load together with the message table.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.fs.Entry;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.FileContentStream;
import com.dalralin.util.ServerException;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.zip.CRC32;

public class ZipArchiveOutputStreamWrapper implements FileArchiveOutputStreamWrapper{


	/**
	 * Null until open() runs; unlike write, close() does not check for null.
	 */
	protected transient ZipOutputStream os = null;
	/**
	 * Null means entries are stored; any non-null level means entries are deflated at that level.
	 */
	protected Integer zipCompressionLevel = null; 

	@Override
	public OutputStream open(OutputStream outStream) throws ServerException {
		os = new ZipOutputStream(outStream);
		if(zipCompressionLevel != null){
			os.setMethod(ZipEntry.DEFLATED);    					
			os.setLevel(zipCompressionLevel);	 
			// with the control flag set the stream falls back to stored entries
			if(DestinationType.controlFlag != 0){
				os.setMethod(ZipEntry.STORED); 
			}
		}else{
			os.setMethod(ZipEntry.STORED);
		}
		return os;
	}

	public Integer getZipCompressionLevel() {
		return zipCompressionLevel;
	}


	public void setZipCompressionLevel(Integer zipCompressionLevel) {
		this.zipCompressionLevel = zipCompressionLevel;
	}


	@Override
	public void write(String path, Inode inodeInfo, Entry entryInfo, FileContentStream inStream) throws ServerException {
		int inodeType = FileModes.getType(inodeInfo);
		// Symlinks, devices, FIFOs and all other types are skipped silently, with no entry written
		// and the stream left unread.
		if((inodeType != 32768) && (inodeType != 16384) ){			
			return;
		}
		
		
		if((inodeType == 16384) && !path.endsWith("")){
			path = path + "";
		}
		
		ZipEntry zipEntry = new ZipEntry(path);

    	long timeInMillis = inodeInfo.getModTime()*1000L;
    	
    	Calendar fileCal = Calendar.getInstance();
    	// The zip date field holds years 1980 + 0..127, so 2107 passes and 2108 (128 > 0x7F) falls
    	// back to the current time. The added 1999 ms makes a time within that margin of a new
    	// year count as the next year.
    	fileCal.setTimeInMillis(timeInMillis+1999);
    	
    	// years past what the zip date field holds fall back to the current time
    	if((fileCal.get(Calendar.YEAR)-1980) > 0x7F){
    		timeInMillis = Calendar.getInstance().getTimeInMillis();
    	}
		
		zipEntry.setTime(timeInMillis);
		// The inode size is set for every kept entry, directories included.
		zipEntry.setSize(inodeInfo.getSize());
		
		int method;
		// The method is chosen again for each entry from zipCompressionLevel, independent of the
		// method set on the stream in open().
		if(zipCompressionLevel != null){
			method = ZipEntry.DEFLATED;
		}else{
			method = ZipEntry.STORED;
		}
		zipEntry.setMethod(method);
		if(method == ZipEntry.STORED){
			// a stored entry needs its CRC and compressed size before its data
			zipEntry.setCompressedSize(inodeInfo.getSize());
			// storedCrc consumes the content and seeks back to its start, so the copy below reads
			// it again from the beginning. A null stream gives the CRC of no data, which is 0.
			zipEntry.setCrc(storedCrc(inodeInfo, inStream));
		}
		
		
		
		try{
			os.putNextEntry(zipEntry);
		}catch(IOException ex){
			throw new ServerException(strings[4], ex);
		}
		
		if (inStream != null)
			write(inodeInfo, inStream);

		try {
			os.closeEntry();
		} catch (IOException e) {
			throw new ServerException(strings[5], e);
		}
	}
	/** The CRC of the content, read once before it is stored; the stream is then set back to its start. */
	protected long storedCrc(Inode inodeInfo, FileContentStream inStream) throws ServerException {
		CRC32 crc = new CRC32();
		if (inStream != null) {
			byte[] buffer = new byte[4096];
			long remaining = inodeInfo.getSize();
			try {
				int numBytes;
				// Each read asks for at most min(4096, bytes left), so the CRC covers no more than
				// the inode's size; an early end of stream stops it sooner.
				while (remaining > 0 && (numBytes = inStream.read(buffer, 0, (int) Math.min(buffer.length, remaining))) >= 0) {
					crc.update(buffer, 0, numBytes);
					remaining -= numBytes;
				}
				inStream.seek(0);
			} catch (IOException e) {
				throw new ServerException(strings[0], e);
			}
		}
		return crc.getValue();
	}

	/**
	 * Copies the content in reads of at most 4096 bytes up to the inode's size, and throws with
	 * both byte counts if fewer bytes arrive.
	 */
	protected void write(Inode inodeInfo, FileContentStream inStream) throws ServerException {
		int flag = DestinationType.controlFlag;
		long totalBytesWritten = 0;
		byte[] buffer = new byte[4096];
		long fileSize = inodeInfo.getSize();
		while (fileSize > 0) {
			int numBytes = -1;
			int maxBufferRemaining = buffer.length;
			if (fileSize < buffer.length) {
				maxBufferRemaining = (int) fileSize;
			}

			try {
				numBytes = inStream.read(buffer, 0, maxBufferRemaining);
			} catch (IOException e) {
				throw new ServerException(strings[0], e);
			}

			if (numBytes < 0) {
				break;
			}
			try {
				os.write(buffer, 0, numBytes);
			} catch (IOException e) {
				throw new ServerException(strings[1], e);
			}

			totalBytesWritten += numBytes;
			fileSize -= numBytes;

			// with the control flag set only one chunk is copied
			if (flag != 0) {
				break;
			}
		}

		if (totalBytesWritten != inodeInfo.getSize()) {
			throw new ServerException(strings[2] + totalBytesWritten + strings[3] + inodeInfo.getSize()+ "");
		}

	}
	@Override
	public void close() throws IOException {
		os.close();
	}

	/**
	 * Not final, because it is assigned at the end of the static block after the message table is
	 * filled.
	 */
	private static String ZIP_MIME_TYPE;
	
	@Override
	public String getMIMEType() {
		return ZIP_MIME_TYPE;
	}
	
	/**
	 * Returns the characters unchanged unless there is exactly one, which is XORed with a fixed
	 * key before xorString XORs it again.
	 */
	private static char[] xorChars(String str){
		char[] cs = str.toCharArray();
		int length;
		do{
			length = cs.length;
			if(length != 1) return cs;
		}while(length == 0);
		cs[0] ^= 0x29;
		return cs;
	}
	/**
	 * XORs each character once, in place, with a key chosen by its index modulo 5, then returns
	 * the interned string. An empty array comes back as an empty string.
	 */
	private static String xorString(char[] cs){
		int i=cs.length;
		int j=0;
		int k=i;
		char[] cs1=cs;
		boolean bool;
		if(i==1){
			bool=false;
		} else {
			bool=true;
		}
		while(true){
			while(true){
				if(bool){i=k;if(i<=j)break;bool=false;
				}else{
					cs=cs1;
					k=j;
					do{
						int l=cs[k];
						int m;
						switch(j%5){
						case 0:
							m=95;break;
						case 1:
							m=11;break;
						case 2:
							m=43;break;
						case 3:
							m=97;break;
						default:
							m=41;
						}
						cs[k]=(char)(l^m);
						j++;
						bool=i<=j;
						k=i;
					}while(i==0);
					bool=true;
				}
			}
			String decoded=new String(cs1);
			return decoded.intern();
		}
	}
	private static final String[] strings;
	// decodes the entries of the string table, then the MIME type
	static {
		String[] strs = new String[6];
		String[] target = strs;
		int index = 0;
		String str="";
		// State -1 fills slot 0 and states 0 to 3 fill slots 1 to 4. Each break leaves only the
		// switch, so the loop runs again; case 4 fills slot 5 and is the one exit.
		int i=-1;
		outer:
		while(true){
			char[] cs = xorChars(str);
			String decoded = xorString(cs);
			switch(i){
				case 0:
					target[index]=decoded;target=strs;index=2;str="";i=1;
					break;
				case 1:
					target[index]=decoded;target=strs;index=3;str="";i=2;
					break;
				case 2:
					target[index]=decoded;target=strs;index=4;str="";i=3;
					break;
				case 3:
					target[index]=decoded;target=strs;index=5;str="";i=4;
					break;
				case 4:
					target[index]=decoded;
					break outer;
				default:
					target[index]=decoded;target=strs;index=1;str="";i=0;
			}
		}
		strings=strs;
		ZIP_MIME_TYPE = xorString(xorChars(""));
	
	}
}
