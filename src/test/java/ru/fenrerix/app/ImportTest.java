/*
 * Robolectric tests of importing a collection from files picked in another app. pick() opens the
 * import item in the "Ещё" menu and returns the picker intent, which must allow multiple
 * selection. The test answers with content URIs served by the fake resolver. The app shows a
 * preview dialog before writing anything, and only the positive button starts the import, whose
 * outcome is reported in a toast.
 */
package ru.fenrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ImportTest extends AppTest {
    /**
     * Serves the text as UTF-8 bytes under a content URI, so the app reads it like a picked
     * document.
     */
    private Uri file(String name, String text) {
        Uri uri = Uri.parse("content://documents.test/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    private Intent pick() {
        Screen.click(root(), "Ещё");
        Screen.dialogItem("Перенести из другого приложения");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        return picker;
    }

    @Test public void pickedFilesArePreviewedAndImported() {
        launchSignedIn("keeper@fenrerix.test", "keeper-pass");
        // Rows are built with CollectionFile.line, so the nickname containing "; " checks that the
        // separator inside a field survives. Гоша already exists and should be reported as already
        // present. Шарик's weight of 120 is the one record.
        String table = String.join("\n",
                CollectionFile.line("nickname", "species", "taxon", "sex", "weight"),
                CollectionFile.line("Шарик", "Маисовый полоз", "змеи", "самец", "120"),
                CollectionFile.line("Кот; рыжий", "Королевский питон", "змеи", "", ""),
                CollectionFile.line("Гоша", "Пятнистый эублефар", "ящерицы", "", ""));
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("files", file("table.csv", table));
        // The second file is plain text, which the preview has to mark as an unrecognised format.
        clip.addItem(new ClipData.Item(file("notes.txt", "просто текст")));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(pick(), Activity.RESULT_OK, result);
        // The preview is built in the background, so the test polls until its dialog is showing.
        Screen.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "the preview");
        String preview = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(preview, preview.startsWith("Таблица коллекции: 2 животных, 1 записей.\nШарик, Кот; рыжий"));
        assertTrue(preview, preview.contains("формат не распознан"));
        // Previewing alone must not write anything: the server still holds three animals.
        assertEquals(3, site.animalsOf("u-keeper").size());
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Screen.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Перенесено"), "the import");
        // Two animals were added, one already existed, and one record was created.
        assertEquals("Перенесено: 2. Уже были: 1. Записей: 1", ShadowToast.getTextOfLatestToast());
        waitFor("Кот; рыжий");
        // The first animal after the original three is Шарик, whose first event carries the
        // imported weight "120".
        assertEquals("120", site.eventsOf(site.animalsOf("u-keeper").get(3).optLong("id")).get(0).optJSONObject("payload").optString("weight"));
    }

    @Test public void emptyFileStopsTheImport() {
        launchSignedIn("keeper@fenrerix.test", "keeper-pass");
        // A single file passed with setData instead of clip data still goes through the import. An
        // empty file is refused with a toast and adds nothing.
        shadowOf(activity).receiveResult(pick(), Activity.RESULT_OK, new Intent().setData(file("empty.csv", "")));
        Screen.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("пустой"), "the refusal");
        assertEquals(3, site.animalsOf("u-keeper").size());
    }
}
