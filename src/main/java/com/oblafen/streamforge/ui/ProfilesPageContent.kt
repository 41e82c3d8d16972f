/*
 * Renders a two-step password-reset form, choosing the step from the caller's resetCodeSent flag:
 * first an email field, then a code field and two password fields. Each field shows a snapshot of
 * its MutableState and writes edits straight back into that state, so the caller owns every value
 * and decides when to flip the step flag. Both password fields read and write one shared
 * visibility flag.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun ProfilesPageContent(
    resetCodeSent: MutableState<Boolean>,
    resetEmail: MutableState<String>,
    resetCode: MutableState<String>,
    resetNewPassword: MutableState<String>,
    resetPasswordVisible: MutableState<Boolean>,
    resetConfirmPassword: MutableState<String>,
) {
    // component1() reads each state's value during composition, so a change to any of these states
    // recomposes the form with the new snapshot.
    val codeSent = resetCodeSent.component1()
    val email = resetEmail.component1()
    val code = resetCode.component1()
    val newPassword = resetNewPassword.component1()
    val passwordVisible = resetPasswordVisible.component1()
    val confirmPassword = resetConfirmPassword.component1()
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the email step is shown until the caller sets resetCodeSent to true; flipping it
        // back hides the code and password fields without clearing their values.
        if (!codeSent) {
            Text(
                text = "Enter the account email. Cinemize will send a six-digit code.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = email,
                onValueChange = { resetEmail.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email address") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
            )
        } else {
            // The email is trimmed only for display; the stored value keeps any surrounding
            // spaces.
            Text(
                text = "Enter the code sent to ${email.trim()} and choose a new password.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Input is reduced to digits and capped at six characters before storing, so typing or
            // pasting "12a-3456789" stores "123456".
            OutlinedTextField(
                value = code,
                onValueChange = { value ->
                    resetCode.value = value.filter { it.isDigit() }.take(6)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Six-digit code") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // Both password fields pass the same flag, so toggling visibility on either field
            // shows or hides both.
            PasswordEntryField(
                value = newPassword,
                onValueChange = { resetNewPassword.value = it },
                label = "New password",
                visible = passwordVisible,
                onVisibleChange = { resetPasswordVisible.value = it },
                modifier = Modifier.fillMaxWidth(),
            )
            // The error state appears only once something is typed and it differs from the new
            // password, so an empty confirmation is never flagged.
            PasswordEntryField(
                value = confirmPassword,
                onValueChange = { resetConfirmPassword.value = it },
                label = "Confirm new password",
                visible = passwordVisible,
                onVisibleChange = { resetPasswordVisible.value = it },
                modifier = Modifier.fillMaxWidth(),
                isError = confirmPassword.isNotEmpty() && confirmPassword != newPassword,
            )
        }
    }
}
