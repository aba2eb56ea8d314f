package app.log;

import java.util.Locale;

import org.mapsforge.core.model.LatLong;

/**
 * A full Open Location Code ("plus code", e.g. "8FVC9G8F+6X"): eight digits, the '+' separator,
 * then refinement digits; "0" pads a shorter code before the separator ("8FVC0000+"). The location
 * is the centre of the code's area. A short code (separator before position 8) needs a reference
 * place and is refused.
 */
public final class PlusCode {
    private static final String ALPHABET = "23456789CFGHJMPQRVWX";
    public final String code;

    public PlusCode(String code) {
        String c = code.trim().toUpperCase(Locale.ROOT);
        int sep = c.indexOf('+');
        if (sep != 8 || c.indexOf('+', sep + 1) != -1 || c.length() == sep + 2)
            throw new IllegalArgumentException("Not a full plus code: " + code);
        String head = c.substring(0, sep);
        int pad = head.indexOf('0');
        if (pad != -1 && (pad == 0 || pad % 2 != 0 || !head.substring(pad).matches("0+") || c.length() > sep + 1))
            throw new IllegalArgumentException("Bad padding in plus code: " + code);
        String digits = (pad == -1 ? head : head.substring(0, pad)) + c.substring(sep + 1);
        for (int i = 0; i < digits.length(); i++) {
            if (ALPHABET.indexOf(digits.charAt(i)) == -1)
                throw new IllegalArgumentException("Bad character in plus code: " + code);
        }
        // The first digits give latitude 0..180 and longitude 0..360 in 20 degree steps.
        if (ALPHABET.indexOf(digits.charAt(0)) >= 9 || ALPHABET.indexOf(digits.charAt(1)) >= 18)
            throw new IllegalArgumentException("Plus code out of range: " + code);
        this.code = c;
    }

    /** The centre of the code's area. */
    public LatLong getLatLng() {
        String digits = code.substring(0, 8).replaceAll("0+$", "") + code.substring(9);
        double south = -90.0, west = -180.0, latStep = 400.0, lngStep = 400.0;
        for (int i = 0; i < digits.length(); i++) {
            int value = ALPHABET.indexOf(digits.charAt(i));
            if (i < 10) {
                // Pairs: a latitude digit, then a longitude digit, each step a twentieth of the last.
                if (i % 2 == 0) {
                    latStep /= 20.0;
                    south += value * latStep;
                } else {
                    lngStep /= 20.0;
                    west += value * lngStep;
                }
            } else {
                // Grid refinement: 5 rows by 4 columns per digit.
                latStep /= 5.0;
                lngStep /= 4.0;
                south += (value / 4) * latStep;
                west += (value % 4) * lngStep;
            }
        }
        return new LatLong(Math.min(south + latStep / 2.0, 90.0), west + lngStep / 2.0);
    }
}
