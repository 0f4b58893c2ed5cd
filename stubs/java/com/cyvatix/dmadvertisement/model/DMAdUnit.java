// Stand-in for the maker's ad SDK (DMAdvertisement): the ad unit handed to success callbacks.
// Ads are not rebuilt, so no instance is ever handed out.
package com.cyvatix.dmadvertisement.model;

public class DMAdUnit {
}
