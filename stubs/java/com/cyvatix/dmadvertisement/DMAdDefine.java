// Stand-in for the maker's ad SDK (DMAdvertisement): its callback interfaces.
package com.cyvatix.dmadvertisement;

import com.cyvatix.dmadvertisement.model.DMAdUnit;

public class DMAdDefine {

    /** Result of presenting an ad. */
    public interface AdvertiseListener {
        void successBlock(DMAdUnit adUnit);

        void failureBlock(String error);
    }

    /** Result of preloading an ad; callers only react to success. */
    public interface AdvertiseLoadListener {
        void successBlock();

        default void failureBlock(String error) {
        }
    }
}
