/*
 * The one text encoding of the app: assets, bridge envelopes, gateway answers and sealed passes
 * are all UTF-8.
 */
package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Encodings {
    public static final Charset charset = StandardCharsets.UTF_8;

    private Encodings() {
    }
}
