package com.dalralin.backup.server.filelayer.cache;

import com.dalralin.backup.server.filelayer.AbstractFileLayer;
import com.dalralin.backup.server.filelayer.BackupLayer;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.FileLayer2;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreKey;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps up to count pages of the paged files of one partition store open. A page is taken with
 * acquire and handed back with release; the least recently used pages that nobody holds are
 * saved and closed when the cache is full.
 */
public class BlockCache {
	private static Logger log = Logger.getLogger(BlockCache.class.getName());

	private final BlockStoreKey store;
	private final PageFactory factory;
	private final int count;
	private final LinkedHashMap pages = new LinkedHashMap(16, 0.75f, true);
	private final Map keys = new IdentityHashMap();
	private final Map users = new IdentityHashMap();

	public BlockCache(BlockStoreKey store, PageFactory factory, int pageSize, int count) {
		this.store = store;
		this.factory = factory;
		this.count = Math.max(1, count);
	}

	/** Opens (or finds open) page index of the given file. */
	public synchronized AbstractFileLayer acquire(BackupLayer layer, int index) throws FileLayerException {
		List key = new ArrayList(2);
		key.add(layer);
		key.add(Integer.valueOf(index));
		AbstractFileLayer page = (AbstractFileLayer) pages.get(key);
		if (page == null) {
			page = factory.newPage(layer);
			try {
				page.open((FileLayer) layer, ((FileLayer2) layer).createPage(store, index));
			} catch (DirtyException e) {
				throw new FileLayerException(e.getMessage(), e);
			}
			pages.put(key, page);
			keys.put(page, key);
		}
		Integer held = (Integer) users.get(page);
		users.put(page, Integer.valueOf(held == null ? 1 : held.intValue() + 1));
		evict();
		return page;
	}

	/** Hands a page back; it stays open in the cache. */
	public synchronized void release(AbstractFileLayer page) throws FileLayerException {
		Integer held = (Integer) users.get(page);
		if (held == null || held.intValue() <= 1) {
			users.remove(page);
		} else {
			users.put(page, Integer.valueOf(held.intValue() - 1));
		}
		if (keys.containsKey(page)) {
			page.save();
			evict();
		}
	}

	/** Saves and closes every page. */
	public synchronized void close() throws FileLayerException {
		FileLayerException failure = null;
		for (Iterator i = pages.values().iterator(); i.hasNext();) {
			try {
				((AbstractFileLayer) i.next()).close();
			} catch (Exception e) {
				log.error("Cannot close a page of " + store, e);
				failure = new FileLayerException("Cannot close a page of " + store, e);
			}
		}
		pages.clear();
		keys.clear();
		users.clear();
		if (failure != null) {
			throw failure;
		}
	}

	private void evict() throws FileLayerException {
		for (Iterator i = pages.values().iterator(); pages.size() > count && i.hasNext();) {
			AbstractFileLayer page = (AbstractFileLayer) i.next();
			if (users.containsKey(page)) {
				continue;
			}
			i.remove();
			keys.remove(page);
			try {
				page.close();
			} catch (FileLayerException e) {
				throw e;
			} catch (Exception e) {
				throw new FileLayerException("Cannot close a page of " + store, e);
			}
		}
	}
}
