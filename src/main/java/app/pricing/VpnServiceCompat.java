/*
 * Static helpers for the VPN service: one puts it in the foreground with notification id 1001 and
 * the given notification, and the other marks the builder's network as unmetered.
 */
package app.pricing;

import ai.jalrotro.blindvpn.BlindVpnService;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

public abstract class VpnServiceCompat {
    public static void startForegroundCompat(BlindVpnService service, Notification notification) {
        service.startForeground(BlindVpnService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void disableMetering(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
