// Stand-in for the Cast framework (com.google.android.gms.cast.framework.SessionProvider): a provider of sessions
// other than Cast ones; the pretend device offers none.
package com.google.android.gms.cast.framework

abstract class SessionProvider
