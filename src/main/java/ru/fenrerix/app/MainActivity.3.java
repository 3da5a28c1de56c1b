package ru.fenrerix.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int FOREST = Color.rgb(28, 61, 48);
    private static final int INK = Color.rgb(34, 45, 39);
    private static final int MUTED = Color.rgb(103, 113, 106);
    private static final int BRONZE = Color.rgb(145, 104, 54);

    private LinearLayout content;
    private int section = 0;
    private JSONObject selectedGuide;
    private boolean loading;

    private final DirectoryFilter directoryFilter = new DirectoryFilter();
    private int directoryMode = 0; // 0 vets, 1 clinics, 2 online, 3 species, 4 guides, 5 rescues
    private int directoryLimit = 30;
    private int speciesLimit = 30;
    private JSONObject directory;
    private JSONArray speciesGuides;
    private JSONArray rescues;
    private volatile SpeciesCatalog speciesCatalog;
    private long speciesRequestedAt;

    private void showDirectory() {
        heading("Справочник", "Врачи, клиники, виды, гайды и приюты.");
        showError();

        LinearLayout switcher = new LinearLayout(this);
        String[] labels = {"Врачи", "Клиники", "Онлайн-приём"};
        for (int i = 0; i < labels.length; i++) {
            // A per-iteration copy is needed because the lambda cannot capture the changing loop
            // variable i.
            int mode = i;
            Button button = button(labels[i], directoryMode == mode, () -> {
                directoryMode = mode;
                // Switching between vets, clinics and online drops the filter and paging. The
                // species, guides and rescues buttons below leave directoryFilter untouched.
                directoryFilter.clear();
                directoryLimit = 30;
                render();
            });
            button.setTextSize(11);
            button.setPadding(dp(3), dp(10), dp(3), dp(10));
            // Zero width with weight 1 splits the row into equal columns whatever the label
            // lengths.
            switcher.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(switcher);
        gap(content, 10);

        LinearLayout approvedSwitcher = new LinearLayout(this);
        Button speciesButton = button("Виды", directoryMode == 3, () -> {
            directoryMode = 3;
            speciesLimit = 30;
            render();
            // The catalog is re-fetched at most once per hour (3,600,000 ms). render() runs first
            // so the cached copy or the loading label shows at once.
            if (stale(speciesRequestedAt, 3_600_000L)) {
                loadSpeciesCatalog();
            }
        });
        Button guidesButton = button("Гайды", directoryMode == 4, () -> {
            directoryMode = 4;
            render();
            // Guides are fetched automatically only on first open. After that, only the "Обновить"
            // button reloads them.
            if (speciesGuides == null) {
                loadGuides();
            }
        });
        Button sheltersButton = button("Приюты", directoryMode == 5, () -> {
            directoryMode = 5;
            render();
            if (rescues == null) {
                loadRescues();
            }
        });
        Button[] approvedButtons = {speciesButton, guidesButton, sheltersButton};
        for (Button button : approvedButtons) {
            button.setTextSize(11);
            button.setPadding(dp(3), dp(10), dp(3), dp(10));
            approvedSwitcher.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(approvedSwitcher);
        gap(content, 12);

        if (directoryMode == 3) {
            showSpeciesCatalog();
            return;
        }
        if (directoryMode == 4) {
            showGuides();
            return;
        }
        if (directoryMode == 5) {
            showRescues();
            return;
        }
        // While a load is in progress, the load button is hidden to avoid starting a second
        // request.
        if (directory == null) {
            if (!loading) {
                content.addView(button("Загрузить каталог специалистов", true, this::loadDirectory));
            }
            return;
        }

        content.addView(button("Обновить", false, this::loadDirectory));
        gap(content, 9);
        // The count suffix appears only when at least one filter is active.
        content.addView(button("Фильтры" + (directoryFilter.activeCount() > 0 ? " · " + directoryFilter.activeCount() : ""), false, this::showDirectoryFilters));
        gap(content, 12);
        EditText search = input("Фамилия, клиника, вид или специализация", InputType.TYPE_CLASS_TEXT);
        search.setText(directoryFilter.query);
        content.addView(search);

        gap(content, 14);
        LinearLayout results = column();
        content.addView(results);
        renderDirectoryRows(results, directoryFilter.query);

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is kept in the filter so that the next render() restores it in the
                // search box.
                directoryFilter.query = s.toString();
                directoryLimit = 30;
                renderDirectoryRows(results, s.toString());
            }
            public void afterTextChanged(Editable s) {}
        });
    }

    private void showSpeciesCatalog() {
        // An open guide takes over the species view until "← К списку" clears selectedGuide.
        if (selectedGuide != null) {
            showGuide(selectedGuide);
            return;
        }
        // The volatile field is read once, so this render and the search closure below use the
        // same catalog instance even if the field is replaced meanwhile.
        final SpeciesCatalog catalog = speciesCatalog;
        if (catalog == null) {
            content.addView(label("Каталог видов загружается…", 14, MUTED, false));
            // The catalog is not ready yet, so this re-renders every 250 ms and keeps rescheduling
            // until the field is set. Each pass rebuilds the whole screen.
            content.postDelayed(MainActivity.this::render, 250);
            return;
        }
        content.addView(label("Каталог сохраняется на телефоне и сверяется с сайтом при открытии раздела. Гайды тоже доступны из последней сохранённой копии.", 13, MUTED, false));
        gap(content, 10);
        EditText search = input("Название по-русски или латынью", InputType.TYPE_CLASS_TEXT);
        content.addView(search);
        gap(content, 14);
        LinearLayout results = column();
        content.addView(results);
        Runnable update = () -> {
            renderSpeciesRows(results, catalog.search(search.getText().toString(), speciesLimit), search.getText().toString());
        };
        update.run();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Any edit to the query starts paging over from the first 30 results.
            public void onTextChanged(CharSequence s, int start, int before, int count) { speciesLimit = 30; update.run(); }
            public void afterTextChanged(Editable s) {}
        });
    }

    private void renderSpeciesRows(LinearLayout parent, List<SpeciesCatalog.Entry> rows, String query) {
        parent.removeAllViews();
        if (rows.isEmpty()) {
            parent.addView(label(query.trim().isEmpty() ? "Начните вводить название вида." : "Вид не найден.", 14, MUTED, false));
            return;
        }
        parent.addView(label("Показано: " + rows.size(), 12, MUTED, false));
        gap(parent, 10);
        for (SpeciesCatalog.Entry entry : rows) {
            LinearLayout card = card(parent);
            card.addView(label(entry.name, 20, FOREST, true));
            // The Latin line is shown only when it differs from the displayed name.
            if (!entry.name.equals(entry.latin)) {
                gap(card, 3);
                TextView latin = label(entry.latin, 13, MUTED, false);
                latin.setTypeface(Typeface.create("sans-serif", Typeface.ITALIC));
                card.addView(latin);
            }
            gap(card, 7);
            card.addView(label(entry.taxon + (entry.family.isEmpty() ? "" : " · " + entry.family), 12, MUTED, false));
            gap(card, 12);
            // The guide is looked up by its Latin name, not the display name.
            card.addView(button("Открыть гайд", false, () -> openGuide(entry.latin)));
        }
        // A full page (rows.size() reaching speciesLimit) is taken to mean more matches may exist.
        // Each press widens the search by 30, e.g. 30 -> 60 -> 90.
        if (rows.size() >= speciesLimit) {
            parent.addView(button("Показать ещё", false, () -> { speciesLimit += 30; renderSpeciesRows(parent, speciesCatalog.search(query, speciesLimit), query); }));
        }
    }

    private void showGuides() {
        // An open guide takes over the guide list until "← К списку" clears selectedGuide.
        if (selectedGuide != null) {
            showGuide(selectedGuide);
            return;
        }
        // Null means not loaded yet. An empty array instead falls through and shows the "no
        // guides" message.
        if (speciesGuides == null) {
            content.addView(label("Загружаем опубликованные гайды…", 14, MUTED, false));
            return;
        }
        content.addView(button("Обновить", false, this::loadGuides));
        gap(content, 10);
        EditText search = input("Вид, латинское название или группа", InputType.TYPE_CLASS_TEXT);
        content.addView(search);
        gap(content, 12);
        LinearLayout rows = column();
        content.addView(rows);
        Runnable draw = () -> renderGuides(rows, search.getText().toString());
        draw.run();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { draw.run(); }
            public void afterTextChanged(Editable s) {}
        });
    }

    private void renderGuides(LinearLayout parent, String query) {
        parent.removeAllViews();
        // Matching is a case-insensitive substring test over name, latin and taxon. Locale.ROOT
        // keeps lowercasing independent of the device locale. A blank query shows every guide.
        String lower = query.trim().toLowerCase(Locale.ROOT);
        int visible = 0;
        for (int i = 0; speciesGuides != null && i < speciesGuides.length(); i++) {
            JSONObject guide = speciesGuides.optJSONObject(i);
            // Array elements that are not JSON objects are skipped and not counted.
            if (guide == null) continue;
            String joined = (guide.optString("name") + " " + guide.optString("latin") + " " + guide.optString("taxon")).toLowerCase(Locale.ROOT);
            if (!lower.isEmpty() && !joined.contains(lower)) continue;
            visible++;
            LinearLayout card = card(parent);
            card.addView(label(guide.optString("name"), 19, FOREST, true));
            gap(card, 3);
            card.addView(label(guide.optString("latin") + " · " + guide.optString("taxon"), 12, MUTED, false));
            if (!guide.optString("summary").isEmpty()) {
                gap(card, 8);
                card.addView(label(guide.optString("summary"), 14, INK, false));
            }
            if (!guide.optString("difficulty").isEmpty()) {
                gap(card, 6);
                card.addView(label("Сложность: " + guide.optString("difficulty"), 12, BRONZE, true));
            }
            gap(card, 10);
            card.addView(button("Читать гайд", true, () -> openGuide(guide.optString("latin"))));
        }
        // The message tells apart an empty list from a query with no matches.
        if (visible == 0) parent.addView(label(lower.isEmpty() ? "Опубликованных гайдов пока нет." : "Ничего не найдено.", 14, MUTED, false));
    }

    private void showGuide(JSONObject guide) {
        content.addView(button("← К списку", false, () -> { selectedGuide = null; render(); }));
        gap(content, 12);
        content.addView(label(guide.optString("name"), 25, FOREST, true));
        content.addView(label(guide.optString("latin") + " · " + guide.optString("taxon"), 13, MUTED, false));
        addGuideSection("Коротко", guide.optString("summary"));
        if (!guide.optString("difficulty").isEmpty()) addGuideSection("Сложность содержания", guide.optString("difficulty"));
        // Each pair is a JSON key and its heading, and array order is display order. Missing keys
        // give "" from optString, and addGuideSection drops them.
        String[][] sections = {
            {"appearance", "Внешность"},
            {"rangeText", "Где живёт"},
            {"wildDiet", "Питание в природе"},
            {"habits", "Образ жизни"},
            {"conservation", "Охрана"},
            {"careBuy", "Что купить до животного"},
            {"careSize", "Террариум"},
            {"careTogether", "Содержание вместе"},
            {"careTemp", "Температура"},
            {"careUv", "Ультрафиолет"},
            {"careHumidity", "Влажность и вода"},
            {"careSubstrate", "Грунт"},
            {"careDecor", "Оформление"},
            {"careDiet", "Корм"},
            {"careAvoid", "Чего не давать"},
            {"careHandling", "Обращение и поведение"},
            {"careSexing", "Определение пола"},
            {"careSelect", "Как выбрать животное"},
            {"careMistakes", "Частые ошибки"},
            {"careHealth", "Болезни и профилактика"},
            {"careVetSigns", "Когда обращаться к врачу"},
            {"careBreeding", "Разведение"},
            {"sources", "Источники"}
        };
        for (String[] section : sections) addGuideSection(section[1], guide.optString(section[0]));
    }

    private void addGuideSection(String title, String body) {
        // Null or whitespace-only bodies produce no card. The shown text is trimmed.
        if (body == null || body.trim().isEmpty()) return;
        gap(content, 10);
        LinearLayout card = card(content);
        card.addView(label(title, 18, FOREST, true));
        gap(card, 7);
        card.addView(label(body.trim(), 14, INK, false));
    }

    private void showRescues() {
        if (rescues == null) {
            content.addView(label("Загружаем приюты и передержки…", 14, MUTED, false));
            return;
        }
        content.addView(button("Обновить", false, this::loadRescues));
        gap(content, 10);
        EditText search = input("Название, город или кого принимают", InputType.TYPE_CLASS_TEXT);
        content.addView(search);
        gap(content, 12);
        LinearLayout rows = column();
        content.addView(rows);
        Runnable draw = () -> renderRescues(rows, search.getText().toString());
        draw.run();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { draw.run(); }
            public void afterTextChanged(Editable s) {}
        });
    }

    private void renderRescues(LinearLayout parent, String query) {
        parent.removeAllViews();
        String lower = query.trim().toLowerCase(Locale.ROOT);
        int visible = 0;
        for (int i = 0; rescues != null && i < rescues.length(); i++) {
            JSONObject row = rescues.optJSONObject(i);
            if (row == null) continue;
            // Search covers name, city, takes and about. Kind and contacts are not searched.
            String joined = (row.optString("name") + " " + row.optString("city") + " " + row.optString("takes") + " " + row.optString("about")).toLowerCase(Locale.ROOT);
            if (!lower.isEmpty() && !joined.contains(lower)) continue;
            visible++;
            LinearLayout card = card(parent);
            card.addView(label(row.optString("name"), 19, FOREST, true));
            gap(card, 3);
            card.addView(label(rescueKind(row.optString("kind")) + " · " + row.optString("city"), 12, MUTED, false));
            if (!row.optString("takes").isEmpty()) {
                gap(card, 8);
                card.addView(label("Принимают: " + row.optString("takes"), 14, INK, false));
            }
            if (!row.optString("about").isEmpty()) {
                gap(card, 7);
                card.addView(label(row.optString("about"), 14, INK, false));
            }
            if (!row.optString("contacts").isEmpty()) {
                gap(card, 8);
                card.addView(label("Контакты: " + row.optString("contacts"), 14, FOREST, true));
                addRescueContact(card, row.optString("contacts"));
            }
        }
        if (visible == 0) parent.addView(label(lower.isEmpty() ? "Опубликованных карточек пока нет." : "Ничего не найдено.", 14, MUTED, false));
    }

}
