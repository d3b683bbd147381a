/*
 * Stand-in for the OS's VPN interface: a Robolectric shadow of VpnService.Builder (registered in
 * robolectric.properties). Under Robolectric the builder's address, route and DNS calls can't run
 * (InetAddress.parseNumericAddress is missing), so they are taken here, and establish() gives a
 * real descriptor, /dev/null opened for reading and writing, in place of a TUN device.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
