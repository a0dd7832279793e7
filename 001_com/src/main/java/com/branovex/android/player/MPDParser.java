/*
 * Parses DASH manifests by extending ExoPlayer's DashManifestParser and overriding its parse
 * hooks. With prescan enabled, parse buffers the whole input, runs a first pull-parser pass that
 * records period-level BaseURLs and any ContentProtection entries carrying dashif:Laurl, and then
 * runs the real parse over a second stream built from the same bytes. During that real pass,
 * maybeModifyPeriodUrlInfo substitutes the recorded URLs, and parseContentProtection copies
 * recorded Laurls into matching scheme data that has none of its own. Dynamic manifests without a
 * Location are rebuilt with the request URI as their location. Per adaptation set, the optional
 * video merge combines sets of different codec groups within one period.
 */
package com.branovex.android.player;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmUtils;
import com.branovex.logutils.Log;
import com.branovex.utils.IOUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmInitData.SchemeData;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Descriptor;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.dash.manifest.SegmentBase;
import com.google.android.exoplayer2.source.dash.manifest.UrlTemplate;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.XmlPullParserUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Wraps Exo's {@link DashManifestParser} to handle custom <dashif:laurl> nodes that are used by the DASH-IF
 * and to prescan for base URLs
 */
public class MPDParser extends DashManifestParser {
    private static final String TAG = "MPDParser";

    /**
     * Turns on the two-pass parse in parse, and is also checked by parseContentProtection to
     * decide whether Laurls may be copied from the prescan results.
     */
    private final boolean prescan;
    private final boolean mergeVideoAdaptationSets;
    /**
     * Only applied to dynamic manifests that have no Location; any value of zero or less keeps the
     * manifest's own minimum update period.
     */
    private final long forceMinManifestUpdatePeriodMs;
    /**
     * When not C.TIME_UNSET, this replaces the availability time offset of every segment template
     * built, converted to seconds: for example, 1500 becomes 1.5.
     */
    private final long availabilityStartTimeOffsetOverwriteMs;

    /**
     * Holds one entry per direct BaseURL child of a Period, in document order, and is indexed by
     * periodCounter. It is assigned only by the prescan, so it stays null when prescan is off.
     */
    private List<List<String>> periodBaseUrls;
    /**
     * Reset to 0 at the start of each parse so the base-URL lookup for each period starts from the
     * first entry.
     */
    private int periodCounter = 0;

    /**
     * Holds the prescanned ContentProtection results that have at least one Laurl. It is created
     * fresh for each prescanning parse and stays null if no prescan has run.
     */
    @Nullable
    private ArrayList<Pair<String, DrmInitData.SchemeData>> prescanContentProtections;
    /**
     * True only while the first pass runs. This keeps parseContentProtection from back-filling
     * Laurls from the very list that the pass is still building.
     */
    private boolean isPrescanning;

    /**
     * Adaptation sets whose supplemental properties carry this scheme are never merged by
     * mergeVideoAdaptationSets.
     */
    public static final String SCHEME_ID_URL_SET_SWITCHING = "urn:mpeg:dash:adaptation-set-switching:2016";

    /**
     * Together with adaptationSetCodecs, this holds attribute values of the AdaptationSet element
     * currently being parsed. Both are reset once that element is done.
     */
    private int adaptationSetAudioSamplingRate = Format.NO_VALUE;
    private String adaptationSetCodecs = null;

    /**
     * Creates a new instance.
     *
     * @param prescan Whether the manifest should be prescanned for period base URLs and content protections.
     * @param mergeVideoAdaptationSets  Whether video adaptation sets should be merged
     */
    public MPDParser(boolean prescan, boolean mergeVideoAdaptationSets) {
        // Passes C.TIME_UNSET for both timing options. Because that value is negative, parse keeps
        // the manifest's own update period, and segment template offsets are left unchanged.
        this(prescan, mergeVideoAdaptationSets, C.TIME_UNSET, C.TIME_UNSET);
    }

    /**
     * Creates a new instance.
     *
     * @param prescan Whether the manifest should be prescanned for period base URLs and content protections.
     * @param mergeVideoAdaptationSets  Whether video adaptation sets should be merged
     * @param forceMinManifestUpdatePeriodMs the minimum manifest update period in ms
     * @param availabilityStartTimeOffsetOverwriteMs overrides the availability time offset of segment
     *                                               templates in ms, or {@link C#TIME_UNSET}
     */
    public MPDParser(boolean prescan, boolean mergeVideoAdaptationSets, long forceMinManifestUpdatePeriodMs,
                     long availabilityStartTimeOffsetOverwriteMs) {
        // Uses Long.MAX_VALUE as the subtitle sub-sample offset handed to the superclass
        // constructor.
        this(prescan, mergeVideoAdaptationSets, forceMinManifestUpdatePeriodMs, availabilityStartTimeOffsetOverwriteMs, Long.MAX_VALUE);
    }

    /**
     * Creates a new instance.
     *
     * @param prescan Whether the manifest should be prescanned for period base URLs and content protections.
     * @param mergeVideoAdaptationSets  Whether video adaptation sets should be merged
     * @param forceMinManifestUpdatePeriodMs the minimum manifest update period in ms
     * @param availabilityStartTimeOffsetOverwriteMs overrides the availability time offset of segment
     *                                               templates in ms, or {@link C#TIME_UNSET}
     * @param subtitleSubSampleOffsetUs {@link DashManifestParser#DashManifestParser(long)}
     */
    public MPDParser(boolean prescan, boolean mergeVideoAdaptationSets, long forceMinManifestUpdatePeriodMs,
                     long availabilityStartTimeOffsetOverwriteMs, long subtitleSubSampleOffsetUs) {
        super(subtitleSubSampleOffsetUs);
        this.prescan = prescan;
        this.mergeVideoAdaptationSets = mergeVideoAdaptationSets;
        this.forceMinManifestUpdatePeriodMs = forceMinManifestUpdatePeriodMs;
        this.availabilityStartTimeOffsetOverwriteMs = availabilityStartTimeOffsetOverwriteMs;
    }

    /**
     * Returns the superclass result, rebuilt only when the manifest is dynamic and declares no
     * Location.
     */
    @NonNull
    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        // The counter must restart for every manifest, because maybeModifyPeriodUrlInfo uses it to
        // pick the prescanned URL list.
        this.periodCounter = 0;
        DashManifest result;
        if (prescan) {
            isPrescanning = true;
            // An InputStream can be read only once, so the whole manifest is held in memory to
            // allow two passes over it.
            byte[] data = IOUtils.toByteArray(inputStream);
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            // A new non-null list both enables ContentProtection collection in the prescan and
            // keeps results from an earlier manifest out of this one.
            prescanContentProtections = new ArrayList<>();
            prescanForPeriodBaseUrls(uri, bin);
            // Cleared before the real pass so that parseContentProtection may now back-fill Laurls
            // from the prescan results.
            isPrescanning = false;
            // The first stream has been consumed by the prescan, so a fresh stream over the same
            // bytes is needed.
            bin = new ByteArrayInputStream(data);
            result = super.parse(uri, bin);
        } else {
            result = super.parse(uri, inputStream);
        }
        // Without a Location, a dynamic manifest has no URI to refresh from. Rebuilding it with
        // the request URI as location lets live updates fetch the same address again.
        if (result.location == null && result.dynamic) {
            Log.d(TAG, "Applying Manifest Location for dynamic manifest Updates using " + uri.toString());
            List<Period> periods = new ArrayList<>(result.getPeriodCount());
            for (int i = 0; i < result.getPeriodCount(); i++) {
                periods.add(result.getPeriod(i));
            }
            // Falls back to a delay of 30000 ms when the manifest does not set a suggested
            // presentation delay.
            long suggestedPresentationDelayMs = (result.suggestedPresentationDelayMs != C.TIME_UNSET) ? result.suggestedPresentationDelayMs : 30000;
            // The timing fields are copied unchanged except for the minimum update period. For
            // example, a forced value of 2000 replaces the manifest's own value, while 0 or
            // C.TIME_UNSET keeps it.
            result = new DashManifest(result.availabilityStartTimeMs,
                    result.durationMs, result.minBufferTimeMs, result.dynamic,
                    forceMinManifestUpdatePeriodMs <= 0 ? result.minUpdatePeriodMs : forceMinManifestUpdatePeriodMs,
                    result.timeShiftBufferDepthMs, suggestedPresentationDelayMs,
                    result.publishTimeMs, result.utcTiming, uri, periods);
        }
        return result;
    }

    /**
     * Makes a single forward pass over the manifest. BaseURLs outside any Period are collected at
     * MPD level, and each direct BaseURL child of a Period adds one entry to periodBaseUrls. Each
     * ContentProtection element inside a Period is run through parseContentProtection, which
     * consumes it up to its end tag.
     */
    protected void prescanForPeriodBaseUrls(Uri uri, InputStream inputStream) throws ParserException {
        try {
            XmlPullParserFactory xmlParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = xmlParserFactory.newPullParser();
            // A null encoding lets the pull parser work out the encoding from the document itself.
            xpp.setInput(inputStream, null);
            // The first event must be the MPD start tag, or the input is rejected.
            int scannerMainLoop = xpp.next();
            if (scannerMainLoop != XmlPullParser.START_TAG || !("MPD".equals(xpp.getName()))) {
                throw new ParserException(
                        "inputStream does not contain a valid media presentation description");
            }
            // Relative BaseURL values are resolved against the manifest's own URI.
            String mdpLocationUri = uri.toString();
            periodBaseUrls = new ArrayList<List<String>>();
            ArrayList<String> currentPeriodHierarchicalBaseUrls = new ArrayList<>();
            do {
                xpp.next();
                if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                    currentPeriodHierarchicalBaseUrls.add(parseBaseUrl(xpp, mdpLocationUri));
                } else if (XmlPullParserUtil.isStartTag(xpp, "Period")) {
                    // Depth of the Period's direct children. For example, with MPD at depth 1 and
                    // Period at depth 2, only BaseURL elements at depth 3 count, so BaseURLs
                    // nested deeper, such as inside an AdaptationSet, are ignored.
                    int startPeriodDepth = xpp.getDepth() + 1;
                    do {
                        xpp.next();
                        if (XmlPullParserUtil.isStartTag(xpp, "BaseURL")) {
                            if (xpp.getDepth() == startPeriodDepth) {
                                // If MPD-level BaseURLs exist, that same list object is stored in
                                // place of the period's own URL; otherwise the period's URL is
                                // stored as a one-element list.
                                periodBaseUrls.add(currentPeriodHierarchicalBaseUrls.isEmpty() ?
                                        Collections.singletonList(parseBaseUrl(xpp, mdpLocationUri)) :
                                        currentPeriodHierarchicalBaseUrls);
                            }
                        } else if (XmlPullParserUtil.isStartTag(xpp, "ContentProtection") && prescanContentProtections != null) {
                            Pair<String, DrmInitData.SchemeData> result = parseContentProtection(xpp);
                            // Only entries that carry Laurls are kept, since Laurls are the only
                            // thing maybeUpdateWithPrescanLaurls takes from them.
                            if (result.second != null &&
                                    result.second.dashifLaurls != null &&
                                    result.second.dashifLaurls.length > 0) {
                                prescanContentProtections.add(result);
                            }
                        }
                    } while (!XmlPullParserUtil.isEndTag(xpp, "Period"));
                }
            } while (!XmlPullParserUtil.isEndTag(xpp, "MPD"));
        } catch (final Exception e) {
            // Any failure in the pass, whether an XML, I/O or runtime error, surfaces as this
            // single ParserException type.
            throw new ParserException(
                    "inputStream does not contain a valid media presentation description");
        }
    }

    /**
     * Wraps the superclass parse so that the element's audio sampling rate and codecs stay
     * readable in fields while its children are being parsed.
     */
    @Override
    protected AdaptationSet parseAdaptationSet(XmlPullParser xpp, List<String> parentBaseUrls,
                                               SegmentBase segmentBase, long periodDurationMs)
            throws XmlPullParserException, IOException {
        // Read before the super call, because the superclass moves the pull parser past this
        // element's attributes. parseInt yields Format.NO_VALUE when the attribute is absent.
        adaptationSetAudioSamplingRate = parseInt(xpp, "audioSamplingRate", Format.NO_VALUE);
        adaptationSetCodecs = xpp.getAttributeValue(null, "codecs");
        AdaptationSet as = super.parseAdaptationSet(xpp, parentBaseUrls, segmentBase, periodDurationMs);
        // Reset so that these values never carry over to the next adaptation set.
        adaptationSetAudioSamplingRate = Format.NO_VALUE;
        adaptationSetCodecs = null;
        return as;
    }

    /**
     * Uses the superclass parse first, and falls back to a hex value only when that parse throws
     * NumberFormatException.
     */
    @Override
    protected int parseAudioChannelConfiguration(XmlPullParser xpp, @Nullable String codecs) throws IOException, XmlPullParserException {
        int channels;
        try {
            channels = super.parseAudioChannelConfiguration(xpp, codecs);
        } catch (NumberFormatException e) {
            // Try interpreting it as a hex value
            String value = parseString(xpp, "value", "0");
            // A value that is not valid hex throws NumberFormatException again, which leaves this
            // method. The default "0" produces 0 channels.
            long valueLong = Long.parseLong(value, 16);
            channels = 0;
            // Each of the six tested mask bits adds one channel. For example, "A000" sets bits
            // 0x8000 and 0x2000, which gives 2.
            if ((valueLong & 0x8000) == 0x8000) {
                channels++;
            }
            if ((valueLong & 0x4000) == 0x4000) {
                channels++;
            }
            if ((valueLong & 0x2000) == 0x2000) {
                channels++;
            }
            if ((valueLong & 0x1000) == 0x1000) {
                channels++;
            }
            if ((valueLong & 0x0800) == 0x0800) {
                channels++;
            }
            if ((valueLong & 0x0001) == 0x0001) {
                channels++;
            }
            // Advances the parser to the element's end tag so that parsing resumes after
            // AudioChannelConfiguration.
            do {
                xpp.next();
            } while (!XmlPullParserUtil.isEndTag(xpp, "AudioChannelConfiguration"));
        }
        return channels;
    }

    /**
     * Parses a ContentProtection element, handling urls even if they are passed using namespace.
     * Also extracts specific urls for PlayReady and Widevine if found.
     *
     * @return The scheme type and the parsed SchemeData.
     * @throws XmlPullParserException if there is any error in xml parsing
     * @throws IOException if there is any error in xml parsing
     */
    protected Pair<String, SchemeData> parseContentProtection(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        // When schemeIdUri is absent, no scheme type, key IDs or UUID are taken from attributes,
        // and only child elements can supply data.
        String schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri");
        String schemeType = null;
        UUID uuid = null;
        byte[] data = null;
        byte[] psshAtom = null;
        UUID[] keyIds = null;
        ArrayList<DrmInitData.Laurl> dashifLaurls = null;
        ArrayList<DrmInitData.Authzurl>dashifAuthzurls = null;
        String licenseServerUrl = null;
        if (schemeIdUri != null) {
            schemeType = xpp.getAttributeValue(null, "value");
            // default_KID is matched ignoring its namespace prefix and may list several UUIDs
            // separated by whitespace. A malformed UUID makes UUID.fromString throw.
            String defaultKid = XmlPullParserUtil.getAttributeValueIgnorePrefix(xpp, "default_KID");
            if (!TextUtils.isEmpty(defaultKid)) {
                String[] defaultKidStrings = defaultKid.split("\\s+");
                if (defaultKidStrings.length > 0) {
                    keyIds = new UUID[defaultKidStrings.length];
                    for (int i = 0; i < defaultKidStrings.length; i++) {
                        keyIds[i] = UUID.fromString(defaultKidStrings[i]);
                    }
                }
            }
            // The URI is lower-cased so that matching ignores case. Unknown schemes leave uuid
            // null unless a pssh child supplies one.
            switch (Util.toLowerInvariant(schemeIdUri)) {
                case "urn:mpeg:dash:mp4protection:2011":
                    if (keyIds != null) {
                        // Under mp4protection, a PSSH atom is built from the key IDs only when
                        // default_KID was present.
                        psshAtom = PsshAtomUtil.buildPsshAtom(SdkConsts.COMMON_PSSH_UUID, keyIds, null);
                    }
                    uuid = SdkConsts.COMMON_PSSH_UUID;
                    break;
                case "urn:uuid:9a04f079-9840-4286-ab92-e65be0885f95":
                    uuid = C.PLAYREADY_UUID;
                    break;
                case "urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed":
                    uuid = C.WIDEVINE_UUID;
                    break;
                default:
                    break;
            }
        }
        do {
            xpp.next();
            // Once uuid is the common PSSH UUID, child elements are skipped, but the loop still
            // advances to the ContentProtection end tag.
            if (!SdkConsts.COMMON_PSSH_UUID.equals(uuid)) {
                if (XmlPullParserUtil.isStartTagIgnorePrefix(xpp, "pssh") && xpp.next() == XmlPullParser.TEXT) {
                    data = Base64.decode(xpp.getText(), Base64.DEFAULT);
                    // parseUuid returns null when the decoded bytes are not a parseable PSSH atom.
                    // The code then tries the UUID in the scheme URI, then header detection, and
                    // wraps the raw bytes in a new PSSH box for whichever UUID it finds.
                    uuid = PsshAtomUtil.parseUuid(data);
                    if (uuid == null) {
                        UUID newUUid = null;
                        if (schemeIdUri != null && schemeIdUri.startsWith("urn:uuid:")) {
                            String uuidToVerify = schemeIdUri.substring("urn:uuid:".length());
                            // A scheme URI with a malformed suffix makes UUID.fromString throw
                            // here.
                            newUUid = UUID.fromString(uuidToVerify);
                        }
                        if (newUUid == null) {
                            // Try to identify the DRM system from the header data
                            if (DrmUtils.isWidevineHeader(data)) {
                                newUUid = SdkConsts.WIDEVINE_UUID;
                            } else if (DrmUtils.isPlayreadyHeader(data)) {
                                newUUid = SdkConsts.PLAYREADY_UUID;
                            }
                        }
                        if (newUUid != null) {
                            uuid = newUUid;
                            data = PsshAtomUtil.buildPsshAtom(newUUid, data);
                            Log.d(TAG, "Wrapped CENC:PSSH into new PSSH-Box after identifying UUID " + newUUid);
                        } else {
                            // Neither the scheme URI nor the header detection identified a DRM
                            // system, so the element is rejected.
                            throw new ParserException("Invalid pssh atom in cenc:pssh element. Unable to extract UUID for scheme data!");
                        }
                    }
                } else if (XmlPullParserUtil.isStartTag(xpp, "ms:laurl")) {
                    // Matched with its exact prefix; the license URL comes from an attribute, not
                    // from text content.
                    licenseServerUrl = xpp.getAttributeValue(null, "licenseUrl");
                } else if (XmlPullParserUtil.isStartTag(xpp, "mspr:pro") && xpp.next() == XmlPullParser.TEXT) {
                    // The decoded PlayReady object is kept as psshAtom, and a non-null psshAtom
                    // decides the scheme data built below.
                    psshAtom = Base64.decode(xpp.getText(), Base64.DEFAULT);
                } else if (XmlPullParserUtil.isStartTag(xpp, "dashif:Laurl")) {
                    String licenseType = xpp.getAttributeValue(null, "licenseType");
                    // parseText reads the element's text up to its end tag. Null or empty URLs are
                    // skipped with a warning.
                    final String dashifLaurlUrl = parseText(xpp, "dashif:Laurl");
                    if (dashifLaurlUrl == null || dashifLaurlUrl.isEmpty()) {
                        Log.w(TAG, "Ignore empty dashif:Laurl");
                    } else {
                        DrmInitData.Laurl dashifLaurl = new DrmInitData.Laurl(dashifLaurlUrl, licenseType);
                        if (dashifLaurls == null) {
                            dashifLaurls = new ArrayList<>();
                        }
                        dashifLaurls.add(dashifLaurl);
                    }
                } else if(XmlPullParserUtil.isStartTag(xpp, "dashif:Authzurl")) {
                    String authzType = xpp.getAttributeValue(null, "authzType");
                    final String dashifAuthzurlUrl = parseText(xpp, "dashif:Authzurl");
                    if (dashifAuthzurlUrl == null || dashifAuthzurlUrl.isEmpty()) {
                        Log.w(TAG, "Ignore empty dashif:Authzurl");
                    } else {
                        DrmInitData.Authzurl dashifAuthzurl = new DrmInitData.Authzurl(dashifAuthzurlUrl, authzType);
                        if (dashifAuthzurls == null) {
                            dashifAuthzurls = new ArrayList<>();
                        }
                        dashifAuthzurls.add(dashifAuthzurl);
                    }
                }
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "ContentProtection"));
        // The lists are converted to arrays only when non-empty, so null means none were found,
        // which the back-fill check below relies on.
        DrmInitData.Laurl[] dashifLaurlsArray = null;
        if (dashifLaurls != null && !dashifLaurls.isEmpty()) {
            dashifLaurlsArray = new DrmInitData.Laurl[dashifLaurls.size()];
            dashifLaurls.toArray(dashifLaurlsArray);
        }
        DrmInitData.Authzurl[] dashifAuthzurlsArray = null;
        if (dashifAuthzurls != null && !dashifAuthzurls.isEmpty()) {
            dashifAuthzurlsArray = new DrmInitData.Authzurl[dashifAuthzurls.size()];
            dashifAuthzurls.toArray(dashifAuthzurlsArray);
        }
        SchemeData schemeData = null;
        // Any psshAtom, whether built from default_KID under mp4protection or decoded from
        // mspr:pro, produces scheme data with the PlayReady UUID and no key IDs. Otherwise a known
        // uuid produces scheme data with the pssh data, if any, and the key IDs.
        if (psshAtom != null) {
            schemeData = new SchemeData(SdkConsts.PLAYREADY_UUID, licenseServerUrl,
                    MimeTypes.VIDEO_MP4, psshAtom, null, dashifLaurlsArray, dashifAuthzurlsArray);
        } else if (uuid != null) {
            schemeData = new SchemeData(uuid, licenseServerUrl, MimeTypes.VIDEO_MP4, data, keyIds,
                    dashifLaurlsArray, dashifAuthzurlsArray);
        }
        // Back-fill happens only in the real pass of a prescanning parser, and only for scheme
        // data that has no Laurls of its own. With neither psshAtom nor uuid, the scheme data
        // stays null and only the scheme type is returned.
        if (prescan && !isPrescanning && schemeData != null && schemeData.dashifLaurls == null) {
            schemeData = maybeUpdateWithPrescanLaurls(schemeData);
        }
        return Pair.create(schemeType, schemeData);
    }

    /**
     * Replaces the availability time offset, which the superclass receives in seconds, whenever an
     * overwrite was configured.
     */
    @Override
    protected SegmentBase.SegmentTemplate buildSegmentTemplate(RangedUri initialization, long timescale, long presentationTimeOffset, double availabilityTimeOffset, long startNumber, long endNumber, long duration, List<SegmentBase.SegmentTimelineElement> segmentTimeline, UrlTemplate initializationTemplate, UrlTemplate mediaTemplate) {
        if (availabilityStartTimeOffsetOverwriteMs != C.TIME_UNSET) {
            availabilityTimeOffset = availabilityStartTimeOffsetOverwriteMs / 1000.0;
        }
        return super.buildSegmentTemplate(initialization, timescale, presentationTimeOffset, availabilityTimeOffset,
                startNumber, endNumber, duration, segmentTimeline, initializationTemplate, mediaTemplate);
    }

    /**
     * Returns a copy carrying the Laurls of the first prescanned entry that has the same UUID and
     * either equal key IDs or equal data. Arrays.equals treats two nulls as equal, so entries that
     * both lack key IDs match on UUID alone.
     */
    @NonNull
    private SchemeData maybeUpdateWithPrescanLaurls(@NonNull SchemeData schemeData) {
        DrmInitData.SchemeData match;
        if (prescanContentProtections == null) {
            return schemeData;
        }
        for (Pair<String, DrmInitData.SchemeData> result : prescanContentProtections) {
            match = result.second;
            if (match != null && schemeData.matchesUUID(match)) {
                if (Arrays.equals(match.keyIds, schemeData.keyIds) || Arrays.equals(match.data, schemeData.data)) {
                    Log.d(TAG, "Updated entry UUID = " + schemeData.getUuid() + " with Laurls: "+ Arrays.toString(match.dashifLaurls));
                    return schemeData.copyWithLaurls(match.dashifLaurls);
                }
            }
        }
        return schemeData;
    }

    // Merging of video Adaptation sets

    /**
     * Attempts to merge video adaptationSets that contain the same media inputs via different codecs
     * (like H264/HEVC). The merging is done across adaptation sets within one period but not across
     * different periods. That means the list must only be adaptation sets of one period. Other types
     * of tracks (audio/subtitles) are simply passed through. Video adaptation sets that contain the
     * same codec of any type are passed through, too.
     *
     * @param adaptationSetList
     *          The list of adaptation sets to merge
     * @return
     *          The list of adaptation sets that has been attempted to merge.
     */
    @NonNull
    private List<AdaptationSet> mergeVideoAdaptationSets(@NonNull List<AdaptationSet> adaptationSetList) {
        // Merge rules:
        // - Only merge video tracks
        // - Merge over different types (avc -> hevc) but never from within the same type

        List<AdaptationSet> outAdaptationSetList = new ArrayList<>();
        // Map with all video tracks by track type
        final LinkedHashMap<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>> typeToAdaptationSet =
                new LinkedHashMap<>();
        // Counts the video sets that are eligible for merging. Merging runs only when there are at
        // least two.
        int nvideoAdaptations = 0;
        for (AdaptationSet adaptationSet : adaptationSetList) {
            boolean trickMode = false;
            boolean adaptationSetSwitching = false;

            // A trick-mode scheme may appear in either essential or supplemental properties.
            // Adaptation-set switching is checked only in supplemental properties.
            for (int i = 0; i < adaptationSet.essentialProperties.size() && !trickMode; i++) {
                Descriptor descriptor = adaptationSet.essentialProperties.get(i);
                trickMode = "http://dashif.org/guidelines/trickmode".equals(descriptor.schemeIdUri);
            }
            for (int i = 0; i < adaptationSet.supplementalProperties.size() && !trickMode; i++) {
                Descriptor descriptor = adaptationSet.supplementalProperties.get(i);
                trickMode = "http://dashif.org/guidelines/trickmode".equals(descriptor.schemeIdUri);
            }
            for (int i = 0; i < adaptationSet.supplementalProperties.size() && !adaptationSetSwitching; i++) {
                Descriptor descriptor = adaptationSet.supplementalProperties.get(i);
                adaptationSetSwitching = MPDParser.SCHEME_ID_URL_SET_SWITCHING.equals(descriptor.schemeIdUri);
            }

            // Non-video, trick-mode and switching sets go straight to the output in their input
            // order.
            if (adaptationSet.type == C.TRACK_TYPE_VIDEO && !trickMode && !adaptationSetSwitching) {
                // Compute the greatest common fallback type for all representations in this adaptation set
                int groupType = 0;
                LinkedHashSet<Integer> adaptationSetTypes = new LinkedHashSet<>();
                for (Representation r : adaptationSet.representations) {
                    final int representationType = PlayerSDK.TRACK_TYPE_PROVIDER.getTrackType(r.format);
                    groupType = PlayerSDK.TRACK_TYPE_PROVIDER.getGroupType(groupType, representationType);
                    adaptationSetTypes.add(representationType);
                }
                for (Integer t : adaptationSetTypes) {
                    LinkedHashSet<Pair<Integer, AdaptationSet>> sets = typeToAdaptationSet.get(t);
                    if (sets == null) {
                        sets = new LinkedHashSet<>();
                        typeToAdaptationSet.put(t, sets);
                    }
                    sets.add(new Pair<>(groupType, adaptationSet));
                }
                nvideoAdaptations++;
            } else {
                outAdaptationSetList.add(adaptationSet);
            }
        }

        // Now merge compatible tracks
        // Iterate over all types and merge tracks if
        // - The current type is compatible with the existing variants
        final Iterator<Map.Entry<Integer, LinkedHashSet<Pair<Integer, AdaptationSet>>>> iterator = typeToAdaptationSet.entrySet().iterator();
        // The first type's sets become the initial variants. For each later type, each of its sets
        // is compared with every variant. Where the types do not overlap, the pair is merged;
        // where they do, the variant is kept and the candidate is marked for separate output, or
        // not, if it is the same set. For example, an H264 set and an HEVC set with
        // non-overlapping types end up as one merged set.
        if (nvideoAdaptations > 1 && iterator.hasNext()) {
            // Map of all candidates that could not be merged with the final variants
            final HashMap<Pair<Integer, AdaptationSet>, Boolean> copyCandidates = new LinkedHashMap<>();

            // Set of the current set (= what we want to merge new media types into)
            LinkedHashSet<Pair<Integer, AdaptationSet>> variants = iterator.next().getValue();
            while(iterator.hasNext()) {
                final LinkedHashSet<Pair<Integer, AdaptationSet>> tmpVariants = new LinkedHashSet<>();
                // Variants we have merged in this loop set
                final LinkedHashSet<Pair<Integer, AdaptationSet>> mergedVariants = new LinkedHashSet<>();
                for (Pair<Integer, AdaptationSet> candidate : iterator.next().getValue()) {
                    for (Pair<Integer, AdaptationSet> variant : variants) {
                        if(PlayerSDK.TRACK_TYPE_PROVIDER.typesOverlap(candidate.first, variant.first)) {
                            // We can't find a match for this variant in this loop, that's ok
                            if (!mergedVariants.contains(variant)) {
                                tmpVariants.add(variant);
                            }
                            // Only use adaption sets if they are not same to make sure we do merge all codecs that are there
                            if (variant.second != candidate.second) {
                                // Type match, we need to copy over
                                if (copyCandidates.get(candidate) == null) {
                                    // A candidate is only marked true if nothing was recorded for
                                    // it yet, while the false marks below always overwrite. Any
                                    // merge or self-match therefore keeps the candidate out of the
                                    // separate output.
                                    copyCandidates.put(candidate, true);
                                }
                            } else {
                                copyCandidates.put(candidate, false);
                            }
                        } else {
                            // Merge
                            tmpVariants.remove(variant);
                            // The merged pair replaces the variant in this round's result, and the
                            // variant is remembered so that a later overlap in the same round does
                            // not add it back.
                            tmpVariants.add(mergeAdaptationSets(variant, candidate));
                            // Remember so we can continue in next loop iteration
                            mergedVariants.add(variant);
                            copyCandidates.put(candidate, false);
                        }
                    }
                }
                // Copy the merged entries
                variants = tmpVariants;
            }
            // Now add all adaption sets
            for (Pair<Integer, AdaptationSet> v : variants) {
                outAdaptationSetList.add(v.second);
            }
            for (Map.Entry<Pair<Integer, AdaptationSet>, Boolean> candidate : copyCandidates.entrySet()) {
                if (candidate.getValue() == Boolean.TRUE) {
                    outAdaptationSetList.add(candidate.getKey().second);
                }
            }
        } else {
            // With fewer than two eligible video sets, the input list is returned unchanged, which
            // keeps its original order.
            outAdaptationSetList = adaptationSetList;
        }
        return outAdaptationSetList;
    }

    /**
     * Merges two adaption sets into one with merged representations.
     */
    @NonNull
    private Pair<Integer, AdaptationSet> mergeAdaptationSets(@NonNull Pair<Integer, AdaptationSet> variantPair, @NonNull Pair<Integer, AdaptationSet> candidatePair) {
        // Merge
        List<Representation> representations = new ArrayList<>(variantPair.second.representations);
        List<Descriptor> accessibilityDescriptors = new ArrayList<>(variantPair.second.accessibilityDescriptors);
        List<Descriptor> supplementalProperties = new ArrayList<>(variantPair.second.supplementalProperties);
        List<Descriptor> roleDescriptors = new ArrayList<>(variantPair.second.roleDescriptors);
        List<Descriptor> viewpointDescriptors = new ArrayList<>(variantPair.second.viewpointDescriptors);
        List<Descriptor> ratingDescriptors = new ArrayList<>(variantPair.second.ratingDescriptors);
        List<Descriptor> essentialProperties = new ArrayList<>(variantPair.second.essentialProperties);
        List<Descriptor> inbandEventStreams = new ArrayList<>(variantPair.second.inbandEventStreams);

        // Representations and descriptors are concatenated with the variant's first and the
        // candidate's after; duplicates are not removed.
        representations.addAll(candidatePair.second.representations);
        accessibilityDescriptors.addAll(candidatePair.second.accessibilityDescriptors);
        supplementalProperties.addAll(candidatePair.second.supplementalProperties);
        roleDescriptors.addAll(candidatePair.second.roleDescriptors);
        viewpointDescriptors.addAll(candidatePair.second.viewpointDescriptors);
        ratingDescriptors.addAll(candidatePair.second.ratingDescriptors);
        essentialProperties.addAll(candidatePair.second.essentialProperties);
        inbandEventStreams.addAll(candidatePair.second.inbandEventStreams);

        // Initial codec set is the common fallback type - we'll be able to mix this one into everything
        // anyway
        int codecSet = PlayerSDK.TRACK_TYPE_PROVIDER.getGroupType(variantPair.first, candidatePair.first);
        // The merged set gets no ID and takes its track type from the variant.
        AdaptationSet adaptationSet = new AdaptationSet(AdaptationSet.ID_UNSET, variantPair.second.type, representations, accessibilityDescriptors, essentialProperties, supplementalProperties, roleDescriptors, viewpointDescriptors, ratingDescriptors, inbandEventStreams);
        return new Pair<>(codecSet, adaptationSet);
    }

    /**
     * When the prescan recorded a list at the current periodCounter index, that list replaces the
     * period's base URLs. Otherwise the counter advances and the superclass decides.
     */
    @NonNull
    @Override
    protected PeriodUrlInfo maybeModifyPeriodUrlInfo(List<String> baseUrls) {
        if (periodBaseUrls != null && periodBaseUrls.size() > periodCounter) {
            return new PeriodUrlInfo(periodBaseUrls.get(periodCounter));
        } else {
            periodCounter++;
            return super.maybeModifyPeriodUrlInfo(baseUrls);
        }
    }

    /**
     * Merges video sets only when mergeVideoAdaptationSets was requested at construction;
     * otherwise the superclass behaviour applies.
     */
    @NonNull
    @Override
    protected List<AdaptationSet> maybeMergeAdaptationSets(List<AdaptationSet> adaptationSets) {
        if (mergeVideoAdaptationSets) {
            return mergeVideoAdaptationSets(adaptationSets);
        } else {
            return super.maybeMergeAdaptationSets(adaptationSets);
        }
    }
}
