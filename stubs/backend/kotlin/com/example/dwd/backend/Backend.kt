// Backend stand-in (a replacement for the app's server, which can't be had): HTTP routing for the
// customer app's REST calls, the driver-side calls that move a booking along (assign, location,
// arrived, start, complete), a Directions-style route answer with an encoded polyline, the hub
// endpoints (negotiate + WebSocket upgrade), and start/stop/main. One okhttp MockWebServer with a
// real Dispatcher serves it all on 127.0.0.1.
package com.example.dwd.backend

import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.time.LocalDateTime
import java.util.concurrent.CountDownLatch
import java.util.logging.Level
import java.util.logging.Logger

fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
fun arr(items: List<Any>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
fun ok(vararg kv: Pair<String, Any?>): JSONObject = obj("success" to true, *kv)

fun DriverPkg.json() = obj("servicePackageId" to servicePackageId, "title" to title, "baseFare" to baseFare,
    "duration" to duration, "baseHours" to baseHours, "baseKm" to baseKm, "isNightChargeApplicable" to isNightChargeApplicable,
    "extraKmRate" to extraKmRate, "extraHourRate" to extraHourRate, "extraMinuteRate" to extraMinuteRate, "nightCharge" to nightCharge)
fun Place.json() = obj("title" to title, "address" to address, "lat" to lat, "lng" to lng)
fun Loc.json() = obj("displayAddress" to address, "latitude" to lat, "longitude" to lng)
fun Vehicle.json() = obj("id" to id, "customerGuid" to customerGuid, "brand" to brand, "modelName" to modelName,
    "registrationNumber" to registrationNumber, "fuelType" to fuelType, "transmission" to transmission, "bodyType" to bodyType)
fun Bill.json() = obj("id" to id, "baseAmount" to baseAmount, "extraKmAmount" to extraKmAmount, "nightCharge" to nightCharge,
    "tollCharge" to tollCharge, "parkingCharge" to parkingCharge, "finalAmount" to finalAmount, "generatedAt" to generatedAt)
fun StoredBooking.json() = obj("bookingId" to bookingId, "status" to status, "title" to title,
    "pickupDateTime" to pickupDateTime?.format(TIME_FORMAT), "pickupLocation" to pickup.json(), "dropLocation" to drop?.json(),
    "bookingBill" to bill?.json(), "isCab" to isCab, "startOdometerKm" to startOdometerKm, "endOdometerKm" to endOdometerKm,
    "driverName" to driverName, "servicePackage" to obj("title" to title))
fun StoredBooking.driverReply() = ok("bookingId" to bookingId, "status" to status, "statusText" to statusText)

/** Standard encoded-polyline algorithm: 1e-5 degree units, deltas, zigzag sign, 5-bit chunks + 63. */
fun encodePolyline(points: List<Pair<Double, Double>>): String {
    val sb = StringBuilder()
    var prevLat = 0L; var prevLng = 0L
    fun put(delta: Long) {
        var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
        while (v >= 0x20) { sb.append(((0x20L or (v and 0x1f)) + 63).toInt().toChar()); v = v shr 5 }
        sb.append((v + 63).toInt().toChar())
    }
    for ((lat, lng) in points) {
        val la = Math.round(lat * 1e5); val ln = Math.round(lng * 1e5)
        put(la - prevLat); put(ln - prevLng)
        prevLat = la; prevLng = ln
    }
    return sb.toString()
}

/** One request: query parameters and JSON body fields, looked up case-insensitively. */
class Req(private val url: HttpUrl, private val rawBody: String) {
    val body: JSONObject by lazy {
        if (rawBody.isBlank()) JSONObject() else try { JSONObject(rawBody) } catch (e: Exception) { throw ApiError(400, "Invalid JSON body") }
    }
    fun q(name: String): String? = url.queryParameterNames.firstOrNull { it.equals(name, true) }?.let { url.queryParameter(it) }
    fun qDouble(name: String): Double? = q(name)?.let { it.trim().toDoubleOrNull() ?: throw ApiError(400, "Invalid $name") }
    fun qBool(name: String): Boolean = when (q(name)?.lowercase()) {
        "true" -> true; "false" -> false; else -> throw ApiError(400, "$name must be true or false")
    }
    fun field(key: String): Any? {
        val k = body.keys().asSequence().firstOrNull { it.equals(key, true) } ?: return null
        return body.get(k).takeIf { it != JSONObject.NULL }
    }
    fun str(key: String): String? = field(key)?.toString()
    fun dbl(key: String): Double? = when (val v = field(key)) {
        null -> null
        is Number -> v.toDouble()
        else -> v.toString().trim().toDoubleOrNull() ?: throw ApiError(400, "Invalid $key")
    }
    fun int(key: String): Int? = dbl(key)?.let { if (it % 1.0 == 0.0) it.toInt() else throw ApiError(400, "Invalid $key") }
    fun <T> need(v: T?, key: String): T = v ?: throw ApiError(400, "$key required")
    fun needDbl(key: String) = need(dbl(key), key)
    fun needInt(key: String) = need(int(key), key)
    fun time(key: String): LocalDateTime? = str(key)?.takeIf { it.isNotBlank() }?.let {
        try { LocalDateTime.parse(it.take(19), TIME_FORMAT) } catch (e: Exception) { throw ApiError(400, "Invalid $key") }
    }
    fun loc(prefix: String, required: Boolean): Loc? {
        val lat = dbl("${prefix}Lat"); val lng = dbl("${prefix}Lng")
        if (lat == null || lng == null) return if (required) throw ApiError(400, "${prefix}Lat and ${prefix}Lng required") else null
        return Loc(str("${prefix}Address").orEmpty(), lat, lng)
    }
}

object Backend {
    val store = Store()
    val hubs = Hubs()
    private var server: MockWebServer? = null
    private var baseUrl = ""

    init { store.pusher = hubs }

    private val routes: Map<String, (Req) -> Any> = mapOf(
        "GET api/hiredriver/packages" to { r ->
            ok("data" to arr(store.packages(r.qBool("isInCity"), r.qBool("isRoundTrip")).map { it.json() }))
        },
        "POST api/estimates/get-fare" to { r ->
            arr(store.estimates(r.needDbl("distanceKm"), r.needInt("durationMins")).map { (c, fare) ->
                obj("servicePackageId" to c.servicePackageId, "title" to c.title, "vehicleType" to c.vehicleType, "finalFare" to fare)
            })
        },
        "GET api/bookings/my-bookings" to { r ->
            val m = store.myBookings(r.need(r.q("customerGuid"), "customerGuid"))
            obj("currentBooking" to m.current?.json(), "scheduledBookings" to arr(m.scheduled.map { it.json() }),
                "historyBookings" to arr(m.history.map { it.json() }))
        },
        "POST api/bookings/customer-cancel-booking" to { r ->
            store.cancelBooking(r.needInt("bookingId"), r.str("remarks"))
            ok("message" to "Booking cancelled")
        },
        "GET api/search/places" to { r ->
            arr(store.searchPlaces(r.need(r.q("q"), "q").trim(), r.qDouble("lat"), r.qDouble("lng")).map { it.json() })
        },
        "GET api/search/recent" to { _ -> arr(store.recentPlaces().map { it.json() }) },
        "POST api/customerapi/add-vehicle" to { r ->
            val v = store.addVehicle(r.str("CustomerGuid"), r.str("Brand"), r.str("ModelName"), r.str("RegistrationNumber"),
                r.str("BodyType"), r.str("FuelType"), r.str("Transmission"))
            ok("id" to v.id)
        },
        "GET api/customerapi/my-vehicles" to { r -> ok("data" to arr(store.vehicles(r.need(r.q("customerGuid"), "customerGuid")).map { it.json() })) },
        "POST api/customerapi/delete-vehicle" to { r ->
            store.deleteVehicle(r.needInt("vehicleId"))
            ok("message" to "Vehicle deleted")
        },
        "POST api/customerapi/login" to ::login,
        "POST api/auth/login" to ::login,
        "POST api/auth/verify-otp" to { r ->
            val c = store.verifyOtp(r.str("phone"), r.str("deviceId"), r.str("firebaseToken"))
            ok("userId" to c.guid, "message" to "Verified")
        },
        "POST api/auth/init-profile" to { r -> store.initProfile(r.str("userId"), r.str("phone")); ok() },
        "POST api/auth/update-name" to { r -> store.updateName(r.str("customerGuid"), r.str("fullName")); ok() },
        "GET api/auth/profile" to { r -> ok("fullName" to store.profile(r.q("customerGuid")).fullName) },
        "GET api/customerapi/active-booking" to { r ->
            val b = store.activeBooking(r.need(r.q("customerGuid"), "customerGuid"))
            if (b == null) ok("hasActiveBooking" to false)
            else ok("hasActiveBooking" to true, "bookingId" to b.bookingId, "driverName" to b.driverName, "driverPhone" to b.driverPhone,
                "pickupLat" to b.pickup.lat, "pickupLng" to b.pickup.lng, "dropLat" to (b.drop?.lat ?: 0.0),
                "dropLng" to (b.drop?.lng ?: 0.0), "carDetails" to b.driverVehicle)
        },
        "GET api/customerapi/booking-details" to { r ->
            val b = store.booking(r.need(r.q("bookingId")?.toIntOrNull(), "bookingId"))
            ok("driverName" to b.driverName.orEmpty(), "phone" to b.driverPhone.orEmpty(), "vehicleInfo" to b.driverVehicle.orEmpty(),
                "pLat" to b.pickup.lat, "pLng" to b.pickup.lng, "dLat" to (b.drop?.lat ?: 0.0), "dLng" to (b.drop?.lng ?: 0.0),
                "status" to b.statusText)
        },
        "POST api/customerapi/create-booking" to { r ->
            val b = store.createBooking(r.str("customerGuid"), r.needInt("servicePackageId"), r.int("customerVehicleId"),
                r.loc("pickup", true)!!, r.loc("drop", false), r.time("pickupDateTime"))
            ok("bookingId" to b.bookingId, "message" to "Booking created")
        },
        "POST api/customerapi/create-cab-booking" to { r ->
            val b = store.createCabBooking(r.str("customerGuid"), r.needInt("servicePackageId"), r.loc("pickup", true)!!, r.loc("drop", false),
                r.time("pickupDateTime"))
            ok("bookingId" to b.bookingId, "message" to "Booking created")
        },
        "GET maps/api/directions/json" to { r -> directions(r.q("origin"), r.q("destination")) },
        "POST api/driver/assign" to { r ->
            store.assignDriver(r.needInt("bookingId"), r.str("driverName"), r.str("driverPhone"), r.str("vehicle")).driverReply()
        },
        "POST api/driver/location" to { r -> store.driverLocation(r.needInt("bookingId"), r.needDbl("lat"), r.needDbl("lng")).driverReply() },
        "POST api/driver/arrived" to { r -> store.arrived(r.needInt("bookingId")).driverReply() },
        "POST api/driver/start" to { r -> store.startTrip(r.needInt("bookingId"), r.needInt("odometerKm")).driverReply() },
        "POST api/driver/complete" to { r ->
            val id = r.needInt("bookingId")
            val bill = store.completeTrip(id, r.needInt("odometerKm"), r.dbl("toll") ?: 0.0, r.dbl("parking") ?: 0.0)
            store.booking(id).driverReply().put("bill", bill.json())
        },
    )

    private fun login(r: Req): Any {
        val guid = store.login(r.str("phone"), r.str("deviceId"))
        return ok("skipOtp" to (guid != null), "userId" to guid.orEmpty())
    }

    /**
     * Only "lat,lng" origins and destinations within the valid ranges are accepted here, and
     * anything else gets INVALID_REQUEST, unlike the Directions API, which also takes addresses
     * and place ids. No API key is checked, though the real service requires one. A good request
     * gets one route whose overview polyline is a straight line of 10 evenly spaced points, with
     * no legs, distances or durations, where the real service follows roads.
     */
    private fun directions(origin: String?, destination: String?): JSONObject {
        fun parse(s: String?) = s?.split(',')?.takeIf { it.size == 2 }?.let { p ->
            val lat = p[0].trim().toDoubleOrNull(); val lng = p[1].trim().toDoubleOrNull()
            if (lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0) lat to lng else null
        }
        val a = parse(origin); val b = parse(destination)
        if (a == null || b == null) return obj("status" to "INVALID_REQUEST", "routes" to JSONArray())
        val points = (0..9).map { i -> val t = i / 9.0; (a.first + (b.first - a.first) * t) to (a.second + (b.second - a.second) * t) }
        return obj("status" to "OK", "routes" to arr(listOf(obj("overview_polyline" to obj("points" to encodePolyline(points))))))
    }

    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return json(400, obj("success" to false, "message" to "Bad request"))
            val path = url.encodedPath.trim('/')
            val hub = listOf("bookingHub", "tripHub").firstOrNull { path.equals(it, true) || path.equals("$it/negotiate", true) }
            if (hub != null) {
                return when {
                    path.endsWith("/negotiate", true) && request.method == "POST" -> hubs.negotiate()
                    request.getHeader("Upgrade").equals("websocket", true) -> hubs.upgrade(hub, url.queryParameter("userId"))
                    else -> json(400, obj("success" to false, "message" to "WebSocket upgrade expected"))
                }
            }
            val handler = routes["${request.method} ${path.lowercase()}"]
                ?: return json(404, obj("success" to false, "message" to "Not found"))
            return try {
                val req = Req(url, request.body.readUtf8())
                val result = synchronized(store) { handler(req) }
                json(200, result)
            } catch (e: ApiError) {
                json(e.code, obj("success" to false, "message" to e.message))
            } catch (e: Exception) {
                json(500, obj("success" to false, "message" to (e.message ?: e.toString())))
            }
        }
    }

    /** Starts once (later calls return the same URL), on 127.0.0.1, and sets dwd.baseUrl, dwd.hubUrl, dwd.directionsUrl. */
    @Synchronized fun start(port: Int = 0): String {
        if (server != null) return baseUrl
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val s = MockWebServer()
        s.dispatcher = dispatcher
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        hubs.startPings()
        baseUrl = "http://127.0.0.1:${s.port}/"
        System.setProperty("dwd.baseUrl", baseUrl)
        System.setProperty("dwd.hubUrl", baseUrl + "bookingHub")
        System.setProperty("dwd.directionsUrl", baseUrl + "maps/api/directions/json")
        return baseUrl
    }

    @Synchronized fun stop() {
        hubs.stop()
        server?.shutdown()
        server = null
        listOf("dwd.baseUrl", "dwd.hubUrl", "dwd.directionsUrl").forEach { System.clearProperty(it) }
    }
}

fun main(args: Array<String>) {
    val url = Backend.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("DwD backend stand-in listening on $url  (hubs: ${url}bookingHub?userId=GUID, ${url}tripHub)")
    println("Driver-side calls (bookingId from create-booking):")
    println("  curl -X POST ${url}api/driver/assign   -d '{\"bookingId\":1,\"driverName\":\"Ravi\",\"driverPhone\":\"9000000002\",\"vehicle\":\"KA01AB1234\"}'")
    println("  curl -X POST ${url}api/driver/location -d '{\"bookingId\":1,\"lat\":12.9716,\"lng\":77.5946}'")
    println("  curl -X POST ${url}api/driver/arrived  -d '{\"bookingId\":1}'")
    println("  curl -X POST ${url}api/driver/start    -d '{\"bookingId\":1,\"odometerKm\":1200}'")
    println("  curl -X POST ${url}api/driver/complete -d '{\"bookingId\":1,\"odometerKm\":1260,\"toll\":50,\"parking\":20}'")
    CountDownLatch(1).await()
}
