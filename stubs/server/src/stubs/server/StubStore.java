/*
 * Stand-in of the company's backend server, for tests and local runs; it is not the real server.
 * This part holds the server's data in memory (seeded from stubs/server/data.json) and computes
 * each answer from it: uploads of a sync are stored and show up in later syncs, uploaded files are
 * kept and linked to their extras and facts, feedbacks, devices and FCM tokens are recorded.
 * Trials are stored in the v2 trial-sync shape (int ids); the v1 answers are derived from it.
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import stubs.server.StubServer.Reply;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

final class StubStore {
    private static final JsonNodeFactory F = JsonNodeFactory.instance;
    private static final String V1_MODELS = "com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse.";
    /** v1 answers carry these ids as strings (the v1 models declare them String); the store keeps them as numbers. */
    private static final Map<String, String[]> V1_STRING_IDS = Map.ofEntries(
            Map.entry("trials", new String[]{"id"}),
            Map.entry("dimensions", new String[]{"dimension_meta_id"}),
            Map.entry("scheduled_visits", new String[]{"trial_id"}),
            Map.entry("scheduled_visit_observations", new String[]{"id", "scheduled_visit_id", "measurement_meta_id"}),
            Map.entry("visits", new String[]{"scheduled_visit_id"}),
            Map.entry("sites", new String[]{"partner_id", "customer_id", "country_id"}),
            Map.entry("datasets", new String[]{"id", "trial_id"}),
            Map.entry("dataset_dimension_metas", new String[]{"id", "dataset_id", "dimension_meta_id"}),
            Map.entry("dimension_metas", new String[]{"id"}),
            Map.entry("measurement_metas", new String[]{"id", "dataset_id"}),
            Map.entry("measurement_meta_pictures", new String[]{"id", "measurement_meta_id"}),
            Map.entry("measurement_types", new String[]{"id"}),
            Map.entry("measurement_choices", new String[]{"id", "measurement_type_id"}),
            Map.entry("plots", new String[]{"trial_id", "dataset_id"}),
            Map.entry("facts", new String[]{"dataset_id"}),
            Map.entry("extras", new String[]{"dataset_id"}),
            Map.entry("trial_documents", new String[]{"id", "trial_id"}),
            Map.entry("partners", new String[]{"id"}));
    /** Per-trial lists of a v1 answer, and whether their items get the trial's id ("s" as string, "i" as number, "t" under key "trial"). */
    private static final String[][] V1_TRIAL_LISTS = {
            {"scheduled_visits", "s"}, {"scheduled_visit_observations", ""}, {"visits", ""}, {"sites", ""}, {"datasets", "s"},
            {"dataset_dimension_metas", ""}, {"dimension_metas", ""}, {"measurement_metas", ""}, {"measurement_meta_pictures", ""},
            {"measurement_types", ""}, {"measurement_choices", ""}, {"attribute_metas", ""}, {"attribute_choice_lists", ""},
            {"plots", ""}, {"facts", ""}, {"extras", ""}, {"treatments", "i"}, {"trait_actions", ""},
            {"staff_site_scheduled_visit_permissions", "t"}, {"trial_documents", ""}};

    private final ObjectNode data;
    private final Supplier<String> baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();        // ID token -> uid
    private final Map<String, Long> pendingTotp = new HashMap<>();     // uid -> deadline (epoch s) of a password step awaiting TOTP
    private final Map<String, String[]> slots = new HashMap<>();       // upload token -> {file key, tenant slug}
    private final Map<String, String> lastSlot = new HashMap<>();      // "tenant/kind/id[/order/picture]" -> file key
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();

    StubStore(ObjectNode data, Supplier<String> baseUrl) {
        this.data = data;
        this.baseUrl = baseUrl;
        for (JsonNode t : data.withArray("tenants")) for (String k : new String[]{"feedbacks", "fcm_tokens", "history"}) ((ObjectNode) t).withArray(k);
    }

    void edit(java.util.function.Consumer<ObjectNode> change) { change.accept(data); }

    JsonNode snapshot() {
        ObjectNode s = data.deepCopy();
        ObjectNode f = s.putObject("files");
        files.forEach((k, v) -> f.putObject(k).put("size", v.length).put("content_type", fileTypes.get(k)));
        return s;
    }

    // ---------------------------------------------------------------- users, tokens, tenants

    private ObjectNode user(String key, String value) {
        for (JsonNode u : data.withArray("users"))
            if (u.path(key).asText().equalsIgnoreCase(value == null ? "" : value.trim())) return (ObjectNode) u;
        return null;
    }

    ObjectNode userForToken(String token) {
        if (token == null) return null;
        String uid = tokens.get(token.trim());
        return uid != null ? user("uid", uid) : userForStandInToken(token.trim());
    }

    /**
     * An ID token of the sign-in stand-in (standin.auth.StandInAuthServer, the Firebase Auth the app signs in with, in
     * the same JVM): verified as the stand-in issued it (signature, issuer, expiry), its user looked up by e-mail.
     * Null when it is not one, or when the stand-in is not on the class path (the server run on its own).
     */
    private ObjectNode userForStandInToken(String token) {
        try {
            standin.auth.StandInAuthServer.Claims claims = standin.auth.StandInAuthServer.INSTANCE.verifyIdToken(token);
            return claims == null ? null : user("email", claims.getEmail());
        } catch (LinkageError e) {
            return null;
        }
    }

    private ObjectNode tenant(String slug) {
        for (JsonNode t : data.withArray("tenants")) if (t.path("slug").asText().equals(slug)) return (ObjectNode) t;
        return null;
    }

    // ---------------------------------------------------------------- minimum app version

    void setMinVersion(String slug, int androidNumber, String gracePeriodEndDate) {
        ObjectNode min = (ObjectNode) tenant(slug).path("min_version");
        min.put("android_number", androidNumber).put("grace_period_end_date", gracePeriodEndDate);
    }

    private List<ObjectNode> tenantsOf(ObjectNode user) {
        List<ObjectNode> out = new ArrayList<>();
        if (user != null) for (JsonNode slug : user.path("tenants")) { ObjectNode t = tenant(slug.asText()); if (t != null) out.add(t); }
        return out;
    }

    ObjectNode tenantFor(ObjectNode user, String slug) {
        ObjectNode t = tenant(slug);
        if (t == null) throw Reply.detail(404, "Tenant \"" + slug + "\" not found.");
        if (!tenantsOf(user).contains(t)) throw Reply.detail(403, "You do not have access to tenant \"" + slug + "\".");
        return t;
    }

    private static boolean expired(JsonNode tenant) {
        String d = text(tenant, "expiration_date");
        return d != null && LocalDate.parse(d).isBefore(LocalDate.now(ZoneOffset.UTC));
    }

    /** True when the app version (a version code, or a dotted version name) is below the tenant's Android minimum. */
    private static boolean belowMinimum(JsonNode tenant, String version) {
        JsonNode min = tenant.path("min_version");
        if (version.matches("\\d+")) return Long.parseLong(version) < min.path("android_number").asLong();
        if (!version.matches("\\d+(\\.\\d+)*")) return true;
        String[] a = version.split("\\."), b = min.path("android_name").asText("0").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    /** The answers the app maps for sync calls: 400 {"app_version": [...]} and/or {"tenant": [...]}. */
    void checkSyncAllowed(ObjectNode tenant, JsonNode body) {
        ObjectNode errors = F.objectNode();
        String version = text(body, "app_version");
        if (version != null && belowMinimum(tenant, version))
            errors.putArray("app_version").add("App version " + version + " is no longer supported; update to " + tenant.path("min_version").path("android_name").asText() + " or later.");
        if (expired(tenant))
            errors.putArray("tenant").add("The subscription of " + tenant.path("name").asText() + " expired on " + text(tenant, "expiration_date") + ".");
        if (!errors.isEmpty()) throw Reply.json(400, errors);
    }

    /** Records the device a request names; returns its record. */
    private ObjectNode seeDevice(ObjectNode tenant, JsonNode device) {
        String id = text(device, "device_identifier");
        if (id == null) return null;
        ObjectNode d = child(child(tenant, "devices"), id);
        d.put("device_type", text(device, "device_type")).put("os_version", text(device, device.has("ios_version") ? "ios_version" : "android_version"))
                .put("last_seen", Instant.now().toString());
        if (!d.has("upload_db_on_next_sync")) d.put("upload_db_on_next_sync", false);
        return d;
    }

    // ---------------------------------------------------------------- sign-in stand-in calls

    JsonNode signIn(JsonNode body) {
        ObjectNode u = user("email", text(body, "email"));
        if (u == null || !u.path("password").asText().equals(text(body, "password")))
            throw Reply.json(400, F.objectNode().put("error", "INVALID_LOGIN_CREDENTIALS"));
        ObjectNode out = F.objectNode().put("uid", u.path("uid").asText());
        if (u.hasNonNull("totp_secret")) {
            pendingTotp.put(u.path("uid").asText(), Instant.now().getEpochSecond() + 300);
            return out.putNull("id_token").put("totp_required", true);
        }
        return out.put("id_token", issueToken(u)).put("totp_required", false);
    }

    JsonNode verifyTotp(JsonNode body) {
        String uid = text(body, "uid");
        ObjectNode u = user("uid", uid);
        Long deadline = uid == null ? null : pendingTotp.get(uid);
        if (u == null || deadline == null || deadline < Instant.now().getEpochSecond())
            throw Reply.json(400, F.objectNode().put("error", "NO_PENDING_SIGN_IN"));
        if (!StubServer.totpMatches(u.path("totp_secret").asText(), text(body, "code"), Instant.now().getEpochSecond()))
            throw Reply.json(400, F.objectNode().put("error", "INVALID_TOTP_CODE"));
        pendingTotp.remove(uid);
        return F.objectNode().put("id_token", issueToken(u)).put("uid", uid).put("totp_required", false);
    }

    private String issueToken(ObjectNode u) {
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = "stub-" + HexFormat.of().formatHex(b);
        tokens.put(token, u.path("uid").asText());
        return token;
    }

    JsonNode userRecord(String email) {
        ObjectNode u = user("email", email);
        if (u == null) throw Reply.detail(404, "No user with e-mail " + email + ".");
        ObjectNode out = F.objectNode().put("uid", text(u, "uid")).put("email", text(u, "email")).put("name", text(u, "name"))
                .put("role", text(u, "role")).put("email_verified", u.path("email_verified").asBoolean()).put("totp_enrolled", u.hasNonNull("totp_secret"));
        ArrayNode ts = out.putArray("tenants");
        for (ObjectNode t : tenantsOf(u)) ts.addObject().put("slug", text(t, "slug")).put("name", text(t, "name")).put("firebase_id", text(t, "firebase_id"));
        return out;
    }

    // ---------------------------------------------------------------- tenant endpoints

    JsonNode tenantsByEmail(JsonNode body) {
        String email = text(body, "email");
        if (email == null || !email.contains("@")) throw Reply.error(400, "email", "Enter a valid email address.");
        ArrayNode out = F.arrayNode();
        for (ObjectNode t : tenantsOf(user("email", email)))
            out.addObject().put("id", t.path("id").asText()).put("firebase_id", text(t, "firebase_id")).put("name", text(t, "name")).put("slug", text(t, "slug"));
        return out;
    }

    JsonNode dataEntryTenants(ObjectNode user) {
        ArrayNode out = F.arrayNode();
        for (ObjectNode t : tenantsOf(user))
            out.addObject().put("name", text(t, "name")).put("slug", text(t, "slug")).put("expiration_date", text(t, "expiration_date"))
                    .put("selective_sync_option", t.path("selective_sync_option").asBoolean());
        return out;
    }

    /** PATCH api/v2/tenants/{t}/: stores the feedbacks sent and answers the tenant's data. */
    JsonNode syncTenant(ObjectNode tenant, ObjectNode user, JsonNode body) {
        ObjectNode device = null;
        if (body != null) {
            device = seeDevice(tenant, body.path("device"));
            for (JsonNode f : body.path("feedbacks")) storeFeedback(tenant, user, f);
        }
        ObjectNode out = F.objectNode();
        for (String k : new String[]{"id", "slug", "name", "is_free_trial", "expiration_date", "selective_sync_option", "site_has_location",
                "allow_password_login", "min_version", "units", "customers", "crop_varieties", "countries", "country_and_region_mandatory_for_site", "features"})
            out.set(k, tenant.path(k).deepCopy());
        out.set("system_dimension_metas", tenant.path("system_dimension_metas").deepCopy());
        ArrayNode dims = out.putArray("system_dimensions");
        for (JsonNode d : tenant.path("system_dimensions"))
            dims.addObject().put("id", text(d, "id")).put("name", text(d, "name")).put("code", text(d, "code"))
                    .put("dimension_meta_id", d.path("dimension_meta_id").asInt()).put("anonymized_code", text(d, "anonymized_code"));
        ArrayNode partners = out.putArray("partners"); // ids as text, as in the trial answer
        for (JsonNode p : tenant.path("partners")) partners.addObject().put("id", p.path("id").asText()).put("name", text(p, "name"));
        out.put("upload_database", device != null && device.path("upload_db_on_next_sync").asBoolean());
        return out;
    }

    private void storeFeedback(ObjectNode tenant, ObjectNode user, JsonNode f) {
        ArrayNode list = tenant.withArray("feedbacks");
        for (JsonNode old : list) if (old.path("id").asText().equals(f.path("id").asText()) && f.has("id")) return; // sent again after a retry
        ObjectNode copy = ((ObjectNode) f).deepCopy();
        copy.put("received_from", user == null ? null : text(user, "email")).put("received_at", Instant.now().toString());
        list.add(copy);
    }

    JsonNode trialIndex(ObjectNode tenant) {
        ArrayNode out = F.arrayNode();
        for (JsonNode t : tenant.path("trials")) {
            ObjectNode o = out.addObject();
            o.put("id", t.path("id").asInt()).put("name", text(t, "name")).put("name_slug", text(t, "name_slug"))
                    .put("scheduled_planting_date", text(t, "scheduled_planting_date")).put("trial_type_name", text(t, "trial_type"))
                    .put("field_selection", text(t, "field_selection")).put("crop_id", text(t, "crop_id"))
                    .put("crop_name", text(find(t.path("dimensions"), "id", text(t, "crop_id")), "name"));
            ArrayNode sites = o.putArray("sites_data");
            for (JsonNode s : t.path("sites")) {
                String id = text(s, "dimension_ptr_id");
                JsonNode dim = find(t.path("dimensions"), "id", id);
                JsonNode cust = find(tenant.path("customers"), "id", text(s, "customer_id"));
                JsonNode part = find(tenant.path("partners"), "id", text(s, "partner_id"));
                ObjectNode site = sites.addObject().put("id", id).put("name", dim == null ? id : text(dim, "name"))
                        .put("customer", text(cust, "name")).put("partner", text(part, "name"));
                site.set("customer_id", intOrNull(s.path("customer_id")));
                site.set("partner_id", intOrNull(s.path("partner_id")));
            }
            o.put("description", text(t, "description")).put("version", text(t, "version")).put("state", text(t, "state"))
                    .put("deleted", t.path("deleted").asBoolean()).put("template", t.path("template").asBoolean());
        }
        return out;
    }

    JsonNode device(ObjectNode tenant, String deviceId) {
        JsonNode d = tenant.path("devices").path(deviceId);
        return F.objectNode().put("upload_db_on_next_sync", d.path("upload_db_on_next_sync").asBoolean(false));
    }

    JsonNode compliance(ObjectNode tenant, String deviceId, String version) {
        if (version == null || !version.matches("\\d+")) throw Reply.error(400, "version_number", "A valid integer is required.");
        child(child(tenant, "devices"), deviceId).put("version_number", Integer.parseInt(version));
        ObjectNode out = F.objectNode();
        String grace = text(tenant.path("min_version"), "grace_period_end_date");
        if (!belowMinimum(tenant, version)) return out.put("status", "allowed").putNull("grace_period_end_date");
        if (grace != null && !LocalDate.parse(grace).isBefore(LocalDate.now(ZoneOffset.UTC)))
            return out.put("status", "in_grace_period").put("grace_period_end_date", grace);
        return out.put("status", "blocked").putNull("grace_period_end_date");
    }

    JsonNode registerFcmToken(ObjectNode tenant, ObjectNode user, JsonNode body) {
        String token = text(body, "token");
        if (token == null || token.isBlank()) throw Reply.error(400, "token", "This field is required.");
        seeDevice(tenant, body.path("device"));
        String device = text(body.path("device"), "device_identifier");
        ArrayNode list = tenant.withArray("fcm_tokens");
        for (int i = list.size() - 1; i >= 0; i--)
            if (list.get(i).path("token").asText().equals(token) || (device != null && device.equals(text(list.get(i), "device_identifier")))) list.remove(i);
        ObjectNode entry = list.addObject().put("token", token).put("device_identifier", device).put("user", text(user, "email")).put("registered_at", Instant.now().toString());
        return entry.deepCopy();
    }

    // ---------------------------------------------------------------- sync

    /** POST api/t/{t}/v1/sync/: stores what is sent; with sync_back the answer holds every trial whose token is out of date. */
    JsonNode syncData(ObjectNode tenant, ObjectNode user, JsonNode body, boolean syncBack) {
        ObjectNode device = validateAndApply(tenant, user, body, null);
        if (!syncBack) return F.objectNode().put("jsonModelType", V1_MODELS + "SyncDataWithoutSyncBackResponse").put("saved", true);
        Map<String, JsonNode> sent = tokensOf(body);
        ObjectNode out = F.objectNode().put("jsonModelType", V1_MODELS + "SyncDataWithSyncBackResponse");
        ObjectNode head = out.putObject("tenant");
        for (String k : new String[]{"id", "name", "slug", "is_free_trial", "expiration_date", "site_has_location", "allow_password_login",
                "selective_sync_option", "country_and_region_mandatory_for_site", "features"}) head.set(k, tenant.path(k).deepCopy());
        ArrayNode trials = out.putArray("trials"), unchanged = F.arrayNode();
        List<JsonNode> changed = new ArrayList<>();
        for (JsonNode t : tenant.path("trials")) {
            if (t.path("deleted").asBoolean()) continue;
            if (isCurrent(t, sent.get(t.path("id").asText()))) { unchanged.add(t.path("id").asText()); continue; }
            changed.add(t);
            ObjectNode trialHead = trials.addObject();
            t.fields().forEachRemaining(e -> { if (!e.getValue().isArray() || e.getKey().equals("customer_dimensions")) trialHead.set(e.getKey(), e.getValue().deepCopy()); });
            for (String k : new String[]{"crop", "cultivation_type", "irrigation_type", "field_preparation_type"}) trialHead.put(k, text(t, k + "_id")); // v1 names them by id
        }
        out.put("upload_database", device != null && device.path("upload_db_on_next_sync").asBoolean());
        out.set("groups", tenant.path("groups").deepCopy());
        out.set("unchanged_trials", unchanged);
        for (String k : new String[]{"crop_varieties", "countries", "units", "unit_systems", "customers", "partners", "organization_types"})
            out.set(k, tenant.path(k).deepCopy());
        ArrayNode dims = out.putArray("dimensions"), trialCustomers = out.putArray("trial_customers");
        Set<String> seen = new LinkedHashSet<>();
        for (JsonNode d : tenant.path("system_dimensions")) if (seen.add(text(d, "id"))) dims.add(d.deepCopy());
        for (String[] l : V1_TRIAL_LISTS) out.putArray(l[0].equals("attribute_metas") ? "dimension_attribute_metas" : l[0]);
        for (JsonNode t : changed) {
            for (JsonNode d : t.path("dimensions")) if (seen.add(text(d, "id"))) dims.add(d.deepCopy());
            for (JsonNode c : t.path("customer_ids")) trialCustomers.addObject().put("trial_id", t.path("id").asText()).put("customer_id", c.asText());
            for (String[] l : V1_TRIAL_LISTS) {
                ArrayNode target = out.withArray(l[0].equals("attribute_metas") ? "dimension_attribute_metas" : l[0]);
                for (JsonNode item : t.path(l[0])) {
                    if (item.has("id") && !item.has("dimension_ptr_id") && find(target, "id", item.path("id").asText()) != null) continue; // shared metas once
                    // The v1 answer's extras are those of facts (its client requires fact_id): not a dimension selection's.
                    if (l[0].equals("extras") && item.path("fact_id").isNull()) continue;
                    ObjectNode o = ((ObjectNode) item).deepCopy();
                    if (l[1].equals("s")) o.put("trial_id", t.path("id").asText());
                    if (l[1].equals("i")) o.put("trial_id", t.path("id").asInt());
                    if (l[1].equals("t")) o.put("trial", t.path("id").asInt());
                    if (l[0].equals("measurement_metas")) o.put("unit", text(o, "unit_id")).put("measurement_type", text(o, "measurement_type_id"));
                    if (l[0].equals("facts")) valuesByOrder(t, o);
                    if (l[0].equals("facts") || l[0].equals("extras")) flattenLocation(o);
                    target.add(o);
                }
            }
        }
        for (Map.Entry<String, String[]> e : V1_STRING_IDS.entrySet())
            for (JsonNode item : out.path(e.getKey()))
                for (String f : e.getValue()) if (item.path(f).isNumber()) ((ObjectNode) item).put(f, item.get(f).asText());
        out.set("min_ios_app_version", tenant.path("min_version").path("ios_number").deepCopy());
        out.set("min_android_app_version", tenant.path("min_version").path("android_number").deepCopy());
        return out;
    }

    /** POST api/v2/tenants/{t}/trials/{id}/sync/: stores what is sent; answers the whole trial unless upload_only. */
    JsonNode syncTrial(ObjectNode tenant, ObjectNode user, String trialId, JsonNode body) {
        ObjectNode trial = (ObjectNode) find(tenant.path("trials"), "id", trialId);
        if (trial == null || trial.path("deleted").asBoolean()) throw Reply.detail(404, "Trial " + trialId + " not found.");
        validateAndApply(tenant, user, body, trial);
        ObjectNode out = F.objectNode().put("saved", true);
        if (body.path("upload_only").asBoolean(false)) return out;
        ObjectNode t = trial.deepCopy();
        ArrayNode partners = t.putArray("partners");
        for (JsonNode p : tenant.path("partners")) partners.addObject().put("id", p.path("id").asText()).put("name", text(p, "name"));
        t.set("organization_types", tenant.path("organization_types").deepCopy());
        for (JsonNode f : t.path("facts")) valuesByOrder(t, (ObjectNode) f);
        return out.set("trial", t);
    }

    JsonNode hasChangedTrials(ObjectNode tenant, JsonNode body) {
        seeDevice(tenant, body.path("device"));
        Map<String, JsonNode> sent = tokensOf(body);
        boolean changed = false;
        Set<String> live = new LinkedHashSet<>();
        for (JsonNode t : tenant.path("trials")) {
            if (t.path("deleted").asBoolean()) continue;
            live.add(t.path("id").asText());
            changed |= !isCurrent(t, sent.get(t.path("id").asText()));
        }
        changed |= !live.containsAll(sent.keySet()); // the device holds a trial that is gone
        return F.objectNode().put("has_changed_trials", changed);
    }

    private static Map<String, JsonNode> tokensOf(JsonNode body) {
        Map<String, JsonNode> m = new HashMap<>();
        for (JsonNode tok : body.path("sync_back_token")) if (tok.hasNonNull("trial_id")) m.put(tok.get("trial_id").asText(), tok);
        return m;
    }

    private static boolean isCurrent(JsonNode trial, JsonNode token) {
        return token != null && trial.path("version").asText().equals(text(token, "version"))
                && trial.path("permission_hash").asText().equals(text(token, "permission_hash"));
    }

    /**
     * Checks every record of a sync body (400 with field errors per record, as {"facts": {"id": {"field": [...]}}}),
     * then stores them in their trials and bumps the version of each trial that changed. trial is null for v1.
     */
    private ObjectNode validateAndApply(ObjectNode tenant, ObjectNode user, JsonNode body, ObjectNode trial) {
        ObjectNode errors = F.objectNode();
        if (!body.path("device").isObject()) errors.putArray("device").add("This field is required.");
        String[] kinds = {"dimensions", "plots", "visits", "visit_logs", "facts", "fact_logs", "extras", "extra_logs", "fact_change_reason_logs", "feedbacks"};
        Map<JsonNode, ObjectNode> target = new IdentityHashMap<>();
        for (String kind : kinds) {
            JsonNode list = body.path(kind);
            if (list.isMissingNode() || list.isNull()) continue;
            if (!list.isArray()) { errors.putArray(kind).add("Expected a list of items."); continue; }
            for (int i = 0; i < list.size(); i++) {
                JsonNode rec = list.get(i);
                ObjectNode e = F.objectNode();
                if (!rec.isObject()) { e.putArray("non_field_errors").add("Expected an object."); child(errors, kind).set("#" + i, e); continue; }
                if (text(rec, "id") == null || text(rec, "id").isBlank()) e.putArray("id").add("This field is required.");
                ObjectNode owner = trial;
                switch (kind) {
                    case "facts", "fact_logs", "extras", "extra_logs" -> {
                        for (String f : new String[]{"timestamp", "created_timestamp"})
                            if (!isInstant(text(rec, f))) e.putArray(f).add("Datetime has wrong format. Use ISO 8601.");
                        if (!rec.path("deleted").isBoolean()) e.putArray("deleted").add("Must be a valid boolean.");
                        if (kind.startsWith("extras") && !rec.path("comment").isTextual()) e.putArray("comment").add("This field is required.");
                        owner = ownerOf(tenant, trial, "datasets", "id", rec.path("dataset_id").asText());
                        if (owner == null) e.putArray("dataset_id").add("Invalid pk \"" + rec.path("dataset_id").asText() + "\" - object does not exist.");
                    }
                    case "visits", "visit_logs" -> {
                        owner = ownerOf(tenant, trial, "scheduled_visits", "id", rec.path("scheduled_visit_id").asText());
                        if (owner == null) e.putArray("scheduled_visit_id").add("Invalid pk \"" + rec.path("scheduled_visit_id").asText() + "\" - object does not exist.");
                    }
                    case "plots" -> {
                        if (text(rec, "name") == null) e.putArray("name").add("This field is required.");
                        if (!rec.path("number").canConvertToInt()) e.putArray("number").add("A valid integer is required.");
                        if (owner == null) owner = (ObjectNode) find(tenant.path("trials"), "id", rec.path("trial_id").asText());
                        if (owner == null) e.putArray("trial_id").add("Invalid pk \"" + rec.path("trial_id").asText() + "\" - object does not exist.");
                    }
                    case "dimensions" -> {
                        if (text(rec, "name") == null) e.putArray("name").add("This field is required.");
                        if (!rec.path("dimension_meta_id").canConvertToInt()) e.putArray("dimension_meta_id").add("A valid integer is required.");
                    }
                    case "feedbacks" -> { if (text(rec, "message") == null) e.putArray("message").add("This field is required."); }
                    default -> { }
                }
                if (!e.isEmpty()) child(errors, kind).set(text(rec, "id") != null ? text(rec, "id") : "#" + i, e);
                else target.put(rec, owner);
            }
        }
        if (!errors.isEmpty()) throw Reply.json(400, errors);

        ObjectNode device = seeDevice(tenant, body.path("device"));
        Set<ObjectNode> touched = Collections.newSetFromMap(new IdentityHashMap<>()); // ObjectNode equality is by value
        String email = text(user, "email");
        for (String kind : kinds) for (JsonNode rec : body.path(kind)) {
            ObjectNode owner = target.get(rec);
            switch (kind) {
                case "dimensions" -> touched.addAll(storeDimension(tenant, trial, rec));
                case "plots" -> upsert(owner, kind, plot(tenant, owner, rec));
                case "visits" -> upsert(owner, kind, visit(rec));
                case "facts" -> upsert(owner, kind, measurable(owner, rec, true));
                case "extras" -> upsert(owner, kind, measurable(owner, rec, false));
                case "feedbacks" -> storeFeedback(tenant, user, rec);
                default -> tenant.withArray("history").addObject().put("kind", kind).put("user", email).put("received_at", Instant.now().toString()).set("record", rec.deepCopy());
            }
            if (owner != null && List.of("plots", "visits", "facts", "extras").contains(kind)) touched.add(owner);
        }
        for (ObjectNode t : touched) bumpVersion(t);
        return device;
    }

    private static ObjectNode ownerOf(ObjectNode tenant, ObjectNode trial, String list, String key, String value) {
        if (trial != null) return find(trial.path(list), key, value) != null ? trial : null;
        for (JsonNode t : tenant.path("trials")) if (find(t.path(list), key, value) != null) return (ObjectNode) t;
        return null;
    }

    private static void bumpVersion(ObjectNode trial) {
        String v = trial.path("version").asText("0");
        trial.put("version", v.matches("\\d+") ? String.valueOf(Long.parseLong(v) + 1) : v + ".1");
    }

    private static void upsert(ObjectNode trial, String list, ObjectNode rec) {
        ArrayNode a = trial.withArray(list);
        for (int i = 0; i < a.size(); i++) if (a.get(i).path("id").asText().equals(rec.path("id").asText())) { a.set(i, rec); return; }
        a.add(rec);
    }

    /** A dimension made on a device joins the trials that use its meta (or the ones named by add_to_ddms / add_to_mms). */
    private List<ObjectNode> storeDimension(ObjectNode tenant, ObjectNode trial, JsonNode d) {
        int meta = d.path("dimension_meta_id").asInt();
        List<ObjectNode> owners = new ArrayList<>();
        if (trial != null) owners.add(trial);
        else for (JsonNode t : tenant.path("trials")) {
            boolean named = false;
            for (JsonNode x : d.path("add_to_ddms")) named |= find(t.path("dataset_dimension_metas"), "id", x.asText()) != null;
            for (JsonNode x : d.path("add_to_mms")) named |= find(t.path("measurement_metas"), "id", x.asText()) != null;
            if (named || find(t.path("dimension_metas"), "id", String.valueOf(meta)) != null) owners.add((ObjectNode) t);
        }
        String id = text(d, "id");
        ObjectNode dim = F.objectNode().put("id", id).put("name", text(d, "name")).put("code", text(d, "name")).put("dimension_meta_id", meta)
                .put("anonymized_code", text(d, "anonymized_code"));
        dim.putArray("attributes");
        JsonNode old = null;
        for (ObjectNode t : owners) if (old == null) old = find(t.path("dimensions"), "id", id);
        dim.put("created_timestamp", old != null ? text(old, "created_timestamp") : Instant.now().toString());
        boolean site = "site".equals(text(find(tenant.path("system_dimension_metas"), "id", String.valueOf(meta)), "slug"));
        for (ObjectNode t : owners) {
            upsert(t, "dimensions", dim.deepCopy());
            site |= "site".equals(text(find(t.path("dimension_metas"), "id", String.valueOf(meta)), "slug"));
            if (site) {
                ObjectNode s = F.objectNode().put("dimension_ptr_id", id).put("created_from_id", text(d, d.has("source_id") ? "source_id" : "created_from_id"));
                for (String f : new String[]{"partner_id", "customer_id", "country_id"}) s.set(f, intOrNull(d.path(f)));
                s.set("lat", d.path("lat").isNumber() ? d.get("lat") : F.nullNode());
                s.set("lng", d.path("lng").isNumber() ? d.get("lng") : F.nullNode());
                ArrayNode sites = t.withArray("sites");
                for (int i = sites.size() - 1; i >= 0; i--) if (id.equals(text(sites.get(i), "dimension_ptr_id"))) sites.remove(i);
                sites.add(s);
            }
        }
        return owners;
    }

    private static ObjectNode plot(ObjectNode tenant, ObjectNode trial, JsonNode p) {
        ObjectNode o = F.objectNode().put("id", text(p, "id")).put("name", text(p, "name")).put("number", p.path("number").asInt())
                .put("length", p.path("length").asInt(1)).put("column_position", p.path("column_position").asInt(0))
                .put("range_position", p.path("range_position").asInt(0)).put("reference_dim_id", text(p, "reference_dim_id"))
                .put("custom_name", p.path("custom_name").asBoolean()).put("created_on_device", p.path("created_on_device").asBoolean())
                .put("customer_plot", p.path("customer_plot").asBoolean()).putNull("location").put("deleted", p.path("deleted").asBoolean())
                .put("history_id", text(p, "history_id") != null ? text(p, "history_id") : text(p, "id")).put("trial_id", trial.path("id").asInt())
                .putNull("dataset_id");
        o.set("treatment_id", intOrNull(p.path("treatment_id")));
        JsonNode ids = p.has("dimension_ids") ? p.get("dimension_ids") : p.path("dimensions");
        for (JsonNode id : ids) {
            JsonNode dim = find(trial.path("dimensions"), "id", id.asText());
            if (dim == null) dim = find(tenant.path("system_dimensions"), "id", id.asText());
            if (dim != null) o.put("dim_" + dim.path("dimension_meta_id").asInt() + "_id", id.asText());
        }
        p.fields().forEachRemaining(e -> { if (e.getKey().matches("dim_\\d+_id")) o.set(e.getKey(), e.getValue()); });
        return o;
    }

    private static ObjectNode visit(JsonNode v) {
        ObjectNode o = ((ObjectNode) v).deepCopy();
        String created = text(v, "created_timestamp") != null ? text(v, "created_timestamp") : Instant.now().toString();
        o.put("created_timestamp", created).put("timestamp", text(v, "timestamp") != null ? text(v, "timestamp") : created)
                .put("scheduled_visit_id", v.path("scheduled_visit_id").asInt()).put("deleted", v.path("deleted").asBoolean())
                .put("history_id", text(v, "history_id") != null ? text(v, "history_id") : text(v, "id"))
                .put("marked_completed", v.path("marked_completed").asBoolean(false));
        for (String k : new String[]{"date", "site_id"}) if (!o.has(k)) o.putNull(k);
        return o;
    }

    /** A fact or extra in the stored shape; file links the server made earlier stay unless the device sends new ones. */
    private static ObjectNode measurable(ObjectNode trial, JsonNode r, boolean fact) {
        ObjectNode o = ((ObjectNode) r).deepCopy();
        JsonNode old = find(trial.path(fact ? "facts" : "extras"), "id", text(r, "id"));
        o.put("dataset_id", r.path("dataset_id").asInt());
        if (text(r, "history_id") == null) o.put("history_id", text(r, "id"));
        for (String k : fact ? new String[]{"visit_id", "reference_dim_id", "treatment_id"}
                : new String[]{"visit_id", "reference_dim_id", "file_name", "file_url", "mime_type", "fact_id", "measurement_meta_id"})
            if (!o.has(k)) o.putNull(k);
        o.set(fact ? "treatment_id" : "measurement_meta_id", intOrNull(o.path(fact ? "treatment_id" : "measurement_meta_id")));
        o.set("location", canonicalLocation(r.path("location")));
        o.remove("updated_attrs");
        if (old == null) return o;
        if (!fact && (text(o, "file_url") == null || text(o, "file_url").isEmpty()) && Objects.equals(text(old, "file_name"), text(o, "file_name"))) o.set("file_url", old.get("file_url"));
        if (fact) old.fields().forEachRemaining(e -> {
            String k = e.getKey();
            if (k.startsWith("mes_file_url_") && (text(o, k) == null || text(o, k).isEmpty()) && Objects.equals(text(old, "mes_" + k.substring(13)), text(o, "mes_" + k.substring(13))))
                o.set(k, e.getValue());
            if (k.matches("mes_\\d+") && e.getValue().isArray() && o.path(k).isArray())
                for (JsonNode pic : o.get(k)) {
                    JsonNode was = find(e.getValue(), "id", text(pic, "id"));
                    if (was != null && (text(pic, "url") == null || text(pic, "url").isEmpty())) ((ObjectNode) pic).set("url", was.get("url"));
                }
        });
        return o;
    }

    /** {lat, lon, alt, horizontal_accuracy, vertical_accuracy, valid_at} from either that shape or a GeoJSON point. */
    private static JsonNode canonicalLocation(JsonNode l) {
        if (!l.isObject()) return F.nullNode();
        ObjectNode o = F.objectNode();
        JsonNode c = l.path("coordinates");
        o.set("lat", c.isArray() ? c.path(1) : l.path("lat"));
        o.set("lon", c.isArray() ? c.path(0) : l.path("lon"));
        o.set("alt", c.isArray() ? c.path(2) : l.path("alt"));
        for (String k : new String[]{"lat", "lon", "alt"}) if (!o.get(k).isNumber()) o.putNull(k);
        for (String k : new String[]{"horizontal_accuracy", "vertical_accuracy", "valid_at"}) o.set(k, l.hasNonNull(k) ? l.get(k) : F.nullNode());
        return o;
    }

    /**
     * Facts arrive and are kept with their values under the measurement meta's id (mes_<id>, mes_unit_<id>,
     * mes_file_url_<id>, as the app sends them); the app reads the facts it is sent by the meta's internal_order within
     * the fact's dataset (its mes_<order> slots, v1 and v2 alike).
     */
    private static void valuesByOrder(JsonNode trial, ObjectNode fact) {
        Map<String, JsonNode> byOrder = new LinkedHashMap<>();
        for (JsonNode m : trial.path("measurement_metas"))
            if (m.path("dataset_id").asText().equals(fact.path("dataset_id").asText()))
                for (String p : new String[]{"mes_unit_", "mes_file_url_", "mes_"}) {
                    JsonNode v = fact.remove(p + m.path("id").asText());
                    if (v != null && !v.isNull()) byOrder.put(p + m.path("internal_order").asInt(), v); // an unset value is not answered
                }
        fact.setAll(byOrder);
    }

    /** v1 facts and extras carry the location as flat location_* keys (and the older readers as a GeoJSON point). */
    private static void flattenLocation(ObjectNode o) {
        JsonNode l = o.path("location");
        for (String k : new String[]{"lat", "lon", "alt", "horizontal_accuracy", "vertical_accuracy"})
            o.set("location_" + k, l.isObject() ? l.get(k) : F.nullNode());
        o.set("valid_at", l.isObject() ? l.get("valid_at") : F.nullNode());
        if (l.isObject() && l.path("lat").isNumber() && l.path("lon").isNumber()) {
            ObjectNode g = F.objectNode().put("type", "Point");
            ArrayNode c = g.putArray("coordinates").add(l.get("lon")).add(l.get("lat"));
            if (l.path("alt").isNumber()) c.add(l.get("alt"));
            g.set("horizontal_accuracy", l.get("horizontal_accuracy"));
            g.set("vertical_accuracy", l.get("vertical_accuracy"));
            g.set("valid_at", l.get("valid_at"));
            o.set("location", g);
        } else o.putNull("location");
    }

    // ---------------------------------------------------------------- files

    private JsonNode findRecord(ObjectNode tenant, String list, String id) {
        for (JsonNode t : tenant.path("trials")) { JsonNode r = find(t.path(list), "id", id); if (r != null) return r; }
        return null;
    }

    /** upload_url / upload_measurement_url: a signed URL on this server for one file of a synced extra or fact. */
    JsonNode uploadUrl(ObjectNode tenant, JsonNode body, boolean measurement) {
        seeDevice(tenant, body.path("device"));
        String idKey = measurement ? "fact_id" : "extra_id", id = text(body, idKey), type = text(body, "content_type");
        if (id == null || findRecord(tenant, measurement ? "facts" : "extras", id) == null)
            throw Reply.error(400, idKey, "Invalid pk \"" + id + "\" - object does not exist.");
        if (type == null || !type.contains("/")) throw Reply.error(400, "content_type", "A valid MIME type is required.");
        if (measurement && !body.path("mm_internal_order").canConvertToInt()) throw Reply.error(400, "mm_internal_order", "A valid integer is required.");
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = HexFormat.of().formatHex(b), slug = text(tenant, "slug");
        String slot = slotName(slug, body, measurement);
        String key = slot.replaceAll("[^A-Za-z0-9/._-]", "_") + "/" + token.substring(0, 8) + extension(type);
        slots.put(token, new String[]{key, slug});
        lastSlot.put(slot, key);
        ObjectNode out = F.objectNode().put("upload_url", baseUrl.get() + "stub/storage/" + key + "?upload_token=" + token);
        out.putArray("upload_headers").add("Content-Type: " + type);
        return out;
    }

    private static String slotName(String slug, JsonNode body, boolean measurement) {
        return measurement ? slug + "/facts/" + text(body, "fact_id") + "/" + body.path("mm_internal_order").asInt() + "/" + (text(body, "picture_id") == null ? "single" : text(body, "picture_id"))
                : slug + "/extras/" + text(body, "extra_id");
    }

    private static String extension(String type) {
        String sub = type.substring(type.indexOf('/') + 1).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return sub.isEmpty() ? "" : "." + (sub.equals("jpeg") ? "jpg" : sub);
    }

    /** confirm_file_uploaded / confirm_measurement_file_uploaded: links the stored file to its extra or fact measurement. */
    JsonNode confirmUpload(ObjectNode tenant, JsonNode body, boolean measurement) {
        seeDevice(tenant, body.path("device"));
        String idKey = measurement ? "fact_id" : "extra_id";
        ObjectNode rec = (ObjectNode) findRecord(tenant, measurement ? "facts" : "extras", text(body, idKey));
        if (rec == null) throw Reply.error(400, idKey, "Invalid pk \"" + text(body, idKey) + "\" - object does not exist.");
        String key = lastSlot.get(slotName(text(tenant, "slug"), body, measurement));
        if (key == null || !files.containsKey(key)) return F.objectNode().put("saved", false);
        String url = baseUrl.get() + "stub/storage/" + key;
        if (!measurement) rec.put("file_url", url).put("mime_type", fileTypes.get(key));
        else {
            String mes = "mes_" + metaIdForOrder(tenant, rec, body.path("mm_internal_order").asInt());
            String picture = text(body, "picture_id");
            if (picture == null) rec.put("mes_file_url_" + mes.substring(4), url);
            else {
                JsonNode pic = find(rec.path(mes), "id", picture);
                if (pic == null) return F.objectNode().put("saved", false);
                ((ObjectNode) pic).put("url", url);
            }
        }
        for (JsonNode t : tenant.path("trials")) if (find(t.path(measurement ? "facts" : "extras"), "id", text(rec, "id")) != null) bumpVersion((ObjectNode) t);
        return F.objectNode().put("saved", true);
    }

    /** mm_internal_order is the measurement meta's internal_order within the fact's dataset; facts key values by meta id. */
    private static String metaIdForOrder(ObjectNode tenant, JsonNode fact, int order) {
        for (JsonNode t : tenant.path("trials"))
            for (JsonNode m : t.path("measurement_metas"))
                if (m.path("dataset_id").asText().equals(fact.path("dataset_id").asText()) && m.path("internal_order").asInt() == order)
                    return m.path("id").asText();
        return String.valueOf(order);
    }

    JsonNode confirmFinished(ObjectNode tenant, ObjectNode user, JsonNode body) {
        seeDevice(tenant, body.path("device"));
        if (!body.path("uploaded_files_number").canConvertToInt()) throw Reply.error(400, "uploaded_files_number", "A valid integer is required.");
        tenant.withArray("history").addObject().put("kind", "finished_file_upload").put("user", text(user, "email"))
                .put("device", text(body.path("device"), "device_identifier")).put("uploaded_files_number", body.get("uploaded_files_number").asInt())
                .put("received_at", Instant.now().toString());
        return F.objectNode().put("saved", true);
    }

    JsonNode confirmDatabaseUploaded(ObjectNode tenant, JsonNode body) {
        ObjectNode d = seeDevice(tenant, body.path("device"));
        if (d == null) throw Reply.error(400, "device", "This field is required.");
        d.put("upload_db_on_next_sync", false).put("database_uploaded_at", Instant.now().toString());
        return F.objectNode().put("saved", true);
    }

    /** PUT/POST of a file: allowed with the upload token of a signed URL for that key, or with a valid ID token. */
    JsonNode writeFile(String key, String uploadToken, ObjectNode user, String contentType, byte[] bytes) {
        String[] slot = uploadToken == null ? null : slots.get(uploadToken);
        if (slot == null ? user == null : !slot[0].equals(key)) throw Reply.detail(403, "Invalid upload token or credentials.");
        files.put(key, bytes);
        fileTypes.put(key, contentType == null ? "application/octet-stream" : contentType);
        return F.objectNode().put("name", key).put("size", bytes.length).put("content_type", fileTypes.get(key)).put("url", baseUrl.get() + "stub/storage/" + key);
    }

    void putFile(String key, byte[] bytes, String contentType) { files.put(key, bytes); fileTypes.put(key, contentType); }

    /** A trial document's file, from the file store under the document's file_name. */
    Reply trialDocument(ObjectNode tenant, String id) {
        for (JsonNode trial : tenant.withArray("trials"))
            for (JsonNode d : trial.path("trial_documents")) if (d.path("id").asText().equals(id)) return readFile(text(d, "file_name"));
        throw Reply.detail(404, "No trial document " + id + ".");
    }

    Reply readFile(String key) {
        byte[] b = files.get(key);
        if (b == null) throw Reply.detail(404, "No file " + key + ".");
        return new Reply(200, fileTypes.get(key), b);
    }

    // ---------------------------------------------------------------- JSON helpers

    static String text(JsonNode n, String field) {
        JsonNode v = n == null ? null : n.get(field);
        return v == null || v.isNull() || v.isContainerNode() ? null : v.asText();
    }

    static JsonNode find(JsonNode list, String field, String value) {
        if (value == null) return null;
        for (JsonNode n : list) if (value.equals(text(n, field))) return n;
        return null;
    }

    static ObjectNode child(ObjectNode o, String name) {
        return o.get(name) instanceof ObjectNode c ? c : o.putObject(name);
    }

    private static JsonNode intOrNull(JsonNode v) {
        return v.canConvertToInt() || (v.isTextual() && v.asText().matches("-?\\d+")) ? F.numberNode(v.asInt()) : F.nullNode();
    }

    private static boolean isInstant(String s) {
        if (s == null) return false;
        try { Instant.parse(s); return true; } catch (RuntimeException e) {
            try { OffsetDateTime.parse(s); return true; } catch (RuntimeException e2) { return false; }
        }
    }
}
