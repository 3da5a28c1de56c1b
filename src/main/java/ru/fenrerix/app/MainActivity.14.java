package ru.fenrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int CARE_IMPORT_RESULT = 411;

    private static final class Home {
        final JSONArray animals;
        final JSONObject patients;
        final JSONObject profile;

        Home(JSONArray animals, JSONObject patients, JSONObject profile) {
            this.animals = animals;
            this.patients = patients;
            this.profile = profile;
        }
    }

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

    private BackendClient backend;
    private SessionVault vault;

    private JSONArray animals = new JSONArray();
    private JSONObject patients = new JSONObject();
    private JSONObject profile = new JSONObject();
    private boolean showingDonors;
    private long animalId = -1;
    private JSONObject animal;
    private Bitmap animalPhoto;
    private JSONArray events = new JSONArray();
    private JSONArray measurements = new JSONArray();
    private static final int MUTED = Color.rgb(103, 113, 106);

    private EditText dateField(LinearLayout form, String hint) {
        EditText field = formField(
                form,
                hint + " (ГГГГ-ММ-ДД, необязательно)",
                "",
                false
        );
        // Not focusable, so a tap opens the date picker instead of the keyboard and the text stays
        // in the picker's format.
        field.setFocusable(false);
        field.setOnClickListener(ignored -> {
            Calendar calendar = Calendar.getInstance();
            DatePickerDialog picker = new DatePickerDialog(
                    this,
                    (view, year, month, day) -> field.setText(
                            String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)
                    ),
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
            // The neutral button clears the field, because the date is optional and there is no
            // other way to empty it.
            picker.setButton(DialogInterface.BUTTON_NEUTRAL, "Очистить",
                    (d, which) -> field.setText(""));
            picker.show();
        });
        return field;
    }

    private void browseSpecies(SpeciesCatalog catalog, String taxon,
                               Consumer<SpeciesCatalog.Entry> selected) {
        // Without a catalog, or with no families for the taxon, a toast sends the user to manual
        // entry or search instead of opening an empty dialog.
        if (catalog == null) {
            Toast.makeText(this, "Каталог недоступен. Введите вид вручную.", Toast.LENGTH_LONG).show();
            return;
        }
        List<String> families = catalog.families(taxon);
        if (families.isEmpty()) {
            Toast.makeText(
                    this,
                    "Для этой группы пока нет семейств. Используйте поиск.",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Семейство · " + taxon)
                .setItems(families.toArray(new String[0]), (dialog, familyIndex) -> {
                    List<String> genera = catalog.genera(taxon, families.get(familyIndex));
                    new AlertDialog.Builder(this)
                            .setTitle("Род")
                            .setItems(genera.toArray(new String[0]), (innerDialog, genusIndex) -> {
                                String genus = genera.get(genusIndex);
                                List<SpeciesCatalog.Entry> species = catalog.genus(genus);
                                // The list has one more label than the catalog has species: index
                                // 0 is a generic "sp." choice for an undetermined species.
                                String[] labels = new String[species.size() + 1];
                                labels[0] = genus + " sp. — вид не определён";
                                for (int i = 0; i < species.size(); i++) {
                                    labels[i + 1] = species.get(i).label;
                                }
                                new AlertDialog.Builder(this)
                                        .setTitle("Вид")
                                        .setItems(labels, (speciesDialog, speciesIndex) -> {
                                            // The labels are offset by one, so catalog species are
                                            // read at speciesIndex - 1.
                                            if (speciesIndex == 0) {
                                                // The "sp." entry is built locally from the chosen
                                                // genus, taxon and family rather than taken from the
                                                // catalog.
                                                selected.accept(new SpeciesCatalog.Entry(
                                                        genus + " sp.", "", taxon, 0,
                                                        families.get(familyIndex), false));
                                            } else {
                                                selected.accept(species.get(speciesIndex - 1));
                                            }
                                        })
                                        .setNegativeButton("Отмена", null)
                                        .show();
                            })
                            .setNegativeButton("Отмена", null)
                            .show();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    private final SessionGeneration accountGeneration = new SessionGeneration();
    private final ExecutorService photoNetwork = Executors.newFixedThreadPool(2);
    private long photoSelectionGeneration;
    private Consumer<JSONObject> selectedAnimalPhoto;
    private Consumer<String> selectedAnimalPhotoError;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 501 reloads whatever is on screen, but only while the vault still holds a session;
        // otherwise nothing is refreshed.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 501) {
            if (vault.read() != null) {
                refreshHome();
                if (showingDonors) refreshDonors();
                if (animalId > 0) refreshAnimal();
            }
            return;
        }
        if (requestCode == CARE_IMPORT_RESULT) {
            receiveImport(resultCode, data);
            return;
        }
        if (requestCode != 410) return;

        // The callbacks and generation are captured now because a later photo request can replace
        // the fields before this one finishes.
        Consumer<JSONObject> success = selectedAnimalPhoto;
        Consumer<String> failure = selectedAnimalPhotoError;
        long generation = photoSelectionGeneration;
        // A result is dropped if no photo request is pending or the account generation has moved
        // on since the picker was opened.
        if (success == null || !accountGeneration.accepts(generation)) return;

        // Cancelling the picker or returning no URI is reported as "photo not changed" rather than
        // being silently ignored.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            if (failure != null) failure.accept("Фото не изменено");
            return;
        }
        Uri uri = data.getData();
        // Reading the photo happens on the two-thread photo pool so the content resolver is not
        // touched on the UI thread.
        photoNetwork.execute(() -> {
            try {
                JSONObject photo = PhotoUpload.read(getContentResolver(), uri);
                runOnUiThread(() -> {
                    // The result is delivered only if the activity is alive, the account
                    // generation still matches and no newer request has replaced this callback.
                    if (!isDestroyed() && accountGeneration.accepts(generation)
                            && selectedAnimalPhoto == success) {
                        success.accept(photo);
                    }
                });
            } catch (Exception e) {
                // Failures pass the exception message through the same checks, so a stale or
                // replaced request never shows an error.
                runOnUiThread(() -> {
                    if (!isDestroyed() && accountGeneration.accepts(generation)
                            && selectedAnimalPhoto == success && failure != null) {
                        failure.accept(e.getMessage());
                    }
                });
            }
        });
    }

    private void editPassport() {
        JSONObject setup = animal.optJSONObject("setup");
        if (setup == null) setup = new JSONObject();
        LinearLayout form = column();
        form.setPadding(dp(19), 0, dp(19), 0);
        EditText name = formField(form, "Кличка", animal.optString("nickname"), false);
        EditText sex = formField(form, "Пол", animal.optString("sex"), false);
        EditText origin = formField(form, "Происхождение", animal.optString("origin"), false);
        EditText marks = formField(form, "Приметы", animal.optString("marks"), true);
        EditText enclosure = formField(form, "Террариум", setup.optString("enclosure"), false);
        EditText uv = formField(form, "Тип УФ", setup.optString("uvType"), false);
        EditText lamp = formField(form, "Лампа прогрева", setup.optString("baskingLamp"), false);
        EditText water = formField(form, "Вода", setup.optString("water"), false);
        EditText basking = formField(form, "Температура прогрева", setup.optString("baskingTemp"), false);
        EditText cool = formField(form, "Холодный угол", setup.optString("coolTemp"), false);
        EditText photo = formField(form, "Световой день", setup.optString("photoperiod"), false);
        EditText substrate = formField(form, "Грунт", setup.optString("substrate"), false);
        EditText notes = formField(form, "Примечания", setup.optString("notes"), true);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        // The positive button gets a null listener here and a real one once the dialog is shown,
        // so a failed check keeps the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Паспорт и содержание")
                .setView(scroll)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", null)
                .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // Only the nickname is required; every other passport and setup field is sent
                    // as typed, including empty strings.
                    if (name.getText().toString().trim().isEmpty()) {
                        name.setError("Укажите кличку");
                        return;
                    }
                    try {
                        JSONObject data = new JSONObject()
                                .put("nickname", name.getText().toString())
                                .put("sex", sex.getText().toString())
                                .put("origin", origin.getText().toString())
                                .put("marks", marks.getText().toString());
                        JSONObject habitat = new JSONObject()
                                .put("enclosure", enclosure.getText().toString())
                                .put("uvType", uv.getText().toString())
                                .put("baskingLamp", lamp.getText().toString())
                                .put("water", water.getText().toString())
                                .put("baskingTemp", basking.getText().toString())
                                .put("coolTemp", cool.getText().toString())
                                .put("photoperiod", photo.getText().toString())
                                .put("substrate", substrate.getText().toString())
                                .put("notes", notes.getText().toString());
                        data.put("setup", habitat);
                        dialog.dismiss();
                        // The animal id is copied before the background call, so switching animals
                        // meanwhile does not change which record is saved.
                        long id = animalId;
                        work(
                                () -> {
                                    // After saving, the animal, events, measurements and photo are
                                    // all reloaded, so the cached fields come from the server
                                    // rather than from the form.
                                    backend.savePassport(id, data);
                                    return new AnimalData(
                                            backend.animal(id),
                                            backend.events(id),
                                            backend.measurements(id),
                                            safeAnimalPhoto(id)
                                    );
                                },
                                result -> {
                                    animal = result.animal;
                                    events = result.events;
                                    measurements = result.measurements;
                                    animalPhoto = result.photo;
                                }
                        );
                    } catch (Exception e) {
                        Toast.makeText(this, "Не удалось подготовить данные", Toast.LENGTH_LONG).show();
                    }
                }));
        dialog.show();
    }

    private void chooseEvent() {
        // Vets get a shorter list of record kinds that includes visits; other roles get the care
        // kinds.
        boolean vet = "vet".equals(animal.optString("role"));
        String[] kinds = vet ? new String[]{
                "visit", "weight", "blood"
        } : new String[]{
                "weight", "feeding", "shed", "uv", "note", "blood"
        };
        String[] titles = new String[kinds.length];
        for (int i = 0; i < kinds.length; i++) titles[i] = eventTitle(kinds[i]);
        // Kinds and titles share indexes, so the chosen row maps straight to its kind.
        String[] kindNames = kinds;
        new AlertDialog.Builder(this)
                .setTitle("Новая запись")
                .setItems(titles, (dialog, which) -> eventDialog(kindNames[which]))
                .show();
    }

    private void eventDialog(String kind) {
        LinearLayout form = column();
        form.setPadding(dp(19), 0, dp(19), 0);
        EditText first;
        EditText second = null;
        EditText third = null;
        CheckBox calcium = null;
        CheckBox d3 = null;
        CheckBox refused = null;
        RadioGroup shedQuality = null;
        // Each kind fills first and may fill second, third and the checkbox or radio fields;
        // unused fields stay null and the save handler has to check them.
        switch (kind) {
            case "weight":
                first = formField(form, "Вес, г", "", false);
                first.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                second = formField(form, "Длина, см (необязательно)", "", false);
                second.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case "feeding":
                first = formField(form, "Чем кормили", lastFeeder(), false);
                second = formField(form, "Количество", "", false);
                calcium = new CheckBox(this);
                calcium.setText("Кальций");
                // Calcium starts checked; D3 and refusal start unchecked.
                calcium.setChecked(true);
                form.addView(calcium);
                d3 = new CheckBox(this);
                d3.setText("D3");
                form.addView(d3);
                refused = new CheckBox(this);
                refused.setText("Не стал есть");
                form.addView(refused);
                break;
            case "shed":
                // The shed start defaults to today in yyyy-MM-dd, formatted with Locale.US so the
                // digits stay ASCII.
                first = formField(form, "Начало линьки, ГГГГ-ММ-ДД",
                        new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), false);
                second = formField(form, "Окончание, ГГГГ-ММ-ДД", "", false);
                third = formField(form, "Комментарий", "", true);
                shedQuality = new RadioGroup(this);
                RadioButton complete = new RadioButton(this);
                complete.setText("Целиком");
                complete.setId(View.generateViewId());
                // The tags carry the shed quality codes; the save handler reads them back from the
                // checked button.
                complete.setTag("whole");
                complete.setChecked(true);
                RadioButton piecewise = new RadioButton(this);
                piecewise.setText("Не до конца");
                piecewise.setId(View.generateViewId());
                piecewise.setTag("partial");
                RadioButton stuck = new RadioButton(this);
                stuck.setText("Застряла");
                stuck.setId(View.generateViewId());
                stuck.setTag("stuck");
                shedQuality.addView(complete);
                shedQuality.addView(piecewise);
                shedQuality.addView(stuck);
                form.addView(label("Как прошла", 13, MUTED, true));
                form.addView(shedQuality);
                break;
            case "uv":
                first = formField(form, "Тип лампы", "", false);
                second = formField(form, "UVB", "", false);
                break;
            case "visit":
                first = formField(form, "Заключение приёма", "", true);
                second = formField(form, "Назначения", "", true);
                third = formField(form, "Анализы", "", true);
                break;
            case "blood":
                first = formField(form, "Объём", "", false);
                second = formField(form, "Примечание", "", true);
                break;
            default:
                first = formField(form, "Заметка", "", true);
                break;
        }
        EditText fSecond = second;
        EditText fThird = third;
        CheckBox fCalcium = calcium;
        CheckBox fD3 = d3;
        CheckBox fRefused = refused;
        RadioGroup fShedQuality = shedQuality;
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(eventTitle(kind))
                .setView(scroll)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", null)
                .create();
        EditText firstField = first;
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String a = firstField.getText().toString().trim();
                    String b = fSecond == null ? "" : fSecond.getText().toString().trim();
                    String c = fThird == null ? "" : fThird.getText().toString().trim();
                    // Only these kinds require the first field; shed and blood may be saved with
                    // it empty.
                    if ((kind.equals("weight") || kind.equals("feeding") || kind.equals("uv")
                            || kind.equals("visit") || kind.equals("note"))
                            && a.isEmpty()) {
                        firstField.setError("Заполните поле");
                        return;
                    }
                    try {
                        if (kind.equals("weight")) {
                            // A decimal comma is accepted by turning it into a dot, so "12,5"
                            // parses as 12.5.
                            double weight = Double.parseDouble(a.replace(',', '.'));
                            // Zero or a negative weight, or a length given as zero or less, is
                            // turned into the same NumberFormatException as unparseable text. The
                            // error always appears on the weight field, even when only the length
                            // is wrong.
                            if (weight <= 0 || (!b.isEmpty()
                                    && Double.parseDouble(b.replace(',', '.')) <= 0)) {
                                throw new NumberFormatException();
                            }
                        }
                    } catch (NumberFormatException e) {
                        firstField.setError("Введите положительное число");
                        return;
                    }
                    try {
                        JSONObject payload = new JSONObject();
                        switch (kind) {
                            case "weight":
                                // Weight and length are sent as the trimmed text typed, with a
                                // comma left as it was, not as the parsed numbers.
                                payload.put("weight", a).put("length", b);
                                break;
                            case "feeding":
                                payload.put("food", a).put("amount", b)
                                        .put("calcium", fCalcium.isChecked())
                                        .put("d3", fD3.isChecked())
                                        .put("refused", fRefused != null && fRefused.isChecked());
                                break;
                            case "shed":
                                View selected = fShedQuality == null
                                        ? null
                                        : fShedQuality.findViewById(fShedQuality.getCheckedRadioButtonId());
                                // With no checked button or no tag, quality falls back to "whole".
                                // The payload gets the Russian label plus a problem flag that is
                                // true for anything but "whole".
                                String quality = selected == null || selected.getTag() == null
                                        ? "whole"
                                        : String.valueOf(selected.getTag());
                                String qualityText = "partial".equals(quality)
                                        ? "не до конца"
                                        : "stuck".equals(quality) ? "застряла" : "целиком";
                                payload.put("started", a).put("ended", b).put("note", c)
                                        .put("quality", qualityText)
                                        .put("problem", !"whole".equals(quality));
                                break;
                            case "uv":
                                payload.put("type", a).put("uvb", b);
                                break;
                            case "visit":
                                payload.put("conclusion", a).put("prescription", b).put("labs", c);
                                break;
                            case "blood":
                                payload.put("volume", a).put("note", b);
                                break;
                            default:
                                payload.put("text", a);
                                break;
                        }
                        dialog.dismiss();
                        // The id is captured before the background call, as in the passport save,
                        // and the whole animal state is reloaded after the event is added.
                        long id = animalId;
                        work(
                                () -> {
                                    backend.addEvent(id, kind, payload);
                                    return new AnimalData(
                                            backend.animal(id),
                                            backend.events(id),
                                            backend.measurements(id),
                                            safeAnimalPhoto(id)
                                    );
                                },
                                result -> {
                                    animal = result.animal;
                                    events = result.events;
                                    measurements = result.measurements;
                                    animalPhoto = result.photo;
                                }
                        );
                    } catch (Exception e) {
                        Toast.makeText(this, "Не удалось подготовить запись", Toast.LENGTH_LONG).show();
                    }
                }));
        dialog.show();
    }

}
