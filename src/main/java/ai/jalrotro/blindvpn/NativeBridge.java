/*
 * Loads the blindvpn_android native library once at class init and records in libraryLoaded
 * whether it loaded.
 */
package ai.jalrotro.blindvpn;

public final class NativeBridge {
    public static final boolean libraryLoaded;

    public static final NativeBridge instance;

    static {
        NativeBridge nativeBridge = new NativeBridge();
        instance = nativeBridge;
        boolean loaded = false;
        try {
            System.loadLibrary("blindvpn_android");
            loaded = true;
        } catch (UnsatisfiedLinkError unused) {
        }
        libraryLoaded = loaded;
    }

    public final native boolean nativeCheckEnvelopeBounds(byte[] envelope);
}
