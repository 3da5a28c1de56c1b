/*
 * Robolectric UI tests of the signed-in keeper's animal collection, driven through Screen by
 * visible labels and field hints. Each test first calls keeper() to reach a loaded list, then
 * works the search field, the filter dialog, the add-animal form and the local-only option.
 * Results are checked on screen and in the fake server's state through `site`. The order of steps
 * matters: the filter button's label carries the active filter count, so each later click has to
 * use the label the previous step produced.
 */
package ru.fenrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CollectionTest extends AppTest {
    private static final String KEEPER = "keeper@fenrerix.test";

    /**
     * Waiting for "Гоша" makes sure the collection has loaded before any assertion runs against
     * the list.
     */
    private void keeper() { launchSignedIn(KEEPER, "keeper-pass"); waitFor("Гоша"); }

    /**
     * Compares whole visible texts, so a nickname only counts when a visible view shows exactly
     * it; rows hidden by a filter count as absent.
     */
    private boolean listed(String nickname) { return Screen.texts(root()).contains(nickname); }

    @Test public void collectionSearchFiltersAndReload() throws Exception {
        keeper();
        assertTrue(listed("Луна") && listed("Тортилла"));
        // The query is an enclosure label rather than a nickname, so this checks that search also
        // covers the terrarium field: Луна stays and Гоша drops out.
        Screen.field(root(), "Поиск по кличке, виду или террариуму").setText("Стеллаж Б");
        Screen.idle();
        assertTrue(listed("Луна"));
        assertFalse(listed("Гоша"));
        // Clears the query first so that the filter results below are not narrowed by the earlier
        // search.
        Screen.field(root(), "Поиск по кличке, виду или террариуму").setText("");
        Screen.click(root(), "Фильтры");
        Screen.choose(Screen.dialogRoot(), 0, "змеи");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(listed("Луна"));
        assertFalse(listed("Тортилла"));
        // With one filter active the button reads "Фильтры 1". Screen.click needs the exact text,
        // so the expected count is part of the check.
        Screen.click(root(), "Фильтры 1");
        // Adding "Вольер" in the fourth spinner to the snake filter leaves no match for Луна, so
        // the filters combine.
        Screen.choose(Screen.dialogRoot(), 3, "Вольер");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(listed("Луна"));
        Screen.click(root(), "Фильтры 2");
        // The neutral button resets every filter, which brings all three animals back.
        Screen.dialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(listed("Гоша") && listed("Луна") && listed("Тортилла"));

        // Creates the animal through the API behind the UI's back, so it appears only after the
        // explicit "Обновить список" reload.
        call("POST", "/api/mobile/v1/animals", new JSONObject().put("nickname", "Шустрик").put("species", "Маисовый полоз"));
        Screen.click(root(), "Ещё");
        Screen.dialogItem("Обновить список");
        waitFor("Шустрик");
    }

    /**
     * Builds a real 8×8 JPEG (quality 90) so the app has decodable bytes to read as the picked
     * photo.
     */
    private byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test public void addAnimalValidatesSuggestsAndSendsPhoto() throws Exception {
        keeper();
        Screen.click(root(), "+ Животное");
        // Saving the empty form must be refused with an error on the nickname. The next attempt
        // then fails on species, so the fields are checked in that order.
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Укажите кличку", Screen.field(Screen.dialogRoot(), "Кличка или номер").getError().toString());
        Screen.field(Screen.dialogRoot(), "Кличка или номер").setText("Рекс");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Укажите вид", Screen.field(Screen.dialogRoot(), "Вид — начните вводить по-русски или латынью").getError().toString());
        // The server still holds the keeper's three animals, so neither refused save sent
        // anything.
        assertEquals(3, site.animalsOf("u-keeper").size());

        // The «семейство → род → вид» browser, for the group picked in the form.
        Screen.choose(Screen.dialogRoot(), 0, "змеи");
        // The form is captured here because the species browser opens dialogs on top of it. After
        // that, getLatestDialog and dialogRoot no longer point at the form, so later lookups go
        // through its own decor view.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        Screen.click(Screen.dialogRoot(), "Выбрать вид: семейство → род → вид");
        Screen.dialogItem("Colubridae");
        Screen.dialogItem("Pantherophis");
        Screen.dialogItem("Маисовый полоз");
        EditText species = Screen.field(form.getWindow().getDecorView(), "Вид — начните вводить по-русски или латынью");
        assertEquals("Маисовый полоз", species.getText().toString());

        // Suggestions come from the catalog asset as the species is typed.
        species.setText("питон");
        Screen.idle();
        Screen.click(form.getWindow().getDecorView(), "Королевский питон — Python regius");
        assertEquals("Королевский питон", species.getText().toString());

        Uri picked = Uri.parse("content://media.test/photo/7");
        // The fake content resolver serves the JPEG for this URI, which is what the app reads
        // after the picker returns it.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        Screen.click(form.getWindow().getDecorView(), "Добавить фото");
        // The app must launch an ACTION_OPEN_DOCUMENT picker for a result. The test answers it
        // with RESULT_OK and the registered URI.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The photo is read asynchronously, so the test polls until the form confirms it before
        // saving.
        Screen.until(() -> Screen.shows(form.getWindow().getDecorView(), "Фото готово к сохранению"), "the photo to be read");
        ((AlertDialog) form).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("Рекс");
        waitFor("История · 0");
        List<JSONObject> mine = site.animalsOf("u-keeper");
        // Takes the last server row as the new animal. Its taxon comes from the group chosen in
        // the first spinner, and its photo must be non-empty.
        JSONObject created = mine.get(mine.size() - 1);
        assertEquals("Рекс", created.getString("nickname"));
        assertEquals("змеи", created.getString("taxon"));
        assertTrue(site.photo(created.getLong("id")).length > 0);
    }

    @Test public void phoneOnlyAnimalStaysInLocalDiary() throws Exception {
        keeper();
        Screen.click(root(), "+ Животное");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        CheckBox phoneOnly = (CheckBox) Screen.find(Screen.dialogRoot(), "Только на этом телефоне, не в общую базу");
        phoneOnly.performClick();
        Screen.idle();
        // A refused save must not reset the checkbox, which is why it is checked again after the
        // positive click.
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(phoneOnly.isChecked());
        Screen.field(form.getWindow().getDecorView(), "Кличка или номер").setText("Тихоня");
        Screen.field(form.getWindow().getDecorView(), "Вид — начните вводить по-русски или латынью").setText("Аксолотль");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("Дневник хранится только на этом телефоне.");
        // The server count is unchanged while the local diary holds one animal for this user, so
        // the animal stayed on the device.
        assertEquals(3, site.animalsOf("u-keeper").size());
        LocalDiary diary = new LocalDiary(activity);
        assertEquals(1, diary.phoneAnimals("u-keeper"));
        // Back on the list, the local animal is shown with its "только телефон" marker.
        Screen.click(root(), "← К списку");
        waitFor("Тихоня");
        assertTrue(Screen.shows(root(), "только телефон"));
    }
}
