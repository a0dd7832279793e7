// Stand-in for Broadpeak SmartLib (not served by any registry): plain, keeps what it is given and hands it on.
package tv.broadpeak.smartlib.ad;

/** One ad break of a session; no ad insertion runs in the stand-in, so none is made. */
public final class AdBreakData {
}
