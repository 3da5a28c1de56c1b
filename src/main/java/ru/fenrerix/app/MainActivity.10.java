package ru.fenrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final int SAGE = 0xFFEDF0E6, FOREST = 0xFF1C3D30, INK = 0xFF222D27, MUTED = 0xFF67716A;
  private LinearLayout content;
  private BackendClient backend;
  private JSONArray animals = new JSONArray();
  private JSONObject profile = new JSONObject();
  private JSONObject careTeam;
  /**
   * -1 means no animal is selected.
   */
  private long animalId = -1;
  private JSONObject animal;
  private Bitmap animalPhoto;
  private int animalSection = 0;

  /**
   * Shows the phone-only warning. after runs only from the positive button; Cancel closes the
   * dialog and changes nothing. With collection true, a paragraph about moving existing records is
   * added.
   */
  private void explainPhoneOnly(String title, boolean collection, Runnable after) {
    new AlertDialog.Builder(this).setTitle(title)
        .setMessage("После подтверждения данные будут храниться только в памяти этого телефона и не будут передаваться в общую базу." +
          "\n\nВы лишаетесь онлайн-преимуществ:\n• ветеринар не увидит дневник и не сможет вести приём" +
          "\n• животное нельзя отметить донором\n• команда ухода и обход на сегодня его не включают" +
          "\n• на сайте и на другом телефоне этих записей не будет\n• если удалить приложение или потерять телефон, восстановить их будет негде" +
          (collection ? "\n\nСначала приложение сохранит паспорт, историю и фото на телефоне. Затем общая копия будет удалена с сайта. Если перенос или удаление не завершится, данные останутся на сервере." : ""))
        .setNegativeButton("Отмена", null).setPositiveButton("Хранить на телефоне", (d, w) -> after.run()).show();
  }

  private void showStorage() {
    LinearLayout storage = card(content);
    storage.addView(label("Где хранится коллекция", 19, FOREST, true));
    gap(storage, 8);
    storage.addView(label(backend.offlineCopy() ? "Сейчас сети нет. Общая база показана с телефона и допишется на сайт позже." : "По умолчанию дневник в общей базе: его видят сайт, другой телефон и врач, которому вы открыли доступ.", 14, INK, false));
    // The phone-only count line appears only when at least one animal is kept on the phone.
    if (backend.phoneAnimalCount() > 0) {
      gap(storage, 6);
      storage.addView(label("Только на этом телефоне: " + backend.phoneAnimalCount() + ".", 14, FOREST, true));
    }
    CheckBox localNew = new CheckBox(this);
    localNew.setText("Новые животные только на этом телефоне");
    localNew.setChecked(backend.newAnimalsStayOnPhone());
    // Only enabling needs confirmation. Unchecking switches the setting off at once, with no
    // dialog.
    localNew.setOnClickListener(v -> {
      if (localNew.isChecked()) {
        // Stays unchecked until the user confirms the warning
        localNew.setChecked(false);
        explainPhoneOnly("Новые животные", false, () -> {
          backend.setNewAnimalsStayOnPhone(true); localNew.setChecked(true);
        });
      } else backend.setNewAnimalsStayOnPhone(false);
    });
    gap(storage, 8); storage.addView(localNew);
    gap(storage, 8);
    storage.addView(button("Всю текущую коллекцию оставить на телефоне", false,
      () -> explainPhoneOnly("Вся коллекция", true, this::keepCollectionOnPhone)));
  }

  /**
   * Each animal is tried independently. A failure is swallowed, so the others still run, and kept
   * counts only successful calls.
   */
  private void keepCollectionOnPhone() {
    work(() -> {
      int kept = 0;
      for (int i = 0; i < animals.length(); i++) {
        JSONObject a = animals.optJSONObject(i);
        // Only rows with role "owner" and a positive id are moved. Others, and null entries, are
        // skipped.
        if (a != null && "owner".equals(a.optString("role")) && a.optLong("id") > 0L) {
          try { backend.keepOnPhone(a.optLong("id")); kept++; } catch (Exception ignored) {}
        }
      }
      // The list is reloaded after the loop instead of edited in place, so it reflects what the
      // backend now reports.
      JSONArray fresh = backend.animals();
      return new JSONObject().put("kept", kept).put("animals", fresh);
    }, r -> {
      // A missing "animals" array becomes an empty list, so later loops never see null.
      animals = r.optJSONArray("animals"); if (animals == null) animals = new JSONArray();
      Toast.makeText(this, "На телефоне оставлено: " + r.optInt("kept"), Toast.LENGTH_LONG).show();
    });
  }

  private void inviteCareDialog() {
    // Returns silently if the team has not loaded or the user owns no collection.
    JSONArray all = careTeam == null ? null : careTeam.optJSONArray("collections");
    if (all == null) return;
    // owned and names are parallel lists. The spinner position indexes owned, so both must be
    // added together.
    List<JSONObject> owned = new ArrayList<>(); List<String> names = new ArrayList<>();
    for (int i = 0; i < all.length(); i++) {
      JSONObject collection = all.optJSONObject(i);
      if (collection != null && profile.optString("userId").equals(collection.optString("owner_user_id"))) {
        owned.add(collection); names.add(collection.optString("name"));
      }
    }
    if (owned.isEmpty()) return;
    LinearLayout form = column(); form.setPadding(dp(18), 0, dp(18), 0);
    Spinner collection = new Spinner(this);
    collection.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
    form.addView(label("Коллекция", 13, MUTED, true)); form.addView(collection);
    EditText email = formField(form, "Почта зарегистрированного пользователя", "", false); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    Spinner role = new Spinner(this);
    String[] roleNames = {"Кипер", "Администратор", "Ветеринар: просмотр"};
    role.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, roleNames));
    form.addView(label("Роль", 13, MUTED, true)); form.addView(role);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Пригласить в команду").setView(form)
      .setNegativeButton("Отмена", null).setPositiveButton("Пригласить", null).create();
    // Positive button is rebound so an invalid address keeps the dialog open
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String mail = email.getText().toString().trim();
      // The only address check is the presence of "@".
      if (!mail.contains("@")) { email.setError("Укажите почту"); return; }
      long id = owned.get(collection.getSelectedItemPosition()).optLong("id");
      // These codes must stay in the same order as roleNames. The selected position picks the code
      // by index.
      String value = new String[]{"keeper", "admin", "vet"}[role.getSelectedItemPosition()];
      // Both dashboard and team are refetched after the invite, so setCareData gets a consistent
      // pair.
      dialog.dismiss(); work(() -> { backend.inviteCareMember(id, mail, value);
        return new JSONObject().put("dashboard", backend.careDashboard()).put("team", backend.careTeam()); }, this::setCareData);
    }));
    dialog.show();
  }

  private void editProfile() {
    LinearLayout form = column(); form.setPadding(dp(19), 0, dp(19), 0);
    EditText name = formField(form, "Имя", profile.optString("fullName"), false);
    EditText city = formField(form, "Город", profile.optString("city"), false);
    EditText district = formField(form, "Район", profile.optString("district"), false);
    EditText phone = formField(form, "Телефон", profile.optString("phone"), false);
    EditText telegram = formField(form, "Telegram", profile.optString("telegram"), false);
    EditText bio = formField(form, "О себе", profile.optString("bio"), true);
    CheckBox anonymous = new CheckBox(this); anonymous.setText("Скрывать имя и описание от лечащего врача");
    anonymous.setChecked(profile.optBoolean("anonymous")); form.addView(anonymous);
    ScrollView scroll = new ScrollView(this); scroll.addView(form);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Профиль владельца").setView(scroll)
      .setNegativeButton("Отмена", null).setPositiveButton("Сохранить", null).create();
    // The dialog is dismissed only after the JSON is built. If building fails, it stays open and a
    // toast is shown.
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      try {
        JSONObject data = new JSONObject().put("fullName", name.getText().toString()).put("city", city.getText().toString())
          .put("district", district.getText().toString()).put("phone", phone.getText().toString())
          .put("telegram", telegram.getText().toString()).put("bio", bio.getText().toString())
          .put("anonymous", anonymous.isChecked());
        // profile is replaced with what the backend returns after saving, not with the local form
        // data.
        dialog.dismiss(); work(() -> { backend.saveProfile(data); return backend.profile(); },
          result -> profile = result);
      } catch (Exception e) { Toast.makeText(this, "Не удалось подготовить профиль", Toast.LENGTH_LONG).show(); }
    }));
    dialog.show();
  }

  private void showAnimal() {
    content.addView(button("← К списку", false, () -> {
      // The selection is cleared (-1 and null) before redrawing, then the home data is refreshed.
      animalId = -1; animal = null; render(); refreshHome();
    }));
    gap(content, 8);
    content.addView(button("Обновить", false, this::refreshAnimal));
    gap(content, 17);
    // Until the animal loads, only the heading and any error are shown. Tabs and sections are
    // skipped.
    if (animal == null) {
      heading("Карточка животного", "Загружаю данные из кабинета сайта.");
      showError();
      return;
    }
    heading(animal.optString("nickname"), animal.optString("species") + " · " + animal.optString("taxon"));
    if (animalPhoto != null) {
      ImageView photo = new ImageView(this); photo.setImageBitmap(animalPhoto);
      photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
      content.addView(photo, new LinearLayout.LayoutParams(-1, dp(180))); gap(content, 12);
    }
    showError();
    LinearLayout tabs = new LinearLayout(this);
    String[] names = {"Дневник", "Паспорт", "Графики"};
    for (int i = 0; i < names.length; i++) {
      int target = i;
      TextView t = label(names[i], 14, animalSection == i ? Color.WHITE : FOREST, true);
      t.setGravity(Gravity.CENTER);
      t.setBackground(background(animalSection == i ? FOREST : SAGE, 10));
      t.setOnClickListener(v -> { animalSection = target; render(); });
      // Width 0 with weight 1 gives each of the three tabs an equal third of the row.
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(43), 1);
      p.setMargins(dp(2), 0, dp(2), 0);
      tabs.addView(t, p);
    }
    content.addView(tabs); gap(content, 19);
    // 0 is the diary and 1 the passport. Any other value falls through to charts.
    if (animalSection == 0) showDiary();
    else if (animalSection == 1) showPassport();
    else showCharts();
  }

  /**
   * Unknown kinds are shown as the raw key. A null kind throws NullPointerException from the
   * string switch.
   */
  private String eventTitle(String kind) {
    switch (kind) {
      case "weight": return "Вес и длина"; case "feeding": return "Кормление"; case "uv": return "Замена УФ";
      case "shed": return "Линька"; case "note": return "Заметка"; case "blood": return "Сдача крови";
      case "visit": return "Приём"; case "length": return "Длина"; default: return kind;
    }
  }
}
