/*
 * Reads one ECM section from a byte buffer. It copies a four-byte header into a reusable bit
 * scratch array and takes an 8-bit table id and a 12-bit length from it. It then returns that many
 * following bytes, or null when the id or the length is rejected.
 */
package com.google.android.exoplayer2.source.iptv;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;

public final class EcmReader{
  private String TAG = "EcmReader";
  private final ParsableBitArray ecmScratch;
  private int caID;
  private byte decryptMode;
  private int ECM_SCRATCH_SIZE = 4;
  private int ECM_MAX_SIZE= 188;
  


  public EcmReader() {
    ecmScratch = new ParsableBitArray(new byte[ECM_SCRATCH_SIZE]);
  }
  
  public int getCaID() {
    return caID;
  }
  
  public byte getScrambleMode(){
    if(decryptMode == 0) return 2;
    else if(decryptMode == 1) return 1;
    else return -1;
  }
  
  public byte[] returnECM(ParsableByteArray data) throws ParserException {
    // Read the section header.
    data.readBytes(ecmScratch, 4);
    ecmScratch.skipBits(8);
    int cmtable = ecmScratch.readBits(8);
    ecmScratch.skipBits(4);
    // Example: the header bytes 00 80 F0 10 give table id 0x80 and length 0x010 = 16, because the
    // upper four bits of the third byte are skipped.
    int ecmlen = ecmScratch.readBits(12);
    
    // Only ECM table ids 0x80 and 0x81 are accepted.
    if (cmtable != 0x80 && cmtable != 0x81) {
      // On either null return the four header bytes have already been consumed from data.
      return null;
    }
    
    // The section must fit in the data that is left.
    if (ecmlen > data.bytesLeft()) {
      return null;
    }
    
    byte[] ecmData = new byte[ecmlen];
    data.readBytes(ecmData, 0, ecmlen);
    
    return ecmData;
  }
  
}
