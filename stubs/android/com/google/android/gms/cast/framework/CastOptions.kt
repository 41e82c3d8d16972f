// Stand-in for the Cast framework (com.google.android.gms.cast.framework.CastOptions): which receiver app to launch.
package com.google.android.gms.cast.framework

class CastOptions private constructor(val receiverApplicationId: String) {
    class Builder {
        private var receiverApplicationId = ""

        fun setReceiverApplicationId(value: String) = apply { receiverApplicationId = value }
        fun build() = CastOptions(receiverApplicationId)
    }
}
