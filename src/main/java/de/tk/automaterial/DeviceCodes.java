/*
 * Validates retail product codes and pulls model, serial or MAC values out of scanned text. gtin
 * unwraps GS1 element strings and checks length and check digit. metadata rejects link-like
 * payloads, then takes a labelled value, a GS1 application identifier value or the whole text, and
 * applies per-kind limits. MAC text is normalised through LabelFields.mac.
 */
package de.tk.automaterial;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DeviceCodes
{
    /**
     * Used with String.matches, so the format name must equal one of the three names exactly.
     */
    private static final String PUB = "EAN_8|EAN_13|UPC_A";

    static boolean productFormat(String format)
    {
        return format != null && format.matches(PUB);
    }

    static String gtin(String value)
    {
        if (value == null)
            return "";

        String code = value.trim();
        // "(01)" followed by 14 digits, then the end or another bracketed identifier, keeps the 14
        // digits. The "]d201" symbology prefix form is five characters long, so its digits start
        // at index 5.
        if (code.matches("^\\(01\\)[0-9]{14}(?:\\(.+|$)"))
            code = code.substring(4, 18);
        else if (code.matches("^\\]d201[0-9]{14}.*"))
            code = code.substring(5, 19);

        // Accepts 8, 12, 13 or 14 digits. All zeros is rejected because its checksum would pass.
        if (!code.matches("(?:[0-9]{8}|[0-9]{12,14})") || code.matches("0+"))
            return "";

        int sum = 0;
        // Weights run 1, 3, 1, 3 from the rightmost digit. For 96385074 the sum is 90, so the code
        // is returned.
        for (int i = code.length() - 1, weight = 0; i >= 0; i--, weight++)
            sum += (code.charAt(i) - '0') * (weight % 2 == 0 ? 1 : 3);

        return sum % 10 == 0 ? code : "";
    }

    static String metadata(String kind, String value)
    {
        if (value == null || value.length() > 2000)
            return null;

        String v = value.trim();
        // Text that starts with a URI scheme or one of these prefixes returns null for every kind.
        if (v.matches("(?is)([a-z][a-z0-9+.-]*://|FZLOAD1:|FZDISPO1:|WIFI:|BEGIN:).*"))
            return null;

        // Any kind other than model or serial uses the MAC labels.
        String labeled = "model".equals(kind) ? "(?:MODEL(?:L)?(?:\\s*(?:NO|NR)\\.?)?|MPN|P/N)" :
                "serial".equals(kind)
                        ? "(?:S/?N|SERIAL(?:\\s*(?:NO|NUMBER))?|SERIENNUMMER)"
                        : "(?:MAC(?:[- ]?(?:ADDRESS|ADRESSE))?)";
        // A label at the start of a line or after ';', then ':' or '='. The value runs to the next
        // ';' or line break, so "SN: A12;MAC=..." gives "A12" for serial.
        Matcher labeledValue = Pattern.compile(
                "(?im)(?:^|[;\\r\\n])\\s*" + labeled
                        + "\\s*[:=]\\s*([^;\\r\\n]+)").matcher(v);

        if (labeledValue.find()) {
            v = labeledValue.group(1).trim();
        } else if (v.startsWith("(01)") || v.startsWith("(21)")
                || v.startsWith("(240)") || v.startsWith("]d2")) {
            if ("mac".equals(kind))
                return null;

            // Model reads identifier 240 and serial reads 21.
            String ai = "serial".equals(kind) ? "21" : "240";
            Matcher applicationIdentifier = Pattern.compile(
                    "\\(" + ai + "\\)([^()\\p{Cntrl}]+)").matcher(v);
            if (applicationIdentifier.find()) {
                v = applicationIdentifier.group(1).trim();
            } else {
                // Unbracketed form: an optional "]d2", an optional 01 plus 14 digits, then the
                // identifier. The value ends at a group separator, character 0x1d.
                Matcher raw = Pattern.compile(
                        "^(?:\\]d2)?(?:01[0-9]{14})?" + ai + "([^\\x1d\\p{Cntrl}]+)(?:\\x1d.*)?$")
                        .matcher(v);
                if (!raw.matches())
                    return null;
                v = raw.group(1).trim();
            }
        }

        // Also rejects values like "RD 12", in any case and with spaces or hyphens.
        if (v.isEmpty() || v.matches("(?i)RD[ -]*[0-9]+")
                || v.codePoints().anyMatch(Character::isISOControl))
            return null;

        if ("mac".equals(kind)) {
            String normalized = LabelFields.mac(v);
            return normalized == null || normalized.isEmpty() ? null : normalized;
        }

        // Serials may be up to 64 characters and models up to 80.
        int maximum = "serial".equals(kind) ? 64 : 80;
        return v.length() <= maximum ? v : null;
    }
}
