/**
 * A stand-in for the VendorChat backend server (api/vendor-app/...), kept in memory, for the app's
 * Robolectric tests and its start command. It runs on 127.0.0.1 in the test JVM and does not talk
 * to Google: pushes are only recorded in [StubBackend.pushes]. The real server is not part of this
 * project.
 */
package com.fendaria.vendorchat.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.UUID

/** A push the real server would send through FCM. */
data class Push(val token: String, val data: Map<String, String>)

/** An uploaded file, served at api/vendor-app/files/[name]. */
class StoredFile(val name: String, val contentType: String, val bytes: ByteArray)

/** A message as the stub keeps it; [senderId] null means the store admin. */
data class StoredMessage(
    val id: Long, val groupId: Long, val senderId: Long?, val createdAt: Instant, val body: String?,
    val photo: StoredFile? = null, val audio: StoredFile? = null, val audioDuration: Int? = null,
    val editedAt: Instant? = null, val deleted: Boolean = false,
)

class StubBackend : Dispatcher() {
    private class Worker(val id: Long, val name: String, val phone: String)
    private class Member(val joinedAt: Instant, var lastRead: Long = 0)
    private class Failure(val code: Int, message: String) : Exception(message)
    private class Group(val id: Long, val name: String, val description: String, val canPost: Boolean,
        val channel: String, val members: MutableMap<Long, Member>)

    val pushes: MutableList<Push> = Collections.synchronizedList(mutableListOf())

    private val gson = GsonBuilder().serializeNulls().create()
    private val random = SecureRandom()
    private val workers = mutableMapOf<Long, Worker>()
    private val groups = mutableMapOf<Long, Group>()
    private val messages = sortedMapOf<Long, StoredMessage>()
    private val otps = mutableMapOf<Long, Pair<String, String>>() // otp id to (phone, code)
    private val codes = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, Long>()
    private val tokens = mutableMapOf<String, Long>()
    private var nextOtpId = 1L
    private var nextMessageId = 1L
    private var server: MockWebServer? = null
    private var base = ""

    init {
        val now = now()
        fun ago(hours: Long): Instant = now.minus(Duration.ofHours(hours))
        listOf("Rahim Uddin", "Karim Ahmed", "Nasima Akter").forEachIndexed { i, name ->
            workers[i + 1L] = Worker(i + 1L, name, "+880170000000${i + 1}")
        }
        fun members(vararg ids: Long) = ids.associateWith { Member(ago(30 * 24)) }.toMutableMap()
        groups[1] = Group(1, "Dhaka Warehouse", "Stock and shifts at the warehouse.", true, "chat_messages", members(1, 2, 3))
        groups[2] = Group(2, "Store Announcements", "News from the store office.", false, "chat_messages", members(1, 2))
        groups[3] = Group(3, "Delivery Team", "Routes and urgent deliveries.", true, "chat_alerts_v1", members(1, 3))
        // 35 messages two hours apart: the first 72 hours ago, the last 4 hours ago.
        for (i in 0 until 35) {
            val text = when (i % 7) {
                2 -> "Pallet ${i + 1} is *ready* for pickup."
                4 -> "Please recount _aisle ${i % 5 + 1}_ before closing."
                6 -> "New price list: www.example.com/prices/${i + 1}"
                else -> "Shift note ${i + 1}: ${10 + i * 3} boxes checked in."
            }
            seed(1, i % 3 + 1L, ago(72L - 2 * i), text)
        }
        seed(2, null, ago(48), "The store is closed on Friday for inventory.")
        seed(2, null, ago(24), "New uniforms are ready at the front desk.")
        seed(3, 3, ago(3), "Van 2 leaves for Gulshan at 2 pm.")
        seed(3, 1, ago(2), "Loaded and on the way.")
        seed(3, 3, ago(1), "*Urgent:* a customer in Banani needs delivery today.")
    }

    private fun seed(groupId: Long, senderId: Long?, at: Instant, body: String) {
        messages[nextMessageId] = StoredMessage(nextMessageId++, groupId, senderId, at, body)
    }

    /** Starts the server on 127.0.0.1 and a free port; returns the base URL with a trailing slash. */
    fun start(): String {
        val s = MockWebServer()
        s.dispatcher = this
        s.start(InetAddress.getByName("127.0.0.1"), 0)
        server = s
        base = "http://127.0.0.1:${s.port}/"
        return base
    }

    /** Stops the server; MockWebServer calls this again while shutting down, hence the guard. */
    override fun shutdown() {
        val s = server ?: return
        server = null
        s.shutdown()
    }

    /** The code last sent to [phone] by SMS. */
    @Synchronized fun lastCode(phone: String): String? = codes[phone]

    /** The registered push tokens. */
    @Synchronized fun pushTokens(): Set<String> = tokens.keys.toSet()

    /** The message as stored, with the bytes of its photo and voice note. */
    @Synchronized fun message(id: Long): StoredMessage? = messages[id]

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        when (val result = route(request)) {
            null -> MockResponse().setResponseCode(204)
            is MockResponse -> result
            else -> json(result)
        }
    } catch (e: Failure) {
        json(mapOf("message" to e.message)).setResponseCode(e.code)
    } catch (e: RuntimeException) {
        json(mapOf("message" to "The request could not be read.")).setResponseCode(422)
    }

    /** Runs the request; returns null for 204, a MockResponse, or an object to send as JSON. */
    private fun route(request: RecordedRequest): Any? {
        val url = request.requestUrl!!
        val seg = url.pathSegments
        if (seg.size < 3 || seg[0] != "api" || seg[1] != "vendor-app") fail(404, "Not found.")
        // For example "PATCH messages/{id}" for PATCH api/vendor-app/messages/12, and id 12.
        val id = seg.firstNotNullOfOrNull { it.toLongOrNull() } ?: 0
        val route = request.method + " " + seg.drop(2).joinToString("/") { if (it.toLongOrNull() != null) "{id}" else it }
        if (route == "POST otp/send") return sendOtp(body(request))
        if (route == "POST otp/verify") return verify(body(request))
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val w = sessions[token]?.let { workers[it] } ?: fail(401, "Unauthenticated.")
        when (route) {
            "GET groups" -> return groupList(w)
            "GET groups/{id}/messages" -> return page(w, id, url.queryParameter("before"), url.queryParameter("limit"))
            "POST groups/{id}/messages" -> return send(w, id, request)
            "PATCH messages/{id}" -> return edit(w, id, body(request))
            "DELETE messages/{id}" -> delete(w, id)
            "POST groups/{id}/read" -> markRead(w, id)
            "POST groups/{id}/leave" -> memberGroup(w, id).members.remove(w.id)
            "POST push-token" -> tokens[pushToken(request)] = w.id
            "DELETE push-token" -> tokens.remove(pushToken(request))
            "POST logout" -> sessions.remove(token)
            else -> return if (route.startsWith("GET files/") && seg.size == 4) file(seg[3]) else fail(404, "Not found.")
        }
        return null
    }

    private fun sendOtp(body: JsonObject): Any {
        val phone = body.text("phone")?.trim()
        val worker = workers.values.firstOrNull { it.phone == phone }
            ?: fail(404, "No worker is registered with this number.")
        val code = "%06d".format(random.nextInt(1_000_000))
        val otpId = nextOtpId++
        otps[otpId] = worker.phone to code
        codes[worker.phone] = code
        println("SMS to ${worker.phone}: Your VendorChat code is $code")
        return mapOf("otp_id" to otpId, "message" to "We sent a code to ${worker.phone}.")
    }

    private fun verify(body: JsonObject): Any {
        val otpId = body.text("otp_id")?.toLongOrNull()
        val (phone, code) = otpId?.let { otps[it] } ?: fail(422, "This code has expired. Request a new one.")
        if (body.text("code")?.trim() != code) fail(422, "The code is not correct.")
        otps.remove(otpId)
        val w = workers.values.first { it.phone == phone }
        val token = UUID.randomUUID().toString()
        sessions[token] = w.id
        val worker = mapOf("id" to w.id, "registration_id" to "VW-%04d".format(w.id), "name" to w.name, "phone_number" to w.phone)
        return mapOf("token" to token, "worker" to worker)
    }

    private fun groupList(w: Worker): Any {
        val list = groups.values.filter { w.id in it.members }.map { g ->
            val member = g.members.getValue(w.id)
            val inGroup = messages.values.filter { it.groupId == g.id }
            val last = inGroup.lastOrNull()
            val preview = when {
                last == null -> null
                last.deleted -> "This message was deleted"
                else -> last.body ?: if (last.photo != null) "Photo" else "Voice message"
            }
            val json = mapOf(
                "id" to g.id, "name" to g.name, "description" to g.description,
                "initials" to g.name.split(" ").take(2).joinToString("") { it.take(1) },
                "has_photo" to false, "allow_member_posting" to g.canPost,
                "unread" to inGroup.count { it.id > member.lastRead && it.senderId != w.id },
                "preview" to preview,
                "last_message_at" to last?.createdAt?.toString(), "joined_at" to member.joinedAt.toString(),
            )
            Triple(last?.createdAt ?: member.joinedAt, last?.id ?: 0, json)
        }
        // Newest activity first; the message id breaks ties within the same second.
        return mapOf("groups" to list.sortedWith(compareBy({ it.first }, { it.second })).reversed().map { it.third })
    }

    private fun page(w: Worker, groupId: Long, before: String?, limit: String?): Any {
        val g = memberGroup(w, groupId)
        val count = (limit?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val older = messages.values.filter { it.groupId == g.id && it.id < (before?.toLongOrNull() ?: Long.MAX_VALUE) }
        val page = older.takeLast(count).map { messageJson(it, w) }
        return mapOf("messages" to page, "has_more" to (older.size > count), "can_post" to g.canPost)
    }

    private fun send(w: Worker, groupId: Long, request: RecordedRequest): Any {
        val g = memberGroup(w, groupId)
        if (!g.canPost) fail(403, "Only admins can post in this group.")
        val id = nextMessageId
        val texts = mutableMapOf<String, String>()
        val uploads = mutableMapOf<String, StoredFile>()
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: fail(422, "The message is empty.")
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                // Content-Disposition: form-data; name="photo"; filename="photo.jpg"
                val name = part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"").substringBefore('"')
                if (name == "photo" || name == "audio") {
                    val type = part.headers["Content-Type"] ?: "application/octet-stream"
                    uploads[name] = StoredFile("$name-$id", type, part.body.readByteArray())
                } else {
                    texts[name] = part.body.readUtf8()
                }
            }
        }
        val text = texts["body"]?.takeIf { it.isNotBlank() }
        val photo = uploads["photo"]
        val audio = uploads["audio"]
        if (text == null && photo == null && audio == null) fail(422, "The message is empty.")
        val duration = texts["audio_duration"]?.trim()?.toIntOrNull()?.takeIf { audio != null }
        val message = StoredMessage(nextMessageId++, g.id, w.id, now(), text, photo, audio, duration)
        messages[message.id] = message
        val what = text ?: if (photo != null) "Photo" else "Voice message"
        val data = mapOf("group_id" to "${g.id}", "title" to g.name, "body" to "${w.name}: $what", "channel" to g.channel)
        tokens.filter { (_, owner) -> owner != w.id && owner in g.members }.keys.forEach { pushes += Push(it, data) }
        return mapOf("message" to messageJson(message, w))
    }

    private fun edit(w: Worker, id: Long, body: JsonObject): Any {
        val m = messages[id] ?: fail(404, "Not found.")
        if (m.senderId != w.id) fail(403, "You can only edit your own messages.")
        if (m.deleted) fail(422, "This message was deleted.")
        if (m.createdAt < Instant.now().minusSeconds(15 * 60)) fail(422, "Messages can only be edited within 15 minutes.")
        val text = body.text("body")?.takeIf { it.isNotBlank() } ?: fail(422, "The message is empty.")
        val edited = m.copy(body = text, editedAt = now())
        messages[id] = edited
        return mapOf("message" to messageJson(edited, w))
    }

    private fun delete(w: Worker, id: Long) {
        val m = messages[id] ?: fail(404, "Not found.")
        if (m.senderId != w.id) fail(403, "You can only delete your own messages.")
        messages[id] = m.copy(deleted = true)
    }

    private fun markRead(w: Worker, groupId: Long) {
        val g = memberGroup(w, groupId)
        g.members.getValue(w.id).lastRead = messages.values.lastOrNull { it.groupId == g.id }?.id ?: 0
    }

    private fun pushToken(request: RecordedRequest): String =
        body(request).text("token")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(422, "The token field is required.")

    private fun file(name: String): MockResponse {
        val f = messages.values.flatMap { listOfNotNull(it.photo, it.audio) }.find { it.name == name }
            ?: fail(404, "Not found.")
        return MockResponse().setHeader("Content-Type", f.contentType).setBody(Buffer().write(f.bytes))
    }

    private fun memberGroup(w: Worker, groupId: Long): Group {
        val g = groups[groupId] ?: fail(404, "Not found.")
        if (w.id !in g.members) fail(403, "You are not a member of this group.")
        return g
    }

    private fun messageJson(m: StoredMessage, viewer: Worker): Map<String, Any?> {
        val shown = !m.deleted
        val sender = m.senderId?.let { workers[it] }
        return mapOf(
            "id" to m.id, "body" to m.body.takeIf { shown }, "html" to null,
            "image" to m.photo?.takeIf { shown }?.let { "${base}api/vendor-app/files/${it.name}" },
            "audio" to m.audio?.takeIf { shown }?.let { "${base}api/vendor-app/files/${it.name}" },
            "audio_duration" to m.audioDuration.takeIf { shown },
            "deleted" to m.deleted, "edited_at" to m.editedAt?.toString(),
            "sender" to if (sender == null) mapOf("type" to "admin", "id" to null, "name" to "Store Admin")
                else mapOf("type" to "worker", "id" to sender.id, "name" to sender.name),
            "mine" to (m.senderId == viewer.id), "created_at" to m.createdAt.toString(),
        )
    }

    private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    private fun fail(code: Int, message: String): Nothing = throw Failure(code, message)

    private fun body(request: RecordedRequest): JsonObject =
        gson.fromJson(request.body.clone().readUtf8(), JsonObject::class.java) ?: JsonObject()

    private fun JsonObject.text(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun json(body: Any): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}
