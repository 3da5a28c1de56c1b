/*
 * Robolectric tests of the reference sections reachable without signing in: the vet directory with
 * its search, filters and contact card, the clinic and online modes, the species catalog with
 * guides, the rescue list, and the path from an animal's weight warning into the directory. Links
 * the app opens are read back as started intents from the activity shadow. The "N из 3
 * специалистов" counter line is used to check how many entries each filter leaves.
 */
package ru.fenrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;

public class DirectoryTest extends AppTest {
    /**
     * Opens the directory from the signed-out start screen and waits until the full list of 3 is
     * counted.
     */
    private void vets() {
        launch();
        Screen.click(root(), "Найти врача без входа");
        waitFor("3 из 3 специалистов");
    }

    /**
     * The filter button's label changes with the active count ("Фильтры", "Фильтры · 1"), so the
     * first visible label starting with "Фильтры" is used. picker is the spinner's index in the
     * dialog. get() throws if no such label is shown.
     */
    private void filter(int picker, String choice) {
        Screen.click(root(), Screen.texts(root()).stream().filter(t -> t.startsWith("Фильтры")).findFirst().get());
        Screen.choose(Screen.dialogRoot(), picker, choice);
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Each call takes the next started activity off the shadow's queue, so each click is read back
     * once.
     */
    private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    @Test public void vetsWithoutSignInSearchFilterAndDetail() {
        vets();
        Screen.field(root(), "Фамилия, клиника, вид или специализация").setText("Волкова");
        Screen.idle();
        assertTrue(Screen.shows(root(), "1 из 3 специалистов"));
        Screen.field(root(), "Фамилия, клиника, вид или специализация").setText("");
        // Filters narrow the list step by step: snakes leave 2, Moscow leaves 1, and online leaves
        // none, which shows the empty-state text.
        filter(1, "змеи");
        assertTrue(Screen.shows(root(), "2 из 3 специалистов"));
        assertFalse(Screen.texts(root()).contains("Сергей Кузнецов"));
        filter(0, "Москва");
        assertTrue(Screen.shows(root(), "1 из 3 специалистов"));
        filter(2, "онлайн");
        assertTrue(Screen.shows(root(), "Никого не нашли"));
        Screen.click(root(), "Сбросить фильтры");
        // After the reset, the trust filter alone brings back Кузнецов, whom the snake filter had
        // hidden.
        filter(3, "Не рекомендуем");
        assertTrue(Screen.texts(root()).contains("Сергей Кузнецов"));
        assertTrue(Screen.shows(root(), "1 из 3 специалистов"));
        Screen.click(root(), "Фильтры · 1");
        Screen.dialogButton(AlertDialog.BUTTON_NEUTRAL);

        Screen.field(root(), "Фамилия, клиника, вид или специализация").setText("Петров");
        Screen.idle();
        Screen.click(root(), "Открыть карточку");
        assertTrue(Screen.shows(Screen.dialogRoot(), "Клиника Чешуя"));
        // Phone opens a dial intent. The Telegram handle becomes a t.me link, and the site button
        // opens the clinic's URL.
        Screen.click(Screen.dialogRoot(), "Позвонить · +7 495 000-11-22");
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        Screen.click(Screen.dialogRoot(), "Написать в Telegram · petrov_vet");
        assertEquals("https://t.me/petrov_vet", started().getDataString());
        Screen.click(Screen.dialogRoot(), "Открыть сайт");
        assertEquals("https://clinic.test/petrov", started().getDataString());
    }

    @Test public void clinicsAndOnlineModes() {
        vets();
        Screen.click(root(), "Клиники");
        assertTrue(Screen.texts(root()).contains("Экзотик Вет"));
        assertTrue(Screen.texts(root()).contains("Клиника Чешуя"));
        Screen.click(root(), "Онлайн-приём");
        assertTrue(Screen.texts(root()).contains("Елена Волкова"));
        assertFalse(Screen.texts(root()).contains("Игорь Петров"));
    }

    @Test public void speciesCatalogAndGuides() {
        launch();
        Screen.tab(root(), "Каталог");
        Screen.click(root(), "Виды");
        waitFor("Показано: ");
        // A Latin query finds the royal python and hides the corn snake.
        Screen.field(root(), "Название по-русски или латынью").setText("python");
        Screen.idle();
        assertTrue(Screen.texts(root()).contains("Королевский питон"));
        assertFalse(Screen.texts(root()).contains("Маисовый полоз"));
        Screen.click(root(), "Открыть гайд");
        waitFor("Где живёт");
        assertTrue(Screen.shows(root(), "Западная и Центральная Африка."));
        // Both the "← К списку" button and the system back close the guide and return to the list.
        Screen.click(root(), "← К списку");
        assertFalse(Screen.shows(root(), "Где живёт"));
        Screen.field(root(), "Название по-русски или латынью").setText("аксолотль");
        Screen.idle();
        Screen.click(root(), "Открыть гайд");
        waitFor("Озёра Мехико.");
        activity.onBackPressed();
        Screen.idle();
        assertFalse(Screen.shows(root(), "Озёра Мехико."));
        Screen.field(root(), "Название по-русски или латынью").setText("маисовый");
        Screen.idle();
        Screen.click(root(), "Открыть гайд");
        // The corn snake's guide shows "Not found" instead of guide sections.
        waitFor("Not found");

        Screen.click(root(), "Гайды");
        waitFor("Читать гайд");
        assertTrue(Screen.texts(root()).contains("Пятнистый эублефар"));
        // Guides are filtered by group: "змеи" hides the leopard gecko.
        Screen.field(root(), "Вид, латинское название или группа").setText("змеи");
        Screen.idle();
        assertFalse(Screen.texts(root()).contains("Пятнистый эублефар"));
        Screen.click(root(), "Читать гайд");
        waitFor("Влажность и вода");
    }

    @Test public void rescuesWithKindCityAndContact() {
        launch();
        Screen.tab(root(), "Каталог");
        Screen.click(root(), "Приюты");
        waitFor("Приют · Москва");
        assertTrue(Screen.shows(root(), "Волонтёры · Санкт-Петербург"));
        Screen.click(root(), "Позвонить");
        // The dial intent carries the number without spaces in its scheme-specific part.
        assertEquals("+79007778899", started().getData().getSchemeSpecificPart());
        // Searching by city hides the Moscow rescue. The remaining entry's "Написать" opens a
        // mailto link.
        Screen.field(root(), "Название, город или кого принимают").setText("Казань");
        Screen.idle();
        assertFalse(Screen.shows(root(), "Приют · Москва"));
        Screen.click(root(), "Написать");
        assertEquals("mailto:vera@foster.test", started().getDataString());
    }

    /**
     * Opening Луна shows a "Найти врача" action, which leads to the full directory for a signed-in
     * user.
     */
    @Test public void signedInWeightWarningOpensVets() {
        launchSignedIn("keeper@fenrerix.test", "keeper-pass");
        openAnimal("Луна");
        Screen.click(root(), "Найти врача");
        waitFor("3 из 3 специалистов");
    }
}
