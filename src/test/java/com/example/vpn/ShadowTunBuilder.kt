/*
 * Stand-in for the platform's TUN device, which Robolectric lacks: VpnService.Builder.establish()
 * would ask the system's VPN manager for a kernel interface, so here it hands back one end of a
 * pipe. Everything else the service does with the builder runs on the real Android class.
 */
package com.example.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
