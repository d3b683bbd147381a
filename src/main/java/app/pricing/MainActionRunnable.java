/*
 * Runnable posted to the UI thread that runs one MainActivity action, chosen by a numeric code.
 */
package app.pricing;

import ai.jalrotro.blindvpn.MainActivity;

public final class MainActionRunnable implements Runnable {
        public final int action;
        public final MainActivity activity;
        public MainActionRunnable(MainActivity mainActivity, int category) {
            this.action = category;
            this.activity = mainActivity;
        }

        @Override
        public final void run() {
            // Codes: 0 syncs web state, 1 and 4 request VPN consent and start, 2 and 3 stop the
            // service; JsBridge posts 1 for connect, 4 and 3 for toggle, and 2 for disconnect.
            switch (this.action) {
                case 0: {
                    MainActivity.runStateSync(this.activity);
                    return;
                }
                case 1: {
                    this.activity.requestVpnConsentAndStart();
                    return;
                }
                case 2: {
                    this.activity.stopBlindVpnService();
                    return;
                }
                case 3: {
                    this.activity.stopBlindVpnService();
                    return;
                }
                case 4: {
                    this.activity.requestVpnConsentAndStart();
                    return;
                }
            }
            // Any other code falls through to starting the VPN.
            this.activity.requestVpnConsentAndStart();
        }
    }
