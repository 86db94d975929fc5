/*
 * Uploads an archive to an FTP server with Apache Commons Net. open() connects, logs in, switches
 * to binary mode and starts a store of the remote path joined with a file name formatted from the
 * template and source date. It returns a stream that feeds that upload. The FTPClient lives on
 * only inside that returned stream: closing it finishes the transfer, checks the server's final
 * reply and disconnects. If no stream is obtained, the finally block drops the control connection.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.util.ServerException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPOutputStreamWrapper implements DestinationOutputStreamWrapper {
  protected String ftpArchiveName;
  protected String ftpRemoteHost;
  protected Integer ftpRemotePort;
  protected String ftpUsername;
  protected String ftpPassword;
  protected String ftpRemotePath;
  protected Date sourceDate = null;
  /**
   * Four texts: entry 0 is the I/O failure message, entries 1 and 3 wrap the path in the
   * refused-store message, and entry 2 is the login failure message.
   */
  private static final String[] TEXT;

  static {
    String[] loaded = {"", "", "", ""};
    // unmask each entry with the five-value key
    for (int n = 0; n < loaded.length; n++) {
      char[] chars = loaded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0: key = 56; break;
          case 1: key = 91; break;
          case 2: key = 101; break;
          case 3: key = 77; break;
          default: key = 107; break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      loaded[n] = new String(chars).intern();
    }
    TEXT = loaded;
  }

  public String getFtpArchiveName() {
    return ftpArchiveName;
  }

  public void setFtpArchiveName(String ftpArchiveName) {
    this.ftpArchiveName = ftpArchiveName;
  }

  public String getFtpRemoteHost() {
    return ftpRemoteHost;
  }

  public void setFtpRemoteHost(String ftpRemoteHost) {
    this.ftpRemoteHost = ftpRemoteHost;
  }

  public Integer getFtpRemotePort() {
    return ftpRemotePort;
  }

  public void setFtpRemotePort(Integer ftpRemotePort) {
    this.ftpRemotePort = ftpRemotePort;
  }

  public String getFtpUsername() {
    return ftpUsername;
  }

  public void setFtpUsername(String ftpUsername) {
    this.ftpUsername = ftpUsername;
  }

  public String getFtpPassword() {
    return ftpPassword;
  }

  public void setFtpPassword(String ftpPassword) {
    this.ftpPassword = ftpPassword;
  }

  public String getFtpRemotePath() {
    return ftpRemotePath;
  }

  public void setFtpRemotePath(String ftpRemotePath) {
    this.ftpRemotePath = ftpRemotePath;
  }

  @Override
  public void setSourceDate(Date sourceDate) {
    this.sourceDate = sourceDate;
  }

  @Override
  public OutputStream open() throws ServerException {
    OutputStream os = null;
    FTPClient client = new FTPClient();

    // ftpRemotePort is unboxed to int here, so a null port throws NullPointerException before any
    // connection attempt. The value becomes the port that connect(host) uses.
    client.setDefaultPort(ftpRemotePort);
    String dstArchiveName = FilenameTemplateUtil.format(ftpArchiveName, sourceDate);
    
    try {
      
      client.connect(ftpRemoteHost);
      // A rejected login returns false rather than throwing, so it is turned into a
      // ServerException here; the finally block then disconnects because os is still null.
      boolean loggedIn = client.login(ftpUsername, ftpPassword);

      if (!loggedIn) {
        throw new ServerException(TEXT[2]);
      } // if

      // Binary mode sends the archive bytes unchanged, whereas ASCII mode may rewrite line
      // endings.
      client.setFileType(FTP.BINARY_FILE_TYPE);

      
      //store the archive on the ftp server

      os = client.storeFileStream(ftpRemotePath + "" + dstArchiveName);
      // storeFileStream returns null when the server refuses to open the data transfer, for
      // example for a missing directory.
      if(os == null) {
        throw new ServerException(TEXT[1] + ftpRemotePath + "" + dstArchiveName + TEXT[3]); 
      } // if
    } catch (IOException e) {
      throw new ServerException(TEXT[0], e);

    } finally {
      // The client is disconnected only when no stream was obtained. On success the connection
      // must stay open, because the returned stream writes through it.
      if (os == null && client.isConnected()) {
        try {
          client.disconnect();
        } catch (IOException e) {
        }
      }
    }

    // closing the archive ends the store and the control connection
    return new FilterOutputStream(os) {
      // Forwards the whole slice in one call; FilterOutputStream's default implementation would
      // write it byte by byte.
      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
      }

      @Override
      public void close() throws IOException {
        // After the first close disconnects, later calls return early, so closing twice does not
        // query a closed client.
        if (!client.isConnected()) {
          return;
        }
        try {
          // The data stream must be closed before completePendingCommand, because the server sends
          // its final transfer reply only after the data connection ends. A false result carries
          // that reply text into the IOException.
          super.close();
          if (!client.completePendingCommand()) {
            throw new IOException(client.getReplyString());
          }
        } finally {
          // Runs even when the reply check throws, so the control connection is always released by
          // close().
          client.disconnect();
        }
      }
    };
  }

}
