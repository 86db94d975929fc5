/*
 * Loads a MySQL backup manifest into a DOM, from a whole file or a byte range of it, and turns a
 * DOM back into text. The whole-file loadXml passes the range 0 to the file length to the ranged
 * one. That one checks the user's rights on the host first, then the range, then reads the bytes
 * and parses them with external entities and external DTD loading switched off.
 */
package com.dalralin.backup.server.web.mysql.tree;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.util.ServerException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 *  Reads the XML manifest of a MySQL backup of a host for a user with rights on the host, and
 *  writes a manifest as text.
 */
public class DocumentSerializer {
	private final User user;
	private final Host host;

	public DocumentSerializer(User user, Host host) {
		this.user = user;
		this.host = host;
	}

	public static String serialize(Document document) throws TransformerException {
		StringWriter out = new StringWriter();
		// A transformer made with no stylesheet copies the tree unchanged, so the text is the
		// document as it stands.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toString();
	}

	public Document loadXml(String filePath) throws ServerException {
		// File.length() is 0 for a missing file, so the range is 0 to 0 and opening the file below
		// then fails with an IOException.
		return loadXml(filePath, 0L, new File(filePath).length());
	}

	/**
	 *  The manifest held in the bytes from start (inclusive) to end (exclusive) of a file.
	 */
	public Document loadXml(String filePath, long start, long end) throws ServerException {
		if (!user.hasAnyPermissionsOnHost(host)) {
			throw new ServerException("User " + user.getUsername() + " has no rights on host " + host.getHostName());
		}
		// The range must not start below 0, must not end before it starts, and must fit one byte
		// array: for example, 0 to 3000000000 is refused here.
		if (start < 0 || end < start || end - start > Integer.MAX_VALUE) {
			throw new ServerException("Bad range " + start + "-" + end + " of " + filePath);
		}
		byte[] bytes = new byte[(int) (end - start)];
		try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
			// readFully throws EOFException when the file ends before end, which is turned into a
			// ServerException below.
			file.seek(start);
			file.readFully(bytes);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
		} catch (IOException | SAXException | ParserConfigurationException e) {
			// The cause is kept, so a parse error's line and column stay available.
			throw new ServerException("Cannot read the MySQL backup manifest " + filePath + ": " + e.getMessage(), e);
		}
	}
}
