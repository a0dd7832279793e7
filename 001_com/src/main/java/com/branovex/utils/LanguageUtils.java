/*
 * Turns hyphenated language tags into Locale objects. It first rewrites bibliographic ISO 639-2
 * language codes to their terminology forms, so both spellings of a language yield the same Locale
 * language.
 */
package com.branovex.utils;

import androidx.annotation.NonNull;

import java.util.Locale;

public class LanguageUtils {

  private LanguageUtils() {}

  /** Returns a new Locale from String. */
  public static Locale fromString(String languageTag) {
    if (languageTag == null) {
      return null;
    }
    // Only a tag with exactly two parts keeps its country: "fre-CA" gives language "fra" and
    // country "CA", while "en-US-x" has three parts and gives a Locale with language "en" only.
    String[] langAndCountry = languageTag.split("-");
    String lang = mapISO6392BtoISO6392T(langAndCountry[0]);
    if (langAndCountry.length == 2) {
      return new Locale(lang, langAndCountry[1]);
    } else {
      return new Locale(lang);
    }
  }

  /**
   * Maps ISO 639-2/B language codes to their ISO 639-2/T equivalents.
   * Codes of two characters or less and unknown codes are returned unchanged.
   */
  @NonNull
  public static String mapISO6392BtoISO6392T(@NonNull String languageCode) {
    // Matching is exact and case-sensitive, so "fre" becomes "fra" but "FRE" or "fr" are returned
    // as given.
    if (languageCode.length() > 2) {
      switch (languageCode) {
        case "alb":
          languageCode = "sqi";
          break;
        case "arm":
          languageCode = "hye";
          break;
        case "baq":
          languageCode = "eus";
          break;
        case "bur":
          languageCode = "mya";
          break;
        case "chi":
          languageCode = "zho";
          break;
        case "cze":
          languageCode = "ces";
          break;
        case "dut":
          languageCode = "nld";
          break;
        case "fre":
          languageCode = "fra";
          break;
        case "geo":
          languageCode = "kat";
          break;
        case "ger":
          languageCode = "deu";
          break;
        case "gre":
          languageCode = "ell";
          break;
        case "ice":
          languageCode = "isl";
          break;
        case "mac":
          languageCode = "mkd";
          break;
        case "may":
          languageCode = "msa";
          break;
        case "mao":
          languageCode = "mri";
          break;
        case "rum":
          languageCode = "ron";
          break;
        case "per":
          languageCode = "fas";
          break;
        case "tib":
          languageCode = "bod";
          break;
        case "wel":
          languageCode = "cym";
          break;
        case "slo":
          languageCode = "slk";
          break;
      }
    }
    return languageCode;
  }

}
