/*
 * Stand-in for the app's backend: accounts, sessions, punch cards and coupons, kept in memory and
 * seeded from stubs/server/data/accounts.json. See StubServer.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import static com.talrovel.JumboApp.stubserver.StubServer.BLANK;
import static com.talrovel.JumboApp.stubserver.StubServer.DATE_TIME;
import static com.talrovel.JumboApp.stubserver.StubServer.INVALID;
import static com.talrovel.JumboApp.stubserver.StubServer.MAPPER;
import static com.talrovel.JumboApp.stubserver.StubServer.NOT_FOUND;
import static com.talrovel.JumboApp.stubserver.StubServer.TAKEN;
import static com.talrovel.JumboApp.stubserver.StubServer.errorKey;
import static com.talrovel.JumboApp.stubserver.StubServer.fieldError;
import static com.talrovel.JumboApp.stubserver.StubServer.html;
import static com.talrovel.JumboApp.stubserver.StubServer.json;

/**
 * The users/* endpoints. Answers carry the user under "user" with exactly the keys of the app's
 * User model, since the app reads it with a Jackson mapper that fails on unknown keys; the same
 * holds for the punch card and the coupons.
 */
class Accounts {
    static final String INVALID_LOGIN = "Invalid E-Mail or password.";
    static final String UNCONFIRMED_EMAIL = "unconfirmed_email";

    // The profile keys of the app's User model that a client may set.
    private static final String[] PROFILE_FIELDS = {"first_name", "last_name", "gender", "zip", "address", "city",
            "country", "mobile_number", "birthdate", "interests", "opt_in_newsletter", "accept_terms"};
    private static final String[] LANGUAGES = {"de", "fr", "it"};

    static final class Account {
        long id;
        String email;
        // Null for an account made through Facebook until a password is set.
        String password;
        boolean confirmed;
        String facebookToken;
        String loyaltyCode;
        ObjectNode profile = MAPPER.createObjectNode();
        ObjectNode card;
        // Oldest first; each is a coupon in the app's shape plus the "kind" of its texts.
        List<ObjectNode> coupons = new ArrayList<>();
        int unreadCoupons;
    }

    /**
     * An address waiting for its mail link: a new account's, or a changed one.
     */
    private static final class Pending {
        final Account account;
        final String email;

        Pending(Account account, String email) {
            this.account = account;
            this.email = email;
        }
    }

    private final StubServer mServer;
    private final JsonNode mCardSettings;
    private final JsonNode mCouponTexts;
    private final int mCouponValidDays;
    private final List<Account> mAccounts = new ArrayList<>();
    private final Map<String, Account> mSessions = new HashMap<>();
    private final Map<String, Pending> mConfirmations = new HashMap<>();
    private final Map<String, Account> mPasswordResets = new HashMap<>();
    private final AtomicLong mIds = new AtomicLong();
    private final AtomicLong mCardIds = new AtomicLong();
    private final AtomicLong mCouponCodes = new AtomicLong(10000);

    Accounts(StubServer server, JsonNode settings, JsonNode seed) {
        mServer = server;
        mCardSettings = settings.path("punchcard");
        mCouponTexts = settings.path("coupon_texts");
        mCouponValidDays = settings.path("coupon_valid_days").asInt(30);

        for (JsonNode entry : seed.path("accounts")) {
            Account account = new Account();
            account.id = mIds.incrementAndGet();
            account.email = entry.path("email").asText();
            account.password = entry.hasNonNull("password") ? entry.path("password").asText() : null;
            account.confirmed = entry.path("confirmed").asBoolean();
            account.facebookToken = entry.hasNonNull("facebook_token") ? entry.path("facebook_token").asText() : null;
            account.loyaltyCode = entry.path("loyalty_code").asText();
            account.profile.setAll((ObjectNode) entry.path("profile"));

            JsonNode card = entry.path("punchcard");
            account.card = newCard(LocalDateTime.now().minusDays(card.path("created_days_ago").asLong()));
            account.card.put("current_points", card.path("current_points").floatValue());
            account.card.put("remainder_to_next_point", card.path("remainder_to_next_point").floatValue());
            account.card.put("point_received", card.path("point_received").asBoolean());

            for (JsonNode coupon : entry.path("coupons")) {
                ObjectNode made = addCoupon(account, coupon.path("kind").asText(), coupon.path("value_type").asText(),
                        coupon.path(coupon.path("value_type").asText()).floatValue(), coupon.path("currency").asText(),
                        LocalDateTime.now().minusDays(coupon.path("created_days_ago").asLong()));
                made.put("coupon_code", coupon.path("coupon_code").asText());
            }
            account.unreadCoupons = entry.path("unread_coupons").asInt();
            mAccounts.add(account);
        }
    }

    Account bySession(String xAuthToken) {
        return mSessions.get(xAuthToken);
    }

    private Account byEmail(String email) {
        for (Account account : mAccounts) {
            if (account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Taken by an account other than this one, as its address or as one it waits to confirm.
     */
    private boolean isTaken(String email, Account self) {
        for (Account account : mAccounts) {
            if (account != self && account.email.equalsIgnoreCase(email)) {
                return true;
            }
        }
        for (Pending pending : mConfirmations.values()) {
            if (pending.account != self && pending.email.equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String text(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.path(field).asText().trim() : "";
    }

    private static String facebookToken(Call call) {
        return text(call.body.path("auth_data").path("facebook"), "auth_token");
    }

    // JSON THE APP READS

    ObjectNode userJson(Account account) {
        ObjectNode user = MAPPER.createObjectNode();
        user.put("id", account.id);
        user.put("email", account.email);
        user.setAll(account.profile);
        user.put("loyalty_code", account.loyaltyCode);
        user.put("facebook", account.facebookToken != null);
        user.put("password_set", account.password != null);
        user.put("verification_completed", account.confirmed);
        return user;
    }

    ObjectNode notifications(Account account) {
        return MAPPER.createObjectNode().put("unread_coupons", account.unreadCoupons);
    }

    private ObjectNode userAnswer(Account account) {
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("user", userJson(account));
        answer.set("notifications", notifications(account));
        return answer;
    }

    /**
     * The coupon with its texts in every language, the asked one first, since some screens show
     * only the first entry.
     */
    ObjectNode couponJson(ObjectNode coupon, String language) {
        ObjectNode json = coupon.deepCopy();
        String kind = json.remove("kind").asText();
        String value = "percentage".equals(coupon.path("value_type").asText())
                ? String.format("%d %%", coupon.path("percentage").asInt())
                : coupon.path("currency").asText() + " " + coupon.path("amount").asInt();
        ArrayNode resources = json.putArray("resources");
        for (String lang : LANGUAGES) {
            ObjectNode detail = MAPPER.createObjectNode().put("language", lang);
            Iterator<Map.Entry<String, JsonNode>> texts = mCouponTexts.path(kind).path(lang).fields();
            while (texts.hasNext()) {
                Map.Entry<String, JsonNode> entry = texts.next();
                detail.put(entry.getKey(), entry.getValue().asText().replace("{value}", value));
            }
            if (lang.equals(language)) {
                resources.insert(0, detail);
            } else {
                resources.add(detail);
            }
        }
        return json;
    }

    ArrayNode couponsJson(List<ObjectNode> coupons, String language) {
        ArrayNode array = MAPPER.createArrayNode();
        for (ObjectNode coupon : coupons) {
            array.add(couponJson(coupon, language));
        }
        return array;
    }

    // PUNCH CARDS AND COUPONS

    private ObjectNode newCard(LocalDateTime createdAt) {
        ObjectNode card = MAPPER.createObjectNode();
        card.put("id", mCardIds.incrementAndGet());
        card.put("created_at", createdAt.format(DATE_TIME));
        card.put("expires_at", createdAt.plusMonths(mCardSettings.path("valid_months").asLong(12)).format(DATE_TIME));
        card.put("timeframe", mCardSettings.path("timeframe").asText());
        card.put("currency", mCardSettings.path("currency").asText());
        card.put("min_purchase", mCardSettings.path("min_purchase").floatValue());
        card.put("max_points", mCardSettings.path("max_points").floatValue());
        card.put("current_points", 0f);
        card.put("remainder_to_next_point", mCardSettings.path("min_purchase").floatValue());
        card.put("point_received", false);
        return card;
    }

    /**
     * A new coupon for the account, valid for the configured days from createdAt; it counts as
     * unread.
     */
    ObjectNode addCoupon(Account account, String kind, String valueType, float value, String currency,
                         LocalDateTime createdAt) {
        ObjectNode coupon = MAPPER.createObjectNode();
        coupon.put("kind", kind);
        coupon.put("coupon_code", String.format("99%011d", mCouponCodes.incrementAndGet()));
        coupon.put("valid_from", createdAt.format(DATE_TIME));
        coupon.put("valid_to", createdAt.plusDays(mCouponValidDays).format(DATE_TIME));
        coupon.put("value_type", valueType);
        coupon.put("percentage", "percentage".equals(valueType) ? value : 0f);
        coupon.put("amount", "percentage".equals(valueType) ? 0f : value);
        coupon.put("currency", currency);
        account.coupons.add(coupon);
        account.unreadCoupons++;
        return coupon;
    }

    /**
     * Points lapse with the card: an expired card starts over empty.
     */
    private ObjectNode currentCard(Account account) {
        if (LocalDateTime.parse(account.card.path("expires_at").asText(), DATE_TIME).isBefore(LocalDateTime.now())) {
            account.card = newCard(LocalDateTime.now());
        }
        ObjectNode card = account.card.deepCopy();
        // Purchases count towards the next point until the end of the day.
        card.put("remainder_until", LocalDate.now().atTime(23, 59, 59).format(DATE_TIME));
        return card;
    }

    // MAILS

    private void sendConfirmation(Account account, String email) {
        String token = StubServer.newToken();
        mConfirmations.put(token, new Pending(account, email));
        mServer.sendMail(email, "Please confirm your e-mail address",
                "Hello " + account.profile.path("first_name").asText() + ", open this link to confirm " + email + ":",
                "/api/users/confirmation?confirmation_token=" + token);
    }

    Reply confirmFromLink(Call call) {
        Pending pending = mConfirmations.remove(call.query.getOrDefault("confirmation_token", ""));
        if (pending == null) {
            return html(404, "This confirmation link is not valid (any more).");
        }
        pending.account.email = pending.email;
        pending.account.confirmed = true;
        // Other links still waiting for this account are void now.
        mConfirmations.values().removeIf(other -> other.account == pending.account);
        return html(200, "The e-mail address " + pending.email + " is confirmed. You can sign in with it in the app.");
    }

    // ENDPOINTS

    /**
     * POST users: a new, unconfirmed account; with auth_data.facebook it is linked to that token
     * and needs no password.
     */
    Reply register(Call call) {
        JsonNode user = call.body.path("user");
        String email = text(user, "email");
        String facebookToken = facebookToken(call);
        ObjectNode errors = MAPPER.createObjectNode();
        if (email.isEmpty()) {
            errors.putArray("email").add(BLANK);
        } else if (!isEmail(email)) {
            errors.putArray("email").add(INVALID);
        } else if (isTaken(email, null)) {
            errors.putArray("email").add(TAKEN);
        }
        if (facebookToken.isEmpty() && text(user, "password").isEmpty()) {
            errors.putArray("password").add(BLANK);
        }
        if (!facebookToken.isEmpty() && byFacebookToken(facebookToken) != null) {
            errors.putArray("facebook").add(TAKEN);
        }
        for (String field : new String[]{"first_name", "last_name", "gender"}) {
            if (text(user, field).isEmpty()) {
                errors.putArray(field).add(BLANK);
            }
        }
        if (!"true".equals(text(user, "accept_terms"))) {
            errors.putArray("accept_terms").add(INVALID);
        }
        if (errors.size() > 0) {
            ObjectNode body = MAPPER.createObjectNode();
            body.set("errors", errors);
            return json(422, body);
        }

        Account account = new Account();
        account.id = mIds.incrementAndGet();
        account.email = email;
        account.password = text(user, "password").isEmpty() ? null : text(user, "password");
        account.facebookToken = facebookToken.isEmpty() ? null : facebookToken;
        account.loyaltyCode = String.format("29%011d", 100000 + account.id);
        setProfile(account, user);
        account.card = newCard(LocalDateTime.now());
        mAccounts.add(account);
        sendConfirmation(account, email);

        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("user", userJson(account));
        return json(201, answer);
    }

    /**
     * Copies the profile keys the body has. The app sends the two flags as "true"/"false"
     * strings.
     */
    private static void setProfile(Account account, JsonNode user) {
        for (String field : PROFILE_FIELDS) {
            JsonNode value = user.get(field);
            if (value == null || value.isNull()) {
                continue;
            }
            if (field.equals("opt_in_newsletter") || field.equals("accept_terms")) {
                account.profile.put(field, value.asBoolean() || "true".equals(value.asText()));
            } else if (value.isArray()) {
                account.profile.set(field, value);
            } else {
                account.profile.put(field, value.asText());
            }
        }
    }

    private Account byFacebookToken(String token) {
        for (Account account : mAccounts) {
            if (token.equals(account.facebookToken)) {
                return account;
            }
        }
        return null;
    }

    /**
     * POST users/confirmation: the confirmation mail again, for a new account or a changed
     * address still waiting.
     */
    Reply resendConfirmation(Call call) {
        String email = text(call.body.path("user"), "email");
        for (Pending pending : new ArrayList<>(mConfirmations.values())) {
            if (pending.email.equalsIgnoreCase(email)) {
                sendConfirmation(pending.account, pending.email);
                return json(200, MAPPER.createObjectNode());
            }
        }
        Account account = byEmail(email);
        if (account == null) {
            return fieldError("email", NOT_FOUND);
        }
        if (account.confirmed) {
            // Nothing to confirm.
            return fieldError("email", INVALID);
        }
        sendConfirmation(account, account.email);
        return json(200, MAPPER.createObjectNode());
    }

    private Reply signedIn(Account account) {
        if (!account.confirmed) {
            return errorKey(401, UNCONFIRMED_EMAIL);
        }
        String token = StubServer.newToken();
        mSessions.put(token, account);
        return json(200, userAnswer(account)).header("X-Auth-Token", token);
    }

    /**
     * POST users/sign_in. The unconfirmed case is told only to whoever knows the password.
     */
    Reply signIn(Call call) {
        JsonNode user = call.body.path("user");
        Account account = byEmail(text(user, "email"));
        if (account == null || account.password == null || !account.password.equals(user.path("password").asText())) {
            return json(401, MAPPER.createObjectNode().put("error", INVALID_LOGIN));
        }
        return signedIn(account);
    }

    /**
     * POST users/sign_in/facebook. There is no Facebook to ask here: the auth_token itself names
     * the Facebook identity, and signs in the account it was linked to.
     */
    Reply signInFacebook(Call call) {
        String token = facebookToken(call);
        if (token.isEmpty()) {
            return fieldError("facebook", BLANK);
        }
        Account account = byFacebookToken(token);
        if (account == null) {
            return fieldError("email", NOT_FOUND);
        }
        return signedIn(account);
    }

    /**
     * POST users/facebook: links the token to the signed-in account; the session goes on.
     */
    Reply linkFacebook(Call call) {
        String token = facebookToken(call);
        if (token.isEmpty()) {
            return fieldError("facebook", BLANK);
        }
        Account other = byFacebookToken(token);
        if (other != null && other != call.account) {
            return fieldError("facebook", TAKEN);
        }
        call.account.facebookToken = token;
        return json(200, userAnswer(call.account)).header("X-Auth-Token", call.xAuthToken);
    }

    Reply profile(Call call) {
        return json(200, userAnswer(call.account));
    }

    /**
     * PATCH users: the profile keys the body has. A different e-mail address is only taken once
     * its mail link is opened. A password in the body is not a change: that is
     * users/password/change.
     */
    Reply update(Call call) {
        JsonNode user = call.body.path("user");
        String email = text(user, "email");
        if (!email.isEmpty() && !email.equalsIgnoreCase(call.account.email)) {
            if (!isEmail(email)) {
                return fieldError("email", INVALID);
            }
            if (isTaken(email, call.account)) {
                return fieldError("email", TAKEN);
            }
            sendConfirmation(call.account, email);
        }
        setProfile(call.account, user);
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("user", userJson(call.account));
        return json(200, answer);
    }

    /**
     * PATCH users/password/change: the old password must match when the account has one. Every
     * session of the account ends, and the new one comes back as X-Auth-Token.
     */
    Reply changePassword(Call call) {
        JsonNode user = call.body.path("user");
        String password = user.path("password").asText("");
        if (password.isEmpty()) {
            return fieldError("password", BLANK);
        }
        if (call.account.password != null && !call.account.password.equals(user.path("old_password").asText())) {
            return fieldError("old_password", INVALID);
        }
        call.account.password = password;
        mSessions.values().removeIf(account -> account == call.account);
        String token = StubServer.newToken();
        mSessions.put(token, call.account);
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("user", userJson(call.account));
        return json(200, answer).header("X-Auth-Token", token);
    }

    /**
     * POST users/password: mails a link to a form that sets a new password.
     */
    Reply requestPasswordReset(Call call) {
        Account account = byEmail(text(call.body.path("user"), "email"));
        if (account == null) {
            return fieldError("email", NOT_FOUND);
        }
        String token = StubServer.newToken();
        mPasswordResets.put(token, account);
        mServer.sendMail(account.email, "Reset your password", "Open this link to choose a new password:",
                "/api/users/password/edit?reset_password_token=" + token);
        return json(200, MAPPER.createObjectNode());
    }

    Reply resetForm(Call call) {
        String token = call.query.getOrDefault("reset_password_token", "");
        if (!mPasswordResets.containsKey(token)) {
            return html(404, "This link is not valid (any more).");
        }
        return html(200, "<form method=\"post\" action=\"/api/users/password/update\">"
                + "<input type=\"hidden\" name=\"reset_password_token\" value=\"" + token + "\">"
                + "New password: <input type=\"password\" name=\"password\"> <input type=\"submit\" value=\"Save\"></form>");
    }

    /**
     * The form's POST (reset_password_token, password). The mail reached its owner, so the
     * address counts as confirmed; signed-in devices are signed out.
     */
    Reply resetPassword(Call call) {
        String token = call.query.getOrDefault("reset_password_token", "");
        Account account = mPasswordResets.get(token);
        if (account == null) {
            return html(404, "This link is not valid (any more).");
        }
        String password = call.query.getOrDefault("password", "");
        if (password.isEmpty()) {
            return html(422, "The password can't be blank.");
        }
        mPasswordResets.remove(token);
        account.password = password;
        account.confirmed = true;
        mSessions.values().removeIf(other -> other == account);
        return html(200, "The password of " + account.email + " is changed. You can sign in with it in the app.");
    }

    Reply signOut(Call call) {
        mSessions.remove(call.xAuthToken);
        return json(200, MAPPER.createObjectNode());
    }

    Reply punchCard(Call call) {
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("punchcard", currentCard(call.account));
        answer.set("notifications", notifications(call.account));
        return json(200, answer);
    }

    /**
     * PATCH users/punchcard: the whole points of the card become a coupon of as many percent,
     * and a new empty card starts.
     */
    Reply redeemPunchCard(Call call) {
        ObjectNode card = currentCard(call.account);
        if (call.body.path("punchcard").path("id").asLong() != card.path("id").asLong()) {
            return fieldError("punchcard", NOT_FOUND);
        }
        int points = (int) card.path("current_points").floatValue();
        if (points < 1) {
            return fieldError("punchcard", INVALID);
        }
        ObjectNode coupon = addCoupon(call.account, "punchcard", "percentage", points,
                card.path("currency").asText(), LocalDateTime.now());
        call.account.card = newCard(LocalDateTime.now());

        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("punchcard", currentCard(call.account));
        answer.putArray("coupons").add(couponJson(coupon, call.language()));
        answer.set("notifications", notifications(call.account));
        return json(200, answer);
    }

    /**
     * GET users/rewards/?last=N: the newest N coupons still valid, newest first. The top level
     * holds only the keys of the app's UserRewards model.
     */
    Reply rewards(Call call) {
        int last = Integer.parseInt(call.query.getOrDefault("last", "10"));
        List<ObjectNode> coupons = new ArrayList<>();
        for (int i = call.account.coupons.size() - 1; i >= 0 && coupons.size() < last; i--) {
            ObjectNode coupon = call.account.coupons.get(i);
            if (LocalDateTime.parse(coupon.path("valid_to").asText(), DATE_TIME).isAfter(LocalDateTime.now())) {
                coupons.add(coupon);
            }
        }
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("notifications", notifications(call.account));
        answer.put("points", currentCard(call.account).path("current_points").floatValue());
        answer.set("coupons", couponsJson(coupons, call.language()));
        return json(200, answer);
    }

    Reply readNotifications(Call call) {
        call.account.unreadCoupons = 0;
        ObjectNode answer = MAPPER.createObjectNode();
        answer.set("notifications", notifications(call.account));
        return json(200, answer);
    }
}
