package com.galvivex.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads incoming JSON commands and builds outgoing event JSON. Every builder returns "" if
 * org.json throws, so callers must treat an empty string as "nothing to send".
 */
final class ScanProtocol {

    private ScanProtocol() {}

    /**
     * Returns "" for malformed JSON or a missing "cmd", so a bad message never throws from here.
     */
    static String getCommand(String json) {
        try {
            return new JSONObject(json).optString("cmd", "");
        } catch (Exception e) {
            return "";
        }
    }

    static class ScanRule {
        int ruleIdx;
        RectF searchArea;
        float threshold;
        String templateHash;
        Bitmap templateBitmap;
        /**
         * -1 means no touch position was given. It is replaced only when "touchPos" has at least
         * two entries.
         */
        float touchX = -1f, touchY = -1f;
        List<ExtraTouchPoint> extraTouchPoints = new ArrayList<>();
    }

    static class ExtraTouchPoint {
        float x, y;
        String keyName, name;
    }

    static class SmartKeyTask {
        int bindIdx;
        String keyName = "";
        String name = "";
        List<ScanRule> rules = new ArrayList<>();
        List<ExtraTouchPoint> touchPoints = new ArrayList<>();
    }

    static class AttachmentTask {
        int idx;
        String name;
        RectF searchArea;
        float threshold;
        String templateHash;
        Bitmap templateBitmap;
    }

    static class RecoilTask {
        int profileIdx;
        String name;
        RectF searchArea;
        float threshold;
        String templateHash;
        Bitmap templateBitmap;
        List<AttachmentTask> attachments = new ArrayList<>();
    }

    static class SyncPayload {
        List<SmartKeyTask> smartkeys = new ArrayList<>();
        List<RecoilTask> recoils = new ArrayList<>();
    }

    /**
     * Throws on malformed root JSON or when an array element is not an object. A missing
     * "bindings" yields an empty payload, and unknown "type" values are skipped. Only template
     * hashes are read, so every templateBitmap stays null here.
     */
    static SyncPayload parseSyncTemplates(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        SyncPayload payload = new SyncPayload();
        JSONArray bindings = root.optJSONArray("bindings");
        if (bindings == null) {
            return payload;
        }
        for (int i = 0; i < bindings.length(); i++) {
            JSONObject binding = bindings.getJSONObject(i);
            String type = binding.optString("type");
            if ("smartkey".equals(type)) {
                SmartKeyTask sk = new SmartKeyTask();
                // optInt gives 0 when "id" is absent, so a missing id cannot be told apart from a
                // real 0.
                sk.bindIdx = binding.optInt("id");
                sk.keyName = binding.optString("keyName", "");
                sk.name = binding.optString("name", "");
                JSONArray rules = binding.optJSONArray("rules");
                if (rules != null) {
                    for (int j = 0; j < rules.length(); j++) {
                        JSONObject ruleJson = rules.getJSONObject(j);
                        ScanRule rule = new ScanRule();
                        rule.ruleIdx = ruleJson.optInt("ruleIdx");
                        rule.searchArea = parseRect(ruleJson.optJSONArray("searchArea"));
                        // Smart-key rules default to 0.8, while recoil profiles and attachments
                        // default to 0.85.
                        rule.threshold = (float) ruleJson.optDouble("threshold", 0.8);
                        rule.templateHash = ruleJson.optString("templateHash");

                        JSONArray tp = ruleJson.optJSONArray("touchPos");
                        if (tp != null && tp.length() >= 2) {
                            rule.touchX = (float) tp.optDouble(0);
                            rule.touchY = (float) tp.optDouble(1);
                        }

                        JSONArray extras = ruleJson.optJSONArray("extraTouchPoints");
                        if (extras != null) {
                            for (int k = 0; k < extras.length(); k++) {
                                JSONObject ep = extras.getJSONObject(k);
                                ExtraTouchPoint etp = new ExtraTouchPoint();
                                // optDouble returns NaN for a missing "x" or "y", and the float
                                // cast keeps it NaN.
                                etp.x = (float) ep.optDouble("x");
                                etp.y = (float) ep.optDouble("y");
                                etp.keyName = ep.optString("keyName", "");
                                etp.name = ep.optString("name", "");
                                rule.extraTouchPoints.add(etp);
                            }
                        }
                        sk.rules.add(rule);
                    }
                }

                // Binding-level points always get an empty key and name, unlike the per-rule
                // extras.
                JSONArray tp = binding.optJSONArray("touchPoints");
                if (tp != null) {
                    for (int k = 0; k < tp.length(); k++) {
                        JSONObject tpJson = tp.getJSONObject(k);
                        ExtraTouchPoint etp = new ExtraTouchPoint();
                        etp.x = (float) tpJson.optDouble("x");
                        etp.y = (float) tpJson.optDouble("y");
                        etp.keyName = "";
                        etp.name = "";
                        sk.touchPoints.add(etp);
                    }
                }
                payload.smartkeys.add(sk);
            } else if ("recoil".equals(type)) {
                // One RecoilTask is added per profile, not per binding. A recoil binding without
                // "profiles" adds nothing.
                JSONArray profiles = binding.optJSONArray("profiles");
                if (profiles != null) {
                    for (int j = 0; j < profiles.length(); j++) {
                        JSONObject pJson = profiles.getJSONObject(j);
                        RecoilTask profile = new RecoilTask();
                        profile.profileIdx = pJson.optInt("profileIdx");
                        profile.name = pJson.optString("name");
                        profile.searchArea = parseRect(pJson.optJSONArray("searchArea"));
                        profile.threshold = (float) pJson.optDouble("threshold", 0.85);
                        profile.templateHash = pJson.optString("templateHash");

                        JSONArray attachments = pJson.optJSONArray("attachments");
                        if (attachments != null) {
                            for (int k = 0; k < attachments.length(); k++) {
                                JSONObject aJson = attachments.getJSONObject(k);
                                AttachmentTask at = new AttachmentTask();
                                at.idx = aJson.optInt("idx");
                                at.name = aJson.optString("name");
                                at.searchArea = parseRect(aJson.optJSONArray("searchArea"));
                                at.threshold = (float) aJson.optDouble("threshold", 0.85);
                                at.templateHash = aJson.optString("templateHash");
                                profile.attachments.add(at);
                            }
                        }
                        payload.recoils.add(profile);
                    }
                }
            }
        }
        return payload;
    }

    static class TemplateData {
        String hash;
        Bitmap bitmap;
    }

    /**
     * Throws on malformed JSON, and Base64.decode throws on invalid base64. A missing or empty
     * "data" leaves bitmap null, and BitmapFactory also returns null for bytes it cannot decode,
     * so callers must null-check it.
     */
    static TemplateData parseTemplate(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        TemplateData tmpl = new TemplateData();
        tmpl.hash = root.optString("hash");
        String dataBase64 = root.optString("data");
        if (!dataBase64.isEmpty()) {
            byte[] bytes = Base64.decode(dataBase64, Base64.NO_WRAP);
            tmpl.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return tmpl;
    }

    static String buildSmartKeyMatch(int bindIdx, int ruleIdx, float x, float y, float conf) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("evt", "smartkey_match");
            obj.put("bindIdx", bindIdx);
            obj.put("ruleIdx", ruleIdx);
            // put(String, double) rejects NaN and infinite values with JSONException, which ends
            // in the catch and returns "".
            obj.put("x", x);
            obj.put("y", y);
            obj.put("conf", conf);
            return obj.toString();
        } catch (Exception e) {
            return "";
        }
    }

    static String buildSmartKeyNoMatch(int bindIdx, int ruleIdx) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("evt", "smartkey_nomatch");
            obj.put("bindIdx", bindIdx);
            obj.put("ruleIdx", ruleIdx);
            return obj.toString();
        } catch (Exception e) {
            return "";
        }
    }

    static class AttachmentResult {
        int idx;
        boolean matched;
        float conf;
    }

    static String buildRecoilMatch(int profileIdx, float conf, boolean adsDetected, List<AttachmentResult> attachments) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("evt", "recoil_match");
            obj.put("profileIdx", profileIdx);
            obj.put("conf", conf);
            obj.put("adsDetected", adsDetected);

            // The "attachments" key is left out entirely when the list is null or empty, rather
            // than sent as [].
            if (attachments != null && !attachments.isEmpty()) {
                JSONArray arr = new JSONArray();
                for (AttachmentResult r : attachments) {
                    JSONObject ao = new JSONObject();
                    ao.put("idx", r.idx);
                    ao.put("matched", r.matched);
                    ao.put("conf", r.conf);
                    arr.put(ao);
                }
                obj.put("attachments", arr);
            }
            return obj.toString();
        } catch (Exception e) {
            return "";
        }
    }

    static String buildRecoilNoMatch() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("evt", "recoil_nomatch");
            return obj.toString();
        } catch (Exception e) {
            return "";
        }
    }

    static String buildNeedTemplates(List<String> missing) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("evt", "need_templates");
            JSONArray arr = new JSONArray();
            // A null list throws inside the try, so this also returns "".
            for (String m : missing) {
                arr.put(m);
            }
            obj.put("hashes", arr);
            return obj.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // Reads [x, y, w, h]; falls back to the full area when absent or too short.
    private static RectF parseRect(JSONArray arr) {
        // Values are fractions of the screen, which TemplateMatcher scales by the bitmap size. For
        // example, [0.5, 0.25, 0.5, 0.5] becomes RectF(0.5, 0.25, 1.0, 0.75). Width and height are
        // not range-checked.
        if (arr == null || arr.length() < 4) {
            return new RectF(0, 0, 1, 1);
        }
        float x = (float) arr.optDouble(0);
        float y = (float) arr.optDouble(1);
        float w = (float) arr.optDouble(2);
        float h = (float) arr.optDouble(3);
        return new RectF(x, y, x + w, y + h);
    }
}
