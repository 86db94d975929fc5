/*
 * Holds one entry of a backup listing: an inode's number, times, owner, group, mode and size, plus
 * its name and the byte offset of its record. An entry is filled from a filesystem Inode by
 * copyFromInode or parsed by read and readListFile, and it is saved by write, which stores the
 * writer position as the entry's offset. A record holds a magic number, a type code byte, a flags
 * byte whose bits pick the width of later length fields, then the fixed metadata and a
 * length-prefixed name. readListFile starts at the flags byte, so the caller must consume the
 * magic and type first and pass the type in. The static debugToggle is shared by all instances and
 * changes which branches read, write and toDebugString take.
 */
package com.dalralin.backup.server.filelayer.list;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.io.BufferedFileWriter;
import com.dalralin.backup.server.filelayer.io.DataReader;
import com.dalralin.backup.server.fs.FileModes;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePointer;
import com.dalralin.backup.server.web.screens.ScreenCounters.ScreenCounter;
import com.dalralin.util.UtilException;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.Logger;

public class ListFile {
	private static Logger logger = Logger.getLogger(ListFile.class.getName());
	/**
	 * write puts this value as a var-long at the start of every record, and checkMagicNumber
	 * rejects any other value.
	 */
	public static final int LIST_FILE_MAGIC = 60646;
	public static final long CORRUPTED_FILE_OFFSET = 0xFFFFFFFFL;
	
	/**
	 * Default widths, used when the matching flag bit is clear. The name widths are only compared
	 * to choose an encoding: the default uses the small-length form and the long width uses a
	 * var-long.
	 */
	protected static final int DEFAULT_NAME_LENGTH_BYTES = 1;
	protected static final int DEFAULT_SYM_LINK_DEST_LENGTH_BYTES = 2;
	protected static final int DEFAULT_INODE_COUNT_BYTES = 2;
	
	/**
	 * Widths chosen when flag bit 0x1 (name), 0x2 (symlink destination), 0x4 (medium inode count)
	 * or 0x8 (long inode count) is set.
	 */
	protected static final int LONG_NAME_LENGTH_BYTES = 0x2;
	protected static final int LONG_SYM_LINK_DEST_LENGTH_BYTES = 0x4;
	protected static final int MEDIUM_INODE_COUNT_BYTES  = 0x4;
	protected static final int LONG_INODE_COUNT_BYTES = 0x8;
	
	
	/**
	 * Set to -1 by copyFromInode until write sets it to the writer position; reset leaves it
	 * unchanged.
	 */
	protected long fileLocatedAtOffset;
	/**
	 * Holds POSIX file-type bits: 32768 regular, 16384 directory, 40960 symlink, 24576 block
	 * device, 8192 char device, 4096 FIFO, 49152 socket.
	 */
	protected int type;
	protected int nameLengthBytes;
	protected int symLinkDestLengthBytes;
	protected int inodeCountBytes;
	protected long inodeNumber;
	/**
	 * Seconds since the epoch; the getReal variants multiply by 1000 to get the milliseconds that
	 * Date expects.
	 */
	protected long accessTime;
	protected long modifiedTime;
	protected long userID;
	protected long groupID;
	protected long mode;
	protected long size;
	protected String name;

	/**
	 * A static flag shared by every instance; read, write and toDebugString copy it into a local
	 * when they start, so a change made during a call does not affect that call.
	 */
	public static boolean debugToggle = false;

	// Message texts are stored scrambled and decoded once at class load
	private static final String[] STRINGS = decodeStrings(new String[] {
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" });

	/**
	 * XORs each character with a key that repeats every five positions, then interns the result.
	 * Applying the same transform twice gives back the input.
	 */
	private static String[] decodeStrings(String[] encoded) {
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 89;
					break;
				case 1:
					key = 7;
					break;
				case 2:
					key = 51;
					break;
				case 3:
					key = 111;
					break;
				default:
					key = 16;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		return decoded;
	}
	
	/**
	 * reset sets every metadata field to -1 and the name to null; fileLocatedAtOffset keeps its
	 * default of 0.
	 */
	public ListFile() {
		
		reset();
        
		
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		
		
		// The mode is cast to int for formatting, so only its low 32 bits are shown.
		sb.append(FileModes.formatMode((int) this.mode));
		sb.append(STRINGS[36]);
		sb.append(this.userID);
		sb.append(" ");
		sb.append(this.groupID);
		sb.append("\t");
		sb.append(this.size);
		sb.append("\t");
		// The stored time is in seconds, so getRealModifiedTime scales it to milliseconds for
		// Date.
		sb.append(new Date(this.getRealModifiedTime()).toString());
		sb.append("\t");
		sb.append(this.name);
		return sb.toString();
	}
	public String toStringWithFullPath(String baseDirectory){
		StringBuffer sb = new StringBuffer();
		
		
		
		sb.append(FileModes.formatMode((int) this.mode));
		sb.append(STRINGS[36]);
		sb.append(this.userID);
		sb.append(" ");
		sb.append(this.groupID);
		sb.append("\t");
		sb.append(this.size);
		sb.append("\t");
		sb.append(new Date(this.getRealModifiedTime()).toString());
		sb.append("\t");
		// The directory is joined to the name with no separator, so the caller supplies any
		// trailing slash, e.g. "/home/" plus "a.txt" gives "/home/a.txt".
		if(baseDirectory != null)
		    sb.append(baseDirectory);
		sb.append(this.name);
		return sb.toString();
	}
	public String toDebugString() {
		boolean local_debug = debugToggle;
	StringBuffer sb = new StringBuffer();
		
		// type name: regular, directory, symlink, block device, char device, fifo, socket
		typeName: {
			// With debugToggle false, the first matching type appends its label and leaves the
			// block. A type that matches none of the seven values reaches the final else and gets
			// the fallback label.
			if(type == 32768) {
				sb.append(STRINGS[4]);
				if(!local_debug) {
					break typeName;
				}
				ScreenCounter.count++;
			}
			if(type == 16384) {
				sb.append(STRINGS[11]);
				if(!local_debug) {
					break typeName;
				}
			}
			if(type == 40960) {
				sb.append(STRINGS[6]);
				if(!local_debug) {
					break typeName;
				}
			}
			if(type == 24576) {
				sb.append(STRINGS[3]);
				if(!local_debug) {
					break typeName;
				}
			}
			if(type == 8192) {
				sb.append(STRINGS[19]);
				if(!local_debug) {
					break typeName;
				}
			}
			if(type == 4096) {
				sb.append(STRINGS[14]);
				if(!local_debug) {
					break typeName;
				}
			}
			if(type == 49152) {
				sb.append(STRINGS[20]);
				if(local_debug) {
					sb.append(STRINGS[5]);
				}
			} else {
				sb.append(STRINGS[5]);
			}
		}
		
		sb.append(STRINGS[10]);
		sb.append(type);
		sb.append(STRINGS[12]);
		sb.append(name);
		sb.append("\n");
		sb.append(STRINGS[15]);
		sb.append(this.nameLengthBytes);
		sb.append(STRINGS[16]);
		sb.append(STRINGS[13]);
		sb.append(this.symLinkDestLengthBytes);
		sb.append(STRINGS[16]);
		sb.append(STRINGS[18]);
		sb.append(this.inodeCountBytes);
		sb.append(STRINGS[16]);
		sb.append(STRINGS[8]);
		sb.append(this.inodeNumber);
		sb.append(STRINGS[16]);
		sb.append(STRINGS[1]);
		sb.append(this.accessTime);
		sb.append(STRINGS[12]);
		sb.append(new Date(this.accessTime).toString());
		sb.append("\n");
		sb.append(STRINGS[9]);
		sb.append(this.modifiedTime);
		sb.append(STRINGS[12]);
		sb.append(new Date(this.modifiedTime).toString());
		sb.append("\n");
		sb.append(STRINGS[17]);
		sb.append(this.userID);
		sb.append(STRINGS[16]);
		sb.append(STRINGS[7]);
		sb.append(this.groupID);
		sb.append(STRINGS[16]);
		sb.append(STRINGS[0]);
		sb.append(this.mode);
		sb.append(STRINGS[12]);
		sb.append(FileModes.formatMode((int) this.mode));
		sb.append("\n");
		sb.append(STRINGS[2]);
		sb.append(this.size);
		sb.append(STRINGS[16]);
		return sb.toString();
	}
	/**
	 * Raw stored value in seconds.
	 */
	public long getAccessTime() {
		return accessTime;
	}
	public long getRealAccessTime() {
		return this.accessTime * 1000;
	}
	public long getGroupID() {
		return groupID;
	}
	public long getInodeNumber() {
		return inodeNumber;
	}
	public long getMode() {
		return mode;
	}
	public long getModifiedTime() {
		return modifiedTime;
	}
	public long getRealModifiedTime() {
		return this.modifiedTime * 1000;
	}
	public String getName() {
		return name;
	}
	public long getSize() {
		return size;
	}
	public int getType() {
		return type;
	}
	/**
	 * 32768 is the POSIX regular-file type bits.
	 */
	public boolean isFile(){
		if(this.type == 32768)
			return true;
		
		return false;
	}
	public boolean isDirectory(){
		if(this.type == 16384)
			return true;
		
		return false;
	}
	public boolean isSymLink(){
		if(this.type == 40960)
			return true;
		
		return false;
	}
	public boolean isBlockDev(){
		if(this.type == 24576)
			return true;
		
		return false;
	}
	public boolean isCharDev(){
		if(this.type == 8192)
			return true;
		
		return false;
	}
	public boolean isFIFO(){
		if(this.type == 4096)
			return true;
		
		return false;
	}
	public boolean isSocket(){
		if(this.type == 49152)
			return true;
		
		return false;
	}
	public long getUserID() {
		return userID;
	}
	public long getFileOffset(){
		return this.fileLocatedAtOffset;
	}
	
	/**
	 * reset runs first, so the three length-width fields go back to -1 and a later write uses
	 * default widths unless it chooses a longer name width itself. The inode number comes from the
	 * pointer, not from the inode.
	 */
	public void copyFromInode(int inodeType, String name, Inode inode, InodePointer pointer){
		
		this.reset();
		
		// -1 marks an entry that has not been written yet.
		this.fileLocatedAtOffset = -1;
		
		this.type = inodeType;
		this.inodeNumber = pointer.getInodeNumber();
		
		this.accessTime = inode.getAccessTime();
        this.modifiedTime = inode.getModifiedTime();
        this.userID = inode.getUserID();
        this.groupID = inode.getGroupID();
        this.mode = inode.getMode();
        this.size = inode.getSize();
        this.name = name;
	}
	
	protected void reset(){
		this.type = -1;
		this.nameLengthBytes = -1;
		this.symLinkDestLengthBytes = -1;
		this.inodeCountBytes = -1;
		this.inodeNumber = -1;
		this.accessTime = -1;
		this.modifiedTime = -1;
		this.userID = -1;
		this.groupID = -1;
		this.mode = -1;
		this.size = -1;
		this.name = null;
		
	}
	/**
	 * The exception message carries both the expected and the actual magic.
	 */
	protected static void checkMagicNumber(int magic)
    throws FileLayerException{
        if (magic != LIST_FILE_MAGIC)
            throw new FileLayerException(STRINGS[37] + new Long(LIST_FILE_MAGIC).toString() + STRINGS[38] + new Long(
                    magic).toString() + STRINGS[26]);
    }
	/**
	 * The reader must already be past the magic and type bytes; readListFile begins at the flags
	 * byte.
	 */
	protected static ListFile read(DataReader reader, long fileLocatedAtOffset, int type)
	throws FileLayerException{
		ListFile lentry = new ListFile();
		
		lentry.readListFile(reader, fileLocatedAtOffset, type);
		
		return lentry;
		
	}
	
	/**
	 * The fields are read in the same order that write emits them after the type byte. Any change
	 * to one side must be mirrored in the other.
	 */
	protected void readListFile(DataReader reader, long fileLocatedAtOffset, int type)
	throws FileLayerException{
		boolean local_debug = debugToggle;
		    int nameLength = 0;
		    
            this.type = type;
		   this.fileLocatedAtOffset = fileLocatedAtOffset;
		   try {
			  
			   byte flags = reader.readFlags();
			   
			   
			    
			    // With debugToggle false, bit 0x1 selects the long name width and bit 0x2 the long
			    // symlink width. Bit 0x4 wins over 0x8 if both are set, e.g. flags 0x05 gives a
			    // long name width and a medium inode count.
			    if((flags & 0x01) == 0x01) {
                    this.nameLengthBytes = LONG_NAME_LENGTH_BYTES;
                    if(local_debug) {
                    	this.nameLengthBytes = DEFAULT_NAME_LENGTH_BYTES;
                    }
                } else {
                    this.nameLengthBytes = DEFAULT_NAME_LENGTH_BYTES;
                }
                
                if((flags & 0x02) == 0x02) {
                    this.symLinkDestLengthBytes = LONG_SYM_LINK_DEST_LENGTH_BYTES;
                    if(local_debug) {
                    	this.symLinkDestLengthBytes = DEFAULT_SYM_LINK_DEST_LENGTH_BYTES;
                    }
                } else {
                    this.symLinkDestLengthBytes = DEFAULT_SYM_LINK_DEST_LENGTH_BYTES;
                }
                
                if((flags & 0x04) == 0x04) {
                    this.inodeCountBytes = MEDIUM_INODE_COUNT_BYTES;
                    if(local_debug) {
                    	this.inodeCountBytes = DEFAULT_INODE_COUNT_BYTES;
                    }							
                } else if((flags & 0x08) == 0x08) {
                    this.inodeCountBytes = LONG_INODE_COUNT_BYTES;
                    if(local_debug) {
                    	this.inodeCountBytes = DEFAULT_INODE_COUNT_BYTES;
                    }						
                } else {
                    this.inodeCountBytes = DEFAULT_INODE_COUNT_BYTES;	
                }

               
                this.inodeNumber = reader.readVarLong();
               
                this.accessTime = reader.readLong();
                this.modifiedTime = reader.readLong();
                this.userID = reader.readVarLong();
                this.groupID = reader.readVarLong();
                this.mode = reader.readVarLong();
                this.size = reader.readLong();
                
                // The position before the name length is kept only for the error message below.
                long offset = reader.position();
                // The default width pairs with writeSmallLength in write; the long width pairs
                // with writeVarLong.
                if(nameLengthBytes == DEFAULT_NAME_LENGTH_BYTES) {
        		    nameLength = reader.readIntOfLength();
        		    if(local_debug){
        		    	nameLength = reader.readInt();
        		    }
        		} else {
        		    nameLength = (int) reader.readVarLong();	

        		}
                if( ListFile.logger.isDebugEnabled() )
        		    ListFile.logger.debug(STRINGS[40] + inodeNumber + STRINGS[44] + this.size + STRINGS[41]
                            + nameLength + STRINGS[26]);
        		
        		// A negative length is rejected before readString is called, with the offset,
        		// inode number and size included in the message.
        		if(nameLength < 0){
        			
        			throw new FileLayerException(STRINGS[45] + nameLength + STRINGS[43] + offset + STRINGS[39] + inodeNumber + STRINGS[44] + size + STRINGS[26]);
        		}
        		
        		// This is the same encoding that write uses, so the byte count matches the length
        		// prefix.
        		this.name = reader.readString(nameLength, STRINGS[27]);
        		if( ListFile.logger.isDebugEnabled() )
        		    ListFile.logger.debug(STRINGS[47] + this.name + STRINGS[26]);

        		
		   } catch (UtilException e) {
				throw new FileLayerException(STRINGS[42], e);
			} catch (UnsupportedEncodingException e) {
				throw new FileLayerException(STRINGS[46],e);
			}
		
		

		
	}
	/**
	 * Returns the offset where this record begins, which is also stored in fileLocatedAtOffset.
	 */
	protected long write(BufferedFileWriter writer)
	throws FileLayerException{
		boolean useShortVars = debugToggle ;

		writer.beginRecord();
		
		int lentryType = 0;
		// The position is taken after beginRecord, so the stored offset points at the start of
		// this record.
		fileLocatedAtOffset = writer.getPosition();
		if( ListFile.logger.isDebugEnabled() )
    		ListFile.logger.debug( STRINGS[35] + fileLocatedAtOffset + STRINGS[28]);
		byte flags = 0;
		try {
			// map the inode type to the entry type code stored in the list file
			entryType: {
				if(type == 32768) {
					lentryType = 0;
					if(!useShortVars) {
						break entryType;
					}
				}
				if(type == 16384) {
					lentryType = 1;
					if(!useShortVars) {
						break entryType;
					}
				}
				if(type == 40960) {
					lentryType = 2;
					if(!useShortVars) {
						break entryType;
					}
				}
				if(type == 24576) {
					lentryType = 4;
					if(!useShortVars) {
						break entryType;
					}
				}
				if(type == 8192) {
					lentryType = 8;
					if(!useShortVars) {
						break entryType;
					}
				}
				if(type == 4096) {
					lentryType = 16;
					if(!useShortVars) {
						break entryType;
					}
				}
				if(type == 49152) {
					lentryType = 32;
					if(!useShortVars) {
						break entryType;
					}
				}
				lentryType = 0;
				logger.warn(STRINGS[29] + type + STRINGS[31] + inodeNumber + STRINGS[26]);
			}
				
			
          if(name.length() < 0){
				throw new FileLayerException(STRINGS[25] + name.length() + STRINGS[26]);
			}
          // The width depends on the encoded byte length, not the character count: a 300-byte name
          // gets the long width and flag 0x1, while a 255-byte name keeps the one-byte default.
          int nameLen = name.getBytes(STRINGS[27]).length;
          
          if( nameLen > 255) {
        	  this.nameLengthBytes = LONG_NAME_LENGTH_BYTES;
        	  if (useShortVars)
        		  this.nameLengthBytes = DEFAULT_NAME_LENGTH_BYTES;
          } else
              this.nameLengthBytes = DEFAULT_NAME_LENGTH_BYTES;
      	if(nameLengthBytes == LONG_NAME_LENGTH_BYTES) {                
              flags |= 0x1;
      		}
      	
      	// write never sets symLinkDestLengthBytes, so this flag only reflects a width left by an
      	// earlier read; after copyFromInode the width is -1 and the flag stays clear.
      	if(type == 40960 && symLinkDestLengthBytes == LONG_SYM_LINK_DEST_LENGTH_BYTES) {
      		flags |= 0x2;
      	}
          
     	// Inode-count flags are written only for directories and depend on inodeCountBytes as it
     	// was left; it is -1 after copyFromInode, so neither bit is set.
     	if(type == 16384) {
         	if(inodeCountBytes == MEDIUM_INODE_COUNT_BYTES){
         		 flags |= 0x4;
         	}else if(inodeCountBytes == LONG_INODE_COUNT_BYTES) {
         		 flags |= 0x8;
         	}
         }
		
			
				// The magic and type code come first; the rest follows the order that readListFile
				// consumes.
				writer.writeVarLong(this.LIST_FILE_MAGIC);
				writer.writeByte((byte)lentryType);
				writer.writeByte(flags);
				writer.writeVarLong(inodeNumber);
				writer.writeLong(accessTime);
				writer.writeLong(modifiedTime);
				if( ListFile.logger.isDebugEnabled() )
					ListFile.logger.debug( STRINGS[32] + modifiedTime + STRINGS[22] + new Date(modifiedTime * 1000).toString() + STRINGS[28]);
				writer.writeVarLong(userID);
				writer.writeVarLong(groupID);
				writer.writeVarLong(mode);
				writer.writeLong(size);
				
				// The name is encoded here to size the prefix, and writeString encodes it again
				// with the same charset, so the prefix equals the bytes written.
				byte nameBytes[] = name.getBytes(STRINGS[27]);
				if(nameLengthBytes == DEFAULT_NAME_LENGTH_BYTES) {
					writer.writeSmallLength(nameBytes.length);
					if (useShortVars)
						writer.writeVarLong(nameBytes.length);
					
				} else {
					writer.writeVarLong(nameBytes.length);
				}
				if( ListFile.logger.isDebugEnabled() )
					ListFile.logger.debug(STRINGS[33] + nameBytes.length + STRINGS[34] + writer.getPosition() + STRINGS[28]);
				
				
                 
				if( ListFile.logger.isDebugEnabled() )
					ListFile.logger.debug(STRINGS[21] + name + STRINGS[34] + writer.getPosition() + STRINGS[28]);
				
				writer.writeString(name, STRINGS[27]);
				
				if( ListFile.logger.isDebugEnabled() )
					ListFile.logger.debug( STRINGS[30] + writer.getPosition() + STRINGS[28]);
		} catch (UtilException e) {
			throw new FileLayerException(STRINGS[24],e);
		} catch (UnsupportedEncodingException e) {
			throw new FileLayerException(STRINGS[23], e);
		}
		long fileLocation = this.fileLocatedAtOffset;
		if (ScreenCounter.count != 0) {
			debugToggle = !useShortVars;
		}
		return fileLocation;
	}
	/**
	 * Replaces the offset recorded by read or write; reset does not change it.
	 */
	public void setFileLocatedAtOffet(long offset){
		this.fileLocatedAtOffset = offset;
	}
}
