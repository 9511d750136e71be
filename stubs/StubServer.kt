/*
 * STAND-IN (not part of the app): one local HTTP server on 127.0.0.1 replacing the campus services
 * SmartFare talks to and that can't be had here: the main API (auth token, balances, deductions),
 * the student API (card serial -> student), the directory and V2 device backends (registration,
 * device config, locations, trip records, app version) and the update server (version + package).
 * State starts from stubs/stub-data.json and changes with each request: issued tokens, balances,
 * stored locations and trips. The app is pointed at it through the smartfare.<name>.url settings.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    class Student(val card: String, val roll: String, val name: String, val pin: String, var balance: Double)
    class Device(val serial: String, val id: Int, val name: String, val busNumber: String, val deviceNumber: String, val deviceName: String) {
        var appVersion: String? = null
    }

    private val dataDir = File(System.getProperty("smartfare.stub.dir") ?: "stubs")
    private var server: HttpServer? = null

    /** False makes every request end without an answer, as if the services were unreachable. */
    @Volatile var reachable = true
    val students = mutableListOf<Student>()
    val devices = mutableListOf<Device>()
    private val mainTokens = mutableSetOf<String>()
    private val deviceTokens = mutableMapOf<String, Device>()
    val locations = mutableListOf<JSONObject>()
    val trips = mutableListOf<JSONObject>()
    val transactions = mutableListOf<JSONObject>()
    var appVersionCode = 0L
    var apkName = ""
    /** Update packages the server offers for download, by file name. */
    val packages = mutableMapOf<String, ByteArray>()
    private lateinit var apiUser: JSONObject
    private val clock = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    val url: String get() = "http://127.0.0.1:${server!!.address.port}/"

    /** Starts the server once per JVM, points the app's settings at it and loads the seed data. */
    @Synchronized
    fun start(): StubServer {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { handle(it) }
                executor = Executors.newCachedThreadPool()
                start()
            }
            listOf("main", "student", "directory", "v2").forEach { System.setProperty("smartfare.$it.url", url) }
            System.setProperty("smartfare.update.url", url.removeSuffix("/"))
            reset()
        }
        return this
    }

    @Synchronized
    fun reset() {
        reachable = true
        val data = JSONObject(File(dataDir, "stub-data.json").readText())
        apiUser = data.getJSONObject("apiUser")
        students.clear(); devices.clear(); mainTokens.clear(); deviceTokens.clear()
        locations.clear(); trips.clear(); transactions.clear(); packages.clear()
        data.getJSONArray("students").objects().forEach {
            students += Student(it.getString("card"), it.getString("roll"), it.getString("name"), it.getString("pin"), it.getDouble("balance"))
        }
        data.getJSONArray("devices").objects().forEach {
            devices += Device(it.getString("serial"), it.getInt("id"), it.getString("name"), it.getString("Bus Number"), it.getString("Device Number"), it.getString("Device Name"))
        }
        val app = data.getJSONObject("app")
        appVersionCode = app.getLong("versionCode")
        apkName = app.getString("apk")
        packages[apkName] = File(dataDir, apkName).readBytes()
    }

    fun student(roll: String) = synchronized(this) { students.first { it.roll == roll } }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun handle(ex: HttpExchange) {
        if (!reachable) {
            ex.close()
            return
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val query = parseForm(ex.requestURI.rawQuery ?: "")
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        val (code, answer) = try {
            synchronized(this) { route(ex.requestMethod, ex.requestURI.path.trimEnd('/'), body, query, token) }
        } catch (e: Exception) {
            400 to JSONObject().put("success", false).put("message", "Bad request: ${e.message}")
        }
        val bytes = when (answer) {
            is ByteArray -> answer
            else -> answer.toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", if (answer is ByteArray) "application/vnd.android.package-archive" else "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseForm(text: String) = text.split("&").filter { "=" in it }.associate {
        val (k, v) = it.split("=", limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun fail(code: Int, message: String) = code to JSONObject().put("success", false).put("message", message)
    private fun ok(data: Any?, message: String = "OK") = 200 to JSONObject().put("success", true).put("message", message).put("data", data ?: JSONObject.NULL)

    private fun deviceJson(d: Device) = JSONObject().put("id", d.id).put("name", d.name).put("type", "bus_reader")
        .put("serial_number", d.serial).put("status", "active").put("app_version", d.appVersion ?: JSONObject.NULL)
        .put("details", JSONObject().put("Bus Number", d.busNumber).put("Device Number", d.deviceNumber).put("Device Name", d.deviceName))

    private fun route(method: String, path: String, body: String, query: Map<String, String>, token: String?): Pair<Int, Any> {
        val parts = path.trim('/').split("/")
        // main API
        if (method == "POST" && path == "/auth/token") {
            val creds = JSONObject(body)
            if (creds.optString("username") != apiUser.getString("username") || creds.optString("password") != apiUser.getString("password")) {
                return 401 to JSONObject().put("detail", "No active account found with the given credentials")
            }
            val access = "main-" + UUID.randomUUID()
            mainTokens += access
            return 200 to JSONObject().put("access", access).put("refresh", "refresh-" + UUID.randomUUID())
        }
        if (parts.firstOrNull() == "consumers" || path == "/transactions/consumptions") {
            if (token !in mainTokens) return 401 to JSONObject().put("detail", "Given token not valid")
            if (method == "GET" && parts.size == 3 && parts[2] == "balance") {
                val s = students.firstOrNull { it.roll == parts[1] } ?: return 404 to JSONObject().put("detail", "Not found")
                return 200 to JSONObject().put("balance", s.balance).put("roll", s.roll).put("name", s.name)
            }
            if (method == "POST") {
                val form = parseForm(body)
                val s = students.firstOrNull { it.roll == form["reference"] } ?: return 404 to JSONObject().put("detail", "Unknown reference")
                val cost = form["cost"]?.toDoubleOrNull() ?: return 400 to JSONObject().put("detail", "Invalid cost")
                if (s.balance < cost) return 400 to JSONObject().put("detail", "Insufficient balance")
                s.balance -= cost
                val tx = JSONObject().put("id", transactions.size + 1).put("service", form["service"]?.toIntOrNull() ?: 0)
                    .put("units", "1").put("cost", "%.2f".format(Locale.US, cost)).put("timestamp", clock.format(Date()))
                transactions += JSONObject(tx.toString()).put("reference", s.roll).put("note", form["note"] ?: "")
                return 201 to tx
            }
        }
        // student API
        if (method == "GET" && path.startsWith("/api/121212/smartcards/getstudent/serial/")) {
            val s = students.firstOrNull { it.card.equals(parts.last(), ignoreCase = true) } ?: return 404 to JSONObject().put("detail", "Student not found")
            return 200 to JSONObject().put("roll", s.roll).put("pin", s.pin).put("name", s.name)
        }
        // update server
        if (method == "GET" && parts.size == 3 && parts[0] == "api" && parts[1] == "app-version") {
            if (parts[2] != "com.peltelor.smartfare") return 404 to JSONObject().put("message", "Unknown package")
            return 200 to JSONObject().put("version_code", appVersionCode).put("apk_url", "/downloads/$apkName")
        }
        if (method == "GET" && parts.size == 2 && parts[0] == "downloads") {
            return packages[parts[1]]?.let { 200 to it } ?: (404 to JSONObject().put("message", "No such package"))
        }
        // directory and V2 device backends
        if (path.startsWith("/api/v2/device")) {
            val rest = parts.drop(3)
            if (method == "POST" && rest == listOf("register")) {
                val req = JSONObject(body)
                val d = devices.firstOrNull { it.serial == req.optString("serial_number") } ?: return fail(404, "Device is not registered on the server")
                if (req.has("app_version")) d.appVersion = req.getString("app_version")
                val issued = "dev-" + UUID.randomUUID()
                deviceTokens[issued] = d
                return 200 to JSONObject().put("success", true).put("message", "Device authenticated").put("token", issued)
                    .put("token_type", "Bearer").put("data", deviceJson(d).put("bearer_token", issued))
            }
            val me = deviceTokens[token] ?: return fail(401, "Unauthenticated")
            return when {
                method == "GET" && rest == listOf("me") -> ok(deviceJson(me))
                method == "POST" && rest == listOf("logout") -> { deviceTokens.remove(token); ok(null, "Logged out") }
                method == "POST" && rest == listOf("location") -> {
                    locations += JSONObject(body).put("serial_number", me.serial).put("changed_at", clock.format(Date()))
                    ok(null, "Location stored")
                }
                method == "POST" && rest == listOf("app-version") -> {
                    me.appVersion = JSONObject(body).getString("app_version")
                    ok(JSONObject().put("app_version", me.appVersion))
                }
                method == "POST" && rest == listOf("trip-record") -> {
                    val req = JSONObject(body)
                    val all = if (req.has("trips")) req.getJSONArray("trips").objects() else listOf(req)
                    if (all.any { it.getString("trip_end_date_time") < it.getString("trip_start_date_time") }) {
                        return fail(422, "A trip cannot end before it starts")
                    }
                    if (req.has("trips")) ok(JSONArray(req.getJSONArray("trips").objects().map { storeTrip(me, it, req.optString("app_version")) }))
                    else ok(storeTrip(me, req, req.optString("app_version")))
                }
                method == "GET" && rest == listOf("trip-records") -> {
                    val mine = trips.filter { it.getInt("device_id") == me.id && inRange(it.getString("trip_start_date_time"), query) }
                    val perPage = query["per_page"]?.toIntOrNull() ?: 15
                    val page = query["page"]?.toIntOrNull() ?: 1
                    ok(JSONObject().put("current_page", page).put("per_page", perPage).put("total", mine.size)
                        .put("last_page", maxOf(1, (mine.size + perPage - 1) / perPage))
                        .put("data", JSONArray(mine.drop((page - 1) * perPage).take(perPage))))
                }
                method == "GET" && rest.size == 2 && rest[1] == "history" -> ok(JSONArray(
                    locations.filter { it.getString("serial_number") == rest[0] && inRange(it.getString("changed_at"), query) }
                        .map { JSONObject().put("new_location", it).put("changed_at", it.getString("changed_at")) }
                ))
                method == "GET" && rest.size == 1 -> devices.firstOrNull { it.serial == rest[0] }?.let { ok(deviceJson(it)) } ?: fail(404, "Device not found")
                else -> fail(404, "No such endpoint")
            }
        }
        return 404 to JSONObject().put("detail", "No such endpoint: $method $path")
    }

    private fun inRange(dateTime: String, query: Map<String, String>): Boolean {
        val day = dateTime.take(10)
        return query["start_date"]?.let { day >= it } != false && query["end_date"]?.let { day <= it } != false
    }

    private fun storeTrip(device: Device, trip: JSONObject, batchVersion: String): JSONObject {
        val stored = JSONObject(trip.toString()).put("id", trips.size + 1).put("device_id", device.id)
            .put("created_at", clock.format(Date())).put("updated_at", clock.format(Date()))
        if (!stored.has("app_version")) stored.put("app_version", batchVersion)
        trips += stored
        return stored
    }
}
