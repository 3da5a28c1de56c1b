/*
 * Runs the vet's patient groups, the donor search and the owner's donor marking through the app's
 * screens against the seeded backend, then checks BackendClient's refusal for a phone-only animal
 * and DonorFilter's matching directly. The screen tests tell where an animal sits by comparing
 * indexes in Screen.texts, taking an animal listed before the second group's heading as part of
 * the first group. patients() is the shared entry point for the vet tests.
 */
package ru.fenrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VetTest extends AppTest {
    /**
     * Signs in as the seeded vet, opens the Patients tab and waits for the first group's heading
     * before any test reads the list.
     */
    private void patients() {
        launchSignedIn("vet@fenrerix.test", "vet-pass");
        Screen.tab(root(), "Пациенты");
        waitFor("На лечении");
    }

    @Test public void patientsMoveBetweenGroupsAndVisitCarriesVetName() {
        patients();
        List<String> texts = Screen.texts(root());
        // Луна comes before the second heading and Кеша after it, so in the seed Луна is in the
        // first group and Кеша is in the second.
        assertTrue(texts.indexOf("Луна") < texts.indexOf("Под наблюдением"));
        assertTrue(texts.indexOf("Кеша") > texts.indexOf("Под наблюдением"));
        // The backend sends an empty ownerName for an anonymous owner but still sends the owner's
        // city, which the row shows beside the anonymous label.
        assertTrue(texts.contains("Владелец анонимно · Тверь"));

        Screen.click(root(), "Открыть дневник");
        waitFor("История");
        Screen.find(root(), "Кровь");
        Screen.click(root(), "Паспорт");
        // card adds the owner's name and phone for the vet role and blanks the name only for an
        // anonymous owner, so this owner's name and phone both show.
        assertTrue(Screen.shows(root(), "Анна Смирнова"));
        assertTrue(Screen.shows(root(), "+7 900 111-22-33"));
        Screen.click(root(), "Дневник");
        Screen.click(root(), "Приём");
        // When a vet adds the visit, the backend stores the vet's full name on the event, and the
        // history row shows it after " · ".
        Screen.field(Screen.dialogRoot(), "Заключение приёма").setText("Здорова");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("Здорова");
        assertTrue(Screen.texts(root()).stream().anyMatch(t -> t.endsWith(" · Игорь Петров")));
        // Back leaves the diary before the Patients tab is opened again.
        activity.onBackPressed();
        Screen.idle();

        Screen.tab(root(), "Пациенты");
        waitFor("Под наблюдение");
        // Moving Луна under watch leaves the first group empty. Луна then sits after the second
        // heading beside Кеша, so two buttons offer the move back to treatment.
        Screen.click(root(), "Под наблюдение");
        waitFor("Список пуст.");
        texts = Screen.texts(root());
        assertTrue(texts.indexOf("Луна") > texts.indexOf("Под наблюдением"));
        assertEquals(2, texts.stream().filter("На лечение"::equals).count());
    }

    @Test public void donorsSearchFilterAndSummary() {
        patients();
        Screen.click(root(), "Доноры · поиск");
        waitFor("Бородатая агама");
        assertTrue(Screen.texts(root()).contains("Пятнистый эублефар"));
        // A search for Тверь hides «Пятнистый эублефар», whose row does not match that text.
        Screen.field(root(), "Вид, город или район").setText("Тверь");
        Screen.idle();
        assertFalse(Screen.texts(root()).contains("Пятнистый эублефар"));
        Screen.field(root(), "Вид, город или район").setText("");
        Screen.click(root(), "Фильтры доноров");
        // A 500 g minimum above a 100 g maximum is refused with a toast, and the dialog stays open
        // for correction.
        Screen.field(Screen.dialogRoot(), "Вес от, г").setText("500");
        Screen.field(Screen.dialogRoot(), "Вес до, г").setText("100");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Проверьте диапазон веса и число дней", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Clearing the minimum keeps the 100 g maximum alongside the chosen availability. With
        // both applied, «Бородатая агама» drops out while the remaining donor can still be opened.
        Screen.field(Screen.dialogRoot(), "Вес от, г").setText("");
        Screen.choose(Screen.dialogRoot(), 4, "Не приостановлено");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Screen.texts(root()).contains("Бородатая агама"));
        Screen.click(root(), "О доноре");
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("Вид: Пятнистый эублефар"));
    }

    /**
     * The owner marks Луна as a donor. The backend saves the flag and returns the gaps that keep
     * the animal out of the vets' donor list, and the app shows them in a dialog titled as saved.
     */
    @Test public void ownerMarksDonorAndIsToldTheGaps() throws Exception {
        launchSignedIn("keeper@fenrerix.test", "keeper-pass");
        openAnimal("Луна");
        Screen.click(root(), "Паспорт");
        Screen.click(root(), "Использовать как донора");
        ((CheckBox) Screen.find(Screen.dialogRoot(), "Использовать как донора")).setChecked(true);
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        // The title check tells the result dialog apart from the marking dialog that was opened
        // before it.
        Screen.until(() -> ShadowDialog.getLatestDialog() != null && "Пометка сохранена".contentEquals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()), "the gaps");
        // donorGaps checks city before district, so an animal missing both lists them in that
        // order; on screen the gaps are separated by "; ".
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("город; район"));
        assertTrue(site.animal(2).getBoolean("donor"));
        waitFor("Используется как донор");
    }

    @Test public void phoneOnlyAnimalIsRefusedBeforeAnyRequest() throws Exception {
        // keepOnPhone removes animal 1 from the backend, as the null read confirms, and returns
        // the id kept on the phone.
        BackendClient backend = keeperBackend();
        long local = backend.keepOnPhone(1);
        assertNull(site.animal(1));
        // With the server stopped, any request would fail to connect, so getting the donor refusal
        // message shows that setDonor turns down a phone-only animal without contacting the
        // backend.
        site.stop();
        IllegalStateException refusal = assertThrows(IllegalStateException.class, () -> backend.setDonor(local, true, false));
        assertTrue(refusal.getMessage().startsWith("Донорская база доступна только животным в общей базе."));
        // resume serves again on the same port with the same state.
        site.resume();
    }

    @Test public void donorFilterRules() {
        // A taxon of «рептилии» accepts an animal whose second argument is «ящерицы».
        DonorFilter filter = new DonorFilter();
        filter.taxon = "рептилии";
        assertTrue(filter.matches("Агама", "ящерицы", "Тверь", "Центр", "самец", true, 400, null));
        // With a 300–500 g range, an unknown weight (NaN) and 501 g are both refused, while 400 g
        // passed above.
        filter.minWeight = 300.0;
        filter.maxWeight = 500.0;
        assertFalse(filter.matches("Агама", "ящерицы", "Тверь", "Центр", "самец", true, Double.NaN, null));
        assertFalse(filter.matches("Агама", "ящерицы", "Тверь", "Центр", "самец", true, 501, null));
        // «active» refuses this animal, which passes once availability is «paused».
        filter.availability = "active";
        assertFalse(filter.matches("Агама", "ящерицы", "Тверь", "Центр", "самец", true, 400, null));
        filter.availability = "paused";
        // Under «paused» with minDays 30, a null day count fails and exactly 30 passes, so the
        // bound is inclusive.
        filter.minDays = 30;
        assertFalse(filter.matches("Агама", "ящерицы", "Тверь", "Центр", "самец", true, 400, null));
        assertTrue(filter.matches("Агама", "ящерицы", "Тверь", "Центр", "самец", true, 400, 30));
        // A city filter of lower-case «тверь» does not match «Тверь».
        filter.city = "тверь";
        assertFalse(filter.matches("Агама", "ящерицы", "Тверь", "Центр", "самец", true, 400, 30));
        // After clear, the weight and day limits are gone: the query «центр» matches the district
        // «Центр» regardless of case, with an empty taxon, no weight and no day count.
        filter.clear();
        filter.query = "центр";
        assertTrue(filter.matches("Агама", "", "Тверь", "Центр", "", false, Double.NaN, null));
    }
}
