// Replacement server (stand-in for the app's hosts), not app code: the one in-memory state every host
// shares (accounts, sessions, profiles, social graph, libraries, reviews, uploads), kept while it runs.
package stubserver

import java.io.File
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class Account(val id: String, var email: String, var displayName: String, var salt: ByteArray, var hash: ByteArray, val createdAt: Instant) {
    var lastActiveAt: Instant = createdAt
    var proEnabled = false
    val features = linkedMapOf<String, Boolean>()
    var proUpdatedAt: Instant = createdAt
}

class Profile(val id: String, val accountId: String, var name: String, var pin: String?, val handle: String, val createdAt: Instant) {
    val privacy: Obj = obj("discoverable" to true, "favorites_visibility" to "friends", "likes_visibility" to "friends",
        "ratings_visibility" to "friends", "activity_visibility" to "friends",
        "currently_watching_visibility" to "private", "history_visibility" to "private")
}

class Session(val token: String, val accountId: String, val deviceName: String, val createdAt: Instant) { var lastUsedAt: Instant = createdAt }

class Passkey(val id: String, val accountId: String, val publicKey: PublicKey, val deviceType: String?, val backedUp: Boolean, val createdAt: Instant) {
    var lastUsedAt: Instant? = null
}

class Challenge(val value: String, val kind: String, val accountId: String?, val expiresAt: Instant)

class TvCode(val code: String, val expiresAt: Instant) { var session: Obj? = null }

class FriendRequest(val id: String, val from: String, val to: String, val createdAt: Instant) { var status = "pending" }

class Notification(val id: String, val profileId: String, val kind: String, val message: String, val actor: Profile?, val media: Map<*, *>? = null, val rating: Int? = null) {
    val createdAt: Instant = Instant.now()
    var delivered = false
    var read = false
}

class SharedCollection(val id: String, val ownerProfileId: String, val localCollectionId: String, var name: String, var items: List<Any?>, var colorIndex: Int?) {
    var revision = 1L
    var updatedAt: Instant = Instant.now()
    /** member profile id -> "collaborator" | "viewer" (the owner is not listed) */
    val members = linkedMapOf<String, String>()
}

class Invite(val id: String, val documentId: String, val targetProfileId: String, val mode: String, val createdAt: Instant) { var status = "pending" }

class Snapshot { val items = linkedMapOf<String, Obj>(); var revision: Instant = Instant.now(); var version = 1L }

class Review(val profileId: String, val mediaType: String, val mediaId: String, var mediaTitle: String, var body: String, var rating: Int?, val createdAt: Instant) {
    val id: String = UUID.randomUUID().toString()
    var updatedAt: Instant = createdAt
}

class Rating(val profileId: String, val mediaType: String, val mediaId: String, var mediaTitle: String, var rating: Int, var updatedAt: Instant)

class Problem(val id: String, val title: String, val severity: String, val category: String, val summary: String, val evidence: String,
              val fixCommand: String, val versionName: String?, val source: String?, val uploadId: String) {
    val createdAt: Instant = Instant.now()
    var status = "open"
    var fixRequestedAt: Instant? = null
    var cursorRunUrl: String? = null
}

class State(val data: File) {
    val started: Instant = Instant.now()
    private val random = SecureRandom()
    val accounts = ConcurrentHashMap<String, Account>()
    val profiles = ConcurrentHashMap<String, Profile>()
    val sessions = ConcurrentHashMap<String, Session>()
    val resetCodes = ConcurrentHashMap<String, Pair<String, Instant>>()
    val passkeys = ConcurrentHashMap<String, Passkey>()
    val challenges = ConcurrentHashMap<String, Challenge>()
    val tvCodes = ConcurrentHashMap<String, TvCode>()
    /** follower profile id -> followed profile ids */
    val follows = ConcurrentHashMap<String, MutableSet<String>>()
    val friendRequests = ConcurrentHashMap<String, FriendRequest>()
    /** friendship as a sorted "a|b" pair of profile ids */
    val friendships: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val notifications = java.util.concurrent.CopyOnWriteArrayList<Notification>()
    val collections = ConcurrentHashMap<String, SharedCollection>()
    val invites = ConcurrentHashMap<String, Invite>()
    val snapshots = ConcurrentHashMap<String, Snapshot>()
    val ratings = ConcurrentHashMap<String, Rating>()
    val reviews = ConcurrentHashMap<String, Review>()
    /** profile id -> "mediaType:mediaId:videoId" -> progress item */
    val progress = ConcurrentHashMap<String, MutableMap<String, Obj>>()
    val addons = ConcurrentHashMap<String, List<String>>()
    val reports = java.util.concurrent.CopyOnWriteArrayList<Map<String, Any?>>()
    val problems = ConcurrentHashMap<String, Problem>()
    val playbackFailures = java.util.concurrent.CopyOnWriteArrayList<Map<String, Any?>>()
    val requestCounts = ConcurrentHashMap<String, Long>()
    val errorCounts = ConcurrentHashMap<String, Long>()
    val catalog: Catalog by lazy { Catalog(File(data, "catalog.json")) }

    fun log(line: String) = println("[replacement-server ${Instant.now()}] $line")
    fun count(host: String) { requestCounts.merge(host, 1L, Long::plus) }
    fun serviceError(host: String) { errorCounts.merge(host, 1L, Long::plus) }

    fun token(bytes: Int = 32): String = ByteArray(bytes).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    fun digits(n: Int): String = (1..n).joinToString("") { random.nextInt(10).toString() }

    fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded

    fun setPassword(account: Account, password: String) {
        account.salt = ByteArray(16).also(random::nextBytes)
        account.hash = hash(password, account.salt)
    }

    fun checkPassword(account: Account, password: String): Boolean = MessageDigest.isEqual(hash(password, account.salt), account.hash)

    fun accountByEmail(email: String): Account? = accounts.values.firstOrNull { it.email.equals(email.trim(), true) }

    fun accountFor(token: String?): Account? {
        val session = sessions[token ?: return null] ?: return null
        session.lastUsedAt = Instant.now()
        return accounts[session.accountId]?.also { it.lastActiveAt = session.lastUsedAt }
    }

    fun profilesOf(accountId: String): List<Profile> = profiles.values.filter { it.accountId == accountId }.sortedBy { it.createdAt }

    fun newProfile(accountId: String, name: String, pin: String?): Profile {
        val base = name.lowercase().replace(Regex("[^a-z0-9]+"), "").ifEmpty { "viewer" }.take(20)
        var handle = base
        var n = 1
        while (profiles.values.any { it.handle == handle }) handle = base + (++n)
        return Profile(UUID.randomUUID().toString(), accountId, name, pin, handle, Instant.now()).also { profiles[it.id] = it }
    }

    /** The session reply every sign-in route gives: {token, account, profiles}. */
    fun newSession(account: Account, deviceName: String): Obj {
        val session = Session(token(), account.id, deviceName.ifBlank { "Unknown device" }, Instant.now())
        sessions[session.token] = session
        account.lastActiveAt = session.createdAt
        return (obj("token" to session.token) + accountEnvelope(account)).toMutableMap()
    }

    fun accountEnvelope(account: Account): Obj = obj(
        "account" to obj("id" to account.id, "email" to account.email, "displayName" to account.displayName),
        "profiles" to profilesOf(account.id).map { obj("id" to it.id, "name" to it.name, "hasPin" to (it.pin != null)) },
    )

    fun deleteProfileData(profileId: String) {
        profiles.remove(profileId)
        follows.remove(profileId); follows.values.forEach { it.remove(profileId) }
        friendships.removeIf { profileId in it.split('|') }
        friendRequests.values.removeIf { it.from == profileId || it.to == profileId }
        notifications.removeIf { it.profileId == profileId }
        collections.values.removeIf { it.ownerProfileId == profileId }
        collections.values.forEach { it.members.remove(profileId) }
        invites.values.removeIf { it.targetProfileId == profileId || collections[it.documentId] == null }
        snapshots.remove(profileId); progress.remove(profileId); addons.remove(profileId)
        ratings.values.removeIf { it.profileId == profileId }
        reviews.values.removeIf { it.profileId == profileId }
    }

    fun deleteAccount(account: Account) {
        profilesOf(account.id).forEach { deleteProfileData(it.id) }
        sessions.values.removeIf { it.accountId == account.id }
        passkeys.values.removeIf { it.accountId == account.id }
        accounts.remove(account.id)
    }

    fun notify(to: String, kind: String, message: String, actor: Profile?, media: Map<*, *>? = null, rating: Int? = null) {
        notifications.add(Notification(UUID.randomUUID().toString(), to, kind, message, actor, media, rating))
    }

    fun friendKey(a: String, b: String) = listOf(a, b).sorted().joinToString("|")
    fun areFriends(a: String, b: String) = friendKey(a, b) in friendships
    fun isFollowing(a: String, b: String) = follows[a]?.contains(b) == true
}

fun Instant.iso(): String = toString()
