/*
 * Lays out the account page as one lazy column whose items switch on accountState.signedIn. Signed
 * out, it shows mode chips, credential fields, submit, passkey sign-in and an inline
 * password-reset form; signed in, it shows the account card, the profile list and creation,
 * library sync, a new passkey, password change, sign out and deletion. Every field and form flag
 * is remembered MutableState owned by ProfilesPage and handed to item builders that read and write
 * it, and network calls run in the composition's coroutine scope. accountState.error is appended
 * after either branch, and the shared form pieces (PasswordEntryField, ProfilesPageForm,
 * ProfileCardContent) follow the page.
 */
package com.oblafen.streamforge.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.auth.AccountState
import com.oblafen.streamforge.auth.PasskeyClient
import com.oblafen.streamforge.library.AccountLibrarySync
import com.oblafen.streamforge.library.LibraryAccountBridge
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.library.LibraryState
import kotlinx.coroutines.launch

/**
 * The account page: signed out, sign in or create an account (password or passkey, with a password
 * reset); signed in, the account, its profiles (switch, delete, create), library sync, a new passkey,
 * password change, sign out and account deletion. It is also the gate the screen shows first when
 * nothing can be kept yet.
 */
@Composable
internal fun ProfilesPage(
    modifier: Modifier,
    library: LibraryManager,
    libraryState: LibraryState,
    accounts: AccountManager,
    accountState: AccountState,
    bridge: LibraryAccountBridge,
) {
    val context = LocalContext.current
    // The safe cast yields null instead of throwing when the page is hosted outside an Activity,
    // and that possibly null value is what the passkey items receive.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    // remember keeps one PasskeyClient across recompositions, so the sign-in item and the
    // new-passkey item use the same instance.
    val passkeyClient = remember { PasskeyClient() }
    // Starts on SIGN_IN; the chips below switch it, and CREATE_ACCOUNT adds the display-name
    // field.
    val mode = remember { mutableStateOf(AccountMode.SIGN_IN) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // This one flag is read by the sign-in field and by every field of the password-change and
    // deletion forms, so tapping the eye on any of them reveals or hides all of them together.
    val passwordVisible = remember { mutableStateOf(false) }
    val displayName = remember { mutableStateOf("") }
    // Rendered only in the signed-out notice list below, although the signed-in passkey item also
    // receives it.
    val passkeyNotice = remember { mutableStateOf<String?>(null) }
    val showResetDialog = remember { mutableStateOf(false) }
    val resetCodeSent = remember { mutableStateOf(false) }
    // Seeded from the sign-in email when the reset form is opened, then edited on its own.
    val resetEmail = remember { mutableStateOf("") }
    val resetCode = remember { mutableStateOf("") }
    val resetNewPassword = remember { mutableStateOf("") }
    val resetConfirmPassword = remember { mutableStateOf("") }
    val resetPasswordVisible = remember { mutableStateOf(false) }
    val resetNotice = remember { mutableStateOf<String?>(null) }
    val profileName = remember { mutableStateOf("") }
    // True while a sync is running; it disables the sync button and changes its label.
    val syncing = remember { mutableStateOf(false) }
    val showPasswordDialog = remember { mutableStateOf(false) }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val deletePassword = remember { mutableStateOf("") }

    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The heading follows the sign-in state, so it changes as soon as accountState does.
        item { Text(if (accountState.signedIn) "Account and profiles" else "Cinemize account", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black) }
        if (!accountState.signedIn) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AccountMode.entries.forEach { choice ->
                        FilterChip(
                            selected = mode.value == choice,
                            onClick = { mode.value = choice },
                            label = { Text(if (choice == AccountMode.SIGN_IN) "I have an account" else "New account") },
                        )
                    }
                }
            }
            item { with(ProfilesPageEmailField(email)) { invoke() } }
            item { with(ProfilesPagePasswordField(password, passwordVisible)) { invoke() } }
            // The display-name field only exists while creating an account, so switching back to
            // SIGN_IN removes it but keeps its text in displayName.
            if (mode.value == AccountMode.CREATE_ACCOUNT) item { with(ProfilesPageDisplayNameField(displayName)) { invoke() } }
            item { with(ProfilesPageSubmitButton(accountState, scope, accounts, email, password, mode, displayName)) { invoke() } }
            item { ProfilesPageSignInItem(activity, accountState, scope, accounts, passkeyClient, passkeyNotice)(this) }
            item {
                // Opening the reset form copies the typed email so it need not be entered twice.
                TextButton(onClick = {
                    resetEmail.value = email.value
                    showResetDialog.value = true
                }) { Text("Forgot password?") }
            }
            // The reset form is an item in the list rather than a dialog, so it scrolls with the
            // page and closes by clearing showResetDialog.
            if (showResetDialog.value) item {
                ProfilesPageForm("Forgotten password") {
                    ProfilesPageContent(resetCodeSent, resetEmail, resetCode, resetNewPassword, resetPasswordVisible, resetConfirmPassword)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ProfilesPageCloseButton(accountState, showResetDialog, resetCodeSent)()
                        ProfilesPageResetContent(
                            scope, accounts, accountState, resetCodeSent, resetEmail, resetCode, resetNewPassword,
                            email, password, resetConfirmPassword, showResetDialog, resetNotice,
                        )()
                    }
                }
            }
            // listOfNotNull drops absent notices; the reset notice comes before the passkey
            // notice, and each gets its own item.
            listOfNotNull(resetNotice.value, passkeyNotice.value).forEach { notice ->
                item { Text(notice, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        } else {
            item { ProfileCardItem(accountState)(this) }
            item { Text("Profiles", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
            // items passes only an index, so the builder receives the whole profile list and picks
            // its entry by that index.
            items(accountState.profiles.size) { ProfileItemContent(accountState.profiles, accountState, accounts, bridge, scope)(this, it) }
            item { ProfileNameField(profileName)(this) }
            item { ProfileNameSubmitItem(accountState, scope, accounts, bridge, profileName)(this) }
            item {
                // Pulls and pushes this profile's library (progress, favorites, likes, watched).
                OutlinedButton(
                    onClick = {
                        val profileId = accountState.activeProfileId ?: return@OutlinedButton
                        syncing.value = true
                        scope.launch {
                            // A new AccountLibrarySync is built from the current context and
                            // library on each press; the button's enabled check already ensured an
                            // active profile exists.
                            syncProfile(AccountLibrarySync(context, library), profileId)
                            // Cleared once syncProfile returns, which re-enables the button and
                            // restores its label.
                            syncing.value = false
                        }
                    },
                    enabled = !syncing.value && accountState.activeProfileId != null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (syncing.value) "Syncing library…" else "Sync library") }
            }
            item { PasskeyButtonItem(activity, accountState, scope, accounts, passkeyClient, passkeyNotice)(this) }
            item { ShowPasswordDialogButtonItem(showPasswordDialog)(this) }
            if (showPasswordDialog.value) item {
                ProfilesPageForm("Password change") {
                    // All three fields share passwordVisible, so their text is shown or hidden
                    // together.
                    PasswordEntryField(currentPassword.value, { currentPassword.value = it }, "Current password", passwordVisible.value, { passwordVisible.value = it })
                    PasswordEntryField(newPassword.value, { newPassword.value = it }, "New password", passwordVisible.value, { passwordVisible.value = it })
                    // Flags a mismatch only once something is typed, so an empty confirm field is
                    // not shown as an error.
                    PasswordEntryField(
                        confirmPassword.value, { confirmPassword.value = it }, "Confirm new password", passwordVisible.value, { passwordVisible.value = it },
                        isError = confirmPassword.value.isNotEmpty() && confirmPassword.value != newPassword.value,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { showPasswordDialog.value = false }) { Text("Cancel") }
                        // Enabled only with a current password, a new one of at least 8 characters
                        // that equals the confirmation, and no request in flight; for example
                        // "abc12345" is long enough, "abc1234" is not.
                        Button(
                            onClick = { scope.launch { changePasswordFromProfiles(accounts, currentPassword, newPassword, confirmPassword, showPasswordDialog) } },
                            enabled = currentPassword.value.isNotEmpty() && newPassword.value.length >= 8 && newPassword.value == confirmPassword.value && !accountState.loading,
                        ) { Text("Change") }
                    }
                }
            }
            item {
                // Sign out goes through signOutAccount with both the account manager and the
                // library bridge.
                OutlinedButton(onClick = { scope.launch { signOutAccount(accounts, bridge) } }, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
            }
            item {
                TextButton(onClick = { showDeleteDialog.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Delete account", color = MaterialTheme.colorScheme.error)
                }
            }
            // The deletion form asks for the password again; it shares passwordVisible with the
            // other password fields.
            if (showDeleteDialog.value) item {
                ProfilesPageForm("Account deletion") {
                    Text("This deletes the account, its profiles and everything they keep on the server.")
                    PasswordEntryField(deletePassword.value, { deletePassword.value = it }, "Password", passwordVisible.value, { passwordVisible.value = it })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { showDeleteDialog.value = false }) { Text("Cancel") }
                        Button(
                            onClick = {
                                scope.launch {
                                    // Only a true result signs the library bridge out, clears the
                                    // typed password and closes the form; on false the form stays
                                    // open with the password as typed.
                                    if (accounts.deleteAccount(deletePassword.value)) {
                                        bridge.signOut()
                                        deletePassword.value = ""
                                        showDeleteDialog.value = false
                                    }
                                }
                            },
                            enabled = deletePassword.value.isNotEmpty() && !accountState.loading,
                        ) { Text("Delete for good") }
                    }
                }
            }
        }
        // The account error is appended after either branch, so it shows both on the sign-in form
        // and on the signed-in page.
        accountState.error?.let { message -> item { ProfilesPageMessageItem(message)(this) } }
    }
}

/** A password field whose text can be shown or hidden. */
@Composable
internal fun PasswordEntryField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    visible: Boolean,
    onVisibleChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    isError: Boolean = false,
) {
    // The text and visibility are hoisted to the caller; the field only reports changes, masks the
    // text unless visible, and asks for a password keyboard.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        isError = isError,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = { onVisibleChange(!visible) }) {
                // The icon shows what a tap will do: VisibilityOff while the text is shown,
                // Visibility while it is hidden, with a matching description.
                Icon(if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = if (visible) "Hide password" else "Show password")
            }
        },
    )
}

/** A form opened on the page (password reset, password change, account deletion). */
@Composable
private fun ProfilesPageForm(title: String, content: @Composable () -> Unit) {
    // Every inline form on the page gets the same Panel-coloured card and padding from here.
    Card(colors = CardDefaults.cardColors(containerColor = Panel)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The content is placed inside the column, so a form's fields and buttons stack with
            // 10dp between them.
            content()
        }
    }
}

/** The signed-in account at the top of the page. */
internal class ProfileCardContent(private val accountState: AccountState) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // orEmpty turns a missing display name into an empty line instead of "null".
            Text(accountState.displayName.orEmpty(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("Signed in as ${accountState.email.orEmpty()}", color = Accent)
        }
    }
}
