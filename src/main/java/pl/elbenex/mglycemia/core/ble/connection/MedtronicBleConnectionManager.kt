package pl.elbenex.mglycemia.core.ble.connection

/**
 * Chooses the advertising mode for a (re)connect. A paired peer advertises [AdvertisingMode.RECONNECT];
 * [forceFirstPair] keeps FIRST_PAIR even when paired.
 */
fun advertisingModeFor(paired: Boolean, forceFirstPair: Boolean): AdvertisingMode =
    if (paired && !forceFirstPair) AdvertisingMode.RECONNECT else AdvertisingMode.FIRST_PAIR
