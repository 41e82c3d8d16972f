// Stand-in for Google Play services (com.google.android.gms.common.images.WebImage): an image by URL.
package com.google.android.gms.common.images

import android.net.Uri

class WebImage(val url: Uri)
