/*
 * Streams a zip bundle of server diagnostics to a super user through the HTTP response. service
 * checks rights, sets the response headers and then calls the add methods in a fixed order on one
 * shared ZipOutputStream. Those methods write server about text, several files located through
 * system properties and settings, and tables of hosts and storage disks read from peer clients.
 * Each step records failures that should not abort the bundle in a shared error list, which
 * addErrors writes last as stack traces. Every literal text comes from a table that decode builds
 * when the class loads.
 */
package com.dalralin.backup.server.web.screens;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.ConfigOptionProperties;
import com.dalralin.backup.server.util.NativeDiskInfo;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.screens.base.BackupObjectScreen;
import com.dalralin.backup.server.web.util.ServerAbout;
import com.dalralin.util.ExceptionMessages;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Screen whose response body is a zip archive rather than a page; the rights check and the entry
 * order live in service.
 */
public class SupportBundleScreen extends BackupObjectScreen {
	private static Logger log = Logger.getLogger(SupportBundleScreen.class);

	@Override
	public void processRequest(WebRequestContext context)
			throws WebException, InvalidUserException {
		// Adds nothing to the base processing; it exists so service can call it through this.
		super.processRequest(context);
	}
	
	@Override
	public void service(WebRequestContext context) throws WebException,
			InvalidUserException {
		// Base request processing runs before the rights check, so it happens for refused users
		// too.
		this.processRequest(context);

		// A refused user gets an error message and an unprocessed context, and nothing is written
		// to the response.
		if (!AccessRights.isSuperUser()) {
			ErrorMessages.addError(strings[41],
					strings[40]);
			context.setProcessed(false);
			return;
		}

		// The response type and header are set before the zip stream opens the output, because
		// headers can no longer change once the body starts.
		context.getResponse().setContentType(strings[38]);
		context.getResponse()
				.setHeader(
						strings[37],
						strings[35]);
		context.setCacheable(false);
		context.setBuffered(true);
		context.setFlushed(false);

		// Steps add to this list instead of throwing, so a missing file or a failed query still
		// leaves the other entries in the bundle.
		ArrayList<Exception> errors = new ArrayList<Exception>();
		// With debug logging on, the list starts non-empty, so addErrors always writes its entry
		// even when every step succeeds.
		if (log.isDebugEnabled()) {
			errors.add(new WebException(strings[34]));
		}
		ZipOutputStream zos = null;
		try {
			// The zip writes straight to the response output stream, so entries reach the client
			// as they are produced.
			zos = new ZipOutputStream(context.getResponse().getOutputStream());
			addAboutEntry(zos, errors);
			addHomeFile(zos, errors);
			addConfigFile(zos, errors);
			addDirectoryFiles(zos, errors);
			addStatusFile(zos, errors);
			addPrefixedFiles(zos, errors);
			addHostList(zos, errors);
			addStorageDiskList(zos, errors);
			// Runs last because it writes what all the earlier steps collected.
			addErrors(zos, errors);
		} catch (org.mortbay.http.EOFException eof) {
			// ignored
		} catch (IOException ioe) {
			// A stream failure ends the whole bundle; it is only logged, not added to errors,
			// since no more entries can be written.
			String errorDescription = strings[36];
			log.error(errorDescription, ioe);
		} finally {
			// Closing writes the zip's central directory; without it the client receives an
			// archive it cannot read.
			if (zos != null) {
				try {
					zos.close();
				} catch (org.mortbay.http.EOFException eof) {
					// ignored
				} catch (IOException ioe) {
					String errorDescription = strings[39];
					log.error(errorDescription, ioe);
				}
			}
		}
	}

	protected void addAboutEntry(ZipOutputStream zos,
			ArrayList<Exception> errors) throws IOException {
		// Fixed entry name; the content is ServerAbout's toString text in the platform default
		// charset.
		zos.putNextEntry(new ZipEntry(strings[24]));
		ServerAbout info = new ServerAbout();
		zos.write(info.toString().getBytes());
		zos.closeEntry();
	}

	protected void addHomeFile(ZipOutputStream zos, ArrayList<Exception> errors)
			throws IOException {
		// Flags.stop decides two things below: a nonzero value stops the copy after the first
		// buffer, and only a zero value skips the not-found error at the end.
		int shouldReturn = Flags.stop;
		byte[] buff = new byte[1024];
		int read = 0;
		// Named file inside the directory given by a system property.
		File homeFile = new File(
				System.getProperty(strings[32]), strings[30]);
		// A missing path or a directory adds no entry and falls through to the not-found error.
		if (homeFile.exists() && homeFile.isFile()) {
			zos.putNextEntry(new ZipEntry(strings[31] + homeFile.getName()));
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(homeFile);
				// read returns -1 at end of file, so the loop copies in chunks of up to 1024 bytes
				// until the file is done.
				while ((read = fis.read(buff)) > 0) {
					zos.write(buff, 0, read);
					if (shouldReturn != 0) {
						break;
					}
				}
			} catch (org.mortbay.http.EOFException eof) {
				// ignored
			} catch (IOException ioe) {
				// A read failure is logged and recorded, but the entry is still closed below, so
				// the bundle keeps whatever bytes were copied.
				String errorDescription = strings[17]
						+ homeFile.getAbsolutePath() + strings[23];
				log.error(errorDescription, ioe);
				errors.add(new WebException(errorDescription, ioe));
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						String errorDescription = strings[21]
								+ homeFile.getAbsolutePath() + strings[23];
						log.error(errorDescription, ioe);
						errors.add(new WebException(errorDescription, ioe));
					}
				}
			}
			// The entry is closed even after a read failure, so the next putNextEntry starts on a
			// closed entry.
			zos.closeEntry();
			if (shouldReturn == 0) {
				return;
			}
		}
		// Reached when the file is missing or not a regular file, and also whenever Flags.stop is
		// nonzero.
		errors.add(new FileNotFoundException(
				strings[29] + homeFile.getAbsolutePath() + ""));
	}

	protected void addConfigFile(ZipOutputStream zos,
			ArrayList<Exception> errors) throws IOException {
		int shouldReturn = Flags.stop;
		byte[] buff = new byte[1024];
		int read = 0;
		// Path comes from ConfigOptionProperties instead of a system property; the copy and error
		// handling match addHomeFile.
		File configFile = new File(
				ConfigOptionProperties.getConfigOptionPropertiesLocation());
		if (configFile.exists() && configFile.isFile()) {
			// Uses the same entry-name prefix as the home file, so both land under one folder in
			// the archive.
			zos.putNextEntry(new ZipEntry(strings[31]
					+ configFile.getName()));
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(configFile);
				while ((read = fis.read(buff)) > 0) {
					zos.write(buff, 0, read);
					if (shouldReturn != 0) {
						break;
					}
				}
			} catch (org.mortbay.http.EOFException eof) {
				// ignored
			} catch (IOException ioe) {
				String errorDescription = strings[17]
						+ configFile.getAbsolutePath() + strings[23];
				log.error(errorDescription, ioe);
				errors.add(new WebException(errorDescription, ioe));
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						String errorDescription = strings[21]
								+ configFile.getAbsolutePath() + strings[23];
						log.error(errorDescription, ioe);
						errors.add(new WebException(errorDescription, ioe));
					}
				}
			}
			zos.closeEntry();
			if (shouldReturn == 0) {
				return;
			}
		}
		errors.add(new FileNotFoundException(
				strings[33] + configFile.getAbsolutePath() + ""));
	}

	protected void addDirectoryFiles(ZipOutputStream zos,
			ArrayList<Exception> errors) throws IOException {
		int shouldReturn = Flags.stop;
		byte[] buff = new byte[1024];
		int read = 0;
		File confDir = new File(System.getProperty(strings[54]));
		// A missing path or a non-directory skips all entries and records the directory as not
		// found.
		if (confDir.exists() && confDir.isDirectory()) {
			File[] files = null;
			// When this setting is true, only two named files are bundled, and only those that
			// exist; otherwise every entry listed in the directory is.
			if (SystemSettings.getBoolean(strings[52])) {
				File driverConfigFile = new File(confDir,
						strings[57]);
				File scriptConfigFile = new File(confDir,
						strings[51]);
				ArrayList<File> fileList = new ArrayList<File>();
				if (driverConfigFile.exists()) {
					fileList.add(driverConfigFile);
				}
				if (scriptConfigFile.exists()) {
					fileList.add(scriptConfigFile);
				}
				files = fileList.toArray(new File[fileList.size()]);
			} else {
				// listFiles returns null on an I/O error, which the check below treats as an empty
				// directory.
				files = confDir.listFiles();
			}
			if (files != null) {
				for (File file : files) {
					// Names with this prefix are skipped. A listed subdirectory is not filtered,
					// so opening it fails and it becomes an empty entry plus a recorded error.
					if (!file.getName().startsWith(strings[53])) {
						zos.putNextEntry(new ZipEntry(
								strings[56] + file.getName()));
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(file);
							while ((read = fis.read(buff)) > 0) {
								zos.write(buff, 0, read);
								if (shouldReturn != 0) {
									break;
								}
							}
						} catch (org.mortbay.http.EOFException eof) {
							// ignored
						} catch (IOException ioe) {
							String errorDescription = strings[17]
									+ file.getAbsolutePath() + strings[23];
							log.error(errorDescription, ioe);
							errors.add(new WebException(errorDescription, ioe));
						} finally {
							if (fis != null) {
								try {
									fis.close();
								} catch (IOException ioe) {
									String errorDescription = strings[21]
											+ file.getAbsolutePath()
											+ strings[23];
									log.error(errorDescription, ioe);
									errors.add(new WebException(errorDescription,
											ioe));
								}
							}
						}
						zos.closeEntry();
					}
					// Checked outside the prefix test, so a nonzero Flags.stop ends the loop after
					// the first listed file even when that file was skipped.
					if (shouldReturn != 0) {
						break;
					}
				}
			}
			if (shouldReturn == 0) {
				return;
			}
		}
		errors.add(new FileNotFoundException(
				strings[55] + confDir.getAbsolutePath() + ""));
	}

	protected void addPrefixedFiles(ZipOutputStream zos,
			ArrayList<Exception> errors) throws IOException {
		int shouldReturn = Flags.stop;
		byte[] buff = new byte[1024];
		int read = 0;
		// Copies only the files whose names start with strings[19] from the directory named by a
		// system property, under their own entry-name prefix.
		File logsDir = new File(System.getProperty(strings[20]));
		if (logsDir.exists() && logsDir.isDirectory()) {
			File[] files = logsDir.listFiles();
			for (File file : files) {
				if (file.getName().startsWith(strings[19])) {
					zos.putNextEntry(new ZipEntry(
							strings[22] + file.getName()));
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(file);
						while ((read = fis.read(buff)) > 0) {
							zos.write(buff, 0, read);
							if (shouldReturn != 0) {
								break;
							}
						}
					} catch (org.mortbay.http.EOFException eof) {
						// ignored
					} catch (IOException ioe) {
						String errorDescription = strings[17]
								+ file.getAbsolutePath() + strings[23];
						log.error(errorDescription, ioe);
						errors.add(new WebException(errorDescription, ioe));
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException ioe) {
								String errorDescription = strings[21]
										+ file.getAbsolutePath()
										+ strings[23];
								log.error(errorDescription, ioe);
								errors.add(new WebException(errorDescription,
										ioe));
							}
						}
					}
					zos.closeEntry();
				}
				if (shouldReturn != 0) {
					break;
				}
			}
			if (shouldReturn == 0) {
				return;
			}
		}
		errors.add(new FileNotFoundException(
				strings[18] + logsDir.getAbsolutePath() + ""));
	}

	protected void addStatusFile(ZipOutputStream zos,
			ArrayList<Exception> errors) throws IOException {
		int shouldReturn = Flags.stop;
		byte[] buff = new byte[1024];
		int read = 0;
		File statusFile = new File(
				System.getProperty(strings[28]),
				strings[26]);
		if (statusFile.exists() && statusFile.isFile()) {
			// Fixed entry name, whatever the source file is called.
			zos.putNextEntry(new ZipEntry(strings[25]));
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(statusFile);
				while ((read = fis.read(buff)) > 0) {
					zos.write(buff, 0, read);
					if (shouldReturn != 0) {
						break;
					}
				}
			} catch (org.mortbay.http.EOFException eof) {
				// ignored
			} catch (IOException ioe) {
				String errorDescription = strings[17]
						+ statusFile.getAbsolutePath() + strings[23];
				log.error(errorDescription, ioe);
				errors.add(new WebException(errorDescription, ioe));
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ioe) {
						String errorDescription = strings[21]
								+ statusFile.getAbsolutePath() + strings[23];
						log.error(errorDescription, ioe);
						errors.add(new WebException(errorDescription, ioe));
					}
				}
			}
			zos.closeEntry();
			if (shouldReturn == 0) {
				return;
			}
		}
		errors.add(new FileNotFoundException(
				strings[27] + statusFile.getAbsolutePath() + ""));
	}

	protected void addHostList(ZipOutputStream zos, ArrayList<Exception> errors)
			throws IOException {
		int shouldReturn = Flags.stop;
		// Opening text is written before the query, so a failed query still leaves a well-formed
		// section with its closing text.
		zos.putNextEntry(new ZipEntry(strings[44]));
		Records hosts = null;
		zos.write(strings[42].getBytes());
		zos.write(strings[2].getBytes());
		try {
			String tempStr = null;
			// Offset 0 with an Integer.MAX_VALUE limit fetches every host ordered by name in one
			// call.
			hosts = PeerClientFactory.getPeerClientFactory().getHostPeerClient()
					.doGetAllOrderByHostName(0, Integer.MAX_VALUE);
			// These texts are written only after the query succeeds, so they never appear in a
			// failed section.
			zos.write(strings[1].getBytes());
			zos.write(strings[46].getBytes());
			StringBuffer sb = null;
			Iterator iterator = hosts.iterator();
			while (iterator.hasNext()) {
				Host host = (Host) iterator.next();
				sb = new StringBuffer();
				// One row per host: ID, name, type label and control-panel flag joined by
				// strings[43], with strings[48] before the row and strings[45] after it.
				tempStr = strings[48] + host.getHostID()
						+ strings[43]
						+ host.getHostName() + strings[43]
						+ host.getHostTypeLabel() + strings[43]
						+ host.isControlPanelModuleEnabled()
						+ strings[45];
				sb.append(tempStr);
				zos.write(sb.toString().getBytes());
				if (shouldReturn != 0) {
					break;
				}
			}
		} catch (OMException e) {
			String errorDescription = strings[47];
			log.error(errorDescription, e);
			errors.add(new WebException(errorDescription, e));
		} catch (OMNotFoundException omnfe) {
			zos.write(strings[49].getBytes());
		}
		// Written on every path, including both catches, so the section is always closed.
		zos.write(strings[15].getBytes());
		zos.closeEntry();
	}

	protected void addStorageDiskList(ZipOutputStream zos,
			ArrayList<Exception> errors) throws IOException {
		int shouldReturn = Flags.stop;
		zos.putNextEntry(new ZipEntry(strings[13]));
		Records sds = null;
		zos.write(strings[12].getBytes());
		zos.write(strings[2].getBytes());
		try {
			sds = PeerClientFactory.getPeerClientFactory()
					.getStorageDiskPeerClient()
					.doGetAllOrderByPath(0, Integer.MAX_VALUE);
			zos.write(strings[1].getBytes());
			zos.write(strings[6].getBytes());
			StringBuffer sb = null;
			NativeDiskInfo diskInfo;
			Iterator iterator = sds.iterator();
			while (iterator.hasNext()) {
				StorageDisk sd = (StorageDisk) iterator.next();
				// The disk's cluster node goes into the inherited field before connectWorkerServer
				// is called for this disk's native info.
				clusterNode = sd.getClusterNode();
				sb = new StringBuffer();
				// Each cell is wrapped as strings[3], value, strings[5]; a row starts with
				// strings[7] and ends with strings[16].
				sb.append(strings[7]);
				sb.append(strings[3]).append(sd.getStorageDiskID())
						.append(strings[5]);
				sb.append(strings[3]).append(sd.getPath())
						.append(strings[5]);
				if (sd.getStoragePool() != null) {
					sb.append(strings[3])
							.append(sd.getStoragePool()
									.getStoragePoolName())
							.append(strings[5]);
					if (shouldReturn != 0) {
						sb.append(strings[10]);
					}
				} else {
					// A disk without a pool gets strings[10] in place of the pool cell.
					sb.append(strings[10]);
				}
				try {
					// Native info is fetched per disk, so one unreachable disk costs only its own
					// cells and not the rest of the table.
					diskInfo = sd.getNativeDiskInfo(connectWorkerServer());
					sb.append(strings[3]).append(diskInfo.getDevice())
							.append(strings[5]);
					sb.append(strings[3])
							.append(diskInfo.getCapacityString())
							.append(strings[5]);
					sb.append(strings[3]).append(diskInfo.getUsageString())
							.append(strings[5]);
					sb.append(strings[3]).append(diskInfo.getFreeSpaceString())
							.append(strings[5]);
					sb.append(strings[3])
							.append(diskInfo.getUtilizationString())
							.append(strings[5]);
				} catch (WebException e) {
					// On failure the row gets one cell with the exception's description, and an
					// error naming the disk ID and path is recorded for the bundle's error entry.
					sb.append(strings[11])
							.append(strings[0])
							.append(ExceptionMessages.describe(e))
							.append(strings[5]);
					String errorDescription = strings[8]
							+ sd.getStorageDiskID()
							+ strings[4]
							+ sd.getPath() + "";
					log.error(errorDescription, e);
					errors.add(new WebException(errorDescription, e));
				}
				sb.append(strings[16]);
				zos.write(sb.toString().getBytes());
				if (shouldReturn != 0) {
					break;
				}
			}
		} catch (OMException e) {
			String errorDescription = strings[9];
			log.error(errorDescription, e);
			errors.add(new WebException(errorDescription, e));
		} catch (OMNotFoundException omnfe) {
			// An empty disk list writes placeholder text and records nothing.
			zos.write(strings[14].getBytes());
		}
		zos.write(strings[15].getBytes());
		zos.closeEntry();
	}

	protected void addErrors(ZipOutputStream zos, ArrayList<Exception> errors)
			throws IOException {
		int shouldReturn = Flags.stop;
		// With no collected errors, no error entry is added at all.
		if (!errors.isEmpty()) {
			zos.putNextEntry(new ZipEntry(strings[50]));
			for (Exception error : errors) {
				// Each stack trace goes into the same entry in list order. The PrintStream is not
				// closed, because closing it would also close the zip stream.
				error.printStackTrace(new PrintStream(zos));
				if (shouldReturn != 0) {
					break;
				}
			}
			zos.closeEntry();
		}
	}
	
	@Override
	public String getDescription() {
		// Returns the inherited description field unchanged.
		return description;
	}
	
	@Override
	public String getName() {
		return screenName;
	}

	public static final String screenName;
	private static final String[] strings;
	static {
		// The screen name and every text in strings are produced by decode once, while the class
		// loads.
		screenName = decode("");
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"" };
		// 58 slots; each index used in the methods above must stay below this length and match its
		// encoded position.
		String[] strs = new String[58];
		for (int idx = 0; idx < strs.length; idx++) {
			strs[idx] = decode(encoded[idx]);
		}
		strings = strs;
	}

	/**
	 * XORs each char with a key chosen by its position and interns the result, so equal texts
	 * share one instance. Applying the same XOR again restores the input.
	 */
	private static String decode(String s) {
		char[] chrs = s.toCharArray();
		int k = 0;
		while (k < chrs.length) {
			chrs[k] ^= keyAt(k);
			k++;
		}
		return new String(chrs).intern();
	}

	private static int keyAt(int index) {
		// The key cycles with period five by position: index 7 gives 7 % 5 = 2 and key 8, and
		// index 10 gives 0 and key 31.
		switch (index % 5) {
		case 0:
			return 31;
		case 1:
			return 20;
		case 2:
			return 8;
		case 3:
			return 23;
		default:
			return 27;
		}
	}

}
