/*
 * Abstract base for converters from chars to bytes, obtained from CharsetConverterFactory with
 * type 1, either for the default encoding or for a named one. Subclasses implement convert and
 * flush and record their progress in inputIndex, outputIndex and pendingCount. The concrete
 * methods here read that state back after an exception to resume. convertReplacing and
 * flushReplacing write the replacement bytes in place of an unknown character, while convertAll
 * converts a whole array into an exactly sized result.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.CharConversionException;
import java.io.UnsupportedEncodingException;

/** conversion from char to byte */
public abstract class CharToByteConverter
{
  /**
   * Gates convertReplacing and flushReplacing, which throw IllegalStateException while it is
   * false; convertAll turns it on for its own call.
   */
  protected boolean replaceEnabled = true;
  

  /**
   * A single byte, 63, the ASCII code of '?'.
   */
  protected byte[] replacement = { 63 };
  

  protected int inputIndex;
  

  protected int outputIndex;
  

  /**
   * Added to inputIndex by convertReplacing to find where to restart after an unknown character,
   * then reset to 0.
   */
  protected int pendingCount;
  
  public static CharToByteConverter getDefaultConverter()
  {
    return (CharToByteConverter)CharsetConverterFactory.newDefaultConverter(1);
  }
  
  public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException
  {
    return (CharToByteConverter)CharsetConverterFactory.newConverter(1, encoding);
  }
  
  public abstract String getCharsetName();
  
  public abstract int convert(char[] input, int inStart, int inEnd, byte[] output, int outStart, int outEnd)
    throws UnknownCharacterException, MalformedInputException, OutputOverflowException;
  
  /**
   * Calls convert from the current input position and, on normal completion, returns the bytes
   * written since outStart. On an unknown character it copies the replacement at the output index
   * that convert reached, then moves the input to inputIndex plus pendingCount and calls convert
   * again. Example: with outputIndex 8, outEnd 9 and a 2-byte replacement, 8 + 2 > 9, so
   * OutputOverflowException is thrown.
   */
  public int convertReplacing(char[] input, int inStart, int inEnd, byte[] output, int outStart, int outEnd)
    throws OutputOverflowException
  {
    if (!this.replaceEnabled) {
      throw new IllegalStateException(unscrambleString(""));
    }
    
    int inPos = inStart;
    int outPos = outStart;
    
    while (inPos < inEnd) {
      try {
        convert(input, inPos, inEnd, output, outPos, outEnd);
        return getOutputIndex() - outStart;
      }
      catch (UnknownCharacterException ex)
      {
        byte[] replacementBytes = this.replacement;
        int replacementLength = replacementBytes.length;
        outPos = getOutputIndex();
        
        if (outPos + replacementLength > outEnd) {
          throw new OutputOverflowException();
        }
        for (int k = 0; k < replacementLength; k++) {
          output[(outPos++)] = replacementBytes[k];
        }
        inPos = getInputIndex() + this.pendingCount;
        this.pendingCount = 0;
        // When the skip reaches inEnd no further convert call updates outputIndex, so it is set
        // here to include the replacement bytes before returning.
        if (inPos >= inEnd) {
          this.outputIndex = outPos;
          return this.outputIndex - outStart;
        }
      }
      catch (MalformedInputException ex) {
        throw new Error(unscrambleString("") + ex);
      }
    }
    
    return getOutputIndex() - outStart;
  }
  
  /**
   * Resets state and forces replacement on, restoring the caller's setting in finally. The buffer
   * holds getMaxBytesPerChar() bytes per char, for example 30 bytes for 10 chars at 3 each, so an
   * overflow is reported as InternalError. Flush output is written after convert's bytes at
   * getOutputIndex(), and the sum of both counts sizes the returned copy.
   */
  public byte[] convertAll(char[] input)
    throws UnknownCharacterException
  {
    reset();
    
    boolean wasReplaceEnabled = this.replaceEnabled;
    this.replaceEnabled = true;
    
    byte[] buffer = new byte[getMaxBytesPerChar() * input.length];
    try
    {
      int converted = convert(input, 0, input.length, buffer, 0, buffer.length);
      
      int total = converted + flush(buffer, getOutputIndex(), buffer.length);
      
      byte[] result = new byte[total];
      System.arraycopy(buffer, 0, result, 0, total);
      
      return result;
    } catch (OutputOverflowException ex) {
      throw new InternalError(unscrambleString(""));
    }
    catch (MalformedInputException ex) {
      throw new InternalError();
    } finally {
      this.replaceEnabled = wasReplaceEnabled;
    }
  }
  
  public abstract int flush(byte[] output, int outStart, int outEnd) throws UnknownCharacterException, OutputOverflowException;
  
  /**
   * If flush hits an unknown character, the replacement is written at outStart, all three position
   * fields are cleared and the replacement length is returned.
   */
  public int flushReplacing(byte[] output, int outStart, int outEnd) throws OutputOverflowException
  {
    if (!this.replaceEnabled) {
      throw new IllegalStateException(unscrambleString(""));
    }
    try
    {
      return flush(output, outStart, outEnd);
    }
    catch (UnknownCharacterException ex) {
      int replacementLength = this.replacement.length;
      byte[] replacementBytes = this.replacement;
      int outPos = outStart;
      
      if (outStart + replacementLength > outEnd) {
        throw new OutputOverflowException();
      }
      for (int k = 0; k < replacementLength; k++) {
        output[(outPos++)] = replacementBytes[k];
      }
      this.inputIndex = 0;
      this.outputIndex = 0;
      this.pendingCount = 0;
      
      return replacementLength;
    }
  }
  
  public abstract void reset();
  
  /**
   * Converts the char into a 3-byte scratch array; a CharConversionException from convert means
   * false.
   */
  public boolean canConvert(char ch)
  {
    try
    {
      char[] chars = new char[1];
      byte[] bytes = new byte[3];
      chars[0] = ch;
      
      convert(chars, 0, 1, bytes, 0, 3);
      
      return true;
    } catch (CharConversionException ex) {}
    return false;
  }
  
  public abstract int getMaxBytesPerChar();
  
  public int getPendingCount() {
    return this.pendingCount;
  }
  
  public int getInputIndex() {
    return this.inputIndex;
  }
  
  public int getOutputIndex() {
    return this.outputIndex;
  }
  
  public void setReplaceEnabled(boolean enabled)
  {
    this.replaceEnabled = enabled;
  }
  
  public void setReplacement(byte[] newReplacement)
    throws IllegalArgumentException
  {
    // A replacement longer than getMaxBytesPerChar() is rejected; the accepted one is copied, so
    // later changes to the caller's array have no effect.
    if (newReplacement.length > getMaxBytesPerChar()) {
      throw new IllegalArgumentException();
    }
    this.replacement = new byte[newReplacement.length];
    System.arraycopy(newReplacement, 0, this.replacement, 0, newReplacement.length);
  }
  
  public String toString()
  {
    return unscrambleString("") + getCharsetName();
  }
  

  /** Decodes an obfuscated string literal. */
  private static String unscrambleString(String scrambled)
  {
    // Empty input returns at once, before the do-while can touch an element.
    if (scrambled.length() == 0) return scrambled;
    char[] chars = scrambled.toCharArray();
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 112;
          break;
        case 1:
          key = 36;
          break;
        case 2:
          key = 79;
          break;
        case 3:
          key = 112;
          break;
        default:
          key = 111;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    } while (i < chars.length);

    return new String(chars);
  }
}
