/*
 * Reads the feed list pages and a room's access flag from the room service, through the SDK's
 * authenticated client on the IO dispatcher. Each list fetch goes through fetchPage, which builds
 * the page and size query and maps the reply's data into a RecommendPage. The get helper unwraps
 * the shared code, message and data envelope and throws ApiException for any nonzero code. The
 * load functions only forward to the matching fetch functions.
 */
package app.feed

import app.api.ApiException
import app.bridge.SdkRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The feed lists and the per-room access check, read from the backend's room service. A list
 * page answers {rooms, page, has_more, pool_token}; only recommend pages carry a pool token.
 */
object FeedRepository {
    private const val BASE = "/room/api/v1"

    suspend fun fetchRecommend(pageIndex: Int, pageSize: Int, poolToken: String): RecommendPage =
        fetchPage("$BASE/feed/recommend", pageIndex, pageSize, poolToken)

    suspend fun fetchDiscoverFeed(pageIndex: Int, pageSize: Int): RecommendPage =
        fetchPage("$BASE/feed/discover", pageIndex, pageSize, "")

    suspend fun fetchFollowRecommend(pageIndex: Int, pageSize: Int): RecommendPage =
        fetchPage("$BASE/feed/follow-recommend", pageIndex, pageSize, "")

    suspend fun fetchFollowing(pageIndex: Int, pageSize: Int): RecommendPage =
        fetchPage("$BASE/feed/following", pageIndex, pageSize, "")

    suspend fun loadRecommend(page: Int, size: Int, poolToken: String) = fetchRecommend(page, size, poolToken)

    suspend fun loadDiscoverFeed(page: Int, size: Int) = fetchDiscoverFeed(page, size)

    suspend fun loadFollowRecommend(page: Int, size: Int) = fetchFollowRecommend(page, size)

    suspend fun loadFollowing(page: Int, size: Int) = fetchFollowing(page, size)

    /** Whether the room is still open; false means the feed closes it, null that the answer had no flag. */
    suspend fun fetchAccessStatus(roomId: String): Boolean? = withContext(Dispatchers.IO) {
        // The check sends an empty query; if the reply has no data object, an empty one is used,
        // so the flag is absent and the result is null.
        val data = get("$BASE/rooms/$roomId/access-status", JSONObject())
        if (data.has("available")) data.optBoolean("available") else null
    }

    private suspend fun fetchPage(path: String, page: Int, size: Int, poolToken: String): RecommendPage =
        withContext(Dispatchers.IO) {
            val query = JSONObject().put("page", page).put("size", size)
            if (poolToken.isNotEmpty()) query.put("pool_token", poolToken)
            val data = get(path, query)
            // If the reply omits page, the requested index is kept; has_more and pool_token
            // default to false and empty, so a reply without a rooms array yields an empty, final
            // page.
            RecommendPage(
                RoomParser.parseRoomList(data.optJSONArray("rooms") ?: JSONArray()),
                data.optString("pool_token"),
                data.optInt("page", page),
                data.optBoolean("has_more"),
            )
        }

    private fun get(path: String, query: JSONObject): JSONObject {
        val reply = SdkRuntime.requireAuth().request("GET", path, query = query)
        // A reply without a code reads as -1 and so fails; for example code 4001 with HTTP 200
        // throws ApiException(4001, message, 200), and the status is 0 when _httpStatus is absent.
        val code = reply.optInt("code", -1)
        if (code != 0) throw ApiException(code, reply.optString("message"), reply.optInt("_httpStatus"))
        return reply.optJSONObject("data") ?: JSONObject()
    }
}
