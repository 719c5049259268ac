package de.tk.automaterial;

import android.net.Network;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's network under Robolectric: a connection on a Network is the JVM's own. */
@Implements(Network.class)
public class NetworkShadow {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException { return url.openConnection(); }
}
