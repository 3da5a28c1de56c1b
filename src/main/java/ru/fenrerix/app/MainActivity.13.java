package ru.fenrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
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
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int FOREST = 0xff1c3d30;
    private static final int MUTED = 0xff67716a;
    private static final int BRONZE = 0xff916836;
    private static final int SAGE = 0xffedf0e6;

    private JSONObject profile = new JSONObject();
    private JSONObject animal;
    private JSONArray donors;
    private Bitmap animalPhoto;
    private BackendClient backend;
    private long animalId = -1, photoSelectionGeneration;
    private int animalSection;
    private boolean showingDonors;
    private Consumer<JSONObject> selectedAnimalPhoto;
    private Consumer<String> selectedAnimalPhotoError;

    private final SessionGeneration accountGeneration = new SessionGeneration();
    private final AnimalFilter animalFilter = new AnimalFilter();
    private final DonorFilter donorFilter = new DonorFilter();
    private volatile SpeciesCatalog speciesCatalog;
    /**
     * Builds and shows the new-animal form. Saving validates the nickname and species, sends one
     * JSON card through the backend, then opens the saved animal. The dialog closes only on
     * success or on an expired session.
     */
    private void addAnimalDialog() {
        // The catalog is loaded once and cached in the volatile field. If loading fails, the field
        // stays null, so the next opening of the form tries again.
        SpeciesCatalog suggestionCatalog = speciesCatalog;
        if (suggestionCatalog == null) {
            try {
                suggestionCatalog = new SpeciesCatalog(getApplicationContext());
                speciesCatalog = suggestionCatalog;
            } catch (Exception e) {
                Toast.makeText(this, "Каталог видов недоступен: вид можно ввести вручную", Toast.LENGTH_LONG).show();
            }
        }
        // A null catalog turns off suggestions and subspecies lookup, and an empty list is used
        // instead. The species can still be typed by hand.
        SpeciesCatalog availableCatalog = suggestionCatalog;
        LinearLayout f = column();
        f.setPadding(dp(20), 0, dp(20), 0);
        CheckBox phoneOnly = new CheckBox(this);
        phoneOnly.setText("Только на этом телефоне, не в общую базу");
        phoneOnly.setChecked(backend.newAnimalsStayOnPhone());
        // Checking the box is undone at once and only re-applied through the confirm callback of
        // the explanation. Unchecking takes effect directly.
        phoneOnly.setOnClickListener(v -> {
            if (!phoneOnly.isChecked()) return;
            phoneOnly.setChecked(false);
            explainPhoneOnly("Только этот телефон", false, () -> phoneOnly.setChecked(true));
        });
        f.addView(phoneOnly); gap(f, 8);
        EditText nick = formField(f, "Кличка или номер", "", false);
        EditText species = formField(f, "Вид — начните вводить по-русски или латынью", "", false);
        LinearLayout suggestions = column();
        f.addView(suggestions); gap(f, 8);
        Spinner taxon = new Spinner(this);
        String[] groups = {"ящерицы", "змеи", "черепахи", "крокодилы", "лягушки и жабы", "тритоны и саламандры", "червяги", "пауки", "скорпионы", "насекомые", "многоножки", "улитки", "ракообразные", "рыбы", "птицы", "мелкие млекопитающие"};
        taxon.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, groups));
        f.addView(label("Группа", 13, MUTED, true)); f.addView(taxon);
        LinearLayout taxonomyDetails = column();
        EditText subspecies = formField(taxonomyDetails, "Подвид (если известен)", "", false);
        taxonomyDetails.addView(button("Выбрать подвид из справочника", false, () -> {
            List<SpeciesCatalog.Entry> options = availableCatalog == null ? new ArrayList<>() : availableCatalog.subspecies(species.getText().toString().trim());
            if (options.isEmpty()) { Toast.makeText(this, "Для этого вида нет подвидов в справочнике. Можно ввести вручную.", Toast.LENGTH_LONG).show(); return; }
            String[] labels = options.stream().map(option -> option.label).toArray(String[]::new);
            new AlertDialog.Builder(this).setTitle("Подвид").setItems(labels, (choice, index) -> subspecies.setText(options.get(index).name)).setNegativeButton("Отмена", null).show();
        }));
        EditText locality = formField(taxonomyDetails, "Локалитет / природная популяция", "", false);
        f.addView(taxonomyDetails);
        taxon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Subspecies and locality do not apply to the groups in DirectoryFilter.GROUPS[2]
                boolean applicable = !Arrays.asList(DirectoryFilter.GROUPS[2]).contains(groups[position]);
                taxonomyDetails.setVisibility(applicable ? View.VISIBLE : View.GONE);
                // Hidden fields are emptied so values typed for another group are not saved.
                if (!applicable) { subspecies.setText(""); locality.setText(""); }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        Runnable pickSpecies = () -> browseSpecies(availableCatalog, (String) taxon.getSelectedItem(), entry -> {
            // Setting the species text fires the TextWatcher, which re-enables the group spinner,
            // clears the subspecies and refills the suggestions. The group selection, the
            // disabling and the clearing must therefore come after setText.
            species.setText(entry.name); subspecies.setText("");
            for (int index = 0; index < groups.length; index++) if (groups[index].equals(entry.taxon)) taxon.setSelection(index);
            taxon.setEnabled(false); suggestions.removeAllViews();
        });
        f.addView(button("Выбрать вид: семейство → род → вид", false, pickSpecies));
        EditText morph = formField(f, "Морфа", "", false);
        EditText enclosure = formField(f, "Террариум", "", false);
        Spinner sex = new Spinner(this); String[] sexes = {"не указан", "самец", "самка", "не определён"};
        sex.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, sexes));
        f.addView(label("Пол", 13, MUTED, true)); f.addView(sex);
        Spinner origin = new Spinner(this); String[] origins = {"не указано", "разведение", "природа", "не знаю"};
        origin.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, origins));
        f.addView(label("Происхождение", 13, MUTED, true)); f.addView(origin);
        EditText marks = formField(f, "Приметы", "", true), birth = dateField(f, "Дата рождения"), acquired = dateField(f, "В доме с");
        EditText chip = formField(f, "Номер чипа", "", false), chipDate = dateField(f, "Дата чипирования"), chipPlace = formField(f, "Место установки чипа", "", false);
        EditText city = formField(f, "Город", profile.optString("city"), false), district = formField(f, "Район", profile.optString("district"), false);
        // One-element arrays let the lambdas below change state shared with the save handler.
        JSONObject[] selectedPhoto = new JSONObject[1];
        boolean[] photoBusy = new boolean[1];
        TextView photoStatus = label("Фото не выбрано", 12, MUTED, false);
        ImageView photoPreview = new ImageView(this);
        photoPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoPreview.setVisibility(View.GONE);
        f.addView(photoPreview, new LinearLayout.LayoutParams(-1, dp(150)));
        f.addView(button("Добавить фото", false, () -> {
            photoBusy[0] = true;
            photoStatus.setText("Выберите фото…");
            // The callbacks are kept in fields because the picked document arrives through the
            // activity's result path, not through this dialog. Each pick replaces the previous
            // callbacks.
            photoSelectionGeneration = accountGeneration.capture();
            selectedAnimalPhoto = photo -> {
                selectedPhoto[0] = photo;
                photoBusy[0] = false;
                photoStatus.setText("Фото готово к сохранению");
                // The photo's "data" is read as unwrapped Base64. If the bytes are not an image,
                // decodeByteArray returns null and the preview stays empty.
                byte[] bytes = Base64.decode(photo.optString("data"), Base64.NO_WRAP);
                photoPreview.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                photoPreview.setVisibility(View.VISIBLE);
            };
            selectedAnimalPhotoError = message -> {
                photoBusy[0] = false;
                photoStatus.setText(message);
            };
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // Request code 410 is the one the result path has to match to reach these callbacks.
            try { startActivityForResult(i, 410); } catch (ActivityNotFoundException e) {
                photoBusy[0] = false;
                photoStatus.setText("Не удалось открыть выбор фото");
            }
        }));
        f.addView(photoStatus);
        // Only the chosen photo is cleared here, and photoBusy is left alone. A pick still in
        // progress can set a photo afterwards.
        f.addView(button("Убрать фото", false, () -> {
            selectedPhoto[0] = null; photoPreview.setImageDrawable(null); photoPreview.setVisibility(View.GONE);
            photoStatus.setText("Фото не выбрано");
        }));
        gap(f, 12); f.addView(label("Условия содержания", 17, FOREST, true));
        EditText uv = formField(f, "Тип УФ", "", false), heatLamp = formField(f, "Лампа прогрева", "", false), water = formField(f, "Вода", "", false), heatTemperature = formField(f, "Температура прогрева", "", false), coolTemperature = formField(f, "Холодный угол", "", false), photoperiod = formField(f, "Световой день", "", false), substrate = formField(f, "Грунт", "", false), habitatNotes = formField(f, "Примечания к содержанию", "", true);
        TextView error = label("", 13, BRONZE, false); f.addView(error);
        Runnable refreshSuggestions = () -> {
            suggestions.removeAllViews();
            if (availableCatalog == null) return;
            // At most 8 matches are shown. Entries with popularity above zero are shown in bold.
            for (SpeciesCatalog.Entry entry : availableCatalog.search(species.getText().toString(), 8)) {
                TextView row = label(entry.label, 14, FOREST, entry.popularity > 0);
                row.setPadding(dp(12), dp(9), dp(12), dp(9)); row.setBackground(background(SAGE, 8));
                row.setOnClickListener(v -> {
                    // The same ordering as the species browser applies: the spinner is locked only
                    // after setText has re-enabled it.
                    species.setText(entry.name); subspecies.setText(""); species.setSelection(species.length());
                    for (int i = 0; i < groups.length; i++) if (groups[i].equals(entry.taxon)) { taxon.setSelection(i); break; }
                    taxon.setEnabled(false);
                    suggestions.removeAllViews();
                });
                suggestions.addView(row); gap(suggestions, 3);
            }
        };
        species.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Any edit makes an earlier catalog choice stale, so the group becomes editable again
            // and the subspecies is dropped.
            public void onTextChanged(CharSequence s, int a, int b, int c) { taxon.setEnabled(true); subspecies.setText(""); refreshSuggestions.run(); }
            public void afterTextChanged(Editable e) {}
        });
        refreshSuggestions.run();
        ScrollView scroll = new ScrollView(this); scroll.addView(f);
        // The positive button gets a null listener here and is rewired on show. This keeps the
        // dialog open when validation fails.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Новое животное").setView(scroll)
                .setNegativeButton("Отмена", null).setPositiveButton("Добавить", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Saving waits until a photo pick has finished or failed.
            if (photoBusy[0]) { error.setText("Дождитесь обработки фото"); return; }
            String nickname = nick.getText().toString().trim(), speciesName = species.getText().toString().trim();
            if (nickname.isEmpty()) { nick.setError("Укажите кличку"); return; }
            if (speciesName.isEmpty()) { species.setError("Укажите вид"); return; }
            JSONObject data; String selectedTaxon = (String) taxon.getSelectedItem();
            // Position 0 means "not given" and is stored as an empty string. The other choices are
            // stored as their Russian labels.
            String selectedSex = sex.getSelectedItemPosition() == 0 ? "" : sexes[sex.getSelectedItemPosition()];
            String selectedOrigin = origin.getSelectedItemPosition() == 0 ? "" : origins[origin.getSelectedItemPosition()];
            String enclosureValue = enclosure.getText().toString().trim(), marksValue = marks.getText().toString().trim();
            // This order must match habitatKeys below index by index.
            String[] habitatValues = {uv.getText().toString().trim(), heatLamp.getText().toString().trim(), water.getText().toString().trim(), heatTemperature.getText().toString().trim(), coolTemperature.getText().toString().trim(), photoperiod.getText().toString().trim(), substrate.getText().toString().trim(), habitatNotes.getText().toString().trim()};
            try {
                data = new JSONObject().put("nickname", nickname).put("species", speciesName).put("taxon", selectedTaxon).put("enclosure", enclosureValue);
                // The enclosure is written both at the top level and inside "setup".
                JSONObject habitat = new JSONObject().put("enclosure", enclosureValue);
                String[] habitatKeys = {"uvType", "baskingLamp", "water", "baskingTemp", "coolTemp", "photoperiod", "substrate", "notes"};
                for (int index = 0; index < habitatKeys.length; index++) habitat.put(habitatKeys[index], habitatValues[index]);
                data.put("subspecies", subspecies.getText().toString().trim()).put("locality", locality.getText().toString().trim()).put("morph", morph.getText().toString().trim()).put("sex", selectedSex).put("origin", selectedOrigin).put("marks", marksValue).put("birthDate", birth.getText().toString().trim()).put("acquiredDate", acquired.getText().toString().trim()).put("chip", chip.getText().toString().trim()).put("chipDate", chipDate.getText().toString().trim()).put("chipPlace", chipPlace.getText().toString().trim()).put("city", city.getText().toString().trim()).put("district", district.getText().toString().trim()).put("setup", habitat).put("phoneOnly", phoneOnly.isChecked());
                if (selectedPhoto[0] != null) data.put("photo", selectedPhoto[0]);
            } catch (Exception e) { Toast.makeText(this, "Не удалось подготовить карточку", Toast.LENGTH_LONG).show(); return; }
            // The form is locked while the request runs, so it cannot be sent twice or closed
            // halfway.
            dialog.setCancelable(false); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            error.setText("Сохраняю карточку…");
            work(() -> backend.addAnimal(data), id -> {
                // Clearing the cached animal and photo and resetting the section makes
                // refreshAnimal load the new card from scratch.
                dialog.dismiss(); animalId = id; animalSection = 0; animal = null; animalPhoto = null; refreshAnimal();
            }, e -> {
                // With an expired session the form is closed instead of being re-enabled for
                // another try.
                if (e instanceof BackendClient.SessionExpiredException) {
                    dialog.dismiss();
                    return;
                }
                // On any other failure the form is unlocked and keeps what was entered, so the
                // user can retry.
                dialog.setCancelable(true);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                // Exceptions without a message get a fixed text saying the fields are still in the
                // form.
                error.setText(e.getMessage() == null ? "Не удалось сохранить. Поля сохранены в форме." : e.getMessage());
            });
        }));
        dialog.show();
        // Closing the form detaches the photo callbacks from its views. It also resets the animal
        // filter, the donor list and the donor filter.
        dialog.setOnDismissListener(ignored -> {
            selectedAnimalPhoto = null;
            selectedAnimalPhotoError = null;
            animalFilter.clear();
            donors = null;
            showingDonors = false;
            donorFilter.clear();
        });
    }

}
