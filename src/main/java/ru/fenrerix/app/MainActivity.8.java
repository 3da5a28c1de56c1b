package ru.fenrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int FOREST = Color.rgb(28, 61, 48);
    private static final int INK = Color.rgb(34, 45, 39);
    private static final int MUTED = Color.rgb(103, 113, 106);
    private BackendClient backend;
    private JSONObject care;
    private JSONObject careTeam;
    private LinearLayout content;
    private boolean loading;
    private long animalId = -1L;

    private void showCareToday() {
        heading("Обход на сегодня", "Общие планы и отметки по коллекциям.");
        content.addView(button("Обновить", false, this::refreshCare));
        gap(content, 10);
        showError();
        // Nothing has loaded yet. The load button is offered only while no request is running, so
        // repeated taps cannot queue parallel loads.
        if (care == null || careTeam == null) {
            if (!loading) content.addView(button("Загрузить задачи", true, this::refreshCare));
            return;
        }
        // The server can flag the care section as switched off. In that case only the notice is
        // shown, and invitations and tasks are not rendered.
        if (care.optBoolean("unavailable")) {
            LinearLayout note = card(content);
            note.addView(label("Задачи ухода появятся после включения этого раздела на сайте. Каталог и дневники животных доступны сейчас.", 14, INK, false));
            return;
        }
        JSONArray invitations = careTeam.optJSONArray("invitations");
        if (invitations != null && invitations.length() > 0) {
            content.addView(label("Приглашения", 19, FOREST, true));
            gap(content, 10);
            for (int i = 0; i < invitations.length(); i++) {
                JSONObject item = invitations.optJSONObject(i);
                if (item == null) continue;
                LinearLayout box = card(content);
                box.addView(label(item.optString("name") + " · " + item.optString("role"), 16, FOREST, true));
                // Read per invitation so that each button's lambda captures its own collection id.
                long id = item.optLong("collection_id");
                gap(box, 9);
                box.addView(button("Принять", true, () -> work(() -> {
                    backend.respondCareInvite(id, true);
                    // Answering an invitation changes membership and the task list, so both the
                    // dashboard and the team are fetched again.
                    return new JSONObject().put("dashboard", backend.careDashboard()).put("team", backend.careTeam());
                }, this::setCareData)));
                gap(box, 5);
                box.addView(button("Отклонить", false, () -> work(() -> {
                    backend.respondCareInvite(id, false);
                    return new JSONObject().put("dashboard", backend.careDashboard()).put("team", backend.careTeam());
                }, this::setCareData)));
            }
        }
        JSONArray due = care.optJSONArray("due");
        int dueCount = due == null ? 0 : due.length();
        LinearLayout summary = card(content);
        summary.setBackground(background(FOREST, 16));
        summary.addView(label(dueCount + " к выполнению", 23, Color.WHITE, true));
        gap(summary, 5);
        summary.addView(label("Просроченные задания остаются в списке до отметки", 13, Color.rgb(225, 232, 222), false));
        gap(content, 6);
        content.addView(label("Задачи", 20, FOREST, true));
        gap(content, 10);
        if (dueCount == 0) {
            LinearLayout empty = card(content);
            empty.addView(label("На сегодня всё отмечено.", 14, MUTED, false));
        }
        // Rows are grouped by collection and enclosure, and a header is added only when the group
        // changes. This relies on the server sending rows of one group together. A group always
        // contains the separator, so the first row always opens a header.
        String previousGroup = "";
        for (int i = 0; i < dueCount; i++) {
            JSONObject row = due.optJSONObject(i);
            if (row == null) continue;
            String group = row.optString("collection") + " · " + (row.optString("enclosure").isEmpty() ? "Без номера террариума" : row.optString("enclosure"));
            if (!group.equals(previousGroup)) {
                content.addView(label(group, 15, FOREST, true));
                gap(content, 8);
                previousGroup = group;
            }
            LinearLayout box = card(content);
            // This local shadows the field of the same name, so each name opens its own row's
            // animal.
            long animalId = row.optLong("animalId");
            TextView name = label(row.optString("animalName"), 18, FOREST, true);
            name.setOnClickListener(view -> openAnimal(animalId));
            box.addView(name);
            gap(box, 3);
            // Feeding is recognised by the kind text containing the "корм" stem. Locale.ROOT keeps
            // the lowercasing independent of the device language.
            boolean feeding = row.optString("kind").toLowerCase(Locale.ROOT).contains("корм");
            // Dates come as ISO strings, so string order is date order
            String status = row.optString("kind") +
                    (row.optString("nextDue").compareTo(row.optString("today")) < 0
                            ? " · просрочено с " + row.optString("nextDue") : " · сегодня");
            box.addView(label(status, 13, MUTED, false));
            if (!row.optString("target").isEmpty()) {
                gap(box, 6);
                box.addView(label(row.optString("target"), 14, INK, false));
            }
            // Vets see due tasks but get no button to mark them.
            if (!"vet".equals(row.optString("role"))) {
                gap(box, 10);
                box.addView(button(feeding ? "Покормил" : "Отметить", true, () -> completeCareDialog(row)));
            }
        }
        JSONArray issues = care.optJSONArray("issues");
        if (issues != null && issues.length() > 0) {
            gap(content, 12);
            content.addView(label("Открытые проблемы · " + issues.length(), 20, FOREST, true));
            gap(content, 10);
            for (int i = 0; i < issues.length(); i++) {
                JSONObject row = issues.optJSONObject(i);
                if (row == null) continue;
                LinearLayout box = card(content);
                box.addView(label(row.optString("animalName") + " · " + row.optString("kind"), 16, FOREST, true));
                gap(box, 5);
                box.addView(label(row.optString("note"), 14, INK, false));
                // Only owners and admins may close an issue. Other roles see it read-only.
                if ("owner".equals(row.optString("role")) || "admin".equals(row.optString("role"))) {
                    gap(box, 9);
                    box.addView(button("Закрыть проблему", false, () -> resolveCareDialog(row.optLong("id"))));
                }
            }
        }
        JSONArray animalsForCare = care.optJSONArray("animals");
        // The plan button appears if the user is owner or admin of at least one animal.
        boolean canPlan = false;
        if (animalsForCare != null) {
            for (int i = 0; i < animalsForCare.length(); i++) {
                JSONObject a = animalsForCare.optJSONObject(i);
                if (a != null && ("owner".equals(a.optString("role")) || "admin".equals(a.optString("role")))) { canPlan = true; break; }
            }
        }
        if (canPlan) {
            gap(content, 10);
            content.addView(button("+ План ухода", false, this::addCarePlanDialog));
        }
        JSONArray plans = care.optJSONArray("plans");
        // Plans due today or earlier are already listed under due tasks. This section opens only
        // if some plans remain: with 5 plans and 2 due, up to 3 are shown here.
        if (plans != null && plans.length() > dueCount) {
            gap(content, 20);
            content.addView(label("Ближайшие задачи", 19, FOREST, true));
            gap(content, 9);
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.optJSONObject(i);
                // Same ISO date comparison as above. Only plans strictly after today are listed.
                if (plan == null || plan.optString("nextDue").compareTo(plan.optString("today")) <= 0) continue;
                LinearLayout box = card(content);
                box.addView(label(plan.optString("animalName") + " · " + plan.optString("kind"), 15, FOREST, true));
                gap(box, 3);
                box.addView(label("Следующий раз: " + plan.optString("nextDue"), 13, MUTED, false));
            }
        }
        if (plans != null && plans.length() > 0) {
            gap(content, 15);
            content.addView(label("Все планы · " + plans.length(), 19, FOREST, true));
            gap(content, 9);
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.optJSONObject(i);
                if (plan == null) continue;
                LinearLayout box = card(content);
                box.addView(label(plan.optString("animalName") + " · " + plan.optString("kind"), 15, FOREST, true));
                gap(box, 4);
                box.addView(label("Каждые " + plan.optInt("intervalDays") + " дн. · следующий раз " + plan.optString("nextDue"), 13, MUTED, false));
                if (!plan.optString("target").isEmpty()) {
                    gap(box, 4);
                    box.addView(label(plan.optString("target"), 13, INK, false));
                }
                if ("owner".equals(plan.optString("role")) || "admin".equals(plan.optString("role"))) {
                    long planId = plan.optLong("id");
                    gap(box, 7);
                    box.addView(button("Остановить план", false, () -> new AlertDialog.Builder(this)
                            .setTitle("Остановить план?")
                            .setMessage("История отметок сохранится.")
                            .setNegativeButton("Отмена", null)
                            .setPositiveButton("Остановить", (dialog, which) -> work(() -> {
                                backend.stopCarePlan(planId);
                                return new JSONObject().put("dashboard", backend.careDashboard()).put("team", backend.careTeam());
                            }, this::setCareData)).show()));
                }
            }
        }
    }

    /**
     * Both parts are replaced together. A missing key leaves null, which sends the screen back to
     * the load button.
     */
    private void setCareData(JSONObject result) {
        care = result.optJSONObject("dashboard");
        careTeam = result.optJSONObject("team");
    }

    /**
     * Positive marks the task done. Neutral reports a problem and needs a note. For feeding kinds,
     * a feeding event is also recorded on the animal.
     */
    private void completeCareDialog(JSONObject row) {
        long planId = row.optLong("id");
        long animalId = row.optLong("animalId");
        String kind = row.optString("kind");
        boolean feeding = kind.toLowerCase(Locale.ROOT).contains("корм");
        LinearLayout form = column();
        form.setPadding(dp(18), 0, dp(18), 0);
        form.addView(label(row.optString("animalName") + " · " + kind, 15, FOREST, true));
        // Null unless this is a feeding task. The validation below relies on that.
        EditText food = feeding ? formField(form, "Чем кормили", "", false) : null;
        CheckBox refused = null;
        if (feeding) {
            refused = new CheckBox(this);
            refused.setText("Не стал есть");
            form.addView(refused);
        }
        EditText note = formField(form, "Результат или комментарий", "", true);
        // refused is assigned twice, so it cannot be captured by the lambdas. This final copy can.
        CheckBox refusedBox = refused;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(feeding ? "Кормление" : "Отметка об уходе")
                .setView(form).setNegativeButton("Отмена", null)
                .setNeutralButton("Есть проблема", null)
                .setPositiveButton(feeding ? "Записать" : "Выполнено", null)
                .create();
        EditText foodCopy = food;
        AlertDialog dialogCopy = dialog;
        // The buttons get their real listeners only after show, because getButton returns null
        // before then. Setting them here also keeps the dialog open when validation fails, since
        // the builder's own listeners would always dismiss it.
        dialogCopy.setOnShowListener(ignored -> {
            dialogCopy.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String text = note.getText().toString();
                String offered = foodCopy == null ? "" : foodCopy.getText().toString().trim();
                // A feeding entry requires the offered food. A non-feeding mark may have an empty
                // note.
                if (feeding && offered.isEmpty()) { foodCopy.setError("Укажите, что предлагали"); return; }
                boolean didRefuse = refusedBox != null && refusedBox.isChecked();
                dialogCopy.dismiss();
                work(() -> {
                    // When the animal refused, the fixed phrase replaces the typed note. The care
                    // mark is sent before the feeding event.
                    backend.completeCare(planId, false, didRefuse ? "не стал есть" : text);
                    if (feeding) {
                        // Uses the trimmed food text and the refusal flag read before the dialog
                        // closed.
                        JSONObject data = new JSONObject().put("food", offered).put("refused", didRefuse);
                        backend.addEvent(animalId, "feeding", data);
                    }
                    return new JSONObject().put("dashboard", backend.careDashboard()).put("team", backend.careTeam());
                }, this::setCareData);
            });
            dialogCopy.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                // A problem report must carry a non-blank description.
                String text = note.getText().toString().trim();
                if (text.isEmpty()) { note.setError("Опишите проблему"); return; }
                dialogCopy.dismiss();
                work(() -> {
                    backend.completeCare(planId, true, text);
                    return new JSONObject().put("dashboard", backend.careDashboard()).put("team", backend.careTeam());
                }, this::setCareData);
            });
        });
        dialog.show();
    }

    private void resolveCareDialog(long id) {
        LinearLayout form = column();
        form.setPadding(dp(18), 0, dp(18), 0);
        EditText note = formField(form, "Как решили проблему", "", true);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Закрыть проблему").setView(form).setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", null).create();
        long entryId = id;
        // Save is hooked after show so that an empty resolution keeps the dialog open with an
        // error.
        dialog.setOnShowListener(ignored -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            long entryIdCapture = entryId;
            save.setOnClickListener(view -> {
                String text = note.getText().toString().trim();
                if (text.isEmpty()) { note.setError("Укажите решение"); return; }
                dialog.dismiss();
                work(() -> {
                    backend.resolveCareIssue(entryIdCapture, text);
                    return new JSONObject().put("dashboard", backend.careDashboard()).put("team", backend.careTeam());
                }, this::setCareData);
            });
        });
        dialog.show();
    }

}
