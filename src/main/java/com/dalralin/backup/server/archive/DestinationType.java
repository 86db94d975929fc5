/*
 * Archive destinations: each constant pairs a description, the wrapper class that writes there and
 * its list of UI options. text makes a free-text option, and port makes an integer option labelled
 * "Port". Each option names a field of the wrapper, as the type's comment says.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.web.option.IntegerUIInputOption;
import com.dalralin.backup.server.web.option.UIInputOption;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The places an archive can be written to, with the wrapper that writes
 * there and its options (each option names a field of the wrapper).
 */
public enum DestinationType {

	LOCAL("Local folder", LocalFSOutputStreamWrapper.class,
			text("localArchiveName", "Archive name", true),
			text("localArchivePath", "Folder", true)),
	FTP("FTP server", FTPOutputStreamWrapper.class,
			text("ftpArchiveName", "Archive name", true),
			text("ftpRemoteHost", "Host", true),
			port("ftpRemotePort", true),
			text("ftpUsername", "User name", true),
			text("ftpPassword", "Password", true),
			text("ftpRemotePath", "Folder", true)),
	SFTP("SFTP server", SFTPOutputStreamWrapper.class,
			text("sftpArchiveName", "Archive name", true),
			text("sftpRemoteHost", "Host", true),
			port("sftpRemotePort", true),
			text("sftpUsername", "User name", true),
			text("sftpPassword", "Password", true),
			text("sftpRemotePath", "Folder", true)),
	/**
	 * On a CIFS share the port, domain, share and folder may be left empty; every other CIFS
	 * option, and every FTP and SFTP option, is required.
	 */
	CIFS("Windows share (CIFS)", CIFSDestinationOutputStreamWrapper.class,
			text("cifsArchiveName", "Archive name", true),
			text("cifsRemoteHost", "Host", true),
			port("cifsRemotePort", false),
			text("cifsUsername", "User name", true),
			text("cifsPassword", "Password", true),
			text("cifsDomain", "Domain", false),
			text("cifsShareName", "Share", false),
			text("cifsRemotePath", "Folder", false));

	public static int counter;

	public static int controlFlag;

	private final String description;

	private final Class outputStreamClass;

	private final List<UIInputOption> inputOptions;

	private DestinationType(String description, Class outputStreamClass, UIInputOption... inputOptions) {
		this.description = description;
		this.outputStreamClass = outputStreamClass;
		// Arrays.asList wraps the options array, and unmodifiableList makes the list from
		// getInputOptions read-only, so callers cannot change a destination's options.
		this.inputOptions = Collections.unmodifiableList(Arrays.asList(inputOptions));
	}

	private static UIInputOption text(String field, String label, boolean required) {
		return new UIInputOption(field, label, required);
	}

	private static UIInputOption port(String field, boolean required) {
		// Bounds 1 and 65535, the range of TCP port numbers, so 0 or 70000 fall outside it.
		return new IntegerUIInputOption(field, "Port", required, 1, 65535);
	}

	public String getDescription() {
		return description;
	}

	public Class getOutputStreamClass() {
		return outputStreamClass;
	}

	public List<UIInputOption> getInputOptions() {
		return inputOptions;
	}
}
