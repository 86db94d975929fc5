/*
 * Reads each block through BlockBuffer and undoes its encoding in place: decrypt then decompress,
 * decompress alone, or decrypt alone, picked from the block's compressed flag and mode 0x01. It
 * builds the superclass in decoding mode with compression level 0, so only the decrypt and
 * decompress steps are permitted. Each result is copied back into the caller's block.
 */
package com.dalralin.backup.server.filelayer.io;

import com.dalralin.backup.server.filelayer.BlockNotFoundException;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherSpec;

import org.apache.log4j.Logger;

public class DecodingFileLayer extends AbstractCompressedCipherLayer implements BlockQueue {
  private static final String prefix;
  private static Logger log = null;
  static {
    // Builds the debug log prefix by XORing each char with a key picked by its index modulo 5.
    char[] enc_arr = "".toCharArray();

    for (int i = 0, e = enc_arr.length; i < e; i++) {
      int key;
      switch (i % 5) {
      case 0: key = 0x03; break;
      case 1: key = 0x6a; break;
      case 2: key = 0x02; break;
      case 3: key = 0x4f; break;
      default: key = 0x15; break;
      }
      enc_arr[i] = (char) (enc_arr[i] ^ key);
    }

    prefix = new String(enc_arr).intern();

    log = Logger.getLogger(DecodingFileLayer.class.getName());
  }

  public DecodingFileLayer(int blockSize, int blockCount, int chunkSize, int mode, CipherSpec cipherSpec)
      throws ServerException, InvalidArgumentException {
    super(blockSize, blockCount, chunkSize, 0, mode, cipherSpec, true);
  }

  @Override
  public void readBlock(DataBlock dest) throws FileLayerException, BlockNotFoundException, BlockFailedChecksumException {
    // LayerState.enabled, read before the block is fetched, controls fall-through: when false, the
    // labelled break stops after the first matching step, and when true the later checks also run
    // against the already changed dest.
    boolean flag = LayerState.enabled;
    super.readBlock(dest);

    decode : {
      if (dest.compressed && this.mode == 0x01) {
        /* the data_block is both encrypted and compressed */
        this.decryptDecompress(dest);
        if (!flag) {
          break decode;
        }
      }

      if (dest.compressed) {
        /* the data_block is compressed but not encrypted */
        this.decompressOnly(dest);
        if (!flag) {
          break decode;
        }
      }

      if (this.mode == 0x01) {
        /* the data block is possibly only encrypted */
        this.decryptOnly(dest);
      }
    }

    if (log.isDebugEnabled()) {
      log.debug(prefix + dest.toString());
    }
  }

  private void decryptDecompress(DataBlock dest) throws FileLayerException, BlockNotFoundException,
      BlockFailedChecksumException {
    // Decrypting comes first because encrypt runs on already compressed data and keeps its
    // compressed flag; the plaintext in tempBuffer is then inflated into resultBuffer.
    this.decrypt(dest, this.tempBuffer);
    this.decompress(this.tempBuffer, this.resultBuffer);
    // Copying back puts the decoded fields into the caller's block, so the caller sees the result
    // without knowing about the scratch blocks.
    this.resultBuffer.copyTo(dest);
  }

  private void decompressOnly(DataBlock dest) throws FileLayerException, BlockNotFoundException,
      BlockFailedChecksumException {
    this.decompress(dest, this.resultBuffer);
    this.resultBuffer.copyTo(dest);
  }

  private void decryptOnly(DataBlock dest) throws FileLayerException, BlockNotFoundException,
      BlockFailedChecksumException {
    this.decrypt(dest, this.tempBuffer);
    // The decrypted fields replace those of dest, keeping its compressed flag as it was on input.
    this.tempBuffer.copyTo(dest);
  }
}
