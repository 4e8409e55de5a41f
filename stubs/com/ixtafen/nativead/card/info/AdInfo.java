// Stand-in for the ad of a native-ad card (library not otherwise used): the card listener
// notifiers only pass it on.
package com.ixtafen.nativead.card.info;

public class AdInfo {
}
