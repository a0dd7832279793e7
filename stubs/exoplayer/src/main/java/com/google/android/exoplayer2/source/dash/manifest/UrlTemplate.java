// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A SegmentTemplate URL with $RepresentationID$, $Number$, $Bandwidth$ and $Time$
 * identifiers (each may carry a %0Nd width) and $$ for a dollar sign.
 */
public final class UrlTemplate {

    private static final int TYPE_REPRESENTATION_ID = 1;
    private static final int TYPE_NUMBER = 2;
    private static final int TYPE_BANDWIDTH = 3;
    private static final int TYPE_TIME = 4;

    private final List<String> literals;
    private final List<Integer> types;
    private final List<String> formats;

    private UrlTemplate(List<String> literals, List<Integer> types, List<String> formats) {
        this.literals = literals;
        this.types = types;
        this.formats = formats;
    }

    public static UrlTemplate compile(String template) {
        List<String> literals = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        List<String> formats = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int index = 0;
        while (index < template.length()) {
            int dollar = template.indexOf('$', index);
            if (dollar < 0) {
                literal.append(template, index, template.length());
                break;
            }
            literal.append(template, index, dollar);
            int close = template.indexOf('$', dollar + 1);
            if (close < 0) {
                literal.append(template, dollar, template.length());
                break;
            }
            if (close == dollar + 1) {
                literal.append('$');
                index = close + 1;
                continue;
            }
            String identifier = template.substring(dollar + 1, close);
            String format = "%01d";
            int formatStart = identifier.indexOf("%0");
            if (formatStart >= 0) {
                format = identifier.substring(formatStart);
                if (!format.endsWith("d") && !format.endsWith("x") && !format.endsWith("X")) {
                    format += "d";
                }
                identifier = identifier.substring(0, formatStart);
            }
            int type;
            switch (identifier) {
                case "RepresentationID":
                    type = TYPE_REPRESENTATION_ID;
                    break;
                case "Number":
                    type = TYPE_NUMBER;
                    break;
                case "Bandwidth":
                    type = TYPE_BANDWIDTH;
                    break;
                case "Time":
                    type = TYPE_TIME;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid template: " + template);
            }
            literals.add(literal.toString());
            literal.setLength(0);
            types.add(type);
            formats.add(format);
            index = close + 1;
        }
        literals.add(literal.toString());
        return new UrlTemplate(literals, types, formats);
    }

    public String buildUri(String representationId, long segmentNumber, int bandwidth, long time) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < types.size(); i++) {
            builder.append(literals.get(i));
            String format = formats.get(i);
            switch (types.get(i)) {
                case TYPE_REPRESENTATION_ID:
                    builder.append(representationId);
                    break;
                case TYPE_NUMBER:
                    builder.append(String.format(Locale.US, format, segmentNumber));
                    break;
                case TYPE_BANDWIDTH:
                    builder.append(String.format(Locale.US, format, bandwidth));
                    break;
                case TYPE_TIME:
                    builder.append(String.format(Locale.US, format, time));
                    break;
                default:
                    break;
            }
        }
        builder.append(literals.get(types.size()));
        return builder.toString();
    }
}
