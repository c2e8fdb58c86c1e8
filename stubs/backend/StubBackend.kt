// Stand-in for the app's backend server, which can't be had. A small HTTP server on 127.0.0.1 that speaks
// the app's wire format (util/RequestHelper.kt): each POST body is AES-128-CTR with the key the native
// aes_whitebox library holds and the 16-character `n` query value as IV, signed with md5 over the key-sorted
// "keyvalue" pairs plus the signing secret; the JSON reply is encrypted with the same n. It answers every
// endpoint of network/ApiService from its own state (accounts, tokens, trial/VIP times, invite codes, orders),
// serves pay pages and /healthcheck/howareyou.txt, and listens on plain TCP ports that its node configs
// point at. Lines and products come from data.json beside this file. Its API domains (getsys, getbackup) are
// the address a request reached it at; getbackup names the backup server it is given, if any. JDK + Gson only.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

class StubBackend(private val dataFile: File = findDataFile(), private val backup: StubBackend? = null) {

    companion object {
        /** The AES-128 key held by the native library (src/main/cpp/aes_whitebox.c). */
        val AES_KEY: ByteArray = "ccf1b3189f957c3865b4c30a7d672a8c".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        const val SIGN_SECRET = "SIGN_SECRET_PLACEHOLDER"
        private val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
        private val gson = Gson()

        /** stubs/backend/data.json, looked up from the working directory upwards. */
        fun findDataFile(): File {
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                File(dir, "stubs/backend/data.json").let { if (it.isFile) return it }
                dir = dir.parentFile
            }
            error("stubs/backend/data.json not found")
        }

        /** AES-128-CTR with IV = the bytes of n; encrypting and decrypting are the same operation. */
        fun crypt(n: String, input: ByteArray): ByteArray = Cipher.getInstance("AES/CTR/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(AES_KEY, "AES"), IvParameterSpec(n.toByteArray(Charsets.UTF_8)))
            doFinal(input)
        }

        /** The sign RequestHelper.buildSignedRequest computes: lowercase md5 hex, padded to 32. */
        fun sign(params: Map<String, String>): String {
            val canonical = params.toSortedMap().entries.joinToString("") { it.key + it.value } + SIGN_SECRET
            val digest = MessageDigest.getInstance("MD5").digest(canonical.toByteArray())
            return BigInteger(1, digest).toString(16).padStart(32, '0')
        }

        private fun now() = System.currentTimeMillis() / 1000
    }

    /** A share code with its trial end and invite tally; each device (uuid) has one, accounts take their device's. */
    private class Code(val code: String, var recommCode: String, var endTime: Long) {
        val created = now()
        var recommNum = 0
        var recommInterval = 0L
        var registerRewardUsed = false
    }

    private class Account(val username: String, var password: String, val code: Code, reward: Long) {
        val startTime = now()
        var level = 1
        var endTime = startTime + reward
        var vipType = ""
        var token = ""
    }

    private class Order(val id: Int, val username: String, val product: JsonObject) {
        var paid = false
    }

    /** The data file as loaded by start(); a test may change it (e.g. "upgrade") while running. */
    lateinit var data: JsonObject
    /** How far the server's clock runs ahead of the device's, in ms (over 10 minutes: a wrong system time). */
    @Volatile var clockSkewMs = 0L
    /** When false, /healthcheck/howareyou.txt fails. */
    @Volatile var healthy = true
    /** Number of health-check requests served. */
    val healthChecks = AtomicInteger()
    /** Query parameters of the last request served (the app's common parameters ride there). */
    @Volatile var lastQuery: Map<String, String> = emptyMap()
    var port = 0
        private set
    val url get() = "http://127.0.0.1:$port"

    private val lock = Any()
    /** The address the request being answered reached this server at (its Host header); guarded by lock. */
    private var reached = ""
    private val devices = HashMap<String, Code>()
    private val codes = HashMap<String, Code>()
    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, Account>()
    private val kicked = HashSet<String>()
    private val orders = ArrayList<Order>()
    private val nodePorts = HashMap<Int, Int>()
    private val acceptors = ArrayList<ServerSocket>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Loads data.json, opens the node ports and the HTTP server; returns the port (0 = any free one). */
    fun start(port: Int = 0): Int {
        data = dataFile.reader().use { JsonParser.parseReader(it).asJsonObject }
        for (line in lines()) {
            val socket = ServerSocket(0, 50, LOOPBACK)
            nodePorts[line["id"].asInt] = socket.localPort
            if (line["port_closed"]?.asBoolean == true) socket.close() else acceptors += socket.also(::acceptNodeConnections)
        }
        executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(LOOPBACK, port), 0).apply {
            createContext("/") { ex ->
                try {
                    handle(ex)
                } catch (e: Exception) {
                    send(ex, 500, "text/plain", e.toString().toByteArray())
                } finally {
                    ex.close()
                }
            }
            executor = this@StubBackend.executor
            start()
        }
        this.port = server!!.address.port
        return this.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        acceptors.forEach { it.close() }
        acceptors.clear()
    }

    /** Test-only billing: marks the account's latest unpaid order paid and grants its VIP days. */
    fun markPaid(account: String): Boolean = synchronized(lock) {
        val a = accounts[account] ?: return false
        val order = orders.lastOrNull { it.username == account && !it.paid } ?: return false
        order.paid = true
        val base = if (a.level == 2) maxOf(a.endTime, now()) else now()
        a.level = 2
        a.vipType = order.product["vip_type"]?.asString ?: order.product["name"].asString
        a.endTime = base + order.product["use_day"].asLong * 86400
        true
    }

    /** The port a line's node points at (closed for a port_closed line). */
    fun nodePort(lineId: Int): Int? = nodePorts[lineId]

    // A node: accepts TCP connections, answers any request with 204 and closes.
    private fun acceptNodeConnections(socket: ServerSocket) = thread(isDaemon = true, name = "stub-node-${socket.localPort}") {
        while (!socket.isClosed) try {
            socket.accept().use { conn ->
                conn.soTimeout = 2000
                conn.getInputStream().read(ByteArray(4096))
                conn.getOutputStream().write("HTTP/1.1 204 No Content\r\nContent-Length: 0\r\n\r\n".toByteArray())
            }
        } catch (e: Exception) {
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.toString().substringBefore('?').replace(Regex("/{2,}"), "/") // merges slashes, as common web servers do
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        lastQuery = query
        if (ex.requestMethod == "GET") {
            when {
                path == "/healthcheck/howareyou.txt" -> {
                    healthChecks.incrementAndGet()
                    if (healthy) send(ex, 200, "text/plain", "OK".toByteArray()) else send(ex, 503, "text/plain", "DOWN".toByteArray())
                }
                path == "/pay" -> payPage(ex, query)
                path.startsWith("/page/") -> page(ex, 200, path.removePrefix("/page/"), query.entries.joinToString(" ") { "${it.key}: ${it.value}" })
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
            return
        }
        val n = query["n"]
        if (ex.requestMethod != "POST" || n == null || n.length != 16) return send(ex, 400, "text/plain", "bad request".toByteArray())
        val params = try {
            JsonParser.parseString(String(crypt(n, ex.requestBody.readBytes()), Charsets.UTF_8)).asJsonObject.entrySet()
                .associate { (k, v) -> k to (if (v.isJsonPrimitive) v.asString else v.toString()) }
        } catch (e: Exception) {
            return send(ex, 400, "text/plain", "body does not decrypt to JSON".toByteArray())
        }
        val reply = synchronized(lock) { reached = "http://" + ex.requestHeaders.getFirst("Host"); answer(path, params) } ?: return send(ex, 404, "text/plain", "not found".toByteArray())
        send(ex, 200, "application/octet-stream", crypt(n, gson.toJson(reply).toByteArray(Charsets.UTF_8)))
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun page(ex: HttpExchange, status: Int, title: String, text: String) =
        send(ex, status, "text/html; charset=utf-8", "<html><head><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>".toByteArray())

    private fun ok(result: Any, message: String = "ok") = mapOf("code" to 200, "message" to message, "result" to result)
    private fun fail(code: Int, message: String) = mapOf("code" to code, "message" to message)

    private fun answer(path: String, p: Map<String, String>): Map<String, Any>? {
        if (!path.startsWith("/user/") && !path.startsWith("/config/") && !path.startsWith("/service/") && path != "/invite/getdomain") return null
        if (p["sign"] != sign(p - "sign")) return fail(1001, "Invalid signature")
        val device = devices.getOrPut(p["uuid"].orEmpty()) { newCode(p["recomm_code"].orEmpty(), now() + data["install_reward"].asLong) }
        val token = p["token"].orEmpty()
        // A token replaced by a later login of the same account is kicked, except when logging in again.
        if (token in kicked && path != "/user/login" && path != "/user/register") return fail(6666, "Your account has signed in on another device")
        val account = tokens[token]
        val code = account?.code ?: device
        return when (path) {
            "/config/getsys" -> ok(systemConfig(p, code, account))
            "/config/getbackup" -> ok(mapOf("online_domain" to listOf(mapOf("domain" to (backup?.url ?: reached)))))
            "/service/getlines" -> ok(mapOf("vip" to data["lines"].asJsonArray.map { it.asJsonObject }.map { country ->
                mapOf("country" to country["country"], "linelist" to country["linelist"].asJsonArray.map { it.asJsonObject }.map { line ->
                    mapOf("id" to line["id"].asInt, "name" to line["name"].asString, "enable" to line["enable"].asInt)
                })
            }))
            "/service/getnodes" -> node(p, device, account)
            "/service/getproducts" -> ok(mapOf("vip" to products().map { product ->
                product.deepCopy().apply { addProperty("pay_url", "$url/pay?product=${product["id"].asInt}") }
            }))
            "/user/getuserinfo" -> ok(mapOf("user_info" to userInfo(account), "code_info" to codeInfo(code),
                "test_info" to mapOf("id" to p["uuid"].orEmpty(), "code" to device.code, "gentime" to device.created)))
            "/user/login" -> {
                val a = accounts[p["username"].orEmpty().trim()]
                if (a == null || a.password != p["password"]) fail(1002, "Wrong account or password") else ok(loginResult(a, null))
            }
            "/user/register" -> register(p, device)
            "/user/changepwd" -> {
                val pwd = p["newPassword"].orEmpty()
                when {
                    account == null -> fail(1005, "Please sign in first")
                    pwd.length < 6 -> fail(1003, "The password must have at least 6 characters")
                    else -> ok(Any(), "Password changed").also { account.password = pwd }
                }
            }
            "/user/delaccount" -> {
                val a = accounts[p["username"].orEmpty()]
                if (a == null || a.password != p["password"]) fail(1002, "Wrong account or password")
                else ok(Any(), "Account deleted").also { accounts.remove(a.username); tokens.remove(a.token) }
            }
            "/invite/getdomain" -> ok(mapOf("share" to share(code), "code_info" to codeInfo(code),
                "recomm_num" to code.recommNum, "recomm_interval" to code.recommInterval))
            else -> null
        }
    }

    private fun newCode(recommCode: String, endTime: Long): Code {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var candidate: String
        do candidate = (1..6).map { letters.random() }.joinToString("") while (candidate in codes)
        return Code(candidate, recommCode, endTime).also { codes[candidate] = it }
    }

    private fun lines() = data["lines"].asJsonArray.flatMap { it.asJsonObject["linelist"].asJsonArray }.map { it.asJsonObject }
    private fun products() = data["products"].asJsonArray.map { it.asJsonObject }

    private fun userInfo(a: Account?) = mapOf(
        "username" to (a?.username ?: ""), "icon" to "", "level" to (a?.level ?: 0), "code" to (a?.code?.code ?: ""),
        "score" to 0, "start_time" to (a?.startTime ?: 0L), "end_time" to (a?.endTime ?: 0L),
        "recomm_code" to (a?.code?.recommCode ?: ""), "type" to (a?.level ?: 0), "vip_type" to (a?.vipType ?: "")
    )

    private fun codeInfo(c: Code) = mapOf(
        "code" to c.code, "recomm_code" to c.recommCode, "recomm_num" to c.recommNum, "recomm_interval" to c.recommInterval,
        "reward_recomm_interval" to c.recommInterval, "end_time" to c.endTime, "score" to 0,
        "proxy_display" to data["proxy_display"].asInt, "install_reward" to data["install_reward"].asInt,
        "register_reward_used" to if (c.registerRewardUsed) 1 else 0
    )

    private fun loginResult(a: Account, registerReward: Long?): Map<String, Any> {
        if (a.token.isNotEmpty()) {
            tokens.remove(a.token)
            kicked += a.token
        }
        a.token = UUID.randomUUID().toString().replace("-", "")
        tokens[a.token] = a
        val user = if (registerReward == null) userInfo(a) else userInfo(a) + ("register_reward" to registerReward)
        return mapOf("token" to a.token, "user_info" to user, "code_info" to codeInfo(a.code))
    }

    private fun register(p: Map<String, String>, device: Code): Map<String, Any> {
        val username = p["username"].orEmpty().trim()
        val typedInvite = p["invite_code"].orEmpty().trim()
        val invite = typedInvite.ifEmpty { p["recomm_code"].orEmpty() }
        val inviter = codes[invite]?.takeIf { it !== device }
        return when {
            username.length !in 4..60 || p["password"].orEmpty().length < 6 -> fail(1003, "Invalid account or password")
            username in accounts -> fail(1004, "This account already exists")
            typedInvite.isNotEmpty() && inviter == null -> fail(1006, "Invalid invite code")
            else -> {
                if (inviter != null) {
                    val reward = data["invite_reward"].asLong
                    inviter.recommNum++
                    inviter.recommInterval += reward
                    inviter.endTime = maxOf(inviter.endTime, now()) + reward
                    device.recommCode = invite
                }
                // The register reward is given once per device.
                val reward = if (device.registerRewardUsed) 0L else data["register_reward"].asLong
                device.registerRewardUsed = true
                val a = Account(username, p["password"]!!, device, reward)
                accounts[username] = a
                ok(loginResult(a, reward.takeIf { it > 0 }))
            }
        }
    }

    private fun systemConfig(p: Map<String, String>, code: Code, a: Account?): Map<String, Any> {
        val clientMs = p["request_time"]?.toLongOrNull() ?: System.currentTimeMillis()
        val upgrade = data["upgrade"].asJsonObject
        val version = p["version"].orEmpty()
        val model = when {
            older(version, upgrade["force_below"].asString) -> 2
            older(version, upgrade["latest_version"].asString) -> 1
            else -> 0
        }
        return mapOf(
            "code_info" to codeInfo(code), "user_info" to userInfo(a), "token" to (a?.token ?: ""),
            "online_domain" to listOf(mapOf("domain" to reached)), "healthcheck_domain" to listOf(mapOf("domain" to url)),
            "menu_list" to listOf("home", "help").map {
                mapOf("icon" to "menu_$it", "title" to it, "type" to "web", "url" to "$url/page/$it", "action" to "")
            },
            "notice" to data["notice"], "ads" to emptyMap<String, Any>(), "share" to share(code), "message_center" to emptyList<Any>(),
            "upgrade" to mapOf("model" to model, "tips" to upgrade["tips"].asString, "action" to "$url/page/download"),
            // A client clock more than 10 minutes off the server's is reported as a wrong system time.
            "connect" to mapOf("enable" to if (Math.abs(System.currentTimeMillis() + clockSkewMs - clientMs) > 600_000) 0 else 1, "tips" to "", "timestamp" to now()),
            "gift_time" to 0, "gift_tips" to ""
        )
    }

    private fun older(version: String, than: String): Boolean {
        val a = version.split('.').map { it.toIntOrNull() ?: 0 }
        val b = than.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d < 0
        }
        return false
    }

    private fun share(code: Code): Map<String, String> {
        val template = data["share"].asJsonObject
        val link = "$url/page/invite?code=${code.code}"
        return mapOf("url" to link, "content" to template["content"].asString.replace("{code}", code.code).replace("{url}", link), "rule" to template["rule"].asString)
    }

    // A node config whose proxy outbound points at this backend's port for the line.
    private fun node(p: Map<String, String>, device: Code, a: Account?): Map<String, Any> {
        val line = lines().find { it["id"].asInt.toString() == p["line_id"] } ?: return fail(1007, "No such line")
        if (line["enable"].asInt != 1) return fail(1008, "This line is not available")
        val end = maxOf(device.endTime, a?.endTime ?: 0L, a?.code?.endTime ?: 0L)
        if (end <= now()) return fail(1009, "Your trial or VIP time has ended")
        val user = UUID.nameUUIDFromBytes((a?.username ?: p["uuid"].orEmpty()).toByteArray()).toString()
        val config = mapOf(
            "log" to mapOf("loglevel" to "warning"),
            "inbounds" to listOf(mapOf("tag" to "socks", "listen" to "127.0.0.1", "port" to 10808, "protocol" to "socks", "settings" to mapOf("udp" to true))),
            "outbounds" to listOf(
                mapOf("tag" to "proxy", "protocol" to "vmess", "settings" to mapOf("vnext" to listOf(mapOf(
                    "address" to "127.0.0.1", "port" to nodePorts[line["id"].asInt],
                    "users" to listOf(mapOf("id" to user, "alterId" to 0, "security" to "auto"))
                ))), "streamSettings" to mapOf("network" to "tcp")),
                mapOf("tag" to "direct", "protocol" to "freedom", "settings" to emptyMap<String, Any>()),
                mapOf("tag" to "block", "protocol" to "blackhole", "settings" to emptyMap<String, Any>())
            )
        )
        return ok(mapOf("nodeid" to line["node_id"].asInt, "nodedata" to gson.toJson(config)))
    }

    private fun payPage(ex: HttpExchange, q: Map<String, String>) {
        val (status, text) = synchronized(lock) {
            val product = products().find { it["id"].asInt.toString() == q["product"] }
            val a = tokens[q["token"].orEmpty()]
            when {
                product == null -> 404 to "No such product."
                a == null -> 200 to "Please sign in before paying."
                else -> {
                    val order = orders.lastOrNull { it.username == a.username && it.product["id"] == product["id"] && !it.paid }
                        ?: Order(orders.size + 1, a.username, product).also { orders += it }
                    200 to "Order ${order.id} for ${a.username}: ${product["name"].asString}, " +
                        "${product["currency"].asString} ${product["price"].asString}. Awaiting payment."
                }
            }
        }
        page(ex, status, "Pay", text)
    }
}

fun main(args: Array<String>) {
    val backend = StubBackend()
    backend.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in backend listening at ${backend.url}")
    Thread.currentThread().join()
}
