/*
 * Server-side object for one incremental of a set on a device, adding naming, deletion and
 * equality rules on top of BaseIncremental. The public constructor registers the object with its
 * IncrementalGroup and loads incrementalCount through the incremental peer client. isSeed reads
 * that count, and canBeDeleted combines state checks with isLastIncremental and
 * isLastFinishedIncremental, which query the peer client each time. Two display strings are
 * unmasked at class load.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.client.PeerClientFactory;

import org.apache.log4j.Logger;

public class Incremental extends BaseIncremental {

	private static final long serialVersionUID = 1L;

	public static final String DOT_CHAR = "";

	private transient static Logger logger = null;

	/**
	 * Returned by getDirtyBytesString when dirtyBytes holds the unknown marker -1.
	 */
	public static transient final String DIRTY_BYTES_UNKNOWN_STRING;
	
	protected IncrementalGroup incrementalGroup;
	
	private static final String lastFinishedNotFoundMessage;
	
	
	
	protected Incremental(long baseObjID) {
		super(baseObjID);
	}

	public Incremental(Set pset, BaseDevice pdevice, IncrementalGroup incrementalGroup)
			throws OMException {
		super(pset, pdevice, incrementalGroup.getIncrementalGroupID());
		
		this.incrementalGroup = incrementalGroup;
		// The group holds this object before the count query runs, so the group already has it
		// even if that query throws OMException.
		this.incrementalGroup.addIncremental(this);
		
		// The count is looked up by set, device and this incremental's ID; isSeed treats a count
		// of 0 as a seed.
		this.incrementalCount = PeerClientFactory.getPeerClientFactory()
				.getIncrementalPeerClient().doCountAllSetBaseDeviceByIncremental(set, device, this.incrementalID);

	}


	/**
	 * Any value other than -1 is formatted by Quota.getFriendlyString.
	 */
	public String getDirtyBytesString() {
		if(this.dirtyBytes == -1)
			return DIRTY_BYTES_UNKNOWN_STRING;
		return Quota.getFriendlyString(this.dirtyBytes);
	}
	
	
	public String getStorageDevName() {
		return this.getDevice().getStorageDevName();
	}

	/**
	 * The name is the storage device name, DOT_CHAR, and the incremental ID, in that order.
	 */
	public String getFileName() {
		StringBuffer buffer = new StringBuffer(getStorageDevName());
		buffer.append(DOT_CHAR).append(getIncrementalID());		
		return buffer.toString();
	}

	/**
	 * Disk devices never give a seed; on other devices an incremental is a seed only when its
	 * count is 0.
	 */
	public boolean isSeed() {

		if (this.device.isDisk() == true) {
			return false;
		}

		if (this.getIncrementalCount() == 0) {
			return true;
		}

		return false;
	}
	
	public Host getHost()
	{
		return this.getSet().getHost();
	}

	
	/**
	 * The checks run in this order: unfinished gives false; partially deleted gives true, even if
	 * locked or last; locked gives false. Otherwise the incremental is deletable only if it is
	 * neither the last nor the last finished one, and both branches of the disk test return that
	 * same expression.
	 */
	public boolean canBeDeleted() throws OMException,OMNotFoundException
    {
                if(!this.isIncrementalFinished()) {
                	return false;
                }

                if(this.isPartiallyDeleted()) {
                	return true;
                }
                
                if(isLocked()) {
                	return false;
                }
                
                
    		if (this.device.isDisk() == true) {
    	
    			return (isLastIncremental() == false)
    					&& (this.isLastFinishedIncremental() == false);
    		} 
    		
    		return (isLastIncremental() == false)	&& (this.isLastFinishedIncremental() == false);
		
		
				
	}

	
	/**
	 * @return true if this is the last incremental otherwise false.
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public boolean isLastIncremental() throws OMException, OMNotFoundException {
		// An OMNotFoundException from the lookup propagates to the caller, while any other result
		// is compared with equals.
		Incremental lastIncremental = null;

		lastIncremental = PeerClientFactory.getPeerClientFactory()
					.getIncrementalPeerClient().doGetLastSetBaseDevice(this.getSet(), this.getDevice());				
			

		if (this.equals(lastIncremental) == true) {
			return true;
		}

		return false;
	}

	/**
	 * @return true if this is the last finished incremental otherwise false.
	 * @throws OMException
	 */
	public boolean isLastFinishedIncremental() throws OMException {
		Incremental lastFinishedIncremental = null;
		try {

			// A not-found lookup is only logged at debug level, which leaves
			// lastFinishedIncremental null, so equals returns false.
			lastFinishedIncremental = PeerClientFactory.getPeerClientFactory()
					.getIncrementalPeerClient().doGetLastFinishedSetBaseDevice(
							this.getSet(), this.getDevice());
						
			
		} catch (OMNotFoundException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(lastFinishedNotFoundMessage);
			}
		}

		if (this.equals(lastFinishedIncremental) == true) {
			return true;
		}

		return false;

	}
	


	/**
	 * Equality uses the incremental ID, the set and the device; the host is not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj instanceof Incremental == false) {
			return false;
		}

		Incremental o = (Incremental) obj;

		if (o.getIncrementalID() != this.getIncrementalID()) {
			return false;
		}

		if (this.getSet().equals(o.getSet()) == false) {
			return false;
		}

		if (this.getDevice().equals(o.getDevice()) == false) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// The int hashes and the long ID are summed in long arithmetic, and Long.hashCode folds
		// the high and low 32 bits together; for example, a sum of 5 hashes to 5.
		Long l = new Long(this.getHost().hashCode() + this.getSet().hashCode()
				+ this.getDevice().hashCode() + this.getIncrementalID());
		return l.hashCode();
	}

	/**
	 * An OMException is swallowed and turned into null, so callers must handle a null result.
	 */
	public ScheduledTask getScheduledTaskNoException() {
		try {
			return getScheduledTask();
		} catch (OMException e) {
			return null;
		}
	}
	
	
	
    public long getIncrementalCount()
    {
        return this.incrementalCount;

    }

    static
    {
        // Entry 0 becomes lastFinishedNotFoundMessage and entry 1 becomes
        // DIRTY_BYTES_UNKNOWN_STRING.
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            // strings are XOR-masked with a five-byte key
            char[] chars = encoded[n].toCharArray();
            int pos = 0;
            while (pos < chars.length)
            {
                int key;
                // This key cycle differs from the one in HostsFilter, so the two tables cannot
                // share the same unmasking code.
                switch (pos % 5)
                {
                    case 0:
                        key = 49;
                        break;
                    case 1:
                        key = 118;
                        break;
                    case 2:
                        key = 29;
                        break;
                    case 3:
                        key = 109;
                        break;
                    default:
                        key = 10;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[n] = new String(chars).intern();
        }
        lastFinishedNotFoundMessage = decoded[0];
        DIRTY_BYTES_UNKNOWN_STRING = decoded[1];
        
        logger = Logger.getLogger(Incremental.class.getName());
    }
}
