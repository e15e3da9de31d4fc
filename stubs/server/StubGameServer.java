// Stands in for the game's server: answers the paths of the SDK's Retrofit interfaces
// (com.lanravo.api) on 127.0.0.1 from a JSON data file and keeps what it is sent.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The game's server for runs and tests. Its state starts as the data file (users, grants,
 * passwords, taken usernames, settings, replay settings, ad units, matches) and keeps what the SDK
 * sends: user patches (a username changes once), withdrawals (lowering the cash balance),
 * heartbeats, scores and aborts, check-ins, analytics events and guest users with their grants.
 */
public class StubGameServer {

  public static final String DEFAULT_DATA_FILE = "stubs/server/game-server.json";

  /**
   * Used only to write answers in handle; one Gson instance can be shared by all the server's
   * threads.
   */
  private static final Gson GSON = new Gson();

  /**
   * One request as it came in.
   */
  public static class Received {
    /**
     * The path is the URI path without its query string, and the body is the UTF-8 text read in
     * full, an empty string when the request had none.
     */
    public final String method;
    public final String path;
    public final String body;

    Received(String method, String path, String body) {
      this.method = method;
      this.path = path;
      this.body = body;
    }

    /**
     * The body as a JSON object, or null when there is none.
     */
    public JsonObject json() {
      // Malformed JSON, or JSON that is not an object, throws here; handle turns that
      // RuntimeException into a 400 answer.
      return body.isEmpty() ? null : JsonParser.parseString(body).getAsJsonObject();
    }

    @Override
    public String toString() {
      return method + " " + path + (body.isEmpty() ? "" : " " + body);
    }
  }

  /**
   * A refused request: the HTTP status and the message the answer carries.
   */
  private static class Refusal extends Exception {
    /**
     * Becomes the HTTP status that handle sends, with the exception's message wrapped as
     * {"message": ...}.
     */
    final int mStatus;

    Refusal(int status, String message) {
      super(message);
      mStatus = status;
    }
  }

  private final HttpServer mServer;
  /**
   * The live state, changed in place by answer and its helpers; every read and change happens
   * while holding this instance's lock.
   */
  private final JsonObject mData;
  /**
   * Every request in arrival order, refused ones included.
   */
  private final List<Received> mReceived = new ArrayList<>();
  private boolean mPrintRequests;

  private StubGameServer(int port, JsonObject data) throws IOException {
    mData = data;
    // Binds to the loopback address only; with port 0 the system picks a free port, which url()
    // reports.
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    // One context for "/" sends every path to handle, and answer does the routing.
    mServer.createContext("/", this::handle);
    mServer.start();
  }

  /**
   * Starts on the port (0 = any free port) with the default data file, relative to the working
   * directory.
   */
  public static StubGameServer start(int port) throws IOException {
    return start(port, Paths.get(DEFAULT_DATA_FILE));
  }

  public static StubGameServer start(int port, Path dataFile) throws IOException {
    // The file must hold a JSON object, else start throws before any server is created.
    String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
    return new StubGameServer(port, JsonParser.parseString(text).getAsJsonObject());
  }

  public String url() {
    return "http://127.0.0.1:" + mServer.getAddress().getPort();
  }

  /**
   * A copy, so a caller can iterate while new requests arrive.
   */
  public synchronized List<Received> received() {
    return new ArrayList<>(mReceived);
  }

  public synchronized List<Received> received(String pathPrefix) {
    List<Received> list = new ArrayList<>();
    for (Received request : mReceived) {
      // A plain prefix test: "/v1/users/u1" also matches "/v1/users/u12/checkins".
      if (request.path.startsWith(pathPrefix)) {
        list.add(request);
      }
    }
    return list;
  }

  /**
   * A copy of the whole state: the data file as changed by what was sent.
   */
  public synchronized JsonObject state() {
    // A deep copy, so changes made by the caller never reach the server's state.
    return mData.deepCopy();
  }

  /**
   * A copy of the user with the id, or null.
   */
  public synchronized JsonObject user(String id) {
    JsonObject user = find(mData.getAsJsonArray("users"), "id", id);
    return user != null ? user.deepCopy() : null;
  }

  public void stop() {
    // Delay 0: stops without waiting for exchanges still in progress.
    mServer.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    // The whole body is read before the lock is taken.
    Received request = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    int status = 200;
    JsonElement answer;
    // Recording and answering happen together under the lock, so received(), state() and user()
    // never see a request half applied.
    synchronized (this) {
      mReceived.add(request);
      try {
        answer = answer(request, exchange.getRequestHeaders());
      } catch (Refusal refusal) {
        status = refusal.mStatus;
        answer = message(refusal.getMessage());
      } catch (RuntimeException e) {
        status = 400;
        answer = message("Bad request: " + e);
      }
    }
    if (mPrintRequests) {
      System.out.println(request + " -> " + status);
    }
    byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    // Closing the body stream ends the exchange.
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private JsonElement answer(Received request, Headers headers) throws Refusal {
    // For "/v1/users/u1/matches/m1/players/p1/heartbeats" this gives [v1, users, u1, matches, m1,
    // players, p1, heartbeats], so s[2] is the user id, s[4] the match id and s[6] the player id.
    String[] s = request.path.substring(1).split("/");
    // Replaces the ids with placeholders so the switch can match fixed strings: "POST
    // /v1/users/u1/matches/m1/score" becomes "POST /v1/users/{u}/matches/{m}/score". A method that
    // does not fit its path falls to the 404 default.
    String route = request.method + " " + request.path
        .replaceFirst("^/v1/users/[^/]+", "/v1/users/{u}")
        .replaceFirst("/matches/[^/]+", "/matches/{m}")
        .replaceFirst("/players/[^/]+", "/players/{p}");
    JsonObject body = request.json();
    switch (route) {
      case "GET /v1/settings":
        // Turns the settings object into a list of {name, value} cells, in the order of the data
        // file.
        JsonArray cells = new JsonArray();
        for (Map.Entry<String, JsonElement> setting : mData.getAsJsonObject("settings").entrySet()) {
          JsonObject cell = new JsonObject();
          cell.addProperty("name", setting.getKey());
          cell.add("value", setting.getValue());
          cells.add(cell);
        }
        return cells;
      case "GET /v1/replay_settings":
        return mData.get("replay_settings");
      case "GET /v1/mopub_ad_units":
        return mData.get("mopub_ad_units");
      case "POST /v1/events":
        mData.getAsJsonArray("events").add(body);
        return new JsonObject();
      case "POST /oauth/guest":
        return createGuest();
      case "POST /oauth/token":
        return passwordGrant(body.get("username").getAsString(), body.get("password").getAsString());
      case "GET /v1/user":
        return currentUser(headers.getFirst("Authorization"));
      case "GET /v1/users/{u}/profile":
        // Only these three keys are answered; a key the user lacks comes out as JSON null.
        JsonObject user = userById(s[2]);
        JsonObject profile = new JsonObject();
        for (String key : new String[] {"id", "username", "avatar_url"}) {
          profile.add(key, user.get(key));
        }
        return profile;
      case "PATCH /v1/users/{u}":
        return patchUser(userById(s[2]), body);
      case "POST /v1/users/{u}/checkins":
        JsonObject checkin = new JsonObject();
        checkin.addProperty("user_id", userById(s[2]).get("id").getAsString());
        checkin.addProperty("checked_in_at", Instant.now().toString());
        mData.getAsJsonArray("checkins").add(checkin);
        return checkin;
      case "POST /v1/users/{u}/password":
        return changePassword(userById(s[2]), body);
      case "POST /v1/users/{u}/push_tokens":
        // The user id from the path overwrites any user_id the body carries.
        JsonObject token = body.deepCopy();
        token.addProperty("user_id", userById(s[2]).get("id").getAsString());
        mData.getAsJsonArray("push_tokens").add(token);
        return token;
      case "POST /v1/users/{u}/transactions":
        // With no Idempotency-Key header the key is null, and withdraw then never finds an earlier
        // transaction.
        return withdraw(userById(s[2]), body, headers.getFirst("Idempotency-Key"));
      case "POST /v1/users/{u}/matches/{m}/players/{p}/heartbeats":
        return heartbeat(s[2], s[4], s[6], body);
      case "POST /v1/users/{u}/matches/{m}/score":
        return report(s[2], s[4], body.get("score"));
      case "POST /v1/users/{u}/matches/{m}/abort":
        return report(s[2], s[4], null);
      case "GET /v1/users/{u}/matches/{m}/result":
        // Called only to refuse with 403 a user who does not play the match; its result is not
        // used.
        JsonObject match = match(s[4]);
        player(match, s[2]);
        return result(match);
      default:
        throw new Refusal(404, "No such path: " + request.method + " " + request.path);
    }
  }

  private JsonObject createGuest() {
    JsonArray users = mData.getAsJsonArray("users");
    // Starts at the user count plus one and counts up past taken ids: with users u1 and u3 it
    // tries u3, finds it taken and settles on u4.
    int number = users.size() + 1;
    while (find(users, "id", "u" + number) != null) {
      number++;
    }
    JsonObject user = new JsonObject();
    user.addProperty("id", "u" + number);
    user.addProperty("username", "guest" + number);
    user.addProperty("email_verified", false);
    user.addProperty("can_update_username", true);
    user.addProperty("cash_balance", 0.0);
    user.addProperty("bonus_balance", 0.0);
    user.addProperty("unread_support_message_count", 0);
    users.add(user);
    // No entry is added to "passwords", so passwordGrant answers 401 for a guest's username.
    JsonObject grant = new JsonObject();
    grant.addProperty("access_token", UUID.randomUUID().toString());
    grant.addProperty("refresh_token", UUID.randomUUID().toString());
    grant.addProperty("user_id", "u" + number);
    mData.getAsJsonArray("grants").add(grant);
    return grant;
  }

  private JsonObject currentUser(String authorization) throws Refusal {
    // "Bearer " is seven characters long; a missing header or another scheme leaves the token
    // null, which find never matches, so the answer is 401.
    String token = authorization != null && authorization.startsWith("Bearer ")
        ? authorization.substring(7) : null;
    JsonObject grant = find(mData.getAsJsonArray("grants"), "access_token", token);
    if (grant == null) {
      throw new Refusal(401, "Not signed in");
    }
    return userById(grant.get("user_id").getAsString());
  }

  private JsonObject patchUser(JsonObject user, JsonObject patch) throws Refusal {
    // Only the username is applied; any other key in the patch is ignored.
    if (patch.has("username")) {
      String name = patch.get("username").getAsString();
      if (!user.get("can_update_username").getAsBoolean()) {
        throw new Refusal(403, "The username can not be changed");
      }
      JsonObject owner = find(mData.getAsJsonArray("users"), "username", name);
      // Taken means another user has the name or it is listed in taken_usernames; patching in the
      // user's own current name passes but still uses up the one change.
      if ((owner != null && owner != user) || mData.getAsJsonArray("taken_usernames").contains(
          patch.get("username"))) {
        throw new Refusal(409, "The username " + name + " is taken");
      }
      user.addProperty("username", name);
      // A username can be changed once.
      user.addProperty("can_update_username", false);
    }
    return user;
  }

  /**
   * The grant of the user whose username and password ("passwords" by user id) match, else 401.
   */
  private JsonObject passwordGrant(String username, String password) throws Refusal {
    JsonObject user = find(mData.getAsJsonArray("users"), "username", username);
    JsonElement stored =
        user != null ? mData.getAsJsonObject("passwords").get(user.get("id").getAsString()) : null;
    if (stored == null || !stored.getAsString().equals(password)) {
      throw new Refusal(401, "Wrong username or password");
    }
    // A user whose id has no grant gets a null answer.
    return find(mData.getAsJsonArray("grants"), "user_id", user.get("id").getAsString());
  }

  /**
   * Sets a new password when the current one matches, else 403; answers the user.
   */
  private JsonObject changePassword(JsonObject user, JsonObject change) throws Refusal {
    JsonObject passwords = mData.getAsJsonObject("passwords");
    String id = user.get("id").getAsString();
    JsonElement stored = passwords.get(id);
    // A body without current_password throws here and is answered with 400, not 403.
    if (stored == null || !stored.getAsString().equals(change.get("current_password").getAsString())) {
      throw new Refusal(403, "Wrong password");
    }
    passwords.addProperty(id, change.get("new_password").getAsString());
    return user;
  }

  private JsonArray withdraw(JsonObject user, JsonObject transaction, String requestId)
      throws Refusal {
    JsonArray answer = new JsonArray();
    JsonArray transactions = mData.getAsJsonArray("transactions");
    JsonObject earlier = find(transactions, "idempotency_key", requestId);
    // Repeating a key for the same user returns the stored transaction and leaves the balance as
    // it is; a key first used by another user does not match here, so the request is handled as
    // new.
    if (earlier != null && earlier.get("user_id").equals(user.get("id"))) {
      answer.add(earlier);
      return answer;
    }
    if (!"WITHDRAWAL".equals(transaction.get("type").getAsString())) {
      throw new Refusal(422, "Unsupported transaction type");
    }
    double amount = transaction.get("amount").getAsDouble();
    double cash = user.get("cash_balance").getAsDouble();
    // With a cash balance of 10.00, an amount of 10.00 passes and 10.01 is refused.
    if (amount <= 0 || amount > cash) {
      throw new Refusal(422, "The amount must be above 0 and at most the cash balance");
    }
    // Rounds to cents: 10.00 minus 3.33 is slightly below 6.67 in binary floating point, 666.99…
    // rounds to 667, and the balance becomes 6.67.
    user.addProperty("cash_balance", Math.round((cash - amount) * 100) / 100.0);
    JsonObject kept = transaction.deepCopy();
    // Ids follow the stored count: the first transaction is tx1.
    kept.addProperty("id", "tx" + (transactions.size() + 1));
    kept.add("user_id", user.get("id"));
    // A null key is stored as JSON null, which find skips, so a keyless withdrawal is never
    // replayed.
    kept.addProperty("idempotency_key", requestId);
    transactions.add(kept);
    answer.add(kept);
    return answer;
  }

  private JsonObject heartbeat(String userId, String matchId, String playerId, JsonObject body)
      throws Refusal {
    JsonObject player = player(match(matchId), userId);
    // The player id in the path must be the id of the player entry that belongs to the path's
    // user.
    if (!player.get("id").getAsString().equals(playerId)) {
      throw new Refusal(403, "Player " + playerId + " is not the user's");
    }
    JsonArray heartbeats = mData.getAsJsonArray("heartbeats");
    JsonObject heartbeat = body.deepCopy();
    heartbeat.addProperty("id", "hb" + (heartbeats.size() + 1));
    heartbeat.addProperty("match_id", matchId);
    heartbeat.addProperty("player_id", playerId);
    heartbeats.add(heartbeat);
    return heartbeat;
  }

  /**
   * Records the user's final score in the match, or its abort when score is null.
   */
  private JsonObject report(String userId, String matchId, JsonElement score) throws Refusal {
    JsonObject match = match(matchId);
    JsonObject player = player(match, userId);
    // Each player reports once, as either a score or an abort.
    if (reported(player)) {
      throw new Refusal(409, "The player already reported");
    }
    if (score == null) {
      player.addProperty("aborted", true);
    } else {
      // A JSON null score is stored but does not count as reported, so the player can report
      // again.
      player.add("score", score);
    }
    return result(match);
  }

  private static JsonObject result(JsonObject match) {
    // True only when every player has reported; a match with an empty players list comes out true.
    boolean all = true;
    for (JsonElement player : match.getAsJsonArray("players")) {
      all &= reported(player.getAsJsonObject());
    }
    // The flag goes on a copy, so the stored match never holds scores_reported.
    JsonObject result = match.deepCopy();
    result.addProperty("scores_reported", all);
    return result;
  }

  private static boolean reported(JsonObject player) {
    JsonElement score = player.get("score");
    // {"score": null} is not reported, while {"aborted": false} is, since has() only tests that
    // the key is present.
    return (score != null && !(score instanceof JsonNull)) || player.has("aborted");
  }

  private JsonObject match(String matchId) throws Refusal {
    JsonObject match = find(mData.getAsJsonArray("matches"), "id", matchId);
    if (match == null) {
      throw new Refusal(404, "No match " + matchId);
    }
    return match;
  }

  private JsonObject player(JsonObject match, String userId) throws Refusal {
    JsonObject player = find(match.getAsJsonArray("players"), "user_id", userId);
    if (player == null) {
      throw new Refusal(403, "User " + userId + " does not play match " + match.get("id"));
    }
    return player;
  }

  private JsonObject userById(String id) throws Refusal {
    JsonObject user = find(mData.getAsJsonArray("users"), "id", id);
    if (user == null) {
      throw new Refusal(404, "No user " + id);
    }
    return user;
  }

  /**
   * Linear scan that returns the first match, comparing fields as strings, so a numeric field 5
   * matches "5"; a null value or a null or missing field never matches, and an element that is not
   * an object throws.
   */
  private static JsonObject find(JsonArray array, String key, String value) {
    for (JsonElement element : array) {
      JsonElement field = element.getAsJsonObject().get(key);
      if (value != null && field != null && !(field instanceof JsonNull)
          && value.equals(field.getAsString())) {
        return element.getAsJsonObject();
      }
    }
    return null;
  }

  private static JsonObject message(String text) {
    JsonObject message = new JsonObject();
    message.addProperty("message", text);
    return message;
  }

  /**
   * Runs the server alone on the port given (default 8089) and prints each request.
   */
  public static void main(String[] args) throws IOException {
    // A port argument that is not a number throws NumberFormatException.
    StubGameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    server.mPrintRequests = true;
    System.out.println("Stub game server at " + server.url());
  }
}
