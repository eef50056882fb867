// Stand-in for Facebook Audience Network's Ad: an ad the listener callbacks report on.
package com.facebook.ads;

public interface Ad {
}
