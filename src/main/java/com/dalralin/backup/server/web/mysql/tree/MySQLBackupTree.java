/*
 * Builds the navigation trees that a web UI uses to browse one host's MySQL backups: a host root
 * with its MySQL instances, the sets under an instance, the incrementals under an instance and
 * set, and database or sub-node entries read from an XML document. Each builder fetches records
 * through PeerClientFactory peer clients. A "not found" result becomes an empty or disabled
 * branch, and any other OM failure is wrapped in a WebException. Item URLs come from
 * ActionUrlBuilder and are read back by the inherited parse(), so each expand method expects an
 * identifier produced by the matching add method. The static fields StateIdentifierParser.flag and
 * ScreenCounters.counter are shared by all builders: while flag is set, loops stop after one
 * element and extra disabled attributes are added; addSetItem flips flag, and addIncrementalItem
 * raises counter.
 */
package com.dalralin.backup.server.web.mysql.tree;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.mysql.ActionUrlBuilder;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.xml.Tree;
import com.dalralin.util.web.util.xml.TreeItem;
import com.dalralin.util.web.util.xml.TreeItemContainer;

import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MySQLBackupTree extends StateIdentifierParser {
	private Logger logger = Logger.getLogger(MySQLBackupTree.class.getName());
	/**
	 * Filled once by the static initializer and read by fixed index for URL actions, user-data
	 * keys, XML tag names, a date pattern and error messages.
	 */
	private static final String[] strings;

	static {
		// string table, decoded once by XOR with a repeating five-character key
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		// Each entry is transformed on its own, and the mask depends only on the character's
		// position modulo 5; for example, j=7 gives 7%5=2 and uses mask 7, the same mask as j=2
		// and j=12.
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 5) {
				case 0:
					mask = 119;
					break;
				case 1:
					mask = 76;
					break;
				case 2:
					mask = 7;
					break;
				case 3:
					mask = 12;
					break;
				default:
					mask = 92;
					break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			// Interning makes equal entries share one String instance.
			strings[i] = new String(chars).intern();
		}
	}
	
	public MySQLBackupTree(User user, Host host) {
		super(user, host);
		
	}
	

	/**
	 * Root URL: action strings[4] with -1 in all four numeric slots.
	 */
	public static String getRootUrl() {
		ActionUrlBuilder rc = new ActionUrlBuilder();
		rc.setParams( strings[4], -1, -1, -1, -1);
		return rc.getUrl();
	}

	/**
	 * Same as the root URL, but the set id fills the first numeric slot.
	 */
	public static String getSetUrl(Set set) {
		ActionUrlBuilder rc = new ActionUrlBuilder();
		rc.setParams( strings[4], set.getSetID(), -1, -1, -1);
		return rc.getUrl();
	}

	/**
	 * The instance query asks for rows 0 to Integer.MAX_VALUE, so all of the host's instances come
	 * back in one Records. On OMNotFoundException the host item is marked disabled and gets no
	 * children. Any other OMException aborts with a WebException whose text is strings[17] plus
	 * the cause's message, or plus "" when that message is null.
	 */
	public Tree buildTree(boolean showIncremental) throws WebException {
		// Read once here; addInstanceItem reads the static field directly, so the two can differ
		// if it changes in between.
		boolean flagged = StateIdentifierParser.flag;
		MYSQLInstance instance;
		Records records = null;
		boolean ready = false;
		try {
			records = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHost(host,0,Integer.MAX_VALUE);
			ready = true;
		} catch (OMException e) {
			throw new WebException(strings[17] + (e.getMessage()==null?"":e.getMessage()), e);
		} catch (OMNotFoundException e) {
			ready = false;
		}
				
	
		Tree tree = new Tree("");
		
		String url = MySQLBackupTree.getRootUrl();
		TreeItem hostItem = new TreeItem(url, host.getHostName());
		if(ready) {
			hostItem.addAttribute(StateIdentifierParser.attrEnabled);
			if(flagged) {
				hostItem.addAttribute(StateIdentifierParser.attrDisabled);
			}
		}else {
			hostItem.addAttribute(StateIdentifierParser.attrDisabled);
		}
		hostItem.setImageAttribute(StateIdentifierParser.imageHost);
		hostItem.addAttribute(StateIdentifierParser.attrLeaf);		
		if(ready) {
			for(int i=0; i< records.getTotalRecordsAvailable(); i++) {
				instance = (MYSQLInstance)records.get(i);
				this.addInstanceItem(hostItem, instance, showIncremental);
				if(flagged) {
					break;
				}
			}
			

		}

		tree.addChild(hostItem);
		return tree;
	}

	/**
	 * Expands an instance node. The instance id comes from the parsed identifier, and failing to
	 * load that instance is fatal even when the failure is "not found", unlike the set query that
	 * follows, where "not found" yields an empty tree.
	 */
	public Tree buildInstanceTree(String parentIdentifier) throws WebException {
		boolean flagged = StateIdentifierParser.flag;
		Tree tree = new Tree(parentIdentifier);

		ActionUrlBuilder rc = parse(parentIdentifier);
		MYSQLInstance instance;
		Records records = null;
		boolean ready = false;

		try {
			instance = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetByPK(new UUID(rc.getInstanceId()));
		} catch (OMException e) {
			throw new WebException(strings[3], e);
		} catch (OMNotFoundException e) {
			throw new WebException(strings[2], e);
		}

		try {
			records = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(host,0,Integer.MAX_VALUE);
			ready = true;
		} catch (OMException e) {
			throw new WebException(strings[0], e);
		} catch (OMNotFoundException e) {
			ready = false;
		}
		if(ready){
			Set set;
			for(int i=0; i< records.getTotalRecordsAvailable(); i++) {
				set= (Set)records.elementAt(i);
				// Encrypted sets are hidden only from CP users: a CP user with an encrypted set
				// skips it, while a non-CP user sees every set.
				if(!user.isCPUser() || !set.isUsingEncryption()) {
					addSetItem(tree, set, instance, true );
				}
				if(flagged) {
					break;
				}
			}
		}
		
		return tree;
	}

	/**
	 * Expands an instance-and-set node into its incrementals; the instance and host UUIDs are
	 * passed as their two 64-bit halves.
	 */
	public Tree buildIncrementalTree(String parentIdentifier) throws WebException {
		boolean flagged = StateIdentifierParser.flag;
		Tree tree = new Tree(parentIdentifier);
		ActionUrlBuilder rc = parse(parentIdentifier);
		MYSQLIncremental sqlInc;
		UUID instUuid = new UUID(rc.getInstanceId());
		Records records = null;
		boolean ready = false;

		try {
			records = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient().doGetAllByInstanceHostSet(
					instUuid.getMostSignificantBits(),
					instUuid.getLeastSignificantBits(),
					host.getHostID().getMostSignificantBits(),
					host.getHostID().getLeastSignificantBits(),
					rc.getSetId(),
					0,
					Integer.MAX_VALUE);
			ready = true;
		} catch (OMException e) {
			throw new WebException(strings[6], e);
		} catch (OMNotFoundException e) {
			ready = false;
		}
		if(ready){
			for(int i=0; i< records.getTotalRecordsAvailable(); i++) {
				sqlInc = (MYSQLIncremental)records.elementAt(i);
				// The instance comes from each incremental record, not from the identifier, while
				// the set id comes from the identifier.
				this.addIncrementalItem(tree, rc.getSetId(), sqlInc.getMysqlInstance(), sqlInc, true );
				if(flagged) {
					break;
				}
			}
		}
		return tree;
	}

	/**
	 * A database index of -1 in the parent identifier means the root level, which lists every
	 * strings[14] element. Any other index selects that element and lists its strings[15]
	 * children. A null document returns null instead of an empty tree.
	 */
	public Tree buildTreeFromXml(Document xmlDoc, String parentIdent, int currentIncrementalId) throws WebException {
		boolean flagged = StateIdentifierParser.flag;
		ActionUrlBuilder rc = parse(parentIdent);
		NodeList nodes = null;
		boolean isRoot = false;
		boolean hasChildren = false;

		Node node= null;
		Element element = null;
		Tree tree = new Tree(parentIdent);

		if(xmlDoc == null) {
			return null;
		}
		// normalize() merges adjacent text nodes, so the single text child read below holds the
		// whole name.
		xmlDoc.getDocumentElement().normalize();
		
		if(rc.getDatabaseIndex()==-1){
			nodes = xmlDoc.getElementsByTagName(strings[14]);
			// hasChildren is only set at the root level, and only when at least one database
			// element exists; deeper entries keep false and are added disabled.
			if(nodes.getLength()>0) {
				hasChildren = true;
			}
			isRoot = true;
		}else {
			node = xmlDoc.getElementsByTagName(strings[14]).item((int)rc.getDatabaseIndex());
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				element = (Element)node;
				nodes = element.getElementsByTagName(strings[15]);
			}
		}
		String nodeName;
		for(int index=0; index< nodes.getLength(); index++) {
			node = nodes.item(index);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				element = (Element)node;
				// The name is the first text child of the first strings[16] element. It is
				// XML-escaped here and HTML-escaped again in addXmlNode, so "a&b" ends up as
				// "a&amp;amp;b".
				nodeName = element.getElementsByTagName(strings[16]).item(0).getChildNodes().item(0).getNodeValue();
				nodeName = StringEscapeUtils.escapeXml(nodeName);
				
				if(isRoot) {
					// Root entries pass their own position as the node index and -1 as the
					// sub-node index, so the third database gives (2, -1); its second child, built
					// on a later call, gives (2, 1).
					this.addXmlNode(rc, tree, Long.valueOf(index), Long.valueOf(-1L), nodeName, hasChildren,currentIncrementalId);
					if(flagged) {
						this.addXmlNode(rc, tree,Long.valueOf(rc.getDatabaseIndex()), Long.valueOf(index), nodeName, hasChildren,currentIncrementalId);
					}
				}else {
					this.addXmlNode(rc, tree, Long.valueOf(rc.getDatabaseIndex()), Long.valueOf(index), nodeName, hasChildren,currentIncrementalId);
				}
			}
			if(flagged) {
				break;
			}
		}
		return tree;
	}
	
	/**
	 * The URL takes the set id, instance id and sub index from the parent identifier and adds the
	 * given node and sub-node indexes. A sub-node index of -1 selects the set-root image. Only
	 * currentIncrementalId == 1 adds the highlight attribute.
	 */
	protected void addXmlNode(
			ActionUrlBuilder rc, 
			TreeItemContainer container, 
			Long nodeIndex, 
			Long subNodeIndex, 
			String nodeName,
			boolean hasChildren,
			int currentIncrementalId) {

		boolean flagged = StateIdentifierParser.flag;
		
		String url = buildUrl(
				Long.valueOf(rc.getSetId()),
				rc.getInstanceId(),
				Long.valueOf(rc.getSubIndex()),
				nodeIndex,
				subNodeIndex			
		);
		TreeItem item = new TreeItem( url, StringEscapeUtils.escapeHtml(nodeName));
		if(subNodeIndex.longValue()==-1) {
			item.setImageAttribute(StateIdentifierParser.imageSetRoot);
			if(flagged) {
				item.setImageAttribute(imageIncrementalGroup);
			}
		}else {
			item.setImageAttribute(imageIncrementalGroup);
		}
		if(hasChildren) {

			item.addAttribute(StateIdentifierParser.attrEnabled);
			if(flagged) {
				item.addAttribute(StateIdentifierParser.attrDisabled);
			}
		}else {
			item.addAttribute(StateIdentifierParser.attrDisabled);
		}
		if(currentIncrementalId==1) {
			item.addAttribute(StateIdentifierParser.attrHighlight);
		}
		container.addChild(item);

	}
	
	/**
	 * Counts the incrementals for this instance, host and set: a count above zero enables the
	 * item, and zero disables it. Only OMException is caught here. The label is strings[7]
	 * followed by the numeric set id, and the same id is also stored as user data under
	 * strings[5].
	 */
	protected void addSetItem(TreeItemContainer container, Set set,MYSQLInstance instance, boolean showIncremental) throws WebException {
		boolean flagged = StateIdentifierParser.flag;
		boolean hasIncrementals = false;
		try {
			long count = PeerClientFactory.getPeerClientFactory().getMYSQLIncrementalPeerClient().doGetCountByInstanceHostSet(
				instance, this.host, set, 0, Integer.MAX_VALUE);
			hasIncrementals = count>0;
		} catch (OMException e) {
			throw new WebException(strings[6], e);
		}
		ActionUrlBuilder rc = new ActionUrlBuilder();
		rc.setParams(instance.getMysqlInstanceID().toString(), set.getSetID(), -1, -1, -1);
		com.dalralin.util.web.util.xml.TreeItem item = new TreeItem(rc.getUrl(), strings[7] + set.getSetID());
		if(hasIncrementals) {
			item.addAttribute(StateIdentifierParser.attrEnabled);
			item.addUserData(strings[1], "");

			if(flagged) {
				item.addAttribute(StateIdentifierParser.attrDisabled);
				item.addUserData(strings[1], "");
			}
		}else {
			item.addAttribute(StateIdentifierParser.attrDisabled);
			item.addUserData(strings[1], "");
		}
		item.setImageAttribute(StateIdentifierParser.imageSet);
		item.addAttribute(StateIdentifierParser.attrLeaf);		
		item.addUserData(strings[5], set.getSetID());

		
		container.addChild(item);
		// The flag flips whenever the counter is nonzero, so every following add call and later
		// build sees the new value.
		if(ScreenCounters.counter != 0) {
			StateIdentifierParser.flag = !flagged;
		}
	}
	/**
	 * The set query result is discarded; the only thing that matters is whether it succeeded or
	 * threw OMNotFoundException, which marks the instance disabled. The URL carries only the
	 * instance id, with -1 in every other slot.
	 */
	protected void addInstanceItem(TreeItemContainer container, MYSQLInstance instance, boolean showIncremental) throws WebException {
		boolean readySets = false;
		
		ActionUrlBuilder rc = new ActionUrlBuilder();
		try {
			PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetAllHost(host,0,Integer.MAX_VALUE);
			readySets = true;
		} catch (OMException e) {
			throw new WebException(strings[0], e);
		} catch (OMNotFoundException e) {
			readySets = false;
		}
		rc.setParams(instance.getMysqlInstanceID().toString(), -1,-1,-1,-1);
		
		
		TreeItem item = new TreeItem(rc.getUrl(), StringEscapeUtils.escapeHtml(instance.getDescription()));
		if(readySets){
			item.addUserData(strings[1], "");
			item.addAttribute(StateIdentifierParser.attrEnabled);
			if(StateIdentifierParser.flag) {
				item.addAttribute(StateIdentifierParser.attrDisabled);
				item.addUserData(strings[1], "");
			}
		}else {
			item.addAttribute(StateIdentifierParser.attrDisabled);
			item.addUserData(strings[1], "");
		}
		item.setImageAttribute(StateIdentifierParser.imageInstance);
		item.addAttribute(StateIdentifierParser.attrLeaf);		
		container.addChild(item);

	}
	/**
	 * The label is the incremental id, then strings[9], then the creation time formatted with
	 * pattern strings[12] in the default time zone and locale. FastDateFormat.getInstance returns
	 * cached formatters, so calling it once per item does not rebuild the pattern. The item is
	 * always enabled, and its id is also kept under user-data key strings[8].
	 */
	protected void addIncrementalItem(TreeItemContainer container, long setId, MYSQLInstance instance, MYSQLIncremental incremental, boolean showIncremental) throws WebException {
		boolean flagged = StateIdentifierParser.flag;
		ActionUrlBuilder rc = new ActionUrlBuilder();
		FastDateFormat sdf = FastDateFormat.getInstance(strings[12], TimeZone.getDefault(), Locale.getDefault());
		rc.setParams(instance.getMysqlInstanceID().toString(), setId, incremental.getIncremental().getIncrementalID(), -1,-1);
		StringBuffer sb = new StringBuffer();
		sb.append("");
		sb.append(incremental.getIncremental().getIncrementalID());
		sb.append(strings[9]);
		sb.append(sdf.format(incremental.getIncremental().getTimeIncrementalCreated()));
		com.dalralin.util.web.util.xml.TreeItem item = new TreeItem(rc.getUrl(), sb.toString());
		item.addAttribute(StateIdentifierParser.attrEnabled);
		item.setImageAttribute(StateIdentifierParser.imageIncremental);
		item.addUserData(strings[8], incremental.getIncremental().getIncrementalID());
		item.addUserData(strings[11], "");
		item.addUserData(strings[1], "");		
		item.addUserData(strings[10], "");
		item.addUserData(strings[13], "");
		



		container.addChild(item);
		
		// The counter grows only while flag is set, and addSetItem then flips flag when the
		// counter is nonzero, so each method's behaviour depends on what the other did before.
		if(flagged) {
			ScreenCounters.counter++;
		}
	}
	
}
