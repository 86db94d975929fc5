/*
 * Writes an archive to a file in a local directory. open() joins localArchivePath with a file name
 * formatted from the name template and the source date, and resolves both the directory and the
 * target to canonical paths. It refuses any target that does not lie inside the directory, such as
 * a name formatted to "../x", with a ServerException. I/O failures during resolution or opening
 * are wrapped with the same message.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.util.FilenameTemplateUtil;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class LocalFSOutputStreamWrapper implements DestinationOutputStreamWrapper{
  protected String localArchiveName = null;
  protected String localArchivePath = null;
  protected Date sourceDate = null;
  
  @Override
  public OutputStream open() throws ServerException{
    OutputStream os = null;
    String dstArchiveName = FilenameTemplateUtil.format(localArchiveName, sourceDate);
    // For example, "/backups" + separator + "a.tgz" gives "/backups/a.tgz".
    String path = localArchivePath + File.separator + dstArchiveName;
    try {
      File baseDir = new File(localArchivePath + File.separator).getCanonicalFile();
      File target = new File(path).getCanonicalFile();
      // Path.startsWith compares whole name elements, so /backups2/a.tgz is not counted as inside
      // /backups even though the strings share a prefix.
      if (!target.toPath().startsWith(baseDir.toPath())) {
        throw new ServerException(archiveErrorMessage);
      }
      // FileOutputStream creates or truncates the target, and it fails with an IOException
      // (wrapped below) if the parent directory is missing.
      os = new FileOutputStream(target);
    } catch (IOException e) {
      throw new ServerException(archiveErrorMessage, e);
    }
    return os;
  }  
  public String getLocalArchiveName() {
    return localArchiveName;
  }

  public void setLocalArchiveName(String localArchiveName) {
    this.localArchiveName = localArchiveName;
  }

  public String getLocalArchivePath() {
    return localArchivePath;
  }

  public void setLocalArchivePath(String localArchivePath) {
    this.localArchivePath = localArchivePath;
  }

	/**
	 * Does nothing, so all fields stay null until their setters run.
	 */
	public LocalFSOutputStreamWrapper() throws FileNotFoundException{
	}
  @Override
  public void setSourceDate(Date sourceDate) {
    this.sourceDate = sourceDate;
  }
  
  private static final String archiveErrorMessage;

  
  static {
    // Builds the single error message by XORing each char with a key chosen by its index mod 5;
    // index 0 uses 46.
    char[] loadedChars = "".toCharArray();

    int i;
    for (i = 0; i < loadedChars.length; i++) {
      switch (i % 5) {
        case 1: loadedChars[i] ^= 22; break;
        case 2: loadedChars[i] ^= 18; break;
        case 3: loadedChars[i] ^= 116; break;
        case 4: loadedChars[i] ^= 30; break;
        default: loadedChars[i] ^= 46; break;
      } // switch
    } // for

    archiveErrorMessage = new String(loadedChars).intern();
  } // <clinit>

  
} // LocalFSOutputStreamWrapper
