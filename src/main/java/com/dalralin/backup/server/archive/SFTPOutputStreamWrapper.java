/*
 * Opens an upload stream to a remote file over SFTP. open() builds the file name from the archive
 * name template and the source date, connects a password-authenticated SSH session, opens a
 * channel, casts it to ChannelSftp and starts a put under the remote path. The returned stream
 * forwards writes to that upload, and closing it also disconnects the session. The connection
 * fields and source date are set through the setters before open(), and each open() call makes a
 * new session. The static string table is filled once at class load and supplies the configuration
 * key and value, the channel type and the error message used in open().
 */
package com.dalralin.backup.server.archive;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.util.ServerException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class SFTPOutputStreamWrapper implements DestinationOutputStreamWrapper{
	
	protected String sftpArchiveName;
	protected String sftpRemoteHost;
	protected Integer sftpRemotePort;
	protected String sftpUsername;
	protected String sftpPassword;
	protected String sftpRemotePath;
	/**
	 * Stays null until setSourceDate is called; open() passes it as it is to the file name
	 * template.
	 */
	protected Date sourceDate = null;
	
	
	
	
	public String getSftpArchiveName() {
		return sftpArchiveName;
	}
	public void setSftpArchiveName(String sftpArchiveName) {
		this.sftpArchiveName = sftpArchiveName;
	}
	public String getSftpRemoteHost() {
		return sftpRemoteHost;
	}
	public void setSftpRemoteHost(String sftpRemoteHost) {
		this.sftpRemoteHost = sftpRemoteHost;
	}
	public Integer getSftpRemotePort() {
		return sftpRemotePort;
	}
	public void setSftpRemotePort(Integer sftpRemotePort) {
		this.sftpRemotePort = sftpRemotePort;
	}
	public String getSftpUsername() {
		return sftpUsername;
	}
	public void setSftpUsername(String sftpUsername) {
		this.sftpUsername = sftpUsername;
	}
	public String getSftpPassword() {
		return sftpPassword;
	}
	public void setSftpPassword(String sftpPassword) {
		this.sftpPassword = sftpPassword;
	}
	
	public String getSftpRemotePath() {
		return sftpRemotePath;
	}
	public void setSftpRemotePath(String sftpRemotePath) {
		this.sftpRemotePath = sftpRemotePath;
	}
	@Override
	public void setSourceDate(Date sourceDate) {
		this.sourceDate = sourceDate;
	}
	@Override
	public OutputStream open() throws ServerException {
		int flag = DestinationType.controlFlag;
		JSch jsch = new JSch();
		OutputStream out = null;
		ChannelSftp sftp = null;
		Session session = null;
		String filename = FilenameTemplateUtil.format(sftpArchiveName, sourceDate);
		try {
			// The port is an Integer unboxed to int here, so a port that was never set makes this
			// line throw NullPointerException before any connection is tried.
			session = jsch.getSession(sftpUsername, sftpRemoteHost, sftpRemotePort);
			session.setPassword(sftpPassword);
			session.setConfig(strings[3], strings[0]);
			session.connect();
			Channel channel = session.openChannel(strings[2]);
			channel.connect();
			// The cast throws ClassCastException if the opened channel is not a ChannelSftp.
			sftp = ChannelSftp.class.cast(channel);
			out = sftp.put(sftpRemotePath + "" + filename);
			
		} catch (JSchException e) {
			// Both JSch and SFTP failures are wrapped in a ServerException with the same message,
			// keeping the original exception as the cause.
			throw new ServerException(strings[1], e);
		} catch (SftpException e) {
			throw new ServerException(strings[1], e);
		} finally {
			// The session is closed here only when no upload stream was obtained, so every failure
			// path releases it, while on success it stays open for the returned stream to close.
			if (out == null && session != null) {
				session.disconnect();
			}
		}

		// the shared counter only moves while the control flag is set
		if (flag != 0) {
			ScreenCounters.ScreenCounter.count++;
		}

		// closing the archive ends the upload and the SSH session
		final Session connected = session;
		return new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Passes the whole range to the upload stream in one call rather than using
				// FilterOutputStream's default, which writes one byte at a time.
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				// Once the session is disconnected a further close() returns at once, so closing
				// twice is harmless.
				if (!connected.isConnected()) {
					return;
				}
				try {
					// Closing the upload stream ends the put; the session is disconnected in
					// finally even when that close throws.
					super.close();
				} finally {
					connected.disconnect();
				}
			}
		};
	}


	
	private static final String[] strings;
	// XOR-decodes the entries of the string table one after another
	static {
		// The outer loop fills slot 0 first (state i = -1), then slots 1, 2 and 3 as i moves
		// through 0, 1 and 2, and it stops after slot 3. Each pass XORs every character with a key
		// chosen by its position modulo 5.
		String[] strs = new String[4];
		String[] target = strs;
		int index = 0;
		String str="";
		int i=-1;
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
									n=81;break;
								case 1:
									n=3;break;
								case 2:
									n=55;break;
								case 3:
									n=79;break;
								default:
									n=65;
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
					target[index]=s;
					break outer;
				default:
					target[index]=s;target=strs;index=1;str="";i=0;
					continue outer;
				}
			}
		}
		strings=strs;
	
	}
}
