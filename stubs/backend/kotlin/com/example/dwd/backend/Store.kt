// Backend stand-in (a replacement for the app's server, which can't be had): the in-memory data
// and its rules — customers, devices and OTP-token sign-in, vehicles, driver packages, cab fares,
// bookings and their status flow (1 Pending, 2 DriverAssigned/Arrived, 3 InProgress, 4 Completed,
// 5 Cancelled), bills, place search and recent places. Hub pushes go out through a Pusher.
package com.example.dwd.backend

import org.json.JSONObject
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** A rule or input failure; the HTTP layer answers it as {"success":false,"message":...}. */
class ApiError(val code: Int, message: String) : Exception(message)

/** Where hub events go; the Hubs class implements it. */
interface Pusher {
    fun toCustomer(customerGuid: String, target: String, vararg args: Any)
    fun toGroup(group: String, target: String, vararg args: Any)
}

data class DriverPkg(
    val servicePackageId: Int, val isInCity: Boolean, val isRoundTrip: Boolean, val title: String,
    val baseFare: Double, val duration: String, val baseHours: Int, val baseKm: Int,
    val isNightChargeApplicable: Boolean, val extraKmRate: Double, val extraHourRate: Double,
    val extraMinuteRate: Double, val nightCharge: Double
)

data class CabType(
    val servicePackageId: Int, val title: String, val vehicleType: String,
    val baseFare: Double, val perKm: Double, val perMin: Double, val minFare: Double
) {
    fun fare(distanceKm: Double, durationMins: Int): Double =
        round2(max(minFare, baseFare + perKm * distanceKm + perMin * durationMins))
}

data class Place(val title: String, val address: String, val lat: Double, val lng: Double)
data class Loc(val address: String, val lat: Double, val lng: Double)
data class Customer(val guid: String, val phone: String, var fullName: String)

data class Vehicle(
    val id: Int, val customerGuid: String, val brand: String, val modelName: String,
    val registrationNumber: String, val fuelType: String, val transmission: String, val bodyType: String
)

data class Bill(
    val id: Int, val baseAmount: Double, val extraKmAmount: Double, val nightCharge: Double,
    val tollCharge: Double, val parkingCharge: Double, val finalAmount: Double, val generatedAt: String
)

data class StoredBooking(
    val bookingId: Int, val customerGuid: String, val servicePackageId: Int, val title: String,
    val isCab: Boolean, val customerVehicleId: Int?, val pickup: Loc, val drop: Loc?,
    val pickupDateTime: LocalDateTime?
) {
    var status = 1
    var statusText = "Pending"
    var driverName: String? = null
    var driverPhone: String? = null
    var driverVehicle: String? = null
    var driverLat: Double? = null
    var driverLng: Double? = null
    var startOdometerKm: Int? = null
    var endOdometerKm: Int? = null
    var startedAt: LocalDateTime? = null
    var remarks: String? = null
    var bill: Bill? = null
}

data class MyBookings(val current: StoredBooking?, val scheduled: List<StoredBooking>, val history: List<StoredBooking>)

val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

fun round2(x: Double): Double = Math.round(x * 100.0) / 100.0

/** Last 10 digits of a phone number ("+91 98765-43210" -> "9876543210"). */
fun last10(phone: String): String = phone.filter { it.isDigit() }.takeLast(10)

fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}

class Store {
    var pusher: Pusher? = null

    val driverPackages = mutableListOf<DriverPkg>()
    val cabTypes = mutableListOf<CabType>()
    val places = mutableListOf<Place>()
    val customers = linkedMapOf<String, Customer>()          // guid -> customer
    val deviceBindings = mutableMapOf<String, String>()       // deviceId -> customer guid
    val vehicles = linkedMapOf<Int, Vehicle>()
    val bookings = linkedMapOf<Int, StoredBooking>()
    val recents = ArrayDeque<Place>()
    private var nextVehicleId = 1
    private var nextBookingId = 1
    private var nextBillId = 1

    init { reset() }

    /** Drops everything and reloads the packages, cab types and places from /backend-data.json. */
    @Synchronized fun reset() {
        driverPackages.clear(); cabTypes.clear(); places.clear(); customers.clear(); deviceBindings.clear()
        vehicles.clear(); bookings.clear(); recents.clear()
        nextVehicleId = 1; nextBookingId = 1; nextBillId = 1
        val text = Store::class.java.getResourceAsStream("/backend-data.json")?.use { it.readBytes().decodeToString() }
            ?: error("backend-data.json not on the classpath")
        val data = JSONObject(text)
        val pk = data.getJSONArray("driverPackages")
        for (i in 0 until pk.length()) pk.getJSONObject(i).run {
            driverPackages += DriverPkg(
                getInt("servicePackageId"), getBoolean("isInCity"), getBoolean("isRoundTrip"), getString("title"),
                getDouble("baseFare"), getString("duration"), getInt("baseHours"), getInt("baseKm"),
                getBoolean("isNightChargeApplicable"), getDouble("extraKmRate"), getDouble("extraHourRate"),
                getDouble("extraMinuteRate"), getDouble("nightCharge")
            )
        }
        val cabs = data.getJSONArray("cabTypes")
        for (i in 0 until cabs.length()) cabs.getJSONObject(i).run {
            cabTypes += CabType(getInt("servicePackageId"), getString("title"), getString("vehicleType"),
                getDouble("baseFare"), getDouble("perKm"), getDouble("perMin"), optDouble("minFare", 0.0))
        }
        val pl = data.getJSONArray("places")
        for (i in 0 until pl.length()) pl.getJSONObject(i).run {
            places += Place(getString("title"), getString("address"), getDouble("lat"), getDouble("lng"))
        }
    }

    // ---------- customers and sign-in ----------

    @Synchronized fun addCustomer(phone: String, fullName: String = "User", guid: String = UUID.randomUUID().toString()): Customer {
        val c = Customer(guid, last10(phone), fullName)
        customers[guid] = c
        return c
    }

    @Synchronized fun customerByPhone(phone: String): Customer? = customers.values.firstOrNull { it.phone == last10(phone) }

    @Synchronized fun customer(guid: String?): Customer? = guid?.let { customers[it] }

    @Synchronized fun bindDevice(deviceId: String, customerGuid: String) {
        if (customers[customerGuid] == null) throw ApiError(404, "Customer not found")
        deviceBindings[deviceId] = customerGuid
    }

    /** Returns the customer guid when this device was bound to this phone (skip OTP), else null. */
    @Synchronized fun login(phone: String?, deviceId: String?): String? {
        if (phone.isNullOrBlank() || last10(phone).length < 10) throw ApiError(400, "Phone number required")
        val guid = deviceId?.let { deviceBindings[it] } ?: return null
        return if (customers[guid]?.phone == last10(phone)) guid else null
    }

    /** Checks the sign-in token's phone_number against the phone; creates the customer if new; binds the device. */
    @Synchronized fun verifyOtp(phone: String?, deviceId: String?, firebaseToken: String?): Customer {
        if (phone.isNullOrBlank() || last10(phone).length < 10) throw ApiError(400, "Phone number required")
        val tokenPhone = try {
            val parts = firebaseToken!!.split('.')
            require(parts.size == 3)
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')))).getString("phone_number")
        } catch (e: Exception) { null }
        if (tokenPhone == null || !tokenPhone.filter { it.isDigit() }.endsWith(last10(phone))) throw ApiError(401, "Invalid token")
        val c = customerByPhone(phone) ?: addCustomer(phone)
        if (!deviceId.isNullOrBlank()) deviceBindings[deviceId] = c.guid
        return c
    }

    @Synchronized fun initProfile(userId: String?, phone: String?) {
        val c = customer(userId)
        if (c == null || phone == null || c.phone != last10(phone)) throw ApiError(404, "Customer not found")
    }

    @Synchronized fun updateName(guid: String?, fullName: String?) {
        if (fullName.isNullOrBlank()) throw ApiError(400, "Name required")
        val c = customer(guid) ?: throw ApiError(404, "Customer not found")
        c.fullName = fullName.trim()
    }

    @Synchronized fun profile(guid: String?): Customer = customer(guid) ?: throw ApiError(404, "Customer not found")

    // ---------- vehicles ----------

    @Synchronized fun addVehicle(customerGuid: String?, brand: String?, modelName: String?, registrationNumber: String?,
                                 bodyType: String?, fuelType: String?, transmission: String?): Vehicle {
        val c = customer(customerGuid) ?: throw ApiError(400, "Unknown customer")
        if (brand.isNullOrBlank()) throw ApiError(400, "Brand required")
        if (registrationNumber.isNullOrBlank()) throw ApiError(400, "Registration number required")
        val v = Vehicle(nextVehicleId++, c.guid, brand.trim(), modelName.orEmpty().trim(),
            registrationNumber.trim().uppercase(), fuelType.orEmpty(), transmission.orEmpty(), bodyType.orEmpty())
        vehicles[v.id] = v
        return v
    }

    @Synchronized fun vehicles(customerGuid: String?): List<Vehicle> = vehicles.values.filter { it.customerGuid == customerGuid }

    @Synchronized fun deleteVehicle(vehicleId: Int) {
        vehicles.remove(vehicleId) ?: throw ApiError(404, "Vehicle not found")
    }

    // ---------- packages and fares ----------

    @Synchronized fun packages(isInCity: Boolean, isRoundTrip: Boolean): List<DriverPkg> =
        driverPackages.filter { it.isInCity == isInCity && it.isRoundTrip == isRoundTrip }

    @Synchronized fun estimates(distanceKm: Double, durationMins: Int): List<Pair<CabType, Double>> {
        if (distanceKm < 0 || durationMins < 0) throw ApiError(400, "distanceKm and durationMins must not be negative")
        return cabTypes.map { it to it.fare(distanceKm, durationMins) }
    }

    // ---------- bookings ----------

    @Synchronized fun createBooking(customerGuid: String?, servicePackageId: Int, customerVehicleId: Int?,
                                    pickup: Loc, drop: Loc?, pickupDateTime: LocalDateTime?): StoredBooking {
        val c = customer(customerGuid) ?: throw ApiError(400, "Unknown customer")
        val p = driverPackages.firstOrNull { it.servicePackageId == servicePackageId } ?: throw ApiError(400, "Unknown driver package")
        val vid = customerVehicleId?.takeIf { it != 0 }
        if (vid != null && vehicles[vid]?.customerGuid != c.guid) throw ApiError(400, "Unknown vehicle")
        return newBooking(StoredBooking(nextBookingId++, c.guid, p.servicePackageId, p.title, false, vid, pickup, drop, pickupDateTime))
    }

    @Synchronized fun createCabBooking(customerGuid: String?, servicePackageId: Int, pickup: Loc, drop: Loc?,
                                       pickupDateTime: LocalDateTime?): StoredBooking {
        val c = customer(customerGuid) ?: throw ApiError(400, "Unknown customer")
        val cab = cabTypes.firstOrNull { it.servicePackageId == servicePackageId } ?: throw ApiError(400, "Unknown cab type")
        val time = pickupDateTime ?: LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)
        return newBooking(StoredBooking(nextBookingId++, c.guid, cab.servicePackageId, cab.title, true, null, pickup, drop, time))
    }

    private fun newBooking(b: StoredBooking): StoredBooking {
        bookings[b.bookingId] = b
        pusher?.toCustomer(b.customerGuid, "ReceiveBookingStatus", "Pending")
        return b
    }

    @Synchronized fun booking(bookingId: Int): StoredBooking = bookings[bookingId] ?: throw ApiError(404, "Booking not found")

    @Synchronized fun cancelBooking(bookingId: Int, remarks: String?) {
        val b = booking(bookingId)
        if (b.status != 1) throw ApiError(400, "Only a pending booking can be cancelled")
        setStatus(b, 5, "Cancelled")
        b.remarks = remarks
        pusher?.toCustomer(b.customerGuid, "ReceiveBookingStatus", "Cancelled")
    }

    @Synchronized fun myBookings(customerGuid: String?): MyBookings {
        val mine = bookings.values.filter { it.customerGuid == customerGuid }.sortedByDescending { it.bookingId }
        return MyBookings(mine.firstOrNull { it.status == 2 || it.status == 3 },
            mine.filter { it.status == 1 }, mine.filter { it.status == 4 || it.status == 5 })
    }

    @Synchronized fun activeBooking(customerGuid: String?): StoredBooking? = myBookings(customerGuid).current

    private fun setStatus(b: StoredBooking, status: Int, text: String) { b.status = status; b.statusText = text }

    // ---------- driver side ----------

    @Synchronized fun assignDriver(bookingId: Int, driverName: String?, driverPhone: String?, vehicle: String?): StoredBooking {
        val b = booking(bookingId)
        if (driverName.isNullOrBlank()) throw ApiError(400, "driverName required")
        if (b.status != 1) throw ApiError(400, "Only a pending booking can be assigned")
        setStatus(b, 2, "DriverAssigned")
        b.driverName = driverName.trim(); b.driverPhone = driverPhone.orEmpty(); b.driverVehicle = vehicle.orEmpty()
        pusher?.toCustomer(b.customerGuid, "ReceiveBookingStatus", "DriverAssigned")
        val payload = JSONObject().put("bookingId", b.bookingId).put("driverName", b.driverName).toString()
        pusher?.toCustomer(b.customerGuid, "DriverAssignedNotification", payload)
        pusher?.toGroup(b.bookingId.toString(), "ReceiveStatusUpdate", "DriverAssigned")
        return b
    }

    @Synchronized fun driverLocation(bookingId: Int, lat: Double, lng: Double): StoredBooking {
        val b = booking(bookingId)
        if (b.status != 2 && b.status != 3) throw ApiError(400, "Booking has no active trip")
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) throw ApiError(400, "Invalid coordinates")
        b.driverLat = lat; b.driverLng = lng
        pusher?.toGroup(b.bookingId.toString(), "ReceiveDriverLocation", lat, lng)
        return b
    }

    @Synchronized fun arrived(bookingId: Int): StoredBooking {
        val b = booking(bookingId)
        if (b.status != 2) throw ApiError(400, "Driver is not assigned to this booking")
        setStatus(b, 2, "Arrived")
        pusher?.toGroup(b.bookingId.toString(), "ReceiveStatusUpdate", "Arrived")
        pusher?.toCustomer(b.customerGuid, "ReceiveBookingStatus", "ArrivedAtPickup")
        return b
    }

    @Synchronized fun startTrip(bookingId: Int, odometerKm: Int): StoredBooking {
        val b = booking(bookingId)
        if (b.status != 2) throw ApiError(400, "Trip can start only after a driver is assigned")
        if (odometerKm < 0) throw ApiError(400, "Invalid odometer reading")
        setStatus(b, 3, "InProgress")
        b.startOdometerKm = odometerKm
        b.startedAt = LocalDateTime.now()
        pusher?.toGroup(b.bookingId.toString(), "ReceiveStatusUpdate", "InProgress")
        pusher?.toCustomer(b.customerGuid, "ReceiveBookingStatus", "InProgress")
        return b
    }

    @Synchronized fun completeTrip(bookingId: Int, odometerKm: Int, toll: Double, parking: Double): Bill {
        val b = booking(bookingId)
        if (b.status != 3) throw ApiError(400, "Trip is not in progress")
        val start = b.startOdometerKm ?: 0
        if (odometerKm < start) throw ApiError(400, "End odometer is below the start reading")
        if (toll < 0 || parking < 0) throw ApiError(400, "Charges must not be negative")
        val km = odometerKm - start
        var base: Double; var extraKm = 0.0; var night = 0.0
        if (b.isCab) {
            val cab = cabTypes.first { it.servicePackageId == b.servicePackageId }
            val mins = Duration.between(b.startedAt ?: LocalDateTime.now(), LocalDateTime.now()).toMinutes().toInt()
            base = cab.fare(km.toDouble(), mins)
        } else {
            val p = driverPackages.first { it.servicePackageId == b.servicePackageId }
            base = p.baseFare
            extraKm = max(0, km - p.baseKm) * p.extraKmRate
            val hour = b.pickupDateTime?.hour
            if (p.nightCharge > 0 && hour != null && (hour >= 22 || hour < 6)) night = p.nightCharge
        }
        val bill = Bill(nextBillId++, round2(base), round2(extraKm), round2(night), round2(toll), round2(parking),
            round2(base + extraKm + night + toll + parking), LocalDateTime.now().format(TIME_FORMAT))
        b.endOdometerKm = odometerKm
        b.bill = bill
        setStatus(b, 4, "Completed")
        pusher?.toGroup(b.bookingId.toString(), "ReceiveStatusUpdate", "Completed")
        pusher?.toCustomer(b.customerGuid, "ReceiveBookingStatus", "Completed")
        return bill
    }

    // ---------- places ----------

    /** Places whose title or address contains q; nearest first when lat/lng are given. Records the top result. */
    @Synchronized fun searchPlaces(q: String, lat: Double?, lng: Double?): List<Place> {
        var found = places.filter { it.title.contains(q, true) || it.address.contains(q, true) }
        if (lat != null && lng != null) found = found.sortedBy { haversineKm(lat, lng, it.lat, it.lng) }
        found.firstOrNull()?.let { top ->
            recents.remove(top)
            recents.addFirst(top)
            while (recents.size > 5) recents.removeLast()
        }
        return found
    }

    @Synchronized fun recentPlaces(): List<Place> = recents.toList()
}
