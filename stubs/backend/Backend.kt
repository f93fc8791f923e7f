// Stand-in for the app's backend server (not available here): serves on 127.0.0.1 the five POST endpoints the app
// calls and the user pictures, computing every answer from seed.json beside it; what the app changes stays in memory.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import org.json.JSONArray
import org.json.JSONObject

import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate

/**
 * The constructor reads seed.json once, indexes its users by userId and binds to a port the system
 * chooses, so baseUrl is only known after construction. Each request goes through the synchronized
 * handle, which decodes the urlencoded body, routes by path and wraps a single-object answer in a
 * one-element JSON array. A purchase takes two calls: validateNkundaPay records the order as
 * pending, and a later saveGPayments for the same userId and token consumes it, extends the
 * premium date and adds call credits. usersILike pages by lastId, while userChats marks what it
 * returns as read, so a repeated call answers an empty array.
 */
class Backend {
    private val dir = File("stubs/backend")
    private val seed = JSONObject(File(dir, "seed.json").readText())
    private val users = HashMap<Int, JSONObject>()
    private val likes = seed.getJSONArray("likes")
    private val chats = seed.getJSONArray("chats")
    private val products = seed.getJSONObject("products")
    private val validatedOrders = HashSet<String>()
    private val pendingOrders = ArrayList<Triple<Int, String, String>>() // userId, token, orderId
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String

    init {
        val userArray = seed.getJSONArray("users")
        for (i in 0 until userArray.length()) userArray.getJSONObject(i).let { users[it.getInt("userId")] = it }
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        if (path.startsWith("images/userimages/")) {
            val image = File(dir, "images/" + path.substringAfterLast('/'))
            if (image.isFile) reply(exchange, 200, image.readBytes(), "image/png") else reply(exchange, 404, ByteArray(0), "text/plain")
            return
        }
        val form = String(exchange.requestBody.readBytes()).split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val userId = form["userId"]?.toIntOrNull() ?: 0
        val answer = when (path) {
            "index.php/app/usersILike" -> usersILike(userId, form["lastId"]?.toIntOrNull() ?: 0)
            "index.php/app/userChats" -> userChats(userId)
            "index.php/app/recordReward" -> recordReward(userId)
            "index.php/nkunda/validateNkundaPay" -> validatePay(userId, form)
            "index.php/payment/saveGPayments" -> savePayment(userId, form["token"] ?: "")
            else -> return reply(exchange, 404, ByteArray(0), "text/plain")
        }
        val array = if (answer is JSONArray) answer else JSONArray().put(answer)
        reply(exchange, 200, array.toString().toByteArray(), "application/json")
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    // Newest likes first, at most 20 a page, below lastId when it is given
    private fun usersILike(userId: Int, lastId: Int): Any {
        val rows = (0 until likes.length()).map { likes.getJSONArray(it) }
                .filter { it.getInt(1) == userId && (lastId <= 0 || it.getInt(0) < lastId) }
                .sortedByDescending { it.getInt(0) }.take(20)
        return JSONArray(rows.map { like ->
            val liked = users.getValue(like.getInt(2))
            JSONObject().put("likeId", like.getInt(0)).put("theUserId", like.getInt(2))
                    .put("userName", liked.getString("name")).put("profilePic", liked.getString("profileImage"))
                    .put("lastUpdate", like.getString(3)).put("locLat", liked.getDouble("locLat"))
                    .put("locLon", liked.getDouble("locLon")).put("locName", liked.getString("locName"))
        })
    }

    // Unread chats sent to the user; once answered they count as read
    private fun userChats(userId: Int): Any {
        val unread = (0 until chats.length()).map { chats.getJSONObject(it) }
                .filter { it.getInt("toUserId") == userId && !it.optBoolean("read") }
        unread.forEach { it.put("read", true) }
        return JSONArray(unread.map {
            JSONObject().put("fromUserId", it.getInt("fromUserId")).put("fromUserName", users.getValue(it.getInt("fromUserId")).getString("name"))
        })
    }

    private fun recordReward(userId: Int): Any {
        val user = users[userId] ?: return account(null).put("status", "NOT_FOUND").put("message", "Unknown user")
        extendPremium(user, seed.getInt("rewardDays"))
        return account(user).put("status", "SUCCESS").put("message", "Reward recorded")
    }

    private fun validatePay(userId: Int, form: Map<String, String>): Any {
        val token = form["token"] ?: ""
        val orderId = form["orderId"] ?: ""
        val message = when {
            users[userId] == null -> "Unknown user"
            !products.has(token) || form["productId"] != token -> "Product does not match"
            orderId.isEmpty() || form["purchaseToken"].isNullOrEmpty() -> "Missing order or purchase token"
            !validatedOrders.add(orderId) -> "Order already validated"
            else -> {
                pendingOrders.add(Triple(userId, token, orderId))
                return JSONObject().put("status", "SUCCESS").put("message", "Order $orderId validated")
            }
        }
        return JSONObject().put("status", "FAILED").put("message", message)
    }

    // Applies the user's validated order for token by the product table
    private fun savePayment(userId: Int, token: String): Any {
        val user = users[userId]
        val order = pendingOrders.firstOrNull { it.first == userId && it.second == token }
        if (user == null || order == null) return payment(user).put("status", "NOT_FOUND").put("message", "No validated order")
        pendingOrders.remove(order)
        val product = products.getJSONObject(token)
        extendPremium(user, product.getInt("days"))
        user.put("callCredits", user.optDouble("callCredits", 0.0) + product.getDouble("callCredits"))
        if (product.getString("accountType").isNotEmpty()) user.put("accountType", product.getString("accountType"))
        return payment(user).put("status", "SUCCESS").put("message", "Payment saved")
    }

    private fun extendPremium(user: JSONObject, days: Int) {
        val today = LocalDate.now()
        val expiry = LocalDate.parse(user.getString("premiumExpireDate"))
        user.put("premiumExpireDate", (if (expiry.isAfter(today)) expiry else today).plusDays(days.toLong()).toString())
    }

    private fun premiumExpired(user: JSONObject?) =
            if (user != null && LocalDate.parse(user.getString("premiumExpireDate")).isAfter(LocalDate.now())) "NO" else "YES"

    private fun account(user: JSONObject?) = JSONObject().put("userId", user?.getInt("userId") ?: 0)
            .put("dobYear", user?.getInt("dobYear") ?: 0).put("name", user?.getString("name") ?: "")
            .put("profileImage", user?.getString("profileImage") ?: "").put("emailAddress", user?.getString("emailAddress") ?: "")
            .put("payRef", user?.getString("payRef") ?: "").put("premiumExpired", premiumExpired(user))
            .put("accountType", user?.getString("accountType") ?: "").put("sex", user?.getString("sex") ?: "")
            .put("premiumExpireDate", user?.getString("premiumExpireDate") ?: "")

    private fun payment(user: JSONObject?) = JSONObject().put("premiumExpired", premiumExpired(user))
            .put("premiumExpireDate", user?.getString("premiumExpireDate") ?: "")
            .put("sponsored", user?.getString("sponsored") ?: "NO").put("callCredits", user?.optDouble("callCredits", 0.0) ?: 0.0)
}
