/*
 * Builds the whole interface of one activity in code. Every state change ends in render(), which
 * throws away the view tree and rebuilds three parts: the header, the screen chosen by section,
 * animalId and directoryMode, and the bottom navigation, all drawn from cached JSON fields.
 * Backend calls go through work(). It queues them on one background thread and applies each result
 * on the UI thread only while the account generation captured at the call still holds.
 * resetAccountView advances that generation and wipes per-account data when the account changes or
 * the session expires. A two-thread pool loads doctor photos, reads import files and decodes
 * picked photos.
 */
package ru.fenrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Five minutes in milliseconds. onResume reloads the open animal, or otherwise the home data,
     * once its last request is at least this old.
     */
    private static final long LIVE_REFRESH_MS = 300000L;
    private static final String PHONE_ONLY_WARNING = "После подтверждения данные будут храниться только в памяти этого телефона и не будут передаваться в общую базу.\n\nВы лишаетесь онлайн-преимуществ:\n• ветеринар не увидит дневник и не сможет вести приём\n• животное нельзя отметить донором\n• команда ухода и обход на сегодня его не включают\n• на сайте и на другом телефоне этих записей не будет\n• если удалить приложение или потерять телефон, восстановить их будет негде";
    /**
     * Request codes for startActivityForResult. onActivityResult tells the photo picker and the
     * import picker apart by these codes, and uses 501 for the admin screen.
     */
    private static final int PICK_ANIMAL_PHOTO = 410;
    private static final int PICK_IMPORT = 411;
    /**
     * One hour. The vet directory, species catalog, guides and shelters change rarely, so onResume
     * reloads them only after this long.
     */
    private static final long REFERENCE_REFRESH_MS = 3600000L;
    /**
     * Shared palette for every view built below. The ripple colours in button() and in the
     * navigation are FOREST's RGB at a low alpha.
     */
    private static final int FOREST = Color.rgb(28, 61, 48), PAPER = Color.rgb(255, 250, 241), INK = Color.rgb(34, 45, 39), MUTED = Color.rgb(103, 113, 106), BRONZE = Color.rgb(145, 104, 54), SAGE = Color.rgb(237, 240, 230), LINE = Color.rgb(223, 222, 210), SURFACE = Color.rgb(255, 253, 248);
    /**
     * network is a single thread, so backend calls queued through work() run one at a time in the
     * order they were issued. root and content are replaced on every render(), and each screen
     * builder adds its views to content.
     */
    private SessionVault vault; private BackendClient backend; private SocialLogin socialLogin; private final ExecutorService network=Executors.newSingleThreadExecutor(); private LinearLayout root, content;
    /**
     * loading mirrors pendingRequests > 0; it blocks double submits and shows the loading line.
     * error is the text showError() prints and is cleared when each work() call starts.
     * exchangingSocial blocks a second social exchange. addingAccount shows the login form while
     * the current account stays stored.
     */
    private boolean loading, exchangingSocial, addingAccount; private int pendingRequests; private String error = "";
    /**
     * Advanced by resetAccountView and onDestroy. work(), import reading and photo picks capture
     * it before going off-thread and drop their result if it has moved since.
     */
    private final SessionGeneration accountGeneration = new SessionGeneration();
    private JSONArray animals = new JSONArray();
    /**
     * Per-account data from the last home refresh and the open animal card. animalId is -1 while
     * no card is open, and render() picks the animal screen for any other value.
     */
    private JSONObject patients = new JSONObject(), profile = new JSONObject(); private JSONArray events = new JSONArray(); private long animalId = -1;
    private JSONArray measurements = new JSONArray();
    /**
     * elapsedRealtime stamps of the last home request. The value 0 means never requested, which
     * stale() treats as stale.
     */
    private long homeRequestedAt;
    private long animalRequestedAt;
    /**
     * Files packed by packImport, held between the preview request and the user's confirmation.
     * Cleared after a successful commit and on account reset.
     */
    private JSONArray pendingImport;
    private JSONObject animal;
    private Bitmap animalPhoto;
    /**
     * care holds the dashboard (due tasks, issues, plans, animals) and careTeam the collections,
     * members and invitations. Both are replaced together by refreshCare and setCareData.
     */
    private JSONObject care;
    private JSONObject careTeam;
    private JSONObject directory;
    /**
     * 0 vets, 1 clinics, 2 vets offering online visits, 3 species catalog, 4 guides, 5 shelters.
     * Not reset with the account, because the directory is shown without sign-in too.
     */
    private int directoryMode;
    private long directoryRequestedAt;
    private JSONArray donors;
    private long guidesRequestedAt;
    /**
     * Account generation captured when the photo picker was opened. onActivityResult ignores a
     * photo picked for an account that is no longer current.
     */
    private long photoSelectionGeneration;
    private JSONArray rescues;
    private long rescuesRequestedAt;
    /**
     * Callbacks of the open add-animal dialog, called for a picked photo or its error. Set when
     * the picker launches and nulled when that dialog is dismissed, so a late result has nowhere
     * to go.
     */
    private Consumer<JSONObject> selectedAnimalPhoto;
    private Consumer<String> selectedAnimalPhotoError;
    /**
     * An open guide. When set, the species and guide modes draw it in place of their lists until
     * back or the list button clears it.
     */
    private JSONObject selectedGuide;
    private boolean showingDonors;
    /**
     * volatile because the startup thread and loadSpeciesCatalog's result replace it while the UI
     * thread reads it. Stays null until the first catalog is ready.
     */
    private volatile SpeciesCatalog speciesCatalog;
    private JSONArray speciesGuides;
    private long speciesRequestedAt;
    /**
     * Bottom-navigation screen, matching the names array in render(): 0 animals, 1 patients, 2
     * catalog, 3 account, 4 today, 5 admin. animalSection picks the diary, passport or charts tab
     * of an open card.
     */
    private int section = 0;
    private int animalSection = 0;
    private final DirectoryFilter directoryFilter = new DirectoryFilter();
    /**
     * How many directory and species rows are drawn. Each "Показать ещё" tap adds 30; a new query,
     * new filters or a mode switch put it back to 30.
     */
    private int directoryLimit = 30;
    private int speciesLimit = 30;
    private final AnimalFilter animalFilter = new AnimalFilter();
    private final DonorFilter donorFilter = new DonorFilter();
    /**
     * Separate two-thread pool for doctor photos, import file reading and picked-photo decoding.
     * These jobs never wait behind the queued backend calls on network.
     */
    private final ExecutorService photoNetwork = Executors.newFixedThreadPool(2);
    /**
     * Holds up to 4,194,304 bytes (4 MiB) of decoded doctor photos, keyed by source URL. Entries
     * used least recently are evicted first.
     */
    private final LruCache<String, Bitmap> doctorPhotos = new LruCache<String, Bitmap>(4194304) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Measuring each bitmap by its byte count makes the cache limit a byte budget rather
            // than an entry count.
            return bitmap.getByteCount();
        }
    };

    @Override public void onCreate(Bundle s) {
        // Status and navigation bars take the page colour, so the dark-icon flags below are needed
        // to keep their icons visible.
        super.onCreate(s); getWindow().setStatusBarColor(PAPER); getWindow().setNavigationBarColor(PAPER);
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // Dark navigation-bar icons exist from API 26. Older versions darken only the status-bar
        // icons.
        if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        // From API 33 back gestures reach handleBack through this callback. onBackPressed routes
        // there as well, so both paths behave the same.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        // The session store, the backend client that uses it, and the social login helper must
        // exist before the first render, which reads the vault.
        vault = new SessionVault(this); backend = new BackendClient(vault, this); socialLogin = new SocialLogin(this);
        // The bundled species catalog is built on its own thread so the first render is not held
        // up. Until it is ready, speciesCatalog stays null and the species screen polls for it.
        new Thread(() -> {
            try { speciesCatalog = new SpeciesCatalog(getApplicationContext()); }
            catch (Exception e) {} // the catalog simply stays unavailable
        }, "species-catalog").start();
        // Drawn before any data arrives: the login screen without a session, otherwise an empty
        // collection with the loading line once refreshHome starts.
        render();
        // A launch from the login callback link starts the token exchange instead of a home load.
        // With a stored session and no callback, home data is fetched.
        if (SocialLogin.isCallback(getIntent().getData())) receiveSocial(getIntent()); else if (vault.read() != null) refreshHome();
    }
    /**
     * setIntent keeps getIntent() pointing at the newest intent. A callback that arrives while the
     * activity is already running starts the exchange here rather than in onCreate.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (SocialLogin.isCallback(intent.getData())) receiveSocial(intent); }
    @Override protected void onResume() {
        super.onResume();
        // Nothing is refreshed while requests are pending, so returning to the app mid-load does
        // not queue duplicates.
        if (backend == null || loading) return;
        // An open animal is refreshed instead of the home data, not in addition to it.
        if (animalId != -1 && stale(animalRequestedAt, LIVE_REFRESH_MS)) refreshAnimal();
        else if (vault.read() != null && stale(homeRequestedAt, LIVE_REFRESH_MS)) refreshHome();
        // The list behind the visible directory mode is checked on its own, and only on the
        // catalog screen with no animal open.
        if (section == 2 && animalId == -1) {
            if (directoryMode <= 2 && stale(directoryRequestedAt, REFERENCE_REFRESH_MS)) loadDirectory();
            else if (directoryMode == 3 && stale(speciesRequestedAt, REFERENCE_REFRESH_MS)) loadSpeciesCatalog();
            else if (directoryMode == 4 && stale(guidesRequestedAt, REFERENCE_REFRESH_MS)) loadGuides();
            else if (directoryMode == 5 && stale(rescuesRequestedAt, REFERENCE_REFRESH_MS)) loadRescues();
        }
    }
    /**
     * True when never requested (at == 0) or when max has passed since at. Example: at 1,000,000
     * and now 1,250,000 with max 300,000 give 250,000, which is below max, so the data is not
     * stale.
     */
    private boolean stale(long at, long max) { return at == 0 || SystemClock.elapsedRealtime() - at >= max; }
    private void startSocial(String provider) {
        // Ignored while any request or social exchange runs, so a double tap cannot start two
        // browser sign-ins.
        if (loading || exchangingSocial) return;
        // socialLogin.start returns the URI of the provider's sign-in page. The browser later
        // returns to the app with a callback intent, which receiveSocial handles.
        try { startActivity(new Intent(Intent.ACTION_VIEW, socialLogin.start(provider)).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (Exception e) { socialLogin.clear(); error = "Не удалось открыть браузер для входа. " + e.getMessage(); render(); }
    }
    /**
     * Swaps the code in the callback link for an account, using the verifier socialLogin returns
     * for this callback. It then stores the account and loads its data.
     */
    private void receiveSocial(Intent intent) {
        if (exchangingSocial) return;
        Uri callback = intent.getData();
        // The data is removed from the intent first, so the same intent cannot start the exchange
        // a second time.
        intent.setData(null);
        try {
            // If verifier() throws, exchangingSocial is still false because it is set only after
            // this line. The outer catch then shows the message without leaving the flag stuck.
            String verifier = socialLogin.verifier(callback);
            exchangingSocial = true;
            work(() -> backend.exchangeSocial(callback.getQueryParameter("code"), verifier), account -> {
                exchangingSocial = false;
                // Saving makes the new account active. resetAccountView then drops the previous
                // account's data and queued results before refreshHome loads the new one. If
                // saving throws, only the error text is set, and the render after this callback
                // shows it.
                try { vault.save(account); socialLogin.clear(); addingAccount = false; resetAccountView(); refreshHome(); }
                catch (Exception e) { error = "Не удалось сохранить аккаунт. Повторите вход."; }
            }, e -> { exchangingSocial = false; socialLogin.clear(); });
        } catch (Exception e) { error = e.getMessage(); render(); }
    }
    /**
     * Updates are handled by a separate activity, reachable from the login and account screens.
     */
    private void showUpdates() { startActivity(new Intent(this, UpdateActivity.class)); }
    @Override protected void onDestroy() {
        // Advancing the generation first makes every result still in flight be ignored.
        // shutdownNow then interrupts running tasks and drops queued ones on both pools.
        accountGeneration.advance();
        network.shutdownNow();
        photoNetwork.shutdownNow();
        super.onDestroy();
    }
    @Override public void onBackPressed() { handleBack(); }
    /**
     * Back closes layers from the innermost: an open guide, then the add-account form (returning
     * to the stored account), then an open animal card (returning to the list, which is
     * refreshed). Only when none of these is open does it finish the activity.
     */
    private void handleBack() { if (selectedGuide != null) { selectedGuide = null; render(); } else if (addingAccount) { addingAccount = false; resetAccountView(); render(); if (vault.read() != null) refreshHome(); } else if (animalId != -1) { animalId = -1; animal = null; render(); refreshHome(); } else finish(); }

    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(20) gives 55 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Flat rounded fill reused for buttons, cards, badges and chips; callers add strokes as
     * needed.
     */
    private GradientDrawable background(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Bold text of 19 sp or more gets the serif face used for headings, smaller bold text gets
     * medium sans-serif, and non-bold text keeps the default face. Line spacing adds 2 dp for
     * every label.
     */
    private TextView label(String v, int sp, int color, boolean bold) { TextView t = new TextView(this); t.setText(v); t.setTextSize(sp); t.setTextColor(color); if (bold && sp >= 19) t.setTypeface(Typeface.create("serif", Typeface.NORMAL)); else if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); t.setLineSpacing(dp(2), 1); return t; }
    /**
     * Adds an empty spacer 1 px wide and px dp tall. The height is in dp despite the parameter
     * name.
     */
    private void gap(LinearLayout l, int px) { l.addView(new View(this), new LinearLayout.LayoutParams(1, dp(px))); }
    /**
     * Primary buttons are filled FOREST with PAPER text. Secondary ones are SAGE with a LINE
     * border and FOREST text. The ripple is light over the dark fill and FOREST-tinted over the
     * light one.
     */
    private Button button(String title, boolean primary, Runnable action) {
        Button b = new Button(this); b.setAllCaps(false); b.setText(title); b.setTextSize(14); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD); b.setTextColor(primary ? PAPER : FOREST);
        GradientDrawable d = background(primary ? FOREST : SAGE, 12);
        if (!primary) d.setStroke(dp(1), LINE);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x33FFFFFF : 0x181C3D30), d, null));
        // A 52 dp minimum height keeps buttons large enough to tap. The click simply runs the
        // action, so screens pass lambdas that change fields and call render().
        b.setPadding(dp(16), dp(12), dp(16), dp(12)); b.setMinHeight(dp(52)); b.setOnClickListener(v -> action.run()); return b;
    }
    /**
     * Adds a rounded, bordered SURFACE panel with 14 dp of space below it to parent, and returns
     * it for the caller to fill.
     */
    private LinearLayout card(LinearLayout parent) { LinearLayout c = column(); c.setPadding(dp(20), dp(20), dp(20), dp(20)); GradientDrawable d = background(SURFACE, 18); d.setStroke(dp(1), LINE); c.setBackground(d); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(14); parent.addView(c, p); return c; }
    /**
     * Page title in the 30 sp serif with a muted subtitle; it is added to content, so it is only
     * valid while a screen is being built.
     */
    private void heading(String title, String sub) { content.addView(label(title, 30, FOREST, true)); gap(content, 8); content.addView(label(sub, 14, MUTED, false)); gap(content, 18); }
    /**
     * Label and value pair for read-only details. An empty value shows "Не указано" instead of a
     * blank line.
     */
    private void info(LinearLayout c, String title, String value) { c.addView(label(title, 12, MUTED, true)); c.addView(label(value.isEmpty() ? "Не указано" : value, 15, INK, false)); gap(c, 11); }

    /**
     * Rebuilds the whole window: the header, the scrollable content of the current screen and the
     * bottom navigation. All views from the previous call are dropped, so screen state lives in
     * fields and filters, never in views.
     */
    private void render() {
        // Signed in means a stored session and not the add-account form. doctor also needs isVet
        // in the patients response, so it is false until home data has loaded.
        boolean in=vault.read() != null && !addingAccount, doctor=in && patients.optBoolean("isVet");
        // A section the user may no longer open, after sign-out or when the role is missing, falls
        // back to the animals screen.
        if (section == 1 && !doctor) section = 0;
        if (section == 5 && (!in || !profile.optBoolean("isAdmin"))) section = 0;
        // A new root is set as the content view on every call. Views and listeners from the
        // previous render are detached, which is why background photo loads check
        // isAttachedToWindow.
        root=column(); root.setBackgroundColor(PAPER); root.setFitsSystemWindows(true); setContentView(root);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(20),dp(12),dp(20),dp(12)); top.setBackgroundColor(PAPER);
        top.addView(new BrandArtworkView(this, false), new LinearLayout.LayoutParams(dp(184), dp(48))); root.addView(top); View divider=new View(this); divider.setBackgroundColor(LINE); root.addView(divider,new LinearLayout.LayoutParams(-1,dp(1)));
        // The scroll view takes all height left between header and navigation through layout
        // weight 1.
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); content=column(); content.setPadding(dp(20),dp(24),dp(20),dp(30)); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // The catalog list shows even when signed out. An open animal card wins over every other
        // section. Section 3, and any index not matched earlier, falls through to the account
        // screen.
        if (!in && section != 2) showLogin(); else if (section==2 && animalId==-1) showDirectory(); else if (animalId!=-1) showAnimal(); else if (section==0) showCollection(); else if (section==1 && showingDonors) showDonors(); else if (section==1) showPatients(); else if (section==4) showCareToday(); else if (section==5) showAdmin(); else showAccount();
        LinearLayout nav=new LinearLayout(this); nav.setBackgroundColor(SURFACE); nav.setPadding(dp(6),dp(8),dp(6),dp(8));
        // Which sections appear, and in which order, comes from MobileNavigation for the current
        // sign-in and role flags. The loop below indexes names with these values.
        int[] screens=MobileNavigation.sections(in,doctor,profile.optBoolean("isAdmin"));
        String[] names={"Животные","Пациенты","Каталог","Аккаунт","Сегодня","Админ"};
        // Signed out, section 0 is labelled as login and drawn with the account icon. Today shows
        // the number of due tasks, for example "Сегодня 3". A tap closes any open animal and, the
        // first time, loads directory or care data.
        for(int i:screens){String title=!in&&i==0?"Вход":names[i]; if(i==4&&care!=null&&care.optJSONArray("due")!=null&&care.optJSONArray("due").length()>0) title=title+" "+care.optJSONArray("due").length(); boolean active=section==i; LinearLayout item=column(); item.setGravity(Gravity.CENTER); item.setPadding(dp(2),dp(5),dp(2),dp(5)); item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x181C3D30),background(active?SAGE:SURFACE,14),null)); item.setSelected(active); item.setContentDescription(title); item.setFocusable(true); item.addView(new NavigationIconView(this, !in&&i==0?3:i, active?FOREST:MUTED),new LinearLayout.LayoutParams(dp(23),dp(23))); gap(item,4); TextView textView=label(title,10,active?FOREST:MUTED,active); textView.setGravity(Gravity.CENTER); textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); item.addView(textView); item.setOnClickListener(v->{section=i;animalId=-1;animal=null;render(); if(i==2&&directory==null) loadDirectory(); if(i==4&&care==null) refreshCare();}); item.setMinimumHeight(dp(60)); nav.addView(item,new LinearLayout.LayoutParams(0,-2,1));}
        root.addView(nav);
    }


    /**
     * Variant without a failure callback. Errors still set the message and end loading.
     */
    private <T> void work(Callable<T> task, Consumer<T> ok) { work(task, ok, null); }
    // Results that arrive after the account view was reset are dropped by the generation check.
    private <T> void work(Callable<T> task, Consumer<T> ok, Consumer<Exception> fail) {
        // Runs task on the network thread inside backend.withSession, passes its value to ok on
        // the UI thread, and re-renders. The generation and the session value are read now, on the
        // UI thread, so each task runs with the session it was issued for.
        long generation = accountGeneration.capture();
        String authority = vault.read();
        // Counting requests keeps loading true until the last one finishes. With two queued, the
        // first result leaves 1 pending and loading true; the second brings the count to 0.
        pendingRequests++;
        loading=true;
        // The message is cleared and the screen redrawn at once, so the loading line appears
        // before the task starts.
        error="";
        render();
        network.execute(() -> {
            // A task queued before an account reset is skipped without running. The reset already
            // zeroed pendingRequests, so nothing is decremented here.
            if (!accountGeneration.accepts(generation)) return;
            try {
                T value = backend.withSession(authority, task);
                runOnUiThread(() -> {
                    // Checked again on the UI thread, because the account may change or the
                    // activity finish while the call runs. The counter is only touched for
                    // accepted results.
                    if (!accountGeneration.accepts(generation) || isFinishing() || isDestroyed()) return;
                    pendingRequests--;
                    loading = pendingRequests > 0;
                    // ok runs before render(), so whatever the callback stores is drawn in the
                    // same pass.
                    ok.accept(value);
                    render();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!accountGeneration.accepts(generation) || isFinishing() || isDestroyed()) return;
                    pendingRequests--;
                    loading = pendingRequests > 0;
                    // An expired session marks the stored account as needing sign-in and resets
                    // the view. That advances the generation and discards every other queued
                    // result.
                    if (e instanceof BackendClient.SessionExpiredException) {
                        try { vault.expireActive(); } catch (Exception ignored) {}
                        resetAccountView();
                    }
                    // A failure without a message gets a generic text. fail runs after the error
                    // is set, so dialog callbacks can react to the kind of exception and still
                    // show the message.
                    error = e.getMessage() == null ? "Не удалось получить данные" : e.getMessage();
                    if (fail != null) fail.accept(e);
                    render();
                });
            }
        });
    }

    /**
     * Drops everything tied to the current account: in-flight results through the generation,
     * loaded data, the open animal, filters, care and donor state. Public directory, species and
     * guide data and the directory mode are kept. addingAccount is left to the caller.
     */
    private void resetAccountView() {
        exchangingSocial = false;
        socialLogin.clear();
        accountGeneration.advance();
        pendingRequests = 0;
        loading = false;
        error = "";
        animals = new JSONArray();
        patients = new JSONObject();
        profile = new JSONObject();
        homeRequestedAt = 0;
        animalRequestedAt = 0;
        care = null;
        careTeam = null;
        animal = null;
        animalPhoto = null;
        events = new JSONArray();
        measurements = new JSONArray();
        animalId = -1;
        animalSection = 0;
        section = 0;
        selectedAnimalPhoto = null;
        selectedAnimalPhotoError = null;
        pendingImport = null;
        animalFilter.clear();
        donors = null;
        showingDonors = false;
        donorFilter.clear();
    }

    /**
     * Carries the three home responses out of one work() task so they are assigned together.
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
     * Everything shown on an animal card, fetched in one task and applied in one step. photo may
     * be null.
     */
    private static final class AnimalData {
        final JSONObject animal;
        final JSONArray events;
        final JSONArray measurements;
        final Bitmap photo;

        AnimalData(JSONObject animal, JSONArray events, JSONArray measurements, Bitmap photo) {
            this.animal = animal;
            this.events = events;
            this.measurements = measurements;
            this.photo = photo;
        }
    }

    /**
     * Lists stored accounts with a check on the active one. Its email is shown when it differs
     * from the title, and a sign-in note when its token is empty. A final item adds another
     * account.
     */
    private void showAccountSwitcher() {
        List<AccountBook.Account> accounts = vault.accounts();
        AccountBook.Account active = vault.active();
        String[] labels = new String[accounts.size() + 1];
        for (int i = 0; i < accounts.size(); i++) {
            AccountBook.Account account = accounts.get(i);
            labels[i] = (active != null && account.id.equals(active.id) ? "✓ " : "")
                + account.title()
                + (account.email.isEmpty() || account.email.equals(account.title()) ? "" : "\n" + account.email)
                + (account.token.isEmpty() ? " · требуется вход" : "");
        }
        // The extra item sits at index accounts.size(), which the click handler tests first.
        labels[accounts.size()] = "+ Добавить аккаунт";
        new AlertDialog.Builder(this).setTitle("Ваши аккаунты")
            .setItems(labels, (dialog, choice) -> {
                if (choice == accounts.size()) {
                    // Adding an account first clears the current account's data. The stored
                    // account stays selected until the new sign-in saves another.
                    resetAccountView();
                    addingAccount = true;
                    render();
                    return;
                }
                try {
                    // Selecting may throw. Then only the toast is shown and the current view stays
                    // as it was.
                    vault.select(accounts.get(choice).id);
                    addingAccount = false;
                    resetAccountView();
                    render();
                    // Home data is requested only if the newly selected account has a session.
                    // Otherwise render() shows the login form with its email filled in.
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
                // The session value is read before the account is removed, so the server sign-out
                // below can still authenticate with it.
                String token = vault.read();
                try {
                    vault.removeActive();
                    addingAccount = false;
                    resetAccountView();
                    render();
                    // Sent straight to the network thread rather than through work(): nothing is
                    // rendered, the result is ignored, and a failure does not bring the account
                    // back.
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

    /**
     * Loads animals, patients and profile in one task, stores the profile name as the account's
     * title, and fetches care data once if none is cached.
     */
    private void refreshHome() {
        // Stamped when the request is issued, so onResume counts the five minutes from the
        // request, not from its answer.
        homeRequestedAt = SystemClock.elapsedRealtime();
        work(() -> new Home(backend.animals(), backend.patients(), backend.profile()), home -> {
            animals = home.animals; patients = home.patients; profile = home.profile;
            // A failure to rename the stored account is ignored, and the loaded data still
            // applies.
            try { vault.describeActive(profile.optString("fullName")); } catch (Exception ignored) {}
            // Care data is loaded only while none is cached. Later care reloads come from the
            // Today screen's buttons or the care actions.
            if (care == null) refreshCare();
        });
    }

    private void loadDirectory() {
        // Each reference loader follows one pattern: stamp the request time for stale(), load
        // through work(), store the result on success.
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
        // Replaces the catalog built from the app's own data at startup with one built from the
        // server response. The startup copy stays in use if this call fails.
        work(() -> new SpeciesCatalog(backend.speciesCatalog()), result -> speciesCatalog = result);
    }

    private void openGuide(String latin) {
        // The guide appears once loaded, because showSpeciesCatalog and showGuides both draw
        // selectedGuide when it is set.
        work(() -> backend.speciesGuide(latin), result -> selectedGuide = result);
    }

    private void refreshCare() {
        // Dashboard and team are fetched together so both fields change in the same step.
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

    /**
     * Opens an animal card. Old data is cleared so the card shows its loading state instead of the
     * previous animal's data.
     */
    private void openAnimal(long id) {
        animalRequestedAt = SystemClock.elapsedRealtime();
        animalId = id; animalSection = 0; animal = null; animalPhoto = null; refreshAnimal();
    }

    private Bitmap safeAnimalPhoto(long id) {
        // A photo that cannot be loaded becomes null instead of failing the whole card load.
        try { return backend.animalPhoto(id); }
        catch (Exception inaccessible) { return null; }
    }

    private void refreshAnimal() {
        animalRequestedAt = SystemClock.elapsedRealtime();
        // The id is captured so the check below can compare it with the animal open when the
        // result arrives.
        long id = animalId;
        work(() -> new AnimalData(backend.animal(id), backend.events(id), backend.measurements(id), safeAnimalPhoto(id)), data -> {
            // Drop results for an animal that is no longer open.
            if (animalId == id) {
                animal = data.animal; events = data.events; measurements = data.measurements; animalPhoto = data.photo;
            }
        });
    }

    private void showError() {
        // Shared status block: the loading line while requests run, and the last error in a card.
        if (loading) {
            content.addView(label("Загружаю…", 14, MUTED, false));
            gap(content, 12);
        }
        if (!error.isEmpty()) card(content).addView(label(error, 14, BRONZE, true));
    }

    private EditText input(String hint, int type) {
        EditText field = new EditText(this);
        // Single line is set before the input type: set after it, it replaces the password masking.
        field.setSingleLine(true);
        field.setHint(hint); field.setInputType(type); field.setTextSize(16); field.setTextColor(INK);
        field.setHintTextColor(MUTED); field.setPadding(dp(14), dp(12), dp(14), dp(12));
        field.setMinHeight(dp(52));
        // The focused state must be added before the empty state, because a StateListDrawable uses
        // the first state that matches.
        GradientDrawable normal = background(SURFACE, 10); normal.setStroke(dp(1), LINE);
        GradientDrawable focused = background(SURFACE, 10); focused.setStroke(dp(2), FOREST);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_focused }, focused);
        states.addState(new int[] {}, normal);
        field.setBackground(states);
        return field;
    }

    private EditText formField(LinearLayout form, String title, String value, boolean multiline) {
        form.addView(label(title, 13, MUTED, true));
        // Multiline adds the flag to the input type; the title doubles as the field's label and
        // its hint.
        EditText field = input(title, InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        field.setText(value);
        // Multiline fields undo the single-line setting from input() and show at least two lines.
        if (multiline) { field.setSingleLine(false); field.setMinLines(2); }
        form.addView(field); gap(form, 9); return field;
    }

    /**
     * Login screen: social sign-in, terms link, email and password form, and a way into the public
     * catalog. The same form is used when adding a second account.
     */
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
        // Each social button passes a provider key to startSocial, and sign-in continues in the
        // browser.
        form.addView(button("Войти через Яндекс ID", false, () -> startSocial("yandex")));
        form.addView(button("Войти через VK ID", false, () -> startSocial("vk")));
        form.addView(label("Впервые здесь? Аккаунт создастся при входе через Яндекс или VK. Продолжая, вы принимаете условия сайта и политику конфиденциальности.", 12, MUTED, false));
        form.addView(button("Условия и конфиденциальность", false, () -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://petcare.example/privacy"))); }
            catch (Exception noBrowser) { error = "Не удалось открыть браузер"; render(); }
        }));
        gap(form, 5);
        form.addView(label("Используйте аккаунт сайта petcare.example", 12, MUTED, false));
        gap(form, 18);
        EditText email = input("Почта", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = input("Пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The email of the active stored account is filled in, for example after its session
        // expired, but not when adding another account.
        AccountBook.Account saved = vault.active();
        if (!addingAccount && saved != null) email.setText(saved.email);
        TextView emailLabel = label("Электронная почта", 12, MUTED, true);
        // Fields get generated ids so their labels can point at them for accessibility services.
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
            // A second tap while any request is running is ignored.
            if (loading) return;
            String address = email.getText().toString().trim(); String secret = password.getText().toString();
            // Both fields are required before anything is sent; the address is trimmed, the
            // password is sent as typed.
            if (address.isEmpty() || secret.isEmpty()) { Toast.makeText(this, "Укажите почту и пароль", Toast.LENGTH_SHORT).show(); return; }
            work(() -> backend.signIn(address, secret), account -> {
                try {
                    // Saving makes the signed-in account active. The reset then discards the
                    // previous account's state before home data loads for the new one. section is
                    // set again after the reset, which already zeroed it.
                    vault.save(account); socialLogin.clear(); addingAccount = false; resetAccountView(); section = 0; refreshHome();
                } catch (Exception storage) { error = "Не удалось сохранить аккаунт. Попробуйте ещё раз."; }
            });
        }));
        // Leaves the add-account form without changes and reloads the account that was already
        // active, if it has a session.
        if (addingAccount) { gap(form, 8); form.addView(button("Вернуться к прежнему аккаунту", false, () -> { addingAccount = false; resetAccountView(); render(); if (vault.read() != null) refreshHome(); })); }
        gap(content, 12);
        // section 2 is the only section render() shows without sign-in, so this gives access to
        // the vet directory while signed out.
        content.addView(button("Найти врача без входа", false, () -> { section = 2; render(); if (directory == null) loadDirectory(); }));
        content.addView(button("Проверить обновления приложения", false, this::showUpdates));
        showError();
    }

    /**
     * Directory screen: two rows of mode buttons, then the screen for the chosen mode. Vets,
     * clinics and online vets share one directory response and the filters and search below.
     */
    private void showDirectory() {
        heading("Справочник", "Врачи, клиники, виды, гайды и приюты.");
        showError();

        LinearLayout switcher = new LinearLayout(this);
        String[] labels = {"Врачи", "Клиники", "Онлайн-приём"};
        for (int i = 0; i < labels.length; i++) {
            int mode = i;
            // Switching among vets, clinics and online vets clears the filters and the row limit,
            // because city and format choices differ between the lists.
            Button button = button(labels[i], directoryMode == mode, () -> {
                directoryMode = mode;
                directoryFilter.clear();
                directoryLimit = 30;
                render();
            });
            button.setTextSize(11);
            button.setPadding(dp(3), dp(10), dp(3), dp(10));
            switcher.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(switcher);
        gap(content, 10);

        LinearLayout approvedSwitcher = new LinearLayout(this);
        Button speciesButton = button("Виды", directoryMode == 3, () -> {
            directoryMode = 3;
            speciesLimit = 30;
            render();
            // The species catalog reloads from the server only once it is an hour old, since the
            // local copy is always usable.
            if (stale(speciesRequestedAt, REFERENCE_REFRESH_MS)) {
                loadSpeciesCatalog();
            }
        });
        Button guidesButton = button("Гайды", directoryMode == 4, () -> {
            directoryMode = 4;
            render();
            // Guides and shelters load only the first time. Later loads come from their refresh
            // button or onResume.
            if (speciesGuides == null) {
                loadGuides();
            }
        });
        Button sheltersButton = button("Приюты", directoryMode == 5, () -> {
            directoryMode = 5;
            render();
            if (rescues == null) {
                loadRescues();
            }
        });
        Button[] approvedButtons = {speciesButton, guidesButton, sheltersButton};
        for (Button button : approvedButtons) {
            button.setTextSize(11);
            button.setPadding(dp(3), dp(10), dp(3), dp(10));
            approvedSwitcher.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(approvedSwitcher);
        gap(content, 12);

        // Modes 3 to 5 draw their own screens and skip the vet and clinic controls below.
        if (directoryMode == 3) {
            showSpeciesCatalog();
            return;
        }
        if (directoryMode == 4) {
            showGuides();
            return;
        }
        if (directoryMode == 5) {
            showRescues();
            return;
        }
        // Without directory data a load button is offered, unless a request is already running.
        if (directory == null) {
            if (!loading) {
                content.addView(button("Загрузить каталог специалистов", true, this::loadDirectory));
            }
            return;
        }

        content.addView(button("Обновить", false, this::loadDirectory));
        gap(content, 9);
        // The filter button shows how many filters are active, for example "Фильтры · 2".
        content.addView(button("Фильтры" + (directoryFilter.activeCount() > 0 ? " · " + directoryFilter.activeCount() : ""), false, this::showDirectoryFilters));
        gap(content, 12);
        EditText search = input("Фамилия, клиника, вид или специализация", InputType.TYPE_CLASS_TEXT);
        // The saved query is restored before the listener is attached, so this setText does not
        // trigger a second redraw.
        search.setText(directoryFilter.query);
        content.addView(search);

        gap(content, 14);
        LinearLayout results = column();
        content.addView(results);
        // Only this results container is redrawn while typing, not the whole screen, so the search
        // field keeps focus and the keyboard stays open.
        renderDirectoryRows(results, directoryFilter.query);

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                directoryFilter.query = s.toString();
                // Each keystroke stores the query and puts the row limit back to 30.
                directoryLimit = 30;
                renderDirectoryRows(results, s.toString());
            }
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Shows the open guide if there is one, otherwise a search over the species catalog.
     */
    private void showSpeciesCatalog() {
        if (selectedGuide != null) {
            showGuide(selectedGuide);
            return;
        }
        final SpeciesCatalog catalog = speciesCatalog;
        // While the startup thread is still building the catalog, the screen re-renders every 250
        // ms until speciesCatalog is set.
        if (catalog == null) {
            content.addView(label("Каталог видов загружается…", 14, MUTED, false));
            content.postDelayed(MainActivity.this::render, 250);
            return;
        }
        content.addView(label("Каталог сохраняется на телефоне и сверяется с сайтом при открытии раздела. Гайды тоже доступны из последней сохранённой копии.", 13, MUTED, false));
        gap(content, 10);
        EditText search = input("Название по-русски или латынью", InputType.TYPE_CLASS_TEXT);
        content.addView(search);
        gap(content, 14);
        LinearLayout results = column();
        content.addView(results);
        Runnable update = () -> {
            // Both the search and the empty-text choice use the field's current text, and the
            // catalog returns at most speciesLimit entries.
            renderSpeciesRows(results, catalog.search(search.getText().toString(), speciesLimit), search.getText().toString());
        };
        update.run();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // A new query starts again from 30 rows.
            public void onTextChanged(CharSequence s, int start, int before, int count) { speciesLimit = 30; update.run(); }
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Draws species cards. "Показать ещё" appears when the result filled the limit, meaning more
     * may exist. Example: limit 30 with 30 rows shows the button, and a tap searches again for 60.
     */
    private void renderSpeciesRows(LinearLayout parent, List<SpeciesCatalog.Entry> rows, String query) {
        parent.removeAllViews();
        if (rows.isEmpty()) {
            parent.addView(label(query.trim().isEmpty() ? "Начните вводить название вида." : "Вид не найден.", 14, MUTED, false));
            return;
        }
        parent.addView(label("Показано: " + rows.size(), 12, MUTED, false));
        gap(parent, 10);
        for (SpeciesCatalog.Entry entry : rows) {
            LinearLayout card = card(parent);
            card.addView(label(entry.name, 20, FOREST, true));
            // The Latin line shows only when it differs from the displayed name.
            if (!entry.name.equals(entry.latin)) {
                gap(card, 3);
                TextView latin = label(entry.latin, 13, MUTED, false);
                latin.setTypeface(Typeface.create("sans-serif", Typeface.ITALIC));
                card.addView(latin);
            }
            gap(card, 7);
            card.addView(label(entry.taxon + (entry.family.isEmpty() ? "" : " · " + entry.family), 12, MUTED, false));
            gap(card, 12);
            // Guides are looked up by Latin name. The result opens as selectedGuide on the next
            // render.
            card.addView(button("Открыть гайд", false, () -> openGuide(entry.latin)));
        }
        if (rows.size() >= speciesLimit) {
            // Searches again with the same query and the raised limit, on whichever catalog is
            // current at tap time, and redraws just this container.
            parent.addView(button("Показать ещё", false, () -> { speciesLimit += 30; renderSpeciesRows(parent, speciesCatalog.search(query, speciesLimit), query); }));
        }
    }

    /**
     * Guide list with a search; it shows the open guide instead when one is set.
     */
    private void showGuides() {
        if (selectedGuide != null) {
            showGuide(selectedGuide);
            return;
        }
        if (speciesGuides == null) {
            content.addView(label("Загружаем опубликованные гайды…", 14, MUTED, false));
            return;
        }
        content.addView(button("Обновить", false, this::loadGuides));
        gap(content, 10);
        EditText search = input("Вид, латинское название или группа", InputType.TYPE_CLASS_TEXT);
        content.addView(search);
        gap(content, 12);
        LinearLayout rows = column();
        content.addView(rows);
        // One redraw routine serves the first draw and every keystroke, since it reads the field's
        // text each time.
        Runnable draw = () -> renderGuides(rows, search.getText().toString());
        draw.run();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { draw.run(); }
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Case-insensitive substring search over name, Latin name and taxon. An empty query shows
     * every guide.
     */
    private void renderGuides(LinearLayout parent, String query) {
        parent.removeAllViews();
        String lower = query.trim().toLowerCase(Locale.ROOT);
        int visible = 0;
        for (int i = 0; speciesGuides != null && i < speciesGuides.length(); i++) {
            JSONObject guide = speciesGuides.optJSONObject(i);
            if (guide == null) continue;
            String joined = (guide.optString("name") + " " + guide.optString("latin") + " " + guide.optString("taxon")).toLowerCase(Locale.ROOT);
            if (!lower.isEmpty() && !joined.contains(lower)) continue;
            visible++;
            LinearLayout card = card(parent);
            card.addView(label(guide.optString("name"), 19, FOREST, true));
            gap(card, 3);
            card.addView(label(guide.optString("latin") + " · " + guide.optString("taxon"), 12, MUTED, false));
            if (!guide.optString("summary").isEmpty()) {
                gap(card, 8);
                card.addView(label(guide.optString("summary"), 14, INK, false));
            }
            if (!guide.optString("difficulty").isEmpty()) {
                gap(card, 6);
                card.addView(label("Сложность: " + guide.optString("difficulty"), 12, BRONZE, true));
            }
            gap(card, 10);
            card.addView(button("Читать гайд", true, () -> openGuide(guide.optString("latin"))));
        }
        // visible counts drawn cards, so the empty text can tell "nothing published" apart from
        // "nothing matched".
        if (visible == 0) parent.addView(label(lower.isEmpty() ? "Опубликованных гайдов пока нет." : "Ничего не найдено.", 14, MUTED, false));
    }

    /**
     * Full guide page: name, then a card for each known section. Sections with empty text are
     * skipped by addGuideSection.
     */
    private void showGuide(JSONObject guide) {
        content.addView(button("← К списку", false, () -> { selectedGuide = null; render(); }));
        gap(content, 12);
        content.addView(label(guide.optString("name"), 25, FOREST, true));
        content.addView(label(guide.optString("latin") + " · " + guide.optString("taxon"), 13, MUTED, false));
        addGuideSection("Коротко", guide.optString("summary"));
        if (!guide.optString("difficulty").isEmpty()) addGuideSection("Сложность содержания", guide.optString("difficulty"));
        // Pairs of JSON key and section title, in display order.
        String[][] sections = {
            {"appearance", "Внешность"},
            {"rangeText", "Где живёт"},
            {"wildDiet", "Питание в природе"},
            {"habits", "Образ жизни"},
            {"conservation", "Охрана"},
            {"careBuy", "Что купить до животного"},
            {"careSize", "Террариум"},
            {"careTogether", "Содержание вместе"},
            {"careTemp", "Температура"},
            {"careUv", "Ультрафиолет"},
            {"careHumidity", "Влажность и вода"},
            {"careSubstrate", "Грунт"},
            {"careDecor", "Оформление"},
            {"careDiet", "Корм"},
            {"careAvoid", "Чего не давать"},
            {"careHandling", "Обращение и поведение"},
            {"careSexing", "Определение пола"},
            {"careSelect", "Как выбрать животное"},
            {"careMistakes", "Частые ошибки"},
            {"careHealth", "Болезни и профилактика"},
            {"careVetSigns", "Когда обращаться к врачу"},
            {"careBreeding", "Разведение"},
            {"sources", "Источники"}
        };
        for (String[] section : sections) addGuideSection(section[1], guide.optString(section[0]));
    }

    private void addGuideSection(String title, String body) {
        // Blank or missing text adds nothing, not even the spacing.
        if (body == null || body.trim().isEmpty()) return;
        gap(content, 10);
        LinearLayout card = card(content);
        card.addView(label(title, 18, FOREST, true));
        gap(card, 7);
        card.addView(label(body.trim(), 14, INK, false));
    }

    /**
     * Shelter list with the same search pattern as guides; a refresh button reloads it.
     */
    private void showRescues() {
        if (rescues == null) {
            content.addView(label("Загружаем приюты и передержки…", 14, MUTED, false));
            return;
        }
        content.addView(button("Обновить", false, this::loadRescues));
        gap(content, 10);
        EditText search = input("Название, город или кого принимают", InputType.TYPE_CLASS_TEXT);
        content.addView(search);
        gap(content, 12);
        LinearLayout rows = column();
        content.addView(rows);
        Runnable draw = () -> renderRescues(rows, search.getText().toString());
        draw.run();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { draw.run(); }
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Same search as guides, over name, city, what they take and the description.
     */
    private void renderRescues(LinearLayout parent, String query) {
        parent.removeAllViews();
        String lower = query.trim().toLowerCase(Locale.ROOT);
        int visible = 0;
        for (int i = 0; rescues != null && i < rescues.length(); i++) {
            JSONObject row = rescues.optJSONObject(i);
            if (row == null) continue;
            String joined = (row.optString("name") + " " + row.optString("city") + " " + row.optString("takes") + " " + row.optString("about")).toLowerCase(Locale.ROOT);
            if (!lower.isEmpty() && !joined.contains(lower)) continue;
            visible++;
            LinearLayout card = card(parent);
            card.addView(label(row.optString("name"), 19, FOREST, true));
            gap(card, 3);
            card.addView(label(rescueKind(row.optString("kind")) + " · " + row.optString("city"), 12, MUTED, false));
            if (!row.optString("takes").isEmpty()) {
                gap(card, 8);
                card.addView(label("Принимают: " + row.optString("takes"), 14, INK, false));
            }
            if (!row.optString("about").isEmpty()) {
                gap(card, 7);
                card.addView(label(row.optString("about"), 14, INK, false));
            }
            if (!row.optString("contacts").isEmpty()) {
                gap(card, 8);
                card.addView(label("Контакты: " + row.optString("contacts"), 14, FOREST, true));
                // A contact action is offered in addition to the raw contacts text.
                addRescueContact(card, row.optString("contacts"));
            }
        }
        if (visible == 0) parent.addView(label(lower.isEmpty() ? "Опубликованных карточек пока нет." : "Ничего не найдено.", 14, MUTED, false));
    }

    /**
     * Anything other than the two known kinds, including an empty value, shows as Передержка.
     */
    private String rescueKind(String value) {
        if ("shelter".equals(value)) return "Приют";
        if ("volunteers".equals(value)) return "Волонтёры";
        return "Передержка";
    }

    /**
     * Offers one action for the contacts text. A web link comes first, else an email address, else
     * a phone number starting +7 or 8. Only the first match of the chosen kind is used.
     */
    private void addRescueContact(LinearLayout parent, String raw) {
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("https?://\\S+", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(raw);
        java.util.regex.Matcher email = java.util.regex.Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(raw);
        // The phone pattern needs at least nine digits, spaces, dashes or brackets after the
        // prefix. For dialling, everything except digits and plus is removed, so "+7 (900)
        // 000-00-00" becomes "+79000000000".
        java.util.regex.Matcher phone = java.util.regex.Pattern.compile("(?:\\+7|8)[\\s()\\-0-9]{9,}").matcher(raw);
        gap(parent, 8);
        if (url.find()) parent.addView(button("Открыть контакт", false, () -> openExternal(url.group())));
        else if (email.find()) parent.addView(button("Написать", false, () -> openIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email.group())))));
        else if (phone.find()) parent.addView(button("Позвонить", false, () -> openIntent(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone.group().replaceAll("[^+0-9]", ""), null)))));
    }

    /**
     * Draws directory rows for the current mode. For vets it counts every match but builds cards
     * only for the first directoryLimit, so the count label and the more button reflect the full
     * result.
     */
    private void renderDirectoryRows(LinearLayout rows, String search) {
        rows.removeAllViews();
        if (directoryMode == 1) {
            renderClinicRows(rows);
            return;
        }
        // A response without a vets array leaves the list empty.
        JSONArray vets = directory.optJSONArray("vets");
        if (vets == null) return;

        int visible = 0;
        // The count label is added first and filled after the loop, once all matches are counted.
        TextView count = label("", 12, MUTED, false);
        rows.addView(count);
        gap(rows, 12);
        for (int i = 0; i < vets.length(); i++) {
            JSONObject v = vets.optJSONObject(i);
            if (v == null) continue;
            // All text fields are joined for the free-text search, so a phone number, handle or
            // clinic name also finds the vet.
            String any = v.optString("name") + " " + v.optString("city") + " " + v.optString("specialization") + " "
                + v.optString("taxa") + " " + v.optString("skills") + " " + v.optString("phone") + " "
                + v.optString("email") + " " + v.optString("telegram") + " " + v.optString("clinics");
            // Online mode additionally needs "онлайн" among the vet's formats.
            if (!directoryFilter.matches(any, v.optString("city"), v.optString("taxa"), v.optString("formats"),
                v.optString("trust")) || (directoryMode == 2 && !hasFormat(v, "онлайн"))) continue;
            visible++;
            // Matches past the limit are counted but not drawn. Example: 75 matches with limit 30
            // draw 30 cards, the label says 75, and the more button raises the limit to 60.
            if (visible > directoryLimit) continue;

            LinearLayout row = card(rows);
            // Vets marked avoid get a thicker FOREST border in place of the default card border.
            if ("avoid".equals(v.optString("trust"))) {
                GradientDrawable stroke = background(SURFACE, 18);
                stroke.setStroke(dp(2), FOREST);
                row.setBackground(stroke);
            }
            LinearLayout head = new LinearLayout(this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            // The avatar stacks the photo over the initials. Until a photo loads, or when none
            // does, the initials stay visible; clipping keeps the photo inside the rounded shape.
            FrameLayout avatar = new FrameLayout(this);
            avatar.setBackground(background(SAGE, 32));
            avatar.setClipToOutline(true);
            TextView initials = label(initials(v.optString("name")), 23, FOREST, true);
            initials.setGravity(Gravity.CENTER);
            avatar.addView(initials, new FrameLayout.LayoutParams(-1, -1));
            ImageView photo = new ImageView(this);
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            avatar.addView(photo, new FrameLayout.LayoutParams(-1, -1));
            head.addView(avatar, new LinearLayout.LayoutParams(dp(58), dp(58)));
            LinearLayout titleBox = column();
            titleBox.setPadding(dp(13), 0, 0, 0);
            titleBox.addView(label(v.optString("name"), 22, FOREST, true));
            titleBox.addView(label("Ветеринар-герпетолог", 11, MUTED, false));
            head.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(head);
            String loadedPhoto = v.optString("photoUrl");
            // A vet without photoUrl keeps the initials.
            if (!loadedPhoto.isEmpty()) showDoctorPhoto(photo, loadedPhoto);

            // city may list several values separated by commas. The pseudo-city "онлайн" is
            // dropped, because online reception is shown as a tag.
            String cityText = Arrays.stream(v.optString("city").split(",")).map(String::trim)
                .filter(city -> !city.equalsIgnoreCase("онлайн")).collect(java.util.stream.Collectors.joining(", "));
            if (!cityText.isEmpty()) {
                gap(row, 12);
                row.addView(label(cityText, 13, MUTED, false));
            }
            gap(row, 12);
            String trust = v.optString("trust");
            // known and avoid get light text on bronze or forest; any other trust value gets a
            // muted badge on SAGE.
            TextView badge = label(DirectoryFilter.trustLabel(trust), 11,
                "known".equals(trust) || "avoid".equals(trust) ? PAPER : MUTED, true);
            badge.setPadding(dp(10), dp(6), dp(10), dp(6));
            badge.setBackground(background("known".equals(trust) ? BRONZE : "avoid".equals(trust) ? FOREST : SAGE, 6));
            row.addView(badge, new LinearLayout.LayoutParams(-2, -2));
            addDirectoryTags(row, receptionLabels(v), false);
            // Experience shows only when positive.
            if (v.optInt("experienceYears") > 0) {
                gap(row, 8);
                row.addView(label("Стаж: " + v.optInt("experienceYears") + " лет", 12, MUTED, false));
            }
            addDirectoryTags(row, v.optString("taxa"), true);
            addDirectoryTags(row, v.optString("skills"), false);
            String clinicNames = clinicNames(v);
            if (!clinicNames.isEmpty()) {
                gap(row, 12);
                row.addView(label("Принимает в клиниках: " + clinicNames, 13, INK, false));
            }
            gap(row, 14);
            // The detail dialog gets the same JSON row, with specialist true so vet-only fields
            // and Telegram are used.
            row.addView(button("Открыть карточку", true, () -> showDirectoryDetail(v, true)));
        }
        count.setText(visible + " из " + vets.length() + " специалистов");
        // The more button extends the limit and redraws only this container, with the same search.
        if (visible > directoryLimit) {
            rows.addView(button("Показать ещё", false, () -> {
                directoryLimit += 30; renderDirectoryRows(rows, search);
            }));
        }
        if (visible == 0) {
            rows.addView(label("Никого не нашли. Попробуйте другие фильтры.", 14, MUTED, false));
            gap(rows, 12);
            // Resetting goes through render(), which rebuilds the search field from the cleared
            // filter.
            rows.addView(button("Сбросить фильтры", false, () -> { directoryFilter.clear(); render(); }));
        }
    }
    /**
     * Formats are split on commas and semicolons and compared trimmed and case-insensitively, so
     * "Клиника; Онлайн" matches "онлайн".
     */
    private static boolean hasFormat(JSONObject row, String format) {
        String[] parts = row.optString("formats").split("[,;]");
        for (String part : parts) if (part.trim().equalsIgnoreCase(format)) return true;
        return false;
    }

    /**
     * Clinic reception counts when the formats say so or the vet lists any clinic.
     */
    private String receptionLabels(JSONObject row) {
        List<String> result = new ArrayList<>();
        if (hasFormat(row, "клиника") || row.optJSONArray("clinics") != null && row.optJSONArray("clinics").length() > 0)
            result.add("Принимает в клинике");
        if (hasFormat(row, "онлайн")) result.add("Онлайн-приём");
        if (hasFormat(row, "выезд")) result.add("Выезд на дом");
        return TextUtils.join(", ", result);
    }

    /**
     * Clinic list. The free-text, city and taxa filters apply; format and trust are passed as
     * empty. It does not clear rows itself, so callers clear them first.
     */
    private void renderClinicRows(LinearLayout rows) {
        JSONArray clinics = directory.optJSONArray("clinics");
        int visible = 0;
        if (clinics != null) for (int i = 0; i < clinics.length(); i++) {
            JSONObject c = clinics.optJSONObject(i);
            if (c == null) continue;
            if (!directoryFilter.matches(c.optString("name") + " " + c.optString("city") + " " +
                c.optString("address") + " " + c.optString("description"), c.optString("city"), c.optString("taxa"), "", ""))
                continue;
            visible++;
            // Same counting as for vets: every match counts, and only the first directoryLimit get
            // cards.
            if (visible <= directoryLimit) clinicCard(rows, c);
        }
        if (visible == 0) rows.addView(label("Клиник по этим фильтрам нет.", 14, MUTED, false));
        if (visible > directoryLimit) rows.addView(button("Показать ещё", false, () -> {
            directoryLimit += 30; renderClinicRowsAgain(rows);
        }));
    }

    /**
     * Clears before redrawing, because renderClinicRows only appends.
     */
    private void renderClinicRowsAgain(LinearLayout rows) { rows.removeAllViews(); renderClinicRows(rows); }

    /**
     * Compact clinic card. Its detail dialog opens with specialist false, so clinic fields are
     * shown and no Telegram button.
     */
    private void clinicCard(LinearLayout rows, JSONObject c) {
        LinearLayout row = card(rows);
        row.addView(label(c.optString("name", "Клиника"), 20, FOREST, true));
        gap(row, 6);
        row.addView(label(c.optString("city") + " " + c.optString("address"), 13, MUTED, false));
        addDirectoryTags(row, c.optString("taxa"), true);
        gap(row, 10);
        row.addView(button("Карточка клиники", false, () -> showDirectoryDetail(c, false)));
    }

    /**
     * Lists the clinics a vet works at. It uses the full catalog entry when one matches by slug,
     * or by trimmed name ignoring case plus an equal address when the vet's entry has one.
     */
    private void addClinicCards(LinearLayout parent, JSONObject vet) {
        JSONArray clinics = vet.optJSONArray("clinics");
        if (clinics == null || clinics.length() == 0) return;
        parent.addView(label("Принимает в клиниках", 19, FOREST, true));
        gap(parent, 10);
        JSONArray catalog = directory == null ? null : directory.optJSONArray("clinics");
        for (int i = 0; i < clinics.length(); i++) {
            JSONObject raw = clinics.optJSONObject(i);
            if (raw == null) continue;
            JSONObject clinic = raw;
            if (catalog != null) for (int j = 0; j < catalog.length(); j++) {
                JSONObject candidate = catalog.optJSONObject(j);
                if (candidate != null && ((!raw.optString("slug").isEmpty() && raw.optString("slug").equals(candidate.optString("slug"))) ||
                    (!raw.optString("name").trim().isEmpty() && raw.optString("name").trim().equalsIgnoreCase(candidate.optString("name").trim())
                        && (raw.optString("address").isEmpty() || raw.optString("address").equalsIgnoreCase(candidate.optString("address"))))))
                { clinic = candidate; break; }
            }
            // Without a match, a copy of the vet's entry is used with its url exposed as website,
            // which addContactActions reads. The original JSON stays unchanged.
            if (clinic == raw) try { clinic = new JSONObject(raw.toString()); clinic.put("website", raw.optString("url")); } catch (Exception ignored) {}
            clinicCard(parent, clinic);
        }
    }

    /**
     * Distinct non-empty values of a field across the user's own animals, sorted with a Russian
     * collator, with "" first as the "all" choice that filterPicker relabels.
     */
    private String[] animalValues(String field) {
        java.util.TreeSet<String> values = new java.util.TreeSet<>(Collator.getInstance(new Locale("ru")));
        for (int i = 0; i < animals.length(); i++) {
            JSONObject animal = animals.optJSONObject(i);
            if (animal != null && "owner".equals(animal.optString("role")) && !animal.optString(field).isEmpty())
                values.add(animal.optString(field));
        }
        List<String> result = new ArrayList<>();
        result.add("");
        result.addAll(values);
        return result.toArray(new String[0]);
    }

    private void showAnimalFilters() {
        LinearLayout box = column();
        box.setPadding(dp(20), dp(8), dp(20), dp(8));
        String[] taxa = animalValues("taxon");
        String[] sexes = animalValues("sex");
        String[] places = animalValues("enclosure");
        // Status values stored in the filter. The next picker shows Russian labels at the same
        // positions.
        String[] statuses = new String[]{"", "alive", "dead", "sold", "given"};
        Spinner taxon = filterPicker(box, "Группа животных", taxa, "Все группы", animalFilter.taxon);
        Spinner sex = filterPicker(box, "Пол", sexes, "Любой пол", animalFilter.sex);
        // An empty selection is passed because the labels differ from the stored values. The loop
        // below selects by value instead.
        Spinner status = filterPicker(box, "Статус", new String[]{"", "Живёт у меня", "Умерло", "Продано", "Передано"},
            "Все статусы", "");
        for (int i = 0; i < statuses.length; i++) if (statuses[i].equals(animalFilter.status)) status.setSelection(i);
        Spinner enclosure = filterPicker(box, "Террариум", places, "Все террариумы", animalFilter.enclosure);
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Фильтры животных").setView(scroll)
            .setNegativeButton("Отмена", null).setNeutralButton("Сбросить", (d, w) -> { animalFilter.clear(); render(); })
            .setPositiveButton("Применить", (d, w) -> {
                // Positions index into the value arrays. They line up with the picker items
                // because filterPicker only relabels position 0.
                animalFilter.taxon = taxa[taxon.getSelectedItemPosition()];
                animalFilter.sex = sexes[sex.getSelectedItemPosition()];
                animalFilter.status = statuses[status.getSelectedItemPosition()];
                animalFilter.enclosure = places[enclosure.getSelectedItemPosition()]; render();
            }).show();
    }

    /**
     * The result replaces the donor list shown by showDonors.
     */
    private void refreshDonors() { work(backend::donors, result -> donors = result); }
    /**
     * Donor settings for the open animal. The id is captured so a result arriving after the user
     * moved on does not change another card.
     */
    private void showDonorSettings(){long id=animalId; LinearLayout form=column(); form.setPadding(dp(20),dp(10),dp(20),dp(10));
    CheckBox enabled=new CheckBox(this); enabled.setText("Использовать как донора"); enabled.setChecked(animal.optBoolean("donor")); form.addView(enabled);
    CheckBox paused=new CheckBox(this); paused.setText("Временно приостановить участие"); paused.setChecked(animal.optBoolean("donorPaused")); form.addView(paused);
    form.addView(label("Карточка и контакты владельца будут доступны ветеринарам. Для появления в базе нужны город, район, контакт владельца и запись веса. Допуск к сдаче определяет врач.",14,MUTED,false));
    // The save button is rebound so the dialog stays open during the request. It is disabled while
    // saving, closed on success, re-enabled on failure, and closed if the session expired. On
    // success the donor list is dropped for reload, any missing data named in gaps is listed in a
    // second dialog, and the card is refreshed.
    AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Участие в донорской базе").setView(form).setNegativeButton("Отмена",null).setPositiveButton("Сохранить",null).create(); dialog.setOnShowListener(ignored->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);boolean on=enabled.isChecked(),hold=paused.isChecked();work(()->backend.setDonor(id,on,hold),result->{dialog.dismiss();if(animalId==id&&animal!=null){try{animal.put("donor",result.optBoolean("donor"));animal.put("donorPaused",result.optBoolean("donorPaused"));}catch(Exception ignored2){}}donors=null;JSONArray gaps=result.optJSONArray("gaps");if(gaps!=null&&gaps.length()>0){List<String> names=new ArrayList<>();for(int i=0;i<gaps.length();i++)names.add(gaps.optString(i));new AlertDialog.Builder(this).setTitle("Пометка сохранена").setMessage("Чтобы животное появилось в базе, добавьте: "+TextUtils.join("; ",names)+".").setPositiveButton("Понятно",null).show();}if(animalId==id)refreshAnimal();},e->{if(e instanceof BackendClient.SessionExpiredException)dialog.dismiss();else dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);});})); dialog.show();}

    /**
     * Donor search. Nothing below the buttons and status shows until the donor list has loaded.
     */
    private void showDonors(){heading("Доноры","Поиск по виду, месту, весу и истории сдач."); content.addView(button("← Пациенты",false,()->{showingDonors=false;render();})); gap(content,8); content.addView(button("Обновить",false,this::refreshDonors)); gap(content,8); showError(); if(donors==null)return;
    content.addView(button("Фильтры доноров",false,this::showDonorFilters)); gap(content,8); EditText search=input("Вид, город или район",InputType.TYPE_CLASS_TEXT); search.setText(donorFilter.query); content.addView(search); gap(content,12); LinearLayout rows=column(); content.addView(rows); renderDonors(rows);
    // Typing stores the query and redraws only the rows.
    search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){donorFilter.query=s.toString();renderDonors(rows);}public void afterTextChanged(Editable e){}});}

    /**
     * Filters donors and draws a card for each. A missing or null lastBloodDays means no recorded
     * donation. A weight with a decimal comma, such as "35,5", is read as 35.5; an unreadable one
     * becomes NaN.
     */
    private void renderDonors(LinearLayout rows){rows.removeAllViews();int shown=0;for(int i=0;i<donors.length();i++){JSONObject d=donors.optJSONObject(i);if(d==null)continue;Integer days=d.isNull("lastBloodDays")?null:d.optInt("lastBloodDays");double weight=Double.NaN;try{weight=Double.parseDouble(d.optString("weight").replace(',','.'));}catch(Exception ignored){}if(!donorFilter.matches(d.optString("species"),d.optString("taxon"),d.optString("city"),d.optString("district"),d.optString("sex"),d.optBoolean("paused"),weight,days))continue;shown++;LinearLayout card=card(rows);card.addView(label(d.optString("species"),21,FOREST,true));gap(card,7);card.addView(label(d.optString("city")+" · "+d.optString("district"),14,MUTED,false));card.addView(label("Вес: "+d.optString("weight")+" г",14,INK,false));card.addView(label(days==null?"Сдач крови пока нет":"Дней с последней сдачи: "+days,14,INK,false));card.addView(label(d.optBoolean("paused")?"Участие приостановлено":"Участие не приостановлено",13,MUTED,false));gap(card,10);card.addView(button("О доноре",true,()->showDonorSummary(d)));}if(shown==0)rows.addView(label("По этим фильтрам доноров нет.",14,MUTED,false));}

    /**
     * Builds the donor dialog text from the non-empty fields only, one per line, then the
     * participation line.
     */
    private void showDonorSummary(JSONObject donor){StringBuilder text=new StringBuilder();appendLine(text,"Вид",donor.optString("species"));appendLine(text,"Группа",donor.optString("taxon"));appendLine(text,"Пол",donor.optString("sex"));appendLine(text,"Город",donor.optString("city"));appendLine(text,"Район",donor.optString("district"));appendLine(text,"Вес",donor.optString("weight").isEmpty()?"":donor.optString("weight")+" г");appendLine(text,"Вес записан",shortDate(donor.optString("weighedAt")));appendLine(text,"Последняя сдача",shortDate(donor.optString("lastBloodAt")));text.append(donor.optBoolean("paused")?"\nУчастие временно приостановлено.":"\nДонор доступен для обращения.");new AlertDialog.Builder(this).setTitle("Карточка донора").setMessage(text.toString()).setPositiveButton("Закрыть",null).show();}
    /**
     * Empty values add nothing, and a newline is added only between lines.
     */
    private void appendLine(StringBuilder text,String title,String value){if(value==null||value.trim().isEmpty())return;if(text.length()>0)text.append('\n');text.append(title).append(": ").append(value.trim());}
    /**
     * Keeps the first ten characters, the yyyy-MM-dd part of an ISO timestamp. Shorter or null
     * values give an empty string, which appendLine skips.
     */
    private String shortDate(String value){return value==null||value.length()<10?"":value.substring(0,10);}
    /**
     * Like animalValues, but over donors and without the owner check.
     */
    private String[] donorValues(String field){Set<String> values=new TreeSet<>(Collator.getInstance(new Locale("ru")));for(int i=0;i<donors.length();i++){JSONObject row=donors.optJSONObject(i);if(row!=null&&!row.optString(field).isEmpty())values.add(row.optString(field));}List<String> all=new ArrayList<>();all.add("");all.addAll(values);return all.toArray(new String[0]);}
    private void showDonorFilters(){LinearLayout form=column();form.setPadding(dp(20),dp(8),dp(20),dp(8));String[] cities=donorValues("city"),districts=donorValues("district"),sexes=donorValues("sex");
    // availability stores active or paused while the picker shows labels, so its position is set
    // from the stored value.
    Spinner taxon=filterPicker(form,"Группа",DirectoryFilter.TAXA,"Все группы",donorFilter.taxon);Spinner city=filterPicker(form,"Город",cities,"Все города",donorFilter.city);Spinner district=filterPicker(form,"Район",districts,"Все районы",donorFilter.district);Spinner sex=filterPicker(form,"Пол",sexes,"Любой пол",donorFilter.sex);Spinner availability=filterPicker(form,"Участие",new String[]{"","Не приостановлено","На паузе"},"Все","");String[] values={"","active","paused"};availability.setSelection("active".equals(donorFilter.availability)?1:"paused".equals(donorFilter.availability)?2:0);
    // Weight bounds accept decimals; days accept whole numbers only.
    EditText min=formField(form,"Вес от, г",donorFilter.minWeight==null?"":donorFilter.minWeight.toString(),false),max=formField(form,"Вес до, г",donorFilter.maxWeight==null?"":donorFilter.maxWeight.toString(),false),days=formField(form,"Минимум дней после последней сдачи",donorFilter.minDays==null?"":donorFilter.minDays.toString(),false);min.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);max.setInputType(min.getInputType());days.setInputType(InputType.TYPE_CLASS_NUMBER);
    form.addView(label("Фильтр дней исключает животных без записанной сдачи. Значения фильтров не определяют медицинский допуск.",12,MUTED,false));ScrollView scroll=new ScrollView(this);scroll.addView(form);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Фильтры доноров").setView(scroll).setNegativeButton("Отмена",null).setNeutralButton("Сбросить",(d,w)->{donorFilter.clear();render();}).setPositiveButton("Применить",null).create();
    // The apply button is rebound so invalid input keeps the dialog open. Blank fields mean no
    // bound. A parse error, a negative or non-finite value, or min above max throws and shows the
    // toast, and nothing is saved until every check passes. Example: min 50 with max 40 fails; min
    // 40 with max blank passes.
    dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{Double nextMin=min.getText().toString().trim().isEmpty()?null:Double.valueOf(min.getText().toString().replace(',','.'));Double nextMax=max.getText().toString().trim().isEmpty()?null:Double.valueOf(max.getText().toString().replace(',','.'));Integer nextDays=days.getText().toString().trim().isEmpty()?null:Integer.valueOf(days.getText().toString());if(nextMin!=null&&(!Double.isFinite(nextMin)||nextMin<0)||nextMax!=null&&(!Double.isFinite(nextMax)||nextMax<0)||nextMin!=null&&nextMax!=null&&nextMin>nextMax||nextDays!=null&&nextDays<0)throw new IllegalArgumentException();donorFilter.minWeight=nextMin;donorFilter.maxWeight=nextMax;donorFilter.minDays=nextDays;donorFilter.taxon=DirectoryFilter.TAXA[taxon.getSelectedItemPosition()];donorFilter.city=cities[city.getSelectedItemPosition()];donorFilter.district=districts[district.getSelectedItemPosition()];donorFilter.sex=sexes[sex.getSelectedItemPosition()];donorFilter.availability=values[availability.getSelectedItemPosition()];dialog.dismiss();render();}catch(Exception e){Toast.makeText(this,"Проверьте диапазон веса и число дней",Toast.LENGTH_LONG).show();}}));dialog.show();}

    /**
     * Admin entry. The panel opens as another activity with request code 501, and onActivityResult
     * reloads data when it closes.
     */
    private void showAdmin(){heading("Панель администратора","Управление сайтом и приложением."); showError(); if(!profile.optBoolean("isAdmin"))return; LinearLayout card=card(content); card.addView(label("Врачи и клиники, пользователи, заявки, отзывы, сообщения, новости и журнал действий.",15,INK,false)); gap(card,12); card.addView(button("Открыть панель",true,()->startActivityForResult(new Intent(this,AdminActivity.class),501))); gap(content,10); content.addView(button("Обновить права и данные",false,this::refreshHome));}

  /**
   * Up to two initials from the words of a name, ignoring bracketed parts: "Alpha Beta (Gamma)"
   * gives "AB". An empty name gives "Т".
   */
  private String initials(String name) { StringBuilder out = new StringBuilder(); for (String part : name.replaceAll("\\([^)]*\\)", " ").trim().split("\\s+")) if (!part.isEmpty() && out.length() < 2) out.append(part.substring(0, 1).toUpperCase(java.util.Locale.ROOT)); return out.length() == 0 ? "Т" : out.toString(); }
  /**
   * Joins the names of the listed clinics with " · ", skipping entries without a name.
   */
  private String clinicNames(JSONObject row) { JSONArray clinics = row.optJSONArray("clinics"); java.util.List<String> names = new java.util.ArrayList<>(); if (clinics != null) for (int i = 0; i < clinics.length(); i++) { JSONObject clinic = clinics.optJSONObject(i); if (clinic != null && !clinic.optString("name").isEmpty()) names.add(clinic.optString("name")); } return android.text.TextUtils.join(" · ", names); }
  /**
   * One tag line from a comma- or semicolon-separated value: the first four items, then "+N" for
   * the rest. Six items show four and "+2"; an empty value adds nothing.
   */
  private void addDirectoryTags(LinearLayout card, String value, boolean green) { java.util.List<String> tags = new java.util.ArrayList<>(); for (String item : value.split("[,;]")) if (!item.trim().isEmpty()) tags.add(item.trim()); if (tags.isEmpty()) return; gap(card, 10); TextView tagLine = label(android.text.TextUtils.join("  ·  ", tags.subList(0, Math.min(tags.size(), 4))) + (tags.size() > 4 ? "  +" + (tags.size() - 4) : ""), 12, green ? FOREST : MUTED, false); tagLine.setPadding(dp(10), dp(7), dp(10), dp(7)); tagLine.setBackground(background(green ? SAGE : PAPER, 6)); card.addView(tagLine); }
  /**
   * Shows a cached photo at once. Otherwise it fetches the photo on the photo pool, caches it, and
   * sets it only if the view is still on screen, since render() may have replaced it. Failed or
   * null fetches leave the initials.
   */
  private void showDoctorPhoto(ImageView view, String source) {
    Bitmap cached = doctorPhotos.get(source);
    if (cached != null) { view.setImageBitmap(cached); return; }
    photoNetwork.execute(() -> {
      try {
        Bitmap photo = backend.directoryPhoto(source);
        if (photo == null) return;
        doctorPhotos.put(source, photo);
        runOnUiThread(() -> { if (!isDestroyed() && view.isAttachedToWindow()) view.setImageBitmap(photo); });
      } catch (Exception ignored) { }
    });
  }

  /**
   * Builds a labelled spinner whose items are the values with position 0 relabelled as firstLabel.
   * The selection is the position whose value equals selected. values is cloned, so the caller's
   * array keeps "" at 0 for lookups after the dialog closes.
   */
  private Spinner filterPicker(LinearLayout panel, String label, String[] values, String firstLabel, String selected) {
    panel.addView(label(label, 13, MUTED, true));
    String[] items = values.clone();
    items[0] = firstLabel;
    Spinner picker = new Spinner(this);
    picker.setMinimumHeight(dp(48));
    picker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
    for (int index = 0; index < values.length; index++)
      if (values[index].equals(selected)) picker.setSelection(index);
    panel.addView(picker);
    gap(panel, 10);
    return picker;
  }

  /**
   * Directory filter dialog. Cities come from the list of the current mode, split on commas and
   * sorted with a Russian collator.
   */
  private void showDirectoryFilters() {
    LinearLayout panel = column();
    panel.setPadding(dp(20), dp(8), dp(20), dp(8));
    java.util.Set<String> citySet = new java.util.TreeSet<>(java.text.Collator.getInstance(new java.util.Locale("ru")));
    JSONArray source = directory.optJSONArray(directoryMode == 1 ? "clinics" : "vets");
    if (source != null) for (int i = 0; i < source.length(); i++) {
      JSONObject row = source.optJSONObject(i);
      if (row == null) continue;
      for (String city : row.optString("city").split(",")) if (!city.trim().isEmpty()) citySet.add(city.trim());
    }
    java.util.List<String> cityItems = new java.util.ArrayList<>(); cityItems.add(""); cityItems.addAll(citySet);
    String[] cities = cityItems.toArray(new String[0]);
    Spinner cityPicker = filterPicker(panel, "Город", cities, "Все города", directoryFilter.city);
    // Taxon choices come from DirectoryFilter.TAXA, and the apply handler indexes the same array.
    Spinner taxonPicker = filterPicker(panel, "Принимает", DirectoryFilter.TAXA, "Все группы животных", directoryFilter.taxon);
    String[] formats = {"", "клиника", "выезд", "онлайн"};
    Spinner formatPicker = filterPicker(panel, "Формат приёма", formats, "Любой формат", directoryFilter.format);
    String[] trustValues = {"", "known", "listed", "avoid"};
    // This picker holds labels, so the current trust value is matched through its label.
    Spinner trustPicker = filterPicker(panel, "Знак", new String[] {"", "Рекомендуем", "Без оценки", "Не рекомендуем"}, "Все оценки", DirectoryFilter.trustLabel(directoryFilter.trust));
    // Clinics have no format or trust. Online mode fixes the format to online.
    if (directoryMode == 1) { formatPicker.setEnabled(false); trustPicker.setEnabled(false); }
    if (directoryMode == 2) { formatPicker.setSelection(3); formatPicker.setEnabled(false); }
    // Оценки доступны, только если сервер присылает поле "trust"
    boolean canUseTrust = directoryMode != 1 && (source == null || source.length() == 0 || source.optJSONObject(0) != null && source.optJSONObject(0).has("trust"));
    trustPicker.setEnabled(canUseTrust);
    if (!canUseTrust && directoryMode != 1) panel.addView(label("Оценки специалистов временно недоступны.", 12, MUTED, false));
    ScrollView scroll = new ScrollView(this);
    scroll.addView(panel);
    new AlertDialog.Builder(this).setTitle("Фильтры специалистов").setView(scroll)
        .setNegativeButton("Отмена", null)
        .setNeutralButton("Сбросить", (dialog, option) -> { directoryFilter.clear(); directoryLimit = 30; render(); })
        .setPositiveButton("Применить", (dialog, option) -> {
          // Applying stores the chosen values and puts the row limit back to 30. In clinic mode
          // format is always empty, and trust is empty whenever ratings are unavailable.
          directoryFilter.city = cities[cityPicker.getSelectedItemPosition()];
          directoryFilter.taxon = DirectoryFilter.TAXA[taxonPicker.getSelectedItemPosition()];
          directoryFilter.format = directoryMode == 1 ? "" : formats[formatPicker.getSelectedItemPosition()];
          directoryFilter.trust = canUseTrust ? trustValues[trustPicker.getSelectedItemPosition()] : "";
          directoryLimit = 30;
          render();
        }).show();
  }
  /**
   * Details dialog for a vet (specialist true) or a clinic: the shared info rows, then the vet's
   * clinics and the contact actions.
   */
  private void showDirectoryDetail(JSONObject row, boolean specialist) { LinearLayout details = column(); details.setPadding(dp(20), dp(8), dp(20), dp(12)); info(details, "Город", row.optString("city")); if (specialist) info(details, "Знак", DirectoryFilter.trustLabel(row.optString("trust"))); if (row.optInt("experienceYears") > 0) info(details, "Стаж", row.optInt("experienceYears") + " лет"); info(details, "Принимает", row.optString("taxa")); info(details, "Навыки", row.optString("skills")); if (!clinicNames(row).isEmpty()) info(details, "Место приёма", clinicNames(row)); info(details, specialist ? "Специализация" : "Описание", row.optString(specialist ? "specialization" : "description")); info(details, specialist ? "Формат приёма" : "Адрес", specialist ? receptionLabels(row) : row.optString("address")); if (specialist) addClinicCards(details, row); addContactActions(details, row, specialist); ScrollView scroll = new ScrollView(this); scroll.addView(details); new AlertDialog.Builder(this).setTitle(row.optString("name")).setView(scroll).setPositiveButton("Закрыть", null).show(); }
  /**
   * Adds a dial button, a Telegram button or plain text, and a site button for the contacts
   * present, or a note when there are none. Telegram is read only for vets.
   */
  private void addContactActions(LinearLayout parent, JSONObject row, boolean specialist) { String phone = contactValue(row, "phone"), telegram = specialist ? contactValue(row, "telegram") : "", site = contactValue(row, "website"); if (phone.isEmpty() && telegram.isEmpty() && site.isEmpty()) { gap(parent, 7); parent.addView(label("Контакты в карточке не указаны", 13, MUTED, false)); return; } if (!phone.isEmpty()) { gap(parent, 7); parent.addView(button("Позвонить · " + phone, true, () -> openIntent(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))))); } if (!telegram.isEmpty()) { gap(parent, 7); String url = telegramLink(telegram); if (url == null) parent.addView(label("Telegram: " + telegram, 14, INK, false)); else parent.addView(button("Написать в Telegram · " + telegram, false, () -> openExternal(url))); } if (!site.isEmpty()) { gap(parent, 7); parent.addView(button("Открыть сайт", false, () -> openExternal(site))); } }
  /**
   * A JSON null counts as no contact, since optString would return it as the text "null".
   */
  private String contactValue(JSONObject row, String name) { return row.isNull(name) ? "" : row.optString(name).trim(); }
  private String telegramLink(String raw) { String value = raw.trim(); if (value.startsWith("https://t.me/") || value.startsWith("http://t.me/") || value.startsWith("https://telegram.me/") || value.startsWith("http://telegram.me/")) return value; if (value.startsWith("t.me/") || value.startsWith("telegram.me/")) return "https://" + value; if (value.startsWith("@")) value = value.substring(1); return value.matches("[A-Za-z0-9_]{5,32}") ? "https://t.me/" + value : null; }
  private void openExternal(String raw) { String url = raw.trim(); if (!url.startsWith("https://") && !url.startsWith("http://")) url = "https://" + url; Uri uri = Uri.parse(url); if (uri.getHost() != null && !uri.getHost().isEmpty()) openIntent(new Intent(Intent.ACTION_VIEW, uri)); else Toast.makeText(this, "Неверная ссылка", Toast.LENGTH_SHORT).show(); }
  /**
   * A missing handler app becomes a toast rather than a crash.
   */
  private void openIntent(Intent intent) { try { startActivity(intent); } catch (ActivityNotFoundException e) { Toast.makeText(this, "Нет приложения для открытия контакта", Toast.LENGTH_LONG).show(); } }

  /**
   * Collection screen: status notices, the due-care card, tools and a filtered list of the user's
   * own animals.
   */
  private void showCollection() {
    int due = dueCount();
    heading("Мои животные", due > 0 ? "Сначала те, кому нужен уход сегодня." : "Каждому питомцу — своя история заботы.");
    showError();
    // While the first load runs there is nothing to list, so only the loading line shows.
    if (loading && animals.length() == 0) return;
    // Notice for an offline copy or records waiting to upload. The offline wording wins when both
    // apply.
    if (backend.offlineCopy() || backend.waitingUpload() > 0) { LinearLayout notice = card(content); notice.addView(label(backend.offlineCopy() ? "Нет сети. Показана копия с телефона. Записи общей базы уйдут на сайт, когда связь появится." : "Ждут отправки на сайт: " + backend.waitingUpload() + ".", 14, INK, false)); }
    // The due card opens the Today screen; its count is the number of rows in the cached due list.
    if (due > 0) { LinearLayout dueCard = card(content); dueCard.setBackground(background(FOREST, 16)); dueCard.setOnClickListener(v -> openToday()); dueCard.setClickable(true); dueCard.addView(label(due + " к выполнению", 18, Color.WHITE, true)); gap(dueCard, 4); dueCard.addView(label("Открыть обход и отметить", 13, Color.rgb(225, 232, 222), false)); }
    content.addView(button("+ Животное", true, this::addAnimalDialog));
    gap(content, 8);
    LinearLayout tools = new LinearLayout(this);
    // Bulk feeding is offered only with more than one own animal.
    if (ownerAnimalCount() > 1) addTool(tools, "Покормить", this::bulkFeedingDialog);
    addTool(tools, "Фильтры" + (animalFilter.activeCount() > 0 ? " " + animalFilter.activeCount() : ""), this::showAnimalFilters);
    addTool(tools, "Ещё", this::collectionMore); content.addView(tools);
    gap(content, 15);
    // Input type 1 is InputType.TYPE_CLASS_TEXT.
    EditText search = input("Поиск по кличке, виду или террариуму", 1);
    search.setText(animalFilter.query); content.addView(search);
    gap(content, 12); LinearLayout list = column(); content.addView(list); renderCollectionRows(list, animalFilter.query);
    // Typing updates the stored query and redraws only the list.
    search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int c,int e) {} public void onTextChanged(CharSequence s,int a,int b,int c) { animalFilter.query = s.toString(); renderCollectionRows(list, s.toString()); } public void afterTextChanged(Editable s) {} });
  }
  /**
   * Splits a tool row evenly through weights, with a 6 dp gap before every button but the first.
   */
  private void addTool(LinearLayout line, String title, Runnable action) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); if (line.getChildCount() > 0) p.leftMargin = dp(6); line.addView(button(title, false, action), p); }
  /**
   * Item 0 opens the import file picker, item 1 reloads the home data.
   */
  private void collectionMore() { new AlertDialog.Builder(this).setTitle("Коллекция").setItems(new String[] {"Перенести из другого приложения", "Обновить список"}, (d,w) -> { if (w == 0) pickImportFiles(); else refreshHome(); }).show(); }
  /**
   * Same as tapping the Today tab: closes any open animal and loads care data if none is cached.
   */
  private void openToday() { section = 4; animalId = -1; animal = null; render(); if (care == null) refreshCare(); }
  /**
   * A missing dashboard or due array counts as zero tasks.
   */
  private int dueCount() { JSONArray due = care == null ? null : care.optJSONArray("due"); return due == null ? 0 : due.length(); }
  /**
   * Builds a hint for one animal from the due list. Each task gives its kind with "просрочено"
   * when nextDue sorts before today as text, else "сегодня", joined with " · ". An empty string
   * means nothing is due, and renderCollectionRows sorts on that.
   */
  private String careDueHint(long id) { JSONArray due = care == null ? null : care.optJSONArray("due"); if (due == null) return ""; StringBuilder out = new StringBuilder(); for (int i = 0; i < due.length(); i++) { JSONObject row = due.optJSONObject(i); if (row == null || row.optLong("animalId") != id) continue; if (out.length() > 0) out.append(" · "); boolean overdue = row.optString("nextDue").compareTo(row.optString("today")) < 0; out.append(row.optString("kind")).append(overdue ? " · просрочено" : " · сегодня"); } return out.toString(); }

    private void pickImportFiles() {
        // Opens the system document picker for any file type with multiple selection. The result
        // comes back under PICK_IMPORT.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(intent, PICK_IMPORT);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Не удалось открыть выбор файла", Toast.LENGTH_LONG).show();
        }
    }

    private void receiveImport(int resultCode, Intent data) {
        // A cancelled pick or missing data does nothing.
        if (resultCode != RESULT_OK || data == null) return;
        long generation = accountGeneration.capture();
        // Files are read on the photo pool. The preview starts on the UI thread only if the
        // account did not change meanwhile.
        photoNetwork.execute(() -> {
            try {
                JSONArray files = packImport(data);
                runOnUiThread(() -> {
                    if (!accountGeneration.accepts(generation) || isDestroyed()) return;
                    pendingImport = files;
                    previewImport();
                });
            } catch (Exception error) {
                // Read errors show as a toast even after an account change, but not after the
                // activity is destroyed.
                String message = error.getMessage() == null ? "Не удалось прочитать файл" : error.getMessage();
                runOnUiThread(() -> {
                    if (!isDestroyed()) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    // Читает до 12 выбранных файлов и упаковывает их в JSON: имя и содержимое в Base64.
    private JSONArray packImport(Intent data) throws Exception {
        // With a multi-selection the ClipData holds the files, and picks beyond twelve are
        // ignored. A single pick arrives in getData().
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int index = 0; index < clip.getItemCount() && uris.size() < 12; index++) {
                uris.add(clip.getItemAt(index).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Selecting nothing usable fails the import with a message instead of sending an empty
        // batch.
        if (uris.isEmpty()) throw new IllegalStateException("Файл не выбран");
        JSONArray files = new JSONArray();
        for (Uri uri : uris) {
            // Display name from the provider, or "backup" when it has none or the query fails.
            String name = "backup";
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
                    // Stops once a file would go over 8,000,000 bytes. The check runs before each
                    // chunk is written, so at most that much is held per file.
                    if (output.size() + read > 8_000_000) {
                        throw new IllegalStateException(name + " больше 8 МБ. Фото из чужих приложений не переносятся.");
                    }
                    output.write(buffer, 0, read);
                }
                bytes = output.toByteArray();
            }
            // An empty file is rejected, which fails the whole import.
            if (bytes.length == 0) throw new IllegalStateException(name + " пустой");
            // NO_WRAP keeps the Base64 on one line inside the JSON string.
            files.put(new JSONObject().put("name", name).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)));
        }
        return files;
    }

    private void previewImport() {
        JSONArray files = pendingImport;
        if (files == null) return;
        // The server is asked what the batch would import, without storing it. The answer fills
        // the confirmation dialog.
        work(() -> backend.importCollection("preview", files), this::showImportPreview);
    }

    private void showImportPreview(JSONObject result) {
        // Summary text: label and counts, the names the server returned with "…" when there are
        // more animals than names, then each warning on its own line.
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
            if (result.optInt("animals") > names.length()) text.append("…");
        }
        JSONArray warnings = result.optJSONArray("warnings");
        if (warnings != null) {
            for (int index = 0; index < warnings.length(); index++) {
                text.append("\n").append(warnings.optString(index));
            }
        }
        // The batch this preview shows is the one that a confirm sends.
        JSONArray batch = pendingImport;
        new AlertDialog.Builder(this)
                .setTitle("Перенести коллекцию")
                .setMessage(text.toString())
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Перенести", (dialog, which) -> { pendingImport = batch; commitImport(); })
                .show();
    }

    private void commitImport() {
        // Nothing happens without a previewed batch.
        JSONArray files = pendingImport;
        if (files == null) return;
        // A one-element array lets the task hand a second value, the reloaded animals, to the UI
        // callback.
        JSONArray[] reloaded = new JSONArray[1];
        work(() -> {
            JSONObject result = backend.importCollection("commit", files);
            // Reloads the list after commit so it includes the imported animals. The list is set
            // on the UI thread, which is the only one that reads it.
            reloaded[0] = backend.animals();
            return result;
        }, result -> {
            animals = reloaded[0];
            pendingImport = null;
            String message = "Перенесено: " + result.optInt("created")
                    + ". Уже были: " + result.optInt("already")
                    + ". Записей: " + result.optInt("events");
            // The leftOut part appears only when the server left some animals out.
            if (result.optInt("leftOut") > 0) {
                message += ". Не влезли в лимит 500: " + result.optInt("leftOut");
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }

    // Массовое кормление: выбор животных владельца → общий бланк → по одной записи на каждое.
    private int ownerAnimalCount() {
        // Counts only animals the user owns; more than one enables bulk feeding.
        int count = 0;
        for (int index = 0; index < animals.length(); index++) {
            JSONObject row = animals.optJSONObject(index);
            if (row != null && "owner".equals(row.optString("role"))) count++;
        }
        return count;
    }

    /**
     * First step of bulk feeding: a checklist of own animals labelled with nickname, species and
     * enclosure when set.
     */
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
        // Written by the checklist and read by the next step. Every entry starts unchecked.
        boolean[] selected = new boolean[source.size()];
        new AlertDialog.Builder(this)
                .setTitle("Кого покормили?")
                .setMultiChoiceItems(names.toArray(new String[0]), selected,
                        (dialog, which, checked) -> selected[which] = checked)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Дальше", (dialog, which) -> bulkFeedingDetails(source, selected))
                .show();
    }

    /**
     * Second step: one feeding form shared by every chosen animal.
     */
    private void bulkFeedingDetails(java.util.List<JSONObject> source, boolean[] selected) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (int index = 0; index < selected.length; index++) {
            if (selected[index]) ids.add(source.get(index).optLong("id"));
        }
        // With nothing checked the flow stops with a toast.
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
        // The save button is rebound so an empty food field keeps the dialog open.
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
            // The same payload is sent for every selected animal.
            details.dismiss();
            work(() -> {
                // One feeding event is added per animal in order, then the animal list is
                // reloaded. A failure part-way leaves earlier events saved and shows the error.
                for (long id : ids) backend.addEvent(id, "feeding", payload);
                return backend.animals();
            }, result -> {
                animals = result;
                Toast.makeText(this, (refused.isChecked() ? "Отказ записан: " : "Кормление записано: ") + ids.size(), Toast.LENGTH_LONG).show();
            });
        }));
        details.show();
    }

    /**
     * Today screen: pending invitations, due tasks grouped by collection and enclosure, open
     * issues, upcoming plans and all plans.
     */
    private void showCareToday() {
        heading("Обход на сегодня", "Общие планы и отметки по коллекциям.");
        content.addView(button("Обновить", false, this::refreshCare));
        gap(content, 10);
        showError();
        // Both halves of the care data must be present. Until then only a load button shows, and
        // it is hidden while loading.
        if (care == null || careTeam == null) {
            if (!loading) content.addView(button("Загрузить задачи", true, this::refreshCare));
            return;
        }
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
                long id = item.optLong("collection_id");
                gap(box, 9);
                // Accepting or declining reloads dashboard and team in the same task and replaces
                // both.
                box.addView(button("Принять", true, () -> work(() -> {
                    backend.respondCareInvite(id, true);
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
        // A group heading is printed whenever collection and enclosure change from the previous
        // row. Rows of one group must arrive next to each other to share a heading.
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
            long animalId = row.optLong("animalId");
            TextView name = label(row.optString("animalName"), 18, FOREST, true);
            name.setOnClickListener(view -> openAnimal(animalId));
            box.addView(name);
            gap(box, 3);
            // A kind containing "корм" counts as feeding. That changes the button label and the
            // completion form.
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
            // Rows with the vet role get no completion button.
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
                // Only owner or admin rows can close an issue.
                if ("owner".equals(row.optString("role")) || "admin".equals(row.optString("role"))) {
                    gap(box, 9);
                    box.addView(button("Закрыть проблему", false, () -> resolveCareDialog(row.optLong("id"))));
                }
            }
        }
        // Plan creation is offered when the dashboard lists at least one animal with owner or
        // admin role, the same set addCarePlanDialog offers.
        JSONArray animalsForCare = care.optJSONArray("animals");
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
        // The upcoming section shows only when there are more plans than due tasks. It lists plans
        // whose nextDue sorts after today.
        if (plans != null && plans.length() > dueCount) {
            gap(content, 20);
            content.addView(label("Ближайшие задачи", 19, FOREST, true));
            gap(content, 9);
            for (int i = 0; i < plans.length(); i++) {
                JSONObject plan = plans.optJSONObject(i);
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
                // Owners and admins can stop a plan after a confirmation, and the refreshed
                // dashboard replaces the current one.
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
     * Common result handler for care actions that return both dashboard and team.
     */
    private void setCareData(JSONObject result) {
        care = result.optJSONObject("dashboard");
        careTeam = result.optJSONObject("team");
    }

    /**
     * Completion dialog for a due task. The positive button records it, plus a feeding event for
     * feeding tasks. The neutral button reports a problem instead.
     */
    private void completeCareDialog(JSONObject row) {
        long planId = row.optLong("id");
        long animalId = row.optLong("animalId");
        String kind = row.optString("kind");
        boolean feeding = kind.toLowerCase(Locale.ROOT).contains("корм");
        LinearLayout form = column();
        form.setPadding(dp(18), 0, dp(18), 0);
        form.addView(label(row.optString("animalName") + " · " + kind, 15, FOREST, true));
        EditText food = feeding ? formField(form, "Чем кормили", "", false) : null;
        CheckBox refused = null;
        if (feeding) {
            refused = new CheckBox(this);
            refused.setText("Не стал есть");
            form.addView(refused);
        }
        EditText note = formField(form, "Результат или комментарий", "", true);
        // An effectively final copy, so the click lambda can read the optional checkbox.
        CheckBox refusedBox = refused;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(feeding ? "Кормление" : "Отметка об уходе")
                .setView(form).setNegativeButton("Отмена", null)
                .setNeutralButton("Есть проблема", null)
                .setPositiveButton(feeding ? "Записать" : "Выполнено", null)
                .create();
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String text = note.getText().toString();
                String offered = food == null ? "" : food.getText().toString().trim();
                // Feeding needs the food offered. Other kinds may be completed with an empty note.
                if (feeding && offered.isEmpty()) { food.setError("Укажите, что предлагали"); return; }
                boolean didRefuse = refusedBox != null && refusedBox.isChecked();
                dialog.dismiss();
                work(() -> {
                    // A refusal replaces the typed note with "не стал есть" in the completion
                    // record.
                    backend.completeCare(planId, false, didRefuse ? "не стал есть" : text);
                    if (feeding) {
                        JSONObject data = new JSONObject().put("food", offered).put("refused", didRefuse);
                        backend.addEvent(animalId, "feeding", data);
                    }
                    return new JSONObject().put("dashboard", backend.careDashboard()).put("team", backend.careTeam());
                }, this::setCareData);
            });
            // Reporting a problem needs a description and completes the plan with the problem flag
            // set.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                String text = note.getText().toString().trim();
                if (text.isEmpty()) { note.setError("Опишите проблему"); return; }
                dialog.dismiss();
                work(() -> {
                    backend.completeCare(planId, true, text);
                    return new JSONObject().put("dashboard", backend.careDashboard()).put("team", backend.careTeam());
                }, this::setCareData);
            });
        });
        dialog.show();
    }

    /**
     * Closes an issue with a required description of how it was solved.
     */
    private void resolveCareDialog(long id) {
        LinearLayout form = column();
        form.setPadding(dp(18), 0, dp(18), 0);
        EditText note = formField(form, "Как решили проблему", "", true);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Закрыть проблему").setView(form).setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", null).create();
        dialog.setOnShowListener(ignored -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(view -> {
                String text = note.getText().toString().trim();
                if (text.isEmpty()) { note.setError("Укажите решение"); return; }
                dialog.dismiss();
                work(() -> {
                    backend.resolveCareIssue(id, text);
                    return new JSONObject().put("dashboard", backend.careDashboard()).put("team", backend.careTeam());
                }, this::setCareData);
            });
        });
        dialog.show();
    }
    /**
     * New plan for an animal the user owns or administers. Returns silently when there is none.
     */
    private void addCarePlanDialog() {
        JSONArray source = care == null ? null : care.optJSONArray("animals");
        if (source == null) return;
        List<JSONObject> allowed = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject a = source.optJSONObject(i);
            if (a == null || (!"owner".equals(a.optString("role")) && !"admin".equals(a.optString("role")))) continue;
            allowed.add(a);
            titles.add(a.optString("nickname") + " · " + a.optString("collection"));
        }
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
        // The interval must parse and lie in 1 to 365 days. Otherwise the field shows the error
        // and the dialog stays open.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int days;
            try { days = Integer.parseInt(interval.getText().toString()); }
            catch (NumberFormatException ex) { interval.setError("От 1 до 365 дней"); return; }
            if (days < 1 || days > 365) {
                interval.setError("От 1 до 365 дней");
                return;
            }
            // Picker positions map onto the allowed list in the order it was built.
            long id = allowed.get(animalPicker.getSelectedItemPosition()).optLong("id");
            String kind = (String) kindPicker.getSelectedItem(), instructions = target.getText().toString();
            dialog.dismiss();
            work(() -> {
                backend.addCarePlan(id, kind, instructions, days);
                return new JSONObject().put("dashboard", backend.careDashboard())
                        .put("team", backend.careTeam());
            }, this::setCareData);
        }));
        dialog.show();
    }
    /**
     * Redraws the owner's animal cards for the current filter and query.
     */
    private void renderCollectionRows(LinearLayout rows, String query) {
        rows.removeAllViews();
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> matched = new ArrayList<>();
        // own animals passing the filter; those with care due come first, then by nickname
        for (int i=0;i<animals.length();i++){JSONObject a=animals.optJSONObject(i);if(a==null||!"owner".equals(a.optString("role"))) continue;String text=a.optString("nickname")+" "+a.optString("species")+" "+a.optString("enclosure");if(animalFilter.matches(text,a.optString("taxon"),a.optString("sex"),a.optString("status"),a.optString("enclosure"))) matched.add(a);}matched.sort((left,right)-> {boolean leftDue=!careDueHint(left.optLong("id")).isEmpty(),rightDue=!careDueHint(right.optLong("id")).isEmpty();if(leftDue!=rightDue) return leftDue?-1:1;return left.optString("nickname").compareToIgnoreCase(right.optString("nickname"));});
        // Each card opens its animal. Chips show storage state (phone-only wins over pending
        // upload), sex, last weight in grams and enclosure, skipping empty ones.
        for(JSONObject a:matched){long id=a.optLong("id");String hint=careDueHint(id);LinearLayout box=card(rows);box.setOnClickListener(v->openAnimal(id));box.setClickable(true);if(!hint.isEmpty()){box.addView(label(hint,13,BRONZE,true));gap(box,6);}box.addView(label(a.optString("nickname"),19,FOREST,true));gap(box,4);box.addView(label(a.optString("species"),13,MUTED,false));String place=a.optBoolean("phoneOnly")?"только телефон":a.optBoolean("pendingSync")?"не отправлено":"";addChips(box,place,a.optString("sex"),a.optString("lastWeight").isEmpty()?"":a.optString("lastWeight")+" г",a.optString("enclosure"));}
        // The empty text tells an empty collection apart from one hidden by search or filters.
        if (matched.isEmpty()) rows.addView(label(q.isEmpty() && animalFilter.activeCount() == 0 ? "Животных пока нет. Добавьте первого в общую базу." : "По этим фильтрам животных нет.", 14, MUTED, false));
    }
    /**
     * Adds a row of chips for the non-empty values. When all are empty it adds nothing, not even
     * the spacing.
     */
    private void addChips(LinearLayout box,String...values){LinearLayout row=new LinearLayout(this);boolean any=false;for(String value:values)if(value!=null&&!value.trim().isEmpty()){any=true;TextView chip=label(value,12,FOREST,true);chip.setPadding(dp(8),dp(3),dp(8),dp(3));chip.setBackground(background(SAGE,8));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,-2);p.rightMargin=dp(6);row.addView(chip,p);}if(any){gap(box,8);box.addView(row);}}

    /**
     * Vet screen: patients split into treatment and watch groups, plus access to donor search.
     */
    private void showPatients() {
        heading("Пациенты", "Кабинет врача: лечение и наблюдение.");
        content.addView(button("Доноры · поиск", false, () -> { showingDonors = true; render(); if (donors == null) refreshDonors(); }));
        gap(content, 10);
        content.addView(button("Обновить", false, this::refreshHome));
        gap(content, 10);
        showError();
        // Before home data loads isVet is false, so the restriction note is hidden while loading.
        if (!patients.optBoolean("isVet")) {
            if (!loading) card(content).addView(label("Этот раздел доступен подтверждённому ветеринару-герпетологу.", 15, MUTED, false));
            return;
        }
        JSONArray list = patients.optJSONArray("patients");
        if (list == null || list.length() == 0) {
            card(content).addView(label("Назначенных пациентов пока нет.", 15, MUTED, false));
            return;
        }
        content.addView(label("На лечении", 19, FOREST, true)); gap(content, 10);
        // Patients with any other care value appear in neither group.
        renderPatientGroup(list, "treatment"); gap(content, 10);
        content.addView(label("Под наблюдением", 19, FOREST, true)); gap(content, 10);
        renderPatientGroup(list, "watch");
    }

    /**
     * Draws patients whose care equals the given value. Each one can be moved to the other group,
     * after which the patient list is reloaded.
     */
    private void renderPatientGroup(JSONArray list, String care) {
        int count = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i); if (p == null || !care.equals(p.optString("care"))) continue; count++; LinearLayout box = card(content);
            box.addView(label(p.optString("nickname"), 18, FOREST, true)); gap(box,4);
            box.addView(label(p.optString("species") + " · " + p.optString("taxon"), 13, MUTED, false));
            // The owner line shows only when a name or city is known. A missing name reads as
            // anonymous.
            String owner = p.optString("ownerName"), city = p.optString("city"); if (!owner.isEmpty() || !city.isEmpty()) box.addView(label((owner.isEmpty()?"Владелец анонимно":owner) + (city.isEmpty()?"":" · "+city), 13, INK, false));
            gap(box,10); long id=p.optLong("id"); box.addView(button("Открыть дневник", true, () -> openAnimal(id))); gap(box,5);
            box.addView(button(care.equals("treatment") ? "Под наблюдение" : "На лечение", false, () -> {
                String next = care.equals("treatment") ? "watch" : "treatment";
                work(() -> { backend.setPatientCare(id, next); return backend.patients(); }, result -> patients = result);
            }));
        }
        if (count == 0) content.addView(label("Список пуст.", 13, MUTED, false));
    }

    /**
     * Account screen: the stored account, owner profile, care team, sync and storage settings.
     */
    private void showAccount() {
        heading("Аккаунт", "Данные синхронизируются с vivarium-sync.example.");
        showError();
        AccountBook.Account selected = vault.active();
        if (selected != null) {
            LinearLayout accounts = card(content);
            accounts.addView(label(selected.title(), 21, FOREST, true));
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
        // The team block needs both care responses and care support on the server.
        if (careTeam != null && care != null && !care.optBoolean("unavailable")) {
            JSONArray collections = careTeam.optJSONArray("collections"), members = careTeam.optJSONArray("members");
            LinearLayout teamBox=card(content); teamBox.addView(label("Команда по уходу",19,FOREST,true));
            gap(teamBox,8); teamBox.addView(label("Приглашённый кипер увидит задания после принятия доступа. Медицинская карта стационара сюда не входит.",13,MUTED,false));
            // Inviting is offered only if the user owns one of the collections, found by matching
            // userId.
            boolean ownsCollection=false; if(collections!=null)for(int i=0;i<collections.length();i++){JSONObject c=collections.optJSONObject(i);if(c!=null&&profile.optString("userId").equals(c.optString("owner_user_id"))){ownsCollection=true;break;}}
            if(ownsCollection){gap(teamBox,10);teamBox.addView(button("Пригласить сотрудника",false,this::inviteCareDialog));}
            if(members!=null)for(int i=0;i<members.length();i++){JSONObject member=members.optJSONObject(i);if(member==null)continue;gap(teamBox,10);teamBox.addView(label((member.isNull("name")||member.optString("name").isEmpty()?member.optString("email"):member.optString("name"))+" · "+member.optString("role")+" · "+member.optString("status"),13,INK,false));
                // Each member can be revoked after a confirmation showing the email, and the care
                // data is reloaded in the same task.
                long collectionId=member.optLong("collection_id");String memberId=member.optString("user_id");teamBox.addView(button("Отозвать доступ",false,()->new AlertDialog.Builder(this).setTitle("Отозвать доступ?").setMessage(member.optString("email")).setNegativeButton("Отмена",null).setPositiveButton("Отозвать",(d,which)->work(()->{backend.revokeCareMember(collectionId,memberId);return new JSONObject().put("dashboard",backend.careDashboard()).put("team",backend.careTeam());},this::setCareData)).show()));}
        }
        LinearLayout box = card(content);
        box.addView(label("Синхронизация", 18, FOREST, true)); gap(box,8);
        box.addView(label("Паспорт, дневник и измерения сохраняются в общей базе сайта. Ветеринар видит только назначенных ему пациентов.", 14, INK, false));
        gap(box,13); box.addView(button("Обновить данные", true, this::refreshHome));
        gap(box,6); box.addView(button("Выйти из этого аккаунта", false, this::signOutCurrent));
        showStorage();
    }

  /**
   * Confirms moving data to phone-only storage, and runs after only on confirm. The collection
   * variant adds the order of the steps and what happens if they fail.
   */
  private void explainPhoneOnly(String title, boolean collection, Runnable after) {
    new AlertDialog.Builder(this).setTitle(title)
        .setMessage("После подтверждения данные будут храниться только в памяти этого телефона и не будут передаваться в общую базу." +
          "\n\nВы лишаетесь онлайн-преимуществ:\n• ветеринар не увидит дневник и не сможет вести приём" +
          "\n• животное нельзя отметить донором\n• команда ухода и обход на сегодня его не включают" +
          "\n• на сайте и на другом телефоне этих записей не будет\n• если удалить приложение или потерять телефон, восстановить их будет негде" +
          (collection ? "\n\nСначала приложение сохранит паспорт, историю и фото на телефоне. Затем общая копия будет удалена с сайта. Если перенос или удаление не завершится, данные останутся на сервере." : ""))
        .setNegativeButton("Отмена", null).setPositiveButton("Хранить на телефоне", (d, w) -> after.run()).show();
  }

  private void showStorage() {
    LinearLayout storage = card(content);
    storage.addView(label("Где хранится коллекция", 19, FOREST, true));
    gap(storage, 8);
    // The text depends on whether the backend is showing its offline copy.
    storage.addView(label(backend.offlineCopy() ? "Сейчас сети нет. Общая база показана с телефона и допишется на сайт позже." : "По умолчанию дневник в общей базе: его видят сайт, другой телефон и врач, которому вы открыли доступ.", 14, INK, false));
    if (backend.phoneAnimalCount() > 0) {
      gap(storage, 6);
      storage.addView(label("Только на этом телефоне: " + backend.phoneAnimalCount() + ".", 14, FOREST, true));
    }
    CheckBox localNew = new CheckBox(this);
    localNew.setText("Новые животные только на этом телефоне");
    localNew.setChecked(backend.newAnimalsStayOnPhone());
    // Checking the box leaves it unchecked until the warning is confirmed. Unchecking applies at
    // once.
    localNew.setOnClickListener(v -> {
      if (localNew.isChecked()) {
        // Stays unchecked until the user confirms the warning
        localNew.setChecked(false);
        explainPhoneOnly("Новые животные", false, () -> {
          backend.setNewAnimalsStayOnPhone(true); localNew.setChecked(true);
        });
      } else backend.setNewAnimalsStayOnPhone(false);
    });
    gap(storage, 8); storage.addView(localNew);
    gap(storage, 8);
    storage.addView(button("Всю текущую коллекцию оставить на телефоне", false,
      () -> explainPhoneOnly("Вся коллекция", true, this::keepCollectionOnPhone)));
  }

  /**
   * Moves each owned animal with a positive id to phone storage one by one. Successes are counted,
   * failures ignored, and then the list is reloaded.
   */
  private void keepCollectionOnPhone() {
    work(() -> {
      int kept = 0;
      for (int i = 0; i < animals.length(); i++) {
        JSONObject a = animals.optJSONObject(i);
        if (a != null && "owner".equals(a.optString("role")) && a.optLong("id") > 0L) {
          try { backend.keepOnPhone(a.optLong("id")); kept++; } catch (Exception ignored) {}
        }
      }
      JSONArray fresh = backend.animals();
      return new JSONObject().put("kept", kept).put("animals", fresh);
    }, r -> {
      animals = r.optJSONArray("animals"); if (animals == null) animals = new JSONArray();
      Toast.makeText(this, "На телефоне оставлено: " + r.optInt("kept"), Toast.LENGTH_LONG).show();
    });
  }

  /**
   * Invitation dialog over collections the user owns.
   */
  private void inviteCareDialog() {
    JSONArray all = careTeam == null ? null : careTeam.optJSONArray("collections");
    if (all == null) return;
    List<JSONObject> owned = new ArrayList<>(); List<String> names = new ArrayList<>();
    for (int i = 0; i < all.length(); i++) {
      JSONObject collection = all.optJSONObject(i);
      if (collection != null && profile.optString("userId").equals(collection.optString("owner_user_id"))) {
        owned.add(collection); names.add(collection.optString("name"));
      }
    }
    if (owned.isEmpty()) return;
    LinearLayout form = column(); form.setPadding(dp(18), 0, dp(18), 0);
    Spinner collection = new Spinner(this);
    collection.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
    form.addView(label("Коллекция", 13, MUTED, true)); form.addView(collection);
    EditText email = formField(form, "Почта зарегистрированного пользователя", "", false); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    Spinner role = new Spinner(this);
    String[] roleNames = {"Кипер", "Администратор", "Ветеринар: просмотр"};
    role.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, roleNames));
    form.addView(label("Роль", 13, MUTED, true)); form.addView(role);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Пригласить в команду").setView(form)
      .setNegativeButton("Отмена", null).setPositiveButton("Пригласить", null).create();
    // Positive button is rebound so an invalid address keeps the dialog open
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String mail = email.getText().toString().trim();
      if (!mail.contains("@")) { email.setError("Укажите почту"); return; }
      long id = owned.get(collection.getSelectedItemPosition()).optLong("id");
      // Role picker positions map to these values in order.
      String value = new String[]{"keeper", "admin", "vet"}[role.getSelectedItemPosition()];
      dialog.dismiss(); work(() -> { backend.inviteCareMember(id, mail, value);
        return new JSONObject().put("dashboard", backend.careDashboard()).put("team", backend.careTeam()); }, this::setCareData);
    }));
    dialog.show();
  }

  /**
   * Profile editor filled from the loaded profile. Fields are sent as typed, and after saving the
   * profile is reloaded from the server.
   */
  private void editProfile() {
    LinearLayout form = column(); form.setPadding(dp(19), 0, dp(19), 0);
    EditText name = formField(form, "Имя", profile.optString("fullName"), false);
    EditText city = formField(form, "Город", profile.optString("city"), false);
    EditText district = formField(form, "Район", profile.optString("district"), false);
    EditText phone = formField(form, "Телефон", profile.optString("phone"), false);
    EditText telegram = formField(form, "Telegram", profile.optString("telegram"), false);
    EditText bio = formField(form, "О себе", profile.optString("bio"), true);
    CheckBox anonymous = new CheckBox(this); anonymous.setText("Скрывать имя и описание от лечащего врача");
    anonymous.setChecked(profile.optBoolean("anonymous")); form.addView(anonymous);
    ScrollView scroll = new ScrollView(this); scroll.addView(form);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Профиль владельца").setView(scroll)
      .setNegativeButton("Отмена", null).setPositiveButton("Сохранить", null).create();
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      try {
        JSONObject data = new JSONObject().put("fullName", name.getText().toString()).put("city", city.getText().toString())
          .put("district", district.getText().toString()).put("phone", phone.getText().toString())
          .put("telegram", telegram.getText().toString()).put("bio", bio.getText().toString())
          .put("anonymous", anonymous.isChecked());
        dialog.dismiss(); work(() -> { backend.saveProfile(data); return backend.profile(); },
          result -> profile = result);
      } catch (Exception e) { Toast.makeText(this, "Не удалось подготовить профиль", Toast.LENGTH_LONG).show(); }
    }));
    dialog.show();
  }

  /**
   * Animal card: back and refresh buttons, header, photo, tabs, and the selected tab.
   */
  private void showAnimal() {
    content.addView(button("← К списку", false, () -> {
      // Returning to the list reloads home data, which may have changed through edits on the card.
      animalId = -1; animal = null; render(); refreshHome();
    }));
    gap(content, 8);
    content.addView(button("Обновить", false, this::refreshAnimal));
    gap(content, 17);
    // Until the card data arrives, only a placeholder header and the status show.
    if (animal == null) {
      heading("Карточка животного", "Загружаю данные из кабинета сайта.");
      showError();
      return;
    }
    heading(animal.optString("nickname"), animal.optString("species") + " · " + animal.optString("taxon"));
    if (animalPhoto != null) {
      ImageView photo = new ImageView(this); photo.setImageBitmap(animalPhoto);
      photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
      content.addView(photo, new LinearLayout.LayoutParams(-1, dp(180))); gap(content, 12);
    }
    showError();
    LinearLayout tabs = new LinearLayout(this);
    String[] names = {"Дневник", "Паспорт", "Графики"};
    for (int i = 0; i < names.length; i++) {
      int target = i;
      // The selected tab is filled FOREST with white text. Switching only changes animalSection
      // and redraws.
      TextView t = label(names[i], 14, animalSection == i ? Color.WHITE : FOREST, true);
      t.setGravity(Gravity.CENTER);
      t.setBackground(background(animalSection == i ? FOREST : SAGE, 10));
      t.setOnClickListener(v -> { animalSection = target; render(); });
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(43), 1);
      p.setMargins(dp(2), 0, dp(2), 0);
      tabs.addView(t, p);
    }
    content.addView(tabs); gap(content, 19);
    if (animalSection == 0) showDiary();
    else if (animalSection == 1) showPassport();
    else showCharts();
  }

  /**
   * Russian titles for known event kinds. Unknown kinds show as stored.
   */
  private String eventTitle(String kind) {
    switch (kind) {
      case "weight": return "Вес и длина"; case "feeding": return "Кормление"; case "uv": return "Замена УФ";
      case "shed": return "Линька"; case "note": return "Заметка"; case "blood": return "Сдача крови";
      case "visit": return "Приём"; case "length": return "Длина"; default: return kind;
    }
  }

    // Short one-line description of an event's payload, depending on its kind.
    private String eventSummary(JSONObject event) {
        // Events without a payload have no summary. The default branch shows text and falls back
        // to note.
        JSONObject p = event.optJSONObject("payload");
        if (p == null) return "";
        switch (event.optString("kind")) {
            case "weight": return p.optString("weight") + " г" + (p.optString("length").isEmpty() ? "" : " · " + p.optString("length") + " см");
            case "length": return p.optString("length") + " см";
            case "feeding":
                if (p.optBoolean("refused")) return "не стал есть" + (p.optString("food").isEmpty() ? "" : " · " + p.optString("food"));
                return p.optString("food") + (p.optString("amount").isEmpty() ? "" : " · " + p.optString("amount"));
            case "uv": return p.optString("type") + (p.optString("uvb").isEmpty() ? "" : " · UVB " + p.optString("uvb"));
            case "shed": {
                String quality = p.optString("quality");
                // A shed record without quality but with problem set still reads as a problem.
                if (quality.isEmpty() && p.optBoolean("problem")) quality = "проблема";
                String started = p.optString("started");
                // Joins start date and quality, with the separator only when both exist.
                return started + (quality.isEmpty() ? "" : (started.isEmpty() ? "" : " · ") + quality);
            }
            case "visit": return p.optString("conclusion") + (p.optString("prescription").isEmpty() ? "" : "\nНазначения: " + p.optString("prescription"));
            case "blood": return p.optString("volume") + (p.optString("note").isEmpty() ? "" : " · " + p.optString("note"));
            default: return p.optString("text", p.optString("note"));
        }
    }

    /**
     * Diary tab: reminders, weight-loss warning, quick entry buttons and the history.
     */
    private void showDiary() {
        showDiaryReminders();
        AnimalInsights.WeightChange weightChange = weightChange();
        // The warning appears only when AnimalInsights reports a significant loss. The percent is
        // shown rounded and without its sign.
        if (weightChange != null && weightChange.significantLoss()) {
            LinearLayout warning = card(content);
            warning.addView(label("Вес снизился на " + Math.round(Math.abs(weightChange.percent)) + "%", 16, BRONZE, true));
            gap(warning, 4);
            warning.addView(label("За " + weightChange.days + " дн. Проверьте корм и условия. При отказе от еды не откладывайте осмотр.", 14, INK, false));
            gap(warning, 8);
            warning.addView(button("Найти врача", false, () -> { animalId = -1; animal = null; section = 2; render(); if (directory == null) loadDirectory(); }));
        }
        // The quick buttons follow chooseEvent: only the role "vet" gets the visit/weight/blood
        // set, every other or missing role gets the care set.
        boolean vet = "vet".equals(animal.optString("role"));
        if (animal.optBoolean("phoneOnly")) {
            content.addView(label("Дневник хранится только на этом телефоне.", 13, BRONZE, true));
            gap(content, 8);
        }
        LinearLayout quick = new LinearLayout(this);
        // The first quick button is drawn as primary.
        String[] kinds = vet ? new String[]{"visit", "weight", "blood"} : new String[]{"feeding", "weight", "shed"};
        String[] labels = vet ? new String[]{"Приём", "Вес", "Кровь"} : new String[]{"Покормить", "Взвесить", "Линька"};
        for (int i = 0; i < kinds.length; i++) {
            String kind = kinds[i];
            Button button = button(labels[i], i == 0, () -> eventDialog(kind));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(i == 0 ? 0 : dp(3), 0, i == kinds.length - 1 ? 0 : dp(3), 0);
            quick.addView(button, params);
        }
        content.addView(quick);
        gap(content, 8);
        content.addView(button("Другая запись", false, this::chooseEvent));
        gap(content, 19);
        content.addView(label("История · " + events.length(), 19, FOREST, true));
        gap(content, 10);
        if (events.length() == 0) card(content).addView(label("Записей пока нет.", 14, MUTED, false));
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null) continue;
            JSONObject payload = event.optJSONObject("payload");
            // Refused feedings get their own title and bronze colour.
            boolean refused = "feeding".equals(event.optString("kind")) && payload != null && payload.optBoolean("refused");
            LinearLayout box = card(content);
            box.addView(label(refused ? "Отказ от корма" : eventTitle(event.optString("kind")), 16, refused ? BRONZE : FOREST, true));
            gap(box, 4);
            box.addView(label(dateLabel(event.optString("at")) + (event.optString("vetName").isEmpty() ? "" : " · " + event.optString("vetName")), 12, MUTED, false));
            String text = eventSummary(event);
            if (!text.isEmpty()) {
                gap(box, 8);
                box.addView(label(text, 14, INK, false));
            }
        }
    }

    /**
     * Converts events to AnimalInsights input and shows its reminders. A missing acquisition date
     * is passed as 0.
     */
    private void showDiaryReminders() {
        List<AnimalInsights.Event> source = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject item = events.optJSONObject(i);
            if (item != null) source.add(new AnimalInsights.Event(item.optString("kind"), parseDate(item.optString("at"))));
        }
        long acquired = animal.optString("acquiredDate").isEmpty() ? 0L : parseDate(animal.optString("acquiredDate"));
        List<AnimalInsights.Notice> notices = AnimalInsights.reminders(source, acquired, System.currentTimeMillis());
        if (notices.isEmpty()) return;
        content.addView(label("Напоминания", 19, FOREST, true));
        gap(content, 9);
        for (AnimalInsights.Notice notice : notices) {
            LinearLayout box = card(content);
            box.addView(label(notice.title, 16, notice.due ? BRONZE : FOREST, true));
            gap(box, 4);
            box.addView(label(notice.text, 14, INK, false));
            // The doctor button depends on the notice title containing "осмотр" in any case.
            // Rewording titles in AnimalInsights changes which notices get it.
            if (notice.title.toLowerCase(Locale.ROOT).contains("осмотр")) {
                gap(box, 8);
                box.addView(button("Найти врача", false, () -> { animalId = -1; animal = null; section = 2; render(); if (directory == null) loadDirectory(); }));
            }
        }
    }

    /**
     * Food from the first feeding with food, in list order, used to fill the feeding form. Empty
     * when there is none.
     */
    private String lastFeeder() {
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null || !"feeding".equals(event.optString("kind"))) continue;
            JSONObject payload = event.optJSONObject("payload");
            if (payload != null && !payload.optString("food").trim().isEmpty()) return payload.optString("food").trim();
        }
        return "";
    }

    /**
     * Only finite, positive weight measurements become points for AnimalInsights.weightChange.
     */
    private AnimalInsights.WeightChange weightChange() {
        List<AnimalInsights.WeightPoint> points = new ArrayList<>();
        for (int i = 0; i < measurements.length(); i++) {
            JSONObject item = measurements.optJSONObject(i);
            if (item == null || !"weight".equals(item.optString("kind"))) continue;
            double value = item.optDouble("value", Double.NaN);
            if (Double.isFinite(value) && value > 0) points.add(new AnimalInsights.WeightPoint(value, parseDate(item.optString("at"))));
        }
        return AnimalInsights.weightChange(points);
    }

    /**
     * Reformats the date part of an ISO string for the user's locale. Anything unparsable is shown
     * unchanged.
     */
    private String dateLabel(String iso) { try { return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso.substring(0, 10))); } catch (Exception ignored) { return iso; } }

    /**
     * Passport tab: storage notice and move actions, edit button, passport fields, donor status,
     * habitat, and owner contacts for vets.
     */
    private void showPassport() {
        String role = animal.optString("role");
        boolean phoneOnly = animal.optBoolean("phoneOnly");
        boolean pendingSync = animal.optBoolean("pendingSync");
        if (phoneOnly || pendingSync) {
            LinearLayout notice = card(content);
            notice.addView(label(phoneOnly ? "Только на этом телефоне" : "Ещё не отправлено на сайт", 16, BRONZE, true));
            gap(notice, 4);
            notice.addView(label(phoneOnly
                ? "Врач, сайт и другой телефон эту карточку не видят. Данные не передаются в общую базу. Если удалить приложение, дневник пропадёт."
                : "Связи не было в момент сохранения. Запись уйдёт в общую базу, когда сеть появится.", 14, INK, false));
            // Only owners can send a phone-only animal back to the shared base.
            if (phoneOnly && "owner".equals(role)) {
                gap(notice, 8);
                notice.addView(button("Отправить в общую базу", true, () ->
                    new AlertDialog.Builder(this).setTitle("Отправить в общую базу?")
                        .setMessage("Дневник снова будет на сайте. Его смогут увидеть другой телефон и ветеринар, которому вы откроете доступ.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Отправить", (dialog, which) -> work(() -> {
                            long moved = backend.moveToSharedBase(animalId);
                            return new AnimalData(backend.animal(moved), backend.events(moved), backend.measurements(moved), safeAnimalPhoto(moved));
                        }, result -> {
                            // The id comes from the returned animal, because the move returns the
                            // id under which the animal is fetched afterwards.
                            animalId = result.animal.optLong("id");
                            animal = result.animal;
                            events = result.events;
                            measurements = result.measurements;
                            animalPhoto = result.photo;
                        })).show()));
            }
        }
        // Owners of a shared, already uploaded animal can keep it on the phone after the warning.
        if ("owner".equals(role) && !phoneOnly && !pendingSync) {
            content.addView(button("Оставить только на телефоне", false, () ->
                explainPhoneOnly(animal.optString("nickname"), true, () -> work(() -> {
                    long moved = backend.keepOnPhone(animalId);
                    return new AnimalData(backend.animal(moved), backend.events(moved), backend.measurements(moved), safeAnimalPhoto(moved));
                }, result -> {
                    animalId = result.animal.optLong("id");
                    animal = result.animal;
                    events = result.events;
                    measurements = result.measurements;
                    animalPhoto = result.photo;
                }))));
            gap(content, 8);
        }
        if ("owner".equals(role)) {
            content.addView(button("Редактировать паспорт и содержание", true, this::editPassport));
            gap(content, 17);
        }
        LinearLayout profile = card(content);
        profile.addView(label("Паспорт", 19, FOREST, true));
        gap(profile, 13);
        info(profile, "Вид", animal.optString("species"));
        info(profile, "Подвид", animal.optString("subspecies"));
        info(profile, "Локалитет", animal.optString("locality"));
        info(profile, "Морфа", animal.optString("morph"));
        info(profile, "Группа", animal.optString("taxon"));
        info(profile, "Пол", animal.optString("sex"));
        info(profile, "Происхождение", animal.optString("origin"));
        info(profile, "Дата рождения", animal.optString("birthDate"));
        info(profile, "В доме с", animal.optString("acquiredDate"));
        info(profile, "Чип", animal.optString("chip"));
        info(profile, "Приметы", animal.optString("marks"));
        info(profile, "Город", animal.optString("city"));
        // Donor controls need an owned animal in the shared base. Other owned animals get a note
        // instead.
        if ("owner".equals(role) && !animal.optBoolean("phoneOnly") && !animal.optBoolean("pendingSync")) {
            boolean donor = animal.optBoolean("donor");
            boolean paused = animal.optBoolean("donorPaused");
            profile.addView(label(donor ? paused ? "Донор · на паузе" : "Используется как донор" : "Не участвует в донорской базе",
                14, MUTED, false));
            gap(profile, 10);
            profile.addView(button(donor ? "Настройки донора" : "Использовать как донора", false, this::showDonorSettings));
        } else if ("owner".equals(role)) {
            profile.addView(label("Донорская база недоступна: животное не в общей базе.", 14, MUTED, false));
        }

        // A missing setup object shows every habitat field as not set.
        JSONObject setup = animal.optJSONObject("setup");
        if (setup == null) {
            setup = new JSONObject();
        }
        LinearLayout habitat = card(content);
        habitat.addView(label("Условия содержания", 19, FOREST, true));
        gap(habitat, 13);
        info(habitat, "Террариум", setup.optString("enclosure"));
        info(habitat, "Тип УФ", setup.optString("uvType"));
        info(habitat, "Лампа прогрева", setup.optString("baskingLamp"));
        info(habitat, "Вода", setup.optString("water"));
        info(habitat, "Температура прогрева", setup.optString("baskingTemp"));
        info(habitat, "Холодный угол", setup.optString("coolTemp"));
        info(habitat, "Световой день", setup.optString("photoperiod"));
        info(habitat, "Грунт", setup.optString("substrate"));
        info(habitat, "Примечания", setup.optString("notes"));

        // Vets see the owner's contacts, with the name hidden when the owner chose anonymity.
        if ("vet".equals(role)) {
            JSONObject owner = animal.optJSONObject("owner");
            if (owner != null) {
                LinearLayout contact = card(content);
                contact.addView(label("Владелец", 19, FOREST, true));
                gap(contact, 13);
                info(contact, "Имя", owner.optBoolean("anonymous") ? "Анонимно" : owner.optString("name"));
                info(contact, "Телефон", owner.optString("phone"));
                info(contact, "Telegram", owner.optString("telegram"));
            }
        }
    }

    /**
     * Charts tab: a weight summary, then the weight, total-length and body-length charts.
     */
    private void showCharts() {
        AnimalInsights.WeightChange weight = weightChange();
        if (weight != null) {
            LinearLayout summary = card(content);
            summary.addView(label("Динамика веса", 19, FOREST, true));
            gap(summary, 6);
            // Example: latest 123.4, percent -12.5 and 30 days print "Сейчас 123.4 г · -12.5% за
            // 30 дн.", using the locale's decimal mark. A positive percent gets an explicit "+".
            summary.addView(label(String.format(Locale.getDefault(), "Сейчас %.1f г · %s%.1f%% за %d дн.",
                    weight.latest, weight.percent > 0 ? "+" : "", weight.percent, weight.days),
                14, weight.significantLoss() ? BRONZE : MUTED, weight.significantLoss()));
            if (weight.significantLoss()) {
                gap(summary, 7);
                summary.addView(label("Потеря веса 10% и больше. Проверьте кормление и условия; при вялости или отказе от еды не откладывайте осмотр врача.", 14, BRONZE, true));
            }
        }
        chart("Вес, г", "weight", "");
        chart("Общая длина, см", "length", "total");
        chart("Длина тела, см", "length", "body");
    }

    /**
     * Collects measurements of one kind, and for length of one method, into a chart. Length
     * entries without a method count as total.
     */
    private void chart(String title, String kind, String type) {
        List<TrendChartView.Point> points = new ArrayList<>();
        for (int index = 0; index < measurements.length(); index++) {
            JSONObject item = measurements.optJSONObject(index);
            if (item == null || !kind.equals(item.optString("kind")) ||
                (!type.isEmpty() && !type.equals(item.optString("method", "total")))) {
                continue;
            }
            double value = item.optDouble("value", Double.NaN);
            if (Double.isFinite(value)) {
                points.add(new TrendChartView.Point(value, parseDate(item.optString("at"))));
            }
        }
        // The body-length chart is left out when empty. The other two still show an empty chart.
        if ("body".equals(type) && points.isEmpty()) {
            return;
        }
        LinearLayout box = card(content);
        box.addView(label(title, 17, FOREST, true));
        gap(box, 7);
        // Points are drawn, and "Last" read, in time order, whatever order the measurements arrive in.
        points.sort((left, right) -> Long.compare(left.measuredAt, right.measuredAt));
        if (!points.isEmpty()) {
            box.addView(label("Последнее: " + String.format(Locale.getDefault(), "%.1f", points.get(points.size() - 1).value), 13, MUTED, false));
        }
        box.addView(new TrendChartView(this, points), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180)));
    }

    /**
     * Parses an ISO timestamp with milliseconds and zone, then a plain yyyy-MM-dd prefix. Anything
     * else yields the current time.
     */
    private long parseDate(String value) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US).parse(value).getTime();
        } catch (Exception ignored) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value.substring(0, 10)).getTime();
            } catch (Exception stillIgnored) {
                return System.currentTimeMillis();
            }
        }
    }
    /**
     * New animal form: storage choice, species with catalog suggestions and browsing, group,
     * taxonomy details, passport fields, optional photo and habitat.
     */
    private void addAnimalDialog() {
        SpeciesCatalog suggestionCatalog = speciesCatalog;
        // If the startup catalog is not ready, it is built here on the UI thread. If that fails,
        // species is typed by hand and the catalog features are off.
        if (suggestionCatalog == null) {
            try {
                suggestionCatalog = new SpeciesCatalog(getApplicationContext());
                speciesCatalog = suggestionCatalog;
            } catch (Exception e) {
                Toast.makeText(this, "Каталог видов недоступен: вид можно ввести вручную", Toast.LENGTH_LONG).show();
            }
        }
        SpeciesCatalog availableCatalog = suggestionCatalog;
        LinearLayout f = column();
        f.setPadding(dp(20), 0, dp(20), 0);
        CheckBox phoneOnly = new CheckBox(this);
        phoneOnly.setText("Только на этом телефоне, не в общую базу");
        phoneOnly.setChecked(backend.newAnimalsStayOnPhone());
        // Checking phone-only needs the warning confirmed first. Unchecking is immediate.
        phoneOnly.setOnClickListener(v -> {
            if (!phoneOnly.isChecked()) return;
            phoneOnly.setChecked(false);
            explainPhoneOnly("Только этот телефон", false, () -> phoneOnly.setChecked(true));
        });
        f.addView(phoneOnly); gap(f, 8);
        EditText nick = formField(f, "Кличка или номер", "", false);
        EditText species = formField(f, "Вид — начните вводить по-русски или латынью", "", false);
        LinearLayout suggestions = column();
        f.addView(suggestions); gap(f, 8);
        Spinner taxon = new Spinner(this);
        String[] groups = {"ящерицы", "змеи", "черепахи", "крокодилы", "лягушки и жабы", "тритоны и саламандры", "червяги", "пауки", "скорпионы", "насекомые", "многоножки", "улитки", "ракообразные", "рыбы", "птицы", "мелкие млекопитающие"};
        taxon.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, groups));
        f.addView(label("Группа", 13, MUTED, true)); f.addView(taxon);
        LinearLayout taxonomyDetails = column();
        EditText subspecies = formField(taxonomyDetails, "Подвид (если известен)", "", false);
        taxonomyDetails.addView(button("Выбрать подвид из справочника", false, () -> {
            List<SpeciesCatalog.Entry> options = availableCatalog == null ? new ArrayList<>() : availableCatalog.subspecies(species.getText().toString().trim());
            if (options.isEmpty()) { Toast.makeText(this, "Для этого вида нет подвидов в справочнике. Можно ввести вручную.", Toast.LENGTH_LONG).show(); return; }
            String[] labels = options.stream().map(option -> option.label).toArray(String[]::new);
            new AlertDialog.Builder(this).setTitle("Подвид").setItems(labels, (choice, index) -> subspecies.setText(options.get(index).name)).setNegativeButton("Отмена", null).show();
        }));
        EditText locality = formField(taxonomyDetails, "Локалитет / природная популяция", "", false);
        f.addView(taxonomyDetails);
        taxon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Subspecies and locality do not apply to the groups in DirectoryFilter.GROUPS[2]
                boolean applicable = !Arrays.asList(DirectoryFilter.GROUPS[2]).contains(groups[position]);
                taxonomyDetails.setVisibility(applicable ? View.VISIBLE : View.GONE);
                if (!applicable) { subspecies.setText(""); locality.setText(""); }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // After a browse pick the group is set from the entry's taxon and locked. Editing the
        // species unlocks it again.
        Runnable pickSpecies = () -> browseSpecies(availableCatalog, (String) taxon.getSelectedItem(), entry -> {
            species.setText(entry.name); subspecies.setText("");
            for (int index = 0; index < groups.length; index++) if (groups[index].equals(entry.taxon)) taxon.setSelection(index);
            taxon.setEnabled(false); suggestions.removeAllViews();
        });
        f.addView(button("Выбрать вид: семейство → род → вид", false, pickSpecies));
        EditText morph = formField(f, "Морфа", "", false);
        EditText enclosure = formField(f, "Террариум", "", false);
        Spinner sex = new Spinner(this); String[] sexes = {"не указан", "самец", "самка", "не определён"};
        sex.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, sexes));
        f.addView(label("Пол", 13, MUTED, true)); f.addView(sex);
        Spinner origin = new Spinner(this); String[] origins = {"не указано", "разведение", "природа", "не знаю"};
        origin.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, origins));
        f.addView(label("Происхождение", 13, MUTED, true)); f.addView(origin);
        EditText marks = formField(f, "Приметы", "", true), birth = dateField(f, "Дата рождения"), acquired = dateField(f, "В доме с");
        EditText chip = formField(f, "Номер чипа", "", false), chipDate = dateField(f, "Дата чипирования"), chipPlace = formField(f, "Место установки чипа", "", false);
        EditText city = formField(f, "Город", profile.optString("city"), false), district = formField(f, "Район", profile.optString("district"), false);
        // One-element arrays hold state that the nested lambdas change.
        JSONObject[] selectedPhoto = new JSONObject[1];
        boolean[] photoBusy = new boolean[1];
        TextView photoStatus = label("Фото не выбрано", 12, MUTED, false);
        ImageView photoPreview = new ImageView(this);
        photoPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoPreview.setVisibility(View.GONE);
        f.addView(photoPreview, new LinearLayout.LayoutParams(-1, dp(150)));
        f.addView(button("Добавить фото", false, () -> {
            // photoBusy blocks saving until the pick returns or fails.
            photoBusy[0] = true;
            photoStatus.setText("Выберите фото…");
            // The callbacks are stored on the activity because the result arrives in
            // onActivityResult. The generation lets that result be dropped for another account.
            photoSelectionGeneration = accountGeneration.capture();
            selectedAnimalPhoto = photo -> {
                selectedPhoto[0] = photo;
                photoBusy[0] = false;
                photoStatus.setText("Фото готово к сохранению");
                // The picked photo arrives as Base64 in data. It is decoded here only for the
                // preview.
                byte[] bytes = Base64.decode(photo.optString("data"), Base64.NO_WRAP);
                photoPreview.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                photoPreview.setVisibility(View.VISIBLE);
            };
            selectedAnimalPhotoError = message -> {
                photoBusy[0] = false;
                photoStatus.setText(message);
            };
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // The result path has to match this request code to reach these callbacks.
            try { startActivityForResult(i, PICK_ANIMAL_PHOTO); } catch (ActivityNotFoundException e) {
                photoBusy[0] = false;
                photoStatus.setText("Не удалось открыть выбор фото");
            }
        }));
        f.addView(photoStatus);
        f.addView(button("Убрать фото", false, () -> {
            selectedPhoto[0] = null; photoPreview.setImageDrawable(null); photoPreview.setVisibility(View.GONE);
            photoStatus.setText("Фото не выбрано");
        }));
        gap(f, 12); f.addView(label("Условия содержания", 17, FOREST, true));
        EditText uv = formField(f, "Тип УФ", "", false), heatLamp = formField(f, "Лампа прогрева", "", false), water = formField(f, "Вода", "", false), heatTemperature = formField(f, "Температура прогрева", "", false), coolTemperature = formField(f, "Холодный угол", "", false), photoperiod = formField(f, "Световой день", "", false), substrate = formField(f, "Грунт", "", false), habitatNotes = formField(f, "Примечания к содержанию", "", true);
        TextView error = label("", 13, BRONZE, false); f.addView(error);
        // Up to eight catalog matches for the species text, shown as tappable rows, with popular
        // entries in bold.
        Runnable refreshSuggestions = () -> {
            suggestions.removeAllViews();
            if (availableCatalog == null) return;
            for (SpeciesCatalog.Entry entry : availableCatalog.search(species.getText().toString(), 8)) {
                TextView row = label(entry.label, 14, FOREST, entry.popularity > 0);
                row.setPadding(dp(12), dp(9), dp(12), dp(9)); row.setBackground(background(SAGE, 8));
                row.setOnClickListener(v -> {
                    species.setText(entry.name); subspecies.setText(""); species.setSelection(species.length());
                    for (int i = 0; i < groups.length; i++) if (groups[i].equals(entry.taxon)) { taxon.setSelection(i); break; }
                    taxon.setEnabled(false);
                    suggestions.removeAllViews();
                });
                suggestions.addView(row); gap(suggestions, 3);
            }
        };
        species.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Typing unlocks the group, clears the subspecies (which depends on the species) and
            // refreshes suggestions.
            public void onTextChanged(CharSequence s, int a, int b, int c) { taxon.setEnabled(true); subspecies.setText(""); refreshSuggestions.run(); }
            public void afterTextChanged(Editable e) {}
        });
        refreshSuggestions.run();
        ScrollView scroll = new ScrollView(this); scroll.addView(f);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Новое животное").setView(scroll)
                .setNegativeButton("Отмена", null).setPositiveButton("Добавить", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Saving is refused while a photo is still being read.
            if (photoBusy[0]) { error.setText("Дождитесь обработки фото"); return; }
            String nickname = nick.getText().toString().trim(), speciesName = species.getText().toString().trim();
            if (nickname.isEmpty()) { nick.setError("Укажите кличку"); return; }
            if (speciesName.isEmpty()) { species.setError("Укажите вид"); return; }
            JSONObject data; String selectedTaxon = (String) taxon.getSelectedItem();
            // Position 0 of sex and origin means not set and is sent as empty.
            String selectedSex = sex.getSelectedItemPosition() == 0 ? "" : sexes[sex.getSelectedItemPosition()];
            String selectedOrigin = origin.getSelectedItemPosition() == 0 ? "" : origins[origin.getSelectedItemPosition()];
            String enclosureValue = enclosure.getText().toString().trim(), marksValue = marks.getText().toString().trim();
            String[] habitatValues = {uv.getText().toString().trim(), heatLamp.getText().toString().trim(), water.getText().toString().trim(), heatTemperature.getText().toString().trim(), coolTemperature.getText().toString().trim(), photoperiod.getText().toString().trim(), substrate.getText().toString().trim(), habitatNotes.getText().toString().trim()};
            try {
                data = new JSONObject().put("nickname", nickname).put("species", speciesName).put("taxon", selectedTaxon).put("enclosure", enclosureValue);
                JSONObject habitat = new JSONObject().put("enclosure", enclosureValue);
                String[] habitatKeys = {"uvType", "baskingLamp", "water", "baskingTemp", "coolTemp", "photoperiod", "substrate", "notes"};
                for (int index = 0; index < habitatKeys.length; index++) habitat.put(habitatKeys[index], habitatValues[index]);
                data.put("subspecies", subspecies.getText().toString().trim()).put("locality", locality.getText().toString().trim()).put("morph", morph.getText().toString().trim()).put("sex", selectedSex).put("origin", selectedOrigin).put("marks", marksValue).put("birthDate", birth.getText().toString().trim()).put("acquiredDate", acquired.getText().toString().trim()).put("chip", chip.getText().toString().trim()).put("chipDate", chipDate.getText().toString().trim()).put("chipPlace", chipPlace.getText().toString().trim()).put("city", city.getText().toString().trim()).put("district", district.getText().toString().trim()).put("setup", habitat).put("phoneOnly", phoneOnly.isChecked());
                if (selectedPhoto[0] != null) data.put("photo", selectedPhoto[0]);
            } catch (Exception e) { Toast.makeText(this, "Не удалось подготовить карточку", Toast.LENGTH_LONG).show(); return; }
            // The dialog is locked during the request so it cannot be closed or submitted twice.
            dialog.setCancelable(false); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            error.setText("Сохраняю карточку…");
            // On success the new animal's card opens, with the id returned by addAnimal as
            // animalId.
            work(() -> backend.addAnimal(data), id -> {
                dialog.dismiss(); animalId = id; animalSection = 0; animal = null; animalPhoto = null; refreshAnimal();
            }, e -> {
                // After an expired session the dialog closes, since the view has been reset. Other
                // errors unlock it and keep the entered fields.
                if (e instanceof BackendClient.SessionExpiredException) {
                    dialog.dismiss();
                    return;
                }
                dialog.setCancelable(true);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                error.setText(e.getMessage() == null ? "Не удалось сохранить. Поля сохранены в форме." : e.getMessage());
            });
        }));
        dialog.show();
        // Any dismissal detaches the photo callbacks, so a late photo result is ignored. It also
        // clears the animal and donor filters and the donor list.
        dialog.setOnDismissListener(ignored -> {
            selectedAnimalPhoto = null;
            selectedAnimalPhotoError = null;
            animalFilter.clear();
            donors = null;
            showingDonors = false;
            donorFilter.clear();
        });
    }

    /**
     * Date field filled only through a date picker, in yyyy-MM-dd form. Its neutral button clears
     * it.
     */
    private EditText dateField(LinearLayout form, String hint) {
        EditText field = formField(
                form,
                hint + " (ГГГГ-ММ-ДД, необязательно)",
                "",
                false
        );
        // Not focusable, so a tap opens the picker instead of the keyboard.
        field.setFocusable(false);
        field.setOnClickListener(ignored -> {
            Calendar calendar = Calendar.getInstance();
            // The picker opens on today. Its month is zero-based, hence month + 1.
            DatePickerDialog picker = new DatePickerDialog(
                    this,
                    (view, year, month, day) -> field.setText(
                            String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)
                    ),
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
            picker.setButton(DialogInterface.BUTTON_NEUTRAL, "Очистить",
                    (d, which) -> field.setText(""));
            picker.show();
        });
        return field;
    }

    /**
     * Three chained dialogs: family within the group, genus within the family, then species of the
     * genus. The species list has an extra first entry for an undetermined species.
     */
    private void browseSpecies(SpeciesCatalog catalog, String taxon,
                               Consumer<SpeciesCatalog.Entry> selected) {
        if (catalog == null) {
            Toast.makeText(this, "Каталог недоступен. Введите вид вручную.", Toast.LENGTH_LONG).show();
            return;
        }
        List<String> families = catalog.families(taxon);
        if (families.isEmpty()) {
            Toast.makeText(
                    this,
                    "Для этой группы пока нет семейств. Используйте поиск.",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Семейство · " + taxon)
                .setItems(families.toArray(new String[0]), (dialog, familyIndex) -> {
                    List<String> genera = catalog.genera(taxon, families.get(familyIndex));
                    new AlertDialog.Builder(this)
                            .setTitle("Род")
                            .setItems(genera.toArray(new String[0]), (innerDialog, genusIndex) -> {
                                String genus = genera.get(genusIndex);
                                List<SpeciesCatalog.Entry> species = catalog.genus(genus);
                                String[] labels = new String[species.size() + 1];
                                // The extra first label makes every real species sit one position
                                // after its index in the list.
                                labels[0] = genus + " sp. — вид не определён";
                                for (int i = 0; i < species.size(); i++) {
                                    labels[i + 1] = species.get(i).label;
                                }
                                new AlertDialog.Builder(this)
                                        .setTitle("Вид")
                                        .setItems(labels, (speciesDialog, speciesIndex) -> {
                                            // The first entry builds an entry named "<genus> sp."
                                            // with the chosen family and group.
                                            if (speciesIndex == 0) {
                                                selected.accept(new SpeciesCatalog.Entry(
                                                        genus + " sp.", "", taxon, 0,
                                                        families.get(familyIndex), false));
                                            } else {
                                                selected.accept(species.get(speciesIndex - 1));
                                            }
                                        })
                                        .setNegativeButton("Отмена", null)
                                        .show();
                            })
                            .setNegativeButton("Отмена", null)
                            .show();
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Routes results by request code: the admin panel, the import picker and the animal photo
     * picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 501) {
            // After the admin panel closes, everything visible is reloaded when a session exists.
            if (vault.read() != null) {
                refreshHome();
                if (showingDonors) refreshDonors();
                if (animalId != -1) refreshAnimal();
            }
            return;
        }
        if (requestCode == PICK_IMPORT) {
            receiveImport(resultCode, data);
            return;
        }
        if (requestCode != PICK_ANIMAL_PHOTO) return;

        Consumer<JSONObject> success = selectedAnimalPhoto;
        Consumer<String> failure = selectedAnimalPhotoError;
        long generation = photoSelectionGeneration;
        // No callback means the form is gone, and a changed generation means another account.
        if (success == null || !accountGeneration.accepts(generation)) return;

        // A cancelled pick reports "Фото не изменено" to the form.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            if (failure != null) failure.accept("Фото не изменено");
            return;
        }
        Uri uri = data.getData();
        // The photo is read on the photo pool by PhotoUpload. The result is delivered only if the
        // form that asked is still the one waiting.
        photoNetwork.execute(() -> {
            try {
                JSONObject photo = PhotoUpload.read(getContentResolver(), uri);
                runOnUiThread(() -> {
                    if (!isDestroyed() && accountGeneration.accepts(generation)
                            && selectedAnimalPhoto == success) {
                        success.accept(photo);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && accountGeneration.accepts(generation)
                            && selectedAnimalPhoto == success && failure != null) {
                        failure.accept(e.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Owner's passport editor, filled from the card. Only nickname is required, and after saving
     * the card is reloaded.
     */
    private void editPassport() {
        JSONObject setup = animal.optJSONObject("setup");
        if (setup == null) setup = new JSONObject();
        LinearLayout form = column();
        form.setPadding(dp(19), 0, dp(19), 0);
        EditText name = formField(form, "Кличка", animal.optString("nickname"), false);
        EditText sex = formField(form, "Пол", animal.optString("sex"), false);
        EditText origin = formField(form, "Происхождение", animal.optString("origin"), false);
        EditText marks = formField(form, "Приметы", animal.optString("marks"), true);
        EditText enclosure = formField(form, "Террариум", setup.optString("enclosure"), false);
        EditText uv = formField(form, "Тип УФ", setup.optString("uvType"), false);
        EditText lamp = formField(form, "Лампа прогрева", setup.optString("baskingLamp"), false);
        EditText water = formField(form, "Вода", setup.optString("water"), false);
        EditText basking = formField(form, "Температура прогрева", setup.optString("baskingTemp"), false);
        EditText cool = formField(form, "Холодный угол", setup.optString("coolTemp"), false);
        EditText photo = formField(form, "Световой день", setup.optString("photoperiod"), false);
        EditText substrate = formField(form, "Грунт", setup.optString("substrate"), false);
        EditText notes = formField(form, "Примечания", setup.optString("notes"), true);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Паспорт и содержание")
                .setView(scroll)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", null)
                .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    if (name.getText().toString().trim().isEmpty()) {
                        name.setError("Укажите кличку");
                        return;
                    }
                    try {
                        JSONObject data = new JSONObject()
                                .put("nickname", name.getText().toString())
                                .put("sex", sex.getText().toString())
                                .put("origin", origin.getText().toString())
                                .put("marks", marks.getText().toString());
                        JSONObject habitat = new JSONObject()
                                .put("enclosure", enclosure.getText().toString())
                                .put("uvType", uv.getText().toString())
                                .put("baskingLamp", lamp.getText().toString())
                                .put("water", water.getText().toString())
                                .put("baskingTemp", basking.getText().toString())
                                .put("coolTemp", cool.getText().toString())
                                .put("photoperiod", photo.getText().toString())
                                .put("substrate", substrate.getText().toString())
                                .put("notes", notes.getText().toString());
                        data.put("setup", habitat);
                        dialog.dismiss();
                        // The id is captured so the save targets this animal even if another is
                        // opened before the task runs.
                        long id = animalId;
                        work(
                                () -> {
                                    backend.savePassport(id, data);
                                    return new AnimalData(
                                            backend.animal(id),
                                            backend.events(id),
                                            backend.measurements(id),
                                            safeAnimalPhoto(id)
                                    );
                                },
                                result -> {
                                    animal = result.animal;
                                    events = result.events;
                                    measurements = result.measurements;
                                    animalPhoto = result.photo;
                                }
                        );
                    } catch (Exception e) {
                        Toast.makeText(this, "Не удалось подготовить данные", Toast.LENGTH_LONG).show();
                    }
                }));
        dialog.show();
    }

    /**
     * Vets pick among visit, weight and blood; everyone else among the care records.
     */
    private void chooseEvent() {
        boolean vet = "vet".equals(animal.optString("role"));
        String[] kinds = vet ? new String[]{
                "visit", "weight", "blood"
        } : new String[]{
                "weight", "feeding", "shed", "uv", "note", "blood"
        };
        String[] titles = new String[kinds.length];
        for (int i = 0; i < kinds.length; i++) titles[i] = eventTitle(kinds[i]);
        new AlertDialog.Builder(this)
                .setTitle("Новая запись")
                .setItems(titles, (dialog, which) -> eventDialog(kinds[which]))
                .show();
    }

    /**
     * Builds the form for one event kind, checks it and adds the event, then reloads the card.
     */
    private void eventDialog(String kind) {
        LinearLayout form = column();
        form.setPadding(dp(19), 0, dp(19), 0);
        EditText first;
        EditText second = null;
        EditText third = null;
        CheckBox calcium = null;
        CheckBox d3 = null;
        CheckBox refused = null;
        RadioGroup shedQuality = null;
        switch (kind) {
            case "weight":
                first = formField(form, "Вес, г", "", false);
                first.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                second = formField(form, "Длина, см (необязательно)", "", false);
                second.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case "feeding":
                // The feeding form is filled with the last food used.
                first = formField(form, "Чем кормили", lastFeeder(), false);
                second = formField(form, "Количество", "", false);
                calcium = new CheckBox(this);
                calcium.setText("Кальций");
                calcium.setChecked(true);
                form.addView(calcium);
                d3 = new CheckBox(this);
                d3.setText("D3");
                form.addView(d3);
                refused = new CheckBox(this);
                refused.setText("Не стал есть");
                form.addView(refused);
                break;
            case "shed":
                // The shed start is filled with today's date.
                first = formField(form, "Начало линьки, ГГГГ-ММ-ДД",
                        new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), false);
                second = formField(form, "Окончание, ГГГГ-ММ-ДД", "", false);
                third = formField(form, "Комментарий", "", true);
                shedQuality = new RadioGroup(this);
                RadioButton complete = new RadioButton(this);
                complete.setText("Целиком");
                complete.setId(View.generateViewId());
                // Tags carry the stored quality codes; the visible text differs from them.
                complete.setTag("whole");
                complete.setChecked(true);
                RadioButton piecewise = new RadioButton(this);
                piecewise.setText("Не до конца");
                piecewise.setId(View.generateViewId());
                piecewise.setTag("partial");
                RadioButton stuck = new RadioButton(this);
                stuck.setText("Застряла");
                stuck.setId(View.generateViewId());
                stuck.setTag("stuck");
                shedQuality.addView(complete);
                shedQuality.addView(piecewise);
                shedQuality.addView(stuck);
                form.addView(label("Как прошла", 13, MUTED, true));
                form.addView(shedQuality);
                break;
            case "uv":
                first = formField(form, "Тип лампы", "", false);
                second = formField(form, "UVB", "", false);
                break;
            case "visit":
                first = formField(form, "Заключение приёма", "", true);
                second = formField(form, "Назначения", "", true);
                third = formField(form, "Анализы", "", true);
                break;
            case "blood":
                first = formField(form, "Объём", "", false);
                second = formField(form, "Примечание", "", true);
                break;
            default:
                first = formField(form, "Заметка", "", true);
                break;
        }
        // Effectively final copies for the click lambda.
        EditText fSecond = second;
        EditText fThird = third;
        CheckBox fCalcium = calcium;
        CheckBox fD3 = d3;
        CheckBox fRefused = refused;
        RadioGroup fShedQuality = shedQuality;
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(eventTitle(kind))
                .setView(scroll)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", null)
                .create();
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String a = first.getText().toString().trim();
                    String b = fSecond == null ? "" : fSecond.getText().toString().trim();
                    String c = fThird == null ? "" : fThird.getText().toString().trim();
                    // These kinds need the first field; shed and blood may be saved empty.
                    if ((kind.equals("weight") || kind.equals("feeding") || kind.equals("uv")
                            || kind.equals("visit") || kind.equals("note"))
                            && a.isEmpty()) {
                        first.setError("Заполните поле");
                        return;
                    }
                    try {
                        // Weight must parse as a positive number, with a comma or a dot. A given
                        // length must also be positive. "0" or "abc" shows the error.
                        if (kind.equals("weight")) {
                            double weight = Double.parseDouble(a.replace(',', '.'));
                            if (weight <= 0 || (!b.isEmpty()
                                    && Double.parseDouble(b.replace(',', '.')) <= 0)) {
                                throw new NumberFormatException();
                            }
                        }
                    } catch (NumberFormatException e) {
                        first.setError("Введите положительное число");
                        return;
                    }
                    try {
                        JSONObject payload = new JSONObject();
                        switch (kind) {
                            case "weight":
                                payload.put("weight", a).put("length", b);
                                break;
                            case "feeding":
                                payload.put("food", a).put("amount", b)
                                        .put("calcium", fCalcium.isChecked())
                                        .put("d3", fD3.isChecked())
                                        .put("refused", fRefused != null && fRefused.isChecked());
                                break;
                            case "shed":
                                // With no checked button the quality defaults to whole.
                                View selected = fShedQuality == null
                                        ? null
                                        : fShedQuality.findViewById(fShedQuality.getCheckedRadioButtonId());
                                String quality = selected == null || selected.getTag() == null
                                        ? "whole"
                                        : String.valueOf(selected.getTag());
                                String qualityText = "partial".equals(quality)
                                        ? "не до конца"
                                        : "stuck".equals(quality) ? "застряла" : "целиком";
                                // problem is true for partial or stuck.
                                payload.put("started", a).put("ended", b).put("note", c)
                                        .put("quality", qualityText)
                                        .put("problem", !"whole".equals(quality));
                                break;
                            case "uv":
                                payload.put("type", a).put("uvb", b);
                                break;
                            case "visit":
                                payload.put("conclusion", a).put("prescription", b).put("labs", c);
                                break;
                            case "blood":
                                payload.put("volume", a).put("note", b);
                                break;
                            default:
                                payload.put("text", a);
                                break;
                        }
                        dialog.dismiss();
                        long id = animalId;
                        work(
                                () -> {
                                    backend.addEvent(id, kind, payload);
                                    return new AnimalData(
                                            backend.animal(id),
                                            backend.events(id),
                                            backend.measurements(id),
                                            safeAnimalPhoto(id)
                                    );
                                },
                                result -> {
                                    animal = result.animal;
                                    events = result.events;
                                    measurements = result.measurements;
                                    animalPhoto = result.photo;
                                }
                        );
                    } catch (Exception e) {
                        Toast.makeText(this, "Не удалось подготовить запись", Toast.LENGTH_LONG).show();
                    }
                }));
        dialog.show();
    }
}
