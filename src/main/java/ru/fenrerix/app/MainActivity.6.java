package ru.fenrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final int FOREST = Color.rgb(28, 61, 48), PAPER = Color.rgb(255, 250, 241);
  private static final int INK = Color.rgb(34, 45, 39), MUTED = Color.rgb(103, 113, 106), SAGE = Color.rgb(237, 240, 230);
  private JSONArray animals = new JSONArray();
  private JSONObject animal;
  private long animalId = -1;
  private LinearLayout content;
  private BackendClient backend;
  private int section = 0;
  private final DirectoryFilter directoryFilter = new DirectoryFilter();
  private JSONObject directory;
  private int directoryMode; // 1 — клиники, 2 — только онлайн-приём
  private int directoryLimit = 30;
  private JSONObject care;
  private boolean loading;
  private final AnimalFilter animalFilter = new AnimalFilter();
  private final java.util.concurrent.ExecutorService photoNetwork = java.util.concurrent.Executors.newFixedThreadPool(2);
  /**
   * The 4 MiB budget is counted in bitmap bytes. A 500×500 ARGB_8888 photo takes 1,000,000 bytes,
   * so about four fit.
   */
  private final android.util.LruCache<String, Bitmap> doctorPhotos = new android.util.LruCache<String, Bitmap>(4 * 1024 * 1024) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
  };

  /**
   * Text in parentheses is ignored, and the first letters of the first two words are used.
   * "Иванова Анна (врач)" gives "ИА". With no letters left, the result is "Т".
   */
  private String initials(String name) { StringBuilder out = new StringBuilder(); for (String part : name.replaceAll("\\([^)]*\\)", " ").trim().split("\\s+")) if (!part.isEmpty() && out.length() < 2) out.append(part.substring(0, 1).toUpperCase(java.util.Locale.ROOT)); return out.length() == 0 ? "Т" : out.toString(); }
  private String clinicNames(JSONObject row) { JSONArray clinics = row.optJSONArray("clinics"); java.util.List<String> names = new java.util.ArrayList<>(); if (clinics != null) for (int i = 0; i < clinics.length(); i++) { JSONObject clinic = clinics.optJSONObject(i); if (clinic != null && !clinic.optString("name").isEmpty()) names.add(clinic.optString("name")); } return android.text.TextUtils.join(" · ", names); }
  /**
   * Tags are split on commas and semicolons, and at most four are shown. Six tags give the first
   * four plus "  +2".
   */
  private void addDirectoryTags(LinearLayout card, String value, boolean green) { java.util.List<String> tags = new java.util.ArrayList<>(); for (String item : value.split("[,;]")) if (!item.trim().isEmpty()) tags.add(item.trim()); if (tags.isEmpty()) return; gap(card, 10); TextView tagLine = label(android.text.TextUtils.join("  ·  ", tags.subList(0, Math.min(tags.size(), 4))) + (tags.size() > 4 ? "  +" + (tags.size() - 4) : ""), 12, green ? FOREST : MUTED, false); tagLine.setPadding(dp(10), dp(7), dp(10), dp(7)); tagLine.setBackground(background(green ? SAGE : PAPER, 6)); card.addView(tagLine); }
  private void showDoctorPhoto(ImageView view, String source) {
    Bitmap cached = doctorPhotos.get(source);
    if (cached != null) { view.setImageBitmap(cached); return; }
    // At most two downloads run at once. Null results are not cached, so they are retried on the
    // next call. Errors leave the view unchanged.
    photoNetwork.execute(() -> {
      try {
        Bitmap photo = backend.directoryPhoto(source);
        if (photo == null) return;
        doctorPhotos.put(source, photo);
        // The activity may be gone, or the view detached, by the time the download ends.
        runOnUiThread(() -> { if (!isDestroyed() && view.isAttachedToWindow()) view.setImageBitmap(photo); });
      } catch (Exception ignored) { }
    });
  }

  private Spinner filterPicker(LinearLayout panel, String label, String[] values, String firstLabel, String selected) {
    panel.addView(label(label, 13, MUTED, true));
    // The array is cloned so that replacing slot 0 with the label does not overwrite the caller's
    // array, such as DirectoryFilter.TAXA.
    String[] items = values.clone();
    items[0] = firstLabel;
    Spinner picker = new Spinner(this);
    picker.setMinimumHeight(dp(48));
    picker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
    // A selected value of "" matches slot 0. A value that is not in the list leaves the spinner at
    // its default first item.
    for (int index = 0; index < values.length; index++)
      if (values[index].equals(selected)) picker.setSelection(index);
    panel.addView(picker);
    gap(panel, 10);
    return picker;
  }

  private void showDirectoryFilters() {
    LinearLayout panel = column();
    panel.setPadding(dp(20), dp(8), dp(20), dp(8));
    java.util.Set<String> citySet = new java.util.TreeSet<>(java.text.Collator.getInstance(new java.util.Locale("ru")));
    JSONArray source = directory.optJSONArray(directoryMode == 1 ? "clinics" : "vets");
    if (source != null) for (int i = 0; i < source.length(); i++) {
      JSONObject row = source.optJSONObject(i);
      if (row == null) continue;
      for (String city : row.optString("city").split(",")) if (!city.trim().isEmpty()) citySet.add(city.trim());
    }
    // The leading empty string makes position 0 mean "any city". filterPicker shows its own label
    // there, so each spinner position indexes straight back into cities.
    java.util.List<String> cityItems = new java.util.ArrayList<>(); cityItems.add(""); cityItems.addAll(citySet);
    String[] cities = cityItems.toArray(new String[0]);
    Spinner cityPicker = filterPicker(panel, "Город", cities, "Все города", directoryFilter.city);
    Spinner taxonPicker = filterPicker(panel, "Принимает", DirectoryFilter.TAXA, "Все группы животных", directoryFilter.taxon);
    String[] formats = {"", "клиника", "выезд", "онлайн"};
    Spinner formatPicker = filterPicker(panel, "Формат приёма", formats, "Любой формат", directoryFilter.format);
    String[] trustValues = {"", "known", "listed", "avoid"};
    // The spinner shows labels, but positions map to trustValues by index. Both arrays must keep
    // the same order.
    Spinner trustPicker = filterPicker(panel, "Знак", new String[] {"", "Рекомендуем", "Без оценки", "Не рекомендуем"}, "Все оценки", DirectoryFilter.trustLabel(directoryFilter.trust));
    if (directoryMode == 1) { formatPicker.setEnabled(false); trustPicker.setEnabled(false); }
    // Position 3 is "онлайн" in formats. Online mode therefore always applies that format.
    if (directoryMode == 2) { formatPicker.setSelection(3); formatPicker.setEnabled(false); }
    // Оценки доступны, только если сервер присылает поле "trust"
    boolean canUseTrust = directoryMode != 1 && (source == null || source.length() == 0 || source.optJSONObject(0) != null && source.optJSONObject(0).has("trust"));
    trustPicker.setEnabled(canUseTrust);
    if (!canUseTrust && directoryMode != 1) panel.addView(label("Оценки специалистов временно недоступны.", 12, MUTED, false));
    ScrollView scroll = new ScrollView(this);
    scroll.addView(panel);
    new AlertDialog.Builder(this).setTitle("Фильтры специалистов").setView(scroll)
        .setNegativeButton("Отмена", null)
        .setNeutralButton("Сбросить", (dialog, option) -> { directoryFilter.clear(); directoryLimit = 30; render(); })
        .setPositiveButton("Применить", (dialog, option) -> {
          directoryFilter.city = cities[cityPicker.getSelectedItemPosition()];
          directoryFilter.taxon = DirectoryFilter.TAXA[taxonPicker.getSelectedItemPosition()];
          directoryFilter.format = directoryMode == 1 ? "" : formats[formatPicker.getSelectedItemPosition()];
          // When ratings are unavailable, any earlier trust choice is dropped rather than kept
          // hidden.
          directoryFilter.trust = canUseTrust ? trustValues[trustPicker.getSelectedItemPosition()] : "";
          // A new filter starts the list again from the first 30 rows.
          directoryLimit = 30;
          render();
        }).show();
  }
  private void showDirectoryDetail(JSONObject row, boolean clinic) { LinearLayout costume = column(); costume.setPadding(dp(20), dp(8), dp(20), dp(12)); info(costume, "Город", row.optString("city")); if (clinic) info(costume, "Знак", DirectoryFilter.trustLabel(row.optString("trust"))); if (row.optInt("experienceYears") > 0) info(costume, "Стаж", row.optInt("experienceYears") + " лет"); info(costume, "Принимает", row.optString("taxa")); info(costume, "Навыки", row.optString("skills")); if (!clinicNames(row).isEmpty()) info(costume, "Место приёма", clinicNames(row)); info(costume, clinic ? "Специализация" : "Описание", row.optString(clinic ? "specialization" : "description")); info(costume, clinic ? "Формат приёма" : "Адрес", clinic ? receptionLabels(row) : row.optString("address")); if (clinic) addClinicCards(costume, row); addContactActions(costume, row, clinic); ScrollView scroll = new ScrollView(this); scroll.addView(costume); new AlertDialog.Builder(this).setTitle(row.optString("name")).setView(scroll).setPositiveButton("Закрыть", null).show(); }
  private void addContactActions(LinearLayout costume, JSONObject row, boolean specialist) { String phone = contactValue(row, "phone"), telegram = specialist ? contactValue(row, "telegram") : "", site = contactValue(row, "website"); if (phone.isEmpty() && telegram.isEmpty() && site.isEmpty()) { gap(costume, 7); costume.addView(label("Контакты в карточке не указаны", 13, MUTED, false)); return; } if (!phone.isEmpty()) { gap(costume, 7); costume.addView(button("Позвонить · " + phone, true, () -> openIntent(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))))); } if (!telegram.isEmpty()) { gap(costume, 7); String url = telegramLink(telegram); if (url == null) costume.addView(label("Telegram: " + telegram, 14, INK, false)); else costume.addView(button("Написать в Telegram · " + telegram, false, () -> openExternal(url))); } if (!site.isEmpty()) { gap(costume, 7); costume.addView(button("Открыть сайт", false, () -> openExternal(site))); } }
  /**
   * A JSON null is treated as missing instead of becoming the text "null".
   */
  private String contactValue(JSONObject row, String name) { return row.isNull(name) ? "" : row.optString(name).trim(); }
  /**
   * Full t.me and telegram.me links pass unchanged, and bare domain links get https. Anything else
   * must be a username of 5 to 32 letters, digits or underscores after an optional @. Otherwise
   * the result is null and the caller shows plain text.
   */
  private String telegramLink(String raw) { String value = raw.trim(); if (value.startsWith("https://t.me/") || value.startsWith("http://t.me/") || value.startsWith("https://telegram.me/") || value.startsWith("http://telegram.me/")) return value; if (value.startsWith("t.me/") || value.startsWith("telegram.me/")) return "https://" + value; if (value.startsWith("@")) value = value.substring(1); return value.matches("[A-Za-z0-9_]{5,32}") ? "https://t.me/" + value : null; }
  /**
   * A missing scheme defaults to https. A link without a host is rejected with a toast and never
   * reaches an Intent.
   */
  private void openExternal(String raw) { String url = raw.trim(); if (!url.startsWith("https://") && !url.startsWith("http://")) url = "https://" + url; Uri uri = Uri.parse(url); if (uri.getHost() != null && !uri.getHost().isEmpty()) openIntent(new Intent(Intent.ACTION_VIEW, uri)); else Toast.makeText(this, "Неверная ссылка", Toast.LENGTH_SHORT).show(); }
  /**
   * This catches devices with no app able to handle the dial or view intent.
   */
  private void openIntent(Intent intent) { try { startActivity(intent); } catch (ActivityNotFoundException e) { Toast.makeText(this, "Нет приложения для открытия контакта", Toast.LENGTH_LONG).show(); } }

  private void showCollection() {
    int due = dueCount();
    heading("Мои животные", due > 0 ? "Сначала те, кому нужен уход сегодня." : "Каждому питомцу — своя история заботы.");
    showError();
    // While the first load is still running, only the heading and any error are shown.
    if (loading && animals.length() == 0) return;
    if (backend.offlineCopy() || backend.waitingUpload() > 0) { LinearLayout notice = card(content); notice.addView(label(backend.offlineCopy() ? "Нет сети. Показана копия с телефона. Записи общей базы уйдут на сайт, когда связь появится." : "Ждут отправки на сайт: " + backend.waitingUpload() + ".", 14, INK, false)); }
    if (due > 0) { LinearLayout dueCard = card(content); dueCard.setBackground(background(FOREST, 16)); dueCard.setOnClickListener(v -> openToday()); dueCard.setClickable(true); dueCard.addView(label(due + " к выполнению", 18, Color.WHITE, true)); gap(dueCard, 4); dueCard.addView(label("Открыть обход и отметить", 13, Color.rgb(225, 232, 222), false)); }
    content.addView(button("+ Животное", true, this::addAnimalDialog));
    gap(content, 8);
    LinearLayout tools = new LinearLayout(this);
    // Bulk feeding is offered only when more than one animal is owned.
    if (ownerAnimalCount() > 1) addTool(tools, "Покормить", this::bulkFeedingDialog);
    addTool(tools, "Фильтры" + (animalFilter.activeCount() > 0 ? " " + animalFilter.activeCount() : ""), this::showAnimalFilters);
    addTool(tools, "Ещё", this::collectionMore); content.addView(tools);
    gap(content, 15);
    EditText search = input("Поиск по кличке, виду или террариуму", 1);
    search.setText(animalFilter.query); content.addView(search);
    gap(content, 12); LinearLayout list = column(); content.addView(list); renderCollectionRows(list, animalFilter.query);
    // The listener is added after setText, so the initial text does not trigger a second render.
    // The query is stored in animalFilter so it survives the next render().
    search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int c,int e) {} public void onTextChanged(CharSequence s,int a,int b,int c) { animalFilter.query = s.toString(); renderCollectionRows(list, s.toString()); } public void afterTextChanged(Editable s) {} });
  }
  /**
   * The buttons share the row with equal weight, with a gap before every button except the first.
   */
  private void addTool(LinearLayout line, String title, Runnable action) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); if (line.getChildCount() > 0) p.leftMargin = dp(6); line.addView(button(title, false, action), p); }
  private void collectionMore() { new AlertDialog.Builder(this).setTitle("Коллекция").setItems(new String[] {"Перенести из другого приложения", "Обновить список"}, (d,w) -> { if (w == 0) pickImportFiles(); else refreshHome(); }).show(); }
  /**
   * The Today section shows no single animal. Care data is fetched only if it was never loaded.
   */
  private void openToday() { section = 4; animalId = -1; animal = null; render(); if (care == null) refreshCare(); }
  private int dueCount() { JSONArray due = care == null ? null : care.optJSONArray("due"); return due == null ? 0 : due.length(); }
  /**
   * Overdue is decided by string comparison. This holds only while nextDue and today share a
   * format whose text order matches date order, such as yyyy-MM-dd.
   */
  private String careDueHint(long id) { JSONArray due = care == null ? null : care.optJSONArray("due"); if (due == null) return ""; StringBuilder out = new StringBuilder(); for (int i = 0; i < due.length(); i++) { JSONObject row = due.optJSONObject(i); if (row == null || row.optLong("animalId") != id) continue; if (out.length() > 0) out.append(" · "); boolean overdue = row.optString("nextDue").compareTo(row.optString("today")) < 0; out.append(row.optString("kind")).append(overdue ? " · просрочено" : " · сегодня"); } return out.toString(); }

}
