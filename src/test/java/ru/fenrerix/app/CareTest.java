/*
 * UI tests of the care round on the "Сегодня" tab. They cover due-task counts, marking feedings
 * and problems, care plans and their interval limits, and team invitations among the keeper,
 * helper and admin accounts. day(offset) formats a date relative to now, so expected texts match
 * what the screen shows. Backend state is checked through site.eventsOf and call.
 */
package ru.fenrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class CareTest extends AppTest {
    private static String day(int offset) {
        // Shifts now by offset times AnimalInsights.DAY milliseconds; for example, day(-3) is the
        // date three days ago. Locale.US fixes the digits of the yyyy-MM-dd text.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offset * AnimalInsights.DAY));
    }

    private void today(String email, String password) {
        launchSignedIn(email, password);
        waitFor("Сегодня");
        // The tab label carries a count, such as "Сегодня 2", so the tab is found by its prefix.
        Screen.tab(root(), Screen.texts(root()).stream().filter(t -> t.startsWith("Сегодня")).findFirst().get());
        waitFor("Обход на сегодня");
    }

    private void save(String hint, String value, int button) {
        Screen.field(Screen.dialogRoot(), hint).setText(value);
        Screen.dialogButton(button);
    }

    @Test public void todayCountsGroupsAndOpensAnimal() {
        launchSignedIn("keeper@fenrerix.test", "keeper-pass");
        waitFor("2 к выполнению");
        assertTrue(Screen.texts(root()).contains("Сегодня 2"));
        // The home summary line opens the same round.
        Screen.click(root(), "2 к выполнению");
        waitFor("Обход на сегодня");
        assertTrue(Screen.texts(root()).contains("Коллекция Анны · Стеллаж А"));
        assertTrue(Screen.texts(root()).contains("Коллекция Анны · Стеллаж Б"));
        // The overdue exam shows the date three days back.
        assertTrue(Screen.texts(root()).contains("Осмотр · просрочено с " + day(-3)));
        assertTrue(Screen.texts(root()).contains("Кормление · сегодня"));
        Screen.click(root(), "Луна");
        waitFor("История");
        assertTrue(Screen.texts(root()).contains("Луна"));
    }

    @Test public void markingDoneFeedingAndProblem() throws Exception {
        today("keeper@fenrerix.test", "keeper-pass");
        Screen.click(root(), "Покормил");
        save("Чем кормили", "", AlertDialog.BUTTON_POSITIVE);
        // An empty food field is refused, and the dialog stays open for the next input.
        assertEquals("Укажите, что предлагали", Screen.field(Screen.dialogRoot(), "Чем кормили").getError().toString());
        save("Чем кормили", "Сверчки", AlertDialog.BUTTON_POSITIVE);
        waitFor("1 к выполнению");
        assertTrue(Screen.texts(root()).contains("Сегодня 1"));
        // The feeding is stored as animal 1's fourth event, of kind "feeding". The next date is 7
        // days on, and either wording is accepted.
        assertEquals(4, site.eventsOf(1).size());
        assertEquals("feeding", site.eventsOf(1).get(3).getString("kind"));
        assertTrue(Screen.shows(root(), "Следующий раз: " + day(7)) || Screen.shows(root(), "следующий раз " + day(7)));

        Screen.click(root(), "Отметить");
        // The neutral button records a problem, and an empty comment is refused.
        save("Результат или комментарий", "", AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Опишите проблему", Screen.field(Screen.dialogRoot(), "Результат или комментарий").getError().toString());
        save("Результат или комментарий", "Остатки старой кожи", AlertDialog.BUTTON_NEUTRAL);
        // The open-problem count reaching 2 means one problem was already open before this one.
        waitFor("Открытые проблемы · 2");
        assertTrue(Screen.shows(root(), "На сегодня всё отмечено."));

        Screen.click(root(), "Закрыть проблему");
        save("Как решили проблему", "", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Укажите решение", Screen.field(Screen.dialogRoot(), "Как решили проблему").getError().toString());
        save("Как решили проблему", "Заменили лампу", AlertDialog.BUTTON_POSITIVE);
        waitFor("Открытые проблемы · 1");
    }

    @Test public void plansAddWithinRangeAndStop() {
        today("keeper@fenrerix.test", "keeper-pass");
        waitFor("Все планы · 3");
        Screen.click(root(), "+ План ухода");
        // Spinner 0 picks the animal and spinner 1 the kind of care.
        Screen.choose(Screen.dialogRoot(), 0, "Тортилла · Коллекция Анны");
        Screen.choose(Screen.dialogRoot(), 1, "Опрыскивание");
        // Intervals of 0 and 366 are both refused, so the accepted range is 1 to 365.
        save("Интервал, дней", "0", AlertDialog.BUTTON_POSITIVE);
        assertEquals("От 1 до 365 дней", Screen.field(Screen.dialogRoot(), "Интервал, дней").getError().toString());
        save("Интервал, дней", "366", AlertDialog.BUTTON_POSITIVE);
        assertEquals("От 1 до 365 дней", Screen.field(Screen.dialogRoot(), "Интервал, дней").getError().toString());
        save("Интервал, дней", "3", AlertDialog.BUTTON_POSITIVE);
        waitFor("Все планы · 4");
        assertTrue(Screen.texts(root()).contains("Тортилла · Опрыскивание"));
        // The new plan is due today, which raises the due count from 2 to 3.
        waitFor("3 к выполнению");
        // The new plan is due today; its row («Вольер») comes first.
        Screen.click(root(), "Отметить");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("2 к выполнению");
        // After marking, the next date is 3 days on, matching the interval.
        assertTrue(Screen.shows(root(), "Каждые 3 дн. · следующий раз " + day(3)));
        Screen.click(root(), "Остановить план");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor("Все планы · 3");
    }

    @Test public void invitedUserAcceptsAndSeesTheRound() {
        // The helper sees the keeper's invitation, and no tasks, until accepting it.
        today("helper@fenrerix.test", "helper-pass");
        waitFor("Приглашения");
        assertTrue(Screen.texts(root()).contains("Коллекция Анны · keeper"));
        assertTrue(Screen.shows(root(), "0 к выполнению"));
        Screen.click(root(), "Принять");
        waitFor("2 к выполнению");
        assertFalse(Screen.texts(root()).contains("Приглашения"));
        // A care-team member gets the care quick buttons, as in «Другая запись».
        Screen.click(root(), "Гоша");
        waitFor("История");
        // find throws when the text is missing, so this line is itself the check for the feed
        // button.
        Screen.find(root(), "Покормить");
        assertFalse(Screen.texts(root()).contains("Приём"));
    }

    @Test public void teamInviteRevokeAndDecline() throws Exception {
        launchSignedIn("keeper@fenrerix.test", "keeper-pass");
        Screen.tab(root(), "Аккаунт");
        waitFor("Мария Орлова · keeper · invited");
        Screen.click(root(), "Пригласить сотрудника");
        // An address without "@" is refused with the email error.
        save("Почта зарегистрированного пользователя", "admin.fenrerix.test", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Укажите почту", Screen.field(Screen.dialogRoot(), "Почта зарегистрированного пользователя").getError().toString());
        // Spinner 1 sets the invited role to administrator.
        Screen.choose(Screen.dialogRoot(), 1, "Администратор");
        save("Почта зарегистрированного пользователя", "admin@fenrerix.test", AlertDialog.BUTTON_POSITIVE);
        waitFor("Ольга Админ · admin · invited");
        // The first revoke button belongs to the existing member; the admin's invitation stays
        // pending for the decline below.
        Screen.click(root(), "Отозвать доступ");
        Screen.dialogButton(AlertDialog.BUTTON_POSITIVE);
        Screen.until(() -> !Screen.shows(root(), "Мария Орлова"), "the member to go");

        // Switches to the admin, who declines that invitation.
        chooseAccount("+ Добавить аккаунт");
        signIn("admin@fenrerix.test", "admin-pass");
        Screen.tab(root(), Screen.texts(root()).stream().filter(t -> t.startsWith("Сегодня")).findFirst().get());
        waitFor("Коллекция Анны · admin");
        Screen.click(root(), "Отклонить");
        Screen.until(() -> !Screen.shows(root(), "Приглашения"), "the invitation to go");
        // call uses the admin's token, so the backend's invitation list for that account must be
        // empty.
        assertEquals(0, new JSONObject(call("GET", "/api/mobile/v1/care/team", null).toString()).getJSONArray("invitations").length());
    }

    @Test public void phoneOnlyAnimalGetsNoPlan() throws Exception {
        // Needs no screen. An animal added with phoneOnly true gets a local id, and addCarePlan
        // refuses it with an IllegalStateException.
        BackendClient backend = keeperBackend();
        long local = backend.addAnimal(new JSONObject().put("nickname", "Тихоня").put("species", "Аксолотль").put("phoneOnly", true));
        IllegalStateException refusal = assertThrows(IllegalStateException.class, () -> backend.addCarePlan(local, "Осмотр", "", 7));
        assertEquals("Обход и команда ухода работают только для животных в общей базе.", refusal.getMessage());
    }
}
