package ru.fenrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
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
    private static final int SAGE = Color.rgb(237, 240, 230);
    private BackendClient backend;
    private SessionVault vault;
    private LinearLayout content;
    private JSONArray animals = new JSONArray();
    private JSONObject patients = new JSONObject();
    private JSONObject profile = new JSONObject();
    private JSONObject care;
    private JSONObject careTeam;
    private JSONArray donors;
    private boolean showingDonors;
    private boolean loading;
    private final AnimalFilter animalFilter = new AnimalFilter();
    private void addCarePlanDialog() {
        JSONArray source = care == null ? null : care.optJSONArray("animals");
        if (source == null) return;
        List<JSONObject> allowed = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject a = source.optJSONObject(i);
            // Only animals where the user's role is owner or admin can get a care plan; all other
            // entries are skipped.
            if (a == null || (!"owner".equals(a.optString("role")) && !"admin".equals(a.optString("role")))) continue;
            allowed.add(a);
            titles.add(a.optString("nickname") + " · " + a.optString("collection"));
        }
        // With no eligible animals, no dialog is shown at all.
        if (allowed.isEmpty()) return;
        LinearLayout form = column();
        form.setPadding(dp(18), 0, dp(18), 0);
        Spinner animalPicker = new Spinner(this);
        animalPicker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, titles));
        form.addView(label("Животное", 13, MUTED, true));
        form.addView(animalPicker);
        String[] kinds = {"Осмотр", "Кормление", "Опрыскивание", "Проверка УФ",
                "Вода", "Температура и влажность", "Уборка"};
        Spinner kindPicker = new Spinner(this);
        kindPicker.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, kinds));
        form.addView(label("Действие", 13, MUTED, true));
        form.addView(kindPicker);
        EditText interval = formField(form, "Интервал, дней", "1", false);
        interval.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText target = formField(form, "Параметры или инструкция", "", true);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("План ухода").setView(form)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Добавить", null).create();
        // The positive button's listener is replaced after the dialog is shown, so invalid input
        // leaves the dialog open; only a valid interval dismisses it explicitly.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int days;
            // Empty or non-numeric text gets the same message as an out-of-range value.
            try { days = Integer.parseInt(interval.getText().toString()); }
            catch (NumberFormatException ex) { interval.setError("От 1 до 365 дней"); return; }
            if (days < 1 || days > 365) {
                interval.setError("От 1 до 365 дней");
                return;
            }
            // allowed and titles are filled in the same order, so the spinner position indexes
            // allowed directly.
            long id = allowed.get(animalPicker.getSelectedItemPosition()).optLong("id");
            String kind = (String) kindPicker.getSelectedItem(), instructions = target.getText().toString();
            dialog.dismiss();
            work(() -> {
                backend.addCarePlan(id, kind, instructions, days);
                // The dashboard and the team are both fetched again after adding, and setCareData
                // receives them together.
                return new JSONObject().put("dashboard", backend.careDashboard())
                        .put("team", backend.careTeam());
            }, this::setCareData);
        }));
        dialog.show();
    }
    private void renderCollectionRows(LinearLayout rows, String query) {
        rows.removeAllViews();
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> matched = new ArrayList<>();
        // own animals passing the filter; those with care due come first, then by nickname
        for (int i=0;i<animals.length();i++){JSONObject a=animals.optJSONObject(i);if(a==null||!"owner".equals(a.optString("role"))) continue;String text=a.optString("nickname")+" "+a.optString("species")+" "+a.optString("enclosure");if(animalFilter.matches(text,a.optString("taxon"),a.optString("sex"),a.optString("status"),a.optString("enclosure"))) matched.add(a);}matched.sort((left,right)-> {boolean leftDue=!careDueHint(left.optLong("id")).isEmpty(),rightDue=!careDueHint(right.optLong("id")).isEmpty();if(leftDue!=rightDue) return leftDue?-1:1;return left.optString("nickname").compareToIgnoreCase(right.optString("nickname"));});
        // "Phone only" takes precedence over "not sent". Empty values such as a missing weight
        // become empty strings, which addChips drops.
        for(JSONObject a:matched){long id=a.optLong("id");String hint=careDueHint(id);LinearLayout box=card(rows);box.setOnClickListener(v->openAnimal(id));box.setClickable(true);if(!hint.isEmpty()){box.addView(label(hint,13,BRONZE,true));gap(box,6);}box.addView(label(a.optString("nickname"),19,FOREST,true));gap(box,4);box.addView(label(a.optString("species"),13,MUTED,false));String place=a.optBoolean("phoneOnly")?"только телефон":a.optBoolean("pendingSync")?"не отправлено":"";addChips(box,place,a.optString("sex"),a.optString("lastWeight").isEmpty()?"":a.optString("lastWeight")+" г",a.optString("enclosure"));}
        // The message separates an empty collection (blank query and no active filters) from one
        // that the filters emptied.
        if (matched.isEmpty()) rows.addView(label(q.isEmpty() && animalFilter.activeCount() == 0 ? "Животных пока нет. Добавьте первого в общую базу." : "По этим фильтрам животных нет.", 14, MUTED, false));
    }
    /**
     * Blank or null values make no chip, and the row and its gap are added only when at least one
     * chip exists. -2 is WRAP_CONTENT for both dimensions.
     */
    private void addChips(LinearLayout box,String...values){LinearLayout row=new LinearLayout(this);boolean any=false;for(String value:values)if(value!=null&&!value.trim().isEmpty()){any=true;TextView chip=label(value,12,FOREST,true);chip.setPadding(dp(8),dp(3),dp(8),dp(3));chip.setBackground(background(SAGE,8));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,-2);p.rightMargin=dp(6);row.addView(chip,p);}if(any){gap(box,8);box.addView(row);}}

    private void showPatients() {
        heading("Пациенты", "Кабинет врача: лечение и наблюдение.");
        // The screen is rendered first. Donors are fetched only while they are still null, so
        // going back and forth reuses the loaded list.
        content.addView(button("Доноры · поиск", false, () -> { showingDonors = true; render(); if (donors == null) refreshDonors(); }));
        gap(content, 10);
        content.addView(button("Обновить", false, this::refreshHome));
        gap(content, 10);
        showError();
        if (!patients.optBoolean("isVet")) {
            // While loading, the "vets only" notice is held back, because isVet may not have
            // arrived yet.
            if (!loading) card(content).addView(label("Этот раздел доступен подтверждённому ветеринару-герпетологу.", 15, MUTED, false));
            return;
        }
        JSONArray list = patients.optJSONArray("patients");
        if (list == null || list.length() == 0) {
            card(content).addView(label("Назначенных пациентов пока нет.", 15, MUTED, false));
            return;
        }
        content.addView(label("На лечении", 19, FOREST, true)); gap(content, 10);
        renderPatientGroup(list, "treatment"); gap(content, 10);
        content.addView(label("Под наблюдением", 19, FOREST, true)); gap(content, 10);
        renderPatientGroup(list, "watch");
    }

    /**
     * Here the parameter care is the group name ("treatment" or "watch") and hides the care field.
     */
    private void renderPatientGroup(JSONArray list, String care) {
        int count = 0;
        for (int i = 0; i < list.length(); i++) {
            // A patient whose care value matches neither group appears in neither list.
            JSONObject p = list.optJSONObject(i); if (p == null || !care.equals(p.optString("care"))) continue; count++; LinearLayout box = card(content);
            box.addView(label(p.optString("nickname"), 18, FOREST, true)); gap(box,4);
            box.addView(label(p.optString("species") + " · " + p.optString("taxon"), 13, MUTED, false));
            String owner = p.optString("ownerName"), city = p.optString("city"); if (!owner.isEmpty() || !city.isEmpty()) box.addView(label((owner.isEmpty()?"Владелец анонимно":owner) + (city.isEmpty()?"":" · "+city), 13, INK, false));
            gap(box,10); long id=p.optLong("id"); box.addView(button("Открыть дневник", true, () -> openAnimal(id))); gap(box,5);
            // The button switches the patient to the other group. The refreshed patient list then
            // replaces patients.
            box.addView(button(care.equals("treatment") ? "Под наблюдение" : "На лечение", false, () -> {
                String next = care.equals("treatment") ? "watch" : "treatment";
                work(() -> { backend.setPatientCare(id, next); return backend.patients(); }, result -> patients = result);
            }));
        }
        if (count == 0) content.addView(label("Список пуст.", 13, MUTED, false));
    }

    private void showAccount() {
        heading("Аккаунт", "Данные синхронизируются с vivarium-sync.example.");
        showError();
        // The account card is shown only when the vault has an active account.
        AccountBook.Account selected = vault.active();
        if (selected != null) {
            LinearLayout accounts = card(content);
            accounts.addView(label(selected.title(), 21, FOREST, true));
            // An empty email adds no line.
            if (!selected.email.isEmpty()) accounts.addView(label(selected.email, 13, MUTED, false));
            gap(accounts, 12);
            accounts.addView(button("Сменить или добавить аккаунт", false, this::showAccountSwitcher));
        }
        LinearLayout owner = card(content);
        owner.addView(label("Профиль владельца", 19, FOREST, true)); gap(owner, 12);
        info(owner, "Имя", profile.optString("fullName")); info(owner, "Город и район", profile.optString("city")+(profile.optString("district").isEmpty()?"":", "+profile.optString("district")));
        info(owner, "Телефон", profile.optString("phone")); info(owner, "Telegram", profile.optString("telegram")); info(owner, "О себе", profile.optString("bio"));
        owner.addView(label(profile.optBoolean("anonymous") ? "Имя скрыто от лечащего врача" : "Имя видно лечащему врачу", 13, MUTED, false));
        gap(owner,10); owner.addView(button("Изменить профиль", false, this::editProfile));
        content.addView(button("Проверить обновления приложения", false, this::showUpdates));
        // The team section needs both the team and the dashboard, and is hidden when the dashboard
        // reports unavailable.
        if (careTeam != null && care != null && !care.optBoolean("unavailable")) {
            JSONArray collections = careTeam.optJSONArray("collections"), members = careTeam.optJSONArray("members");
            LinearLayout teamBox=card(content); teamBox.addView(label("Команда по уходу",19,FOREST,true));
            gap(teamBox,8); teamBox.addView(label("Приглашённый кипер увидит задания после принятия доступа. Медицинская карта стационара сюда не входит.",13,MUTED,false));
            // The invite button appears only if the current userId equals owner_user_id in at
            // least one collection.
            boolean ownsCollection=false; if(collections!=null)for(int i=0;i<collections.length();i++){JSONObject c=collections.optJSONObject(i);if(c!=null&&profile.optString("userId").equals(c.optString("owner_user_id"))){ownsCollection=true;break;}}
            if(ownsCollection){gap(teamBox,10);teamBox.addView(button("Пригласить сотрудника",false,this::inviteCareDialog));}
            // The member's email is shown when there is no name.
            if(members!=null)for(int i=0;i<members.length();i++){JSONObject member=members.optJSONObject(i);if(member==null)continue;gap(teamBox,10);teamBox.addView(label(member.optString("name",member.optString("email"))+" · "+member.optString("role")+" · "+member.optString("status"),13,INK,false));
                // The collection and user ids are read before the lambdas are built. Revoking
                // requires confirmation, and afterwards the dashboard and team are fetched again
                // together.
                long collectionId=member.optLong("collection_id");String memberId=member.optString("user_id");teamBox.addView(button("Отозвать доступ",false,()->new AlertDialog.Builder(this).setTitle("Отозвать доступ?").setMessage(member.optString("email")).setNegativeButton("Отмена",null).setPositiveButton("Отозвать",(d,which)->work(()->{backend.revokeCareMember(collectionId,memberId);return new JSONObject().put("dashboard",backend.careDashboard()).put("team",backend.careTeam());},this::setCareData)).show()));}
        }
        LinearLayout box = card(content);
        box.addView(label("Синхронизация", 18, FOREST, true)); gap(box,8);
        box.addView(label("Паспорт, дневник и измерения сохраняются в общей базе сайта. Ветеринар видит только назначенных ему пациентов.", 14, INK, false));
        gap(box,13); box.addView(button("Обновить данные", true, this::refreshHome));
        gap(box,6); box.addView(button("Выйти из этого аккаунта", false, this::signOutCurrent));
        showStorage();
    }

}
