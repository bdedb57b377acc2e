// Stand-in for the Play services RemoteCall interface, which the served play-services-basement
// lacks; the one in play-services-base takes a TaskCompletionSource, so accept(Any?, Any?) can't
// override it.
package com.google.android.gms.common.api.internal

interface RemoteCall<A, B> {
    fun accept(client: A, taskSource: B)
}
