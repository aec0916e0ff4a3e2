/* Stand-in for the old AdMob SDK (not served here): what an ad callback is handed. */
package com.google.ads;

public interface Ad {
}
