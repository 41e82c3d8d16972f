/*
 * Chooses the TV app's root screen from account state: a loading screen until the account manager
 * is initialized, a QR sign-in screen while signed out, a sync screen while a signed-in profile is
 * being hydrated, and the main TV screen after that. Three effects drive these phases in order.
 * The first creates a login session, the second waits for it to be approved and passes the result
 * to the account manager, and the third links the account locally, fills an empty profile library
 * from the cloud and adds remote plugins. The remembered state variables are shared between these
 * effects and the branching UI.
 */
package com.oblafen.streamforge.tv

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.oblafen.streamforge.R
import com.oblafen.streamforge.auth.AccountManager
import com.oblafen.streamforge.library.LibraryAccountBridge
import com.oblafen.streamforge.library.LibraryManager
import com.oblafen.streamforge.stremio.PluginSyncManager
import com.oblafen.streamforge.stremio.StremioClient
import com.oblafen.streamforge.update.AppUpdateManager

/**
 * Root composable. Account state comes from the manager's state flow, so every change to it
 * recomposes this function and can restart the keyed effects below.
 */
@Composable
fun StreamForgeTvRoot(
    activity: Activity,
    updateManager: AppUpdateManager,
    stremio: StremioClient,
    libraryManager: LibraryManager,
    accountManager: AccountManager,
) {
    val accountState by accountManager.state.collectAsState()
    val context = LocalContext.current
    // Has no remember keys, so one login client lives for the whole time this composable stays in
    // the composition.
    val loginClient = remember { TvLoginClient() }
    // Rebuilt only when the context or library manager changes. It is given the application
    // context, so it does not hold the Activity.
    val accountBridge = remember(context, libraryManager) {
        LibraryAccountBridge(context.applicationContext, libraryManager)
    }
    val cloudSync = remember(context, libraryManager) {
        TvCloudSync(context.applicationContext, libraryManager)
    }
    val pluginSync = remember(context) { PluginSyncManager(context.applicationContext) }
    var loginSession by remember { mutableStateOf<TvLoginSession?>(null) }
    var loginError by remember { mutableStateOf<String?>(null) }
    // Used only as an effect key. Incrementing it is how the retry button makes the first effect
    // run again.
    var loginAttempt by remember { mutableStateOf(0) }
    var hydrating by remember { mutableStateOf(false) }
    // Profile id of the last finished hydration, so a re-run of the hydration effect for the same
    // profile does nothing.
    var hydrationDoneFor by remember { mutableStateOf<String?>(null) }
    var hydrationError by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(accountState.initialized, accountState.signedIn, loginAttempt) {
        // Starts a session only when initialized, signed out and holding none. On retry, onRetry
        // clears the session before bumping the attempt counter (for example from 0 to 1), so this
        // guard lets a fresh start through.
        if (!accountState.initialized || accountState.signedIn || loginSession != null) return@LaunchedEffect
        val result = loginClient.start()
        // On success this stores the session and clears the error. On failure the session becomes
        // null and the exception message becomes the error.
        loginSession = result.getOrNull()
        loginError = result.exceptionOrNull()?.message
    }

    // Keyed on the session, so a new session cancels the wait on the old one. Once signedIn turns
    // true, the effect re-runs, drops the used session (a later sign-out then starts a fresh code)
    // and returns without waiting again.
    LaunchedEffect(loginSession, accountState.signedIn) {
        val session = loginSession ?: return@LaunchedEffect
        if (accountState.signedIn) {
            loginSession = null
            return@LaunchedEffect
        }
        // Suspends until the session is approved or fails. A change of key cancels this wait.
        loginClient.waitForApproval(session)
            .onSuccess { approved ->
                val accepted = accountManager.acceptPasskeySession(approved)
                // When accepting fails, the account manager's own error is shown, or a fixed
                // message if it has none.
                if (!accepted) loginError = accountManager.state.value.error ?: "TV login could not be completed"
            }
            .onFailure { loginError = it.message }
    }

    // Links the signed-in account locally and pulls library data and plugins once per profile.
    LaunchedEffect(accountState.signedIn, accountState.accountId, accountState.activeProfileId) {
        val accountId = accountState.accountId
        val profileId = accountState.activeProfileId
        val displayName = accountState.displayName
        // All four values must be present, because linking needs the display name as well as the
        // ids.
        if (!accountState.signedIn || accountId == null || profileId == null || displayName == null) return@LaunchedEffect
        // Skips when this profile is already hydrated or when a run is marked in progress.
        if (hydrationDoneFor == profileId || hydrating) return@LaunchedEffect
        hydrating = true
        hydrationError = null
        // Reset in finally, so a run cancelled by a key change (sign-out, another profile) does not
        // leave the sync screen up.
        try {
            // The first sign-in on this device links the account. Later sign-ins only sync the
            // profile list and active profile.
            if (!accountBridge.isLinkedTo(accountId)) {
                accountBridge.linkAccount(accountId, displayName, accountState.profiles, profileId)
            } else {
                accountBridge.syncProfiles(accountId, displayName, accountState.profiles, profileId)
            }
            // Cloud data is pulled only into a profile with no local library data. A failure is
            // kept as a warning and does not stop the plugin step.
            if (!accountBridge.hasLocalLibraryData(profileId)) {
                cloudSync.hydrateFreshProfile(profileId).onFailure { hydrationError = it.message }
            }
            // Each returned plugin URL is added as an addon. A failure here is ignored.
            pluginSync.downloadRemotePlugins().onSuccess { urls -> urls.forEach(stremio::addAddon) }
            // Set only after every step has finished, so a cancelled run is repeated next time. A
            // hydration failure still counts as done.
            hydrationDoneFor = profileId
        } finally {
            hydrating = false
        }
    }

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = TvAccent,
            onPrimary = Color.White,
            background = TvBackground,
            onBackground = Color.White,
            surface = TvPanel,
            onSurface = Color.White,
        )
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = TvBackground) {
            // The order of these checks matters. Initialization is checked first, then sign-in,
            // then hydration, so the main screen appears only once all three are settled.
            if (!accountState.initialized) {
                LoadingTv("Starting Cinemize…")
            } else if (!accountState.signedIn) {
                TvQrSignIn(
                    session = loginSession,
                    error = loginError,
                    onRetry = {
                        loginSession = null
                        loginError = null
                        loginAttempt++
                    },
                )
            } else if (hydrating) {
                LoadingTv("Syncing your Cinemize account and plugins…")
            } else {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    StreamForgeTvScreen(
                        stremio = stremio,
                        libraryManager = libraryManager,
                        accountManager = accountManager,
                        updateManager = updateManager,
                    )
                    // The warning sits over the bottom of the main screen. It stays until the next
                    // hydration run resets the error.
                    hydrationError?.let { error ->
                        Text(
                            text = "Sync warning: $error",
                            modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
                            color = Color(0xFFFFB0B0),
                        )
                    }
                    // Drawn last in the Box, so the update overlay sits above the main screen and
                    // the warning.
                    TvAppUpdateOverlay(activity, updateManager, accountState.signedIn)
                }
            }
        }
    }
}

/**
 * Full-screen spinner centered above a message, used for both startup and syncing.
 */
@Composable
private fun LoadingTv(message: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator()
        Spacer(modifier = Modifier.height(18.dp))
        Text(message, color = Color.White, fontSize = 20.sp)
    }
}

/**
 * Shows one of three states. With a session, it shows the QR code and the text code. Without a
 * session or an error, it shows a spinner. With an error, it shows the message and a retry button,
 * which can appear next to a live session when approval fails.
 */
@Composable
private fun TvQrSignIn(session: TvLoginSession?, error: String?, onRetry: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 100.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        if (session != null) {
            // Keyed on the approve URL, so the QR is encoded once per session rather than on every
            // recomposition. The bitmap is 520 pixels square and is scaled into a 320 dp image.
            val qr = remember(session.approveUrl) { qrBitmap(session.approveUrl, 520) }
            Image(
                bitmap = qr.asImageBitmap(),
                contentDescription = "Cinemize TV login QR code",
                modifier = Modifier
                    .size(320.dp)
                    .background(Color.White)
                    .padding(10.dp),
            )
            // The gap is added only when the QR is shown, so the text column stays centered
            // without it.
            Spacer(modifier = Modifier.width(54.dp))
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Image(
                    painter = painterResource(id = R.drawable.cinemize_icon_login),
                    contentDescription = "Cinemize",
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(TvBackground),
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Cinemize", color = Color.White, fontSize = 42.sp, fontWeight = FontWeight.Black)
                    Text("Cinemize your movie night", color = Color(0xFFD0D6DE), fontSize = 20.sp)
                }
            }
            Text("Scan with your phone to sign in", color = Color(0xFFD0D6DE), fontSize = 22.sp)
            if (session != null) {
                Text("Code", color = TvMuted, fontSize = 16.sp)
                Text(session.code, color = Color.White, fontSize = 38.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp)
                Text(
                    "After you approve the login on your phone, this TV will sign in automatically.",
                    color = Color(0xFFC4CCD6),
                    fontSize = 17.sp,
                )
            } else if (error == null) {
                CircularProgressIndicator()
                Text("Creating secure TV login…", color = Color.White)
            }
            if (error != null) {
                Text(error, color = Color(0xFFFFA0A0), fontSize = 17.sp)
                // Retry clears both the session and the error, so the screen falls back to the
                // spinner while a new session is created.
                Button(onClick = onRetry) { Text("Retry") }
            }
        }
    }
}

/**
 * Encodes the value as a size-by-size QR bit matrix and turns it into an opaque bitmap. Set
 * modules become black and all other modules become white.
 */
private fun qrBitmap(value: String, size: Int): Bitmap {
    val matrix = QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
        // Pixels are stored row by row. With size 520, the pixel at x = 3, y = 2 lands at index 2
        // × 520 + 3 = 1043, out of 270,400 in total.
        val offset = y * size
        for (x in 0 until size) {
            // The bit matrix is indexed column first and then row, which is the opposite of the
            // pixel array's layout.
            pixels[offset + x] = if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        }
    }
    // Builds the bitmap directly from the packed ARGB colors, with a row width equal to size.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
