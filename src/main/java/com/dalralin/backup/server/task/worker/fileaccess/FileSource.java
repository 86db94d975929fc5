/*
 * Serves a file on the local file system as a ContentSource. openStream opens a new
 * FileInputStream on the file, keeps it in a field and returns it, and turns a missing or
 * unreadable file into a ServerException. The name, path and length methods hand off to
 * java.io.File and read the file system at each call.
 */
package com.dalralin.backup.server.task.worker.fileaccess;

import com.dalralin.backup.server.web.screens.base.ScreenCounter;
import com.dalralin.util.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileSource implements ContentSource {
   private File file;
   /**
    * Holds the stream from the most recent openStream call; each call replaces it.
    */
   private FileInputStream stream;
   private static final String strings;

   // Decodes the XOR-obfuscated message constant.
   static {
      char[] chars = "".toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         byte key;
         switch(i % 5) {
         case 0:
            key = 12;
            break;
         case 1:
            key = 28;
            break;
         case 2:
            key = 78;
            break;
         case 3:
            key = 31;
            break;
         default:
            key = 36;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      strings = (new String(chars)).intern();
   }

   public FileSource(File file) {
      this.file = file;
   }

   @Override
   public InputStream openStream() throws ServerException {
      boolean enabled = Settings.enabled;

      try {
         this.stream = new FileInputStream(this.file);
      } catch (FileNotFoundException e) {
         // The message is the constant prefix followed by the original exception's message, and
         // the original exception is kept as the cause.
         throw new ServerException(strings + e.getMessage(), e);
      }

      FileInputStream opened = this.stream;
      if(enabled) {
         ++ScreenCounter.count;
      }

      return opened;
   }

   @Override
   public String getFileName() {
      return this.file.getName();
   }

   @Override
   public String getPath() {
      // A relative file is resolved against the current working directory, and the file does not
      // have to exist.
      return this.file.getAbsolutePath();
   }

   @Override
   public long getLength() {
      // File.length returns 0 for a file that does not exist, so zero can mean empty or missing.
      return this.file.length();
   }
}
