/*
 * Screen that checks for, downloads and starts installation of a newer app build, with its layout
 * built in code. Each network or file step runs on one single-thread worker, and its result is
 * posted back through ui(), which drops it once the activity is finishing or destroyed. The busy
 * flag disables both action buttons while a step runs. readyCode, mirrored in private preferences,
 * holds the version code of the APK downloaded to the cache directory, and zero means nothing is
 * ready. The flow is check, then download, which on success calls install itself.
 */
package ru.fenrerix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UpdateActivity extends Activity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AppUpdater updater; private AppUpdater.Release release; private boolean busy; private long readyCode;
    private TextView status; private ProgressBar progress; private Button check, install;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); updater = new AppUpdater(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int)(24 * getResources().getDisplayMetrics().density); root.setPadding(pad, pad * 2, pad, pad); root.setBackgroundColor(Color.rgb(255,250,241));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(root); setContentView(scroll);
        TextView title = new TextView(this); title.setText("Обновление Террариуса"); title.setTextSize(25); title.setTextColor(Color.rgb(28,61,48)); root.addView(title);
        TextView version = new TextView(this); try { version.setText("Установлена версия " + updater.installed().versionName); } catch (Exception exception) { version.setText("Террариус для Android"); } root.addView(version);
        status = new TextView(this); status.setTextSize(16); status.setPadding(0, pad, 0, pad); root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setVisibility(View.GONE); root.addView(progress);
        check = new Button(this); check.setText("Проверить обновления"); check.setOnClickListener(view -> check()); root.addView(check);
        install = new Button(this); install.setText("Установить загруженное обновление"); install.setOnClickListener(view -> install()); root.addView(install);
        Button back = new Button(this); back.setText("Назад"); back.setOnClickListener(view -> finish()); root.addView(back);
        readyCode = getPreferences(MODE_PRIVATE).getLong("readyCode", 0L);
        // A stored code is kept only if it is above the installed version code and the cached APK
        // still exists. Any failure reading the installed version also clears it, so the install
        // button stays hidden after an update was applied or the cache was emptied.
        try { if (readyCode <= AppUpdater.versionCode(updater.installed()) || !apk().isFile()) readyCode = 0L; } catch (Exception ignored) { readyCode = 0L; }
        install.setVisibility(readyCode > 0 ? View.VISIBLE : View.GONE); status.setText(readyCode > 0 ? "Обновление загружено. Можно продолжить установку." : "Проверьте, доступна ли новая версия приложения.");
    }
    private File apk() { return new File(getCacheDir(), "fenrerix-update.apk"); }
    private void busy(boolean value) { busy = value; check.setEnabled(!value); install.setEnabled(!value); }
    /**
     * Worker results can only touch views on the UI thread. The finishing check keeps callbacks
     * that arrive after the user has left from updating a closed screen.
     */
    private void ui(Runnable work) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) work.run(); }); }
    private void check() {
        if (busy) return; busy(true); status.setText("Проверяем обновления…");
        worker.execute(() -> {
            // The found release is stored even when it is not newer. However, download() is
            // reached only from the dialog, which is shown only for a newer release whose minSdk
            // the device meets.
            try { AppUpdater.Release found = updater.check(); long installed = AppUpdater.versionCode(updater.installed());
                ui(() -> { busy(false); release = found; if (found.code <= installed) { status.setText("У вас последняя версия приложения."); }
                else if (found.minSdk > Build.VERSION.SDK_INT) { status.setText("Доступна версия " + found.version + ", но ей нужна более новая версия Android."); }
                else { status.setText("Доступна версия " + found.version + "\n" + found.notes);
                    // Size is shown in kilobytes rounded up, with a floor of 1. For example, 1500
                    // bytes gives (1500+1023)/1024 = 2 KB, and 0 bytes gives 1 KB.
                    new AlertDialog.Builder(this).setTitle("Обновить до " + found.version + "?").setMessage(found.notes + "\n\nЗагрузка: " + Math.max(1,(found.bytes+1023)/1024) + " КБ. Аккаунты и данные сохранятся.").setNegativeButton("Позже", null).setPositiveButton("Скачать", (dialog,id) -> download()).show(); }
                });
            } catch (Exception exception) { ui(() -> { busy(false); status.setText(exception.getMessage()); }); }
        });
    }
    private void download() {
        // The ready marker is cleared in memory and in preferences before downloading, so a failed
        // download leaves nothing marked ready and the install button hidden.
        if (busy || release == null) return; busy(true); readyCode = 0L; getPreferences(MODE_PRIVATE).edit().remove("readyCode").apply(); install.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE); progress.setProgress(0); status.setText("Скачиваем обновление…");
        // The release is captured in a local so that a later check() replacing the field cannot
        // change which code this download records as ready.
        AppUpdater.Release target = release;
        worker.execute(() -> { try { updater.download(target, percent -> ui(() -> progress.setProgress(percent)));
                // commit() writes the marker synchronously on the worker before the UI is updated,
                // so the stored code is in place when install() is called automatically at the
                // end.
                getPreferences(MODE_PRIVATE).edit().putLong("readyCode", target.code).commit(); ui(() -> { busy(false); readyCode = target.code; progress.setVisibility(View.GONE); install.setVisibility(View.VISIBLE); status.setText("Обновление проверено и готово к установке."); install(); });
            } catch (Exception exception) { ui(() -> { busy(false); progress.setVisibility(View.GONE); status.setText(exception.getMessage()); }); }
        });
    }
    private void install() {
        if (busy || readyCode == 0L) return;
        // From Android 8 the app needs the user's permission to request package installs. Without
        // it, the user is sent to this app's settings page and must press the install button again
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this).setTitle("Разрешите установку обновлений").setMessage("В настройках Android разрешите установку из Террариуса, затем вернитесь и нажмите «Установить загруженное обновление».").setNegativeButton("Позже", null).setPositiveButton("Настройки", (dialog,id) -> { try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); } catch (Exception exception) { status.setText("Откройте настройки Android → Приложения → Специальный доступ → Установка неизвестных приложений."); } }).show(); return; }
        busy(true);
        // The cached file is validated against readyCode right before launching. It is then passed
        // to the system installer through a content URI under this package's ".updates" authority
        // with a read grant; setting ClipData carries that grant along with the intent.
        worker.execute(() -> { try { updater.validate(apk(), readyCode); ui(() -> { busy(false); Uri uri = Uri.parse("content://" + getPackageName() + ".updates/update.apk"); Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); intent.setClipData(ClipData.newRawUri("Обновление Террариуса", uri));
                    try { startActivity(intent); status.setText("Подтвердите установку в окне Android. Если отменили, можно повторить установку этой кнопкой."); }
                    catch (Exception exception) { status.setText("Android не смог открыть установщик. Проверьте разрешение на установку приложений."); } });
            } catch (Exception exception) { ui(() -> { busy(false); status.setText(exception.getMessage()); }); }
        });
    }
    /**
     * shutdownNow interrupts any running check, download or validation so the worker thread does
     * not outlive the screen.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
