package com.oblafen.streamforge.auth

/**
 * The account as the app currently knows it. restored stays false until the first restore attempt
 * finishes; readers that ask for initialized, signedIn or error get the same values.
 */
data class AccountState(
    val restored: Boolean = false,
    val loading: Boolean = false,
    val isSignedIn: Boolean = false,
    val accountId: String? = null,
    val email: String? = null,
    val displayName: String? = null,
    val profiles: List<AccountProfile> = emptyList(),
    val activeProfileId: String? = null,
    val errorMessage: String? = null,
) {
    val initialized: Boolean get() = restored
    val signedIn: Boolean get() = isSignedIn
    val error: String? get() = errorMessage
}
