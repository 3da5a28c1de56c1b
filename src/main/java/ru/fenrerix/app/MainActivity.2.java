package ru.fenrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int FOREST = Color.rgb(28, 61, 48);
    private static final int INK = Color.rgb(34, 45, 39);
    private static final int MUTED = Color.rgb(103, 113, 106);
    private static final int BRONZE = Color.rgb(145, 104, 54);
    private static final int LINE = Color.rgb(223, 222, 210);
    private static final int SURFACE = Color.rgb(255, 253, 248);

    private BackendClient backend;
    private SessionVault vault;
    private SocialLogin socialLogin;
    /**
     * Tasks on this executor run one at a time, in the order they were submitted.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private LinearLayout content;
    private JSONArray animals = new JSONArray();
    private JSONObject patients = new JSONObject();
    private JSONObject profile = new JSONObject();
    private JSONObject directory;
    private JSONArray speciesGuides;
    private JSONArray rescues;
    private volatile SpeciesCatalog speciesCatalog;
    private JSONObject selectedGuide;
    private JSONObject careTeam;
    private JSONObject care;
    private JSONObject animal;
    private Bitmap animalPhoto;
    private JSONArray events = new JSONArray();
    private JSONArray measurements = new JSONArray();
    private long animalId = -1;
    private boolean loading;
    private boolean addingAccount;
    private long homeRequestedAt;
    private long directoryRequestedAt;
    private long guidesRequestedAt;
    private long rescuesRequestedAt;
    private long speciesRequestedAt;
    private long animalRequestedAt;
    private int section;
    private int animalSection;
    private String error = "";

    /**
     * Bundles the three home responses so one background call can return them together.
     */
    private static final class Home {
        final JSONArray animals;
        final JSONObject patients;
        final JSONObject profile;
        Home(JSONArray animals, JSONObject patients, JSONObject profile) {
            this.animals = animals; this.patients = patients; this.profile = profile;
        }
    }

    /**
     * Bundles one animal's record, events, measurements and optional photo into a single
     * background result.
     */
    private static final class AnimalData {
        final JSONObject animal;
        final JSONArray events;
        final JSONArray measurements;
        final Bitmap photo;
        AnimalData(JSONObject animal, JSONArray events, JSONArray measurements, Bitmap photo) {
            this.animal = animal; this.events = events; this.measurements = measurements; this.photo = photo;
        }
    }

    private void showAccountSwitcher() {
        List<AccountBook.Account> accounts = vault.accounts();
        AccountBook.Account active = vault.active();
        // One extra slot holds the "add account" entry, which always sits at index
        // accounts.size().
        String[] labels = new String[accounts.size() + 1];
        for (int i = 0; i < accounts.size(); i++) {
            AccountBook.Account account = accounts.get(i);
            labels[i] = (active != null && account.id.equals(active.id) ? "✓ " : "")
                + account.title()
                + (account.email.isEmpty() || account.email.equals(account.title()) ? "" : "\n" + account.email)
                + (account.token.isEmpty() ? " · требуется вход" : "");
        }
        labels[accounts.size()] = "+ Добавить аккаунт";
        new AlertDialog.Builder(this).setTitle("Ваши аккаунты")
            .setItems(labels, (dialog, choice) -> {
                // This index maps to that extra entry. Every lower index is a saved account in
                // list order.
                if (choice == accounts.size()) {
                    resetAccountView();
                    addingAccount = true;
                    render();
                    return;
                }
                try {
                    vault.select(accounts.get(choice).id);
                    addingAccount = false;
                    resetAccountView();
                    render();
                    // The home screen is reloaded only when the vault returns a token for the
                    // newly selected account.
                    if (vault.read() != null) refreshHome();
                } catch (Exception failure) {
                    Toast.makeText(this, "Не удалось переключить аккаунт", Toast.LENGTH_LONG).show();
                }
            })
            .setNegativeButton("Закрыть", null)
            .show();
    }

    private void signOutCurrent() {
        new AlertDialog.Builder(this).setTitle("Выйти из этого аккаунта?")
            .setMessage("Он будет удалён с устройства. Остальные сохранённые аккаунты останутся.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Выйти", (dialog, choice) -> {
                // The token is read before the account is removed, because once removeActive has
                // run the vault no longer holds this account, and the server sign-out below must
                // use this session.
                String token = vault.read();
                try {
                    vault.removeActive();
                    addingAccount = false;
                    resetAccountView();
                    render();
                    // The server sign-out runs only after the account is gone from the device, and
                    // its failure is ignored. A network error therefore never brings the account
                    // back or blocks the local sign-out.
                    network.execute(() -> {
                        try { backend.withSession(token, () -> { backend.signOut(); return null; }); }
                        catch (Exception ignored) {}
                    });
                } catch (Exception failure) {
                    Toast.makeText(this, "Не удалось удалить аккаунт с устройства", Toast.LENGTH_LONG).show();
                }
            })
            .show();
    }

    private void refreshHome() {
        // elapsedRealtime is monotonic and ignores wall-clock changes, so these request times stay
        // comparable.
        homeRequestedAt = SystemClock.elapsedRealtime();
        work(() -> new Home(backend.animals(), backend.patients(), backend.profile()), home -> {
            animals = home.animals; patients = home.patients; profile = home.profile;
            // A failure to store the display name is ignored so the freshly loaded home data is
            // still applied.
            try { vault.describeActive(profile.optString("fullName")); } catch (Exception ignored) {}
            // Care data is fetched only on the first successful home load. Later home refreshes
            // keep the existing dashboard.
            if (care == null) refreshCare();
        });
    }

    private void loadDirectory() {
        directoryRequestedAt = SystemClock.elapsedRealtime();
        work(backend::directory, result -> directory = result);
    }

    private void loadGuides() {
        guidesRequestedAt = SystemClock.elapsedRealtime();
        work(backend::speciesGuides, result -> speciesGuides = result);
    }

    private void loadRescues() {
        rescuesRequestedAt = SystemClock.elapsedRealtime();
        work(backend::rescues, result -> rescues = result);
    }

    private void loadSpeciesCatalog() {
        speciesRequestedAt = SystemClock.elapsedRealtime();
        work(() -> new SpeciesCatalog(backend.speciesCatalog()), result -> speciesCatalog = result);
    }

    private void openGuide(String latin) {
        work(() -> backend.speciesGuide(latin), result -> selectedGuide = result);
    }

    private void refreshCare() {
        work(() -> {
            try {
                return new JSONObject()
                    .put("dashboard", backend.careDashboard())
                    .put("team", backend.careTeam());
            } catch (UnsupportedOperationException unavailable) {
                return new JSONObject()
                    .put("dashboard", new JSONObject().put("unavailable", true))
                    .put("team", new JSONObject());
            }
        }, result -> {
            care = result.optJSONObject("dashboard");
            careTeam = result.optJSONObject("team");
        });
    }

    private void openAnimal(long id) {
        animalRequestedAt = SystemClock.elapsedRealtime();
        // The previous animal's data and photo are cleared first, so they are never shown under
        // the newly opened id.
        animalId = id; animalSection = 0; animal = null; animalPhoto = null; refreshAnimal();
    }

    /**
     * A missing or failing photo becomes null, so the rest of the animal card still loads instead
     * of the whole AnimalData request failing.
     */
    private Bitmap safeAnimalPhoto(long id) {
        try { return backend.animalPhoto(id); }
        catch (Exception inaccessible) { return null; }
    }

    private void refreshAnimal() {
        animalRequestedAt = SystemClock.elapsedRealtime();
        // The id is copied at request time so the result handler can tell whether another animal
        // was opened while this one was loading.
        long id = animalId;
        work(() -> new AnimalData(backend.animal(id), backend.events(id), backend.measurements(id), safeAnimalPhoto(id)), data -> {
            // Drop results for an animal that is no longer open.
            if (animalId == id) {
                animal = data.animal; events = data.events; measurements = data.measurements; animalPhoto = data.photo;
            }
        });
    }

    private void showError() {
        if (loading) {
            content.addView(label("Загружаю…", 14, MUTED, false));
            gap(content, 12);
        }
        if (!error.isEmpty()) card(content).addView(label(error, 14, BRONZE, true));
    }

    private EditText input(String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint); field.setInputType(type); field.setTextSize(16); field.setTextColor(INK);
        field.setHintTextColor(MUTED); field.setPadding(dp(14), dp(12), dp(14), dp(12));
        field.setMinHeight(dp(52));
        GradientDrawable normal = background(SURFACE, 10); normal.setStroke(dp(1), LINE);
        GradientDrawable focused = background(SURFACE, 10); focused.setStroke(dp(2), FOREST);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching state set. The empty set matches every state,
        // so it must stay after the focused entry or focus would never show.
        states.addState(new int[] { android.R.attr.state_focused }, focused);
        states.addState(new int[] {}, normal);
        field.setBackground(states);
        field.setSingleLine(true);
        return field;
    }

    private EditText formField(LinearLayout form, String title, String value, boolean multiline) {
        form.addView(label(title, 13, MUTED, true));
        EditText field = input(title, InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        field.setText(value);
        // input() always makes the field single-line, so multiline fields must undo that after it
        // returns.
        if (multiline) { field.setSingleLine(false); field.setMinLines(2); }
        form.addView(field); gap(form, 9); return field;
    }

    private void showLogin() {
        LinearLayout welcome = column();
        welcome.setGravity(Gravity.CENTER_HORIZONTAL);
        welcome.addView(new BrandArtworkView(this, true), new LinearLayout.LayoutParams(dp(104), dp(112)));
        gap(welcome, 16);
        TextView welcomeTitle = label("Забота начинается\nс внимания", 30, FOREST, true);
        welcomeTitle.setGravity(Gravity.CENTER);
        welcome.addView(welcomeTitle);
        gap(welcome, 10);
        TextView welcomeText = label("Дневники питомцев и помощь герпетологов — всегда под рукой.", 14, MUTED, false);
        welcomeText.setGravity(Gravity.CENTER); welcome.addView(welcomeText);
        content.addView(welcome); gap(content, 24);

        LinearLayout form = card(content);
        form.addView(label(addingAccount ? "Добавить аккаунт" : "Войти в Террариус", 23, FOREST, true));
        gap(form, 12);
        form.addView(button("Войти через Яндекс ID", false, () -> startSocial("yandex")));
        form.addView(button("Войти через VK ID", false, () -> startSocial("vk")));
        form.addView(label("Впервые здесь? Аккаунт создастся при входе через Яндекс или VK. Продолжая, вы принимаете условия сайта и политику конфиденциальности.", 12, MUTED, false));
        form.addView(button("Условия и конфиденциальность", false, () -> {
            // ACTION_VIEW throws when no app can open the link. The handler shows that as an error
            // message instead of crashing.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://petcare.example/privacy"))); }
            catch (Exception noBrowser) { error = "Не удалось открыть браузер"; render(); }
        }));
        gap(form, 5);
        form.addView(label("Используйте аккаунт сайта petcare.example", 12, MUTED, false));
        gap(form, 18);
        EditText email = input("Почта", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = input("Пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AccountBook.Account saved = vault.active();
        // The last used email is prefilled only when signing in again, not when adding a second
        // account.
        if (!addingAccount && saved != null) email.setText(saved.email);
        TextView emailLabel = label("Электронная почта", 12, MUTED, true);
        // Views built in code have no id, and setLabelFor needs one to link the label to the field
        // for accessibility.
        email.setId(View.generateViewId());
        emailLabel.setLabelFor(email.getId());
        form.addView(emailLabel);
        gap(form, 6);
        form.addView(email);
        gap(form, 14);
        TextView passwordLabel = label("Пароль", 12, MUTED, true);
        password.setId(View.generateViewId());
        passwordLabel.setLabelFor(password.getId());
        form.addView(passwordLabel);
        gap(form, 6);
        form.addView(password); gap(form, 18);
        form.addView(button("Войти", true, () -> {
            // While a request is running, this ignores repeated taps so a second sign-in is not
            // sent.
            if (loading) return;
            // Only the address is trimmed, because spaces can be part of a password.
            String address = email.getText().toString().trim(); String secret = password.getText().toString();
            if (address.isEmpty() || secret.isEmpty()) { Toast.makeText(this, "Укажите почту и пароль", Toast.LENGTH_SHORT).show(); return; }
            work(() -> backend.signIn(address, secret), account -> {
                try {
                    vault.save(account); socialLogin.clear(); addingAccount = false; resetAccountView(); section = 0; refreshHome();
                } catch (Exception storage) { error = "Не удалось сохранить аккаунт. Попробуйте ещё раз."; }
            });
        }));
        if (addingAccount) { gap(form, 8); form.addView(button("Вернуться к прежнему аккаунту", false, () -> { addingAccount = false; resetAccountView(); render(); if (vault.read() != null) refreshHome(); })); }
        gap(content, 12);
        // The directory is fetched once, on first opening without sign-in. Later visits reuse it.
        content.addView(button("Найти врача без входа", false, () -> { section = 2; render(); if (directory == null) loadDirectory(); }));
        content.addView(button("Проверить обновления приложения", false, this::showUpdates));
        showError();
    }
}
