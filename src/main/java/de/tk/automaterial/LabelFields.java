package de.tk.automaterial;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LabelFields {
    /** Separator between a label word and its value: a colon, equals or hash sign, or whitespace. */
    private static final String DELIMITER = "[ \\t]*(?:[:=#][ \\t]*|[ \\t]+)";
    /** `RD`, optionally followed by `Nr.` or `Nummer`. */
    private static final String RD_PREFIX =
            "RD(?:[ \\t-]*(?:NR\\.?|NUMMER))?";
    /**
     * A spaceless serial must be 3 to 64 characters and start with a letter or digit, so "AB" is
     * rejected and "AB1" accepted.
     */
    private static final String SERIAL_VALUE =
            "[A-Z0-9][A-Z0-9_.\\-/]{2,63}";

    /** Printed RD number, possibly on the next line or split into two digit groups. */
    private static final Pattern RD = Pattern.compile(
            "(?im)\\b" + RD_PREFIX +
                    "[ \\t:=#-]*(?:\\r?\\n[ \\t]*)?" +
                    "([0-9]{3}[ \\t]+[0-9]{3,5}(?=[ \\t]*$)|[0-9]{4,16})(?![0-9A-Z])");
    /** Barcode payload that consists of an RD number only. */
    private static final Pattern RD_PAYLOAD = Pattern.compile(
            "(?i)^RD(?:[ \\t-]*(?:NR\\.?|NUMMER))?[ \\t:=#-]*([0-9]{1,32})$");
    /**
     * Joins a label that ends in a delimiter with its value on the next line, so "Serial:\nABC123"
     * becomes "Serial: ABC123" and the line-anchored patterns can match it.
     */
    private static final Pattern NEXT_LINE = Pattern.compile(
            "(?im)^([ \\t]*(?:modellbezeichnung|model(?:l|[ \\t]*(?:no\\.?|number))?|" +
                    "seriennummer|serial(?:[ \\t]*(?:number|no\\.?))?|" +
                    "s[ \\t]*/?[ \\t]*n|mac(?:[ \\t]*(?:address|addr\\.?|adresse|[1-9]))?)" +
                    "[ \\t]*[:=#])[ \\t]*\\r?\\n[ \\t]*" +
                    "([A-Z0-9][A-Z0-9_.+ /\\t:()\\-]{1,80})[ \\t]*$");
    private static final Pattern MODEL = Pattern.compile(
            "(?im)^[ \\t]*(?:modellbezeichnung|model(?:l|[ \\t]*(?:no\\.?|number))?)" +
                    DELIMITER + "([A-Z0-9][A-Z0-9 /_.+()\\-]{1,78})[ \\t]*$");
    private static final Pattern SERIAL = Pattern.compile(
            "(?im)^[ \\t]*(?:seriennummer|serial(?:[ \\t]*(?:number|no\\.?))?|" +
                    "s[ \\t]*/?[ \\t]*n)" + DELIMITER +
                    "([A-Z0-9][A-Z0-9_. /\\t-]{2,85})[ \\t]*$");
    private static final Pattern MAC = Pattern.compile(
            "(?im)^[ \\t]*MAC(?:[ \\t]*(?:ADDRESS|ADDR\\.?|ADRESSE|[1-9]))?[ \\t]*[:=#]?[ \\t]*" +
                    "([0-9a-f .:\\t-]{12,35})[ \\t]*$");
    /** Manufacturer printed as "Hersteller: X" or similar. */
    private static final Pattern MAKER = Pattern.compile(
            "(?im)^[ \\t]*(?:manufacturer|hersteller|brand|marke)[ \\t]*[:=]" +
                    "[ \\t]*([^\\p{Cntrl}]{1,80})$");
    /** Printed article code ("Herstellerbarcode", "Product Number", "P/N", ...). */
    private static final Pattern ARTICLE = Pattern.compile(
            "(?im)^[ \\t]*(?:herstellerbarcode|artikelcode|product[ \\t]*(?:code|number)|" +
                    "p[ \\t]*/[ \\t]*n|part[ \\t]*(?:no\\.?|number)|mpn)" +
                    "[ \\t]*(?:[:=#][ \\t]*|[ \\t]+)([A-Z0-9][A-Z0-9_.+\\-/]{1,255})[ \\t]*$");
    /** Labelled EAN/UPC/GTIN numbers of 8 to 14 digits. */
    private static final Pattern PUBLIC = Pattern.compile(
            "(?im)^[ \\t]*(?:EAN(?:-?13|-?8)?|UPC(?:-?A)?|GTIN)[ \\t]*" +
                    "(?:[:=#][ \\t]*|[ \\t]+)([0-9]{8,14})[ \\t]*$");
    /** Netgear GS switch model tokens such as GS724TP-300EUS. */
    private static final Pattern NETGEAR_MODEL = Pattern.compile(
            "(?i)\\b(GS[0-9]{3}[A-Z]{0,5}-[0-9]{3}[A-Z]{2,5})\\b");
    /** DrayTek Vigor model, tolerating OCR confusion of I/1 and O/0. */
    private static final Pattern VIGOR_MODEL = Pattern.compile(
            "(?i)\\bV[I1]G[O0]R[ \\t]*([0-9]{3,4}[A-Z]?)\\b");
    /** Vigor "E/N : <13 digits>" field, read as the product code. */
    private static final Pattern VIGOR_EN = Pattern.compile(
            "(?im)(?:^|[ \\t|])E[ \\t]*/[ \\t]*N[ \\t]*:[ \\t]*([0-9]{13})\\b");
    /**
     * Matches a whole line of 12 or 13 letters and digits with at least one of each, optionally
     * preceded by spaces, pipes or tildes.
     */
    private static final Pattern NETGEAR_SERIAL = Pattern.compile(
            "(?im)^[ \\t|~]*(?=[A-Z0-9]{12,13}[ \\t]*$)" +
                    "(?=[A-Z0-9]*[A-Z])(?=[A-Z0-9]*[0-9])" +
                    "([A-Z0-9]{12,13})[ \\t]*$");
    /** Unlabelled twelve-hex MAC at the start of a line. */
    private static final Pattern NETGEAR_MAC = Pattern.compile(
            "(?im)^[ \\t|~]*([A-F0-9]{12})(?=[ \\t]|$)");
    /**
     * Matches the line holding the word MAC plus up to two following lines.
     */
    private static final Pattern NETGEAR_MAC_LABEL =
            Pattern.compile("(?im)\\bMAC\\b[^\\r\\n]*(?:\\r?\\n[^\\r\\n]*){0,2}");
    /** Twelve-hex MAC anywhere inside the MAC label block. */
    private static final Pattern NETGEAR_INLINE_MAC =
            Pattern.compile("(?i)\\b[A-F0-9]{12}\\b");
    /** Thirteen-character serial mixing letters and digits. */
    private static final Pattern NETGEAR_INLINE_SERIAL = Pattern.compile(
            "(?i)\\b(?=[A-Z0-9]{13}\\b)(?=[A-Z0-9]*[A-Z])" +
                    "(?=[A-Z0-9]*[0-9])[A-Z0-9]{13}\\b");

    /**
     * "" means either not found or cleared by a conflict; the matching conflict flag tells the two
     * apart and blocks further values.
     */
    String rd = "";
    /** Printed model name. */
    String model = "";
    String serial = "";
    String mac = "";
    /** Printed article code. */
    String barcode = "";
    /** Manufacturer, from a labelled field or a recognised model family. */
    String maker = "";
    /** Public EAN/UPC/GTIN product code. */
    String gtin = "";
    /**
     * Keeps insertion order and ignores exact duplicates; option() stops adding after 32 entries.
     */
    final LinkedHashSet<String> candidates = new LinkedHashSet<>();
    /** RD readings found in the text, offered as suggestions. */
    RdHandwriting.Picks rdSuggestions = new RdHandwriting.Picks();
    /**
     * Once set, printed RD readings in accept() are skipped, so a barcode RD takes precedence.
     */
    private boolean rdFromBarcode;

    /** RD number read from an RD-only barcode, or "" if none or conflicting. */
    String barcodeRd() {
        return rdFromBarcode && !rdConflict ? rd : "";
    }
    private boolean rdConflict;
    private boolean modelConflict;
    private boolean serialConflict;
    private boolean macConflict;
    private boolean makerConflict;
    private boolean barcodeConflict;
    private boolean gtinConflict;
    /** A barcode carried a Netgear model token only. */
    private boolean netgearModelBarcode;
    /**
     * Once true, offerSerial and offerMac ignore all input.
     */
    private boolean verifiedStack;
    byte[] rdPreview;
    int decodedCount;

    /**
     * Trims the value and collapses runs of spaces and tabs, so " AB \t 12 " becomes "AB 12".
     */
    private static String value(Matcher matcher) {
        return matcher.group(1).trim().replaceAll("[ \\t]+", " ");
    }

    /**
     * Drops empty text, text over 256 characters and text with control characters.
     */
    private static void option(LinkedHashSet<String> values, String text) {
        if (!text.isEmpty() && text.length() <= 256 && values.size() < 32
                && text.codePoints().noneMatch(Character::isISOControl)) values.add(text);
    }

    /** Conflicting values are cleared and kept as candidates. */
    private void offerModel(String text) {
        if (modelConflict) {
            option(candidates, text);
            return;
        }
        if (model.isEmpty()) model = text;
        else if (!model.equalsIgnoreCase(text)) {
            option(candidates, model); option(candidates, text);
            model = ""; modelConflict = true;
        }
    }

    /** Ignored once a verified serial is set; conflicts become candidates. */
    private void offerSerial(String text) {
        if (verifiedStack) return;
        if (serialConflict) {
            option(candidates, text); return;
        }
        if (serial.isEmpty()) serial = text;
        else if (!serial.equalsIgnoreCase(text)) {
            option(candidates, serial); option(candidates, text);
            serial = ""; serialConflict = true;
        }
    }

    /** Ignored once a verified MAC is set or for null/empty input; conflicts become candidates. */
    private void offerMac(String text) {
        if (verifiedStack || text == null || text.isEmpty()) return;
        if (macConflict) {
            option(candidates, text); return;
        }
        if (mac.isEmpty()) mac = text;
        else if (!mac.equals(text)) {
            option(candidates, mac); option(candidates, text);
            mac = ""; macConflict = true;
        }
    }

    private void offerArticle(String text) {
        if (barcodeConflict) {
            option(candidates, text);
            return;
        }
        if (barcode.isEmpty()) barcode = text;
        else if (!barcode.equalsIgnoreCase(text)) {
            option(candidates, barcode); option(candidates, text);
            barcode = ""; barcodeConflict = true;
        }
    }

    /** Codes that differ only in leading zeros count as the same product. */
    private void offerProduct(String text) {
        if (text.isEmpty()) return;
        if (gtinConflict) {
            option(candidates, text); return;
        }
        if (gtin.isEmpty()) gtin = text;
        else if (!gtin.equals(text)) {
            // "04012345678901" and "4012345678901" count as equal; the first value is kept.
            if (gtin.replaceFirst("^0+", "").equals(
                    text.replaceFirst("^0+", ""))) return;
            option(candidates, gtin); option(candidates, text);
            gtin = ""; gtinConflict = true;
        }
    }

    void accept(String text) {
        if (text == null) return;
        // Must run before the matchers are created, since they read the joined text.
        text = NEXT_LINE.matcher(text).replaceAll("$1 $2");
        Matcher rd = RD.matcher(text);
        Matcher model = MODEL.matcher(text);
        Matcher serial = SERIAL.matcher(text);
        Matcher mac = MAC.matcher(text);
        Matcher maker = MAKER.matcher(text);
        Matcher barcode = ARTICLE.matcher(text);
        Matcher gtin = PUBLIC.matcher(text);
        // Unlike the other fields, a maker conflict adds no candidates; the loop stops at the
        // first conflict.
        while (maker.find() && !makerConflict) {
            String result = value(maker);
            if (this.maker.isEmpty()) this.maker = result;
            else if (!this.maker.equalsIgnoreCase(result)) {
                this.maker = ""; makerConflict = true;
            }
        }
        while (!rdFromBarcode && rd.find()) {
            // Repeated identical RD numbers are no conflict.
            String candidate = rd.group(1).replaceAll("[ \t]", "");
            if (candidate.length() > 16) continue;
            String result = "RD" + candidate;
            // Every reading becomes a suggestion, even after a conflict.
            rdSuggestions.offer(result);
            if (rdConflict) continue;
            if (this.rd.isEmpty()) this.rd = result;
            else if (!this.rd.equals(result)) {
                this.rd = ""; rdConflict = true;
            }
        }
        while (model.find()) offerModel(value(model));
        // A serial containing spaces is never offered in its own spelling; the matching
        // candidate's spelling is used.
        serialOption:
        while (serial.find()) {
            String result = value(serial);
            String spaceless = result.replace(" ", "");
            if (result.indexOf(' ') >= 0) {
                // A serial with spaces is only accepted when its space-free
                // form is already a candidate.
                for (String candidate : candidates)
                    if (candidate.equalsIgnoreCase(spaceless)) {
                        offerSerial(candidate); continue serialOption;
                    }
                continue;
            }
            if (result.matches("(?i)" + SERIAL_VALUE)) offerSerial(result);
        }
        while (mac.find()) offerMac(mac(value(mac).replace(" ", "")));
        while (barcode.find()) offerArticle(value(barcode));
        while (gtin.find()) offerProduct(DeviceCodes.gtin(value(gtin)));

        Matcher netgearModel = NETGEAR_MODEL.matcher(text);
        Matcher vigorModel = VIGOR_MODEL.matcher(text);
        // Unless it is still unset and unconflicted, the maker is left alone. A barcode that
        // carried only a model token in an earlier call is enough to set it here.
        boolean netgear = netgearModel.find();
        if (netgear || netgearModelBarcode) {
            if (netgear) offerModel(netgearModel.group(1).toUpperCase(Locale.ROOT));
            if (this.maker.isEmpty() && !makerConflict && (netgearModelBarcode
                    || text.toUpperCase(Locale.ROOT).contains("NETGEAR")))
                this.maker = "NETGEAR";
            if (this.maker.equalsIgnoreCase("NETGEAR")) {
                // Unlabelled lines: twelve hex digits (not all decimal) as MAC,
                // other mixed letter/digit tokens as serial.
                Matcher gsMac = NETGEAR_MAC.matcher(text);
                while (gsMac.find()) {
                    String raw = gsMac.group(1);
                    // All-decimal tokens are never taken as a MAC.
                    if (!raw.matches("[0-9]+")) offerMac(mac(raw));
                }
                Matcher gsSerial = NETGEAR_SERIAL.matcher(text);
                while (gsSerial.find()) {
                    String raw = gsSerial.group(1);
                    // Twelve-hex tokens are skipped here because the MAC pass above already
                    // handles them; 13-character tokens always qualify.
                    if (!raw.matches("(?i)[0-9a-f]{12}")) offerSerial(raw);
                }
                // GS724TP label: look for the MAC inside the MAC label block
                // and for the serial in the lines just above it.
                if (netgearModelBarcode && this.model.matches("GS724TP-[23]00[A-Z]{2,5}")
                        && !this.gtin.isEmpty()) {
                    // Runs only for a GS724TP-200 or -300 model that came with a model-only
                    // barcode, and only after a product code is known.
                    Matcher macAnchor = NETGEAR_MAC_LABEL.matcher(text);
                    if (macAnchor.find()) {
                        Matcher hex = NETGEAR_INLINE_MAC.matcher(macAnchor.group());
                        while (hex.find())
                            if (!hex.group().matches("[0-9]+"))
                                offerMac(mac(hex.group()));
                        // The S/N sits on one of the two lines above the MAC.
                        int start = text.lastIndexOf('\n',
                                Math.max(0, macAnchor.start() - 1));
                        // With "SN1\nSN2\nMAC ..." the window is "SN2\n", the line just above MAC.
                        // If MAC follows other text on its line, that leading text is included
                        // too. With no newline before it, the window starts at 0.
                        start = text.lastIndexOf('\n', Math.max(0, start - 1));
                        Matcher snLine = NETGEAR_INLINE_SERIAL.matcher(
                                text.substring(Math.max(0, start + 1),
                                        macAnchor.start()));
                        while (snLine.find()) offerSerial(snLine.group());
                    }
                }
            }
        }

        // Checked independently of the GS branch, so one text can offer both model families and
        // produce a model conflict.
        if (vigorModel.find()) {
            offerModel("Vigor " + vigorModel.group(1).toUpperCase(Locale.ROOT));
            if (this.maker.isEmpty() && !makerConflict) this.maker = "DrayTek";
            Matcher vigorPno = VIGOR_EN.matcher(text);
            while (vigorPno.find())
                offerProduct(DeviceCodes.gtin(vigorPno.group(1)));
        }
    }

    /**
     * Sets a serial and MAC verified by the caller; later label readings
     * no longer change them.
     */
    void acceptVerifiedStack(String serial, String mac) {
        // Conflict flags are cleared, but values already moved into candidates stay there.
        verifiedStack = true;
        this.serial = serial;
        this.mac = mac;
        serialConflict = false;
        macConflict = false;
    }

    boolean conflictingRd() { return rdConflict; }

    /**
     * An RD conflict counts here only when a barcode supplied the RD.
     */
    boolean conflictingBarcodeRd() { return rdFromBarcode && rdConflict; }

    /**
     * Article and product codes count through vendor().
     */
    boolean usable() {
        return !rd.isEmpty() || !model.isEmpty() || !serial.isEmpty()
                || !mac.isEmpty() || !maker.isEmpty() || !vendor().isEmpty()
                || !candidates.isEmpty();
    }

    void acceptBarcode(String text) { acceptBarcode(text, ""); }

    void acceptBarcode(String text, String zxingFormat) {
        if (text == null) return;
        text = text.trim();
        Matcher rd = RD_PAYLOAD.matcher(text);
        // The first RD barcode replaces any printed RD and clears a printed conflict. A later
        // barcode with a different RD sets the conflict, and barcodeRd() then returns "".
        if (rd.matches()) {
            String result = "RD" + rd.group(1);
            if (!rdFromBarcode) {
                rdFromBarcode = true;
                rdConflict = false;
                this.rd = result;
            } else if (!rdConflict && !this.rd.equals(result)) {
                this.rd = "";
                rdConflict = true;
            }
            return;
        }

        // Checked before the GS1 and format tests, so these payloads never become candidates.
        if (text.matches("(?is)([a-z][a-z0-9+.-]*://|FZLOAD1:|FZDISPO1:|WIFI:|BEGIN:).*"))
            return; // URL, Wi-Fi, vCard and similar structured payloads are ignored.
        // GS1 payloads are recognized by a leading bracketed application identifier or the "]d2"
        // symbology prefix.
        if (text.startsWith("(01)") || text.startsWith("(21)")
                || text.startsWith("(240)") || text.startsWith("]d2")) {
            // GS1 data: product code, serial and model from their fields.
            offerProduct(DeviceCodes.gtin(text));
            String serial = DeviceCodes.metadata("serial", text);
            if (serial != null) offerSerial(serial);
            String model = DeviceCodes.metadata("model", text);
            if (model != null) offerModel(model);
            return;
        }

        // Product barcode formats are read as product codes.
        if (DeviceCodes.productFormat(zxingFormat)) {
            offerProduct(DeviceCodes.gtin(text));
            return;
        }

        // The flag also affects later accept() calls, where it allows the maker guess and the
        // GS724TP block search.
        if (NETGEAR_MODEL.matcher(text).matches()) {
            netgearModelBarcode = true;
            offerModel(text.toUpperCase(Locale.ROOT));
            return;
        }

        // Labelled fields packed into one payload, separated by semicolons.
        String labeled = text.replace(';', '\n');
        if (MODEL.matcher(labeled).find() || SERIAL.matcher(labeled).find()
                || MAC.matcher(labeled).find() || MAKER.matcher(labeled).find()
                || ARTICLE.matcher(labeled).find() || PUBLIC.matcher(labeled).find()) {
            accept(labeled);
            return;
        }

        // A MAC with separators; twelve plain hex digits stay an unassigned code.
        String candidateMac = mac(text);
        // An empty payload yields "" here, and option() then drops it as well.
        if (candidateMac != null && !candidateMac.isEmpty()
                && !text.matches("(?i)[0-9a-f]{12}")) {
            offerMac(candidateMac);
            return;
        }
        // Anything else remains an unassigned choice.
        option(candidates, text);
    }

    /**
     * Skips any value already assigned to a field. MACs are compared in normalized form, so
     * "00-11-22-33-44-55" is hidden when the MAC is "00:11:22:33:44:55".
     */
    ArrayList<String> unassigned() {
        ArrayList<String> result = new ArrayList<>();
        LinkedHashSet<String> source = new LinkedHashSet<>(candidates);
        // An article code that differs from the product code is offered as a choice.
        if (!gtin.isEmpty() && !barcode.isEmpty() && !gtin.equals(barcode))
            source.add(barcode);
        for (String value : source) {
            if (!value.equalsIgnoreCase(serial) && !value.equalsIgnoreCase(model)
                    && !value.equalsIgnoreCase(maker)
                    && !value.equalsIgnoreCase(vendor())
                    && !value.equalsIgnoreCase(rd)
                    && (mac.isEmpty() || !mac.equals(mac(value))))
                result.add(value);
        }
        return result;
    }

    /**
     * The product code takes precedence over the article code.
     */
    String vendor() { return gtin.isEmpty() ? barcode : gtin; }

    /** Normalizes a MAC to colon-separated upper case; "" for blank input, null if not a MAC. */
    static String mac(String text) {
        text = text.trim();
        if (text.isEmpty()) return "";
        // Mixed separators such as "00:11-22:33:44:55" do not match and return null.
        if (!text.matches("(?i)(?:[0-9a-f]{12}|(?:[0-9a-f]{2}:){5}[0-9a-f]{2}|" +
                "(?:[0-9a-f]{2}-){5}[0-9a-f]{2}|(?:[0-9a-f]{4}\\.){2}[0-9a-f]{4})"))
            return null;
        // "0011.2233.4455" becomes "00:11:22:33:44:55".
        String hex = text.toUpperCase(Locale.ROOT).replaceAll("[.:-]", "");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) result.append(':');
            result.append(hex, i, i + 2);
        }
        return result.toString();
    }
}
