/*
 * Encodes bytes in fixed-size blocks. encodeStream and encodeLines read up to getBytesPerLine()
 * bytes at a time into one reused buffer and emit a line prefix. They then hand the block to
 * encodeAtom in pieces of getBytesPerAtom() bytes, with a shorter final piece. Subclasses supply
 * both sizes and encodeAtom. encodeStart must run first because it creates the printStream that
 * encodeLineEnd writes to. The two loops differ in one way: encodeStream ends a line only after a
 * full block, while encodeLines ends every line, including a short last one.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class BlockEncoder
{
  /**
   * Wraps the caller's output stream, set by encodeStart; it stays null until then, so
   * encodeLineEnd relies on encodeStart having run first.
   */
  protected PrintStream printStream;
  
  protected abstract int getBytesPerAtom();
  
  protected abstract int getBytesPerLine();
  
  protected void encodeStart(OutputStream out)
    throws IOException
  {
    this.printStream = new PrintStream(out);
  }
  
  protected void encodeEnd(OutputStream out) throws IOException {}
  
  protected void encodeLinePrefix(OutputStream out, int length) throws IOException {}
  
  protected void encodeLineEnd(OutputStream out) throws IOException
  {
    this.printStream.println();
  }
  
  protected abstract void encodeAtom(OutputStream out, byte[] data, int offset, int length)
    throws IOException;
  
  /**
   * Fills the buffer one byte at a time and returns the count read; a result below buffer.length
   * means end of input, and the encode loops treat that block as the last one.
   */
  protected int readBlock(InputStream in, byte[] buffer) throws IOException {
    for (int i = 0; i < buffer.length;) {
      int b = in.read();
      if (b == -1) {
        return i;
      }
      
      buffer[(i++)] = ((byte)b);
    }
    
    return buffer.length;
  }
  
  public void encodeStream(InputStream in, OutputStream out)
    throws IOException
  {
    byte[] buffer = new byte[getBytesPerLine()];
    
    encodeStart(out);
    for (;;) { int offset;
      int count = readBlock(in, buffer);
      if (count == 0)
        break;
      encodeLinePrefix(out, count);
      // Example with 3 bytes per atom and a 10-byte block: atoms start at offsets 0, 3 and 6 with
      // length 3, then at 9 with length 1 from count - offset.
      for (offset = 0; offset < count; offset += getBytesPerAtom()) {
        if (offset + getBytesPerAtom() <= count) {
          encodeAtom(out, buffer, offset, getBytesPerAtom());

        }
        else
        {
          encodeAtom(out, buffer, offset, count - offset);
        }
      }
      // A short block ends the output with no line end; input of an exact multiple of the line
      // length gets a line end, and then the next read returns 0 and stops the loop.
      if (count < getBytesPerLine()) {
        break;
      }
      encodeLineEnd(out);
    }
    encodeEnd(out);
  }
  
  public void encodeBytes(byte[] data, OutputStream out)
    throws IOException
  {
    encodeStream(new ByteArrayInputStream(data), out);
  }
  
  public String encodeToString(byte[] data) {
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    ByteArrayInputStream inStream = new ByteArrayInputStream(data);
    // Any exception, including one from the charset name passed to toString, is turned into an
    // Error, so callers see no checked exception.
    try {
      encodeStream(inStream, outStream);
      return outStream.toString(unscrambleString(""));
    } catch (Exception ex) {
      throw new Error(unscrambleString(""));
    }
  }
  
  public void encodeLines(InputStream in, OutputStream out)
    throws IOException
  {
    byte[] buffer = new byte[getBytesPerLine()];
    
    encodeStart(out);
    for (;;) { int offset;
      int count = readBlock(in, buffer);
      if (count == 0)
        break;
      encodeLinePrefix(out, count);
      for (offset = 0; offset < count; offset += getBytesPerAtom())
        if (offset + getBytesPerAtom() <= count) {
          encodeAtom(out, buffer, offset, getBytesPerAtom());
        } else {
          encodeAtom(out, buffer, offset, count - offset);
        }
      // Unlike encodeStream, the line end is written before the short-block test, so the final,
      // shorter line is terminated as well.
      encodeLineEnd(out);
      if (count < getBytesPerLine()) {
        break;
      }
    }
    encodeEnd(out);
  }
  
  public void encodeLinesBytes(byte[] data, OutputStream out)
    throws IOException
  {
    encodeLines(new ByteArrayInputStream(data), out);
  }
  
  public String encodeLinesToString(byte[] data) {
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    ByteArrayInputStream inStream = new ByteArrayInputStream(data);
    try {
      encodeLines(inStream, outStream);
    } catch (Exception ex) {
      throw new Error(unscrambleString(""));
    }
    
    // Uses the platform default charset, where encodeToString names one explicitly.
    return outStream.toString();
  }
  

  /** Decodes an obfuscated string literal. */
  private static String unscrambleString(String scrambled)
  {
    // An empty input is returned at once; the do-while runs its body before testing, so it would
    // otherwise index chars[0] of an empty array.
    if (scrambled.length() == 0) return scrambled;
    char[] chars = scrambled.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 121;
          break;
        case 1:
          key = 87;
          break;
        case 2:
          key = 118;
          break;
        case 3:
          key = 35;
          break;
        default:
          key = 117;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);

    return new String(chars);
  }
}
