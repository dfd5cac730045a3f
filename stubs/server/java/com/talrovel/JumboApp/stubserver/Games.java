/*
 * Stand-in for the app's backend: the wheel of fortune (POST and PATCH games), one game a day per
 * player, with the wheel from stubs/server/data/games.json. See StubServer.
 */
package com.talrovel.JumboApp.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talrovel.JumboApp.stubserver.StubServer.Call;
import com.talrovel.JumboApp.stubserver.StubServer.Reply;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static com.talrovel.JumboApp.stubserver.StubServer.DATE_TIME;
import static com.talrovel.JumboApp.stubserver.StubServer.MAPPER;
import static com.talrovel.JumboApp.stubserver.StubServer.NOT_FOUND;
import static com.talrovel.JumboApp.stubserver.StubServer.fieldError;
import static com.talrovel.JumboApp.stubserver.StubServer.json;

/**
 * A player is the signed-in user, or else the app install (its App-Token). The winning field is
 * drawn when the game is made, so asking again the same day gives the same game until it is
 * confirmed; after that the day's answer is the error key below, with the game and its coupons.
 */
class Games {
    // Not one of the app's ErrorType keys: the wheel shows its result view for any key but
    // maintenance_mode.
    static final String ALREADY_PLAYED = "game_already_played";

    private static final class Game {
        int id;
        String player;
        LocalDate day;
        ObjectNode json;
        JsonNode winner;
        boolean confirmed;
        List<ObjectNode> coupons = new ArrayList<>();
    }

    private final StubServer mServer;
    private final ArrayNode mElements;
    private final Map<String, Game> mLatestByPlayer = new HashMap<>();
    private final Map<Integer, Game> mById = new HashMap<>();
    private final Random mRandom = new Random();
    private int mLastId;

    Games(StubServer server, JsonNode wheel) {
        mServer = server;
        mElements = (ArrayNode) wheel.path("values");
    }

    private static String player(Call call) {
        return call.account != null ? "user:" + call.account.id : "app:" + call.appToken;
    }

    private ObjectNode answer(Call call) {
        ObjectNode answer = MAPPER.createObjectNode();
        if (call.account != null) {
            answer.set("notifications", mServer.accounts().notifications(call.account));
        }
        return answer;
    }

    /**
     * POST games?language=: today's game for the player.
     */
    Reply play(Call call) {
        Game game = mLatestByPlayer.get(player(call));
        if (game != null && game.day.equals(LocalDate.now())) {
            ObjectNode answer = answer(call);
            answer.set("game", game.json);
            if (!game.confirmed) {
                return json(200, answer);
            }
            answer.put("error_key", ALREADY_PLAYED);
            answer.set("coupons", mServer.accounts().couponsJson(game.coupons, call.language()));
            return json(403, answer);
        }

        game = new Game();
        game.id = ++mLastId;
        game.player = player(call);
        game.day = LocalDate.now();
        int winner = drawWinner(call.account != null);
        ArrayNode values = MAPPER.createArrayNode();
        for (int i = 0; i < mElements.size(); i++) {
            ObjectNode element = mElements.get(i).deepCopy();
            // The weight is the server's own; the app's GameElement has no such key.
            element.remove("weight");
            element.put("win", i == winner);
            values.addObject().set("element", element);
        }
        game.winner = mElements.get(winner);
        game.json = MAPPER.createObjectNode();
        game.json.put("id", game.id);
        game.json.set("values", values);
        game.json.put("created_at", LocalDateTime.now().format(DATE_TIME));
        game.json.put("expires_at", game.day.atTime(23, 59, 59).format(DATE_TIME));
        game.json.put("next_game_at", game.day.plusDays(1).atStartOfDay().format(DATE_TIME));
        mLatestByPlayer.put(game.player, game);
        mById.put(game.id, game);

        ObjectNode answer = answer(call);
        answer.set("game", game.json);
        return json(201, answer);
    }

    /**
     * By weight among the winnable fields. A signed-out player cannot win the biggest value, as
     * the app greys that field out for them.
     */
    private int drawWinner(boolean signedIn) {
        int biggest = 0;
        for (JsonNode element : mElements) {
            biggest = Math.max(biggest, element.path("value").asInt());
        }
        int[] weights = new int[mElements.size()];
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            JsonNode element = mElements.get(i);
            boolean allowed = element.path("winnable").asBoolean() && (signedIn || element.path("value").asInt() < biggest);
            weights[i] = allowed ? Math.max(1, element.path("weight").asInt(1)) : 0;
            total += weights[i];
        }
        int pick = mRandom.nextInt(Math.max(1, total));
        for (int i = 0; i < weights.length; i++) {
            pick -= weights[i];
            if (pick < 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * PATCH games?language= with game_id: the spin is done. A signed-in player gets the winning
     * value as a coupon; a signed-out one, or a zero field, gets an empty list. Confirming twice
     * answers the same.
     */
    Reply confirm(Call call) {
        Game game = mById.get(call.body.path("game_id").asInt());
        // The install that played may have signed in since.
        if (game == null || !(game.player.equals(player(call)) || game.player.equals("app:" + call.appToken))) {
            return fieldError("game_id", NOT_FOUND);
        }
        if (!game.confirmed) {
            game.confirmed = true;
            float value = (float) game.winner.path("value").asDouble();
            if (call.account != null && value > 0) {
                game.coupons.add(mServer.accounts().addCoupon(call.account, "wheel", game.winner.path("value_type").asText(),
                        value, game.winner.path("currency").asText(), LocalDateTime.now()));
            }
            // The day's game is this one, whoever confirmed it.
            mLatestByPlayer.put(player(call), game);
        }
        ObjectNode answer = answer(call);
        answer.put("game_id", game.id);
        answer.set("coupons", mServer.accounts().couponsJson(game.coupons, call.language()));
        return json(200, answer);
    }
}
