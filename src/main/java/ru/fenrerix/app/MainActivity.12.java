package ru.fenrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.LinearLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int FOREST = Color.rgb(28, 61, 48);
    private static final int INK = Color.rgb(34, 45, 39);
    private static final int MUTED = Color.rgb(103, 113, 106);
    private static final int BRONZE = Color.rgb(145, 104, 54);

    private BackendClient backend;
    private JSONObject animal;
    private Bitmap animalPhoto;
    private LinearLayout content;
    /**
     * These start empty so the charts can iterate them before any data has loaded.
     */
    private JSONArray events = new JSONArray();
    private JSONArray measurements = new JSONArray();
    private long animalId = -1;

    private void showPassport() {
        String role = animal.optString("role");
        boolean phoneOnly = animal.optBoolean("phoneOnly");
        boolean pendingSync = animal.optBoolean("pendingSync");
        // If both flags are set, the phone-only wording wins. Only phone-only cards owned by this
        // user get the send button.
        if (phoneOnly || pendingSync) {
            LinearLayout notice = card(content);
            notice.addView(label(phoneOnly ? "Только на этом телефоне" : "Ещё не отправлено на сайт", 16, BRONZE, true));
            gap(notice, 4);
            notice.addView(label(phoneOnly
                ? "Врач, сайт и другой телефон эту карточку не видят. Данные не передаются в общую базу. Если удалить приложение, дневник пропадёт."
                : "Связи не было в момент сохранения. Запись уйдёт в общую базу, когда сеть появится.", 14, INK, false));
            if (phoneOnly && "owner".equals(role)) {
                gap(notice, 8);
                notice.addView(button("Отправить в общую базу", true, () ->
                    new AlertDialog.Builder(this).setTitle("Отправить в общую базу?")
                        .setMessage("Дневник снова будет на сайте. Его смогут увидеть другой телефон и ветеринар, которому вы откроете доступ.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Отправить", (dialog, which) -> work(() -> {
                            // The move returns the id to use from now on, and every follow-up
                            // fetch uses that returned id rather than the old animalId.
                            long moved = backend.moveToSharedBase(animalId);
                            return new AnimalData(backend.animal(moved), backend.events(moved), backend.measurements(moved), safeAnimalPhoto(moved));
                        }, result -> {
                            // The id is taken from the reloaded record because the move can change
                            // it. Later actions would otherwise address the old record.
                            animalId = result.animal.optLong("id");
                            animal = result.animal;
                            events = result.events;
                            measurements = result.measurements;
                            animalPhoto = result.photo;
                        })).show()));
            }
        }
        // The move to the phone is offered only for an owner's card that is already in the shared
        // base and fully sent.
        if ("owner".equals(role) && !phoneOnly && !pendingSync) {
            content.addView(button("Оставить только на телефоне", false, () ->
                explainPhoneOnly(animal.optString("nickname"), true, () -> work(() -> {
                    long moved = backend.keepOnPhone(animalId);
                    return new AnimalData(backend.animal(moved), backend.events(moved), backend.measurements(moved), safeAnimalPhoto(moved));
                }, result -> {
                    // As with the move to the shared base, the id is taken from the reloaded
                    // record because it can change.
                    animalId = result.animal.optLong("id");
                    animal = result.animal;
                    events = result.events;
                    measurements = result.measurements;
                    animalPhoto = result.photo;
                }))));
            gap(content, 8);
        }
        if ("owner".equals(role)) {
            content.addView(button("Редактировать паспорт и содержание", true, this::editPassport));
            gap(content, 17);
        }
        LinearLayout profile = card(content);
        profile.addView(label("Паспорт", 19, FOREST, true));
        gap(profile, 13);
        info(profile, "Вид", animal.optString("species"));
        info(profile, "Подвид", animal.optString("subspecies"));
        info(profile, "Локалитет", animal.optString("locality"));
        info(profile, "Морфа", animal.optString("morph"));
        info(profile, "Группа", animal.optString("taxon"));
        info(profile, "Пол", animal.optString("sex"));
        info(profile, "Происхождение", animal.optString("origin"));
        info(profile, "Дата рождения", animal.optString("birthDate"));
        info(profile, "В доме с", animal.optString("acquiredDate"));
        info(profile, "Чип", animal.optString("chip"));
        info(profile, "Приметы", animal.optString("marks"));
        info(profile, "Город", animal.optString("city"));
        // Donor settings need the animal in the shared base with nothing pending. Other owners get
        // only an explanation.
        if ("owner".equals(role) && !animal.optBoolean("phoneOnly") && !animal.optBoolean("pendingSync")) {
            boolean donor = animal.optBoolean("donor");
            boolean paused = animal.optBoolean("donorPaused");
            profile.addView(label(donor ? paused ? "Донор · на паузе" : "Используется как донор" : "Не участвует в донорской базе",
                14, MUTED, false));
            gap(profile, 10);
            profile.addView(button(donor ? "Настройки донора" : "Использовать как донора", false, this::showDonorSettings));
        } else if ("owner".equals(role)) {
            profile.addView(label("Донорская база недоступна: животное не в общей базе.", 14, MUTED, false));
        }

        // A missing setup object becomes an empty one, so every habitat row still renders, just
        // with empty values.
        JSONObject setup = animal.optJSONObject("setup");
        if (setup == null) {
            setup = new JSONObject();
        }
        LinearLayout habitat = card(content);
        habitat.addView(label("Условия содержания", 19, FOREST, true));
        gap(habitat, 13);
        info(habitat, "Террариум", setup.optString("enclosure"));
        info(habitat, "Тип УФ", setup.optString("uvType"));
        info(habitat, "Лампа прогрева", setup.optString("baskingLamp"));
        info(habitat, "Вода", setup.optString("water"));
        info(habitat, "Температура прогрева", setup.optString("baskingTemp"));
        info(habitat, "Холодный угол", setup.optString("coolTemp"));
        info(habitat, "Световой день", setup.optString("photoperiod"));
        info(habitat, "Грунт", setup.optString("substrate"));
        info(habitat, "Примечания", setup.optString("notes"));

        if ("vet".equals(role)) {
            JSONObject owner = animal.optJSONObject("owner");
            if (owner != null) {
                LinearLayout contact = card(content);
                contact.addView(label("Владелец", 19, FOREST, true));
                gap(contact, 13);
                // An anonymous owner's name is hidden even from the vet. Phone and Telegram are
                // still shown.
                info(contact, "Имя", owner.optBoolean("anonymous") ? "Анонимно" : owner.optString("name"));
                info(contact, "Телефон", owner.optString("phone"));
                info(contact, "Telegram", owner.optString("telegram"));
            }
        }
    }

    private void showCharts() {
        AnimalInsights.WeightChange weight = weightChange();
        if (weight != null) {
            LinearLayout summary = card(content);
            summary.addView(label("Динамика веса", 19, FOREST, true));
            gap(summary, 6);
            // Only positive changes get an explicit plus; negative values carry their own minus.
            // For example, latest 85.0, percent -12.5 and days 30 give "Сейчас 85.0 г · -12.5% за
            // 30 дн.", with the decimal separator set by the device locale.
            summary.addView(label(String.format(Locale.getDefault(), "Сейчас %.1f г · %s%.1f%% за %d дн.",
                    weight.latest, weight.percent > 0 ? "+" : "", weight.percent, weight.days),
                14, weight.significantLoss() ? BRONZE : MUTED, weight.significantLoss()));
            if (weight.significantLoss()) {
                gap(summary, 7);
                summary.addView(label("Потеря веса 10% и больше. Проверьте кормление и условия; при вялости или отказе от еды не откладывайте осмотр врача.", 14, BRONZE, true));
            }
        }
        chart("Вес, г", "weight", "");
        chart("Общая длина, см", "length", "total");
        chart("Длина тела, см", "length", "body");
    }

    /**
     * An empty type means no method filter. A measurement without a method counts as "total".
     * Non-finite values are dropped. An empty body-length chart is skipped, while the other charts
     * still draw with no points.
     */
    private void chart(String title, String kind, String type) {
        List<TrendChartView.Point> points = new ArrayList<>();
        for (int index = 0; index < measurements.length(); index++) {
            JSONObject item = measurements.optJSONObject(index);
            if (item == null || !kind.equals(item.optString("kind")) ||
                (!type.isEmpty() && !type.equals(item.optString("method", "total")))) {
                continue;
            }
            double value = item.optDouble("value", Double.NaN);
            if (Double.isFinite(value)) {
                points.add(new TrendChartView.Point(value, parseDate(item.optString("at"))));
            }
        }
        if ("body".equals(type) && points.isEmpty()) {
            return;
        }
        LinearLayout box = card(content);
        box.addView(label(title, 17, FOREST, true));
        gap(box, 7);
        if (!points.isEmpty()) {
            // "Last" means last in the order the measurements arrive. Points are not sorted here.
            box.addView(label("Последнее: " + String.format(Locale.getDefault(), "%.1f", points.get(points.size() - 1).value), 13, MUTED, false));
        }
        box.addView(new TrendChartView(this, points), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180)));
    }

    /**
     * Accepts a full timestamp with milliseconds and zone, or any string whose first 10 characters
     * form a date. Anything else, including strings shorter than 10 characters, maps to the
     * current time, so the point still plots.
     */
    private long parseDate(String value) {
        try {
            // A new formatter is built on each call rather than shared between calls.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US).parse(value).getTime();
        } catch (Exception ignored) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value.substring(0, 10)).getTime();
            } catch (Exception stillIgnored) {
                return System.currentTimeMillis();
            }
        }
    }

    /**
     * Bundles one complete reload of an animal, so the result callback can swap all four fields
     * together.
     */
    private static final class AnimalData {
        final JSONObject animal;
        final JSONArray events;
        final JSONArray measurements;
        final Bitmap photo;

        AnimalData(JSONObject animal, JSONArray events, JSONArray measurements, Bitmap photo) {
            this.animal = animal;
            this.events = events;
            this.measurements = measurements;
            this.photo = photo;
        }
    }

}
