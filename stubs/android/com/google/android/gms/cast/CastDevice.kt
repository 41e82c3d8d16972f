// Stand-in for Google Play services Cast (com.google.android.gms.cast.CastDevice): the pretend receiver device's name.
package com.google.android.gms.cast

class CastDevice(val friendlyName: String)
