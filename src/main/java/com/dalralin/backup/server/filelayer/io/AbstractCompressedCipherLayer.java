/*
 * Turns blocks of a BlockBuffer into compressed and encrypted form, or back again, depending on a
 * decoding flag fixed at construction. Compression goes through a JZlib ZStream using deflate,
 * decompression through a java.util.zip Inflater, and encryption or decryption through a
 * javax.crypto Cipher that is created only in mode 0x01. Each step first copies the input block's
 * fields into the output block. It then writes its result into a shared array (zipData or
 * cryptBuffer) at a running offset and points the output block there. Results therefore stay valid
 * only until reset sets both offsets back to zero. Subclasses chain these steps on each block.
 */
package com.dalralin.backup.server.filelayer.io;

import com.jcraft.jzlib.ZStream;
import com.dalralin.backup.server.filelayer.DataBlock;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.net.NetProtocol;
import com.dalralin.backup.server.web.screens.ScreenState;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherSpec;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoKeys;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

abstract public class AbstractCompressedCipherLayer extends BlockBuffer {

  private static Logger log;

  /**
   * Message texts indexed by number, filled once by the static block and used for exception and
   * log text.
   */
  private static final String[] messages;

  static {
    /* decode the message table */
    String[] decoded = new String[24];

    // Each of the 24 entries goes through the same loop: every char is XORed with a key picked by
    // its index modulo 5, cycling through five fixed values, and the resulting string is interned.
    for (int n = 0; n < decoded.length; n++) {
      char[] enc_arr = "".toCharArray();

      for (int i = 0, e = enc_arr.length; i < e; i++) {
        int key;
        switch (i % 5) {
        case 0: key = 0x75; break;
        case 1: key = 0x1f; break;
        case 2: key = 0x08; break;
        case 3: key = 0x64; break;
        default: key = 0x20; break;
        }
        enc_arr[i] = (char) (enc_arr[i] ^ key);
      }

      decoded[n] = new String(enc_arr).intern();
    }

    messages = decoded;

    log = Logger.getLogger(AbstractCompressedCipherLayer.class.getName());
  }

  /**
   * Fixes the direction for the object's whole life: true permits only decrypt and decompress,
   * false only encrypt and deflate, and each of those four methods throws FileLayerException when
   * called the other way.
   */
  protected boolean decoding;

  /**
   * Output area for deflate and decompression, blockSize * blockCount bytes, where bufferOffset
   * marks where the next result starts; with blockSize 4096 and blockCount 8 it is 32768 bytes,
   * room for eight full-size outputs before reset.
   */
  protected byte[] zipData;
  protected ByteBuffer byteBuffer;
  /**
   * Output area for encrypt and decrypt, sized with encryptedBlockSize per block so that
   * ciphertext fits; cryptOffset marks where the next result starts.
   */
  protected byte[] cryptBuffer;
  protected ByteBuffer cryptByteBuffer;
  protected int bufferOffset;
  protected int cryptOffset;
  protected int encryptedBlockSize;
  protected int chunkSize;
  protected int compressionLevel;
  protected CipherSpec cipherSpec;

  /**
   * Scratch blocks that subclasses pass as outputs between steps; they are reused for every block.
   */
  protected DataBlock resultBuffer;
  protected DataBlock tempBuffer;
  protected DataBlock scratchBuffer;

  protected Cipher cipher;
  protected ZStream zStream;
  protected Inflater inflater;

  public AbstractCompressedCipherLayer(int blockSize, int blockCount,
      int chunkSize, int compressionLevel, int mode, CipherSpec cipherSpec,
      boolean decoding) throws ServerException, InvalidArgumentException {
    super(blockSize, blockCount, mode);
    this.decoding = decoding;
    this.chunkSize = chunkSize;
    this.compressionLevel = compressionLevel;
    NetProtocol.validateChunkSize(this.chunkSize);
    this.cipherSpec = cipherSpec;
    NetProtocol.validateMode(this.mode, this.cipherSpec);

    // An encrypted block can be longer than its input by the overhead CryptoKeys reports, so each
    // block gets that much extra ciphertext space.
    this.encryptedBlockSize = this.blockSize + CryptoKeys.getOverhead(1);
    this.initialize();
  }

  private void initialize() throws ServerException {

    this.zStream = new ZStream();

    if (this.decoding) {
      // In decoding mode the stream is set up for inflating; the deflate setup also runs when
      // LayerState.enabled is true at construction.
      this.checkResult(this.zStream.inflateInit());
      if (LayerState.enabled) {
        this.checkResult(this.zStream.deflateInit(this.compressionLevel));
      }
    } else {
      this.checkResult(this.zStream.deflateInit(this.compressionLevel));
    }

    // decompress uses this Inflater rather than the ZStream, resetting it before each block.
    this.inflater = new Inflater();

    this.zipData = new byte[this.blockSize * this.blockCount];
    this.byteBuffer = ByteBuffer.wrap(this.zipData);
    this.bufferOffset = 0;

    // Only mode 0x01 creates cryptBuffer, cryptByteBuffer and cipher; in other modes they stay
    // null, so encrypt and decrypt depend on this mode.
    if (this.mode == 0x01) {
      /* decryption or encryption modes */
      this.cryptBuffer = new byte[this.encryptedBlockSize
          * this.blockCount];
      this.cryptByteBuffer = ByteBuffer.wrap(this.cryptBuffer);
      this.cryptOffset = 0;

      try {
        /* the cipher direction is the opposite of the decoding flag */
        this.cipher = CryptoKeys.getCipher(this.cipherSpec,
            !this.decoding);
      } catch (CryptoException e) {
        throw new ServerException(e);
      }
    }

    this.resultBuffer = new DataBlock();
    this.tempBuffer = new DataBlock();
    this.scratchBuffer = new DataBlock();
  }

  @Override
  public void rewind() {
    super.rewind();
    // cryptByteBuffer is null outside mode 0x01, hence the check; rewinding moves only the
    // buffers' positions and leaves bufferOffset and cryptOffset as they were.
    if (this.cryptByteBuffer != null) {
      this.cryptByteBuffer.rewind();
    }
    this.byteBuffer.rewind();
  }

  @Override
  public void reset() {
    super.reset();
    // Zeroing both offsets lets later blocks reuse the shared arrays from the start, which
    // overwrites whatever earlier output blocks still point at.
    if (this.cryptByteBuffer != null) {
      this.cryptOffset = 0;
      this.cryptByteBuffer.clear();
    }
    this.bufferOffset = 0;
    this.byteBuffer.clear();
  }

  @Override
  public void release() {
    // After this the stream, cipher and arrays are null, so the object must not be used for
    // further blocks.
    super.release();
    if (this.zStream != null) {
      this.zStream.free();
      this.zStream = null;
    }

    if (this.cipher != null) {
      this.cipher = null;
    }

    if (this.zipData != null) {
      this.zipData = null;
    }

    if (this.byteBuffer != null) {
      this.byteBuffer = null;
    }

    if (this.cryptBuffer != null) {
      this.cryptBuffer = null;
    }
    if (this.cryptByteBuffer != null) {
      this.cryptByteBuffer = null;
    }
  }

  /**
   * Check to make sure result is zero
   * 
   * @param result
   * @throws FileLayerException
   */
  protected void checkResult(int result) throws FileLayerException {
    // Zero is zlib's Z_OK; any other code becomes a FileLayerException that includes the stream's
    // msg text when the library set one.
    if (result != 0x00) {
      if (this.zStream.msg != null) {
        throw new FileLayerException(messages[13]
            + this.zStream.msg + messages[3]);
      }
      throw new FileLayerException(messages[12]);
    }
  }

  /**
   * Compress the data
   * 
   * @param inputBlock
   *          the block to be compressed
   * @param outputBlock
   *          the block where the results are put
   * @throws FileLayerException
   */
  protected void deflate(DataBlock inputBlock, DataBlock outputBlock)
      throws FileLayerException {
    // LayerState.enabled is read once here and decides which parts of the error text are added.
    boolean flag = LayerState.enabled;
    int result;
    int spaceLeft, bytesWritten;

    if (this.decoding) {
      throw new FileLayerException(messages[21]);
    }

    // The output starts as a copy of the input, so when compression does not shrink the block it
    // passes through unchanged and uncompressed.
    inputBlock.copyTo(outputBlock);

    spaceLeft = this.zipData.length - this.bufferOffset;

    /* run the stream and update its state */
    this.zStream.next_in = inputBlock.data;
    this.zStream.next_in_index = inputBlock.dataOffset;
    this.zStream.avail_in = inputBlock.length;
    this.zStream.next_out = this.zipData;
    this.zStream.next_out_index = this.bufferOffset;
    this.zStream.avail_out = spaceLeft;
    // Flush mode 4 is Z_FINISH, so the whole block is compressed in one call and a complete stream
    // returns Z_STREAM_END (1).
    result = this.zStream.deflate(4);
    // avail_out shrinks by what was written: spaceLeft 32768 and avail_out 31268 afterwards gives
    // bytesWritten 1500.
    bytesWritten = spaceLeft - this.zStream.avail_out;

    // Any result other than Z_STREAM_END, including lack of output space, is logged and thrown.
    // The text names Z_STREAM_ERROR (-2) or Z_BUF_ERROR (-5) where they apply. In the -2 case a
    // false flag ends the text there, while a true flag increments ScreenState.ScreenCounter.count
    // and the text continues.
    if (result != 1) {
      StringBuffer buf = new StringBuffer();
      describeResult : {
        if (result == -2) {
          buf.append(messages[22]);
          if (!flag) {
            break describeResult;
          }
          ScreenState.ScreenCounter.count++;
        }
        if (result == -5) {
          buf.append(messages[23]);
          if (flag) {
            buf.append(messages[20]);
          }
        } else {
          buf.append(messages[20]);
        }
      }
      if (this.zStream.msg != null) {
        buf.append(messages[5]).append(this.zStream.msg).append(messages[3]);
        if (flag) {
          buf.append("");
        }
      } else {
        buf.append("");
      }
      log.error(messages[19] + buf.toString());
      throw new FileLayerException(buf.toString());
    }

    // The compressed form is kept only if it is smaller: 4096 bytes deflating to 1500 points the
    // output into zipData with length 1500 and advances bufferOffset by 1500, while 4096 or more
    // keeps the copied input and leaves the offset alone.
    if (bytesWritten < inputBlock.length) {
      outputBlock.compressed = true;
      outputBlock.data = this.zipData;
      outputBlock.byteBuffer = this.byteBuffer;
      outputBlock.dataOffset = this.bufferOffset;
      outputBlock.length = bytesWritten;
      this.bufferOffset += outputBlock.length;
    }

    /* and re-initialize */
    this.checkResult(this.zStream.deflateInit(this.compressionLevel));
  }

  /**
   * Decompress the data
   * 
   * 
   * @param inputBlock
   *          the block to uncompress
   * @param outputBlock
   *          the block where the results are put
   * @throws FileLayerException
   */
  protected void decompress(DataBlock inputBlock, DataBlock outputBlock)
      throws FileLayerException {

    if (!this.decoding) {
      throw new FileLayerException(messages[0]);
    }

    this.inflateRaw(inputBlock, outputBlock);
  }

  private void inflateRaw(DataBlock inputBlock, DataBlock outputBlock)
      throws FileLayerException {
    int bytesWritten, spaceLeft;

    // Fields this method does not set afterwards come from the input through this copy.
    inputBlock.copyTo(outputBlock);

    spaceLeft = this.zipData.length - this.bufferOffset;

    // Resetting per block treats each block as its own compressed stream, matching deflate's
    // re-initialisation after every block.
    this.inflater.reset();
    this.inflater.setInput(inputBlock.data, inputBlock.dataOffset,
        inputBlock.length);

    try {
      // One inflate call writes at most spaceLeft bytes into zipData, and the count it returns
      // becomes the block's length.
      bytesWritten = this.inflater.inflate(this.zipData,
          this.bufferOffset, spaceLeft);
    } catch (DataFormatException e) {
      // Input that is not valid zlib data raises DataFormatException, rethrown with the cause
      // attached.
      throw new FileLayerException(messages[18], e);
    }

    /* Inflated data OK, so now write it down */
    outputBlock.compressed = false;
    // The output always counts as uncompressed and points at the inflated bytes; bufferOffset then
    // moves past them.
    outputBlock.data = this.zipData;
    outputBlock.byteBuffer = this.byteBuffer;
    outputBlock.dataOffset = this.bufferOffset;
    outputBlock.length = bytesWritten;
    this.bufferOffset += outputBlock.length;
  }

  /**
   * Decompress a buffer with the stream
   * 
   * @param inputBlock
   *          the block to be decompressed
   * @param outputBlock
   *          the block where the results are put
   */
  private void inflate(DataBlock inputBlock, DataBlock outputBlock)
      throws FileLayerException {

    boolean flag = LayerState.enabled;
    int result;
    int spaceLeft, bytesWritten;

    inputBlock.copyTo(outputBlock);

    spaceLeft = this.zipData.length - this.bufferOffset;

    /* run the stream and update its state */
    this.zStream.next_in = inputBlock.data;
    this.zStream.next_in_index = inputBlock.dataOffset;
    this.zStream.avail_in = inputBlock.length;
    this.zStream.next_out = this.zipData;
    this.zStream.next_out_index = this.bufferOffset;
    this.zStream.avail_out = spaceLeft;
    // Same one-call Z_FINISH pattern as deflate, but inflating; result 1 means the whole
    // compressed stream was consumed.
    result = this.zStream.inflate(4);
    bytesWritten = spaceLeft - this.zStream.avail_out;

    // The text names Z_STREAM_ERROR (-2), Z_DATA_ERROR (-3), Z_MEM_ERROR (-4) or Z_BUF_ERROR (-5);
    // for -5 it also gives array size, offset, space left and bytes written, and a false flag ends
    // the text at the first matching case.
    if (result != 1) {
      StringBuffer buf = new StringBuffer();
      describeResult : {
        if (result == -2) {
          buf.append(messages[8]);
          if (!flag) {
            break describeResult;
          }
        }

        if (result == -3) {
          buf.append(messages[4]);
          if (!flag) {
            break describeResult;
          }
        }

        if (result == -4) {
          buf.append(messages[10]);
          if (!flag) {
            break describeResult;
          }
        }

        if (result == -5) {
          buf.append(messages[11] + this.zipData.length + messages[9] + this.bufferOffset + messages[7]
              + spaceLeft + messages[1] + bytesWritten + "");
          if (flag) {
            buf.append(messages[2]);
          }
        } else {
          buf.append(messages[2]);
        }
      }

      if (this.zStream.msg != null) {
        buf.append(messages[5]).append(this.zStream.msg).append(messages[3]);
        if (flag) {
          buf.append("");
        }
      } else {
        buf.append("");
      }
      log.error(messages[6] + buf.toString());
      throw new FileLayerException(buf.toString());
    }

    // Unlike deflate there is no size comparison, so the inflated result is always used.
    outputBlock.compressed = false;
    outputBlock.data = this.zipData;
    outputBlock.byteBuffer = this.byteBuffer;
    outputBlock.dataOffset = this.bufferOffset;
    outputBlock.length = bytesWritten;
    this.bufferOffset += outputBlock.length;

    /* and re-initialize */
    this.checkResult(this.zStream.inflateInit());
  }

  /**
   * Encrypt the data.
   * 
   * @param inputBlock
   *          the block to encrypt
   * @param outputBlock
   *          the block where the results are written
   * @throws FileLayerException
   */
  protected void encrypt(DataBlock inputBlock, DataBlock outputBlock)
      throws FileLayerException {

    if (this.decoding) {
      throw new FileLayerException(messages[17]);
    }

    int bytesWritten;

    inputBlock.copyTo(outputBlock);

    try {
      // doFinal treats the block as one complete message, so every block encrypts on its own and
      // its output can be longer than the input by the overhead cryptBuffer was sized for.
      bytesWritten = this.cipher.doFinal(inputBlock.data,
          inputBlock.dataOffset, inputBlock.length, this.cryptBuffer,
          this.cryptOffset);
    } catch (GeneralSecurityException e) {
      log.error(messages[16], e);
      throw new FileLayerException(messages[16], e);
    }

    outputBlock.data = this.cryptBuffer;
    outputBlock.dataOffset = this.cryptOffset;
    outputBlock.byteBuffer = this.cryptByteBuffer;
    outputBlock.length = bytesWritten;
    // The compressed flag is carried through encryption so a reader knows to decompress after
    // decrypting.
    outputBlock.compressed = inputBlock.compressed;
    // Advancing cryptOffset keeps the next block from overwriting this ciphertext until reset.
    this.cryptOffset += outputBlock.length;
  }

  /**
   * Decrypt the data.
   * 
   * @param inputBlock
   *          the block to decrypt
   * @param outputBlock
   *          the block where the results are written
   * @throws FileLayerException
   */
  protected void decrypt(DataBlock inputBlock, DataBlock outputBlock)
      throws FileLayerException {
    // The flag value at entry is used at the end to set LayerState.enabled.
    boolean flag = LayerState.enabled;

    if (!this.decoding) {
      throw new FileLayerException(messages[14]);
    }

    int bytesWritten;

    inputBlock.copyTo(outputBlock);

    try {
      // Mirrors encrypt: one doFinal per block, written into cryptBuffer at cryptOffset.
      bytesWritten = this.cipher.doFinal(inputBlock.data,
          inputBlock.dataOffset, inputBlock.length, this.cryptBuffer,
          this.cryptOffset);
    } catch (GeneralSecurityException e) {
      log.error(messages[15], e);
      throw new FileLayerException(messages[15], e);
    }

    outputBlock.data = this.cryptBuffer;
    outputBlock.dataOffset = this.cryptOffset;
    outputBlock.byteBuffer = this.cryptByteBuffer;
    outputBlock.length = bytesWritten;
    outputBlock.compressed = inputBlock.compressed;
    this.cryptOffset += outputBlock.length;

    // Once ScreenState.ScreenCounter.count is non-zero, every decrypt sets LayerState.enabled to
    // the opposite of its value on entry, which changes the branches later calls take.
    if (ScreenState.ScreenCounter.count != 0) {
      LayerState.enabled = !flag;
    }
  }
}
