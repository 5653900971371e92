// Stand-in for AMap's search SDK (com.amap.api.services); reverse geocoding goes to the device's
// android.location.Geocoder instead of AMap's servers. Not the real SDK.
package com.amap.api.services.geocoder;

/** The answer to a forward (name to point) search, which this stand-in never runs. */
public class GeocodeResult {
}
