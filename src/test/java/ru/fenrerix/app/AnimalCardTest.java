/*
 * UI tests of an animal's card and of bulk actions on a keeper's collection. The card has three
 * tabs: diary, passport and charts. Record dialogs and their validation are covered, along with
 * moving animals between the backend and phone-only storage in LocalDiary and queueing records
 * while offline. Each test signs in as the keeper through keeper(). Backend counts such as
 * site.eventsOf(id) show which records arrived. site.stop and site.resume take the backend away
 * and bring it back.
 */
package ru.fenrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AnimalCardTest extends AppTest {
    /**
     * Signs in and waits for an animal name so the collection has loaded.
     */
    private void keeper() { launchSignedIn("keeper@fenrerix.test", "keeper-pass"); waitFor("Гоша"); }

    /** The title of the newest record in the history. */
    private String newest() {
        List<String> texts = Screen.texts(root());
        // The history header begins with "История · " and a count. The text right after it is
        // taken as the newest record, which relies on Screen.texts listing views in layout order.
        // A header with nothing after it throws IndexOutOfBoundsException.
        for (int i = 0; i < texts.size(); i++) if (texts.get(i).startsWith("История · ")) return texts.get(i + 1);
        throw new AssertionError("no history in " + texts);
    }

    private static int charts(View view) {
        // Counts TrendChartView instances recursively; a chart's own children are not searched.
        if (view instanceof TrendChartView) return 1;
        int count = 0;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += charts(((ViewGroup) view).getChildAt(i));
        return count;
    }

    @Test public void cardShowsDiaryPassportAndCharts() {
        keeper();
        openAnimal("Луна");
        // Луна's card shows notices computed from its data: a stale weighing and a 13% weight
        // loss.
        assertTrue(Screen.shows(root(), "Давно не взвешивали"));
        assertTrue(Screen.shows(root(), "Вес снизился на 13%"));
        assertEquals("Линька", newest());
        Screen.click(root(), "Паспорт");
        assertTrue(Screen.shows(root(), "Пастель"));
        assertTrue(Screen.shows(root(), "Кора"));
        Screen.click(root(), "Графики");
        assertTrue(Screen.shows(root(), "Последнее: 1300.0"));
        assertTrue(Screen.shows(root(), "Общая длина, см"));
        // The charts tab holds two charts: weight and total length.
        assertEquals(2, charts(root()));
        // A weighing queued offline arrives before the site's points; the chart still ends on it.
        site.stop();
        Screen.click(root(), "Дневник");
        Screen.click(root(), "Взвесить");
        save("Вес, г", "1320");
        Screen.until(() -> newest().equals("Вес и длина") && !Screen.shows(root(), "Загружаю…"), "the queued weighing");
        Screen.click(root(), "Графики");
        assertTrue(Screen.shows(root(), "Последнее: 1320.0"));
    }

    @Test public void examNoticeLeadsToDoctors() {
        keeper();
        openAnimal("Гоша");
        // The notice's parent view must also hold the find-doctor button, so the button sits
        // beside the notice.
        assertTrue(Screen.shows((View) Screen.find(root(), "Осмотр у врача не записан").getParent(), "Найти врача"));
    }

    /**
     * Fills a field of the open dialog by its hint, then presses the positive button.
     */
    private void save(String hint, String value) {
        Screen.field(Screen.dialogRoot(), hint).setText(value);
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void recordsHeadTheHistory() {
        keeper();
        openAnimal("Гоша");
        Screen.click(root(), "Покормить");
        save("Чем кормили", "Тараканы");
        // The history count reaches 4 after one feeding, so Гоша starts with 3 records.
        Screen.until(() -> newest().equals("Кормление") && Screen.shows(root(), "История · 4"), "feeding");
        Screen.click(root(), "Взвесить");
        // 0 and a non-numeric value are both refused with a field error. The dialog stays open, so
        // the same dialog's field is read again.
        save("Вес, г", "0");
        assertEquals("Введите положительное число", Screen.field(Screen.dialogRoot(), "Вес, г").getError().toString());
        save("Вес, г", "много");
        assertEquals("Введите положительное число", Screen.field(Screen.dialogRoot(), "Вес, г").getError().toString());
        save("Вес, г", "55");
        Screen.until(() -> newest().equals("Вес и длина") && Screen.shows(root(), "55 г"), "weight");
        Screen.click(root(), "Линька");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Screen.until(() -> newest().equals("Линька"), "shed");
        Screen.click(root(), "Другая запись");
        Screen.dialogItem("Заметка");
        save("Заметка", "Сменил укрытие");
        Screen.until(() -> newest().equals("Заметка"), "note");
        // 3 initial records plus feeding, weighing, shed and note make 7; the refused inputs sent
        // nothing.
        assertEquals(7, site.eventsOf(1).size());
    }

    @Test public void passportEditSavesAndRefusesEmptyNickname() throws Exception {
        keeper();
        openAnimal("Луна");
        Screen.click(root(), "Паспорт");
        Screen.click(root(), "Редактировать паспорт и содержание");
        // A single space counts as empty, so the nickname is trimmed before the check.
        save("Кличка", " ");
        assertEquals("Укажите кличку", Screen.field(Screen.dialogRoot(), "Кличка").getError().toString());
        Screen.field(Screen.dialogRoot(), "Кличка").setText("Луна II");
        // Both fields belong to the same dialog: the nickname is set first, then the enclosure is
        // saved. The backend keeps Луна as animal 2.
        save("Террариум", "Стеллаж В");
        waitFor("Стеллаж В");
        assertTrue(Screen.texts(root()).contains("Луна II"));
        assertEquals("Стеллаж В", site.animal(2).getJSONObject("setup").getString("enclosure"));
    }

    @Test public void bulkFeedingRecordsOnEachChosenAnimal() {
        keeper();
        Screen.click(root(), "Покормить");
        // Confirming with nothing chosen only shows a toast.
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Выберите хотя бы одно животное", ShadowToast.getTextOfLatestToast());
        Screen.click(root(), "Покормить");
        Screen.dialogItem("Гоша");
        Screen.dialogItem("Тортилла");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        save("Чем кормили", "Одуванчики");
        Screen.until(() -> "Кормление записано: 2".equals(ShadowToast.getTextOfLatestToast()), "the bulk feeding");
        // Гоша (id 1) and Тортилла (id 3) each gain one feeding, and Гоша goes from 3 to 4. Луна
        // (id 2) was not chosen and keeps 3.
        assertEquals(4, site.eventsOf(1).size());
        assertEquals(1, site.eventsOf(3).size());
        assertEquals(3, site.eventsOf(2).size());
    }

    @Test public void phoneOnlyMovesAndSetting() throws Exception {
        keeper();
        openAnimal("Гоша");
        Screen.click(root(), "Паспорт");
        // Moving to phone-only deletes the backend copy (animal(1) is null), and LocalDiary then
        // counts one phone animal.
        Screen.click(root(), "Оставить только на телефоне");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("Только на этом телефоне");
        assertNull(site.animal(1));
        assertEquals(1, new LocalDiary(activity).phoneAnimals("u-keeper"));
        byte[] photo = new byte[600_000];
        // Puts a 600,000-byte photo where LocalDiary keeps photos for the local id -2, so the move
        // back can be checked to upload it in full.
        File kept = new LocalDiary(activity).photoFile("u-keeper", -2);
        kept.getParentFile().mkdirs();
        try (FileOutputStream file = new FileOutputStream(kept)) { file.write(photo); }

        Screen.click(root(), "Отправить в общую базу");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Back on the backend, the animal is third in the list with a new id. It keeps its 3
        // events, and the photo arrives with the same byte length.
        Screen.until(() -> site.animalsOf("u-keeper").size() == 3 && !Screen.shows(root(), "Загружаю…"), "the move back");
        JSONObject back = site.animalsOf("u-keeper").get(2);
        assertEquals("Гоша", back.optString("nickname"));
        assertEquals(3, site.eventsOf(back.optLong("id")).size());
        assertEquals(photo.length, site.photo(back.optLong("id")).length);
        assertEquals(0, new LocalDiary(activity).phoneAnimals("u-keeper"));

        activity.onBackPressed();
        Screen.idle();
        Screen.tab(root(), "Аккаунт");
        CheckBox setting = (CheckBox) Screen.find(root(), "Новые животные только на этом телефоне");
        // Turning the setting on asks for confirmation; the box is checked once the positive
        // button is pressed.
        setting.performClick();
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(setting.isChecked());
        // Moving the whole collection leaves 3 animals on the phone and none on the backend.
        Screen.click(root(), "Всю текущую коллекцию оставить на телефоне");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Screen.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("На телефоне оставлено"), "the whole collection to move");
        assertEquals("На телефоне оставлено: 3", ShadowToast.getTextOfLatestToast());
        assertEquals(0, site.animalsOf("u-keeper").size());

        Screen.tab(root(), "Животные");
        Screen.click(root(), "+ Животное");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // The new-animal form starts with its phone-only box checked, following the setting.
        assertTrue(((CheckBox) Screen.find(Screen.dialogRoot(), "Только на этом телефоне, не в общую базу")).isChecked());
        Screen.field(Screen.dialogRoot(), "Кличка или номер").setText("Новичок");
        save("Вид — начните вводить по-русски или латынью", "Аксолотль");
        waitFor("Дневник хранится только на этом телефоне.");
        assertEquals(0, site.animalsOf("u-keeper").size());
        // The new animal stays local: the 3 moved ones plus 1 make 4.
        assertEquals(4, new LocalDiary(activity).phoneAnimals("u-keeper"));
    }

    @Test public void offlineShowsSavedCopyAndQueuesRecordUntilBack() throws Exception {
        keeper();
        openAnimal("Гоша");
        // Offline, the weighing is queued (waiting is 1). Moving to phone-only then fails because
        // the backend copy cannot be deleted, so nothing moves locally.
        site.stop();
        Screen.click(root(), "Взвесить");
        save("Вес, г", "53");
        Screen.until(() -> newest().equals("Вес и длина") && !Screen.shows(root(), "Загружаю…"), "the queued record");
        assertEquals(1, new LocalDiary(activity).waiting("u-keeper"));
        Screen.click(root(), "Паспорт");
        Screen.click(root(), "Оставить только на телефоне");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("Не удалось удалить общую копию. Животное осталось на сервере.");
        assertEquals(0, new LocalDiary(activity).phoneAnimals("u-keeper"));
        activity.onBackPressed();
        // The list falls back to the copy saved on the phone.
        waitFor("Нет сети. Показана копия с телефона.");
        assertTrue(Screen.texts(root()).contains("Луна"));
        // The queued weighing has not reached the backend yet.
        assertEquals(3, site.eventsOf(1).size());

        site.resume();
        Screen.click(root(), "Ещё");
        Screen.dialogItem("Обновить список");
        // After resume, a refresh sends the queue and the count becomes 4. A second refresh checks
        // that nothing is sent twice: still 4, with an empty queue.
        Screen.until(() -> site.eventsOf(1).size() == 4 && !Screen.shows(root(), "Нет сети"), "the queue to be sent");
        Screen.click(root(), "Ещё");
        Screen.dialogItem("Обновить список");
        Screen.until(() -> !Screen.shows(root(), "Загружаю…"), "the reload");
        assertEquals(4, site.eventsOf(1).size());
        assertEquals(0, new LocalDiary(activity).waiting("u-keeper"));
    }

    @Test public void backFromCardReturnsToList() {
        keeper();
        openAnimal("Тортилла");
        activity.onBackPressed();
        waitFor("Мои животные");
        assertTrue(Screen.texts(root()).contains("Луна"));
    }
}
