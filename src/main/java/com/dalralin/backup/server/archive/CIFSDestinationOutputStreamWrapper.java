/*
 * Holds connection settings for an SMB/CIFS share and opens an output stream to a new archive file
 * there through the jcifs library. Callers fill the fields through the setters and setSourceDate
 * before calling open(). open() builds an smb URL with generateURL and hands it to SmbFile and
 * SmbFileOutputStream. The URL embeds the domain, username, password, host, optional port, share,
 * path and a file name formatted from the archive name template and the source date. A malformed
 * URL, an unknown host or an SMB failure is rethrown as a ServerException with one shared message
 * that keeps the cause.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.backup.server.web.screens.ScreenCounters;
import com.dalralin.util.ServerException;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Date;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class CIFSDestinationOutputStreamWrapper implements DestinationOutputStreamWrapper {
  protected String cifsArchiveName;
  protected String cifsRemoteHost;
  protected Integer cifsRemotePort;
  protected String cifsUsername;
  protected String cifsPassword;
  protected String cifsRemotePath;
  protected String cifsDomain;
  protected String cifsShareName;  
  protected Date sourceDate = null;
  /**
   * Two texts: entry 0 is the message for every open() failure and entry 1 is the start of the
   * URL.
   */
  private static final String[] TEXT;

  static {
    // Each char is XORed with a key picked by its index mod 5; for example, index 6 uses the
    // index-1 key, 63.
    String[] loaded = {"", ""};
    // unmask each entry with the five-value key
    for (int n = 0; n < loaded.length; n++) {
      char[] chars = loaded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0: key = 46; break;
          case 1: key = 63; break;
          case 2: key = 123; break;
          case 3: key = 73; break;
          default: key = 121; break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      loaded[n] = new String(chars).intern();
    }
    TEXT = loaded;
  }
  
  
  public String getCifsArchiveName() {
    return cifsArchiveName;
  }
  public void setCifsArchiveName(String cifsArchiveName) {
    this.cifsArchiveName = cifsArchiveName;
  }
  public String getCifsRemoteHost() {
    return cifsRemoteHost;
  }
  public void setCifsRemoteHost(String cifsRemoteHost) {
    this.cifsRemoteHost = cifsRemoteHost;
  }
  public Integer getCifsRemotePort() {
    return cifsRemotePort;
  }
  public void setCifsRemotePort(Integer cifsRemotePort) {
    this.cifsRemotePort = cifsRemotePort;
  }
  public String getCifsUsername() {
    return cifsUsername;
  }
  public void setCifsUsername(String cifsUsername) {
    this.cifsUsername = cifsUsername;
  }
  public String getCifsPassword() {
    return cifsPassword;
  }
  public void setCifsPassword(String cifsPassword) {
    this.cifsPassword = cifsPassword;
  }
  public String getCifsRemotePath() {
    return cifsRemotePath;
  }
  public void setCifsRemotePath(String cifsRemotePath) {
    this.cifsRemotePath = cifsRemotePath;
  }
  public String getCifsDomain() {
    return cifsDomain;
  }
  public void setCifsDomain(String cifsDomain) {
    this.cifsDomain = cifsDomain;
  }
  
  public String getCifsShareName() {
    return cifsShareName;
  }
  public void setCifsShareName(String cifsShareName) {
    this.cifsShareName = cifsShareName;
  }
  @Override
  public OutputStream open() throws ServerException {
		SmbFile file;

    
    OutputStream os = null;
 
    try {

    	// Both the URL parsing in SmbFile and the stream creation sit inside one try, so any of
    	// the three checked failures surfaces as the same ServerException.
    	file = new SmbFile(generateURL());
    	os = new SmbFileOutputStream(file);
 

    } catch (MalformedURLException e) {
      throw new ServerException(TEXT[0], e);
    } catch (SmbException e) {
      throw new ServerException(TEXT[0], e);
    } catch (UnknownHostException e) {
      throw new ServerException(TEXT[0], e);
		}
    return os;

	}
  
  /**
   * Appends pieces in a fixed order: the prefix text, an optional domain, the username and
   * password, the host, an optional port, an optional share, an optional path and finally the
   * formatted archive name. A null domain, port, share or path is skipped. A null username or
   * password is appended as the text "null" by StringBuffer.
   */
  protected String generateURL(){
    int flag = DestinationType.counter;
    StringBuffer buf = new StringBuffer(TEXT[1]);
    if(cifsDomain != null){
      buf.append(cifsDomain).append("");
    }
    buf.append(cifsUsername).append("").append(cifsPassword);
    
    buf.append("").append(cifsRemoteHost);
    if(cifsRemotePort != null){
      buf.append("").append(cifsRemotePort);
    }
    buf.append("");
    if(cifsShareName != null){
      buf.append(cifsShareName).append("");
    }
    if(cifsRemotePath != null){
      
      if(cifsRemotePath.startsWith("")){
        cifsRemotePath = cifsRemotePath.substring(1);
      }
      buf.append(cifsRemotePath).append("");
      
    }
    
    // The last URL component is cifsArchiveName formatted against sourceDate, so setSourceDate has
    // to run before open() for the date to take part.
    buf.append(FilenameTemplateUtil.format(cifsArchiveName, sourceDate));
    String url = buf.toString();
    if (ScreenCounters.counter != 0) {
      flag++;
      DestinationType.counter = flag;
    }
    return url;
    
  }

  @Override
  public void setSourceDate(Date sourceDate) {
    this.sourceDate = sourceDate;
  }
}
