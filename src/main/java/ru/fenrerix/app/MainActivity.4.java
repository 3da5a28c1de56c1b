package ru.fenrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int FOREST = 0xFF1C3D30;
    private static final int PAPER = 0xFFFFFAF1;
    private static final int INK = 0xFF222D27;
    private static final int MUTED = 0xFF676F6A;
    private static final int BRONZE = 0xFF916836;
    private static final int SAGE = 0xFFEDF0E6;
    private static final int SURFACE = 0xFFFFFDF8;

    private BackendClient backend;
    private JSONArray animals = new JSONArray();
    private JSONObject directory;
    private int directoryMode;
    private JSONArray donors;

    private final DirectoryFilter directoryFilter = new DirectoryFilter();
    private int directoryLimit = 30;

    private final AnimalFilter animalFilter = new AnimalFilter();

    /**
     * Any value other than "shelter" or "volunteers", including empty, is shown as "Передержка".
     */
    private String rescueKind(String value) {
        if ("shelter".equals(value)) return "Приют";
        if ("volunteers".equals(value)) return "Волонтёры";
        return "Передержка";
    }

    private void addRescueContact(LinearLayout parent, String raw) {
        // Only one contact button is added, with URL tried first, then email, then phone. The
        // dialled number keeps only '+' and digits, so "8 (912) 345-67-89" becomes "89123456789".
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("https?://\\S+", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(raw);
        java.util.regex.Matcher email = java.util.regex.Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(raw);
        java.util.regex.Matcher phone = java.util.regex.Pattern.compile("(?:\\+7|8)[\\s()\\-0-9]{9,}").matcher(raw);
        gap(parent, 8);
        if (url.find()) parent.addView(button("Открыть контакт", false, () -> openExternal(url.group())));
        else if (email.find()) parent.addView(button("Написать", false, () -> openIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email.group())))));
        else if (phone.find()) parent.addView(button("Позвонить", false, () -> openIntent(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone.group().replaceAll("[^+0-9]", ""), null)))));
    }

    private void renderDirectoryRows(LinearLayout rows, String search) {
        rows.removeAllViews();
        // Mode 1 lists clinics instead of vets. Mode 2 keeps only vets with the "онлайн" format.
        if (directoryMode == 1) {
            renderClinicRows(rows);
            return;
        }
        JSONArray vets = directory.optJSONArray("vets");
        if (vets == null) return;

        int visible = 0;
        TextView count = label("", 12, MUTED, false);
        rows.addView(count);
        gap(rows, 12);
        for (int i = 0; i < vets.length(); i++) {
            JSONObject v = vets.optJSONObject(i);
            if (v == null) continue;
            String any = v.optString("name") + " " + v.optString("city") + " " + v.optString("specialization") + " "
                + v.optString("taxa") + " " + v.optString("skills") + " " + v.optString("phone") + " "
                + v.optString("email") + " " + v.optString("telegram") + " " + v.optString("clinics");
            if (!directoryFilter.matches(any, v.optString("city"), v.optString("taxa"), v.optString("formats"),
                v.optString("trust")) || (directoryMode == 2 && !hasFormat(v, "онлайн"))) continue;
            // The counter keeps running past directoryLimit, so the count line and the "Показать
            // ещё" button reflect every match, while cards are built only for the first
            // directoryLimit rows.
            visible++;
            if (visible > directoryLimit) continue;

            LinearLayout row = card(rows);
            if ("avoid".equals(v.optString("trust"))) {
                GradientDrawable stroke = background(SURFACE, 18);
                stroke.setStroke(dp(2), FOREST);
                row.setBackground(stroke);
            }
            LinearLayout head = new LinearLayout(this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout avatar = new FrameLayout(this);
            avatar.setBackground(background(SAGE, 32));
            // Clipping keeps the photo inside the rounded sage background.
            avatar.setClipToOutline(true);
            TextView initials = label(initials(v.optString("name")), 23, FOREST, true);
            initials.setGravity(Gravity.CENTER);
            avatar.addView(initials, new FrameLayout.LayoutParams(-1, -1));
            ImageView photo = new ImageView(this);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The photo is added after the initials, so it covers them once loaded. Without a
            // photoUrl the initials stay visible.
            avatar.addView(photo, new FrameLayout.LayoutParams(-1, -1));
            head.addView(avatar, new LinearLayout.LayoutParams(dp(58), dp(58)));
            LinearLayout titleBox = column();
            titleBox.setPadding(dp(13), 0, 0, 0);
            titleBox.addView(label(v.optString("name"), 22, FOREST, true));
            titleBox.addView(label("Ветеринар-герпетолог", 11, MUTED, false));
            head.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(head);
            String loadedPhoto = v.optString("photoUrl");
            if (!loadedPhoto.isEmpty()) showDoctorPhoto(photo, loadedPhoto);

            // "Москва, онлайн" shows as "Москва". If the only city is "онлайн", the city line is
            // left out.
            String cityText = Arrays.stream(v.optString("city").split(",")).map(String::trim)
                .filter(city -> !city.equalsIgnoreCase("онлайн")).collect(java.util.stream.Collectors.joining(", "));
            if (!cityText.isEmpty()) {
                gap(row, 12);
                row.addView(label(cityText, 13, MUTED, false));
            }
            gap(row, 12);
            String trust = v.optString("trust");
            TextView badge = label(DirectoryFilter.trustLabel(trust), 11,
                "known".equals(trust) || "avoid".equals(trust) ? PAPER : MUTED, true);
            badge.setPadding(dp(10), dp(6), dp(10), dp(6));
            badge.setBackground(background("known".equals(trust) ? BRONZE : "avoid".equals(trust) ? FOREST : SAGE, 6));
            row.addView(badge, new LinearLayout.LayoutParams(-2, -2));
            addDirectoryTags(row, receptionLabels(v), false);
            if (v.optInt("experienceYears") > 0) {
                gap(row, 8);
                row.addView(label("Стаж: " + v.optInt("experienceYears") + " лет", 12, MUTED, false));
            }
            addDirectoryTags(row, v.optString("taxa"), true);
            addDirectoryTags(row, v.optString("skills"), false);
            String clinicNames = clinicNames(v);
            if (!clinicNames.isEmpty()) {
                gap(row, 12);
                row.addView(label("Принимает в клиниках: " + clinicNames, 13, INK, false));
            }
            gap(row, 14);
            row.addView(button("Открыть карточку", true, () -> showDirectoryDetail(v, true)));
        }
        // The total counts every entry of "vets", including entries skipped because they are not
        // objects.
        count.setText(visible + " из " + vets.length() + " специалистов");
        if (visible > directoryLimit) {
            rows.addView(button("Показать ещё", false, () -> {
                // The raised limit stays in place for later renders. This method clears rows
                // first, so the whole list is rebuilt.
                directoryLimit += 30; renderDirectoryRows(rows, search);
            }));
        }
        if (visible == 0) {
            rows.addView(label("Никого не нашли. Попробуйте другие фильтры.", 14, MUTED, false));
            gap(rows, 12);
            rows.addView(button("Сбросить фильтры", false, () -> { directoryFilter.clear(); render(); }));
        }
    }
    /**
     * Formats are split on ',' or ';', trimmed and compared whole, ignoring case. A missing field
     * never matches.
     */
    private static boolean hasFormat(JSONObject row, String format) {
        String[] parts = row.optString("formats").split("[,;]");
        for (String part : parts) if (part.trim().equalsIgnoreCase(format)) return true;
        return false;
    }

    private String receptionLabels(JSONObject row) {
        List<String> result = new ArrayList<>();
        // && binds tighter than ||, so a non-empty clinics array alone is enough for this label.
        if (hasFormat(row, "клиника") || row.optJSONArray("clinics") != null && row.optJSONArray("clinics").length() > 0)
            result.add("Принимает в клинике");
        if (hasFormat(row, "онлайн")) result.add("Онлайн-приём");
        if (hasFormat(row, "выезд")) result.add("Выезд на дом");
        return TextUtils.join(", ", result);
    }

    private void renderClinicRows(LinearLayout rows) {
        JSONArray clinics = directory.optJSONArray("clinics");
        int visible = 0;
        if (clinics != null) for (int i = 0; i < clinics.length(); i++) {
            JSONObject c = clinics.optJSONObject(i);
            if (c == null) continue;
            if (!directoryFilter.matches(c.optString("name") + " " + c.optString("city") + " " +
                c.optString("address") + " " + c.optString("description"), c.optString("city"), c.optString("taxa"), "", ""))
                continue;
            visible++;
            if (visible <= directoryLimit) clinicCard(rows, c);
        }
        if (visible == 0) rows.addView(label("Клиник по этим фильтрам нет.", 14, MUTED, false));
        if (visible > directoryLimit) rows.addView(button("Показать ещё", false, () -> {
            directoryLimit += 30; renderClinicRowsAgain(rows);
        }));
    }

    /**
     * renderClinicRows does not clear its container itself, so the rows are removed here before
     * the longer list is drawn.
     */
    private void renderClinicRowsAgain(LinearLayout rows) { rows.removeAllViews(); renderClinicRows(rows); }

    private void clinicCard(LinearLayout rows, JSONObject c) {
        LinearLayout row = card(rows);
        row.addView(label(c.optString("name", "Клиника"), 20, FOREST, true));
        gap(row, 6);
        row.addView(label(c.optString("city") + " " + c.optString("address"), 13, MUTED, false));
        addDirectoryTags(row, c.optString("taxa"), true);
        gap(row, 10);
        row.addView(button("Карточка клиники", false, () -> showDirectoryDetail(c, false)));
    }

    private void addClinicCards(LinearLayout parent, JSONObject vet) {
        JSONArray clinics = vet.optJSONArray("clinics");
        if (clinics == null || clinics.length() == 0) return;
        parent.addView(label("Принимает в клиниках", 19, FOREST, true));
        gap(parent, 10);
        JSONArray catalog = directory == null ? null : directory.optJSONArray("clinics");
        for (int i = 0; i < clinics.length(); i++) {
            JSONObject raw = clinics.optJSONObject(i);
            if (raw == null) continue;
            JSONObject clinic = raw;
            // A catalog clinic matches when the slugs are equal and non-empty. Otherwise the
            // trimmed names must be equal ignoring case, and the raw address must be empty or
            // equal ignoring case. The first match wins.
            if (catalog != null) for (int j = 0; j < catalog.length(); j++) {
                JSONObject candidate = catalog.optJSONObject(j);
                if (candidate != null && ((!raw.optString("slug").isEmpty() && raw.optString("slug").equals(candidate.optString("slug"))) ||
                    (!raw.optString("name").trim().isEmpty() && raw.optString("name").trim().equalsIgnoreCase(candidate.optString("name").trim())
                        && (raw.optString("address").isEmpty() || raw.optString("address").equalsIgnoreCase(candidate.optString("address"))))))
                { clinic = candidate; break; }
            }
            // An unmatched entry is copied before its "url" is stored as "website", so the vet's
            // own JSON is left untouched. If the copy fails, the raw entry is shown as is.
            if (clinic == raw) try { clinic = new JSONObject(raw.toString()); clinic.put("website", raw.optString("url")); } catch (Exception ignored) {}
            clinicCard(parent, clinic);
        }
    }

    private String[] animalValues(String field) {
        // Values are sorted with the Russian collator, and values the collator treats as equal
        // appear once. Only animals with role "owner" and a non-empty field are counted.
        java.util.TreeSet<String> values = new java.util.TreeSet<>(Collator.getInstance(new Locale("ru")));
        for (int i = 0; i < animals.length(); i++) {
            JSONObject animal = animals.optJSONObject(i);
            if (animal != null && "owner".equals(animal.optString("role")) && !animal.optString(field).isEmpty())
                values.add(animal.optString(field));
        }
        List<String> result = new ArrayList<>();
        // The leading "" sits at position 0, where the picker shows its "all" placeholder.
        // Choosing it clears that filter field.
        result.add("");
        result.addAll(values);
        return result.toArray(new String[0]);
    }

    private void showAnimalFilters() {
        LinearLayout box = column();
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        String[] taxa = animalValues("taxon");
        String[] sexes = animalValues("sex");
        String[] places = animalValues("enclosure");
        // These codes must stay in the same order as the labels of the status picker below,
        // because the selected position indexes this array.
        String[] statuses = new String[]{"", "alive", "dead", "sold", "given"};
        Spinner taxon = filterPicker(box, "Группа животных", taxa, "Все группы", animalFilter.taxon);
        Spinner sex = filterPicker(box, "Пол", sexes, "Любой пол", animalFilter.sex);
        Spinner status = filterPicker(box, "Статус", new String[]{"", "Живёт у меня", "Умерло", "Продано", "Передано"},
            "Все статусы", "");
        // The status picker shows labels rather than codes, so the stored code is matched by
        // position. An empty status selects position 0.
        for (int i = 0; i < statuses.length; i++) if (statuses[i].equals(animalFilter.status)) status.setSelection(i);
        Spinner enclosure = filterPicker(box, "Террариум", places, "Все террариумы", animalFilter.enclosure);
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Фильтры животных").setView(scroll)
            .setNegativeButton("Отмена", null).setNeutralButton("Сбросить", (d, w) -> { animalFilter.clear(); render(); })
            .setPositiveButton("Применить", (d, w) -> {
                // Positions map back into the arrays built when the dialog opened, so the choices
                // stay aligned even if the animals change meanwhile.
                animalFilter.taxon = taxa[taxon.getSelectedItemPosition()];
                animalFilter.sex = sexes[sex.getSelectedItemPosition()];
                animalFilter.status = statuses[status.getSelectedItemPosition()];
                animalFilter.enclosure = places[enclosure.getSelectedItemPosition()]; render();
            }).show();
    }

    private void refreshDonors() { work(backend::donors, result -> donors = result); }

}
