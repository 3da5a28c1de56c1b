package ru.fenrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int REQUEST_IMPORT = 411;
    private BackendClient backend;
    private JSONArray animals = new JSONArray();
    // Выбранные пользователем файлы переноса: серверный пакет JSON.
    private JSONArray pendingImport;
    private String error = "";
    private final SessionGeneration accountGeneration = new SessionGeneration();

    /**
     * Two threads handle file reading here, so two imports picked in quick succession can be read
     * at the same time.
     */
    private final ExecutorService photoNetwork = Executors.newFixedThreadPool(2);

    private void pickImportFiles() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(intent, REQUEST_IMPORT);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Не удалось открыть выбор файла", Toast.LENGTH_LONG).show();
        }
    }

    private void receiveImport(int resultCode, Intent data) {
        // A cancelled picker returns without a message.
        if (resultCode != RESULT_OK || data == null) return;
        // The generation is captured on the UI thread before the background read. A result that
        // arrives after the account changed is dropped rather than previewed for the wrong
        // account.
        long generation = accountGeneration.capture();
        photoNetwork.execute(() -> {
            try {
                JSONArray files = packImport(data);
                runOnUiThread(() -> {
                    // Checked again on the UI thread because the account or the activity may have
                    // changed while the files were being read.
                    if (!accountGeneration.accepts(generation) || isDestroyed()) return;
                    pendingImport = files;
                    previewImport();
                });
            } catch (Exception error) {
                // The exception message is shown to the user as is. The fixed text covers
                // exceptions without one.
                String message = error.getMessage() == null ? "Не удалось прочитать файл" : error.getMessage();
                runOnUiThread(() -> {
                    if (!isDestroyed()) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    // Читает до 12 выбранных файлов и упаковывает их в JSON: имя и содержимое в Base64.
    private JSONArray packImport(Intent data) throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            // Only the first 12 picked items are taken. Further ones are ignored without a
            // message.
            for (int index = 0; index < clip.getItemCount() && uris.size() < 12; index++) {
                uris.add(clip.getItemAt(index).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) throw new IllegalStateException("Файл не выбран");
        JSONArray files = new JSONArray();
        for (Uri uri : uris) {
            String name = "backup";
            // If the display-name lookup fails or returns null, the file is labelled "backup" and
            // reading continues.
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    name = cursor.getString(0);
                }
            } catch (Exception ignored) {
            }
            byte[] bytes;
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IllegalStateException("Не удалось прочитать " + name);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before the write, so the buffer never passes 8,000,000 bytes,
                    // and a file of exactly 8,000,000 bytes is accepted. Base64 adds about a
                    // third, so that file becomes 10,666,668 characters of JSON.
                    if (output.size() + read > 8_000_000) {
                        throw new IllegalStateException(name + " больше 8 МБ. Фото из чужих приложений не переносятся.");
                    }
                    output.write(buffer, 0, read);
                }
                bytes = output.toByteArray();
            }
            // Empty files stop the whole import rather than being skipped.
            if (bytes.length == 0) throw new IllegalStateException(name + " пустой");
            files.put(new JSONObject().put("name", name).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)));
        }
        return files;
    }

    private void previewImport() {
        // Takes a local copy so the background call sends the batch that was current when the
        // preview started.
        JSONArray files = pendingImport;
        if (files == null) return;
        work(() -> backend.importCollection("preview", files), this::showImportPreview);
    }

    private void showImportPreview(JSONObject result) {
        StringBuilder text = new StringBuilder();
        text.append(result.optString("label", "Файл")).append(": ")
                .append(result.optInt("animals")).append(" животных, ")
                .append(result.optInt("events")).append(" записей.");
        JSONArray names = result.optJSONArray("names");
        if (names != null && names.length() > 0) {
            text.append("\n");
            for (int index = 0; index < names.length(); index++) {
                if (index > 0) text.append(", ");
                text.append(names.optString(index));
            }
            // The ellipsis marks that the server returned fewer names than the animal count.
            if (result.optInt("animals") > names.length()) text.append("…");
        }
        JSONArray warnings = result.optJSONArray("warnings");
        if (warnings != null) {
            for (int index = 0; index < warnings.length(); index++) {
                text.append("\n").append(warnings.optString(index));
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("Перенести коллекцию")
                .setMessage(text.toString())
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Перенести", (dialog, which) -> commitImport())
                .show();
    }

    private void commitImport() {
        JSONArray files = pendingImport;
        if (files == null) return;
        work(() -> {
            JSONObject result = backend.importCollection("commit", files);
            // Reloads the list after commit so it includes the imported animals.
            animals = backend.animals();
            return result;
        }, result -> {
            // Cleared only in the success callback, so a repeated commit after it finds nothing to
            // send.
            pendingImport = null;
            String message = "Перенесено: " + result.optInt("created")
                    + ". Уже были: " + result.optInt("already")
                    + ". Записей: " + result.optInt("events");
            if (result.optInt("leftOut") > 0) {
                message += ". Не влезли в лимит 500: " + result.optInt("leftOut");
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }

    // Массовое кормление: выбор животных владельца → общий бланк → по одной записи на каждое.
    private int ownerAnimalCount() {
        int count = 0;
        for (int index = 0; index < animals.length(); index++) {
            JSONObject row = animals.optJSONObject(index);
            if (row != null && "owner".equals(row.optString("role"))) count++;
        }
        return count;
    }

    private void bulkFeedingDialog() {
        java.util.List<JSONObject> source = new java.util.ArrayList<>();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int index = 0; index < animals.length(); index++) {
            JSONObject row = animals.optJSONObject(index);
            if (row == null || !"owner".equals(row.optString("role"))) continue;
            source.add(row);
            names.add(row.optString("nickname") + " · " + row.optString("species")
                    + (row.optString("enclosure").isEmpty() ? "" : " · " + row.optString("enclosure")));
        }
        // Flags are indexed in the same order as source, so the index a click reports maps
        // straight to the row it picked.
        boolean[] selected = new boolean[source.size()];
        new AlertDialog.Builder(this)
                .setTitle("Кого покормили?")
                .setMultiChoiceItems(names.toArray(new String[0]), selected,
                        (dialog, which, checked) -> selected[which] = checked)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Дальше", (dialog, which) -> bulkFeedingDetails(source, selected))
                .show();
    }

    private void bulkFeedingDetails(java.util.List<JSONObject> source, boolean[] selected) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (int index = 0; index < selected.length; index++) {
            // optLong gives 0 when a row has no id.
            if (selected[index]) ids.add(source.get(index).optLong("id"));
        }
        if (ids.isEmpty()) {
            Toast.makeText(this, "Выберите хотя бы одно животное", Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout form = column();
        form.setPadding(dp(19), 0, dp(19), 0);
        EditText food = formField(form, "Чем кормили", "", false);
        EditText amount = formField(form, "Количество каждому", "", false);
        CheckBox calcium = new CheckBox(this);
        calcium.setText("Кальций");
        calcium.setChecked(true);
        form.addView(calcium);
        CheckBox d3 = new CheckBox(this);
        d3.setText("D3");
        form.addView(d3);
        CheckBox refused = new CheckBox(this);
        refused.setText("Не стал есть");
        form.addView(refused);
        AlertDialog details = new AlertDialog.Builder(this)
                .setTitle("Массовое кормление · " + ids.size())
                .setView(form)
                .setNegativeButton("Назад", null)
                .setPositiveButton("Записать", null)
                .create();
        // The positive button gets its own listener once the dialog is shown, so an empty food
        // field keeps the dialog open. The builder's default handler would close it before
        // validation.
        details.setOnShowListener(ignored -> details.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String feeder = food.getText().toString().trim();
            if (feeder.isEmpty()) {
                food.setError("Укажите корм");
                return;
            }
            JSONObject payload = new JSONObject();
            try {
                payload.put("food", feeder)
                        .put("amount", amount.getText().toString().trim())
                        .put("calcium", calcium.isChecked())
                        .put("d3", d3.isChecked())
                        .put("refused", refused.isChecked());
            } catch (Exception error) {
                Toast.makeText(this, "Не удалось подготовить запись", Toast.LENGTH_LONG).show();
                return;
            }
            // The dialog closes before the requests start, so a second tap cannot send the batch
            // twice.
            details.dismiss();
            work(() -> {
                // One request per selected animal, all with the same payload. If one call throws,
                // the earlier animals already have their feeding recorded.
                for (long id : ids) backend.addEvent(id, "feeding", payload);
                return backend.animals();
            }, result -> {
                animals = result;
                Toast.makeText(this, (refused.isChecked() ? "Отказ записан: " : "Кормление записано: ") + ids.size(), Toast.LENGTH_LONG).show();
            });
        }));
        details.show();
    }

}
