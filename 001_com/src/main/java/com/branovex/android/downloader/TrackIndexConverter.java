/*
 * Packs a track group index and a track index into a single int and unpacks them again. The track
 * index goes in the upper 16 bits and the group index in the lower 16, with bits 12–15 forced to 1
 * as a marker. A value without that marker decodes to -1 for both.
 */
package com.branovex.android.downloader;

/**
 * Class capable of transforming trackgroup & track indexes into a composite index and vice versa
 */
public class TrackIndexConverter {

  private static final int MAGIC = 0xF000;

  public static int toTrackGroupFromCompositeIndex(int compositeIndex) {
    if (hasMagic(compositeIndex)) {
      int trackGroupIndex = removeMagic(compositeIndex);
      return fromLSB(trackGroupIndex);
    } else {
      return -1;
    }
  }

  public static int toTrackFromCompositeIndex(int compositeIndex) {
    if (hasMagic(compositeIndex)) {
      int trackIndex = removeMagic(compositeIndex);
      return fromMSB(trackIndex);
    } else {
      return -1;
    }
  }

  /**
   * For example, group 2 and track 3 give 0x30000 + 2 = 0x30002, then OR 0xF000 gives 0x3F002.
   * Decoding returns 2 and 3. Group indexes at or above 0x1000 lose their bits 12–15 in this round
   * trip.
   */
  public static int toCompositeIndex(int trackGroupIndex, int trackIndex) {
    int compositeIndex = toMSB(trackIndex) + toLSB(trackGroupIndex);
    return addMagic(compositeIndex);
  }

  private static int toMSB(int index) {
    return (index & 0xFFFF) << 16;
  }

  private static int fromMSB(int index) {
    return (index & 0xFFFF0000) >> 16;
  }

  private static int toLSB(int index) {
    return index & 0xFFFF;
  }

  private static int fromLSB(int index) {
    return (index & 0xFFFF) >> 0;
  }

  private static boolean hasMagic(int index) {
    int magic = index & 0xF000;
    return magic == MAGIC;
  }

  private static int addMagic(int index) {
    return index | 0xF000;
  }

  private static int removeMagic(int index) {
    return index & 0xFFFF0FFF;
  }
}
