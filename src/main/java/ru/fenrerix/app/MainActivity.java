package ru.fenrerix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final long LIVE_REFRESH_MS = 300000L;
    private static final String PHONE_ONLY_WARNING = "После подтверждения данные будут храниться только в памяти этого телефона и не будут передаваться в общую базу.\n\nВы лишаетесь онлайн-преимуществ:\n• ветеринар не увидит дневник и не сможет вести приём\n• животное нельзя отметить донором\n• команда ухода и обход на сегодня его не включают\n• на сайте и на другом телефоне этих записей не будет\n• если удалить приложение или потерять телефон, восстановить их будет негде";
    private static final int PICK_ANIMAL_PHOTO = 410;
    private static final int PICK_IMPORT = 411;
    private static final long REFERENCE_REFRESH_MS = 3600000L;
    private static final int FOREST = Color.rgb(28, 61, 48), PAPER = Color.rgb(255, 250, 241), INK = Color.rgb(34, 45, 39), MUTED = Color.rgb(103, 113, 106), BRONZE = Color.rgb(145, 104, 54), SAGE = Color.rgb(237, 240, 230), LINE = Color.rgb(223, 222, 210), SURFACE = Color.rgb(255, 253, 248);
    private SessionVault vault; private BackendClient backend; private SocialLogin socialLogin; private final ExecutorService network=Executors.newSingleThreadExecutor(); private LinearLayout root, content;
    private boolean loading, exchangingSocial, addingAccount; private int pendingRequests; private String error = "";
    private final SessionGeneration accountGeneration = new SessionGeneration();
    private JSONArray animals = new JSONArray();
    private JSONObject patients = new JSONObject(), profile = new JSONObject(); private JSONArray events = new JSONArray(); private long animalId = -1;
    private JSONArray measurements = new JSONArray();
    private long homeRequestedAt;
    private long animalRequestedAt;
    private JSONArray pendingImport;
    private JSONObject animal;
    private Bitmap animalPhoto;
    private JSONObject care;
    private JSONObject careTeam;
    private JSONObject directory;
    private int directoryMode;
    private long directoryRequestedAt;
    private JSONArray donors;
    private long guidesRequestedAt;
    private long photoSelectionGeneration;
    private JSONArray rescues;
    private long rescuesRequestedAt;
    private Consumer<JSONObject> selectedAnimalPhoto;
    private Consumer<String> selectedAnimalPhotoError;
    private JSONObject selectedGuide;
    private boolean showingDonors;
    private volatile SpeciesCatalog speciesCatalog;
    private JSONArray speciesGuides;
    private long speciesRequestedAt;
    private int section = 0;
    private int animalSection = 0;
    private final DirectoryFilter directoryFilter = new DirectoryFilter();
    private int directoryLimit = 30;
    private int speciesLimit = 30;
    private final AnimalFilter animalFilter = new AnimalFilter();
    private final DonorFilter donorFilter = new DonorFilter();
    private final ExecutorService photoNetwork = Executors.newFixedThreadPool(2);
    private final LruCache<String, Bitmap> doctorPhotos = new LruCache<String, Bitmap>(4194304) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * The species catalog is built on its own thread so it does not block startup. The field is
     * volatile so the UI thread sees the finished object. Until then it reads as null.
     */
    @Override public void onCreate(Bundle s) {
        super.onCreate(s); getWindow().setStatusBarColor(PAPER); getWindow().setNavigationBarColor(PAPER);
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        vault = new SessionVault(this); backend = new BackendClient(vault, this); socialLogin = new SocialLogin(this);
        new Thread(() -> {
            try { speciesCatalog = new SpeciesCatalog(getApplicationContext()); }
            catch (Exception e) {} // the catalog simply stays unavailable
        }, "species-catalog").start();
        render();
        // A login callback URI takes priority over refreshing a stored session.
        if (SocialLogin.isCallback(getIntent().getData())) receiveSocial(getIntent()); else if (vault.read() != null) refreshHome();
    }
    /**
     * setIntent keeps getIntent() pointing at the newest intent, so a later read does not return
     * the old callback.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (SocialLogin.isCallback(intent.getData())) receiveSocial(intent); }
    @Override protected void onResume() {
        super.onResume();
        if (backend == null || loading) return;
        // An open animal is refreshed instead of the home data, not as well. Only one live request
        // starts per resume.
        if (animalId > 0 && stale(animalRequestedAt, LIVE_REFRESH_MS)) refreshAnimal();
        else if (vault.read() != null && stale(homeRequestedAt, LIVE_REFRESH_MS)) refreshHome();
        if (section == 2 && animalId <= 0) {
            // Directory modes 0 to 2 share one loader, and modes 3 to 5 each have their own
            // timestamp.
            if (directoryMode <= 2 && stale(directoryRequestedAt, REFERENCE_REFRESH_MS)) loadDirectory();
            else if (directoryMode == 3 && stale(speciesRequestedAt, REFERENCE_REFRESH_MS)) loadSpeciesCatalog();
            else if (directoryMode == 4 && stale(guidesRequestedAt, REFERENCE_REFRESH_MS)) loadGuides();
            else if (directoryMode == 5 && stale(rescuesRequestedAt, REFERENCE_REFRESH_MS)) loadRescues();
        }
    }
    /**
     * A zero timestamp means never requested, so the data counts as stale at once. elapsedRealtime
     * is monotonic, so wall-clock changes cannot make data look fresh. LIVE_REFRESH_MS is 5
     * minutes and REFERENCE_REFRESH_MS is 1 hour.
     */
    private boolean stale(long at, long max) { return at == 0 || SystemClock.elapsedRealtime() - at >= max; }
    private void startSocial(String provider) {
        if (loading || exchangingSocial) return;
        // On failure the started login state is cleared so a later callback cannot match it.
        try { startActivity(new Intent(Intent.ACTION_VIEW, socialLogin.start(provider)).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (Exception e) { socialLogin.clear(); error = "Не удалось открыть браузер для входа. " + e.getMessage(); render(); }
    }
    private void receiveSocial(Intent intent) {
        if (exchangingSocial) return;
        Uri callback = intent.getData();
        // The data is cleared so the same callback is not exchanged a second time from getIntent()
        // or onNewIntent.
        intent.setData(null);
        try {
            // If the verifier lookup throws, exchangingSocial is never set and the error is shown
            // directly.
            String verifier = socialLogin.verifier(callback);
            exchangingSocial = true;
            work(() -> backend.exchangeSocial(callback.getQueryParameter("code"), verifier), account -> {
                exchangingSocial = false;
                // resetAccountView advances the generation, so results still in flight for the
                // previous account are dropped. refreshHome then starts under the new generation.
                try { vault.save(account); socialLogin.clear(); addingAccount = false; resetAccountView(); refreshHome(); }
                catch (Exception e) { error = "Не удалось сохранить аккаунт. Повторите вход."; }
            }, e -> { exchangingSocial = false; socialLogin.clear(); });
        } catch (Exception e) { error = e.getMessage(); render(); }
    }
    private void showUpdates() { startActivity(new Intent(this, UpdateActivity.class)); }
    @Override protected void onDestroy() {
        // The generation is advanced before the executors stop, so queued tasks return early and
        // no pending UI callbacks touch the destroyed activity.
        accountGeneration.advance();
        network.shutdownNow();
        photoNetwork.shutdownNow();
        super.onDestroy();
    }
    @Override public void onBackPressed() { handleBack(); }
    /**
     * Back unwinds in this order: open guide, then the add-account flow, then the open animal, and
     * only then finishes the activity.
     */
    private void handleBack() { if (selectedGuide != null) { selectedGuide = null; render(); } else if (addingAccount) { addingAccount = false; resetAccountView(); render(); if (vault.read() != null) refreshHome(); } else if (animalId > 0) { animalId = -1; animal = null; render(); refreshHome(); } else finish(); }

    /**
     * For example, at density 2.75, dp(16) is 44 pixels.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private GradientDrawable background(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private TextView label(String v, int sp, int color, boolean bold) { TextView t = new TextView(this); t.setText(v); t.setTextSize(sp); t.setTextColor(color); if (bold && sp >= 19) t.setTypeface(Typeface.create("serif", Typeface.NORMAL)); else if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); t.setLineSpacing(dp(2), 1); return t; }
    private void gap(LinearLayout l, int px) { l.addView(new View(this), new LinearLayout.LayoutParams(1, dp(px))); }
    private Button button(String title, boolean primary, Runnable action) {
        Button b = new Button(this); b.setAllCaps(false); b.setText(title); b.setTextSize(14); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD); b.setTextColor(primary ? PAPER : FOREST);
        GradientDrawable d = background(primary ? FOREST : SAGE, 12);
        if (!primary) d.setStroke(dp(1), LINE);
        // 0x181C3D30 is FOREST with alpha 0x18, used as the ripple tint. 0x33FFFFFF is white with
        // alpha 0x33, used on primary buttons.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x33FFFFFF : 0x181C3D30), d, null));
        b.setPadding(dp(16), dp(12), dp(16), dp(12)); b.setMinHeight(dp(52)); b.setOnClickListener(v -> action.run()); return b;
    }
    private LinearLayout card(LinearLayout parent) { LinearLayout c = column(); c.setPadding(dp(20), dp(20), dp(20), dp(20)); GradientDrawable d = background(SURFACE, 18); d.setStroke(dp(1), LINE); c.setBackground(d); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = dp(14); parent.addView(c, p); return c; }
    private void heading(String title, String sub) { content.addView(label(title, 30, FOREST, true)); gap(content, 8); content.addView(label(sub, 14, MUTED, false)); gap(content, 18); }
    /**
     * value must not be null, and an empty string is shown as "Не указано".
     */
    private void info(LinearLayout c, String title, String value) { c.addView(label(title, 12, MUTED, true)); c.addView(label(value.isEmpty() ? "Не указано" : value, 15, INK, false)); gap(c, 11); }

    private void render() {
        // The screen counts as signed out while an account is being added, even if the vault holds
        // a session.
        boolean in=vault.read() != null && !addingAccount, doctor=in && patients.optBoolean("isVet");
        // Sections the current role cannot see fall back to 0, so a lost vet or admin flag never
        // leaves a forbidden screen open.
        if (section == 1 && !doctor) section = 0;
        if (section == 5 && (!in || !profile.optBoolean("isAdmin"))) section = 0;
        // Every render rebuilds the whole view tree, and root and content are replaced on each
        // call.
        root=column(); root.setBackgroundColor(PAPER); root.setFitsSystemWindows(true); setContentView(root);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(20),dp(12),dp(20),dp(12)); top.setBackgroundColor(PAPER);
        top.addView(new BrandArtworkView(this, false), new LinearLayout.LayoutParams(dp(184), dp(48))); root.addView(top); View li=new View(this); li.setBackgroundColor(LINE); root.addView(li,new LinearLayout.LayoutParams(-1,dp(1)));
        // Weight 1 with zero height lets the scroll area fill the space between the top bar and
        // the navigation bar.
        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); content=column(); content.setPadding(dp(20),dp(24),dp(20),dp(30)); scroll.addView(content); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // The catalog (section 2) is the only screen reachable without signing in.
        if (!in && section != 2) showLogin(); else if (section==2 && animalId<=0) showDirectory(); else if (animalId>0) showAnimal(); else if (section==0) showCollection(); else if (section==1 && showingDonors) showDonors(); else if (section==1) showPatients(); else if (section==4) showCareToday(); else if (section==5) showAdmin(); else showAccount();
        LinearLayout nav=new LinearLayout(this); nav.setBackgroundColor(SURFACE); nav.setPadding(dp(6),dp(8),dp(6),dp(8));
        int[] screens=MobileNavigation.sections(in,doctor,profile.optBoolean("isAdmin"));
        // The index into names must match the section numbers returned by
        // MobileNavigation.sections.
        String[] names={"Животные","Пациенты","Каталог","Аккаунт","Сегодня","Админ"};
        // The "Today" title gets the count of due items as a badge. When signed out, item 0 reads
        // "Вход" and uses icon 3.
        for(int i:screens){String title=!in&&i==0?"Вход":names[i]; if(i==4&&care!=null&&care.optJSONArray("due")!=null&&care.optJSONArray("due").length()>0) title=title+" "+care.optJSONArray("due").length(); boolean active=section==i; LinearLayout item=column(); item.setGravity(Gravity.CENTER); item.setPadding(dp(2),dp(5),dp(2),dp(5)); item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x181C3D30),background(active?SAGE:SURFACE,14),null)); item.setSelected(active); item.setContentDescription(title); item.setFocusable(true); item.addView(new NavigationIconView(this, !in&&i==0?3:i, active?FOREST:MUTED),new LinearLayout.LayoutParams(dp(23),dp(23))); gap(item,4); TextView textView=label(title,10,active?FOREST:MUTED,active); textView.setGravity(Gravity.CENTER); textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); item.addView(textView); item.setOnClickListener(v->{section=i;animalId=-1;animal=null;render(); if(i==2&&directory==null) loadDirectory(); if(i==4&&care==null) refreshCare();}); item.setMinimumHeight(dp(60)); nav.addView(item,new LinearLayout.LayoutParams(0,-2,1));}
        root.addView(nav);
    }


    private <T> void work(Callable<T> task, Consumer<T> ok) { work(task, ok, null); }
    // Results that arrive after the account view was reset are dropped by the generation check.
    private <T> void work(Callable<T> task, Consumer<T> ok, Consumer<Exception> fail) {
        long generation = accountGeneration.capture();
        // The session is read when the request is submitted, so the request runs for the account
        // that was active then.
        String authority = vault.read();
        // pendingRequests counts overlapping requests. loading stays true until the last one
        // finishes.
        pendingRequests++;
        loading=true;
        error="";
        // Rendering before queueing shows the loading state and the cleared error at once.
        render();
        network.execute(() -> {
            // A task queued before an account reset is skipped without calling the backend. Its
            // count was already zeroed by resetAccountView.
            if (!accountGeneration.accepts(generation)) return;
            try {
                T value = backend.withSession(authority, task);
                runOnUiThread(() -> {
                    // isFinishing and isDestroyed are checked because the result may arrive after
                    // the activity is gone.
                    if (!accountGeneration.accepts(generation) || isFinishing() || isDestroyed()) return;
                    pendingRequests--;
                    loading = pendingRequests > 0;
                    ok.accept(value);
                    render();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!accountGeneration.accepts(generation) || isFinishing() || isDestroyed()) return;
                    pendingRequests--;
                    loading = pendingRequests > 0;
                    // An expired session resets the whole account view. This also advances the
                    // generation, so other in-flight results are discarded.
                    if (e instanceof BackendClient.SessionExpiredException) {
                        try { vault.expireActive(); } catch (Exception ignored) {}
                        resetAccountView();
                    }
                    error = e.getMessage() == null ? "Не удалось получить данные" : e.getMessage();
                    if (fail != null) fail.accept(e);
                    render();
                });
            }
        });
    }

    private void resetAccountView() {
        exchangingSocial = false;
        socialLogin.clear();
        accountGeneration.advance();
        // The counter is zeroed here because dropped results never decrement it.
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

}
