package ru.fenrerix.app;

import android.app.Activity;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int FOREST = Color.rgb(28, 61, 48), INK = Color.rgb(34, 45, 39), MUTED = Color.rgb(103, 113, 106), BRONZE = Color.rgb(145, 104, 54);
    private JSONObject animal, directory;
    private JSONArray events = new JSONArray(), measurements = new JSONArray();
    private LinearLayout content;
    private long animalId = -1;
    private int section = 0;

    // Short one-line description of an event's payload, depending on its kind.
    private String eventSummary(JSONObject event) {
        JSONObject p = event.optJSONObject("payload");
        // An empty summary makes showDiary skip the text block for that event.
        if (p == null) return "";
        switch (event.optString("kind")) {
            case "weight": return p.optString("weight") + " г" + (p.optString("length").isEmpty() ? "" : " · " + p.optString("length") + " см");
            case "length": return p.optString("length") + " см";
            case "feeding":
                if (p.optBoolean("refused")) return "не стал есть" + (p.optString("food").isEmpty() ? "" : " · " + p.optString("food"));
                return p.optString("food") + (p.optString("amount").isEmpty() ? "" : " · " + p.optString("amount"));
            case "uv": return p.optString("type") + (p.optString("uvb").isEmpty() ? "" : " · UVB " + p.optString("uvb"));
            case "shed": {
                String quality = p.optString("quality");
                // "проблема" is used only when no quality text is given and the problem flag is
                // set.
                if (quality.isEmpty() && p.optBoolean("problem")) quality = "проблема";
                String started = p.optString("started");
                // The " · " separator appears only when both parts are non-empty.
                return started + (quality.isEmpty() ? "" : (started.isEmpty() ? "" : " · ") + quality);
            }
            case "visit": return p.optString("conclusion") + (p.optString("prescription").isEmpty() ? "" : "\nНазначения: " + p.optString("prescription"));
            case "blood": return p.optString("volume") + (p.optString("note").isEmpty() ? "" : " · " + p.optString("note"));
            // Unknown kinds show "text", falling back to "note".
            default: return p.optString("text", p.optString("note"));
        }
    }

    private void showDiary() {
        showDiaryReminders();
        AnimalInsights.WeightChange weightChange = weightChange();
        if (weightChange != null && weightChange.significantLoss()) {
            LinearLayout warning = card(content);
            // The sign is dropped and the value rounded. For example, -12.6 is shown as "13%".
            warning.addView(label("Вес снизился на " + Math.round(Math.abs(weightChange.percent)) + "%", 16, BRONZE, true));
            gap(warning, 4);
            warning.addView(label("За " + weightChange.days + " дн. Проверьте корм и условия. При отказе от еды не откладывайте осмотр.", 14, INK, false));
            gap(warning, 8);
            // Clears the selected animal and renders the new section first. The directory is then
            // fetched only if it has not been loaded yet.
            warning.addView(button("Найти врача", false, () -> { animalId = -1; animal = null; section = 2; render(); if (directory == null) loadDirectory(); }));
        }
        // Only the exact role "owner" gets owner actions. Any other or missing role gets the
        // visit/weight/blood set.
        boolean owner = "owner".equals(animal.optString("role"));
        if (animal.optBoolean("phoneOnly")) {
            content.addView(label("Дневник хранится только на этом телефоне.", 13, BRONZE, true));
            gap(content, 8);
        }
        LinearLayout quick = new LinearLayout(this);
        String[] kinds = owner ? new String[]{"feeding", "weight", "shed"} : new String[]{"visit", "weight", "blood"};
        String[] labels = owner ? new String[]{"Покормить", "Взвесить", "Линька"} : new String[]{"Приём", "Вес", "Кровь"};
        for (int i = 0; i < kinds.length; i++) {
            String kind = kinds[i];
            Button button = button(labels[i], i == 0, () -> eventDialog(kind));
            // Zero width with weight 1 splits the row equally between the buttons.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // Outer edges get no margin and inner edges 3dp each, so adjacent buttons sit 6dp
            // apart.
            params.setMargins(i == 0 ? 0 : dp(3), 0, i == kinds.length - 1 ? 0 : dp(3), 0);
            quick.addView(button, params);
        }
        content.addView(quick);
        gap(content, 8);
        content.addView(button("Другая запись", false, this::chooseEvent));
        gap(content, 19);
        content.addView(label("История · " + events.length(), 19, FOREST, true));
        gap(content, 10);
        if (events.length() == 0) card(content).addView(label("Записей пока нет.", 14, MUTED, false));
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null) continue;
            JSONObject payload = event.optJSONObject("payload");
            // A refused feeding gets its own title and the bronze colour instead of the kind
            // title.
            boolean refused = "feeding".equals(event.optString("kind")) && payload != null && payload.optBoolean("refused");
            LinearLayout box = card(content);
            box.addView(label(refused ? "Отказ от корма" : eventTitle(event.optString("kind")), 16, refused ? BRONZE : FOREST, true));
            gap(box, 4);
            box.addView(label(dateLabel(event.optString("at")) + (event.optString("vetName").isEmpty() ? "" : " · " + event.optString("vetName")), 12, MUTED, false));
            String text = eventSummary(event);
            if (!text.isEmpty()) {
                gap(box, 8);
                box.addView(label(text, 14, INK, false));
            }
        }
    }

    private void showDiaryReminders() {
        List<AnimalInsights.Event> source = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject item = events.optJSONObject(i);
            if (item != null) source.add(new AnimalInsights.Event(item.optString("kind"), parseDate(item.optString("at"))));
        }
        // An empty acquisition date is passed as 0 instead of being parsed.
        long acquired = animal.optString("acquiredDate").isEmpty() ? 0L : parseDate(animal.optString("acquiredDate"));
        List<AnimalInsights.Notice> notices = AnimalInsights.reminders(source, acquired, System.currentTimeMillis());
        if (notices.isEmpty()) return;
        content.addView(label("Напоминания", 19, FOREST, true));
        gap(content, 9);
        for (AnimalInsights.Notice notice : notices) {
            LinearLayout box = card(content);
            box.addView(label(notice.title, 16, notice.due ? BRONZE : FOREST, true));
            gap(box, 4);
            box.addView(label(notice.text, 14, INK, false));
            // The doctor button depends on the notice title containing "осмотр". Rewording titles
            // in AnimalInsights changes which notices get it.
            if (notice.title.contains("осмотр")) {
                gap(box, 8);
                box.addView(button("Найти врача", false, () -> { animalId = -1; animal = null; section = 2; render(); if (directory == null) loadDirectory(); }));
            }
        }
    }

    /**
     * Returns the trimmed food of the first feeding event in array order that has non-blank food.
     * Returns "" when there is none.
     */
    private String lastFeeder() {
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null || !"feeding".equals(event.optString("kind"))) continue;
            JSONObject payload = event.optJSONObject("payload");
            if (payload != null && !payload.optString("food").trim().isEmpty()) return payload.optString("food").trim();
        }
        return "";
    }

    private AnimalInsights.WeightChange weightChange() {
        List<AnimalInsights.WeightPoint> points = new ArrayList<>();
        for (int i = 0; i < measurements.length(); i++) {
            JSONObject item = measurements.optJSONObject(i);
            if (item == null || !"weight".equals(item.optString("kind"))) continue;
            // Defaulting to NaN makes missing or non-numeric values fail the isFinite check, so
            // only finite positive weights reach the calculation.
            double value = item.optDouble("value", Double.NaN);
            if (Double.isFinite(value) && value > 0) points.add(new AnimalInsights.WeightPoint(value, parseDate(item.optString("at"))));
        }
        // May return null, so callers must check before use.
        return AnimalInsights.weightChange(points);
    }

    /**
     * Only the first 10 characters are read, as a yyyy-MM-dd date, so any time part is dropped.
     * Parsing uses Locale.US so digits parse the same on every device. A shorter or unparseable
     * string throws, and the raw input is then shown unchanged.
     */
    private String dateLabel(String iso) { try { return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso.substring(0, 10))); } catch (Exception ignored) { return iso; } }
}
